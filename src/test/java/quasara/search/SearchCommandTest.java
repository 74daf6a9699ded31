/*
 * Builds a release folder once with a bash script and starts a local web site with KeggSite. Each
 * test then launches quasara.search.Main in a child JVM, with its HTTP proxy set to that site and
 * the stubs folder first on PATH. The main helper types the queued answers whenever a "(yes/no): "
 * prompt appears and collects the merged console output. Tests then check exit codes, messages and
 * the files under each job's RESULTS folder. The work, release and site fields are shared by all
 * tests. Each test writes to its own output folder, but every run reads from, and may add files
 * to, the same release folder.
 */
package quasara.search;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import keggsite.KeggSite;

/**
 * The search command run as a person runs it: a child JVM started from the project folder, on a
 * release made by make_release.sh, with Debian's rpsblast and the stand-ins.
 */
public class SearchCommandTest {

	/**
	 * Temp folder holding the release and every test's output folder. Only the web site is stopped
	 * after the class; the folder is left in place.
	 */
	static File work;
	static File release;
	static HttpServer site;

	@BeforeClass
	public static void makeRelease() throws Exception {
		work = Files.createTempDirectory("quasara").toFile();
		release = new File(work, "release");
		// The script receives the release path as its only argument. inheritIO sends its output to
		// the test log, and a nonzero exit fails the class setup, so no test runs.
		Process p = new ProcessBuilder("bash", "stubs/release/make_release.sh", release.getPath()).inheritIO().start();
		assertEquals(0, p.waitFor());
		// Port 0 lets the system pick a free port, which main later reads back with
		// getAddress().getPort().
		site = KeggSite.start(new File("stubs/kegg/www"), 0);
	}

	@AfterClass
	public static void stopSite() {
		// A delay of 0 closes the server at once, without waiting for open exchanges.
		site.stop(0);
	}

	/**
	 * Holds the child's exit code and its standard output merged with standard error.
	 */
	static class Run {
		int code;
		String out;
	}

	/**
	 * Runs Main in its own JVM and types each answer once the next yes/no question is shown; with
	 * no answer left, its standard input is closed.
	 */
	static Run main(List<String> answers, String... args) throws Exception {
		// The child reuses this JVM's class path, so it runs the same compiled classes. The proxy
		// settings send its HTTP requests to the local site.
		List<String> command = new ArrayList<String>(Arrays.asList("java",
				"-Dkeggapi.dir=stubs/kegg", "-Dhttp.proxyHost=127.0.0.1",
				"-Dhttp.proxyPort=" + site.getAddress().getPort(),
				"-cp", System.getProperty("java.class.path"), "quasara.search.Main"));
		command.addAll(Arrays.asList(args));
		// Merging standard error into standard output keeps error messages in run.out, in the
		// order they were printed.
		ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
		// Putting the stubs folder before the inherited PATH makes programs the child starts by
		// name resolve there first.
		pb.environment().put("PATH", new File("stubs").getAbsolutePath() + ":" + System.getenv("PATH"));
		Process p = pb.start();
		StringBuilder out = new StringBuilder();
		InputStream in = p.getInputStream();
		OutputStream typed = p.getOutputStream();
		int next = 0;
		int c;
		// Reads byte by byte and checks the text after every byte, because the prompt ends without
		// a newline and would never arrive as a complete line. Each byte becomes one char, which
		// is enough to match the ASCII prompt text.
		while ((c = in.read()) != -1) {
			out.append((char) c);
			if (out.toString().endsWith("(yes/no): ")) {
				if (next < answers.size()) {
					typed.write((answers.get(next++) + "\n").getBytes());
					typed.flush();
				} else
					typed.close();
			}
		}
		Run run = new Run();
		// waitFor is called only after the output stream ends, so the exit code is read after all
		// output has been collected.
		run.code = p.waitFor();
		run.out = out.toString();
		return run;
	}

	/**
	 * Adds the fixed query, release, output folder and job name to the given options, and fails
	 * the test on any nonzero exit, showing the whole console output.
	 */
	static Run job(String od, String name, List<String> answers, String... options) throws Exception {
		List<String> args = new ArrayList<String>(Arrays.asList("-i", "stubs/release/query.fasta", "-p",
				release.getPath(), "-od", new File(work, od).getPath(), "-n", name));
		args.addAll(Arrays.asList(options));
		Run run = main(answers, args.toArray(new String[0]));
		assertEquals(run.out, 0, run.code);
		return run;
	}

	/**
	 * Every result path is read relative to the job's RESULTS folder.
	 */
	static String read(String od, String path) throws IOException {
		return Files.readString(new File(work, od + "/RESULTS/" + path).toPath());
	}

