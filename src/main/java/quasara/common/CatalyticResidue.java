package quasara.common;

/*residue of a profile: its position and amino-acids; used for both catalytic
 * residues and specificity residues*/
public class CatalyticResidue {
	
	/**
	 * Taken unchecked from the XML position attribute.
	 */
	int position;
	String aminoacids;
	
	public CatalyticResidue(int pos, String res){
		this.position=pos;
		this.aminoacids=res;
	}
}
