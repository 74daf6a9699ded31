/*
 * Sorts combined hits with the highest probability first, breaking ties by higher getScore first;
 * returns 0 only when both values are equal.
 */
package quasara.common;

import java.util.Comparator;

public class SuperModuleHitProbaComparator implements Comparator<SuperModuleHit> {
	
	@Override
	public int compare(SuperModuleHit smh1, SuperModuleHit smh2) {
		double prob1 = smh1.getProbability();
		double prob2 = smh2.getProbability();
		if (prob1>prob2) return -1;
		else if (prob1==prob2) {
			float score1 = smh1.getScore();
			float score2 = smh2.getScore();
			
			if (score1>score2) return -1;
			else if (score1==score2) return 0;
			else return 1;
		}
		return 1;
	}

}
