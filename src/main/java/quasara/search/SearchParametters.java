package quasara.search;

import quasara.common.Parametters;

/**
* \page searchparam Parametters used to search profiles
*
*
*/

public class SearchParametters {
	
	/**Probability threshod to tolerate an EC prediction
	 * If the probability is below this threshod, the sequence won't be annotated with this EC number
	 * float value between 0 and 1
	 */
	public static float probabilityThreshod = 0.5f;
	
	/**
	 * Needs the value of \ref BLAST_MAXOVERLAP_LENGTH
	 */
	public static boolean reportOnlyBestNonOverlappingHits = false;
	
	/**
	 * \brief Integer value describing the maximal accepted length for an overlapping between two prediciton. Value given by the user (or default)
	 * \details  
	 * 		- -1 -> No limitations on the length of the overlappings
	 * 		- etc.
	 */
	public static int maxOverlapLength = -1;
	
	/**
	 * \brief Value in percent of the minimal size that a module hit profile needs to be considered as a full one.
	 */
	public static int minperclengthmod = 70;
	
	/**
	 * \brief Check the presence of catalytic residues after the profile search
	 */
	public static boolean checkCatalyticResidues = false;
	/**
	 * \brief Check the presence of specificity residues after the profile search
	 */
	public static boolean checkSpecificityResidues = false;
	
	/**
	 * \brief If True, the input is considered as a complete genome
	 */
	public static boolean isCompleteGenomeAnalysis = false;
	
	/**
	 * \brief If True, color the pathways maps after the search
	 */
	public static boolean colorPathwayMaps = false;
	
	/**
	 * \brief If True, create stoichiometry matrix after search
	 */
	public static boolean createStoichiometryMatrix = false;
	
	/**
	 * \brief Allow to tolerate overlapping between two identical profiles
	 */
	public static int maxOverlapLength_Sameprof = 5;
	
	/**
	 * Status codes for residue checks; BAD is -1, distinct from Constants.UNCHECKED, which
	 * SuperModuleHit uses for "not computed yet".
	 */
	public final static short UNKNOWN=0,BAD=-1,QUITE_UNSURE=1,POSSIBLE=2,QUITE_SURE=3;
	
	/**
	 * \brief Read the search parametters and store them
	 */
	public static void StoreSearchParametters() {
		// Integer.valueOf throws NumberFormatException for a missing or non-numeric value.
		maxOverlapLength = Integer.valueOf(Parametters.getParametter("MAX_OVERLAP_LENGTH"));
		// -1 turns off best non-overlapping reporting; any other value turns it on.
		if (maxOverlapLength==-1) {reportOnlyBestNonOverlappingHits=false;}
		else {reportOnlyBestNonOverlappingHits=true;}
		// Percent, compared against aligned profile coverage.
		minperclengthmod = Integer.valueOf(Parametters.getParametter("MIN_PERC_MODULE_KEPT"));
		// Boolean.valueOf yields false for a missing value or anything but "true", ignoring case.
		checkCatalyticResidues = 	Boolean.valueOf(Parametters.getParametter("CHECK_CATALYTIC_RESIDUES"));
		isCompleteGenomeAnalysis = Boolean.valueOf(Parametters.getParametter("IS_COMPLETE_GENOME"));
		colorPathwayMaps = Boolean.valueOf(Parametters.getParametter("GENERATE_COLOURED_MAPS"));
		createStoichiometryMatrix = Boolean.valueOf(Parametters.getParametter("CREATE_STOICHIOMETRY_MATRIX"));
		// Float.parseFloat throws for a missing or non-numeric value; the value is expected
		// between 0 and 1.
		probabilityThreshod = Float.parseFloat(Parametters.getParametter("PROBABILITY_THRESHOLD"));
	}
}
