/*
 * Orders RuleHit by span length (sup bound minus inf bound plus one), largest first; equal spans
 * compare as 0.
 */
package quasara.common;

import java.util.Comparator;

/**
 * return in first the biggest RuleHit
 *
 */
public class RuleHit2SizeComparator implements Comparator<RuleHit>{

	@Override
	public int compare(RuleHit rh1, RuleHit rh2) {
		int size1=rh1.getSeqSupBound()-rh1.getSeqInfBound()+1;
		int size2=rh2.getSeqSupBound()-rh2.getSeqInfBound()+1;
		if(size1>size2) return -1;
		else if(size1==size2) return 0;
		else return 1;
	}

}
