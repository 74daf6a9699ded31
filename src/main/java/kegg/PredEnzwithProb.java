/*
 * Pairs an enzyme name with a probability and orders pairs by descending probability, then by
 * name, so sorting puts the best first.
 */
package kegg;

class PredEnzwithProb implements Comparable<PredEnzwithProb> {
	
	String enzyme;
	float probability;
	
	public PredEnzwithProb(String name, float probability) {
		this.enzyme = name;
		this.probability = probability;
	}
	
	@Override
	public int compareTo(PredEnzwithProb opc) {
		
		// Reversed on purpose: 0.9 sorts before 0.4.
		if (probability < opc.probability) {
			return 1;
		}
		else if (probability > opc.probability) {
			return -1;
		}
		
		return enzyme.compareTo(opc.enzyme);
	}
}