	/**
	 * The set ignores line order and duplicates, and split drops a trailing empty line.
	 */
	static HashSet<String> lines(String text) {
		return new HashSet<String>(Arrays.asList(text.split("\n")));
	}

	@Test
	public void usageExitsWithCode2() throws Exception {
		// With no arguments, Main is expected to print the usage text and exit with 2; -h is
		// expected to do the same.
		Run run = main(new ArrayList<String>());
		assertEquals(2, run.code);
		assertTrue(run.out.contains("-pt\tProbability threshold"));
		assertEquals(2, main(new ArrayList<String>(), "-h").code);
	}

	@Test
	public void annotationRunAnnotatesEachSequence() throws Exception {
		// No prompt is expected on a fresh output folder, so the answer list is empty.
		Run run = job("annot", "demo", List.of());
		assertTrue(run.out.trim().endsWith("Job ended sucessfully"));
		// The profile library appears inside the release folder after a run, so it is shared by
		// later tests.
		assertTrue(new File(release, "PROFILES/LIBRARY/PROFILE_EZ.rps").exists());
		assertTrue(new File(work, "annot/DATA/paj_demo-split1.fas").exists());
		assertTrue(new File(work, "annot/RESULTS/RAW_RESULTS/paj_demo_logfile.log").exists());
		// HEXOKIN and GAPDH_C hits lie far above their negatives; GAPDH_N at 158.45 bits:
		// PP=Phi((158.45-165)/12.25)=0.296, PN=1-Phi((158.45-130)/16.33)=0.041, 0.296/0.337=0.88.
		// The ADH_CAT piece covers 60 of 150 positions: a fragment, so no probability.
		assertEquals(">seq_hk_full hexokinase, full length\n2.7.1.1 \t7.2E-91     \t1 \tT\n\n"
				+ ">seq_hk_badcat hexokinase, catalytic residue lost\n2.7.1.1 \t5.6E-82     \t1 \tT\n\n"
				+ ">seq_gap_fusion two-domain dehydrogenase\n1.2.1.12 \t9.2E-124     \t1 \tT\n\n"
				+ ">seq_gapn N-terminal domain only\n1.2.1.12 \t2.2E-55     \t0.88 \tT\n\n"
				+ ">seq_gapc C-terminal domain only\n1.2.1.12 \t9.5E-71     \t1 \tT\n\n"
				+ ">seq_adh_frag alcohol dehydrogenase fragment\n1.1.1.1 \t4.3E-27     \t0 \tF \t(fragment)\n\n",
				read("annot", "paj_demo_seqsECs.txt"));
		// The tab file lists only sequences flagged T, so seq_adh_frag, flagged F, is missing.
		assertEquals("seq_hk_full\t2.7.1.1\nseq_hk_badcat\t2.7.1.1\nseq_gap_fusion\t1.2.1.12\nseq_gapn\t1.2.1.12\n"
				+ "seq_gapc\t1.2.1.12\n", read("annot", "paj_demo_seqsECs.tab"));
		assertEquals(new HashSet<String>(List.of("2.7.1.1", "1.2.1.12", "1.1.1.1", "4.1.2.13")),
				lines(read("annot", "paj_demo_predictableECs.txt")));
		String hits = read("annot", "paj_demo_seqsHits.tab");
		assertEquals(8, hits.split("\n").length);
		// Coverage 0.4 is the 60 covered positions out of the profile's 150.
		assertTrue(hits.contains("seq_adh_frag\tADH_CAT\t66\t     150\t      60\t       7\t      66\t       1\t      60\t     0.4\t   84.41\t4.3E-27     \t0\tT\t-\t1.1.1.1\t\n"));
		// The hit file keeps three decimals, 0.879, while the EC file shows the same value as
		// 0.88.
		assertTrue(hits.contains("seq_gapn\tGAPDH_N\t140\t     120\t     120\t      11\t     130\t       1\t     120\t       1\t  158.45\t2.2E-55     \t0.879\tT\t-\t1.2.1.12\t\n"));
		assertEquals(new HashSet<String>(List.of("seq_gap_fusion two-domain dehydrogenase\tGAPDH_C#GAPDH_N\t1.0",
				"seq_hk_full hexokinase, full length\tHEXOKIN\t1.0",
				"seq_hk_badcat hexokinase, catalytic residue lost\tHEXOKIN\t1.0",
				"seq_gapc C-terminal domain only\tGAPDH_C\t1.0", "seq_gapn N-terminal domain only\tGAPDH_N\t0.88")),
				lines(read("annot", "TMP/paj_demo_allSeqAnnotRulesKept.txt")));
		assertEquals("seq_adh_frag alcohol dehydrogenase fragment\tADH_CAT\t0.0\n",
				read("annot", "TMP/paj_demo_bestProfAnnotRules.txt"));
		assertEquals(lines("2.7.1.1 \t1\n1.2.1.12 \t1"), lines(read("annot", "TMP/paj_demo_allECsKept.txt")));
	}

