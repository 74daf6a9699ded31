package quasara.common;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.math3.distribution.NormalDistribution;

/**
 * One profile of the release: its length, thresholds, residues, rules and the normal laws of the
 * bit scores of its known positive and negative hits.
 */
public class ProfInfos {

	public static Hashtable<String,ProfInfos> allprofinfos=new Hashtable<String,ProfInfos>();

	String name;
	int length;
	double evalue_threshold;
	float score_threshold;
	double sure_evalue_threshold;
	float sure_score_threshold;
	double pot_evalue_threshold;
	float pot_score_threshold;
	List<CatalyticResidue> catalyticres=null;
	List<CatalyticResidue> specificityres=null;
	ECrule mainrule=null;
	boolean isrepresentative=false;
	// Count, mean and standard deviation of the bit scores of each hit class
	int nbpositives=0, nbnegatives=0;
	double meanpositives, sdpositives, meannegatives, sdnegatives;

	public ProfInfos(String name) {
		this.name=name;
	}

	public static void addinfo(String name, String rulenumber, int length, double evalMCC, float scoreMCC, double evalsure, float scoresure,
			double evalpot, float scorepot, List<CatalyticResidue> catalytic, List<CatalyticResidue> specificity) {
		ProfInfos prof=new ProfInfos(name);
		prof.setLength(length);
		prof.setEvalueThreshold(evalMCC);
		prof.setScoreThreshold(scoreMCC);
		prof.setSureEvalueThreshold(evalsure);
		prof.setSureScoreThreshold(scoresure);
		prof.setPotentialEvalueThreshold(evalpot);
		prof.setPotentialScoreThreshold(scorepot);
		prof.catalyticres=catalytic;
		prof.specificityres=specificity;
		allprofinfos.put(name, prof);
	}

	public String getName() {
		return this.name;
	}

	public int getLength() {
		return this.length;
	}

	public void setLength(int length) {
		this.length=length;
	}

	public void setEvalueThreshold(double threshold) {
		this.evalue_threshold=threshold;
	}

	public void setScoreThreshold(float threshold) {
		this.score_threshold=threshold;
	}

	public void setSureEvalueThreshold(double threshold) {
		this.sure_evalue_threshold=threshold;
	}

	public void setSureScoreThreshold(float threshold) {
		this.sure_score_threshold=threshold;
	}

	public void setPotentialEvalueThreshold(double threshold) {
		this.pot_evalue_threshold=threshold;
	}

	public void setPotentialScoreThreshold(float threshold) {
		this.pot_score_threshold=threshold;
	}

	public void addCatalyticRes(CatalyticResidue res) {
		if (this.catalyticres==null) {this.catalyticres=new ArrayList<CatalyticResidue>();}
		this.catalyticres.add(res);
	}

	public void addSpecificityRes(CatalyticResidue res) {
		if (this.specificityres==null) {this.specificityres=new ArrayList<CatalyticResidue>();}
		this.specificityres.add(res);
	}

	/**
	 * null while the profile has no catalytic residue.
	 */
	public List<CatalyticResidue> getCatalyticRes() {
		return this.catalyticres;
	}

	public List<CatalyticResidue> getSpecificityRes() {
		return this.specificityres;
	}

	public void setRuleWhereRepresentant(ECrule rule) {
		this.mainrule=rule;
		this.isrepresentative=true;
	}

	public void setMainRule(ECrule rule) {
		this.mainrule=rule;
	}

	public ECrule getMainRule() {
		return this.mainrule;
	}

	public boolean isRepresentativeProfile() {
		return this.isrepresentative;
	}

	/**
	 * distribution: the bit scores of the known positive hits, separated by ';'.
	 */
	public void setPositivesHitsDistrib(String distribution) {
		double[] stats=getDistribStats(distribution);
		this.nbpositives=(int)stats[0];
		this.meanpositives=stats[1];
		this.sdpositives=stats[2];
	}

	public void setNegativeHitsDistrib(String distribution) {
		double[] stats=getDistribStats(distribution);
		this.nbnegatives=(int)stats[0];
		this.meannegatives=stats[1];
		this.sdnegatives=stats[2];
	}

	/**
	 * Count, mean and standard deviation of a ';' separated list of scores.
	 */
	private static double[] getDistribStats(String distribution) {
		List<Double> scores=new ArrayList<Double>();
		for (String score : distribution.split(";")) {
			if (!score.trim().isEmpty()) {scores.add(Double.parseDouble(score.trim()));}
		}
		double sum=0, sumsq=0;
		for (double score : scores) {sum+=score;}
		double mean=scores.isEmpty() ? 0 : sum/scores.size();
		for (double score : scores) {sumsq+=(score-mean)*(score-mean);}
		double sd=scores.isEmpty() ? 0 : Math.sqrt(sumsq/scores.size());
		return new double[] {scores.size(), mean, sd};
	}

	/**
	 * A standard deviation below 1 bit, as a single score gives, is raised to 1.
	 */
	public void correctHitDistribStdDev() {
		if (this.sdpositives<1) {this.sdpositives=1;}
		if (this.sdnegatives<1) {this.sdnegatives=1;}
	}

	public double getPriorPositiveProbability() {
		if (this.nbpositives+this.nbnegatives==0) {return 0;}
		return (double)this.nbpositives/(this.nbpositives+this.nbnegatives);
	}

	/**
	 * Share of the positives' normal law at or below the score.
	 */
	public double getProbabilityPositiveFor(float bitscore) {
		if (this.nbpositives==0) {return 0;}
		return new NormalDistribution(this.meanpositives, this.sdpositives).cumulativeProbability(bitscore);
	}

	/**
	 * Share of the negatives' normal law at or above the score.
	 */
	public double getProbabilityNegativeFor(float bitscore) {
		if (this.nbnegatives==0) {return 0;}
		return 1-new NormalDistribution(this.meannegatives, this.sdnegatives).cumulativeProbability(bitscore);
	}

	public double getLikelyhooRatioFor(float bitscore) {
		return getProbabilityPositiveFor(bitscore)/getProbabilityNegativeFor(bitscore);
	}

	/**
	 * Bayes with the prior: p*PP/(p*PP+(1-p)*PN); 0.5 when both terms are 0.
	 */
	public double getProbabilityFor(float bitscore) {
		if (this.nbpositives==0) {return 0;}
		double prior=getPriorPositiveProbability();
		double pos=prior*getProbabilityPositiveFor(bitscore);
		double neg=(1-prior)*getProbabilityNegativeFor(bitscore);
		if (pos==0 && neg==0) {return 0.5;}
		return pos/(pos+neg);
	}
}
