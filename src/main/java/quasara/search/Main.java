/*
 * Runs a resumable enzyme-annotation job, with all settings and progress held in static fields
 * shared across methods. main_standard parses arguments, compares them with the saved parameter
 * file to pick a restart stage, then runs the stages in order: split the FASTA query, run rpsblast
 * on each split, parse the XML output into profile hits, merge them into super hits, turn those
 * into scored rule hits, and write per-sequence EC tables. With proteome analysis on, kept rule
 * hits are combined across sequences into genome-level ECs and enzymes, then an optional
 * stoichiometry matrix and pathway maps follow. Each finished stage stores its number as
 * JOB_STATE.
 */
package quasara.search;

import Utils.Exec;
import Utils.FilesOperations;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import kegg.PathwaysColourer_Local;

import calbera.EC_Reactions_Mapper;
import calbera.Stoichio_Matrix_Constructor;

import org.jgrapht.UndirectedGraph;
import org.jgrapht.alg.BronKerboschCliqueFinder;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.SimpleGraph;

import quasara.common.Annotation;
import quasara.common.AnnotationRulesXMLHandler2;
import quasara.common.CatalyticResidue;
import quasara.common.Constants;
import quasara.common.ECrule;
import quasara.common.GenomeRulesXMLHandler;
import quasara.common.ListCombinationGenerator;
import quasara.common.ModuleHitAnnot;
import quasara.common.ModuleHitBestComparator;
import quasara.common.ModuleHitIndexComparator;
import quasara.common.ModuleHitProfSizeComparator;
import quasara.common.Parametters;
import quasara.common.ProfInfos;
import quasara.common.RuleHit;
import quasara.common.RuleHit2SizeComparator;
import quasara.common.RuleHitProbaComparator;
import quasara.common.RuleHitScoreComparator;
import quasara.common.RulesHitSeqIndexComparator;
import quasara.common.Sequence;
import quasara.common.SuperModuleHit;
import quasara.common.SuperModuleHitIndexComparator;

/**
 * Command-line pipeline: split the query file, run RPS-BLAST against the QUASARA profiles, annotate
 * each sequence with EC rules, then optionally annotate the whole proteome. Progress is stored as
 * JOB_STATE in the parameter file so that a job can resume.
 */
public class Main
{
	/**
	 * Root of all job output. -od replaces it, and every stage builds its DATA, RESULTS,
	 * RESULTS/RAW_RESULTS and RESULTS/TMP paths under it, so it must be final before the parameter
	 * file is located.
	 */
	static String workingdir = System.getProperty("user.dir");
	//bd
	static String rpsblastpath = "rpsblast";
	/**
	 * Bare program names are resolved through the PATH, and -bd prefixes both with a directory.
	 * formatrpsdb is only launched when the profile library has to be built.
	 */
	static String formatrpsdbpath = "formatrpsdb";
	static Date d = new Date(System.currentTimeMillis());
	static SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
	/**
	 * The default job name is the launch time as a 14-digit yyyyMMddHHmmss string, and -n
	 * overrides it. The name is embedded as paj_<runname> in the parameter file and in every
	 * output file, so two runs with the same name and output directory share one job.
	 */
	static String runname = formatter.format(d);
	/**
	 * Empty means not given on the command line; a resumed job takes it back from SEQ_DATA_FILE.
	 */
	static String queryfile = "";
	static String priamdirpath = "";
	/**
	 * Sequences per split file. With the default 5000, an input of 12000 sequences gives three
	 * files holding 5000, 5000 and 2000.
	 */
	static int numseqbyfile = 5000;
	/**
	 * While splitDatas runs, this is the index of the next file to open. Afterwards it is the
	 * index of the last file written, saved as LAST_FILE_INDEX. The rpsblast and parsing stages
	 * loop over indices 1 to filecount.
	 */
	static int filecount = 1;
	/**
	 * Passed to rpsblast as -a only when it is above 1, so the default adds no thread option.
	 */
	static int numofproc = 1;
	static boolean eraseintfiles = false;
	/**
	 * Stays true until a saved job is resumed. setParametters uses it to decide whether the
	 * current values are written to the parameter file or the saved ones are read back.
	 */
	static boolean newrun = true;
	/**
	 * Set by --force_resume. It answers yes to both resume questions without reading standard
	 * input.
	 */
	static boolean forceresume = false;
	/**
	 * One reader for every question, so that answers piped in together are not lost.
	 */
	static BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
	static final double maxRPSBLASTevalue = 1.;
	/**
	 * If true will print a lot of intermediary informations
	 * usefull to debug
	 */
	public static boolean verbose = false;
	/**
	 * One flag per option, true only when that option appeared on the command line: 0 -i, 1 -p, 2
	 * -ns, 3 -e, 4 -pt, 5 -mo, 6 -mp, 8 -cg, 10 -cc, 11 -cm, 12 -sm; 7 and 9 stay false. Only
	 * flagged options are compared with a saved job's values.
	 */
	static boolean[] specifiedparams = null;
	/**
	 * All four formats use Locale.ENGLISH, so numbers in the output files carry a dot as decimal
	 * separator whatever the system locale is.
	 */
	static DecimalFormat bitscoredf = (DecimalFormat)DecimalFormat.getInstance(Locale.ENGLISH);
	static DecimalFormat evaldf = (DecimalFormat)DecimalFormat.getInstance(Locale.ENGLISH);
	static DecimalFormat probadf = (DecimalFormat)DecimalFormat.getInstance(Locale.ENGLISH);
	static DecimalFormat deuxaprvirg = (DecimalFormat)DecimalFormat.getInstance(Locale.ENGLISH);
	static{
		// Bit scores use no thousands grouping and at most two decimals, so 1234.567 prints as
		// 1234.57 and 80.0 as 80.
		bitscoredf.setGroupingUsed(false);
		bitscoredf.setMinimumFractionDigits(0);
		bitscoredf.setMaximumFractionDigits(2);

		// Scientific notation with one integer digit and at most one decimal. The spaces in the
		// pattern become a literal suffix, so 0.000123 prints as 1.2E-4 followed by those spaces.
		evaldf.applyPattern("0E0     ");
		evaldf.setMinimumFractionDigits(0);
		evaldf.setMaximumFractionDigits(1);

		// Used for the aligned profile proportion: 0.8333 prints as 0.83.
		deuxaprvirg.setGroupingUsed(false);
		deuxaprvirg.setMinimumFractionDigits(0);
		deuxaprvirg.setMaximumFractionDigits(2);

		// Probabilities get up to three decimals with trailing zeros dropped, so 0.12345 prints as
		// 0.123 and 1.0 as 1.
		probadf.setGroupingUsed(false);
		probadf.setMinimumFractionDigits(0);
		probadf.setMaximumFractionDigits(3);
	}

	/**
	 * Entry point; delegates to main_standard.
	 */
	public static void main(String[] args)
	{
		main_standard(args);
	}

	/**
	 * Runs the job end to end and never returns normally. Every path calls System.exit: 2 for help
	 * or a missing required value, 1 for errors, and 0 after success or when the user declines to
	 * continue.
	 */
	public static void main_standard(String[] args)
	{
		System.out.println();

		// With no arguments, or a first argument starting with -h or -H, only the option list is
		// printed.
		if(args.length < 1 || args[0].startsWith("-h") || args[0].startsWith("-H"))
		{
			printMenu();
			System.exit(2);
		}

		// Arguments must be read before the parameter file path is built, because -od and -n
		// change workingdir and runname, and that path is made of them.
		readParametters(args);
		File outdir = new File(workingdir);
		if(!outdir.exists()){
			outdir.mkdirs();
		}

		int jobstate = 0;
		// The parameter file name depends only on the output directory and the job name. That is
		// how a rerun with the same -od and -n finds the earlier job.
		File paramfile = new File(workingdir+File.separatorChar+"paj_"+runname+"_params.ppf");
		Parametters.setParamettersFile(paramfile.getAbsolutePath());
		// An existing parameter file means a job of this name was started before; its JOB_STATE
		// tells how far it got.
		if(paramfile.exists())
		{
			Parametters.loadParametters(paramfile.getAbsolutePath());
			boolean resume = false;

			if(!forceresume){
				System.out.println("\nWarning! Job with same name found in the output directory.");
				String answer = "";
				// Repeats the question until the reply starts with y, Y, n or N, so a reply such
				// as ok is asked again. A null reply (standard input closed) is turned into an
				// IOException and ends the run with code 1.
				while(!answer.startsWith("y") && !answer.startsWith("Y") && !answer.startsWith("n") && !answer.startsWith("N")){
					System.out.print("Do you want to resume it? (yes/no): ");
					try
					{
						answer = stdin.readLine();
						if(answer == null)
							throw new IOException("no answer on the standard input");
					}
					catch(IOException ioe)
					{
						System.out.println("Error getting your answer. "+ioe.getLocalizedMessage());
						System.exit(1);
					}
				}
				resume = (answer.startsWith("y") || answer.startsWith("Y"));
			}
			else{
				resume = true;
			}

			if(resume)
			{
				//We would verify if some parametters values have changed
				//since last run. And if yes take the appropriate actions
				jobstate = Integer.valueOf(Parametters.getParametter("JOB_STATE"));
				int restartstate = jobstate;
				// Changing the query file or the number of sequences per split invalidates
				// everything, so the job restarts at stage 0.
				if(specifiedparams[0] && !queryfile.equals(Parametters.getParametter("SEQ_DATA_FILE")))
					restartstate = 0;
				if(specifiedparams[2] && numseqbyfile != Integer.parseInt(Parametters.getParametter("NUM_SEQ_BY_FILE")))
					restartstate = 0;
				// A different QUASARA directory means a different profile library. RPS-BLAST must
				// run again, but the split files can be kept.
				if(specifiedparams[1] && !priamdirpath.equals(Parametters.getParametter("QUASARA_DIRECTORY")))
				{
					// Each check only lowers restartstate, so after all checks it is the minimum
					// over the changed options. For example, jobstate 5 with a changed -p and -pt
					// ends at 1.
					if(restartstate > 1)
						restartstate = 1;
				}
				// Probability threshold, overlap length, minimum module percentage, erase flag and
				// catalytic residue check all act on per-sequence annotation. Changing any of them
				// reruns from stage 2 onward and reuses the rpsblast output; for example, jobstate
				// 4 with a new -pt gives restartstate 2.
				if(specifiedparams[4] && SearchParametters.probabilityThreshod != Float.parseFloat(Parametters.getParametter("PROBABILITY_THRESHOLD")))
				{
					if(restartstate > 2)
						restartstate = 2;
				}
				if(specifiedparams[5] && SearchParametters.maxOverlapLength != Integer.parseInt(Parametters.getParametter("MAX_OVERLAP_LENGTH")))
				{
					if(restartstate > 2)
						restartstate = 2;
				}
				if(specifiedparams[6] && SearchParametters.minperclengthmod != Integer.parseInt(Parametters.getParametter("MIN_PERC_MODULE_KEPT")))
				{
					if(restartstate > 2)
						restartstate = 2;
				}
				if(specifiedparams[3] && eraseintfiles != Boolean.parseBoolean(Parametters.getParametter("ERASE_TEMPFILES")))
				{
					if(restartstate > 2)
						restartstate = 2;
				}
				if(specifiedparams[10] && SearchParametters.checkCatalyticResidues != Boolean.parseBoolean(Parametters.getParametter("CHECK_CATALYTIC_RESIDUES")))
				{
					if(restartstate > 2)
						restartstate = 2;
				}
				// The proteome flag only affects stages 4 and later, so the stages up to
				// per-sequence annotation are kept.
				if(specifiedparams[8] && SearchParametters.isCompleteGenomeAnalysis != Boolean.parseBoolean(Parametters.getParametter("IS_COMPLETE_GENOME")))
				{
					if(restartstate > 3)
						restartstate = 3;
				}
				// The stoichiometry and map flags invalidate only their own stage and the stages
				// after it.
				if(specifiedparams[12] && SearchParametters.createStoichiometryMatrix != Boolean.parseBoolean(Parametters.getParametter("CREATE_STOICHIOMETRY_MATRIX")))
				{
					if(restartstate > 4)
						restartstate = 4;
				}
				if(specifiedparams[11] && SearchParametters.colorPathwayMaps != Boolean.parseBoolean(Parametters.getParametter("GENERATE_COLOURED_MAPS")))
				{
					if(restartstate > 5)
						restartstate = 5;
				}
				// A finished job whose temporary files were erased no longer has its split files,
				// raw RPS-BLAST results or TMP files. Any restart that would read them (stage below
				// 4, the proteome stage reading TMP) therefore has to start again from the split.
				if(jobstate == 7 && Boolean.parseBoolean(Parametters.getParametter("ERASE_TEMPFILES")) && restartstate < 4)
				{
					restartstate = 0;
				}
				// A lower restart stage needs confirmation, given automatically with
				// --force_resume, because finished stages will be computed again.
				if(restartstate < jobstate)
				{
					resume = false;
					if(!forceresume){
						String answer = "";
						while(!answer.startsWith("y") && !answer.startsWith("Y") && !answer.startsWith("n") && !answer.startsWith("N")){
							System.out.print("Some parametters have changed since last run. This would requiere some stages to be recomputed\nDo you want to proceed anyway? (yes/no): ");

							try
							{
								answer = stdin.readLine();
								if(answer == null)
									throw new IOException("no answer on the standard input");
							}
							catch(IOException ioe)
							{
								System.out.println("Error getting your answer. "+ioe.getLocalizedMessage());
								System.exit(1);
							}
						}
						resume = (answer.startsWith("y") || answer.startsWith("Y"));
					}
					else{
						resume = true;
					}

					if(resume)
					{
						// The lowered stage is saved at once, so if this run is interrupted a
						// later resume does not skip the invalidated stages.
						jobstate = restartstate;
						Parametters.setParametter("JOB_STATE",""+jobstate);
					}
					else{
						System.out.println("OK. So please keep parametters unchanged or start a new job\n");
						System.exit(0);
					}
				}
				// Values not given on the command line fall back to those of the saved job.
				if(queryfile == null || queryfile.isEmpty())
					queryfile = Parametters.getParametter("SEQ_DATA_FILE");
				if(priamdirpath == null || priamdirpath.isEmpty())
					priamdirpath = Parametters.getParametter("QUASARA_DIRECTORY");
				newrun = false;

			}
			else
			{
				// Declining the resume deletes the earlier job's files and parameter file, and the
				// run starts as a new job from stage 0.
				eraseoldrundatas();
				newrun=true;
			}
		}

		// Runs for new and resumed jobs alike. jobstate tells it which saved values belong to
		// finished stages and must be left alone.
		setParametters(jobstate);

		if(rpsblastpath.isEmpty())
		{
			System.err.println("Full path to the rpsbalst program not defined. Please define it with the -bd option parametter");
			System.exit(2);
		}
		if(queryfile == null || queryfile.equals(""))
		{
			System.out.println("Please define an imput file with the -i option");
			System.exit(2);
		}
		if(priamdirpath == null || priamdirpath.equals(""))
		{
			System.out.println("Please define path to the directory containing QUASARA with the -p option");
			System.exit(2);
		}

		//Verify if the library of profiles is present (needed for rpsblast)
		//if not would try to create it
		File priamlib = new File(priamdirpath+File.separator+Constants.priamlib_relativepath+".rps");
		if(!priamlib.exists())
		{
			createQuasaraLib();
		}

		// Each stage writes its own JOB_STATE when it completes, so a stage runs only when the
		// recorded state is below its number. An interrupted job therefore restarts at its first
		// unfinished stage.
		if(jobstate < 1)
			splitDatas();
		if(jobstate < 2)
			runRPSBlastJobs();
		// A null sequence set means every sequence found in the rpsblast results is annotated.
		if(jobstate < 3)
			AnnotateSequences(null,workingdir+File.separatorChar+"RESULTS");
		// Without proteome analysis, stages 4 to 6 are skipped and JOB_STATE goes from 3 straight
		// to 7.
		if(SearchParametters.isCompleteGenomeAnalysis)
		{
			if(jobstate < 4)
			{
				System.out.println("Proteome annotation phase");
				AnnotateGenome();
			}
			if(SearchParametters.createStoichiometryMatrix && jobstate < 5)
			{
				// The KEGG metadata set is downloaded into the QUASARA directory only when
				// reactions_by_EC.list is missing, so later jobs reuse it.
				File metadatarep = new File(priamdirpath+File.separator+"METADATA"+File.separator+"reactions_by_EC.list");
				if(!metadatarep.exists())
				{
					System.out.println("Need to download informations from Kegg. Please be patient...");
					EC_Reactions_Mapper.ConstructKeggMetaDataSet(priamdirpath+File.separator+"METADATA");
				}
				System.out.println("Create stoichiometry matrix");
				// Reads the genomeECs file written by AnnotateGenome, so this stage needs stage
				// 4's output.
				Stoichio_Matrix_Constructor.constructStoichio_Matrix(workingdir+File.separatorChar+"RESULTS"+File.separatorChar+"paj_"+runname+"_genomeECs.txt",
						priamdirpath+File.separator+"METADATA",
						workingdir+File.separatorChar+"RESULTS"+File.separatorChar+"METANET");
				Parametters.setParametter("JOB_STATE","5");
			}
			if(SearchParametters.colorPathwayMaps && jobstate < 6)
			{
				System.out.println("Generating pathway maps");
				// Reads genomeEnzymes.txt from searchGenomeRules and
				// TMP/genomeCandidateEnzymes.txt from searchGenomeEnzymesCandidates. This is one
				// reason the TMP directory is only erased after all stages.
				PathwaysColourer_Local.CreateMaps(workingdir+File.separatorChar+"RESULTS"+File.separatorChar+"paj_"+runname+"_genomeEnzymes.txt",
						workingdir+File.separatorChar+"RESULTS"+File.separatorChar+"TMP"+File.separatorChar+"paj_"+runname+"_genomeCandidateEnzymes.txt",
						priamdirpath+File.separator+"genome_rules.xml",
						priamdirpath+File.separator+"KEGG_MAPS",
						workingdir+File.separatorChar+"RESULTS"+File.separatorChar+"PATHWAYMAPS");
				Parametters.setParametter("JOB_STATE","6");
			}
		}

		// Intermediate files are erased only after every stage has run, since the proteome and map
		// stages read from the TMP directory.
		if(eraseintfiles)
		{
			erasealltempdatas();
		}
		System.out.println("Job ended sucessfully");
		// State 7 marks a finished job; the resume logic treats a finished job whose temporary
		// files were erased as a special case.
		Parametters.setParametter("JOB_STATE","7");
		System.exit(0);
	}

	/**
	 * Prints the documented options only. -ns, -e, -r, --verbose and --force_resume are accepted
	 * by readParametters but not listed.
	 */
	private static void printMenu()
	{
		System.out.println("Program arguments:");
		System.out.println("\t-bd\tFull path to the ncbi-Blast binaries (if not set in your PATH)");
		System.out.println("\t-np\tNumber of processors to use (default=all availables)");
		System.out.println("\t-n\tName of the job (!no spaces) (default=current date)");
		System.out.println("\t-i\tQuery file (fasta format)");
		System.out.println("\t-p\tQUASARA's release directory");
		System.out.println("\t-od\tOutput directory (default=current)");
		System.out.println("\t-pt\tProbability threshold (default=0.5)");
		System.out.println("\t-mp\tMinimal proportion (in percent) of a domain to be considered (default=70)");
		System.out.println("\t-mo\tMax overlap length beetween two domains. A value of -1 means overlap filter would not be considered. (default=-1)");
		System.out.println("\t-cc\tCheck for known catalytic residues?: T/F (default=F)");
		System.out.println("\t-cg\tAnalyse dataset as a complete proteome?: T/F (default=F)");
		System.out.println("\t-sm\tCreate stoichiometry matrix (for proteome analysis only)?: T/F (default=F)");
		System.out.println("\t-cm\tCreate coloured kegg reference pathway maps (for proteome analysis only)?: T/F (default=F)");
		System.out.println();
	}

