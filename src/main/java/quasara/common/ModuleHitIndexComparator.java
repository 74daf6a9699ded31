/*
 * Orders annotated hits by where they sit on the query sequence, leftmost first.
 */
package quasara.common;

import java.util.Comparator;

public class ModuleHitIndexComparator implements Comparator<ModuleHitAnnot>{

	/**
	 * Ascending by query start, then query end.
	 */
	@Override
	public int compare(ModuleHitAnnot mha1, ModuleHitAnnot mha2) {
		if (mha1.qstart>mha2.qstart) return 1;
		else if (mha1.qstart == mha2.qstart) {
			if (mha1.qend>mha2.qend) return 1;
			else if (mha1.qend == mha2.qend) return 0;
		}
		// Reached when mha1 starts earlier, or starts together and ends earlier.
		return -1;
	}

}
