/*
 * Pairs an activity name with a rule hit so that predictions sort best first. The order is higher
 * rule probability, then lower hits e-value, then larger summed hit scores, and finally the
 * activity name alphabetically.
 */
package quasara.search;

import quasara.common.RuleHit;

class PeptActivityPred implements Comparable<PeptActivityPred> {
	String activity;
	RuleHit rh;
	public PeptActivityPred(String name,RuleHit rh){
		this.activity=name;
		this.rh=rh;
	}
	
	public int compareTo(PeptActivityPred opc) {
		
		if (this.rh.getProbability()<opc.rh.getProbability()) return 1;
		else if (this.rh.getProbability()>opc.rh.getProbability()) return -1;
		else {
			if (this.rh.gethitsevalue()>opc.rh.gethitsevalue()) return 1;
			else if (this.rh.gethitsevalue()<opc.rh.gethitsevalue()) return -1;
			else {
				if (this.rh.gethitsscoressum()<opc.rh.gethitsscoressum()) return 1;
				else if (this.rh.gethitsscoressum()>opc.rh.gethitsscoressum()) return -1;
				else {
					return activity.compareTo(opc.activity);
				}
			}
		}
	}
}