	@Test
	public void catalyticCheckRejectsTheWrongResidue() throws Exception {
		// -cc T turns on the catalytic residue check, which flags seq_hk_badcat F and drops it
		// from the tab file.
		job("cc", "cc", List.of(), "-cc", "T");
		String ecs = read("cc", "paj_cc_seqsECs.txt");
		assertTrue(ecs.contains(">seq_hk_full hexokinase, full length\n2.7.1.1 \t7.2E-91     \t1 \tT\n"));
		assertTrue(ecs.contains(">seq_hk_badcat hexokinase, catalytic residue lost\n2.7.1.1 \t5.6E-82     \t1 \tF\n"));
		assertFalse(read("cc", "paj_cc_seqsECs.tab").contains("seq_hk_badcat"));
		String hits = read("cc", "paj_cc_seqsHits.tab");
		// Each of these checks depends on the line order in the hit file: the line ending just
		// before the seq_hk_badcat line, and so belonging to seq_hk_full, is expected to end T T,
		// and the line ending just before seq_gap_fusion, belonging to seq_hk_badcat, T F.
		assertTrue(hits.contains("\t1\tT\tT\t2.7.1.1\t\nseq_hk_badcat"));
		assertTrue(hits.contains("\t1\tT\tF\t2.7.1.1\t\nseq_gap_fusion"));
	}

	@Test
	public void secondRunResumesOrRestarts() throws Exception {
		job("resume", "job", List.of());
		// Same output folder and name as the first run, so Main asks whether to resume; yes skips
		// both the split and the parsing.
		Run yes = job("resume", "job", List.of("yes"));
		assertTrue(yes.out.contains("Do you want to resume it? (yes/no): "));
		assertFalse(yes.out.contains("Splitting Data file"));
		assertFalse(yes.out.contains("Now Parsing RPS-Blast results"));

		Run no = job("resume", "job", List.of("no"));
		assertTrue(no.out.contains("Splitting Data file"));
		assertTrue(no.out.contains("Now Parsing RPS-Blast results"));

		// --force_resume resumes without asking.
		Run forced = job("resume", "job", List.of(), "--force_resume");
		assertFalse(forced.out.contains("(yes/no)"));
		assertTrue(forced.out.contains("Job ended sucessfully"));

		// A new threshold goes back to the annotation stage, after a second question.
		Run declined = job("resume", "job", List.of("yes", "no"), "-pt", "0.9");
		assertTrue(declined.out.contains("OK. So please keep parametters unchanged"));
		// With both answers yes, parsing runs again but the split does not. seq_gapn at 0.88 is
		// now below 0.9, so it is flagged F and dropped from the tab file.
		Run changed = job("resume", "job", List.of("yes", "yes"), "-pt", "0.9");
		assertTrue(changed.out.contains("Some parametters have changed since last run."));
		assertFalse(changed.out.contains("Splitting Data file"));
		assertTrue(changed.out.contains("Now Parsing RPS-Blast results"));
		assertTrue(read("resume", "paj_job_seqsECs.txt").contains(">seq_gapn N-terminal domain only\n1.2.1.12 \t2.2E-55     \t0.88 \tF\n"));
		assertFalse(read("resume", "paj_job_seqsECs.tab").contains("seq_gapn"));

		// -e T erases the intermediate files at the end.
		job("resume", "job", List.of(), "--force_resume", "-e", "T");
		assertFalse(new File(work, "resume/DATA/paj_job-split1.fas").exists());
		assertFalse(new File(work, "resume/RESULTS/RAW_RESULTS/paj_job-split1.res").exists());
		assertFalse(new File(work, "resume/RESULTS/TMP").exists());
		assertTrue(new File(work, "resume/RESULTS/paj_job_seqsECs.txt").exists());

		// Answers piped in together serve both questions; with none left the job stops.
		Run piped = job("resume", "job", List.of("yes\nyes"), "-pt", "0.8");
		assertTrue(piped.out.contains("Now Parsing RPS-Blast results"));
		// No answer at the first prompt closes standard input, so this run is expected to end with
		// code 1.
		Run closed = main(List.of(), "-i", "stubs/release/query.fasta", "-p", release.getPath(), "-od",
				new File(work, "resume").getPath(), "-n", "job");
		assertEquals(1, closed.code);
		assertTrue(closed.out.contains("Error getting your answer."));
	}

