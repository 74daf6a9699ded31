/*
 * Wraps a KEGG Entry with two flags, both false on creation.
 */
package kegg;

public class Compound {
	private Entry entry;
	boolean lacksinput;
	boolean lacksoutput;

	public Compound(Entry entry) {
		this.entry = entry;
		this.lacksinput = false;
		this.lacksoutput = false;
	}

}
