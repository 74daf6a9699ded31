/*
 * Groups a set of SuperModuleHit matches for one ECrule into a scored combination. The constructor
 * puts each hit whose profile is one of the rule's representative profiles into
 * representativehits, and every other hit into optionalhits. It also accumulates the score sum,
 * the e-value product and the sequence span, then computes the probability from the representative
 * hits that seem complete. Other methods compare two RuleHit objects by span, hit overlap and
 * EC-set inclusion, or report and format the grouped hits.
 */
package quasara.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import quasara.search.Main;
import quasara.search.SearchParametters;

public class RuleHit {
	
	ECrule rule;
	Collection<SuperModuleHit> representativehits;
	Collection<SuperModuleHit> optionalhits;
	boolean isComplete=false;
	/**
	 * The bounds start inverted, at MAX_VALUE and 0, so the first representative hit sets both. If
	 * there is no representative hit they stay inverted and the span is negative. Example:
	 * representative hits at 10-50 and 80-120 give bounds 10 and 120.
	 */
	int seq_inf_bound=Integer.MAX_VALUE;
	int seq_sup_bound=0;
	/**
	 * Unlike repscore, score and evalue accumulate over every component, optional hits included.
	 */
	float score=0;
	double evalue=1;
	float repscore=0; // the sum of the representative hits scores
	float probability; // the probability to predict correctly for the hit to belong to the EC number
	int repalignlength=0; // the total aligned length
	boolean ispositiveprediction; // whenever the hit is taken as a positive prediction or not
	
	public RuleHit(Set<SuperModuleHit> components, ECrule rule) {
		this.rule=rule;
		score=0;
		evalue=1;
		// The set is cloned because names are removed from it as they are found, which must not
		// alter the rule's own set.
		HashSet<String> proftofind=(HashSet<String>) rule.getRepresentativeProfilesNames().clone();
		representativehits=new HashSet<SuperModuleHit>();
		optionalhits=new HashSet<SuperModuleHit>();
		Iterator<SuperModuleHit> tpit=components.iterator();
		while(tpit.hasNext()){
			SuperModuleHit tpmh=tpit.next();
			// Only the first hit found for a given representative profile is kept as
			// representative. Its name is then removed, so a later hit on the same profile goes to
			// optionalhits.
			if(proftofind.contains(tpmh.profile.getName())){
				representativehits.add(tpmh);
				proftofind.remove(tpmh.profile.name);
				if(tpmh.qstart<seq_inf_bound) seq_inf_bound=tpmh.qstart;
				if(tpmh.qend>seq_sup_bound) seq_sup_bound=tpmh.qend;
				repscore+=tpmh.bitscore;
				repalignlength+=tpmh.alignmentlength;
				
			}else optionalhits.add(tpmh);
			score+=tpmh.bitscore;
			evalue*=tpmh.evalue;
		}
		// True when every representative profile name was matched, whether or not the hits seem
		// complete. The isComplete() method computes its own answer and does not read this field.
		if(proftofind.isEmpty()) isComplete=true;	
		// Must come last, because the probability is derived from the representativehits filled in
		// by the loop.
		computeProbability();
	}
	
	public int getSeqInfBound(){
		return this.seq_inf_bound;
	}
	public int getSeqSupBound(){
		return this.seq_sup_bound;
	}
	public ECrule getRule(){
		return this.rule;
	}

	public double gethitsevalue() {
		return evalue;
	}

	public float gethitsscoressum() {
		return score;
	}

	public Collection<SuperModuleHit> getRepresentativeHits() {
		return this.representativehits;
	}
	public Collection<SuperModuleHit> getOptionalHits() {
		return this.optionalhits;
	}
	
	/**
	 * Returns a new set each call, holding only the representative hits whose seemsComplete() is
	 * true.
	 */
	public Collection<SuperModuleHit> getCompleteRepresentativeHits(){
		Collection<SuperModuleHit> completerepresentativehits=new HashSet<SuperModuleHit>();
		Iterator<SuperModuleHit> tpit=representativehits.iterator();
		while(tpit.hasNext()){
			SuperModuleHit tphit=tpit.next();
			if(tphit.seemsComplete()) completerepresentativehits.add(tphit);
		}
		return completerepresentativehits;
	}
	