	/**
	 * Scans arguments left to right. Each recognised option except --verbose and --force_resume
	 * consumes the next argument as its value, and unrecognised arguments are skipped. An option
	 * given last without a value makes args[i+1] throw ArrayIndexOutOfBoundsException, and a
	 * non-numeric value for a numeric option throws NumberFormatException; neither is caught. A
	 * later occurrence of an option overrides an earlier one.
	 */
	private static void readParametters(String[] args)
	{
		specifiedparams = new boolean[13];
		for(int i=0;i<specifiedparams.length;i++){
			specifiedparams[i] = false;
		}
		for(int i = 0;i<args.length;i++)
		{
			// Only -bd is matched case-sensitively; all other options use equalsIgnoreCase.
			if(args[i].equals("-bd"))
			{
				// Both binary paths are built from the one directory given; for example, -bd
				// /opt/blast/bin gives /opt/blast/bin/rpsblast.
				rpsblastpath=args[i+1]+File.separatorChar+"rpsblast";
				formatrpsdbpath=args[i+1]+File.separatorChar+"formatrpsdb";
				i=i+1;
			}
			else if(args[i].equalsIgnoreCase("-od"))
			{
				workingdir = args[i+1];
				i=i+1;
			}
			else if(args[i].equalsIgnoreCase("-n"))
			{
				runname = args[i+1];
				i=i+1;
			}
			else if(args[i].equalsIgnoreCase("-r"))
			{
				// Only a value starting with f or F has an effect, forcing newrun to true. Any
				// other value is consumed and ignored.
				if(args[i+1].startsWith("f") || args[i+1].startsWith("F"))
				{
					newrun = true;
				}
				i=i+1;
			}
			else if(args[i].equalsIgnoreCase("-i"))
			{
				specifiedparams[0] = true;
				queryfile = args[i+1];
				i=i+1;
			}
			else if(args[i].equalsIgnoreCase("-p"))
			{
				specifiedparams[1] = true;
				priamdirpath = args[i+1];
				i=i+1;
			}
			else if(args[i].equalsIgnoreCase("-ns"))
			{
				specifiedparams[2] = true;
				numseqbyfile = Integer.valueOf(args[i+1]);
				i=i+1;
			}
			else if(args[i].equalsIgnoreCase("-e"))
			{
				specifiedparams[3] = true;
				// Any value not starting with t or T leaves eraseintfiles false, but the option
				// still counts as specified for the resume comparison.
				if(args[i+1].startsWith("t") || args[i+1].startsWith("T"))
				{
					eraseintfiles = true;
				}
				i=i+1;
			}
			else if(args[i].equalsIgnoreCase("-np"))
			{
				numofproc = Integer.valueOf(args[i+1]);
				i=i+1;
			}
			else if(args[i].equalsIgnoreCase("-pt"))
			{
				specifiedparams[4] = true;
				SearchParametters.probabilityThreshod = Float.valueOf(args[i+1]);
				i=i+1;
			}
			else if(args[i].equalsIgnoreCase("-mo"))
			{
				specifiedparams[5] = true;
				SearchParametters.maxOverlapLength = Integer.valueOf(args[i+1]);
				// A value of -1 turns off overlap filtering. Any other value, including 0, makes
				// annotateSequence keep only the best non-overlapping rule hits.
				if(SearchParametters.maxOverlapLength == -1)
					SearchParametters.reportOnlyBestNonOverlappingHits = false;
				else
					SearchParametters.reportOnlyBestNonOverlappingHits = true;
				i=i+1;
			}
			else if(args[i].equalsIgnoreCase("-mp"))
			{
				specifiedparams[6] = true;
				SearchParametters.minperclengthmod = Integer.valueOf(args[i+1]);
				i=i+1;
			}
			else if(args[i].equalsIgnoreCase("-cg"))
			{
				specifiedparams[8] = true;
				// Values starting with neither t/T nor f/F leave the setting unchanged but still
				// mark it as specified. The same holds for -cc, -cm and -sm.
				if(args[i+1].startsWith("t") || args[i+1].startsWith("T"))
				{
					SearchParametters.isCompleteGenomeAnalysis = true;
				}
				else if(args[i+1].startsWith("f") || args[i+1].startsWith("F"))
				{
					SearchParametters.isCompleteGenomeAnalysis = false;
				}
				i=i+1;
			}
			else if(args[i].equalsIgnoreCase("-cc"))
			{
				specifiedparams[10] = true;
				if(args[i+1].startsWith("t") || args[i+1].startsWith("T"))
				{
					SearchParametters.checkCatalyticResidues = true;
				}
				else if(args[i+1].startsWith("f") || args[i+1].startsWith("F"))
				{
					SearchParametters.checkCatalyticResidues = false;
				}
				i=i+1;
			}
			else if(args[i].equalsIgnoreCase("-cm"))
			{
				specifiedparams[11] = true;
				if(args[i+1].startsWith("t") || args[i+1].startsWith("T"))
				{
					SearchParametters.colorPathwayMaps = true;
				}
				else if(args[i+1].startsWith("f") || args[i+1].startsWith("F"))
				{
					SearchParametters.colorPathwayMaps = false;
				}
				i=i+1;
			}
			else if(args[i].equalsIgnoreCase("-sm"))
			{
				specifiedparams[12] = true;
				if(args[i+1].startsWith("t") || args[i+1].startsWith("T"))
				{
					SearchParametters.createStoichiometryMatrix = true;
				}
				else if(args[i+1].startsWith("f") || args[i+1].startsWith("F"))
				{
					SearchParametters.createStoichiometryMatrix = false;
				}
				i=i+1;
			}
			else if(args[i].equalsIgnoreCase("--verbose"))
			{
				verbose = true;
			}
			else if(args[i].equalsIgnoreCase("--force_resume"))
			{
				forceresume = true;
			}

		}
	}

	private static void setParametters(int jobstate)
	{
		//Here is the "hierarchie" for parametters values:
		//If we have a fresh new job:	1 - user definitions if it has specified a value
		//								2 - default values
		//if it is a resume				1 - user definitions is different from previous run
		//								2 - previous run value even if empty
		//								3 - default values
		if(jobstate < 1)
		{
			// Values are set only for stages not yet completed. Values of finished stages are left
			// as saved, so they stay consistent with the files those stages produced.
			if(newrun || specifiedparams[0])
			{
				Parametters.setParametter("SEQ_DATA_FILE", queryfile);
			}
			else
			{ //Then we use the query file provided for the previous (unfinished) run
				queryfile = Parametters.getParametter("SEQ_DATA_FILE");
			}

			if(newrun || specifiedparams[2])
			{
				Parametters.setParametter("NUM_SEQ_BY_FILE", ""+numseqbyfile);
			}
			else
			{ //Then we use the number of sequence by file provided for the previous (unfinished) run if it is not defined by the user
				numseqbyfile = Integer.parseInt(Parametters.getParametter("NUM_SEQ_BY_FILE"));
			}
		}
		else
		{ //the numbers of sequences file is required becaused splitting is finished
			// Splitting already happened, so the number of split files comes from the saved
			// LAST_FILE_INDEX instead of from splitDatas.
			filecount = Integer.valueOf(Parametters.getParametter("LAST_FILE_INDEX"));
		}

		if(jobstate < 2)
		{
			if(newrun || specifiedparams[1])
			{
				Parametters.setParametter("QUASARA_DIRECTORY", priamdirpath);
				// A new QUASARA directory makes earlier rpsblast results unusable. The log is
				// deleted so runRPSBlastJobs reruns every split instead of skipping logged
				// successes.
				File logfile = new File(workingdir+File.separatorChar+"RESULTS"+File.separatorChar+"RAW_RESULTS"+File.separatorChar+"paj_"+runname+"_logfile.log");
				logfile.delete();
			}
			else
			{ //Then we use the directory path provide for the previous (unfinished) run if it is not defined by the user
				priamdirpath = Parametters.getParametter("QUASARA_DIRECTORY");
			}
		}

		if(jobstate < 3)
		{
			if(newrun || specifiedparams[4])
			{
				Parametters.setParametter("PROBABILITY_THRESHOLD", ""+SearchParametters.probabilityThreshod);
			}
			else
			{ //Then we use the probability threshold value provided for the previous (unfinished) run if it is not defined by the user
				SearchParametters.probabilityThreshod = Float.parseFloat(Parametters.getParametter("PROBABILITY_THRESHOLD"));
			}

			if(newrun || specifiedparams[5])
			{
				Parametters.setParametter("MAX_OVERLAP_LENGTH", ""+SearchParametters.maxOverlapLength);
			}
			else
			{ //Then we use the max overlap value provided for the previous (unfinished) run if it is not defined by the user
				SearchParametters.maxOverlapLength = Integer.parseInt(Parametters.getParametter("MAX_OVERLAP_LENGTH"));
			}

			if(newrun || specifiedparams[6])
			{
				Parametters.setParametter("MIN_PERC_MODULE_KEPT", ""+SearchParametters.minperclengthmod);
			}
			else
			{ //Then we use the min percentage value provided for the previous (unfinished) run if it is not defined by the user
				SearchParametters.minperclengthmod = Integer.parseInt(Parametters.getParametter("MIN_PERC_MODULE_KEPT"));
			}

			if(newrun || specifiedparams[3])
			{
				Parametters.setParametter("ERASE_TEMPFILES", ""+eraseintfiles);
			}
			else
			{ //Then we use the erase intermediary files value provided for the previous (unfinished) run if it is not defined by the user
				eraseintfiles = Boolean.parseBoolean(Parametters.getParametter("ERASE_TEMPFILES"));
			}

			if(newrun || specifiedparams[10])
			{
				Parametters.setParametter("CHECK_CATALYTIC_RESIDUES", ""+SearchParametters.checkCatalyticResidues);
			}
			else
			{ //Then we use the catalytic residues check value provided for the previous (unfinished) run if it is not defined by the user
				SearchParametters.checkCatalyticResidues = Boolean.parseBoolean(Parametters.getParametter("CHECK_CATALYTIC_RESIDUES"));
			}
		}

		if(jobstate < 4)
		{
			if(newrun || specifiedparams[8])
			{
				Parametters.setParametter("IS_COMPLETE_GENOME", ""+SearchParametters.isCompleteGenomeAnalysis);
			}
			else
			{ //Then we use the complete genome value provided for the previous (unfinished) run if it is not defined by the user
				SearchParametters.isCompleteGenomeAnalysis = Boolean.parseBoolean(Parametters.getParametter("IS_COMPLETE_GENOME"));
			}

		}
		if(jobstate < 5)
		{
			if(newrun || specifiedparams[12])
			{
				Parametters.setParametter("CREATE_STOICHIOMETRY_MATRIX", ""+SearchParametters.createStoichiometryMatrix);
			}
			else
			{ //Then we use the value provided for the previous (unfinished) run if it is not defined by the user
				SearchParametters.createStoichiometryMatrix = Boolean.parseBoolean(Parametters.getParametter("CREATE_STOICHIOMETRY_MATRIX"));
			}

		}
		if(jobstate < 6)
		{
			if(newrun || specifiedparams[11])
			{
				Parametters.setParametter("GENERATE_COLOURED_MAPS", ""+SearchParametters.colorPathwayMaps);
			}
			else
			{ //Then we use the value provided for the previous (unfinished) run if it is not defined by the user
				SearchParametters.colorPathwayMaps = Boolean.parseBoolean(Parametters.getParametter("GENERATE_COLOURED_MAPS"));
			}

		}

		// Job identity and the current state are rewritten and saved on every run, new or resumed.
		Parametters.setParametter("WORKDIR", workingdir);
		Parametters.setParametter("JOB_NAME", runname);
		Parametters.setParametter("JOB_STATE", ""+jobstate);
		Parametters.saveParametters();
		SearchParametters.StoreSearchParametters();
	}

	/**
	 * Builds the rpsblast profile database once. It writes a list of the .chk profile files if no
	 * list exists, copies BLOSUM62 next to it and runs formatrpsdb in the library directory. Any
	 * failure removes the partial output and ends the run with code 1, since an incomplete
	 * database would spoil later searches.
	 */
	private static void createQuasaraLib()
	{
		System.out.println("QUASARA did not find the profiles library (Normal if it is the first time you use QUASARA with this release).\n"+
				"So it would try to create it. Please do not interupt it during this process else it would results into a corrupted database and any further analysis would be faulty.\n"+
				"If for any reason you really need to interupt QUASARA before it ended or if your computer crash during this process, please delete all files contained into "+
				priamdirpath+File.separator+Constants.priamlibdir_relativepath+" to force QUASARA to recreate the library next time it would be launched");
		// The library directory must exist before the list and database files are written into it.
		new File(priamdirpath+File.separator+Constants.priamlibdir_relativepath).mkdirs();
		//recreate quasara lib with rpsblast
		File profslistfile = new File(priamdirpath+File.separator+Constants.priamprofileslist_relativepath);
		// An existing list is reused, so profiles added later are only picked up after the list is
		// deleted.
		if(!profslistfile.exists())
		{
			try
			{
				BufferedWriter plf = new BufferedWriter(new FileWriter(profslistfile));

				File profilesdir = new File(priamdirpath+File.separator+"PROFILES");
				String[] pronames = profilesdir.list(new FilenameFilter()
				{
					public boolean accept(File dir, String name) 
					{
						// Names beginning with PRI1 are excluded here, matching the hits that are
						// skipped when results are parsed.
						if(name.endsWith(".chk") && !name.startsWith("PRI1"))
							return true;
						return false;
					}
				}); 

				for(int i=0;pronames != null && i<pronames.length;i++)
				{
					// Each entry is a relative ../ path, resolved by formatrpsdb from the library
					// directory it runs in.
					plf.write(".."+File.separator+pronames[i]+"\n");
				}
				plf.flush();
				plf.close();
				// The list is closed before this check, so it can be deleted with the rest of the
				// library directory when no profile exists.
				if(pronames == null || pronames.length == 0)
				{
					System.out.println("Error: No profile found in the path you provided for QUASARA ("+priamdirpath+File.separator+"PROFILES). Please provide a path for a valid QUASARA release.");
					FilesOperations.deleteAllIn(priamdirpath+File.separator+Constants.priamlibdir_relativepath);
					System.exit(1);
				}
			}
			catch(Exception e)
			{
				System.out.println("Error while trying to create a list of QUASARA profiles in "+priamdirpath+File.separator+Constants.priamlibdir_relativepath+". Please check you are allowed to write in this directory and retry");
				System.out.println(e.getLocalizedMessage());
				FilesOperations.deleteAllIn(priamdirpath+File.separator+Constants.priamlibdir_relativepath);
				System.exit(1);
			}
		}

		try
		{
			// BLOSUM62 is copied from the process's current directory, not from the QUASARA
			// directory.
			FilesOperations.Copy("BLOSUM62", priamdirpath+File.separator+Constants.priamlibdir_relativepath+File.separator+"BLOSUM62");
			Vector<String> command = new Vector<String>();
			// formatrpsdb arguments are -i for the profile list, -o T, -n PROFILE_EZ as the
			// database base name, and -t for the database title. The PROFILE_EZ prefix is what the
			// cleanup deletes on failure.
			command.add(formatrpsdbpath);
			command.add("-i");
			command.add(profslistfile.getAbsolutePath());
			command.add("-o");
			command.add("T");
			command.add("-n");
			command.add("PROFILE_EZ");
			command.add("-t");
			command.add("QUASARA_profiles_database");
			ProcessBuilder pb = new ProcessBuilder(command);
			// The joined command string is only printed; the process is started from the argument
			// list.
			String cmd = "";
			Iterator<String> tpit = pb.command().iterator();
			while(tpit.hasNext()){
				cmd += tpit.next()+" ";
			}
			pb.directory(new File(priamdirpath+File.separator+Constants.priamlibdir_relativepath));

			System.out.println("Execute "+cmd);
			// Its output goes to the console, so that a full pipe cannot block it.
			Process p = pb.inheritIO().start();

			// Blocks until formatrpsdb ends; a non-zero exit code counts as failure.
			int returnVal = p.waitFor();

			if(returnVal != 0)
			{
				System.out.println("Error while trying to create QUASARA library in "+priamdirpath+File.separator+Constants.priamlibdir_relativepath+". Please delete all files contained in this directory and try to do it manually");
				FilesOperations.deletebegwithnow("PROFILE_EZ",priamdirpath+File.separator+Constants.priamlibdir_relativepath);
				System.exit(1);
			}
			else
				System.out.println("Profiles database sucessfully created.\n If you want to interupt QUASARA, it can now be done with no risk");
		}
		catch(Exception e)
		{
			System.out.println("Error while trying to create QUASARA library in "+priamdirpath+File.separator+Constants.priamlibdir_relativepath+". Please delete all files contained in this directory and try to do it manually");
			FilesOperations.deletebegwithnow("PROFILE_EZ",priamdirpath+File.separator+Constants.priamlibdir_relativepath);
			System.out.println(e.getLocalizedMessage());
			System.exit(1);
		}
	}

	/**
	 * Cuts the query FASTA into files of at most numseqbyfile records, named
	 * DATA/paj_<runname>-split<n>.fas with n counting from 1. It then records JOB_STATE 1 and the
	 * last index n.
	 */
	private static void splitDatas()
	{
		System.out.println("Splitting Data file");
		int nbseqinfile = 0;
		int nbseqtot = 0;

		File datadir =  new File(workingdir+File.separatorChar+"DATA");
		// mkdir returns false when the directory already exists, so the run only stops when
		// creation failed and the directory is still absent.
		if(!(datadir.mkdir()) && !datadir.exists())
		{
			System.out.println("Die: Error creating data directory");
			System.exit(1);
		}

		String prefdatafiles = datadir.getAbsolutePath()+File.separatorChar+"paj_"+runname+"-split";

		BufferedReader raf;
		try
		{
			raf = new BufferedReader(new FileReader(queryfile));
			// The first file is opened before any line is read. Lines before the first header line
			// therefore go into file 1, and an empty input still produces one empty file and a
			// count of 1.
			BufferedWriter waf = new BufferedWriter(new FileWriter(prefdatafiles+filecount+".fas"));
			filecount++;

			String ligne;

			while((ligne=raf.readLine()) != null)
			{
				if(ligne.startsWith(">"))
				{
					nbseqtot ++;
					// A new file is opened only on a header line, so every record stays whole.
					// With 5000 per file, the header of record 5001 opens file 2.
					if(nbseqinfile >= numseqbyfile)
					{
						waf.flush();
						waf.close();
						System.out.print(".");
						// One dot is printed per closed file, plus a line break when the index of
						// the file about to open is a multiple of 100.
						if(filecount%100 == 0)
							System.out.println();
						waf = new BufferedWriter(new FileWriter(prefdatafiles+filecount+".fas"));
						filecount++;
						nbseqinfile = 0;
					}
					waf.write(ligne+"\n");
					nbseqinfile++;
				}
				else
				{
					waf.write(ligne+"\n");
				}
			}
			raf.close();
			waf.flush();
			waf.close();
			System.out.println(".");
		}
		catch(IOException ioe)
		{
			System.out.println("Error while parsing sequence imput file: "+ioe.getLocalizedMessage());
			System.exit(1);
		}

		// filecount was incremented after each open, so until this step it is one past the last
		// index. For example, three files leave it at 4, which becomes 3.
		filecount--;

		System.out.println();
		System.out.println("Total: "+nbseqtot+" sequences to RPS-Blast over QUASARA");
		System.out.println(filecount+" files created");

		Parametters.setParametter("JOB_STATE","1");
		Parametters.setParametter("LAST_FILE_INDEX",""+filecount);
	}

