package quasara.common;

import java.util.Comparator;

/**
 * return in first the RuleHit with highest score
 *
 */
public class RuleHitScoreComparator implements Comparator<RuleHit>{

	@Override
	public int compare(RuleHit rh1, RuleHit rh2) {
		// The score sums optional as well as representative hits. The highest comes first.
		float score1=rh1.gethitsscoressum();
		float score2=rh2.gethitsscoressum();
		if(score1>score2) return -1;
		else if(score1==score2) return 0;
		else return 1;
	}

}
