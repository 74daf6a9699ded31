/*
 * Merges a set of module hit pieces found on one query sequence for one profile into a single
 * combined hit. It then answers questions about that hit: how much of the profile it covers,
 * whether it looks like a fragment, its probabilities from the profile's score model, its overlap
 * with other combined hits, and whether it can be the child of another hit by EC sets. The
 * constructor does all the aggregation once, and later methods read the stored bounds, scores and
 * lengths. The catalytic and specificity residue statuses start UNCHECKED and are computed on the
 * first isOk call, then kept. Overlap and completeness tests read
 * SearchParametters.maxOverlapLength and minperclengthmod at call time.
 */
package quasara.common;

import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quasara.search.SearchParametters;

public class SuperModuleHit extends ModuleHit {

	public ProfInfos profile;
	public Sequence sequence;
	public float idperc;
	public int qstart,qend,pstart,pend;
	int profalignedlength; //Sum of the little alignment
	int alignmentlength; //Length of the whole alignmnet
	Set<ModuleHitAnnot> hitcomponents;
	double probability;
	/**
	 * Both statuses stay Constants.UNCHECKED until their check runs, then hold a SearchParametters
	 * code.
	 */
	short catalytic_residues_status = Constants.UNCHECKED;
	short specificity_residues_status = Constants.UNCHECKED;
	
	/**
	 * Formats coverage with exactly two decimals, so 85.5 prints as 85.50 and 0.5 as .50.
	 */
	static DecimalFormat dfperc = new DecimalFormat("###.00");
	
	/**
	 * The set must hold at least one piece: if it is empty, profile stays null and the probability
	 * lookup at the end throws NullPointerException.
	 */
	public SuperModuleHit(Set<ModuleHitAnnot> hitcomponents) {
		super(1.0,0.0f);
		this.sequence=null;
		this.profile=null;
		// Start bounds are sentinels, so the first piece always replaces them.
		this.qstart=Integer.MAX_VALUE;
		this.qend=-1;
		this.pstart=Integer.MAX_VALUE;
		this.pend=-1;
		this.evalue=1.0;
		this.bitscore=0.0f;
		this.idperc=0f;
		float totallength=0;
		float tpidperc=0;
		this.hitcomponents=hitcomponents;
		Iterator<ModuleHitAnnot> tpit = this.hitcomponents.iterator();
		ModuleHitAnnot tpmha;
		while (tpit.hasNext()) {
			tpmha=tpit.next();
			// Sequence and profile are overwritten by each piece, so the value from the last piece
			// in iteration order is kept.
			this.sequence=tpmha.sequence;
			this.profile=tpmha.profile;
			if (tpmha.qstart<this.qstart) {this.qstart = tpmha.qstart;}
			if (tpmha.pstart<this.pstart) {this.pstart = tpmha.pstart;}
			if (tpmha.qend>this.qend) {this.qend = tpmha.qend;}
			if (tpmha.pend>this.pend) {this.pend = tpmha.pend;}
			// Each piece is weighted by its longer span; for example, profile 10-49 (40) and query
			// 5-39 (35) give a weight of 40.
			float length = Math.max(tpmha.pend-tpmha.pstart+1, tpmha.qend-tpmha.qstart+1);
			totallength+=length;
			tpidperc+=tpmha.idperc*length;
			// E-values multiply and bit scores add; for example, pieces at 1e-3 and 1e-2 combine
			// to 1e-5.
			this.evalue*=tpmha.evalue;
			this.bitscore+=tpmha.bitscore;
			this.alignmentlength+=tpmha.alignlength;
			this.profalignedlength+=tpmha.getlength();
		}
		// Identity is a length-weighted mean; for example, 80% over 40 and 60% over 20 gives
		// (3200+1200)/60 = 73.33.
		this.idperc=tpidperc/totallength;
		// Probability is computed once from the summed bit score and cached.
		this.probability = profile.getProbabilityFor(this.bitscore);
	}
	
	public int getQStart() {
		return this.qstart;
	}
	
	public int getQEnd() {
		return this.qend;
	}
	