	/**
	 * Runs rpsblast on each split file, writing RAW_RESULTS/paj_<runname>-split<n>.res. It logs
	 * one line per file: the path, a space, then 2 for success, 1 for failure or 0 for not
	 * attempted. The log lets a rerun skip files already searched. JOB_STATE 2 is recorded once
	 * the loop ends, whatever statuses were logged.
	 */
	private static void runRPSBlastJobs()
	{
		String ligne;

		File resultsdir = new File(workingdir+File.separatorChar+"RESULTS"+File.separatorChar+"RAW_RESULTS");
		File logfile = new File(resultsdir.getAbsolutePath()+File.separatorChar+"paj_"+runname+"_logfile.log");

		String prefdatafiles = workingdir+File.separatorChar+"DATA"+File.separatorChar+"paj_"+runname+"-split";
		String prefrpsbrfiles = resultsdir.getAbsolutePath()+File.separatorChar+"paj_"+runname+"-split";

		int startfileind = 1;
		int endfileind = filecount;

		Vector<Integer> donefiles = new Vector<Integer>();

		if(resultsdir.exists())
		{
			if(logfile.exists())
			{
				// These start values lose any comparison: the failure index starts above the last
				// file, and the highest success starts at the first index.
				int indfailedmin = endfileind+1;
				int indmaxsuccess = startfileind;
				try
				{
					BufferedReader raf = new BufferedReader(new FileReader(logfile));
					while((ligne=raf.readLine()) != null)
					{
						// The split path is quoted so characters in the directory name are taken
						// literally. A line matches only as <path><index>.fas followed by one
						// whitespace character and a single status digit.
						Matcher m = Pattern.compile(Pattern.quote(prefdatafiles)+"(\\d+)\\.fas\\s(\\d)").matcher(ligne);
						if(m.matches())
						{
							if(m.group(2).equals("2"))
							{
								Integer tpint = Integer.valueOf(m.group(1));
								if(tpint >= startfileind && tpint <= endfileind)
								{
									donefiles.add(tpint);
									if(tpint > indmaxsuccess)
										indmaxsuccess = tpint;
								}
							}
							else
							{
								int tpint = Integer.valueOf(m.group(1));
								if(tpint < indfailedmin)
									indfailedmin = tpint;
							}
						}
					}
					// Resumes at the lowest failed index when there is one; otherwise it starts at
					// the highest success, which is then skipped as already done. For example,
					// successes 1, 2 and 4 with failure 3 out of 5 files give start 3, so files 3
					// and 5 run.
					if(indfailedmin <= endfileind)
						startfileind = indfailedmin;
					else
						startfileind = indmaxsuccess;
				}
				catch(IOException ioe)
				{
					System.out.println("Error while parsing sequence imput file: "+ioe.getLocalizedMessage());
					System.exit(1);
				}
			}
		}
		else if(!resultsdir.exists())
		{
			if(!resultsdir.mkdirs())
			{
				System.out.println("Die: Error creating results directory");
				System.exit(1);
			}
		}

		try
		{
			// The log is recreated, not appended. Successes read from the old log are written back
			// first, so they survive another interruption.
			BufferedWriter lf = new BufferedWriter(new FileWriter(logfile.getAbsoluteFile()));
			Iterator<Integer> tpit = donefiles.iterator();
			while(tpit.hasNext()){
				lf.write(prefdatafiles+tpit.next()+".fas 2\n");
				lf.flush();
			}
			// Successes below the start index fall outside the loop, so they are dropped to keep
			// the remaining-job count right. In the example above only 4 stays, and 5+1-3-1 gives
			// 2 jobs to do.
			HashSet<Integer> tptoremove = new HashSet<Integer>();
			tpit = donefiles.iterator();
			while(tpit.hasNext()){
				Integer tpint = tpit.next();
				if(tpint < startfileind)
					tptoremove.add(tpint);
			}
			donefiles.removeAll(tptoremove);

			long totaltime = 0;
			int nbjobtodo = endfileind+1-startfileind-donefiles.size();
			int nbjobdone = 0;

			for(int i=startfileind;i<endfileind+1;i++)
			{
				if(!donefiles.contains(i))
				{
					try
					{
						long start = System.currentTimeMillis();
						// The command is built as one string: -m 7 for XML output, which
						// AnnotateSequences parses line by line; -e 1.0 as the e-value cutoff; and
						// -b/-v 10000 to report many alignments per query.
						String cmd = rpsblastpath;
						if(numofproc > 1)
							cmd += " -a "+numofproc;
						cmd += " -m 7 -e 1.0 -i "+prefdatafiles+i+".fas"
								+ " -d "+priamdirpath+File.separator+Constants.priamlib_relativepath
								+ " -o "+prefrpsbrfiles+i+".res"
								+ " -b 10000"
								+ " -v 10000";

						Exec rpsrun = new Exec();
						// A false return from execWait logs status 1 for this file, and the loop
						// goes on with the next one.
						if(!rpsrun.execWait(cmd))
						{
							System.out.println("Error while executing RPS-BLAST for file "+prefdatafiles+i+".fas");
							lf.write(prefdatafiles+i+".fas 1\n");
						}
						else
							lf.write(prefdatafiles+i+".fas 2\n");
						lf.flush();
						nbjobdone++;
						nbjobtodo--;
						// Elapsed time is kept in whole seconds. The estimate below is the mean
						// time per finished job times the jobs left: 600 s for 3 jobs with 2 left
						// gives 400 s, printed as 6mn 40s.
						long temp = (System.currentTimeMillis()-start)/1000;
						System.out.println("This RPS-BLAST job takes "+doubleTimeToString(temp));
						totaltime+=temp;
						if(nbjobtodo > 0)
						{
							System.out.println("RPS-Blast jobs now running from "+doubleTimeToString(totaltime));
							double tempjobmoy = ((double)totaltime)/nbjobdone;
							System.out.println("Estimated time to complete all "+nbjobtodo+" remaining RPS-BLAST jobs: "+doubleTimeToString(tempjobmoy*nbjobtodo));
						}
						System.out.println();
					}
					catch(Exception e)
					{
						// An exception marks this file as failed and the later indices as not
						// attempted, flushes the log and stops the run, so a resume starts at this
						// file.
						System.out.println("Fatal error while executing RPS-BLAST for file "+prefdatafiles+i+".fas");
						System.out.println(e.getLocalizedMessage());
						lf.write(prefdatafiles+i+".fas 1\n");
						for(int j=i+1;j<filecount;j++)
						{
							lf.write(prefdatafiles+j+".fas 0\n");
						}
						lf.flush();
						lf.close();
						System.exit(1);
					}
				}
			}
			lf.flush();
			lf.close();
			System.out.println("Time used to search all sequences against QUASARA: "+doubleTimeToString(totaltime));
		}
		catch(IOException ioe)
		{
			System.out.println("Error creating log file: "+ioe.getLocalizedMessage());
			System.exit(1);
		}
		Parametters.setParametter("JOB_STATE","2");
	}

	/**
	 * Parses annotation_rules.xml with a SAX handler and writes the EC numbers it reports as
	 * predictable, one per line, to RESULTS/paj_<runname>_predictableECs.txt. Any parsing or
	 * writing error ends the run with code 1.
	 */
	private static void readAnnotationRulesXML()
	{
		try
		{
			// création d'une fabrique de parseurs SAX
			SAXParserFactory fabrique = SAXParserFactory.newInstance();
			// les entités externes ne sont pas résolues
			fabrique.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// Turning off external general and parameter entities stops the parser from reading
			// files or URLs named inside the XML.
			fabrique.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// création d'un parseur SAX
			SAXParser parseur = fabrique.newSAXParser();
			// lecture d'un fichier XML avec SAX
			File fichier = new File(priamdirpath+File.separator+"annotation_rules.xml");
			AnnotationRulesXMLHandler2 gestionnaire = new AnnotationRulesXMLHandler2();
			parseur.parse(fichier, gestionnaire);
			BufferedWriter pecf = new BufferedWriter(new FileWriter(workingdir+File.separatorChar+"RESULTS"+File.separatorChar+"paj_"+runname+"_predictableECs.txt"));
			Iterator<String> tpit = gestionnaire.getAllPredictableECs().iterator();
			while(tpit.hasNext()){
				pecf.write(tpit.next()+"\n");
			}
			pecf.flush();
			pecf.close();
		}
		catch(Exception e)
		{
			System.out.println("Error "+e.getLocalizedMessage());
			System.exit(1);
		}
	}

	/**
	 * Parses genome_rules.xml into the set of rules used for proteome annotation; a failure ends
	 * the run with code 1.
	 */
	private static Set<ECrule> getGenomeRulesFromXML()
	{
		try
		{
			// création d'une fabrique de parseurs SAX
			SAXParserFactory fabrique = SAXParserFactory.newInstance();
			// les entités externes ne sont pas résolues
			fabrique.setFeature("http://xml.org/sax/features/external-general-entities", false);
			fabrique.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// création d'un parseur SAX
			SAXParser parseur = fabrique.newSAXParser();
			// lecture d'un fichier XML avec SAX
			File fichier = new File(priamdirpath+File.separator+"genome_rules.xml");
			GenomeRulesXMLHandler gestionnaire = new GenomeRulesXMLHandler();
			parseur.parse(fichier, gestionnaire);
			return gestionnaire.getRulesSet();
		}
		catch(Exception e)
		{
			System.out.println("Error "+e.getLocalizedMessage());
			System.exit(1);
			// Never reached after System.exit, but the compiler needs a return on this path.
			return null;
		}
	}

