package quasara.common;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import quasara.search.SearchParametters;

/**
 * One HSP of a query sequence on one profile, as read from the RPS-BLAST results.
 * q positions are on the sequence, p positions on the profile.
 */
public class ModuleHitAnnot extends ModuleHit {

	public Sequence sequence;
	public ProfInfos profile;
	public int qstart,qend,pstart,pend;
	public int alignlength;
	public float idperc;
	String seqalign;
	String profalign;

	/**
	 * identities is the count of identical positions, kept as a percentage of alignlength.
	 */
	public ModuleHitAnnot(Sequence sequence, ProfInfos profile, int qstart, int qend, int pstart, int pend, int alignlength, float identities, double evalue, float bitscore, String seqalign, String profalign) {
		this(sequence, profile, qstart, qend, pstart, pend, alignlength==0 ? 0f : identities*100f/alignlength, evalue, bitscore);
		this.alignlength=alignlength;
		this.seqalign=seqalign;
		this.profalign=profalign;
	}

	public ModuleHitAnnot(Sequence sequence, ProfInfos profile, int qstart, int qend, int pstart, int pend, float idperc, double evalue, float bitscore) {
		super(evalue,bitscore);
		this.sequence=sequence;
		this.profile=profile;
		this.qstart=qstart;
		this.qend=qend;
		this.pstart=pstart;
		this.pend=pend;
		this.idperc=idperc;
	}

	public int getlength() {
		return this.pend-this.pstart+1;
	}

	public double getPercProfCovered() {
		return (double)this.getlength()/(double)this.profile.length*100;
	}

	public int getProfNbDifStrart() {
		return this.pstart-1;
	}

	public int getProfNbDifEnd() {
		return this.profile.length-this.pend;
	}

	public boolean overlap(ModuleHitAnnot omha) {
		return SuperModuleHit.overlap(this, omha);
	}

	/**
	 * Same profile, and one hit lies before the other both on the query and on the profile.
	 */
	public boolean canBeMergedWith(ModuleHitAnnot omha) {
		if (!this.profile.getName().equals(omha.profile.getName())) {return false;}
		return isBefore(this,omha) || isBefore(omha,this);
	}

	private static boolean isBefore(ModuleHitAnnot mha1, ModuleHitAnnot mha2) {
		return mha1.qend<mha2.qstart && mha1.pend-SearchParametters.maxOverlapLength_Sameprof<mha2.pstart;
	}

	public Map<Integer,Short> getCatalyticResiduesStatus() {
		return getResiduesStatus(this.profile.getCatalyticRes());
	}

	public Map<Integer,Short> getSpecificityResiduesStatus() {
		return getResiduesStatus(this.profile.getSpecificityRes());
	}

	/**
	 * Position -> 1 when the query residue aligned on it is one of the expected amino acids, 0
	 * otherwise. Positions the alignment does not cover are left out.
	 */
	private Map<Integer,Short> getResiduesStatus(List<CatalyticResidue> residues) {
		Map<Integer,Short> status=new Hashtable<Integer,Short>();
		if (residues==null || this.seqalign==null || this.profalign==null) {return status;}
		int ppos=this.pstart;
		for (int i=0;i<this.profalign.length() && i<this.seqalign.length();i++) {
			// A gap in the profile does not advance the profile position.
			if (this.profalign.charAt(i)=='-') {continue;}
			for (CatalyticResidue res : residues) {
				if (res.position==ppos) {
					char aa=Character.toUpperCase(this.seqalign.charAt(i));
					status.put(ppos, res.aminoacids.toUpperCase().indexOf(aa)>=0 ? (short)1 : (short)0);
				}
			}
			ppos++;
		}
		return status;
	}
}
