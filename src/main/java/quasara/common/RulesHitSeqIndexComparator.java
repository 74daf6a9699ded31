package quasara.common;

import java.util.Comparator;

/**
 * returns in first the RuleHit thats comes in first considering the start and then the end
 *
 */
public class RulesHitSeqIndexComparator implements Comparator<RuleHit>{

	@Override
	public int compare(RuleHit rh1, RuleHit rh2) {
		// Ascending by start, then by end. Reads the bound fields directly, which works because
		// the classes share a package.
		if(rh1.seq_inf_bound>rh2.seq_inf_bound) return 1;
		else if(rh1.seq_inf_bound==rh2.seq_inf_bound){
			if(rh1.seq_sup_bound>rh2.seq_sup_bound) return 1;
			else if(rh1.seq_sup_bound==rh2.seq_sup_bound) return 0;
			else return -1;
		}else return -1;
	}

}