	@Test
	public void releaseWithoutProfilesIsRefusedAndKept() throws Exception {
		File empty = new File(work, "noprofiles");
		new File(empty, "PROFILES").mkdirs();
		// A file already in PROFILES must survive the refused run, and no profile list may be
		// created beside it.
		Files.writeString(new File(empty, "PROFILES/notes.txt").toPath(), "kept");
		Run run = main(List.of(), "-i", "stubs/release/query.fasta", "-p", empty.getPath(), "-od",
				new File(work, "noprof").getPath(), "-n", "np");
		assertEquals(1, run.code);
		assertTrue(run.out.contains("Error: No profile found"));
		assertTrue(new File(empty, "PROFILES/notes.txt").exists());
		assertFalse(new File(empty, "PROFILES/LIBRARY/profiles.list").exists());
	}

	@Test
	public void proteomeRunPredictsEnzymesMatrixAndMaps() throws Exception {
		// -cg, -sm and -cm together add the genome prediction, the metabolic matrix and the
		// pathway maps.
		job("proteome", "pro", List.of(), "-cg", "T", "-sm", "T", "-cm", "T");
		assertEquals("1.2.1.12 \t1.0\n2.7.1.1 \t1.0\n", read("proteome", "paj_pro_genomeECs.txt"));
		// The two GAPDH domains are found together in the fusion, and apart in seq_gapc and
		// seq_gapn: 1.0 * 0.88.
		assertEquals("1.2.1.12\tseq_gap_fusion two-domain dehydrogenase\t1\n"
				+ "1.2.1.12\tseq_gapc C-terminal domain only #AND# seq_gapn N-terminal domain only\t0.88\n"
				+ "2.7.1.1\tseq_hk_badcat hexokinase, catalytic residue lost\t1\n"
				+ "2.7.1.1\tseq_hk_full hexokinase, full length\t1\n", read("proteome", "paj_pro_genomeEnzymes.txt"));
		assertEquals("1.1.1.1\tseq_adh_frag alcohol dehydrogenase fragment (missing domain)\t0\n",
				read("proteome", "TMP/paj_pro_genomeCandidateEnzymes.txt"));

		assertTrue(new File(release, "METADATA/reactions_by_EC.list").exists());
		// R00299: C00002 + C00031 <=> C00008 + C00092; R01061: C00118 + C00009 + C00003 <=>
		// C00236 + C00004 + C00080.
		assertEquals("-\tR00299\tR01061\n" + "C00002\t-1.0\t0.0\n" + "C00003\t0.0\t-1.0\n" + "C00004\t0.0\t1.0\n"
				+ "C00008\t1.0\t0.0\n" + "C00009\t0.0\t-1.0\n" + "C00031\t-1.0\t0.0\n" + "C00080\t0.0\t1.0\n"
				+ "C00092\t1.0\t0.0\n" + "C00118\t0.0\t-1.0\n" + "C00236\t0.0\t1.0\n",
				read("proteome", "METANET/stoichio_matrix.mat"));
		String model = read("proteome", "METANET/model.spy");
		assertTrue(model.contains("R00299:\nC00002 + C00031 <> C00008 + C00092 \n~\n"));
		assertTrue(model.contains("C00236=0.0\n"));

		assertTrue(new File(release, "KEGG_MAPS/ec_map.tab").exists());
		assertEquals("<html>\n<body>\n<h1>List of avalable pathways:</h1>\n"
				+ "<a href=\"map00010.html\">map00010:  Glycolysis / Gluconeogenesis - Reference pathway</a><br>\n"
				+ "</body>\n</html>\n", read("proteome", "PATHWAYMAPS/index.html"));
		String page = read("proteome", "PATHWAYMAPS/map00010.html");
		assertTrue(page.contains("showInfo('EC:1.2.1.12<br><br>This activity is predicted with a probability of 1.0"
				+ "<br><br>Enzymes:<br>seq_gap_fusion two-domain dehydrogenase (1.0)"
				+ "<br>seq_gapc C-terminal domain only #AND# seq_gapn N-terminal domain only (0.88)','#00FF00', this);"));
		assertTrue(page.contains("showInfo('EC:1.1.1.1<br><br>None of the predictors concerning that EC number has been matched"
				+ "<br><br>Candidate enzymes:<br>seq_adh_frag alcohol dehydrogenase fragment (missing domain) (0.0)','#FFFFFF', this);"));
		assertTrue(page.contains("showInfo('EC:5.3.1.9<br><br>This EC does not have any predictor yet. Thus it is unpredictable','#808080', this);"));
		BufferedImage picture = ImageIO.read(new File(work, "proteome/RESULTS/PATHWAYMAPS/pictures/map00010.png"));
		// Masking with 0xFFFFFF drops the alpha byte, so only the colour is compared.
		assertEquals(0x00FF00, picture.getRGB(50, 30) & 0xFFFFFF); // 2.7.1.1, found
		assertEquals(0x808080, picture.getRGB(50, 80) & 0xFFFFFF); // 5.3.1.9, unpredictable
		assertEquals(0xFFFFFF, picture.getRGB(50, 130) & 0xFFFFFF); // 4.1.2.13, predictable, not found
	}