	/**
	 * When minperclengthmod is zero or below, adds one placeholder per representative profile the
	 * rule reports as missing. Each placeholder is a SuperModuleHit wrapping a zero-coordinate
	 * ModuleHitAnnot with a null sequence. Missing profiles are judged against all representative
	 * names, not only the complete ones.
	 */
	public Collection<SuperModuleHit> getCompleteRepresentatives() {
		Collection<SuperModuleHit> completerepresentatives=getCompleteRepresentativeHits();
		if(SearchParametters.minperclengthmod<=0){
			Iterator<String> tpit=rule.getMissingRepresentatives(getRepresentativeProfilesNames()).iterator();
			while(tpit.hasNext()){
				String profname=tpit.next();
				ModuleHitAnnot pseudohit=new ModuleHitAnnot(null, ProfInfos.allprofinfos.get(profname), 0,0,0,0, 0, 0, 1, 0, "", "");
				HashSet<ModuleHitAnnot> tpset=new HashSet<ModuleHitAnnot>();
				tpset.add(pseudohit);
				SuperModuleHit pesudosmhit=new SuperModuleHit(tpset);
				completerepresentatives.add(pesudosmhit);
			}
			return completerepresentatives;
		}else return completerepresentatives;
	}

	public float getRepresentativesBitScore() {
		return repscore;
	}
	/**
	 * Bit score per aligned position, e.g. 150 over 300 gives 0.5. A zero aligned length yields
	 * NaN or Infinity from the double division.
	 */
	public double getRepresentativesMediumBitScore() {
		return( (double) repscore/repalignlength);
	}

	public double getRepresentativesEvalue() {
		// With no representative hit this returns MAX_VALUE rather than the neutral product 1.
		// Otherwise it returns the product, e.g. 1e-5 and 1e-3 give 1e-8.
		if(representativehits.isEmpty()) return Double.MAX_VALUE;
		double hitsevalue=1;
		Iterator<SuperModuleHit> tpit=representativehits.iterator();
		while(tpit.hasNext()){
			SuperModuleHit tphit=tpit.next();
			hitsevalue*=tphit.evalue;
		}
		return hitsevalue;
	}
	
	public void computeProbability() {
		// The constructor calls this, so the Bayes variant sets the initial probability.
		computeProbability_bayes();
	}
	
	private Collection<SuperModuleHit> getHitsConsideredForProba(){
		return getCompleteRepresentativeHits();
	}
	
	/**
	 * Plain product of the hit probabilities, left unrounded, e.g. 0.9 and 0.8 give 0.72. An empty
	 * set gives 0.
	 */
	public void computeProbability_and() {
		Collection<SuperModuleHit> hitsconsidered=getHitsConsideredForProba();
		if (!hitsconsidered.isEmpty()) {
			probability=1;
			Iterator<SuperModuleHit> tpit = hitsconsidered.iterator();
			while (tpit.hasNext()) {
				SuperModuleHit tphit=tpit.next();
				this.probability *= tphit.getProbability();
	
			}
		} else
			this.probability = 0;
	}

	/**
	 * Noisy-OR combination, 1 minus the product of (1-p). Example: 0.9 and 0.8 give
	 * 1-0.1*0.2=0.98, rounded to two decimals.
	 */
	public void computeProbability_or() {
		Collection<SuperModuleHit> hitsconsidered=getHitsConsideredForProba();
		if (!hitsconsidered.isEmpty()) {
			double probinvert=1;
			Iterator<SuperModuleHit> tpit = hitsconsidered.iterator();
			while (tpit.hasNext()) {
				SuperModuleHit tphit=tpit.next();
				probinvert *= (1-tphit.getProbability());
			}
			this.probability = roundto2decimal(1-probinvert);
		} else
			this.probability = 0;
	}

	
	/**
	 * the approximation of the metabayes
	 */
	public void computeProbability_bayes() {
		// The prior is the largest prior among the considered hits. The posterior is
		// PPmax*prodPP/(PPmax*prodPP+(1-PPmax)*prodPF), e.g. PPmax 0.5, prodPP 0.8 and prodPF 0.2
		// give 0.4/(0.4+0.1)=0.8.
		Collection<SuperModuleHit> hitsconsidered=getHitsConsideredForProba();
		if (!hitsconsidered.isEmpty()) {
			double PPmax=0;
			double prodPPs=1;
			double prodPFs=1;
			Iterator<SuperModuleHit> tpit = hitsconsidered.iterator();
			while (tpit.hasNext()) {
				SuperModuleHit tphit=tpit.next();
				double PP=tphit.profile.getPriorPositiveProbability();
				if(PP>PPmax) PPmax=PP;
				prodPPs*=tphit.getProbabilityPositive();
				prodPFs*=tphit.getProbabilityNegative();
			}
			// When both products are zero the formula would be 0/0, so 0.5 is set instead.
			if(prodPFs==0 && prodPPs==0) this.probability=0.5f;
			else this.probability = roundto2decimal((PPmax*prodPPs)/(PPmax*prodPPs+(1-PPmax)*prodPFs));
		} else{
			this.probability = 0;
			if(Main.verbose) System.out.println("empty for "+this.toString());
		}
	}

