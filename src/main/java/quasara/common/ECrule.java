/*
 * Links a set of required ("representative") profile names and a set of optional ones to a set of
 * EC strings, with three e-value/score threshold pairs. Each constructor parses delimited text
 * into these sets and sets the loosest thresholds: e-value Double.MAX_VALUE and score 0. Setters
 * or fusionWith then tighten them. isVerifiedWith and getMissingRepresentatives test the required
 * set against the profiles that are available. equals and hashCode use only the required set.
 */
package quasara.common;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

public class ECrule {
	HashSet<String> profiles;
	HashSet<String> nonrepprofiles;
	HashSet<String> ECs;
	double evalue_threshold;
	float score_threshold;
	double sure_evalue_threshold;
	float sure_score_threshold;
	double pot_evalue_threshold;
	float pot_score_threshold;
	/**
	 * Joined form of ECs, built on the first printECs call. Later changes to ECs show up only
	 * after compECsStr runs again.
	 */
	String ECsStr = null;

	
	/**
	 * init ECrule with its ECs only, without any profile
	 * @param ECs: EC1 ; EC2 ; ...
	 */
	public ECrule (String ECs) {
		this.profiles = new HashSet<String>();
		this.nonrepprofiles = new HashSet<String>();
		this.ECs = new HashSet<String>();
		String[] tpECs = ECs.split("\\s*;\\s*");
		for (int i=0; i<tpECs.length; i++) {
			this.ECs.add(tpECs[i]);
		}
		
		// The loosest starting values let fusionWith's min/max comparison take any stricter value
		// from the other rule.
		evalue_threshold = Double.MAX_VALUE;
		score_threshold = 0;
		sure_evalue_threshold = Double.MAX_VALUE;
		sure_score_threshold = 0;
		pot_evalue_threshold = Double.MAX_VALUE;
		pot_score_threshold = 0;
	}
	
	/**
	 * Init an Enzymatic rule
	 * @param profilesline: "profilname1 AND profilname2 AND ... #optionalprofil1 ; optionalprofil2 ..."
	 * @param ECsline: EC1 ; EC2 ; ...
	 */
	public ECrule(String profilesline, String ECsline) {
		this.profiles = new HashSet<String>();
		// "A AND B # C ; D" splits into "A AND B" and "C ; D". Required names need whitespace on
		// both sides of AND, and replaceAll strips any spaces left over (tabs stay).
		String[] elems = profilesline.split("\\s*#\\s*");
		String[] tpprofils = elems[0].split("\\s+AND\\s+");
		for (int i=0; i<tpprofils.length; i++) {
			profiles.add(tpprofils[i].replaceAll(" ",""));
		}
		
		this.nonrepprofiles = new HashSet<String>();
		// Optional profiles are read only when a '#' is followed by text. With "A #", split drops
		// the trailing empty part, so elems has length 1.
		if (elems.length > 1) {
			tpprofils = elems[1].split("\\s*;\\s*");
			for (int i=0; i<tpprofils.length; i++) {
				nonrepprofiles.add(tpprofils[i].replaceAll(" ",""));
			}
		}
		
		this.ECs = new HashSet<String>();
		String[] tpECs = ECsline.split("\\s*;\\s*");
		for (int i=0; i<tpECs.length; i++) {
			this.ECs.add(tpECs[i]);
		}
		
		evalue_threshold = Double.MAX_VALUE;
		score_threshold = 0;
		sure_evalue_threshold = Double.MAX_VALUE;
		sure_score_threshold = 0;
		pot_evalue_threshold = Double.MAX_VALUE;
		pot_score_threshold = 0;
	}
	
	/**
	 * Here the required profiles are separated by ';', not AND. Only the first '#' is stripped
	 * from the optional text, and an empty optional string adds one "" name.
	 */
	public ECrule(String profilesstr, String nonrepprofilesstr, String ECsstr) {
		this.profiles = new HashSet<String>();
		String[] tpprofils = profilesstr.split("\\s*;\\s*");
		for (int i=0; i<tpprofils.length; i++) {
			profiles.add(tpprofils[i].replaceAll(" ",""));
		}
		
		this.nonrepprofiles = new HashSet<String>();
		tpprofils = nonrepprofilesstr.replaceFirst("#","").split("\\s*;\\s*");
		for (int i=0; i<tpprofils.length; i++) {
			nonrepprofiles.add(tpprofils[i].replaceAll(" ",""));
		}
		
		this.ECs = new HashSet<String>();
		String[] tpECs = ECsstr.split("\\s*;\\s*");
		for (int i=0; i<tpECs.length; i++) {
			this.ECs.add(tpECs[i]);
		}
		
		evalue_threshold = Double.MAX_VALUE;
		score_threshold = 0;
		sure_evalue_threshold = Double.MAX_VALUE;
		sure_score_threshold = 0;
		pot_evalue_threshold = Double.MAX_VALUE;
		pot_score_threshold = 0;
	}

	public void addRepProfile(String profileAC) {
		profiles.add(profileAC);
	}
	
	public void addOptionalProfile(String profileAC) {
		nonrepprofiles.add(profileAC);
	}
	
	public void setEvalueThreshold(double threshold) {
		this.evalue_threshold = threshold;
	}
	
	public void setScoreThreshold(float threshold) {
		this.score_threshold = threshold;
	}
	
	public void setSureEvalueThreshold(double threshold) {
		this.sure_evalue_threshold = threshold;
	}
	
	public void setSureScoreThreshold(float threshold) {
		this.sure_score_threshold = threshold;
	}
	