	/** Annotate all sequences contained in the RPSblast results in workingdir/RESULTS/RAW_RESULTS
	 * or a subset of these sequences.
	 * @param seqsok a set of names of sequence for which we want an annotation
	 * or null if you want to annotate all analysed sequences
	 * @param outputdir output directory
	 */
	private static void AnnotateSequences(Set<String> seqsok, String outputdir)
	{
		// The raw XML results are parsed one line at a time, so each element must sit on its own
		// line with both its opening and closing tags. Per-sequence work happens at </Iteration>,
		// and the data gathered across all sequences is written at the end to the TMP files that
		// AnnotateGenome reads.
		System.out.println("Now Parsing RPS-Blast results");
		readAnnotationRulesXML();

		try
		{
			// Maps each EC number to the highest probability of any positive rule hit carrying it,
			// across all sequences; written to TMP/allECsKept.txt.
			Hashtable<String, Float> allECsfounds = new Hashtable<String, Float>();
			// The key is the full query definition line. Each value collects that sequence's
			// positive rule hits, which are written later to TMP/allSeqAnnotRulesKept.txt for the
			// proteome stage.
			Hashtable<String, Collection<RuleHit>> seqAnnotRules = new Hashtable<String, Collection<RuleHit>>();//just positive rules hits
			//map Profile name -> (seqRuleHit, seqRuleHitSuperModuleHit, seqName)
			Hashtable<String, BestProfHit> bestprofhits = new Hashtable<String, BestProfHit>();
			BufferedReader raf;

			String tmpoutdir = outputdir+File.separatorChar+"TMP";
			new File(tmpoutdir).mkdirs();

			// Three per-sequence outputs: a readable block file, a tab file of positive ECs, and a
			// tab file with one row per super hit.
			BufferedWriter seqECsf = new BufferedWriter(new FileWriter(outputdir+File.separatorChar+"paj_"+runname+"_seqsECs.txt"));
			BufferedWriter seqECsf_tab = new BufferedWriter(new FileWriter(outputdir+File.separatorChar+"paj_"+runname+"_seqsECs.tab"));
			BufferedWriter seqHits_tab = new BufferedWriter(new FileWriter(outputdir+File.separatorChar+"paj_"+runname+"_seqsHits.tab"));
			seqHits_tab.write("query_ID\tprofile_ID\tquery_length\tprofile_length\talign_length\tquery_from\tquery_to\tprofile_from\tprofile_to\tprofile_proportion\tbit_score\te-value\tpositive_hit_probability\tis_best_overlap\tfound_catalytic_pattern\tprofile_linked_ECs\n");

			Sequence curentseq;
			String profilename;
			float bitscore ; 
			double evalue ; 
			int querystart ; 
			int queryend ; 
			int subjectstart ; 
			int subjectend ; 
			int alignlength ; 
			float idpercent ; 
			String seqalign;
			String profalign;

			// Split indices run from 1 to filecount; a missing .res file raises an IOException and
			// ends the run.
			for(int i=1;i<=filecount;i++)
			{
				System.out.println("Parsing file "+i+"/"+filecount);
				curentseq = new Sequence("",0);
				profilename = "";
				bitscore = 0; 
				evalue = 0.d;
				querystart = 0;
				queryend = 0;
				subjectstart = 0;
				subjectend = 0;
				alignlength = 0;
				idpercent = 0;
				seqalign = "";
				profalign = "";

				// Set at each query definition. While it is false, every tag up to the next query
				// definition is ignored, so unwanted sequences are neither annotated nor written.
				boolean seqtokeep = false;

				raf = new BufferedReader(new FileReader(workingdir+File.separatorChar+"RESULTS"+File.separatorChar+"RAW_RESULTS"+File.separatorChar+"paj_"+runname+"-split"+i+".res"));

				String ligne;
				while((ligne=raf.readLine()) != null)
				{
					// Leading whitespace is removed so the startsWith tests work on indented XML.
					ligne = ligne.replaceFirst("^\\s+","");

					if(ligne.startsWith("<Iteration>"))
					{
						curentseq = new Sequence("",0);
					}
					else if(ligne.startsWith("<Iteration_query-def>"))
					{
						Matcher m = Pattern.compile("<Iteration_query-def>(.*)</Iteration_query-def>").matcher(ligne);
						m.matches();

						// &apos; is decoded only for the subset test. The sequence keeps the raw
						// text as its name.
						String seqname2 = m.group(1).replaceAll("&apos;","'");
						// With seqsok null, every sequence is kept.
						if(seqsok == null || seqsok.contains(seqname2))
							seqtokeep = true;
						else
							seqtokeep = false;
						curentseq = new Sequence(m.group(1),0);
					}
					else if(seqtokeep){
						if(ligne.startsWith("<Iteration_query-len>"))
						{
							Matcher m = Pattern.compile("<Iteration_query-len>(\\d+)</Iteration_query-len>").matcher(ligne);
							m.matches();
							curentseq.length = Integer.parseInt(m.group(1));
						}
						else if(ligne.startsWith("<Hit>"))
						{
							profilename = "";
						}
						else if(ligne.startsWith("<Hit_accession>"))
						{
							Matcher m = Pattern.compile("<Hit_accession>(.*)</Hit_accession>").matcher(ligne);
							m.matches();
							profilename = m.group(1);
						}
						else if(ligne.startsWith("<Hit_len>"))
						{
							Matcher m = Pattern.compile("<Hit_len>(\\d+)</Hit_len>").matcher(ligne);
							m.matches();
						}
						else if(ligne.startsWith("<Hsp>"))
						{
							bitscore = 0; 
							evalue = 0.d;
							querystart = 0;
							queryend = 0;
							subjectstart = 0;
							subjectend = 0;
							alignlength = 0;
							idpercent = 0;
							seqalign = "";
							profalign = "";
						}
						else if(ligne.startsWith("<Hsp_bit-score>"))
						{
							Matcher m = Pattern.compile("<Hsp_bit-score>(.*)</Hsp_bit-score>").matcher(ligne);
							m.matches();
							bitscore = Float.parseFloat(m.group(1));
						}
						else if(ligne.startsWith("<Hsp_evalue>"))
						{
							Matcher m = Pattern.compile("<Hsp_evalue>(.*)</Hsp_evalue>").matcher(ligne);
							m.matches();
							evalue = Double.parseDouble(m.group(1));
						}
						else if(ligne.startsWith("<Hsp_query-from>"))
						{
							Matcher m = Pattern.compile("<Hsp_query-from>(.*)</Hsp_query-from>").matcher(ligne);
							m.matches();
							querystart = Integer.parseInt(m.group(1));
						}
						else if(ligne.startsWith("<Hsp_query-to>"))
						{
							Matcher m = Pattern.compile("<Hsp_query-to>(.*)</Hsp_query-to>").matcher(ligne);
							m.matches();
							queryend = Integer.parseInt(m.group(1));
						}
						else if(ligne.startsWith("<Hsp_hit-from>"))
						{
							Matcher m = Pattern.compile("<Hsp_hit-from>(.*)</Hsp_hit-from>").matcher(ligne);
							m.matches();
							subjectstart = Integer.parseInt(m.group(1));
						}
						else if(ligne.startsWith("<Hsp_hit-to>"))
						{
							Matcher m = Pattern.compile("<Hsp_hit-to>(.*)</Hsp_hit-to>").matcher(ligne);
							m.matches();
							subjectend = Integer.parseInt(m.group(1));
						}
						else if(ligne.startsWith("<Hsp_align-len>"))
						{
							Matcher m = Pattern.compile("<Hsp_align-len>(.*)</Hsp_align-len>").matcher(ligne);
							m.matches();
							alignlength = Integer.parseInt(m.group(1));
						}
						else if(ligne.startsWith("<Hsp_identity>"))
						{
							Matcher m = Pattern.compile("<Hsp_identity>(.*)</Hsp_identity>").matcher(ligne);
							m.matches();
							idpercent = Float.parseFloat(m.group(1));
						}
						else if(ligne.startsWith("<Hsp_qseq>"))
						{
							Matcher m = Pattern.compile("<Hsp_qseq>(.*)</Hsp_qseq>").matcher(ligne);
							m.matches();
							seqalign = m.group(1);
						}
						else if(ligne.startsWith("<Hsp_hseq>"))
						{
							Matcher m = Pattern.compile("<Hsp_hseq>(.*)</Hsp_hseq>").matcher(ligne);
							m.matches();
							profalign = m.group(1);
						}
						else if(ligne.startsWith("</Hsp>"))
						{
							//On ne selectionne pas les profils crees artificiellement ou des profils inconnus
							//On retient donc seuelement les profils references dans notre table de profils
							if(!profilename.startsWith("PRI1") && ProfInfos.allprofinfos.containsKey(profilename))
							{
								//On va stocker le hit cree a partir des informations lues dans le fichier blast
								ModuleHitAnnot tpannot = new ModuleHitAnnot(curentseq, ProfInfos.allprofinfos.get(profilename), querystart, queryend,
										subjectstart,subjectend,alignlength ,idpercent ,evalue ,bitscore,seqalign,profalign);
								// The hit is built only at </Hsp>, once every field of the
								// alignment has been read.
								curentseq.addHit(tpannot);
							}
						}
						else if(ligne.startsWith("</Iteration>"))
						{
							if(verbose)
								System.out.println("Annotate Sequence "+curentseq.name);

							// Hits are merged per profile into super hits, sorted best first, and
							// then turned into rule hits. All three outputs for the sequence are
							// written from here.
							List<SuperModuleHit> superhits = createSuperHitsFromHits(curentseq.getPossibleHits());
							List<RuleHit> seq_best_annot_rule_hits = annotateSequence(superhits);
							// The output ID is the first whitespace-separated token of the
							// definition line.
							String queryID = curentseq.name.split("\\s+")[0];
							String catastatus;
							String spestatus;
							String linked_ECs;
							//Will fill the seq hit table
							for(int ind1=0;ind1<superhits.size();ind1++){
								SuperModuleHit hit = superhits.get(ind1);
								// Super hits are in best-first order, so a hit is marked T when no
								// earlier hit in the list overlaps it. For order A, B, C where
								// only B overlaps A, A is T, B is F and C is T.
								String bestoverlap = "T";
								for(int ind2=0;ind2<ind1;ind2++){
									if(hit.overlap(superhits.get(ind2)))
									{
										bestoverlap = "F";
										break;
									}
								}

								// The check runs only when enabled; the status read next comes
								// from the hit either way.
								if(SearchParametters.checkCatalyticResidues){
									hit.isOkForCatalyticResidues();
								}
								short catares_status = hit.getCatalyticResiduesStatus();
								catastatus = "-";
								// QUITE_UNSURE prints T, BAD prints F, anything else "-".
								if(catares_status == SearchParametters.QUITE_UNSURE){
									catastatus = "T";
								}
								else if(catares_status == SearchParametters.BAD){
									catastatus = "F";
								}
								
								if(SearchParametters.checkSpecificityResidues){
									hit.isOkForSpecificityResidues();
								}
								short speres_status = hit.getSpecificityResiduesStatus();
								spestatus = "-";
								if(speres_status == SearchParametters.QUITE_UNSURE){
									spestatus = "T";
								}
								else if(speres_status == SearchParametters.BAD){
									spestatus = "F";
								}

								linked_ECs = "";
								// Linked ECs come from the profile's main rule. Parentheses mark a
								// profile that is not representative of that rule, and a profile
								// with no main rule leaves the column empty.
								ECrule tpr = hit.profile.getMainRule();
								if(tpr != null){
									linked_ECs = tpr.printECs();
									if(!hit.profile.isRepresentativeProfile())
										linked_ECs = "("+linked_ECs+")";
								}

								// formatForTab left-pads most numeric columns to eight characters,
								// so 42 becomes six spaces followed by 42. The line ends with a
								// tab before the newline.
								seqHits_tab.write(queryID+"\t"+hit.profile.getName()+"\t"
										+curentseq.length+"\t"
										+Main.formatForTab(hit.profile.getLength()+"")+"\t"
										+Main.formatForTab(hit.getAlignmentLength()+"")+"\t"
										+Main.formatForTab(hit.qstart+"")+"\t"
										+Main.formatForTab(hit.qend+"")+"\t"
										+Main.formatForTab(hit.pstart+"")+"\t"
										+Main.formatForTab(hit.pend+"")+"\t"
										+Main.formatForTab(Main.deuxaprvirg.format(hit.getAlignedProfProportion()))+"\t"
										+Main.formatForTab(Main.bitscoredf.format(hit.bitscore))+"\t"
										+Main.formatForTab(Main.evaldf.format(hit.evalue))+"\t"
										+Main.probadf.format(hit.getProbability())+"\t"
										+bestoverlap+"\t"
										+catastatus+"\t"
										+linked_ECs+"\t"
										+"\n");
							}
							// Maps each EC number to the rule hit with the highest probability for
							// this sequence, positive or not; used for the block file.
							Hashtable<String, RuleHit> seqFoundECs = new Hashtable<String, RuleHit>();
							boolean pass_pattern_filters;
							float activprobability;
							Iterator<RuleHit> tpit = seq_best_annot_rule_hits.iterator();
							while(tpit.hasNext()){
								RuleHit tprh = tpit.next();
								// A rule hit is positive when every enabled residue filter passes
								// and its probability reaches the threshold. With a threshold of
								// 0.5, a probability of 0.5 is positive and 0.49 is not.
								pass_pattern_filters = false;
								if((!SearchParametters.checkCatalyticResidues || tprh.isOkForCatalyticResidues()) 
										&& (!SearchParametters.checkSpecificityResidues || tprh.isOkForSpecificityResidues())){
									pass_pattern_filters = true;
								}
								activprobability = tprh.getProbability();
								if(pass_pattern_filters && activprobability >= SearchParametters.probabilityThreshod)
									tprh.setAsPositivePrediction(true);
								
								Iterator<String> ECsit = tprh.getRule().getECs().iterator();
								while(ECsit.hasNext()){
									String EC = ECsit.next();
									//we only keep the best probabilty
									if(seqFoundECs.containsKey(EC))
									{
										// Only a strictly higher probability replaces the stored
										// hit, so on ties the rule hit that comes earlier in score
										// order is kept.
										if(seqFoundECs.get(EC).getProbability() < activprobability)
											seqFoundECs.put(EC, tprh);
									}
									else
										seqFoundECs.put(EC, tprh);

									if(tprh.isPositivePrediction()){
										if(allECsfounds.containsKey(EC))
											allECsfounds.put(EC, Math.max(activprobability, allECsfounds.get(EC)));
										else
											allECsfounds.put(EC, activprobability);
									}
								}
								// Positive rule hits go to seqAnnotRules. For a non-positive rule
								// hit, bestprofhits keeps, for each of its representative
								// profiles, the hit with the highest bit score over all sequences,
								// together with its rule hit and sequence name; these feed the
								// candidate-enzyme search.
								if(tprh.isPositivePrediction()){
									if(!seqAnnotRules.containsKey(curentseq.name))
									{
										seqAnnotRules.put(curentseq.name, new HashSet<RuleHit>());
									}
									seqAnnotRules.get(curentseq.name).add(tprh);
								}
								else{
									//for each profile, keep the non positive rule hit whose hit has the best bit score
									for(SuperModuleHit smh : tprh.getRepresentativeHits()){
										String profname = smh.profile.getName();
										if(!bestprofhits.containsKey(profname)){
											bestprofhits.put(profname, new BestProfHit(tprh, smh, curentseq.name));
										}
										else{
											BestProfHit obph = bestprofhits.get(profname);
											if(obph.mh.getBitScore() < smh.getBitScore())
												bestprofhits.put(profname, new BestProfHit(tprh, smh, curentseq.name));
										}
									}
								}
							}

							// A sequence without any rule hit gets no block in the block file.
							if(!seqFoundECs.isEmpty())
							{
								String tabline = "";
								seqECsf.write(">"+curentseq.name+"\n");
								Enumeration<String> tpenum;
								List<PeptActivityPred> ECspred = new ArrayList<PeptActivityPred>();
								tpenum = seqFoundECs.keys();
								while(tpenum.hasMoreElements()){
									String tpEC = tpenum.nextElement();
									ECspred.add(new PeptActivityPred(tpEC, seqFoundECs.get(tpEC)));
								}
								// The order of the lines follows PeptActivityPred's natural
								// ordering.
								Collections.sort(ECspred);
								Iterator<PeptActivityPred> tpit2 = ECspred.iterator();
								while(tpit2.hasNext()){
									PeptActivityPred tppred = tpit2.next();
									// Each block line holds the EC, the hit e-value, the
									// probability, T or F for positive, and (fragment) when the
									// rule hit may be a fragment.
									seqECsf.write(tppred.activity
											+" \t"+Main.evaldf.format(tppred.rh.gethitsevalue())
											+"\t"+probadf.format(tppred.rh.getProbability())
											+" \t"+(tppred.rh.isPositivePrediction() ? "T" : "F")
											+(tppred.rh.canbeFragment() ? " \t(fragment)" : "")
											+"\n");
									if(tppred.rh.isPositivePrediction())
										tabline += tppred.activity+";";
								}
								// Only positive ECs reach the tab file, joined by ; once the
								// trailing ; is cut, so A;B; becomes A;B. A sequence with no
								// positive EC gets no tab line.
								if(!tabline.isEmpty()){
									tabline = tabline.substring(0, tabline.length()-1);
									seqECsf_tab.write(curentseq.name.split("\\s+")[0]+"\t"+tabline+"\n");
								}
								seqECsf.write("\n");
							}
						}
					}
				}
				raf.close();
			}
			// The per-sequence writers are closed only after all split files are read.
			seqECsf.flush();
			seqECsf.close();
			seqHits_tab.flush();
			seqHits_tab.close();
			seqECsf_tab.flush();
			seqECsf_tab.close();

			BufferedWriter allECfoundf = new BufferedWriter(new FileWriter(tmpoutdir+File.separatorChar+"paj_"+runname+"_allECsKept.txt"));

			Enumeration<String> tpenum;
			tpenum = allECsfounds.keys();
			while(tpenum.hasMoreElements()){
				String tpEC = tpenum.nextElement();
				// Adding 0 unboxes the Float, so the numeric overload of format is used.
				allECfoundf.write(tpEC+" \t" + probadf.format(allECsfounds.get(tpEC)+0)+"\n");
			}
			allECfoundf.flush();
			allECfoundf.close();

			// This is the format AnnotateGenome reads back: the sequence name with tabs replaced
			// by spaces, the rule hit's profile names sorted and joined by #, and the probability
			// in Float.toString form, separated by tabs. Profiles B and A give A#B.
			BufferedWriter seqRulesfoundf = new BufferedWriter(new FileWriter(tmpoutdir+File.separatorChar+"paj_"+runname+"_allSeqAnnotRulesKept.txt"));
			Collection<RuleHit> allrules;
			tpenum = seqAnnotRules.keys();
			while(tpenum.hasMoreElements()){
				String seq_name = tpenum.nextElement();
				allrules = seqAnnotRules.get(seq_name);
				Iterator<RuleHit> tpenum2 = allrules.iterator();
				while(tpenum2.hasNext()){
					RuleHit tprh;
					tprh = tpenum2.next();
					List<String> profnames = new ArrayList<String>();
					Iterator<SuperModuleHit> tpit2 = tprh.getRepresentativeHits().iterator();
					while(tpit2.hasNext()){
						SuperModuleHit tph = tpit2.next();
						String profname = tph.profile.getName();
						if(!profnames.contains(profname))
							profnames.add(profname);
					}
					Collections.sort(profnames);
					String rname = "";
					Iterator<String> tpit3 = profnames.iterator();
					while(tpit3.hasNext()){
						rname += "#"+tpit3.next();
					}
					// Drops the leading # added before the first name.
					rname = rname.substring(1);
					seqRulesfoundf.write(seq_name.replaceAll("\\t", " ")
							+"\t"+rname
							+"\t"+tprh.getProbability()
							+"\n");
				}
			}
			seqRulesfoundf.flush();
			seqRulesfoundf.close();

			// Same three-column format, for the best non-positive hit per profile, which the
			// candidate search reads back.
			BufferedWriter bestRulesfoundf = new BufferedWriter(new FileWriter(tmpoutdir+File.separatorChar+"paj_"+runname+"_bestProfAnnotRules.txt"));
			HashSet<BestProfHit> bpfs = new HashSet<BestProfHit>(bestprofhits.values());
			for(BestProfHit bpf : bpfs){
				String seq_name = bpf.seq_name;
				RuleHit tprh = bpf.parent_rh;
				List<String> profnames = new ArrayList<String>();
				Iterator<SuperModuleHit> tpit2 = tprh.getRepresentativeHits().iterator();
				while(tpit2.hasNext()){
					SuperModuleHit tph = tpit2.next();
					String profname = tph.profile.getName();
					if(!profnames.contains(profname))
						profnames.add(profname);
				}
				Collections.sort(profnames);
				String rname = "";
				Iterator<String> tpit3 = profnames.iterator();
				while(tpit3.hasNext()){
					rname += "#"+tpit3.next();
				}
				rname = rname.substring(1);
				bestRulesfoundf.write(seq_name.replaceAll("\\t", " ")
						+"\t"+rname
						+"\t"+tprh.getProbability()
						+"\n");
			}
			bestRulesfoundf.flush();
			bestRulesfoundf.close();
		}
		catch(IOException ioe)
		{
			System.out.println("Fatal Error: "+ioe.getLocalizedMessage());
			System.exit(1);
		}
		// Recorded only after all files were written; an IOException exits before this point.
		Parametters.setParametter("JOB_STATE","3");
	}

	/**
	 * Proteome annotation using workingdir/RESULTS as output directory
	 */
	private static void AnnotateGenome(){
		// Uses RESULTS as the output directory, the same one AnnotateSequences wrote its TMP files
		// to.
		AnnotateGenome(workingdir+File.separatorChar+"RESULTS");
	}

	/**
	 * Create a files (outputdir/paj_"+runname+"_genomeECs.txt) containing all the ECs 
	 * for which we found genetic evidences in the whole dataset.
	 * This function takes as entries files contained in rep outputting main
	 * partial annotation analysis (paj_...) 
	 * @param outputdir outputdir
	 */
	private static void AnnotateGenome(String outputdir){
		// Proteome stage. It loads the positive rule hits from TMP/allSeqAnnotRulesKept.txt,
		// derives genome-level ECs and writes genomeECs.txt, then loads TMP/bestProfAnnotRules.txt
		// to look for candidates for ECs not found. It needs stage 3's TMP files and fails with an
		// IOException if they are absent.
		try{
			List<PeptideHit> pepthits = new ArrayList<PeptideHit>();
			String tmpoutdir = outputdir+File.separatorChar+"TMP";
			new File(tmpoutdir).mkdirs();
			BufferedReader raf = new BufferedReader(new FileReader(tmpoutdir+File.separatorChar+"paj_"+runname+"_allSeqAnnotRulesKept.txt"));
			String ligne;
			while((ligne=raf.readLine()) != null){
				if(!ligne.isEmpty()){
					// Columns are the sequence name, the #-joined profile names and the
					// probability. A line with fewer than three columns throws, and the exception
					// is not caught here.
					String[] elems = ligne.split("\\t");
					pepthits.add(new PeptideHit(elems[0],
							elems[1],
							Float.parseFloat(elems[2])));
				}
			}
			raf.close();
			// Sorted in reverse of PeptideHit's natural order, most probable first; the genome rule
			// search takes the first five hits per profile in that order.
			Collections.sort(pepthits, Collections.reverseOrder());

			// genomeECs holds every EC of each rule whose representative profiles all have hits.
			// Each value is the best combined probability, even when it is below the threshold.
			Hashtable<String, Float> genomeECs = searchGenomeRules(pepthits,outputdir);
			List<PredwithProb> genomeECspred = new ArrayList<PredwithProb>();
			Enumeration<String> tpenum = genomeECs.keys();
			while(tpenum.hasMoreElements()){
				String tpEC = tpenum.nextElement();
				genomeECspred.add(new PredwithProb(tpEC, genomeECs.get(tpEC)));
			}
			// Output lines hold the EC, a space and tab, and the raw float probability, in
			// PredwithProb order.
			Collections.sort(genomeECspred);
			BufferedWriter allECfoundf = new BufferedWriter(new FileWriter(outputdir+File.separatorChar+"paj_"+runname+"_genomeECs.txt"));
			Iterator<PredwithProb> tpit2 = genomeECspred.iterator();
			while(tpit2.hasNext()){
				PredwithProb pred = tpit2.next();
				allECfoundf.write(pred.predValue+" \t"+pred.probability+"\n");
			}
			allECfoundf.flush();
			allECfoundf.close();
			pepthits = new ArrayList<PeptideHit>();
			raf = new BufferedReader(new FileReader(tmpoutdir+File.separatorChar+"paj_"+runname+"_bestProfAnnotRules.txt"));
			while((ligne=raf.readLine()) != null){
				if(!ligne.isEmpty()){
					String[] elems = ligne.split("\\t");
					pepthits.add(new PeptideHit(elems[0],
							elems[1],
							Float.parseFloat(elems[2])));
				}
			}
			raf.close();
			Collections.sort(pepthits, Collections.reverseOrder());
			// The keys of genomeECs are passed as already covered, so candidates are only sought
			// for ECs that no rule covered fully with hits.
			searchGenomeEnzymesCandidates(pepthits, genomeECs.keySet(),tmpoutdir);
			// Recorded only after both output files are written.
			Parametters.setParametter("JOB_STATE","4");
		}
		catch(IOException ioe){
			System.out.println("Fatal Error: "+ioe.getLocalizedMessage());
			System.exit(1);
		}
	}

	/**
	 * Genome rule search that keeps only the first peptide hit met for each profile, in the given
	 * order. A rule's ECs get the product of the probabilities of the hits covering its profiles,
	 * or no entry when one of its profiles has no hit.
	 */
	private static Hashtable<String, Float> searchGenomeRules_old(Collection<PeptideHit> pepthits){
		Hashtable<String, PeptideHit> ProfbestpeptHit = new Hashtable<String, PeptideHit>();
		Iterator<PeptideHit> tpit = pepthits.iterator();
		while(tpit.hasNext()){
			PeptideHit tpph = tpit.next();
			Iterator<String> tpit2 = tpph.profiles.iterator();
			while(tpit2.hasNext()){
				String profname = tpit2.next();
				// Later hits of the same profile are ignored.
				if(!ProfbestpeptHit.containsKey(profname))
					ProfbestpeptHit.put(profname, tpph);
			}
		}
		Set<ECrule> genomerules = getGenomeRulesFromXML();
		Hashtable<String, Float> genomeECs = new Hashtable<String, Float>();
		Iterator<ECrule> tprit = genomerules.iterator();
		while(tprit.hasNext()){
			ECrule rule = tprit.next();
			boolean allfounds = true;
			List<PeptideHit> considered_pepthits = new ArrayList<PeptideHit>();
			HashSet<String> profstofound = rule.getRepresentativeProfilesNames();
			Iterator<String> tppit = profstofound.iterator();
			while(tppit.hasNext()){
				String tpprofname = tppit.next();
				if(!ProfbestpeptHit.containsKey(tpprofname)){
					allfounds = false;
					break;
				}
				else{
					PeptideHit tpph = ProfbestpeptHit.get(tpprofname);
					if(!considered_pepthits.contains(tpph))
						considered_pepthits.add(tpph);
				}
			}
			Collections.sort(considered_pepthits);

			float proba = 1f;
			if(allfounds){
				Iterator<PeptideHit> tpph_it= considered_pepthits.iterator();
				Collection<String> peptprofs;
				PeptideHit tpph;
				boolean mustkept;
				while(tpph_it.hasNext()){
					tpph = tpph_it.next();
					peptprofs = tpph.getProfiles();
					mustkept = false;
					for(String proftofound : profstofound){
						if(peptprofs.contains(proftofound)){
							mustkept = true;
							break;
						}
					}
					// A hit contributes only if it covers a profile still missing. The profiles it
					// covers are then removed, so once a hit covers all remaining profiles,
					// nothing else is multiplied in.
					if(mustkept){
						proba*=tpph.probability;
						profstofound.removeAll(peptprofs);
					}
				}
			}
			else{
				proba = 0f;
			}

			// ECs shared by several rules keep the highest probability.
			if(allfounds)
			{
				Iterator<String> tpecit = rule.getECs().iterator();
				while(tpecit.hasNext()){
					String tpEC = tpecit.next();
					if(genomeECs.containsKey(tpEC)){
						genomeECs.put(tpEC, 
								Math.max(genomeECs.get(tpEC), 
										proba));
					}
					else
						genomeECs.put(tpEC,proba);
				}
			}
		}
		return genomeECs;
	}