	public int getPStart() {
		return this.pstart;
	}
	
	public int getPEnd() {
		return this.pend;
	}
	
	public int getAlignmentLength() {
		return this.alignmentlength;
	}
	
	public int getAlignedProfLengthSum() {
		return this.profalignedlength;
	}
	
	public int getQuerySeqLength() {
		if (this.sequence==null) {return 0;}
		return this.sequence.length;
	}
	

	
	/**
	 * True when more profile lies before the hit than query does; for example, pstart 30 and
	 * qstart 5 mean the sequence may have been cut before the module.
	 */
	private boolean canbetruncAtStart() {if (this.pstart>this.qstart) {return true;} else return false;}
	
	/**
	 * Same test at the end: compares the unaligned profile tail with the unaligned query tail.
	 */
	private boolean canbetruncAtEnd() {if ((this.profile.length-this.pend)>(this.sequence.length-this.qend)) {return true;} else return false;}

	/**
	 * Uses the summed piece lengths, so gaps between pieces do not count toward this percentage.
	 */
	public double getAlignedProfPerc() {
		return (double)this.getAlignedProfLengthSum()/(double)this.profile.length*100;
	}
	
	public double getAlignedProfProportion() {
		return (double)this.getAlignedProfLengthSum()/(double)this.profile.length;
	}
	
	/**
	 * Spans from the first to the last aligned profile position, gaps included; pieces at profile
	 * 1-40 and 61-100 give 100.
	 */
	public int getVirtualLength() {
		return this.pend-this.pstart+1;
	}
	
	public double getPercProfCovered() {
		return (double)this.getVirtualLength()/(double)this.profile.length*100;
	}
	
	public double getPropProfCovered() {
		return (double)this.getVirtualLength()/(double)this.profile.length;
	}
	
	
	/**
	 * A hit is complete when its summed aligned length reaches minperclengthmod percent of the
	 * profile (70 by default).
	 */
	public boolean seemsComplete() {
		if (this.getAlignedProfPerc()>=SearchParametters.minperclengthmod) {return true;}
		return false;
	}
	
	/**
	 * A fragment needs unaligned room on at least one side and must fail seemsComplete.
	 */
	public boolean canBeFragment() {
		if (this.canbetruncAtStart() ||this.canbetruncAtEnd()) {
			if (this.seemsComplete()==false) {return true;}
			return false;
		}
		return false;
	}
	
	public float getBitScore() {
		return this.bitscore;
	}
	
	public double getProbability() {
		return this.probability;
	}
	
	
	public double getProbabilityPositive() {
		return this.profile.getProbabilityPositiveFor(this.bitscore);
	}
	
	public double getProbabilityNegative() {
		return this.profile.getProbabilityNegativeFor(this.bitscore);
	}
	
	public double getLikelyhooRatio() {
		return this.profile.getLikelyhooRatioFor(this.bitscore);
	}
	
	/**
	 * First tests the combined query spans; if their overlap is within tolerance, it returns false
	 * without checking pieces. Otherwise any overlapping pair of pieces makes the hits overlap.
	 */
	public boolean overlap(SuperModuleHit osmh) {
		int qoverlap = Math.min(this.qend, osmh.qend)-Math.max(this.qstart,osmh.qstart)+1;
		if (qoverlap<=SearchParametters.maxOverlapLength) {return false;}
		Iterator<ModuleHitAnnot> tpit1 = this.hitcomponents.iterator();
		ModuleHitAnnot tpmha1;
		while (tpit1.hasNext()) {
			tpmha1 = tpit1.next();
			
			Iterator<ModuleHitAnnot> tpit2 = osmh.hitcomponents.iterator();
			ModuleHitAnnot tpmha2;
			while (tpit2.hasNext()) {
				tpmha2=tpit2.next();
				if (overlap(tpmha1,tpmha2)) {return true;}
				
			}
		}
		return false;
	}
	
