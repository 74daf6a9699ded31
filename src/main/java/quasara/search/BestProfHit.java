/*
 * Holds a combined hit together with its parent rule hit and its sequence name, with no behaviour
 * of its own.
 */
package quasara.search;

import quasara.common.RuleHit;
import quasara.common.SuperModuleHit;

class BestProfHit {
	RuleHit parent_rh;
	SuperModuleHit mh;
	String seq_name;
	public BestProfHit(RuleHit parent_rh,SuperModuleHit mh, String seq_name) {
		this.parent_rh =parent_rh;
		this.mh=mh;
		this.seq_name=seq_name;
	}
}
