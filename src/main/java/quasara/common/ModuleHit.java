package quasara.common;

/**
 * A hit of a query sequence on a profile, reduced to its e-value and bit score.
 */
public class ModuleHit {

	public double evalue;
	public float bitscore;

	public ModuleHit(double evalue, float bitscore) {
		this.evalue=evalue;
		this.bitscore=bitscore;
	}

	public float getScore() {
		return this.bitscore;
	}
}
