package quasara.search;

//The purpose of this class is to store some data. The comparator allows to sort them
//Highest probabilty first, and then alphabetical order between predictions
class PredwithProb implements Comparable<PredwithProb> {
	String predValue;
	float probability;
	public PredwithProb(String name, float probability){
		this.predValue=name;
		this.probability=probability;
	}
	
	/**
	 * Returns 0 only when probability and predValue both match.
	 */
	public int compareTo(PredwithProb opc) {		
		if (this.probability<opc.probability) return 1;
		else if (this.probability>opc.probability) return -1;
		else {
			return this.predValue.compareTo(opc.predValue);
		}
	
	}
}