	/**
	 * This is the core of the annotation propagation
	 * @param pepthits The list of hits
	 * @param outputdir output directory of the enzymes file
	 * @return A table of EC number -> probability
	 */
	private static Hashtable<String, Float> searchGenomeRules(Collection<PeptideHit> pepthits, String outputdir){
		//key=profile name, value=list of the peptide hits with this profile
		Hashtable<String, List<PeptideHit>> ProfbestpeptHit = new Hashtable<String, List<PeptideHit>>();
		// Each list keeps the order of pepthits, so with input sorted best first the first five
		// entries per profile, the best ones, are used below.
		Iterator<PeptideHit> tpit = pepthits.iterator();
		// Builds an index of peptide hits by profile, in input order; a hit listing two profiles
		// is added to both lists.
		while(tpit.hasNext()){
			PeptideHit tpph = tpit.next();
			Iterator<String> tpit2 = tpph.profiles.iterator();
			while(tpit2.hasNext()){
				String profname = tpit2.next();
				if(!ProfbestpeptHit.containsKey(profname)){
					ProfbestpeptHit.put(profname, new ArrayList<PeptideHit>());
				}
				ProfbestpeptHit.get(profname).add(tpph);
			}
		}

		// Each rule is checked on its own. Results for an EC listed by several rules are combined
		// by maximum further down.
		Set<ECrule> genomerules = getGenomeRulesFromXML();

		Hashtable<String, Float> genomeECs = new Hashtable<String, Float>();
		Map<String,List<PredwithProb>> EC_enzymes;
		try{
			EC_enzymes = new Hashtable<String, List<PredwithProb>>();
			Iterator<ECrule> tprit = genomerules.iterator();
			while(tprit.hasNext()){
				ECrule rule = tprit.next();
				boolean allfounds = true;
				List<List<PeptideHit>> considered_pepthits = new ArrayList<List<PeptideHit>>();
				HashSet<String> profstofound = rule.getRepresentativeProfilesNames();
				Iterator<String> tppit = profstofound.iterator();
				while(tppit.hasNext()){
					String tpprofname = tppit.next();
					// A single representative profile with no hit rules out the whole rule, and
					// its ECs get no entry from it.
					if(!ProfbestpeptHit.containsKey(tpprofname)){
						allfounds = false;
						break;
					}
					else{
						List<PeptideHit> best_prof_pepthits = ProfbestpeptHit.get(tpprofname);
						List<PeptideHit> best_prof_pepthits_subset = new ArrayList<PeptideHit>();
						//to avoid to many combination to treat we will only consider a subset of the hits
						for(int i=0;i<Math.min(best_prof_pepthits.size(),5);i++)
							best_prof_pepthits_subset.add(best_prof_pepthits.get(i));
						// One candidate list per profile. With three profiles there are at most 5
						// × 5 × 5 = 125 tuples before the minimal filter.
						considered_pepthits.add(best_prof_pepthits_subset);
					}
				}
				if(allfounds){
					// Each combination picks one hit per profile, and only minimal sets are kept,
					// as findAllCombinations describes.
					Collection<Collection<PeptideHit>> possible_enzyme_assembly = 
							findAllCombinations(considered_pepthits);
					float proba;
					float best_proba = 0;
					String enzymeStr;
					for(Collection<PeptideHit> enzyme : possible_enzyme_assembly){
						// A combination's probability is the product over its hits, so two
						// sequences at 0.9 and 0.8 give 0.72.
						proba=1f;
						for(PeptideHit tpph : enzyme){
							proba*=tpph.probability;
						}

						// The test is strictly greater here, while per-sequence positivity uses
						// greater or equal. With a threshold of 0.72, a product of 0.72 is not
						// listed as an enzyme.
						if(proba > SearchParametters.probabilityThreshod){
							enzymeStr = "";
							for(PeptideHit tpph : enzyme){
								// The enzyme label joins sequence names with #AND#. substring(7)
								// removes the leading ' #AND# ', which is seven characters long.
								enzymeStr += " #AND# "+tpph.seq_name.replaceAll("\\t"," ");
							}
							enzymeStr = enzymeStr.substring(7);
							List<PredwithProb> enzymes;
							for(String EC : rule.getECs()){
								enzymes = EC_enzymes.get(EC);
								if(enzymes == null){
									enzymes = new ArrayList<PredwithProb>();
									EC_enzymes.put(EC, enzymes);
								}
								// Each EC of the rule gets the same enzyme entry.
								enzymes.add(new PredwithProb(enzymeStr,proba));
							}
						}
						// best_proba tracks all combinations, including those under the threshold,
						// so genomeECs can hold values below it.
						if(proba > best_proba){
							best_proba = proba;
						}
					}
					Iterator<String> tpecit = rule.getECs().iterator();
					while(tpecit.hasNext()){
						String tpEC = tpecit.next();
						if(genomeECs.containsKey(tpEC)){
							genomeECs.put(tpEC, 
									Math.max(genomeECs.get(tpEC), 
											best_proba));
						}
						else
							genomeECs.put(tpEC,best_proba);
					}
				}
			}
			// Lines are sorted by EC string, then by PredwithProb order within an EC, and hold the
			// EC, the enzyme label and the probability.
			BufferedWriter enzymesFoundf = new BufferedWriter(new FileWriter(outputdir+File.separatorChar+"paj_"+runname+"_genomeEnzymes.txt"));
			List<String> foundECs = new ArrayList<String>(EC_enzymes.keySet());
			Collections.sort(foundECs);
			for(String EC : foundECs){
				List<PredwithProb> enzymes = EC_enzymes.get(EC);
				Collections.sort(enzymes);
				for(PredwithProb pwp : enzymes){
					enzymesFoundf.write(EC+"\t"+pwp.predValue+"\t"+probadf.format(pwp.probability)+"\n");
				}
			}
			enzymesFoundf.flush();
			enzymesFoundf.close();
			return genomeECs;
		}
		catch(IOException ioe){
			// A write failure is only printed; the map is still returned and the proteome stage
			// carries on.
			ioe.printStackTrace();
		}
		return genomeECs;
	}

	/**
	 * Lists possible enzyme assemblies for ECs not in ECs_OK, written to
	 * genomeCandidateEnzymes.txt in the given directory (TMP when called from AnnotateGenome).
	 * Unlike searchGenomeRules, a missing profile does not rule out a rule, and every combination
	 * is written whatever its probability.
	 */
	private static void searchGenomeEnzymesCandidates(Collection<PeptideHit> pepthits, Set<String> ECs_OK, String outputdir){
		//key=profile name, value=list of the peptide hits with this profile
		Hashtable<String, List<PeptideHit>> ProfbestpeptHit = new Hashtable<String, List<PeptideHit>>();
		Iterator<PeptideHit> tpit = pepthits.iterator();
		while(tpit.hasNext()){
			PeptideHit tpph = tpit.next();
			Iterator<String> tpit2 = tpph.profiles.iterator();
			while(tpit2.hasNext()){
				String profname = tpit2.next();
				if(!ProfbestpeptHit.containsKey(profname)){
					ProfbestpeptHit.put(profname, new ArrayList<PeptideHit>());
				}
				ProfbestpeptHit.get(profname).add(tpph);
			}
		}
		Set<ECrule> genomerules = getGenomeRulesFromXML();
		Map<String,List<PredwithProb>> EC_enzymes;
		try{
			EC_enzymes = new Hashtable<String, List<PredwithProb>>();
			Iterator<ECrule> tprit = genomerules.iterator();
			while(tprit.hasNext()){
				ECrule rule = tprit.next();
				// Copies the rule's ECs and removes those already predicted; a rule whose ECs were
				// all predicted is skipped.
				Set<String> ECs_needing_candidates = new HashSet<String>(rule.getECs());
				ECs_needing_candidates.removeAll(ECs_OK);
				if(!ECs_needing_candidates.isEmpty()){
					List<List<PeptideHit>> considered_pepthits = new ArrayList<List<PeptideHit>>();
					HashSet<String> profstofound = rule.getRepresentativeProfilesNames();
					Iterator<String> tppit = profstofound.iterator();
					while(tppit.hasNext()){
						String tpprofname = tppit.next();
						// Profiles without hits are left out of the combination lists instead of
						// disqualifying the rule.
						if(ProfbestpeptHit.containsKey(tpprofname)){
							List<PeptideHit> best_prof_pepthits = ProfbestpeptHit.get(tpprofname);
							List<PeptideHit> best_prof_pepthits_subset = new ArrayList<PeptideHit>();
							for(int i=0;i<Math.min(best_prof_pepthits.size(),5);i++)
								best_prof_pepthits_subset.add(best_prof_pepthits.get(i));
							considered_pepthits.add(best_prof_pepthits_subset);
						}
					}
					if(considered_pepthits.size()>0){
						Collection<Collection<PeptideHit>> possible_enzyme_assembly = 
								findAllCombinations(considered_pepthits);
						float proba;
						String enzymeStr;
						HashSet<String> tpprofstofound;
						for(Collection<PeptideHit> enzyme : possible_enzyme_assembly){
							proba=1f;
							// A fresh copy for each combination, so the rule's own profile set is
							// not changed while coverage is checked.
							tpprofstofound = new HashSet<String>(profstofound);
							for(PeptideHit tpph : enzyme){
								proba*=tpph.probability;
								tpprofstofound.removeAll(tpph.getProfiles());
							}
							// A combination that leaves any profile uncovered gets probability 0
							// and a (missing domain) label. For example, a rule needing P1 and P2
							// with hits only for P1 yields entries such as seqA (missing domain)
							// at 0.
							if(!tpprofstofound.isEmpty())
								proba = 0f;
							enzymeStr = "";
							for(PeptideHit tpph : enzyme){
								enzymeStr += " #AND# "+tpph.seq_name.replaceAll("\\t"," ");
							}
							if(!tpprofstofound.isEmpty())
								enzymeStr += " (missing domain)";

							// Removes the leading ' #AND# ' separator.
							enzymeStr = enzymeStr.substring(7);
							List<PredwithProb> enzymes;
							for(String EC : ECs_needing_candidates){
								enzymes = EC_enzymes.get(EC);
								if(enzymes == null){
									enzymes = new ArrayList<PredwithProb>();
									EC_enzymes.put(EC, enzymes);
								}
								enzymes.add(new PredwithProb(enzymeStr,proba));
							}
						}
					}
				}
			}
			BufferedWriter enzymesFoundf = new BufferedWriter(new FileWriter(outputdir+File.separatorChar+"paj_"+runname+"_genomeCandidateEnzymes.txt"));
			List<String> foundECs = new ArrayList<String>(EC_enzymes.keySet());
			Collections.sort(foundECs);
			for(String EC : foundECs){
				List<PredwithProb> enzymes = EC_enzymes.get(EC);
				Collections.sort(enzymes);
				for(PredwithProb pwp : enzymes){
					enzymesFoundf.write(EC+"\t"+pwp.predValue+"\t"+probadf.format(pwp.probability)+"\n");
				}
			}
			enzymesFoundf.flush();
			enzymesFoundf.close();
		}
		catch(IOException ioe){
			ioe.printStackTrace();
		}
	}

	/**
	 * Enumerates the tuples from ListCombinationGenerator, one element per inner list, and keeps
	 * only the minimal ones by inclusion. A tuple is dropped when a smaller kept set is contained
	 * in it, and kept sets of the same or larger size that contain all of it are replaced by it.
	 */
	public static Collection<Collection<PeptideHit>> findAllCombinations(List<List<PeptideHit>> ll){
		ListCombinationGenerator<PeptideHit> lcg = new ListCombinationGenerator<PeptideHit>(ll);
		// enumerate the values, keeping only the minimal combinations
		Collection<Collection<PeptideHit>> retained_combinations = new HashSet<Collection<PeptideHit>>();
		while(lcg.hasMoreCombinations())
		{
			List<PeptideHit> currentTupel = lcg.getNextCombination();
			boolean mustadd = true;
			Set<Collection<PeptideHit>> todel = new HashSet<Collection<PeptideHit>>();
			for(Collection<PeptideHit> tps : retained_combinations){
				// Example: with {a,b} kept and {a} arriving, {a,b} contains a and is not smaller,
				// so {a} replaces it. A later {a,c} finds the smaller {a} inside it and is
				// dropped.
				if(tps.size() >= currentTupel.size()){
					if(tps.containsAll(currentTupel)){
						todel.add(tps);
					}
				}
				else{
					if(currentTupel.containsAll(tps)){
						mustadd = false;
						break;
					}
				}						
			}
			// Replaced sets are removed only when the new tuple is added. If a smaller subset was
			// found first, the loop broke and the retained sets stay as they were.
			if(mustadd){
				for(Collection<PeptideHit> tps : todel){
					retained_combinations.remove(tps);
				}
				retained_combinations.add(currentTupel);
			}
		}
		// The result is a HashSet, so the order of the combinations is not defined.
		return retained_combinations;
	}

	/**
	 * Later steps rely on the order set here by ModuleHitBestComparator. It decides which hit
	 * comes first for each profile in rule hits and which of two overlapping hits is marked best
	 * in the hits table.
	 */
	private static List<SuperModuleHit> createSuperHitsFromHits(List<ModuleHitAnnot> hitsfounds)
	{
		List<SuperModuleHit> superhits;
		superhits = mergepartialhits(hitsfounds);
		Collections.sort(superhits, new ModuleHitBestComparator());
		if(verbose){
			System.out.println(superhits.size()+" Superhits");
			Iterator<SuperModuleHit> tptpit = superhits.iterator();
			while(tptpit.hasNext())
			{
				SuperModuleHit tphit = tptpit.next();
				System.out.println(tphit.toString());
			}
		}
		return superhits;
	}

	/** Find for the same profile the most relevant match(es)
	 * (reconstruction of partial matches for a same profile)
	 * for each profiles:
	 * check each overlapping regions of the query to see if
	 * we don't have two separate ranges:
	 * taking a set of hits which are consecutive on query
	 * and vector to detect layered ranges. we would merge ranges together
	 * until it is not found anymore
	 */
	public static List<SuperModuleHit> mergepartialhits(List<ModuleHitAnnot> allhits)
	{
		// Hits are grouped by profile name, and merging happens only within a group.
		Hashtable<String,List<ModuleHitAnnot>> hitspyprof = new Hashtable<String,List<ModuleHitAnnot>>();
		Iterator<ModuleHitAnnot> tphitsit = allhits.iterator();
		while(tphitsit.hasNext())
		{
			ModuleHitAnnot tphit = tphitsit.next();
			String profname = tphit.profile.getName();
			if(!hitspyprof.containsKey(profname)){
				hitspyprof.put(profname, new ArrayList<ModuleHitAnnot>());
			}
			List<ModuleHitAnnot> profhits = hitspyprof.get(profname);
			profhits.add(tphit);
		}
		List<SuperModuleHit> suphits = new ArrayList<SuperModuleHit>();
		Enumeration<String> profenum = hitspyprof.keys();
		while(profenum.hasMoreElements()){
			String profname = profenum.nextElement();
			List<ModuleHitAnnot> profhits = hitspyprof.get(profname);
			Set<ModuleHitAnnot> suphitelems;
			// Decides only which hits may start a super hit. A hit already absorbed can still join
			// another hit's super hit, so one hit can appear in more than one.
			Set<ModuleHitAnnot> hitsnotconsideredyet = new HashSet<ModuleHitAnnot>();
			hitsnotconsideredyet.addAll(profhits);
			// Hits are sorted with ModuleHitIndexComparator. Each hit not yet absorbed starts a
			// super hit and is extended to both sides.
			Collections.sort(profhits, new ModuleHitIndexComparator());
			for(int i=0;i<profhits.size();i++){
				ModuleHitAnnot tpmh = profhits.get(i);
				if(hitsnotconsideredyet.contains(tpmh))
				{
					suphitelems = new HashSet<ModuleHitAnnot>();
					suphitelems.add(tpmh);
					int qstart = tpmh.qstart;
					int qend = tpmh.qend;
					int pstart = tpmh.pstart;
					int pend = tpmh.pend;
					for(int j=i-1;j>=0;j--){
						ModuleHitAnnot tpmhprec = profhits.get(j);
						//test of profile position and query positions
						if(tpmhprec.pend - SearchParametters.maxOverlapLength_Sameprof < pstart)
						{
							// An earlier hit joins when its profile end, minus the allowed
							// overlap, lies before the current profile start and it ends on the
							// query before the current query start. qstart then moves to that hit,
							// so further joins must lie before it. With an overlap of 10, an
							// anchor at query 100-200, profile 50-150 takes a hit at query 20-90,
							// profile 1-55, since 55-10 < 50 and 90 < 100.
							if(tpmhprec.qend < qstart){
								qstart = tpmhprec.qstart;
								pstart = Math.min(tpmhprec.pstart, pstart);
								suphitelems.add(tpmhprec);
							}
						}
					}
					for(int j=i+1;j<profhits.size();j++){
						ModuleHitAnnot tpmhsuiv = profhits.get(j);
						//test of profile position and query positions
						if(tpmhsuiv.pstart + SearchParametters.maxOverlapLength_Sameprof > pend)
						{
							// Mirror test to the right: the profile start plus the allowed overlap
							// must lie after the current profile end, and the query start after
							// the current query end.
							if(tpmhsuiv.qstart > qend){
								qend = tpmhsuiv.qend;
								pend = Math.max(tpmhsuiv.pend, pend);
								suphitelems.add(tpmhsuiv);
							}
						}
					}
					SuperModuleHit hittoadd = new SuperModuleHit(suphitelems);
					suphits.add(hittoadd);
					// Absorbed hits are removed so they do not start a super hit of their own.
					hitsnotconsideredyet.removeAll(suphitelems);
				}
			}
		}
		return suphits;
	}

	/**
	 * Goes from raw module hits to rule hits in one call: merging, best-first sorting and rule
	 * selection.
	 */
	private static List<RuleHit> annotateSeq(List<ModuleHitAnnot> hitsfounds)
	{
		List<SuperModuleHit> superhits = createSuperHitsFromHits(hitsfounds);
		return annotateSequence(superhits);
	}

