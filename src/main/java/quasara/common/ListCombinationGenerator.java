package quasara.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Enumerates every combination taking one element of each list, in the lists' order.
 */
public class ListCombinationGenerator<T> {

	List<List<T>> lists;
	int[] indexes;
	boolean hasmore;

	public ListCombinationGenerator(List<List<T>> lists) {
		this.lists=lists;
		this.indexes=new int[lists.size()];
		this.hasmore=!lists.isEmpty();
		for (List<T> list : lists) {
			if (list.isEmpty()) {this.hasmore=false;}
		}
	}

	public boolean hasMoreCombinations() {
		return this.hasmore;
	}

	/**
	 * An element met twice in one combination is kept once.
	 */
	public List<T> getNextCombination() {
		List<T> combination=new ArrayList<T>();
		for (int i=0;i<this.indexes.length;i++) {
			T elem=this.lists.get(i).get(this.indexes[i]);
			if (!combination.contains(elem)) {combination.add(elem);}
		}
		// Odometer step: the last list turns fastest.
		int i=this.indexes.length-1;
		while (i>=0 && this.indexes[i]==this.lists.get(i).size()-1) {
			this.indexes[i]=0;
			i--;
		}
		if (i<0) {this.hasmore=false;}
		else {this.indexes[i]++;}
		return combination;
	}
}