	/**
	 * Uses the metabayes but considering only the likelyhood ratios
	 */
	public void computeProbability_bayes_likelyhood_ratios() {
		// Same prior choice, but combines the product L of likelihood ratios as
		// PPmax*L/(1-PPmax+PPmax*L). Example: PPmax 0.5 and L 4 give 2/(0.5+2)=0.8.
		Collection<SuperModuleHit> hitsconsidered=getHitsConsideredForProba();
		if (!hitsconsidered.isEmpty()) {
			double PPmax=0;
			double likelyhoodprods=1;
			Iterator<SuperModuleHit> tpit = hitsconsidered.iterator();
			while (tpit.hasNext()) {
				SuperModuleHit tphit=tpit.next();
				double PP=tphit.profile.getPriorPositiveProbability();
				if(PP>PPmax) PPmax=PP;
				likelyhoodprods*=tphit.getLikelyhooRatio();
			}
			this.probability = roundto2decimal((PPmax*likelyhoodprods)/(1-PPmax+PPmax*likelyhoodprods));
		} else
			this.probability = 0;
	}

	
	/**
	 * The forced value holds until a computeProbability variant is called again.
	 */
	public void forceProbability(float proba) {
		this.probability=proba;
	}
	public float getProbability() {
		return probability;
	}

	
	public boolean isPositivePrediction() {
		return ispositiveprediction;
	}
	public void setAsPositivePrediction(boolean value) {
		ispositiveprediction=value;
	}
	

	/**
	 * considering if child finally get a none null probability
	 * @param rh a potential parent
	 * @return
	 */
	public boolean canBeChildOf(RuleHit rh) {
		// rh is the candidate parent. Rules are compared by reference, and the child's EC set must
		// contain all of the parent's, e.g. {A,B} can be a child of {A} but not the reverse. The
		// hits must also overlap.
		if(rh==null || this.equals(rh)) return false;
		if(rh.getRule()==this.rule) return false;
		if (!this.rule.getECs().containsAll(rh.rule.getECs())) return false;
		if(!overlap(rh)) return false;
		return true;	
	}

	public boolean canBeAffiliatedTo(RuleHit rh) {
		if(rh==null || this.equals(rh)) return false;
		if(rh.getRule()==this.rule){
				return false;
		}
		// Unlike canBeChildOf, inclusion may go either way, so the test is symmetric apart from
		// the equals check.
		if (!this.rule.getECs().containsAll(rh.rule.getECs()) && !rh.rule.getECs().containsAll(this.rule.getECs()) ) return false; // one must be included in the other
		if(!overlap(rh)) return false;
		return true;
		
	}

	public boolean coverAtLeastXpercOfProfiles(int percentage) {
		double hitslength=0;
		double profileslength=0;
		Iterator<SuperModuleHit> tpit=representativehits.iterator();
		while(tpit.hasNext()){
			SuperModuleHit tphit=tpit.next();
			hitslength+=tphit.getAlignedProfLengthSum();
			profileslength+=tphit.profile.length;
		}	
		// Aligned profile length over the summed profile lengths, e.g. 150 of 200 is 75% and
		// passes for 70. With no representative hit this is 0/0, NaN, and the result is false.
		if(hitslength/profileslength*100>=percentage) return true;
		else return false;
	}

	public Collection<String> getRepresentativeProfilesNames() {
		// A set, so two representative hits on the same profile give one name.
		Collection<String> profnames=new HashSet<String>();
		Iterator<SuperModuleHit> tpit=representativehits.iterator();
		while(tpit.hasNext()){
			profnames.add(tpit.next().profile.getName());
		}
		return profnames;
	}

	public Collection<String> getCompleteRepresentativeProfilesNames() {
		Collection<String> profnames=new HashSet<String>();
		Iterator<SuperModuleHit> tpit=getCompleteRepresentativeHits().iterator();
		while(tpit.hasNext()){
			profnames.add(tpit.next().profile.getName());
		}
		return profnames;
	}


	public String getRepresentativeNamesAsString() {
		List<String> profnames=new ArrayList<String>();
		Iterator<SuperModuleHit> tpit=representativehits.iterator();
		while(tpit.hasNext()){
			String profname=tpit.next().profile.getName();
			// Duplicates are skipped and the names sorted, so {B,A} becomes "A#B". The substring
			// drops the leading '#', and no hits give "".
			if(!profnames.contains(profname)) profnames.add(profname);
		}
		Collections.sort(profnames);
		String name="";
		Iterator<String> tpit2=profnames.iterator();
		while(tpit2.hasNext()){
			name+="#"+tpit2.next();
		}
		if(!name.isEmpty()) name=name.substring(1);
		return name;
	}