	public void setPotentialEvalueThreshold(double threshold) {
		this.pot_evalue_threshold = threshold;
	}
	
	public void setPotentialScoreThreshold(float threshold) {
		this.pot_score_threshold = threshold;
	}
	
	
	/**
	 * @return the profiles needed for this rule
	 */
	public HashSet<String> getRepresentativeProfilesNames() {
		return profiles;
	}
	
	public HashSet<String> getNonRepresentativeProfilesNames() {
		return nonrepprofiles;
	}
	
	public HashSet<String> getECs() {
		return ECs;
	}

	/**
	 * Each EC gets a ';' in front and then the first character is cut off: {a,b} becomes ";a;b"
	 * and then "a;b". The order follows HashSet iteration, not input order. An empty set gives "".
	 */
	public void compECsStr() {
		this.ECsStr = "";
		Iterator<String> tpit = ECs.iterator();
		while (tpit.hasNext()) {
			ECsStr += ";"+tpit.next();
		}
		if (!ECsStr.isEmpty()) {
			ECsStr = ECsStr.substring(1);
		}
	}
	
	public String printECs() {
		if (this.ECsStr == null) compECsStr();
		return this.ECsStr;
	}
	
	/**
	 * Verify if the profiles in the rules are in the profiles collection
	 * @param profiles: the available profile names
	 * @return true if all needed profiles are in the collection
	 */
	public boolean isVerifiedWith(Collection<String> profiles) {
		// Only required profiles are checked; optional ones never affect the result. A rule with
		// no required profiles is always verified.
		Iterator<String> tpit = this.profiles.iterator();
		while (tpit.hasNext()) {
			if (!profiles.contains(tpit.next())) return false;
		}
		return true;
	}
	
	/**
	 * Returns a new set that is empty exactly when isVerifiedWith would return true for the same
	 * collection.
	 */
	public Collection<String> getMissingRepresentatives(Collection<String> profiles) {
		HashSet<String> missingprofs = new HashSet<String>();
		Iterator<String> tpit = this.profiles.iterator();
		while (tpit.hasNext()) {
			String profname = tpit.next();
			if (!profiles.contains(profname)) missingprofs.add(profname);
		}
		return missingprofs;
	}
	
	public boolean containsProf(String profilename) {
		if (this.profiles.contains(profilename)) return true;
		if (this.nonrepprofiles.contains(profilename)) return true;
		return false;
	}

	/**
	 * Merges the other rule's optional profiles and ECs but leaves its required profiles alone, so
	 * equals and hashCode stay the same. Each threshold keeps the stricter value: e-values 1e-5
	 * and 1e-10 give 1e-10, and scores 20 and 30 give 30.
	 */
	public void fusionWith(ECrule oer) {
		this.nonrepprofiles.addAll(oer.nonrepprofiles);
		this.ECs.addAll(oer.ECs);
		if (oer.evalue_threshold<this.evalue_threshold) this.evalue_threshold = oer.evalue_threshold;
		if (oer.score_threshold>this.score_threshold) this.score_threshold = oer.score_threshold;
		if (oer.sure_evalue_threshold<this.sure_evalue_threshold) this.sure_evalue_threshold = oer.sure_evalue_threshold;
		if (oer.sure_score_threshold>this.sure_score_threshold) this.sure_score_threshold = oer.sure_score_threshold;
		if (oer.pot_evalue_threshold<this.pot_evalue_threshold) this.pot_evalue_threshold = oer.pot_evalue_threshold;
		if (oer.pot_score_threshold>this.pot_score_threshold) this.pot_score_threshold = oer.pot_score_threshold;
	}

	public float getScoreThreshold() {
		return this.score_threshold;
	}

	public double getEvalueThreshold() {
		return this.evalue_threshold;
	}

	public float getSureScoreThreshold() {
		return this.sure_score_threshold;
	}
	
	public double getSureEvalueThreshold() {
		return this.sure_evalue_threshold;
	}
	
	public float getPotentialScoreThreshold() {
		return this.pot_score_threshold;
	}
	
	public double getPotentialEvalueThreshold() {
		return this.pot_evalue_threshold;
	}
	
	/**
	 * Adds up the per-profile score thresholds from ProfInfos.allprofinfos, so every required name
	 * needs an entry there. Thresholds of 10 and 15 give 25, and no profiles gives 0.
	 */
	public float getSumProfilesScoreThreshold() {
		float threshold = 0;
		Iterator<String> tpit = this.profiles.iterator();
		while (tpit.hasNext()) {
			threshold += ProfInfos.allprofinfos.get(tpit.next()).score_threshold;
		}
		return threshold;
	}
	
	/**
	 * Multiplies the per-profile e-value thresholds: 1e-3 and 1e-4 give 1e-7. With no required
	 * profiles the result is 1.
	 */
	public double getProdProfilesEvalueThreshold() {
		double threshold = 1;
		Iterator<String> tpit = this.profiles.iterator();
		while (tpit.hasNext()) {
			threshold *= ProfInfos.allprofinfos.get(tpit.next()).evalue_threshold;
		}
		return threshold;
	}
	
	/**
	 * Two rules are equal when their required profile sets are equal, whatever their ECs, optional
	 * profiles or thresholds differ.
	 */
	@Override
	public boolean equals(Object o) {
		if (this.getRepresentativeProfilesNames().equals(((ECrule) o).getRepresentativeProfilesNames())) return true;
		return false;
	}

	/**
	 * Agrees with equals, so equal rules meet in hash-based sets and maps.
	 */
	@Override
	public int hashCode() {
		return this.getRepresentativeProfilesNames().hashCode();
	}

}