	/** 
	 * Create annotations (this is where rules are used)
	 * @param superhits
	 * @return the kept rule hits, sorted by score
	 */
	private static List<RuleHit> annotateSequence(List<SuperModuleHit> superhits)
	{
		// Result list, sorted with RuleHitScoreComparator before it is returned. AnnotateSequences
		// relies on that order to break EC ties.
		List<RuleHit> keptruleshits = new Vector<RuleHit>();

		if(!SearchParametters.reportOnlyBestNonOverlappingHits)
		{
			//we retain every possible rule hit
			HashSet<ECrule> possiblerules = new HashSet<ECrule>();
			Iterator<SuperModuleHit> hitsit = superhits.iterator();
			SuperModuleHit tphit;
			while(hitsit.hasNext()){
				tphit = hitsit.next();
				// Candidate rules are the main rules of representative profiles. A
				// non-representative hit can still join a rule hit but never proposes one.
				if(tphit.profile.isRepresentativeProfile())
					possiblerules.add(tphit.profile.getMainRule());
			}
			Iterator<ECrule> tprit = possiblerules.iterator();
			ECrule curentrule;
			Set<SuperModuleHit> kepthits;
			HashSet<String> keptprofs;
			Iterator<SuperModuleHit> tphitit;
			RuleHit rh;
			while(tprit.hasNext())
			{
				curentrule = tprit.next();
				kepthits = new HashSet<SuperModuleHit>();
				keptprofs = new HashSet<String>();
				tphitit = superhits.iterator();
				while(tphitit.hasNext()){
					tphit = tphitit.next();
					// One hit per profile: the first in best-first order wins, so each rule hit
					// holds the best-ranked hit for each of its profiles.
					if(curentrule.containsProf(tphit.profile.getName()) && !keptprofs.contains(tphit.profile.getName()))
					{
						kepthits.add(tphit);
						keptprofs.add(tphit.profile.getName());
					}
				}
				if(!kepthits.isEmpty()){
					rh = new RuleHit(kepthits, curentrule);
					keptruleshits.add(rh);
				}
			}
		}
		else{
			//we retain first the strongest annotation and then the following strongest ones
			//that don't overlap, then we look again for other possible rules on the remaining hits
			HashSet<ECrule> possiblerules = new HashSet<ECrule>();
			Iterator<SuperModuleHit> hitsit = superhits.iterator();
			SuperModuleHit tphit;
			while(hitsit.hasNext()){
				tphit = hitsit.next();
				if(tphit.profile.isRepresentativeProfile())
					possiblerules.add(tphit.profile.getMainRule());
			}
			// A working copy that shrinks each round; the caller's list is not changed.
			List<SuperModuleHit> superhits2 = new ArrayList<SuperModuleHit>();
			superhits2.addAll(superhits);
			boolean cancontinue = true;

			// Each round builds one rule hit per candidate rule from the remaining hits, keeps the
			// best non-overlapping ones, and removes their hits and everything overlapping them.
			// The list shrinks in every round that keeps something, so the loop ends.
			while(cancontinue){
				List<RuleHit> maxrulehits = new ArrayList<RuleHit>();
				Iterator<ECrule> tprit = possiblerules.iterator();
				ECrule curentrule;
				Set<SuperModuleHit> rhits;
				HashSet<String> keptprofs;
				Iterator<SuperModuleHit> tphitit;
				RuleHit rh;
				while(tprit.hasNext())
				{
					curentrule = tprit.next();
					rhits = new HashSet<SuperModuleHit>();
					keptprofs = new HashSet<String>();
					tphitit = superhits2.iterator();
					while(tphitit.hasNext()){
						tphit = tphitit.next();
						if(curentrule.containsProf(tphit.profile.getName()) && !keptprofs.contains(tphit.profile.getName()))
						{
							rhits.add(tphit);
							keptprofs.add(tphit.profile.getName());
						}
					}
					if(!rhits.isEmpty()){
						rh = new RuleHit(rhits, curentrule);
						maxrulehits.add(rh);
					}
				}
				Collections.sort(maxrulehits, new RuleHitProbaComparator());
				if(verbose){
					System.out.println(maxrulehits.size()+" Ruleshits");
					Iterator<RuleHit> tptpit = maxrulehits.iterator();
					while(tptpit.hasNext())
					{
						RuleHit tprh = tptpit.next();
						System.out.println(tprh.toString());
					}
				}

				List<RuleHit> keptrulehits = new ArrayList<RuleHit>();
				Iterator<RuleHit> trhit1 = maxrulehits.iterator();
				while(trhit1.hasNext())
				{
					RuleHit trh = trhit1.next();
					boolean chevauch = false;
					Iterator<RuleHit> trhit2 = keptrulehits.iterator();
					RuleHit trh2;
					while(trhit2.hasNext())
					{
						trh2 = trhit2.next();
						// A rule hit is rejected only when it overlaps a kept one of strictly
						// higher probability, so two overlapping rule hits of equal probability
						// are both kept.
						if(trh.getProbability() < trh2.getProbability())
						{
							if(trh.overlap(trh2)){
								chevauch = true;
								break;
							}
						}
					}
					if(!chevauch) 
						keptrulehits.add(trh);
				}

				keptruleshits.addAll(keptrulehits);
				HashSet<SuperModuleHit> hitskept = new HashSet<SuperModuleHit>();
				Iterator<RuleHit> tpit = keptrulehits.iterator();
				while(tpit.hasNext())
				{
					RuleHit tprh2 = tpit.next();
					// Both the representative and the optional hits of kept rule hits are taken
					// out of the pool.
					hitskept.addAll(tprh2.getRepresentativeHits());
					hitskept.addAll(tprh2.getOptionalHits());
				}
				
				superhits2.removeAll(hitskept);

				//we also drop the remaining hits which overlap with the retained ones
				HashSet<SuperModuleHit> hitstodel = new HashSet<SuperModuleHit>();
				// Remaining hits that overlap any kept hit are discarded too, so later rounds only
				// work on free regions of the sequence.
				Iterator<SuperModuleHit> tpit1 = superhits2.iterator();
				SuperModuleHit tpsmh;
				hits: while(tpit1.hasNext())
				{
					tpsmh = tpit1.next();
					Iterator<SuperModuleHit> tpit2 = hitskept.iterator();
					while(tpit2.hasNext())
					{
						if(tpsmh.overlap(tpit2.next()) )
						{
							hitstodel.add(tpsmh);
							continue hits;
						}
					}
				}
				superhits2.removeAll(hitstodel);

				cancontinue = false;
				// Another round runs only when hits remain, this round kept something, and a
				// representative profile is still among the remaining hits. A rule whose hits are
				// gone simply produces no rule hit.
				if(!superhits2.isEmpty() && !hitskept.isEmpty())
				{
					Iterator<SuperModuleHit> hitsit2 = superhits2.iterator();
					while(hitsit2.hasNext())
					{
						SuperModuleHit tphit2 = hitsit2.next();
						if(tphit2.profile.isRepresentativeProfile())
						{
							cancontinue = true;
							break;
						}
					}
				}
			}
		}
		Collections.sort(keptruleshits, new RuleHitScoreComparator());
		if(verbose){
			System.out.println("All kept rules hits:");
			for(int i=0;i<keptruleshits.size();i++){
				RuleHit tprh = keptruleshits.get(i);
				System.out.println("rulehit: "+tprh.getRule().printECs()+" "+tprh.getSeqInfBound()+" "+tprh.getSeqSupBound()+" "+tprh.getProbability());
			}
		}
		return keptruleshits;
	}

	/**
	 * Returns two tables in an Object array: EC number to the product of the probabilities of kept
	 * super hits whose main rule lists it, and profile name to its best super hit probability.
	 * With the overlap filter on, a hit is kept only when it overlaps no hit kept before it.
	 */
	private static Object[] annotateSequence_old(List<SuperModuleHit> superhits)
	{
		List<SuperModuleHit> kepthits = new ArrayList<SuperModuleHit>();

		if(SearchParametters.reportOnlyBestNonOverlappingHits)
		{
			Iterator<SuperModuleHit> tphitit = superhits.iterator();
			while(tphitit.hasNext()){
				SuperModuleHit tphit = tphitit.next();
				boolean chevauch = false;
				Iterator<SuperModuleHit> tphit2 = kepthits.iterator();
				while(tphit2.hasNext()){ 
					if(tphit.overlap(tphit2.next()))
					{
						chevauch = true;
						break;
					}
				}
				if(!chevauch) 
					kepthits.add(tphit);
			}
		}
		else
			kepthits = superhits;
		if(verbose){
			System.out.println("All kept hits:");
			for(int i=0;i<kepthits.size();i++){
				SuperModuleHit tpsh = kepthits.get(i);
				System.out.println(tpsh.profile.getName()+" "+tpsh.profile.getMainRule().printECs()+
						" "+tpsh.qstart+" "+tpsh.qend);
			}
		}

		Hashtable<String, Float> ProfProbs = new Hashtable<String, Float>();
		Hashtable<String, Float> EcsProbs = new Hashtable<String, Float>();
		Iterator<SuperModuleHit> tpit = kepthits.iterator();
		while(tpit.hasNext()){
			SuperModuleHit tpsh = tpit.next();
			float proba = (float)tpsh.getProbability();
			String tpprof = tpsh.profile.getName();
			if(!ProfProbs.containsKey(tpprof))
				ProfProbs.put(tpprof, proba);
			else
				ProfProbs.put(tpprof, Math.max(ProfProbs.get(tpprof), proba));
			Iterator<String> tpit2 = tpsh.profile.getMainRule().getECs().iterator();
			while(tpit2.hasNext()){
				String tpEC = tpit2.next();
				if(!EcsProbs.containsKey(tpEC))
					EcsProbs.put(tpEC, 1f);
				// The value is a product, so two hits for one EC at 0.9 and 0.5 give 0.45.
				EcsProbs.put(tpEC, EcsProbs.get(tpEC)*proba);
			}
		}

		HashSet<ECrule> possiblerules = new HashSet<ECrule>();
		Iterator<SuperModuleHit> hitsit = kepthits.iterator();
		SuperModuleHit tphit;
		while(hitsit.hasNext()){
			tphit = hitsit.next();
			if(tphit.profile.isRepresentativeProfile())
				possiblerules.add(tphit.profile.getMainRule());
		}
		List<RuleHit> maxrulehits = new ArrayList<RuleHit>();
		Iterator<ECrule> tprit = possiblerules.iterator();
		ECrule curentrule;
		Set<SuperModuleHit> rhits;
		HashSet<String> keptprofs;
		Iterator<SuperModuleHit> tphitit;
		RuleHit rh;
		while(tprit.hasNext())
		{
			curentrule = tprit.next();
			rhits = new HashSet<SuperModuleHit>();
			keptprofs = new HashSet<String>();
			tphitit = kepthits.iterator();
			while(tphitit.hasNext()){
				tphit = tphitit.next();
				if(curentrule.containsProf(tphit.profile.getName()) && !keptprofs.contains(tphit.profile.getName()))
				{
					rhits.add(tphit);
					keptprofs.add(tphit.profile.getName());
				}
			}
			if(!rhits.isEmpty()){
				rh = new RuleHit(rhits, curentrule);
				maxrulehits.add(rh);
			}
		}

		Object[] retobj = new Object[2];
		retobj[0] = EcsProbs;
		retobj[1] = ProfProbs;
		return retobj;
	}

	/**
	 * Greedy selection in score order: a rule hit is kept when it overlaps none already kept.
	 * Every rule hit that a kept one can be a child of is then added, and the result is printed in
	 * sequence position order.
	 */
	private static Vector<RuleHit> keepBestRuleHits(List<RuleHit> ruleshits)
	{
		Vector<RuleHit> resvect = new Vector<RuleHit>();
		Vector<RuleHit> allkeptruleshits = new Vector<RuleHit>();
		Collections.sort(ruleshits, new RuleHitScoreComparator());
		RuleHit tprh1;
		Iterator<RuleHit> tpit;
		boolean overlap;
		for(int i=0;i<ruleshits.size();i++)
		{
			tprh1 = ruleshits.get(i);
			overlap = false;
			tpit = allkeptruleshits.iterator();
			while(tpit.hasNext())
			{
				if(tpit.next().overlap(tprh1))
				{
					overlap = true;
					break;
				}
			}
			if(!overlap)
				allkeptruleshits.add(tprh1);
		}

		//find for each kept rule hit the rule hits it can be a child of
		tpit = allkeptruleshits.iterator();
		HashSet<RuleHit> parentstoadd = new HashSet<RuleHit>();
		RuleHit tprh2;
		Iterator<RuleHit> tpit2;
		RuleHit tprh3;
		while(tpit.hasNext())
		{
			tprh2 = tpit.next();
			tpit2 = ruleshits.iterator();
			while(tpit2.hasNext())
			{
				tprh3 = tpit2.next();
				// Parents come from the full list, including rule hits rejected for overlap.
				if(tprh2.canBeChildOf(tprh3))
				{
					parentstoadd.add(tprh3);
				}
			}
		}
		allkeptruleshits.addAll(parentstoadd);

		Collections.sort(allkeptruleshits, new RulesHitSeqIndexComparator());
		System.out.println("All kept rules hits before filters:");
		for(int i=0;i<allkeptruleshits.size();i++){
			RuleHit tprh = allkeptruleshits.get(i);
			System.out.println(tprh.getRule().printECs()+" "+tprh.getSeqInfBound()+" "+tprh.getSeqSupBound());
		}

		tpit = allkeptruleshits.iterator();
		while(tpit.hasNext())
		{
			RuleHit hit = tpit.next();
		}
		return resvect;
	}

	private static Vector<RuleHit> keepBestRuleHits_withcliques(List<RuleHit> ruleshits)
	{
		Vector<RuleHit> resvect = new Vector<RuleHit>();
		Collection<RuleHit> allruleshits = new HashSet<RuleHit>();
		allruleshits.addAll(ruleshits);

		// A symmetric map from each rule hit to the rule hits overlapping it, filled by testing
		// each pair once.
		Hashtable<RuleHit,HashSet<RuleHit>> overlappinghits = new Hashtable<RuleHit,HashSet<RuleHit>>();

		for(int i=0;i<ruleshits.size();i++){
			RuleHit tprh1 = ruleshits.get(i);
			HashSet<RuleHit> overlaphits = new HashSet<RuleHit>();
			for(int j=i+1;j<ruleshits.size();j++){
				RuleHit tprh2 = ruleshits.get(j);
				if(tprh1.overlap(tprh2)){
					overlaphits.add(tprh2);
					if(!overlappinghits.containsKey(tprh2)){
						overlappinghits.put(tprh2, new HashSet<RuleHit>());
					}
					overlappinghits.get(tprh2).add(tprh1);
				}
			}
			if(!overlappinghits.containsKey(tprh1)){
				overlappinghits.put(tprh1, overlaphits);
			}
			else{
				overlappinghits.get(tprh1).addAll(overlaphits);
			}
		}
		RuleHit tprh;
		Enumeration<RuleHit> tpenum = overlappinghits.keys();
		while(tpenum.hasMoreElements()){
			tprh = tpenum.nextElement();
			// Hits removed earlier in this loop are skipped, both as keys and as neighbours.
			if(ruleshits.contains(tprh)){
				HashSet<RuleHit> chevauchrules = overlappinghits.get(tprh);
				if(!chevauchrules.isEmpty()){
					ArrayList<RuleHit> chevruleskeep = new ArrayList<RuleHit>();
					Iterator<RuleHit> tpit2 = chevauchrules.iterator();
					while(tpit2.hasNext()){
						RuleHit tprh2 =tpit2.next();
						if(ruleshits.contains(tprh2)){
							chevruleskeep.add(tprh2);
						}
					}
					if(!chevruleskeep.isEmpty()){
						// Finds the maximal sets of mutually non-overlapping neighbours. The
						// neighbours are all removed except members of cliques for which
						// ruleannot.compareTo returns a negative value.
						Collection<Set<RuleHit>> allsubannot = getMaximalCliques(chevruleskeep);
						//we consider also the annotation with the best hit
						HashSet<RuleHit> tphs = new HashSet<RuleHit>();
						tphs.add(tprh);
						Annotation ruleannot = new Annotation(tphs);
						//overlapping rule hits are removed unless they belong to a better sub annotation
						HashSet<RuleHit> rulestodel = new HashSet<RuleHit>();
						rulestodel.addAll(chevruleskeep);
						Iterator<Set<RuleHit>> tpit = allsubannot.iterator();
						while(tpit.hasNext()){
							Set<RuleHit> tpannotrule = tpit.next();
							if(ruleannot.compareTo(new Annotation(tpannotrule)) < 0)
							{
								rulestodel.removeAll(tpannotrule);
							}
						}
						ruleshits.removeAll(rulestodel);
					}
				}
			}
		}

		// The remaining hits are then cut into pools by sequence position: a hit starting after
		// the largest end seen so far closes the current pool. For example, 1-50, 40-90 and
		// 100-150 give pools {1-50, 40-90} and {100-150}.
		Collections.sort(ruleshits, new RulesHitSeqIndexComparator());

		//we create pool sets of overlapping hits
		int endprecmax = 0;
		List<RuleHit> ruleshitspool = new ArrayList<RuleHit>();
		RuleHit tprh2;
		Iterator<RuleHit> tpit;
		for(int i=0;i<ruleshits.size();i++)
		{
			tprh = ruleshits.get(i);
			if(tprh.getSeqInfBound() > endprecmax && !ruleshitspool.isEmpty())
			{
				// Each pool is resolved by getAnnotation. Rule hits that a chosen one can be a
				// child of are then added from the original list.
				Set<RuleHit> bestruleshits = getAnnotation(ruleshitspool);
				Collection<RuleHit> allkeptruleshits = new HashSet<RuleHit>();
				allkeptruleshits.addAll(bestruleshits);
				tpit = bestruleshits.iterator();
				while(tpit.hasNext())
				{
					tprh2 = tpit.next();
					Iterator<RuleHit> tpit2 = allruleshits.iterator();
					while(tpit2.hasNext()){
						RuleHit tprh3 = tpit2.next();
						if(tprh2.canBeChildOf(tprh3))
						{
							allkeptruleshits.add(tprh3);
						}
					}
				}

				tpit = allkeptruleshits.iterator();
				while(tpit.hasNext())
				{
					RuleHit hit = tpit.next();
				}
				ruleshitspool = new ArrayList<RuleHit>();
			}
			if(tprh.getSeqSupBound() > endprecmax)
				endprecmax = tprh.getSeqSupBound();
			ruleshitspool.add(tprh);
		}
		//and we treat the last overlapping pools
		if(!ruleshitspool.isEmpty())
		{
			Set<RuleHit> bestruleshits = getAnnotation(ruleshitspool);
			Collection<RuleHit> allkeptruleshits = new HashSet<RuleHit>();
			allkeptruleshits.addAll(bestruleshits);
			tpit = bestruleshits.iterator();
			while(tpit.hasNext())
			{
				tprh2 = tpit.next();
				Iterator<RuleHit> tpit2 = allruleshits.iterator();
				while(tpit2.hasNext()){
					RuleHit tprh3 = tpit2.next();
					if(tprh2.canBeChildOf(tprh3))
					{
						allkeptruleshits.add(tprh3);
					}
				}
			}
			tpit = allkeptruleshits.iterator();
			while(tpit.hasNext())
			{
				RuleHit hit = tpit.next();
			}
		}
		return resvect;
	}

	private static Set<RuleHit> getAnnotation(List<RuleHit> ruleshitspool)
	{
		// Each maximal clique of the non-overlap graph is one way to annotate the pool with
		// compatible rule hits. The first Annotation in natural order is taken as best, and the
		// pool hits it contains are returned.
		Collection<Set<RuleHit>> allposrhpools = getMaximalCliques(ruleshitspool);
		List<Annotation> allposannot = new ArrayList<Annotation>();
		Iterator<Set<RuleHit>> tpit = allposrhpools.iterator();
		while(tpit.hasNext()){
			allposannot.add(new Annotation(tpit.next()));
		}
		Collections.sort(allposannot);
		Annotation bestannot = allposannot.get(0);
		Set<RuleHit> finalhits = new HashSet<RuleHit>();
		if(bestannot != null)
		{
			Iterator<RuleHit> tpit2 = ruleshitspool.iterator();
			while(tpit2.hasNext())
			{
				RuleHit tprh = tpit2.next();
				if(bestannot.contains(tprh))
					finalhits.add(tprh);
			}
		}
		return finalhits;
	}