	/**
	 * Overlap is inclusive: 10-50 against 40-80 gives 50-40+1 = 11. With the default of -1,
	 * adjacent pieces 10-39 and 40-80 give 0, which exceeds -1 and counts as overlap.
	 */
	public static boolean overlap(ModuleHitAnnot mod1, ModuleHitAnnot mod2) {
		int lengthoverlap = Math.min(mod1.qend, mod2.qend)-Math.max(mod1.qstart,mod2.qstart)+1;
		// For example, with a tolerance of 5 and an overlap of 3, a 40-long piece on a 50-long
		// profile keeps (40-3)/50*100 = 74%, which is at least 70, so it does not count.
		if (lengthoverlap<=SearchParametters.maxOverlapLength) {
			// Disjoint pieces share nothing, so no part of either is lost.
			if (lengthoverlap<=0) {return false;}
			//A tolerated overlap still counts if it leaves too small a part of either module
			if (((double)(mod1.getlength()-lengthoverlap)/(double)mod1.profile.length*100)<SearchParametters.minperclengthmod) {return true;}
			if (((double)(mod2.getlength()-lengthoverlap)/(double)mod2.profile.length*100)<SearchParametters.minperclengthmod) {return true;}
			return false;
		}
		return true;
	}
	
	public boolean canBeChildOf(SuperModuleHit sh) {
		// A parent or child without a main rule is reported on standard output and rejected.
		if (sh!=null && (sh.profile.getMainRule()==null || this.profile.getMainRule()==null)) {System.out.println("Null"); return false;}
		// A hit can be a child only of a different hit.
		if (sh!=null && this.equals(sh)==false) {
			// This hit's EC set must strictly contain the parent's: equal sets are rejected, and
			// so is any set that lacks one of the parent's ECs.
			if (this.profile.getMainRule().getECs().equals(sh.profile.getMainRule().getECs())) {return false;}
			if (this.profile.getMainRule().getECs().containsAll(sh.profile.getMainRule().getECs())==false) {return false;}
			if (this.overlap(sh)==false) {return false;}
			return true;
		} else {return false;}
	}
	
	/**
	 * Marks every catalytic position of the profile as -1 and folds in each piece's status with
	 * max. A 1 from one piece therefore outweighs a 0 from another. If any position ends at 0, the
	 * status is BAD; otherwise a 1 gives QUITE_UNSURE, and all -1 or no list leaves UNKNOWN.
	 */
	private void checkCatalyticResidues() {
		this.catalytic_residues_status = SearchParametters.UNKNOWN;
		
		List<CatalyticResidue> catares = this.profile.getCatalyticRes();
		if (catares!=null) {
			
			boolean oneok= false; //One bad is enough to consider we have a bad answer
			boolean onebad=false;
			Map<Integer,Integer> catapos = new Hashtable<Integer,Integer>();
			
			Iterator<CatalyticResidue> tpit = catares.iterator();
			CatalyticResidue tpcata;
			while (tpit.hasNext()) {
				tpcata=tpit.next();
				catapos.put(tpcata.position, -1);
			}
			
			Iterator<ModuleHitAnnot> tpit1 = this.hitcomponents.iterator();
			ModuleHitAnnot tpmha1;
			while (tpit1.hasNext()) {
				tpmha1 = tpit1.next();
				Map<Integer,Short> hitcatastat = tpmha1.getCatalyticResiduesStatus();
				Iterator<Integer> tpit2 = hitcatastat.keySet().iterator();
				int position;
				while (tpit2.hasNext()) {
					position=tpit2.next();
					short value = hitcatastat.get(position);
					// Each position a piece reports must be one of the profile's positions, or
					// unboxing the missing value throws NullPointerException.
					catapos.put(position, Math.max(catapos.get(position), value));
				}
			}
		
			Iterator<Integer> tpit2 = catapos.keySet().iterator();
			int value; //-1 -> Don't know; 0-> Yes, we found a bug one; 1-> We are quite sure it's fine!
			while (tpit2.hasNext()) {
				value=catapos.get(tpit2.next());
				// Hashtable order is unspecified, but any 0 gives BAD, so the order does not
				// change the result.
				if (value==0) {this.catalytic_residues_status = SearchParametters.BAD; onebad=true; break;}
				else if (value==1) {oneok=true;}
			}
			if (oneok==true && onebad==false) {this.catalytic_residues_status=SearchParametters.QUITE_UNSURE;}
		}
	}
	
