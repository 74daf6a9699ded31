package quasara.common;

import java.util.Comparator;

/**
 * return in first the RuleHit with highest probability and in second the hit with highest score
 *
 */
public class RuleHitProbaComparator implements Comparator<RuleHit>{

	@Override
	public int compare(RuleHit rh1, RuleHit rh2) {
		double prob1=rh1.getProbability();
		double prob2=rh2.getProbability();
 		if(prob1>prob2) return -1;
 		else if(prob1==prob2){
			float score1=rh1.gethitsscoressum();
			float score2=rh2.gethitsscoressum();
			if(score1>score2) return -1;
			else if(score1==score2) return 0;
			else return 1;
 		}else return 1;
	}

}
