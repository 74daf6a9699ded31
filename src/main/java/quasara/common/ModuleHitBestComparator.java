/*
 * Ranks hits best first, using only the score fields every ModuleHit carries, plain or annotated.
 */
package quasara.common;

import java.util.Comparator;

public class ModuleHitBestComparator implements Comparator<ModuleHit>{

	/**
	 * Best first: highest bit score, then lowest e-value.
	 */
	@Override
	public int compare(ModuleHit mh1, ModuleHit mh2) {
		if (mh1.bitscore>mh2.bitscore) return -1;
		else if (mh1.bitscore==mh2.bitscore) {
			if (mh1.evalue<mh2.evalue) return -1;
			else if (mh1.evalue==mh2.evalue) return 0;
		}
		// Reached when mh1 has the lower score, or the same score and a larger e-value, so mh1
		// sorts after.
		return 1;
	}

}