	/**
	 * Edges join rule hits that do not overlap, so each maximal clique is a set of pairwise
	 * compatible hits that no other hit can extend. If A overlaps B and C overlaps neither, the
	 * cliques are {A, C} and {B, C}. Bron–Kerbosch enumeration is exponential in the worst case.
	 */
	private static Collection<Set<RuleHit>> getMaximalCliques(List<RuleHit> hits)
	{
		UndirectedGraph<RuleHit, DefaultEdge> graph;
		graph = new SimpleGraph<RuleHit, DefaultEdge>(DefaultEdge.class);

		Iterator<RuleHit> tpit = hits.iterator();
		while(tpit.hasNext()){
			graph.addVertex(tpit.next());
		}
		RuleHit hit1,hit2;
		for(int i=0;i<hits.size();i++){
			hit1 = hits.get(i);
			for(int j=i+1;j<hits.size();j++){
				hit2 = hits.get(j);
				if(!hit1.overlap(hit2))
				{
					graph.addEdge(hit1, hit2);
				}
			}
		}
		BronKerboschCliqueFinder<RuleHit,DefaultEdge> cliquefinder = new BronKerboschCliqueFinder<RuleHit,DefaultEdge>(graph);
		Collection<Set<RuleHit>> cliques = cliquefinder.getAllMaximalCliques();
		return cliques;
	}

	/**
	 * Alternative merge. For each profile it repeatedly takes the best clique of mergeable hits
	 * from getBestSuperHitComponents, turns it into a super hit and removes its hits from the
	 * list.
	 */
	public static List<SuperModuleHit> mergepartialhits_byclique(List<ModuleHitAnnot> allhits)
	{
		Hashtable<String,List<ModuleHitAnnot>> hitspyprof = new Hashtable<String,List<ModuleHitAnnot>>();
		Iterator<ModuleHitAnnot> tphitsit = allhits.iterator();
		while(tphitsit.hasNext())
		{
			ModuleHitAnnot tphit = tphitsit.next();
			String profname = tphit.profile.getName();
			if(!hitspyprof.containsKey(profname)){
				hitspyprof.put(profname, new ArrayList<ModuleHitAnnot>());
			}
			List<ModuleHitAnnot> profhits = hitspyprof.get(profname);
			profhits.add(tphit);
		}
		List<SuperModuleHit> suphits = new ArrayList<SuperModuleHit>();
		Enumeration<String> profenum = hitspyprof.keys();
		while(profenum.hasMoreElements()){
			String profname = profenum.nextElement();
			List<ModuleHitAnnot> profhits = hitspyprof.get(profname);

			while(!profhits.isEmpty()){
				Set<ModuleHitAnnot> suphitelems = getBestSuperHitComponents(profhits);
				SuperModuleHit hittoadd = new SuperModuleHit(suphitelems);
				suphits.add(hittoadd);
				profhits.removeAll(suphitelems);
			}
		}
		return suphits;
	}

	/**
	 * @param hits
	 * @return a subSet of partial hits of the same profile corresponding to the most probable superhit
	 */
	private static Set<ModuleHitAnnot> getBestSuperHitComponents(List<ModuleHitAnnot> hits)
	{
		// Edges join hits that canBeMergedWith reports as compatible, so each maximal clique is a
		// candidate set of parts of one profile match.
		UndirectedGraph<ModuleHitAnnot, DefaultEdge> graph;
		graph = new SimpleGraph<ModuleHitAnnot, DefaultEdge>(DefaultEdge.class);
		Iterator<ModuleHitAnnot> tpit = hits.iterator();
		while(tpit.hasNext()){
			graph.addVertex(tpit.next());
		}
		ModuleHitAnnot mod1,mod2;
		for(int i=0;i<hits.size();i++){
			mod1 = hits.get(i);
			for(int j=i+1;j<hits.size();j++){
				mod2 = hits.get(j);
				if(mod1.canBeMergedWith(mod2))
				{
					graph.addEdge(mod1, mod2);
				}
			}
		}

		BronKerboschCliqueFinder<ModuleHitAnnot,DefaultEdge> cliquefinder = new BronKerboschCliqueFinder<ModuleHitAnnot,DefaultEdge>(graph);
		Collection<Set<ModuleHitAnnot>> cliques = cliquefinder.getAllMaximalCliques();
		double maxmedscore = 0.;
		int minmaxcliquesize = Integer.MAX_VALUE;
		Set<ModuleHitAnnot> bestclique = new HashSet<ModuleHitAnnot>();
		
		for(Set<ModuleHitAnnot> clique : cliques){
			double cliquescore = 0.;
			int cliqueboundinf = Integer.MAX_VALUE;
			int cliqueboundsup = 0;
			for(ModuleHitAnnot mod : clique){
				cliquescore += mod.bitscore;
				if(mod.qstart < cliqueboundinf)
					cliqueboundinf = mod.qstart;
				if(mod.qend > cliqueboundsup)
					cliqueboundsup = mod.qend;
			}
			// The score is the summed bit score per residue of the query span covered: bit scores
			// 40 and 60 over query 1-100 give 100 / 100 = 1.0. Ties go to the smaller clique, and
			// a clique must score above 0 to be chosen.
			double cliquemedscore = cliquescore / ((double)cliqueboundsup - cliqueboundinf + 1.);
			if(maxmedscore < cliquemedscore){
				maxmedscore = cliquemedscore;
				minmaxcliquesize = clique.size();
				bestclique = clique;
			}
			else if(maxmedscore == cliquemedscore && minmaxcliquesize > clique.size()){
				minmaxcliquesize = clique.size();
				bestclique = clique;
			}
		}
		return bestclique;
	}

	/**
	 * Among maximal sets of pairwise non-overlapping super hits, returns the one with the highest
	 * summed bit score, or the smaller one on a tie. {A 50, B 30} and {C 80} both sum to 80, so
	 * {C} wins.
	 */
	private static Set<SuperModuleHit> getbestshcliqueMaxScore(List<SuperModuleHit> possiblemods)
	{
		UndirectedGraph<SuperModuleHit, DefaultEdge> graph;
		graph = new SimpleGraph<SuperModuleHit, DefaultEdge>(DefaultEdge.class);
		Iterator<SuperModuleHit> tpit = possiblemods.iterator();
		while(tpit.hasNext()){
			graph.addVertex(tpit.next());
		}
		SuperModuleHit mod1,mod2;
		for(int i=0;i<possiblemods.size();i++){
			mod1 = possiblemods.get(i);
			for(int j=i+1;j<possiblemods.size();j++){
				mod2 = possiblemods.get(j);
				if(!mod1.overlap(mod2))
				{
					graph.addEdge(mod1, mod2);
				}
			}
		}

		BronKerboschCliqueFinder<SuperModuleHit,DefaultEdge> cliquefinder = new BronKerboschCliqueFinder<SuperModuleHit,DefaultEdge>(graph);
		Collection<Set<SuperModuleHit>> cliques = cliquefinder.getAllMaximalCliques();
		//best clique = highest summed bit score, smallest size in case of tie
		double maximuscore = 0.;
		int minmaxcliquesize = Integer.MAX_VALUE;
		Set<SuperModuleHit> bestclique = new HashSet<SuperModuleHit>();
		for(Set<SuperModuleHit> clique : cliques){
			double cliquescore = 0.;
			for(SuperModuleHit mod : clique){
				cliquescore += mod.bitscore;
			}
			if(maximuscore < cliquescore){
				maximuscore = cliquescore;
				minmaxcliquesize = clique.size();
				bestclique = clique;
			}
			else if(maximuscore == cliquescore && minmaxcliquesize > clique.size()){
				minmaxcliquesize = clique.size();
				bestclique = clique;
			}
		}
		return bestclique;
	}

	/**
	 * Finds the set of non overlapping hits with the highest summed bit score
	 * @param possiblemods
	 */
	private static Set<ModuleHitAnnot> getbestcliqueMaxScore(List<ModuleHitAnnot> possiblemods)
	{
		// Same selection as getbestshcliqueMaxScore, applied to single module hits.
		UndirectedGraph<ModuleHitAnnot, DefaultEdge> graph;
		graph = new SimpleGraph<ModuleHitAnnot, DefaultEdge>(DefaultEdge.class);
		Iterator<ModuleHitAnnot> tpit = possiblemods.iterator();
		while(tpit.hasNext()){
			graph.addVertex(tpit.next());
		}
		ModuleHitAnnot mod1,mod2;
		for(int i=0;i<possiblemods.size();i++){
			mod1 = possiblemods.get(i);
			for(int j=i+1;j<possiblemods.size();j++){
				mod2 = possiblemods.get(j);
				if(!mod1.overlap(mod2))
				{
					graph.addEdge(mod1, mod2);
				}
			}
		}

		BronKerboschCliqueFinder<ModuleHitAnnot,DefaultEdge> cliquefinder = new BronKerboschCliqueFinder<ModuleHitAnnot,DefaultEdge>(graph);
		Collection<Set<ModuleHitAnnot>> cliques = cliquefinder.getAllMaximalCliques();
		//best clique = highest summed bit score, smallest size in case of tie
		double maximuscore = 0.;
		int minmaxcliquesize = Integer.MAX_VALUE;
		Set<ModuleHitAnnot> bestclique = new HashSet<ModuleHitAnnot>();
		for(Set<ModuleHitAnnot> clique : cliques){
			double cliquescore = 0.;
			for(ModuleHitAnnot mod : clique){
				cliquescore += mod.bitscore;
			}
			if(maximuscore < cliquescore){
				maximuscore = cliquescore;
				minmaxcliquesize = clique.size();
				bestclique = clique;
			}
			else if(maximuscore == cliquescore && minmaxcliquesize > clique.size()){
				minmaxcliquesize = clique.size();
				bestclique = clique;
			}
		}
		return bestclique;
	}

	/**First selection (criteria=rules hits scores)
	 * Left place for only one rule hit per rule
	 */
	private static void firstrulehitsSelection(List<RuleHit> rulehits)
	{
		// Groups rule hits by rule. In each group, sorted with RuleHitScoreComparator, the first
		// stays and the rest are removed from the caller's list, leaving one rule hit per rule.
		Hashtable<ECrule,List<RuleHit>> hitsbyrule = new Hashtable<ECrule,List<RuleHit>>();
		Iterator<RuleHit> tpit = rulehits.iterator();
		while(tpit.hasNext()){
			RuleHit tprh = tpit.next();
			if(!hitsbyrule.containsKey(tprh.getRule()))
				hitsbyrule.put(tprh.getRule(), new ArrayList<RuleHit>());
			hitsbyrule.get(tprh.getRule()).add(tprh);
		}
		Enumeration<List<RuleHit>> tpenum = hitsbyrule.elements();
		while(tpenum.hasMoreElements()){
			List<RuleHit> tprhits = tpenum.nextElement();
			Set<RuleHit> toremove = new HashSet<RuleHit>();
			Collections.sort(tprhits, new RuleHitScoreComparator());
			tprhits.remove(0);
			rulehits.removeAll(tprhits);
		}
	}
	
	/**
	 * Two passes per rule, both changing the caller's list. The first drops a rule hit when a
	 * later one in RuleHit2SizeComparator order lies within its sequence bounds, overlaps it and
	 * has a higher summed hit score. The second prints each group and keeps only its best clique
	 * of non-overlapping rule hits by summed score, the smaller one on a tie.
	 */
	private static void firstrulehitsSelection_withcliques(List<RuleHit> rulehits)
	{
		Hashtable<ECrule,List<RuleHit>> hitsbyrule = new Hashtable<ECrule,List<RuleHit>>();
		Iterator<RuleHit> tpit = rulehits.iterator();
		RuleHit tprh1, tprh2;
		int j;
		while(tpit.hasNext()){
			tprh1 = tpit.next();
			if(!hitsbyrule.containsKey(tprh1.getRule()))
				hitsbyrule.put(tprh1.getRule(), new ArrayList<RuleHit>());
			hitsbyrule.get(tprh1.getRule()).add(tprh1);
		}
		Enumeration<List<RuleHit>> tpenum = hitsbyrule.elements();
		while(tpenum.hasMoreElements()){
			List<RuleHit> tprhits = tpenum.nextElement();
			Collection<RuleHit> rhtodel = new HashSet<RuleHit>();
			Collections.sort(tprhits, new RuleHit2SizeComparator());
			j=0;
			while(j < tprhits.size()){
				tprh1 = tprhits.get(j);
				float tprh1score = tprh1.gethitsscoressum();
				boolean bestincludefound = false;
				for(int i=j+1;i<tprhits.size();i++){
					tprh2 = tprhits.get(i);
					if(tprh2.getSeqInfBound() >= tprh1.getSeqInfBound() && 
							tprh2.getSeqSupBound() <= tprh1.getSeqSupBound()){
						if(tprh1.overlap(tprh2)){
							if(tprh1score < tprh2.gethitsscoressum()){
								bestincludefound = true;
								break;
							}
						}
					}
				}
				if(bestincludefound){
					rhtodel.add(tprh1);
				}
				j++;
			}
			rulehits.removeAll(rhtodel);
			tprhits.removeAll(rhtodel);
		}
		Enumeration<ECrule> tpenum2 = hitsbyrule.keys();
		while(tpenum2.hasMoreElements()){
			ECrule rule = tpenum2.nextElement();
			List<RuleHit> tprhits = hitsbyrule.get(rule);
			System.out.println(rule.toString()+":");
			for(int i=0;i<tprhits.size();i++){
				System.out.println(tprhits.get(i).toString());
			}
			Collection<Set<RuleHit>> cliques = getMaximalCliques(tprhits);
			double bestscore = 0.;
			int minmaxcliquesize = Integer.MAX_VALUE;
			Set<RuleHit> bestclique = new HashSet<RuleHit>();
			for(Set<RuleHit> clique : cliques){
				double cliquescore = 0.;
				for(RuleHit rh : clique){
					cliquescore += rh.gethitsscoressum();
				}
				if(bestscore < cliquescore){
					bestscore = cliquescore;
					minmaxcliquesize = clique.size();
					bestclique = clique;
				}
				else if(bestscore == cliquescore && minmaxcliquesize > clique.size()){
					minmaxcliquesize = clique.size();
					bestclique = clique;
				}
			}
			tprhits.removeAll(bestclique);
			rulehits.removeAll(tprhits);
		}
	}

	/**
	 * Here we want to have, for position in the sequence, only the max hits.
	 * Our criteria is based on the score of each hits.
	 * @param allhits
	 */
	public static void suppressbadshitsFrom(List<SuperModuleHit> allhits)
	{
		// For each profile, hits sorted by position are cut into pools of chained overlaps; a hit
		// starting after the largest end so far opens a new pool. In each pool only the
		// best-scoring non-overlapping set stays, and the rest are removed from allhits itself.
		Hashtable<String,List<SuperModuleHit>> hitsbyprof = new Hashtable<String,List<SuperModuleHit>>();
		SuperModuleHit tphit;

		Iterator<SuperModuleHit> hitsit = allhits.iterator();
		while(hitsit.hasNext())
		{
			tphit = hitsit.next();
			if(!hitsbyprof.containsKey(tphit.profile.getName())){
				hitsbyprof.put(tphit.profile.getName(), new ArrayList<SuperModuleHit>());
			}
			List<SuperModuleHit> profhits = hitsbyprof.get(tphit.profile.getName());
			profhits.add(tphit);
		}
		List<SuperModuleHit> hitforthisprof;
		Set<SuperModuleHit> bestclique;
		Enumeration<String> profenum = hitsbyprof.keys();
		while(profenum.hasMoreElements()){
			String profname = profenum.nextElement();
			hitforthisprof = hitsbyprof.get(profname);
			Collections.sort(hitforthisprof, new SuperModuleHitIndexComparator());
			int endprecmax = 0;
			ArrayList<SuperModuleHit> modspool = new ArrayList<SuperModuleHit>();
			for(int i=0;i<hitforthisprof.size();i++){
				SuperModuleHit tpmod = hitforthisprof.get(i);
				// For example, hits at 10-60, 50-120 and 130-200 form pools {10-60, 50-120} and
				// {130-200}, and each pool keeps its best clique by summed bit score.
				if(tpmod.qstart > endprecmax && !modspool.isEmpty())
				{
					bestclique = getbestshcliqueMaxScore(modspool);
					modspool.removeAll(bestclique);
					allhits.removeAll(modspool);
					modspool = new ArrayList<SuperModuleHit>();
				}
				if(tpmod.qend > endprecmax)
					endprecmax = tpmod.qend;
				modspool.add(tpmod);
			}
			if(!modspool.isEmpty()){
				bestclique = getbestshcliqueMaxScore(modspool);
				modspool.removeAll(bestclique);
				allhits.removeAll(modspool);
				modspool = null;
			}
		}
		hitsbyprof = null;
	}

	/**
	 * Here we want to have, for position in the sequence, only the max hits.
	 * Our criteria is based on the score of each hits.
	 * @param allhits
	 */
	public static void suppressbadhitsFrom(List<ModuleHitAnnot> allhits)
	{
		// Same pooling and pruning as suppressbadshitsFrom, applied to single module hits through
		// getbestcliqueMaxScore.
		Hashtable<String,List<ModuleHitAnnot>> hitsbyprof = new Hashtable<String,List<ModuleHitAnnot>>();
		ModuleHitAnnot tphit;

		Iterator<ModuleHitAnnot> hitsit = allhits.iterator();
		while(hitsit.hasNext())
		{
			tphit = hitsit.next();
			if(!hitsbyprof.containsKey(tphit.profile.getName())){
				hitsbyprof.put(tphit.profile.getName(), new ArrayList<ModuleHitAnnot>());
			}
			List<ModuleHitAnnot> profhits = hitsbyprof.get(tphit.profile.getName());
			profhits.add(tphit);
		}
		List<ModuleHitAnnot> hitforthisprof;
		Set<ModuleHitAnnot> bestclique;
		Enumeration<String> profenum = hitsbyprof.keys();
		while(profenum.hasMoreElements()){
			String profname = profenum.nextElement();
			hitforthisprof = hitsbyprof.get(profname);
			Collections.sort(hitforthisprof, new ModuleHitIndexComparator());
			int endprecmax = 0;
			ArrayList<ModuleHitAnnot> modspool = new ArrayList<ModuleHitAnnot>();
			for(int i=0;i<hitforthisprof.size();i++){
				ModuleHitAnnot tpmod = hitforthisprof.get(i);
				if(tpmod.qstart > endprecmax && !modspool.isEmpty())
				{
					bestclique = getbestcliqueMaxScore(modspool);
					modspool.removeAll(bestclique);
					allhits.removeAll(modspool);
					modspool = new ArrayList<ModuleHitAnnot>();
				}
				if(tpmod.qend > endprecmax)
					endprecmax = tpmod.qend;
				modspool.add(tpmod);
			}
			if(!modspool.isEmpty()){
				bestclique = getbestcliqueMaxScore(modspool);
				modspool.removeAll(bestclique);
				allhits.removeAll(modspool);
				modspool = null;
			}
		}
		hitsbyprof = null;
	}