	@Test
	public void proteomeRunAloneWritesNoMatrixNorMaps() throws Exception {
		// -cg without -sm or -cm is expected to create neither METANET nor PATHWAYMAPS.
		job("alone", "alone", List.of(), "-cg", "T");
		assertTrue(new File(work, "alone/RESULTS/paj_alone_genomeECs.txt").exists());
		assertFalse(new File(work, "alone/RESULTS/METANET").exists());
		assertFalse(new File(work, "alone/RESULTS/PATHWAYMAPS").exists());
	}

	@Test
	public void proteomeStageTakesTheMostProbableHits() throws Exception {
		job("best", "best", List.of(), "-cg", "T");
		// Six sequences on HEXOKIN: the five best of them, 0.99 first, make the enzymes.
		String kept = "";
		for (String proba : List.of("0.6", "0.65", "0.7", "0.75", "0.8", "0.99"))
			kept += "hk_" + proba + "\tHEXOKIN\t" + proba + "\n";
		Files.writeString(new File(work, "best/RESULTS/TMP/paj_best_allSeqAnnotRulesKept.txt").toPath(), kept);
		File params = new File(work, "best/paj_best_params.ppf");
		// Setting JOB_STATE to 3 makes the forced resume start from the stage that reads the
		// rewritten kept file, so the hand-written probabilities are used. The expected result
		// keeps only the five best: 0.99 is the EC value and hk_0.6 is left out.
		Files.writeString(params.toPath(), Files.readString(params.toPath()).replaceAll("JOB_STATE=\\d+", "JOB_STATE=3"));
		job("best", "best", List.of(), "-cg", "T", "--force_resume");
		assertEquals("2.7.1.1 \t0.99\n", read("best", "paj_best_genomeECs.txt"));
		assertTrue(read("best", "paj_best_genomeEnzymes.txt").contains("2.7.1.1\thk_0.99\t"));
		assertFalse(read("best", "paj_best_genomeEnzymes.txt").contains("hk_0.6\t"));
	}

	@Test
	public void mapsAfterErasedTempFilesHaveNoCandidates() throws Exception {
		job("erased", "erased", List.of(), "-cg", "T", "-e", "T");
		// The second run builds maps from a job whose temporary files were erased by -e T, so the
		// candidate list has nothing to read.
		job("erased", "erased", List.of(), "-cg", "T", "-e", "T", "-cm", "T", "--force_resume");
		assertTrue(new File(work, "erased/RESULTS/PATHWAYMAPS/index.html").exists());
		// A proteome run asked of an erased job starts again from the split.
		job("erased2", "erased2", List.of(), "-e", "T");
		// erased2 was annotated and erased without -cg, so a later proteome run is expected to
		// split the data again.
		Run proteome = job("erased2", "erased2", List.of(), "-cg", "T", "--force_resume");
		assertTrue(proteome.out.contains("Splitting Data file"));
		assertTrue(new File(work, "erased2/RESULTS/paj_erased2_genomeECs.txt").exists());
	}

	@Test
	public void restartKeepsTheFilesOfAJobWithALongerName() throws Exception {
		job("shared", "run", List.of());
		// run is a prefix of run2, and both jobs share one output folder.
		job("shared", "run2", List.of());
		List<String> run2Files = new ArrayList<String>();
		Files.walk(new File(work, "shared").toPath()).filter(f -> f.getFileName().toString().startsWith("paj_run2"))
				.forEach(f -> run2Files.add(f.toString()));
		// More than five files are required, so the existence check that follows covers several of
		// run2's files.
		assertTrue(run2Files.size() > 5);
		// Answering no restarts job run. The loop then checks that files starting with paj_run2
		// were left in place.
		job("shared", "run", List.of("no"));
		for (String f : run2Files)
			assertTrue(f, new File(f).exists());
	}
}
