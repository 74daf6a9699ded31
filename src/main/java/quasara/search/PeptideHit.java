/*
 * Parses a sequence name and a '#'-separated list of profile names into a profile set, keyed by
 * "sequence:profiles". Hits sort ascending by number of profiles, then by probability.
 */
package quasara.search;

import java.util.Collection;
import java.util.HashSet;

class PeptideHit implements Comparable<PeptideHit> {
	String identifier;
	String seq_name;
	Collection<String> profiles;
	float probability;
	
	public PeptideHit(String sequence, String profilesStr,float probability) {
		this.identifier = sequence+":"+profilesStr;
		this.seq_name = sequence;
		this.profiles = new HashSet<String>();
		// Duplicates collapse in the set: " A#B#A " trims and splits into A, B, A, which leaves
		// {A, B}.
		String[] profnames = profilesStr.trim().split("#");
		for (int i=0;i<profnames.length;i++) {
			profiles.add(profnames[i]);
		}
		this.probability=probability;
	}
	
	public String getIdentifier() {
		return this.identifier;
	}
	
	public Collection<String> getProfiles(){
		return this.profiles;
	}
	
	/**
	 * Hits with equal profile counts and probabilities compare as 0 even when their identifiers
	 * differ.
	 */
	public int compareTo(PeptideHit oph) {
		if (this.profiles.size()>oph.profiles.size()) {
			return 1;
		} else if (this.profiles.size()<oph.profiles.size()) {
			return -1;
		} else if (this.probability>oph.probability) {return 1;}
		else if (this.probability<oph.probability) {return -1;}
		else {
			return 0;
		}
	}
	
	
}
