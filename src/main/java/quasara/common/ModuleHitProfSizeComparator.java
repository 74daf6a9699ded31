/*
 * Ranks annotated hits by how much of their profile they span, widest first.
 */
package quasara.common;

import java.util.Comparator;

public class ModuleHitProfSizeComparator implements Comparator<ModuleHitAnnot>{

	/**
	 * Largest profile span (pend-pstart+1) first.
	 */
	@Override
	public int compare(ModuleHitAnnot mha1, ModuleHitAnnot mha2) {
		int size1=mha1.getlength();
		int size2=mha2.getlength();
		// Equal spans compare 0, so a stable sort such as Collections.sort keeps them in their
		// input order.
		if (size1>size2) return -1;
		else if (size1==size2) return 0;
		else return 1;
	}

}
