/*
 * Orders combined hits along the query by ascending start, then ascending end, then profile name,
 * which gives a positional listing.
 */
package quasara.common;

import java.util.Comparator;

public class  SuperModuleHitIndexComparator implements Comparator<SuperModuleHit>{


	@Override
	public int compare(SuperModuleHit mha1, SuperModuleHit mha2) {

		if (mha1.qstart>mha2.qstart) return 1;
		else if (mha1.qstart == mha2.qstart) {
			if (mha1.qend>mha2.qend) return 1;
			else if (mha1.qend == mha2.qend) {
				return mha1.profile.name.compareTo(mha2.profile.name);
			}
		} else {return -1;}
		return -1;

	}
	
}
