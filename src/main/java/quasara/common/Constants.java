/*
 * Shared names for the program's files and directories, its remote data locations, and the numeric
 * status codes. Several paths are built by joining earlier constants with File.separatorChar, so
 * they follow the host's separator; for example, priamlib_relativepath becomes
 * PROFILES/LIBRARY/PROFILE_EZ on Unix-like systems. Every field is static final and read straight
 * from the class, so no instance is needed.
 */
package quasara.common;

import java.io.File;

public class Constants {
	public static final String profilesdir_relativepath = "PROFILES";
	
	/**
	 * File.separatorChar is read when the class is initialised, so these joined paths are not
	 * compile-time constants. Each one depends on the constants declared above it.
	 */
	public static final String priamlibdir_relativepath = Constants.profilesdir_relativepath+File.separatorChar+"LIBRARY";
	public static final String priamprofileslist_relativepath = Constants.priamlibdir_relativepath+File.separatorChar+"profiles.list";
	public static final String priamlib_name = "PROFILE_EZ";
	public static final String priamlib_relativepath = Constants.priamlibdir_relativepath+File.separatorChar+priamlib_name;
	
	public static final String catainfosdir_relativepath = "CATAINF";
	public static final String priaminfos_relativepath = "profiles_infos.txt";
	public static final String priamannotationrules_relativepath = "rules_infos.txt";
	public static final String priamannotationrulesxml_relativepath = "annotation_rules.xml";
	public static final String priamgenomerules_relativepath = "genome_rules.txt";
	public static final String priamgenomerulesxml_relativepath = "genome_rules.xml";
	
	public static final String keggserver = "http://www.genome.jp";
	public static final String keggftp = "ftp.genome.jp";
	public static final String keggmapsdir = "pub/kegg/pathway/map/";
	/**
	 * Built from keggserver, so changing the server also moves this index address.
	 */
	public static final String pathway_index_url = keggserver+"/kegg/pathway.html";
	public static final String ec_map_file = "ec_map.tab";
	public static final String pathways_html_index = "pathways.html";
	public static final String priamkeggmaps_relativepath = "KEGG_MAPS";
	
	public static final String kegg_metadatadir_relativepath = "METADATA";
	public static final String COMPOUNDS_FILENAME = "compounds";
	public static final String COMPOUNDS_OK_FILENAME = "compounds_ok.list";
	public static final String REACTIONS_OK_FILENAME = "reactions_ok.list";
	public static final String COMPOUNDS_REJECTED_FILENAME = "compounds_rejected.list";
	public static final String REACTIONS_REJECTED_FILENAME = "reactions_rejected.list";
	public static final String REACTIONS_FILENAME = "reactions";
	public static final String REACTIONS_BY_EC_FILENAME = "reactions_by_EC.list";
	public static final String REACTIONS_LINKED_TO_EC_FILENAME = "reactions_infos.list";
	public static final String ENZYMES_FILENAME = "enzymes";
	public static final String STOICHIO_MATRIX_FILENAME = "stoichio_matrix.mat";
	public static final String SCRUMPY_MODEL_FILENAME = "model.spy";
	public static final String keggcompoundurl = "ftp://"+Constants.keggftp+"/pub/kegg/ligand/compound/compound";
	public static final String keggreactionsurl = "ftp://"+Constants.keggftp+"/pub/kegg/ligand/reaction/reaction.lst";
	public static final String keggenzymesurl = "ftp://"+Constants.keggftp+"/pub/kegg/ligand/enzyme/enzyme";

	/**
	 * Confidence levels. The values rise from UNPROBABLE (1) to QUITE_SURE (3), with UNKNOWN at 0
	 * and BAD at -1 below them.
	 */
	public static final short UNKNOWN = 0;
	public static final short BAD = -1;
	public static final short UNPROBABLE = 1;
	public static final short POSSIBLE = 2;
	public static final short QUITE_SURE = 3;
	
	/**
	 * OK has the value 1, the same as UNPROBABLE, so the two groups cannot be told apart by value
	 * alone. UNCHECKED (-2) matches no confidence level.
	 */
	public static final short OK = 1;
	public static final short UNCHECKED = -2;
	
	public Constants() {
		super();
	}

}