	/** Get rules hits from the list of partial hits
	 * corresponding to the representative profiles
	 * of each enzymes modules profiles
	 * finds all possible rulehits but would only accept
	 * > one rule hit by module profile
	 * @param superhits
	 * @return
	 */
	private static List<RuleHit> getPossibleRulesHits(List<SuperModuleHit> superhits)
	{
		// For each rule proposed by a representative hit, every maximal set of hits that belong to
		// the rule, come from different profiles and do not overlap becomes one rule hit. With
		// rule profiles P and Q and non-overlapping hits p1, p2 and q1, the rule hits are {p1, q1}
		// and {p2, q1}.
		List<RuleHit> ruleshits = new ArrayList<RuleHit>();
		HashSet<ECrule> possiblerules = new HashSet<ECrule>();
		Iterator<SuperModuleHit> hitsit = superhits.iterator();
		SuperModuleHit tphit;
		while(hitsit.hasNext()){
			tphit = hitsit.next();
			if(tphit.profile.isRepresentativeProfile())
				possiblerules.add(tphit.profile.getMainRule());
		}
		Iterator<ECrule> rulesit = possiblerules.iterator();
		ECrule rule;
		List<SuperModuleHit> rulehits;
		while(rulesit.hasNext())
		{
			rule = rulesit.next();
			rulehits = new ArrayList<SuperModuleHit>();

			Iterator<SuperModuleHit> hitsit2 = superhits.iterator();
			while(hitsit2.hasNext()){
				tphit = hitsit2.next();
				if(rule.containsProf(tphit.profile.getName()))
					rulehits.add(tphit);
			}
			UndirectedGraph<SuperModuleHit, DefaultEdge> graph;
			graph = new SimpleGraph<SuperModuleHit, DefaultEdge>(DefaultEdge.class);
			Iterator<SuperModuleHit> tpit = rulehits.iterator();
			while(tpit.hasNext()){
				graph.addVertex(tpit.next());
			}
			SuperModuleHit hit1,hit2;
			for(int i=0;i<rulehits.size();i++){
				hit1 = rulehits.get(i);
				for(int j=i+1;j<rulehits.size();j++){
					hit2 = rulehits.get(j);
					// Two hits of the same profile get no edge, so a rule hit never holds both of
					// them.
					if(!hit1.profile.equals(hit2.profile) && !hit1.overlap(hit2))
					{
						graph.addEdge(hit1, hit2);
					}
				}
			}

			BronKerboschCliqueFinder<SuperModuleHit,DefaultEdge> cliquefinder = new BronKerboschCliqueFinder<SuperModuleHit,DefaultEdge>(graph);
			Collection<Set<SuperModuleHit>> cliques = cliquefinder.getAllMaximalCliques();
			for(Set<SuperModuleHit> clique : cliques){
				ruleshits.add(new RuleHit(clique, rule));
			}
		}
		return ruleshits;
	}

	/**
	 * read file profiles_infos.txt
	 * and associate profInfos objects to the AllPrInfos hashTable
	 */
	private static void readProfilesInfos(){
		// Reads profiles_infos.txt, whose whitespace-separated columns are: 0 the profile name, 1
		// and 2 passed through, 3 and 7 the MCC e-value and score, 11 to 14 the sure and potential
		// thresholds. Each row registers a profile with ProfInfos, together with catalytic
		// residues from CATAINF/<name>_catainfos.txt when that file exists.
		try
		{
			BufferedReader raf = new BufferedReader(new FileReader(priamdirpath+File.separator+"profiles_infos.txt"));
			String ligne;
			while((ligne=raf.readLine())!= null)
			{
				if(!ligne.isEmpty())
				{
					String[] tpsplit = ligne.split("\\s+");//0=>profname 1=>num of rule
					List<CatalyticResidue> cres = null;

					File crfile = new File(priamdirpath+File.separator+"CATAINF"+File.separatorChar+tpsplit[0]+"_catainfos.txt");
					if(crfile.exists())
					{
						cres = new ArrayList<CatalyticResidue>();
						BufferedReader crf = new BufferedReader(new FileReader(crfile));
						String crfligne;
						while((crfligne=crf.readLine())!= null)
						{
							if(!crfligne.isEmpty() && !crfligne.startsWith("//")){
								// A residue line holds a position, a colon and the residue text,
								// and lines starting with // are comments. Spaces, digits and
								// parentheses are stripped from the residue, so 57:S (2) gives
								// position 57 and S.
								String[] crinf = crfligne.split(":");
								int crpos = Integer.parseInt(crinf[0]);
								String crres = crinf[1].replaceAll("[\\s\\d\\)\\(]+","");  
								cres.add(new CatalyticResidue(crpos, crres));
							}
						}
						crf.close();
					}

					// Non-numeric thresholds fall back to -1 for e-values and Float.MAX_VALUE for
					// scores. A row with fewer columns throws ArrayIndexOutOfBoundsException,
					// which is not caught.
					double evalMCC = -1;
					try
					{
						evalMCC = Double.parseDouble(tpsplit[3]);
					}
					catch(NumberFormatException nfe)
					{
						evalMCC = -1;
					}

					float scoreMCC = Float.MAX_VALUE;
					try
					{
						scoreMCC = Float.parseFloat(tpsplit[7]);
					}
					catch(NumberFormatException nfe)
					{
						scoreMCC = Float.MAX_VALUE;
					}

					double evalsure = -1;
					try
					{
						evalsure = Double.parseDouble(tpsplit[11]);
					}
					catch(NumberFormatException nfe)
					{
						evalsure = -1;
					}
					float scoresure = Float.MAX_VALUE;
					try
					{
						scoresure = Float.parseFloat(tpsplit[12]);
					}
					catch(NumberFormatException nfe)
					{
						scoresure = Float.MAX_VALUE;
					}
					double evalpot = -1;
					try
					{
						evalpot = Double.parseDouble(tpsplit[13]);
					}
					catch(NumberFormatException nfe)
					{
						evalpot = -1;
					}
					float scorepot = Float.MAX_VALUE;
					try
					{
						scorepot = Float.parseFloat(tpsplit[14]);
					}
					catch(NumberFormatException nfe)
					{
						scorepot = Float.MAX_VALUE;
					}

					ProfInfos.addinfo(tpsplit[0],tpsplit[1], Integer.parseInt(tpsplit[2]),evalMCC, scoreMCC, evalsure, scoresure,
							evalpot, scorepot,cres, null);
				}
			}
			raf.close();
		}
		catch(IOException ioe)
		{
			System.out.println("Fatal Error. Can't read profiles' info file: "+ioe.getLocalizedMessage());
			System.exit(1);
		}
	}

	/**
	 * Builds the annotation rules from rules_infos.txt and links each representative profile in
	 * ProfInfos to its rule. It then writes all their ECs to the predictableECs file, the same
	 * path readAnnotationRulesXML writes to.
	 */
	private static void readAnnotationRulesInfos(){
		try
		{
			Set<ECrule> rules = new HashSet<ECrule>();
			BufferedReader raf = new BufferedReader(new FileReader(priamdirpath+File.separator+"rules_infos.txt"));
			String ligne;
			while((ligne=raf.readLine())!= null)
			{
				if(!ligne.isEmpty()){
					String[] elems = ligne.split("\\s+");
					// Columns 0-2 build the rule, and 3 and 7 are required thresholds. Unparsable
					// sure values default to -1 and Float.MAX_VALUE, and potential ones to 1 and
					// 0.
					ECrule rule = new ECrule(elems[0],elems[1],elems[2]);
					rule.setEvalueThreshold(Double.parseDouble(elems[3]));
					rule.setScoreThreshold(Float.parseFloat(elems[7]));
					try
					{
						double eval = Double.parseDouble(elems[11]);
						rule.setSureEvalueThreshold(eval);
					}
					catch(NumberFormatException nfe)
					{
						rule.setSureEvalueThreshold(-1);
					}
					try
					{
						float score = Float.parseFloat(elems[12]);
						rule.setSureScoreThreshold(score);
					}
					catch(NumberFormatException nfe)
					{
						rule.setSureScoreThreshold(Float.MAX_VALUE);
					}
					try
					{
						double eval = Double.parseDouble(elems[13]);
						rule.setPotentialEvalueThreshold(eval);
					}
					catch(NumberFormatException nfe)
					{
						rule.setPotentialEvalueThreshold(1);
					}
					try
					{
						float score = Float.parseFloat(elems[14]);
						rule.setPotentialScoreThreshold(score);
					}
					catch(NumberFormatException nfe)
					{
						rule.setPotentialScoreThreshold(0);
					}
					// A rule equal to one already read is merged into that rule with fusionWith
					// before add is called on the set.
					Iterator<ECrule> tpit = rules.iterator();
					boolean found = false;
					while(tpit.hasNext() && !found){
						ECrule tpr = tpit.next();
						if(tpr.equals(rule))
						{
							tpr.fusionWith(rule);
						}
					}
					if(!found){
						rules.add(rule);
					}
				}
			}
			raf.close();
			HashSet<String> predictableECs = new HashSet<String>();
			Iterator<ECrule> tprit = rules.iterator();
			while(tprit.hasNext()){
				ECrule rule = tprit.next();
				predictableECs.addAll(rule.getECs());
				Iterator<String> tpit = rule.getRepresentativeProfilesNames().iterator();
				while(tpit.hasNext()){
					String profname = tpit.next();
					// Profiles named by a rule but missing from ProfInfos are skipped.
					ProfInfos profile = ProfInfos.allprofinfos.get(profname);
					if(profile != null)
						profile.setRuleWhereRepresentant(rule);
				}
			}

			BufferedWriter pecf = new BufferedWriter(new FileWriter(workingdir+File.separatorChar+"RESULTS"+File.separatorChar+"paj_"+runname+"_predictableECs.txt"));
			Iterator<String> tpit = predictableECs.iterator();
			while(tpit.hasNext()){
				pecf.write(tpit.next()+"\n");
			}
			pecf.flush();
			pecf.close();
		}
		catch(IOException ioe)
		{
			System.out.println("Fatal Error. Can't read profiles' info file: "+ioe.getLocalizedMessage());
			System.exit(1);
		}
	}

	/**
	 * Reads genome_rules.txt. A line starting with # sets the ECs for the lines that follow, with
	 * the first # and every colon removed, so #X: gives X. Every other non-empty line becomes a
	 * rule with those ECs.
	 */
	private static Set<ECrule> getGenomeRules(){
		try
		{
			Set<ECrule> rules = new HashSet<ECrule>();
			BufferedReader raf = new BufferedReader(new FileReader(priamdirpath+File.separator+"genome_rules.txt"));
			String ligne;
			String ECsStr = "";
			while((ligne=raf.readLine())!= null)
			{
				if(!ligne.isEmpty()){
					if(ligne.startsWith("#")){
						ECsStr = ligne.replaceFirst("#","").replace(":","");
					}
					else{
						ECrule rule = new ECrule(ligne,ECsStr);
						Iterator<ECrule> tpit = rules.iterator();
						boolean found = false;
						while(tpit.hasNext() && !found){
							ECrule tpr = tpit.next();
							if(tpr.equals(rule))
							{
								tpr.fusionWith(rule);
							}
						}
						if(!found){
							rules.add(rule);
						}
					}
				}
			}
			raf.close();
			return rules;
		}
		catch(IOException ioe)
		{
			System.out.println("Fatal Error. Can't read genome rules info file: "+ioe.getLocalizedMessage());
			System.exit(1);
			return null;
		}
	}

	/**
	 * Clears a declined earlier job so that a new run with the same name starts clean.
	 */
	private static void eraseoldrundatas()
	{
		File paramfile = new File(workingdir+File.separatorChar+"paj_"+runname+"_params.ppf");

		// Only files whose names start with paj_<runname>_ or paj_<runname>-split are deleted, so
		// other jobs sharing the output directory are kept.
		for(String prefix : new String[]{"paj_"+runname+"_", "paj_"+runname+"-split"}){
			FilesOperations.deletebegwithnow(prefix, workingdir+File.separatorChar+"DATA");
			FilesOperations.deletebegwithnow(prefix, workingdir+File.separatorChar+"RESULTS");
			FilesOperations.deletebegwithnow(prefix, workingdir+File.separatorChar+"RESULTS"+File.separatorChar+"RAW_RESULTS");
		}
		// The parameter file is deleted last; main_standard then recreates it through
		// setParametters.
		paramfile.delete();
	}

	/**
	 * Removes intermediate data after a finished job: the whole RESULTS/TMP directory, not only
	 * this job's files, plus this job's split inputs and raw rpsblast results.
	 */
	private static void erasealltempdatas(){
		FilesOperations.deleteAll(workingdir+File.separatorChar+"RESULTS"+File.separatorChar+"TMP");
		FilesOperations.deletebegwithnow("paj_"+runname+"-split", workingdir+File.separatorChar+"DATA");
		FilesOperations.deletebegwithnow("paj_"+runname+"-split", workingdir+File.separatorChar+"RESULTS"+File.separatorChar+"RAW_RESULTS");
	}

	/**
	 * Breaks seconds into days, hours, minutes and seconds, listing only the non-zero parts, each
	 * followed by a space. 3725 gives 1hrs 2mn 5s, and 0 gives an empty string; fractions of a
	 * second are truncated.
	 */
	public static String doubleTimeToString(double time)
	{
		int sectake=0;
		int days,hrs,mn,s;
		days = (int)(time/86400);
		sectake+=days*86400;
		hrs = (int)((time-sectake)/3600);
		sectake+=hrs*3600;
		mn = (int)((time-sectake)/60);
		sectake+=mn*60;
		s = (int)(time-sectake);

		String hmst = "";
		if(days > 0)
			hmst += days+"days ";
		if(hrs > 0)
			hmst += hrs+"hrs ";
		if(mn > 0)
			hmst += mn+"mn ";
		if(s > 0)
			hmst += s+"s ";
		return hmst;
	}

	/**
	 * Left-pads to eight characters to align columns; longer strings are returned unchanged.
	 * 1.5E-3, which is six characters, gets two leading spaces.
	 */
	private static String formatForTab(String str){
		int nbspaces = 8 - str.length();
		if(nbspaces>0){
			for(int i=0;i<nbspaces;i++){
				str = " "+str;
			}
			return str;
		}
		else{
			return str;
		}
	}

	/**
	 * Removes clusters of weak hits from allhits itself, profile by profile. Hits are taken in
	 * ModuleHitProfSizeComparator order, and each weak hit not yet marked gathers the later weak
	 * hits whose profile range lies within its own range widened by 10 on each side.
	 */
	private static void suppresslowconfidencehitsFrom(List<ModuleHitAnnot> allhits){
		Hashtable<String,List<ModuleHitAnnot>> hitsbyprof = new Hashtable<String,List<ModuleHitAnnot>>();
		ModuleHitAnnot tpmh;
		Iterator<ModuleHitAnnot> hitsit = allhits.iterator();
		while(hitsit.hasNext())
		{
			tpmh = hitsit.next();
			if(!hitsbyprof.containsKey(tpmh.profile.getName()))
				hitsbyprof.put(tpmh.profile.getName(), new ArrayList<ModuleHitAnnot>());
			hitsbyprof.get(tpmh.profile.getName()).add(tpmh);
		}

		List<ModuleHitAnnot> hitforthisprof;
		ModuleHitAnnot tpmh2;

		Enumeration<String> profenum = hitsbyprof.keys();
		while(profenum.hasMoreElements()){
			String profname = profenum.nextElement();
			hitforthisprof = hitsbyprof.get(profname);
			Set<ModuleHitAnnot> hitstodel = new HashSet<ModuleHitAnnot>();

			Collections.sort(hitforthisprof, new ModuleHitProfSizeComparator());
			for(int i=0;i<hitforthisprof.size();i++){
				tpmh = hitforthisprof.get(i);
				if(!hitstodel.contains(tpmh))
				{
					Set<ModuleHitAnnot> degeninthatreg = new HashSet<ModuleHitAnnot>();
					// More than 5 means at least six weak hits, the anchor included; all of them
					// are removed together.
					if(canCorrespondToDegenHit(tpmh)){
						degeninthatreg.add(tpmh);
						for(int j=i+1;j<hitforthisprof.size();j++){
							tpmh2 = hitforthisprof.get(j);
							if(tpmh2.pstart >= tpmh.pstart-10 && tpmh2.pend <= tpmh.pend+10)
							{
								if(canCorrespondToDegenHit(tpmh2))
								{
									degeninthatreg.add(tpmh2);
								}
							}
						}
						//a region with more than 5 degenerated hits is considered as degenerated
						if(degeninthatreg.size() > 5)
						{
							hitstodel.addAll(degeninthatreg);
						}
					}
				}
			}
			allhits.removeAll(hitstodel);
		}
	}

	/**
	 * A hit is weak when its identity is at most 30 with an e-value of at least 1e-5, or when its
	 * profile coverage is at most 30. Identity 25 with e-value 0.01 is weak; identity 25 with
	 * e-value 1e-8 and coverage 80 is not.
	 */
	private static boolean canCorrespondToDegenHit(ModuleHitAnnot hit){
		if( (hit.idperc <= 30 && hit.evalue >= 0.00001) || 
				hit.getPercProfCovered() <= 30)
		{
			return true;
		}
		return false;
	}

	/**
	 * Clique-based variant. It prunes super hits, lists and prints every candidate rule hit, and
	 * runs keepBestRuleHits when the overlap filter is on. It returns, as two sets in an Object
	 * array, the ECs and the representative profile names of the rule hits in resvect.
	 */
	private static Object[] annotateSeq_withclique(List<SuperModuleHit> superhits)
	{
		suppressbadshitsFrom(superhits);
		List<RuleHit> ruleshits = getPossibleRulesHits(superhits);
		
		System.out.println("All possible rules hits:");
		for(int i=0;i<ruleshits.size();i++){
			RuleHit tprh = ruleshits.get(i);
			System.out.println(tprh.toString());
		}
		
		Vector<RuleHit> resvect = new Vector<RuleHit>();
		if(!SearchParametters.reportOnlyBestNonOverlappingHits)
		{
			Iterator<RuleHit> tpit2 = ruleshits.iterator();
			while(tpit2.hasNext()){
				RuleHit hit = tpit2.next();
			}
		}
		else
		{
			resvect = keepBestRuleHits(ruleshits);
			System.out.println("All kept rules hits:");
			for(int i=0;i<resvect.size();i++){
				RuleHit tprh = resvect.get(i);
				System.out.println(tprh.getRule().printECs()+" "+tprh.getSeqInfBound()+" "+tprh.getSeqSupBound());
			}
			
		}

		Iterator<RuleHit> tpit;
		HashSet<String> seqEcs = new HashSet<String>();
		tpit = resvect.iterator();
		while(tpit.hasNext()){
			seqEcs.addAll(tpit.next().getRule().getECs());
		}

		HashSet<String> seqProfiles = new HashSet<String>();
		tpit = resvect.iterator();
		while(tpit.hasNext()){
			seqProfiles.addAll(tpit.next().getRepresentativeProfilesNames());
		}

		Object[] retobj = new Object[2];
		retobj[0] = seqEcs;
		retobj[1] = seqProfiles;
		return retobj;
	}
}