	/**
	 * consider that a hit is complete if all the representative profiles of its regle is present, and all are complete
	 * @return
	 */
	public boolean isComplete() {
		// Only representative hits that seem complete are passed to the rule, so a fragment can
		// make this false where isComplete_withfragalso is true.
		return rule.isVerifiedWith(getCompleteRepresentativeProfilesNames());
	}
	
	/**
	 * consider that a hit is complete if all the representative profiles of its rule are present, and consider the fragments also.
	 * @return
	 */
	public boolean isComplete_withfragalso(){
			return rule.isVerifiedWith(getRepresentativeProfilesNames());
	}
	
	

	/**
	 * same as the canbe fragment of the profilehit, except that it is for the rule combination
	 */
	public boolean canbeFragment() {
		if (!representativehits.isEmpty()) {
			List<SuperModuleHit> rephits=new ArrayList<SuperModuleHit>();
			// A copy is sorted so representativehits is left untouched. Only the first and last
			// hits in index order are tested.
			rephits.addAll(representativehits);
			Collections.sort(rephits,new SuperModuleHitIndexComparator()); // the fragment is first or last
			
			if(rephits.get(0).canBeFragment() || rephits.get(rephits.size()-1).canBeFragment()) return true;
		}
		return false;
	}

	
	
	/**
	 * return true if they are overlaping in sequence
	 * @param orh
	 * @return
	 */
	public boolean overlap(RuleHit orh) {
		// check for sequence position
		int minpeaksequence=Math.min(seq_sup_bound, orh.seq_sup_bound)-Math.max(seq_inf_bound, orh.seq_inf_bound)+1;
		// A quick span test runs first: the intersection length of the two bound ranges must
		// exceed maxOverlapLength. Example: 10-120 and 100-200 give min(120,200)-max(10,100)+1=21.
		// Only then is each pair of representative hits checked, and any overlapping pair is
		// enough.
		if (minpeaksequence<=SearchParametters.maxOverlapLength) return false;
		// check for overlapping
		Iterator<SuperModuleHit> tpit1=representativehits.iterator();
		while(tpit1.hasNext()){
			SuperModuleHit tpsmh1=tpit1.next();
			Iterator<SuperModuleHit> tpit2=orh.representativehits.iterator();
			while(tpit2.hasNext()){
				SuperModuleHit tpsmh2=tpit2.next();
				if(tpsmh1.overlap(tpsmh2)) return true;
			}
		}
		return false;
	}

	public boolean isOkForCatalyticResidues() {
		// Every representative hit must pass. An empty set passes.
		Iterator<SuperModuleHit> tpit=representativehits.iterator();
		while(tpit.hasNext()){
			SuperModuleHit tphit=tpit.next();
			if(!tphit.isOkForCatalyticResidues()) return false;
		}
		return true;
	}

	public boolean isOkForSpecificityResidues() {
		Iterator<SuperModuleHit> tpit=representativehits.iterator();
		while(tpit.hasNext()){
			SuperModuleHit tphit=tpit.next();
			if(!tphit.isOkForSpecificityResidues()) return false;
		}
		return true;
	}

	public String repproftoString() {
		String str="";
		Iterator<SuperModuleHit> tpit=representativehits.iterator();
		while(tpit.hasNext()){
			SuperModuleHit tphit=tpit.next();
			str+=tphit.toString()+";";
		}
		// Drops the trailing ';' left by the loop.
		if(!str.isEmpty()) str=str.substring(0, str.length()-1);
		return str;
	}
	

	/**
	 * a string representing the correspondances
	 */
	public String toString(){
		String str="";
		// Layout is the ECs, then representative hits each followed by a tab, then " #### ", then
		// optional hits.
		str+=rule.printECs()+": ";
		Iterator<SuperModuleHit> tpit=representativehits.iterator();
		while(tpit.hasNext()){
			SuperModuleHit tphit=tpit.next();
			str+=tphit.toString()+"\t";
		}
		str+=" #### ";
		tpit=optionalhits.iterator();
		while(tpit.hasNext()){
			SuperModuleHit tphit=tpit.next();
			str+=tphit.toString()+"\t";		
		}
		return str;
	}

	private static float roundto2decimal(double value) {
		// Math.round rounds half up to a long, e.g. 0.876 becomes 88, then 0.88.
		return (float) (Math.round(value*100)/(double)100);
	}
	
}