	/**
	 * Runs the check at most once. UNKNOWN and QUITE_UNSURE both pass; only BAD fails.
	 */
	public boolean isOkForCatalyticResidues() {
		if (this.catalytic_residues_status==Constants.UNCHECKED) {this.checkCatalyticResidues();}
		if (this.catalytic_residues_status==SearchParametters.BAD) {return false;}
		return true;
	}
	
	/**
	 * Returns UNCHECKED until isOkForCatalyticResidues has run.
	 */
	public short getCatalyticResiduesStatus() {
		return this.catalytic_residues_status;
	}
	
	/**
	 * Same procedure as the catalytic check, applied to the profile's specificity residues and
	 * each piece's specificity statuses.
	 */
	private void checkSpecificityResidues() {
		this.specificity_residues_status = SearchParametters.UNKNOWN;
		
		List<CatalyticResidue> catares = this.profile.getSpecificityRes();
		if (catares!=null) {
			
			boolean oneok= false; //One bad is enough to consider we have a bad answer
			boolean onebad=false;
			Map<Integer,Integer> catapos = new Hashtable<Integer,Integer>();
			
			Iterator<CatalyticResidue> tpit = catares.iterator();
			CatalyticResidue tpcata;
			while (tpit.hasNext()) {
				tpcata=tpit.next();
				catapos.put(tpcata.position, -1);
			}
			
			Iterator<ModuleHitAnnot> tpit1 = this.hitcomponents.iterator();
			ModuleHitAnnot tpmha1;
			while (tpit1.hasNext()) {
				tpmha1 = tpit1.next();
				Map<Integer,Short> hitcatastat = tpmha1.getSpecificityResiduesStatus();
				Iterator<Integer> tpit2 = hitcatastat.keySet().iterator();
				int position;
				while (tpit2.hasNext()) {
					position=tpit2.next();
					short value = hitcatastat.get(position);
					catapos.put(position, Math.max(catapos.get(position), value));
				}
			}
		
			Iterator<Integer> tpit2 = catapos.keySet().iterator();
			int value; //-1 -> Don't know; 0-> Yes, we found a bug one; 1-> We are quite sure it's fine!
			while (tpit2.hasNext()) {
				value=catapos.get(tpit2.next());
				if (value==0) {this.specificity_residues_status = SearchParametters.BAD; onebad=true; break;}
				else if (value==1) {oneok=true;}
			}
			if (oneok==true && onebad==false) {this.specificity_residues_status=SearchParametters.QUITE_UNSURE;}
		}
	}
	
	public boolean isOkForSpecificityResidues() {
		if (this.specificity_residues_status==Constants.UNCHECKED) {this.checkSpecificityResidues();}
		if (this.specificity_residues_status==SearchParametters.BAD) {return false;}
		return true;
	}
	
	/**
	 * Returns UNCHECKED until isOkForSpecificityResidues has run.
	 */
	public short getSpecificityResiduesStatus() {
		return this.specificity_residues_status;
	}
	
	@Override
	public String toString() {
		// Produces text such as "name: 5-120/1-110 95.65% [5-60/1-55 + 70-120/60-110 + ]", with
		// pieces listed in set iteration order.
		String str = this.profile.getName()+": "+this.qstart+"-"+this.qend+"/"+this.pstart+"-"+this.pend+" "+dfperc.format(this.getPercProfCovered())+"% [";
		Iterator<ModuleHitAnnot> tpit1 = this.hitcomponents.iterator();
		ModuleHitAnnot tpmha1;
		while (tpit1.hasNext()) {
			tpmha1 = tpit1.next();
			str+=tpmha1.qstart+"-"+tpmha1.qend+"/"+tpmha1.pstart+"-"+tpmha1.pend+" + ";
		}
		str+="]";
		return str;
	}

}
