/*
 * Holds a collection of rule hits with a score equal to the sum of each hit's gethitsscoressum, so
 * annotations sort by that total.
 */
package quasara.common;

import java.util.Collection;
import java.util.Iterator;

public class Annotation implements Comparable<Annotation>{
	Collection<RuleHit> ruleshits;
	double score;
	
	public Annotation(Collection<RuleHit> ruleshits) {
		this.ruleshits=ruleshits;
		score=0;
		// The score is summed once here; an empty collection scores 0, and hits added to the
		// collection later leave the score unchanged.
		Iterator<RuleHit> it=this.ruleshits.iterator();
		RuleHit hit;
		while(it.hasNext()){
			hit=it.next();
			this.score=this.score+hit.gethitsscoressum();
		}
		
	}
	
	public boolean contains(RuleHit rulehit){
		return this.ruleshits.contains(rulehit);
	}
	
	public int compareTo(Annotation oa){
		if (this.score>oa.score){
			return 1;
		} else if (this.score==oa.score){
			return 0;
		} else {
			return (-1);
		}
	}
	
	@Override
	public String toString(){
		String result="Annotation:\n";
		Iterator<RuleHit> it=this.ruleshits.iterator();
		while(it.hasNext()){
			result+=it.next().toString()+"\n";
		}
		result+="\n";
		return result;
	}
}
