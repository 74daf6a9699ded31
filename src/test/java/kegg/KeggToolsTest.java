/*
 * Runs the KEGG tools end to end on a small sample data set: the downloader, the compound and
 * reaction mapper, the stoichiometric matrix builder, the KGML reader, the web service parsers and
 * the map colourers. Before any test, keggapi.dir is pointed at the sample folder, and a local
 * HTTP server is started over the sample web site and set as the HTTP proxy. One metadata folder
 * is then built, and several tests read it. Every test writes under one shared temporary folder,
 * so each must pick file names no other test uses. The colourer's prediction mode is static and is
 * reset to boolean before each test, so a value left by an earlier test does not carry over.
 */
package kegg;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import calbera.EC_Reactions_Mapper;
import calbera.Stoichio_Matrix_Constructor;
import keggapi.Definition;
import keggsite.KeggSite;

/**
 * The KEGG tools on the sample KEGG data, served by the SOAP and web site stand-ins.
 */
public class KeggToolsTest {

	/**
	 * Shared temporary folder that holds the files of every test.
	 */
	static File work;
	/**
	 * Built once by the mapper in setup; the mapper test checks its lists and the matrix test
	 * reads them.
	 */
	static File metadata;
	/**
	 * Local HTTP server over the sample site, stopped once all tests of the class have run.
	 */
	static HttpServer site;

	@BeforeClass
	public static void startStandIns() throws Exception {
		System.setProperty("keggapi.dir", "stubs/kegg");
		// Port 0 lets the system pick a free port, which is read back for the proxy setting.
		site = KeggSite.start(new File("stubs/kegg/www"), 0);
		// With these proxy properties, plain HTTP requests go to the local server whatever host
		// they name.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + site.getAddress().getPort());
		work = Files.createTempDirectory("kegg").toFile();
		metadata = new File(work, "metadata");
		// Built here rather than in a test, so that tests reading the metadata do not depend on
		// the order in which tests run.
		EC_Reactions_Mapper.ConstructKeggMetaDataSet(metadata.getPath());
	}

	@AfterClass
	public static void stopSite() {
		site.stop(0);
	}

	@Before
	public void booleanModeUntilAFileSaysOtherwise() {
		PathwaysColourer_Local.boolean_prediction_mode = true;
	}

	static String read(File file) throws IOException {
		return Files.readString(file.toPath());
	}

	static Set<String> lines(File file) throws IOException {
		// A set of lines, so checks ignore line order and repeated lines.
		return new HashSet<String>(Files.readAllLines(file.toPath()));
	}

	static File write(String name, String text) throws IOException {
		// A second call with the same name overwrites the file, because writeString truncates an
		// existing file.
		File file = new File(work, name);
		Files.writeString(file.toPath(), text);
		return file;
	}

	@Test
	public void mapperSortsCompoundsAndReactionsAndLinksThemToECs() throws Exception {
		// The two rejected compounds keep their id, formula and name, separated by tabs; the other
		// 16 of the 18 sample compounds go to compounds_ok.list.
		assertEquals(Set.of("C00071\tCHOR\tAldehyde", "C00369\t(C6H10O5)n\tStarch"),
				lines(new File(metadata, "compounds_rejected.list")));
		assertEquals(16, lines(new File(metadata, "compounds_ok.list")).size());
		assertTrue(lines(new File(metadata, "compounds_ok.list")).contains("C00031\tC6H12O6\tD-Glucose"));
		// R00801 has n coefficients, R00086 has H+ on both sides, R00623 makes a generic aldehyde.
		assertEquals(Set.of("R00801:\tC00031 + n C00002 <=> C00092 + n C00008 ",
				"R00086:\tC00002 + C00001 + C00080 <=> C00008 + C00009 + C00080 ",
				"R00623:\tC00469 + C00003 <=> C00071 + C00004 + C00080 "),
				lines(new File(metadata, "reactions_rejected.list")));
		assertEquals(5, lines(new File(metadata, "reactions_ok.list")).size());
		assertEquals(Set.of("2.7.1.1:\tR00299 ", "1.2.1.12:\tR01061 ", "1.1.1.1:\tR00754 ", "4.1.2.13:\tR01070 ",
				"5.3.1.9:\tR00771 "), lines(new File(metadata, "reactions_by_EC.list")));
		// 1.2.1.12 lists the products of R01061 as its substrates: the reaction runs backwards.
		assertEquals(Set.of("R00299\t1\tC00002 + C00031 <=> C00008 + C00092 ",
				"R01061\t-1\tC00118 + C00009 + C00003 <=> C00236 + C00004 + C00080 ",
				"R00754\t1\tC00469 + C00003 <=> C00084 + C00004 + C00080 ",
				"R01070\t1\tC00354 <=> C00111 + C00118 ", "R00771\t1\tC00092 <=> C00085 "),
				lines(new File(metadata, "reactions_infos.list")));
	}

	@Test
	public void matrixHoldsTheAcceptedReactionsOfTheECs() throws Exception {
		File out = new File(work, "metanet");
		// One EC line carries a trailing space, a tab and a score, the next is a bare EC; both are
		// read, since both reactions appear in the matrix.
		Stoichio_Matrix_Constructor.constructStoichio_Matrix(write("ecs.txt", "1.1.1.1 \t0.9\n4.1.2.13\n").getPath(),
				metadata.getPath(), out.getPath());
		// Rows are compounds and columns are reactions, each in sorted order; for R00754 the
		// substrates C00003 and C00469 get -1.0, its three products get 1.0, and the compounds of
		// R01070 get 0.0 there.
		assertEquals("-\tR00754\tR01070\n" + "C00003\t-1.0\t0.0\n" + "C00004\t1.0\t0.0\n" + "C00080\t1.0\t0.0\n"
				+ "C00084\t1.0\t0.0\n" + "C00111\t0.0\t1.0\n" + "C00118\t0.0\t1.0\n" + "C00354\t0.0\t-1.0\n"
				+ "C00469\t-1.0\t0.0\n", read(new File(out, "stoichio_matrix.mat")));
		// model.spy writes each reaction as its id, then the equation with <> in place of <=>,
		// then a line holding ~.
		assertTrue(read(new File(out, "model.spy")).contains("R01070:\nC00354 <> C00111 + C00118 \n~\n"));
		// An EC line without reactions and a reaction without an equation add nothing.
		File odd = new File(work, "odd");
		odd.mkdirs();
		Files.writeString(new File(odd, "reactions_by_EC.list").toPath(), "1.1.1.1:\n4.1.2.13:\tR01070 R9\n");
		Files.writeString(new File(odd, "reactions_infos.list").toPath(), "R01070\t1\tC00354 <=> C00111\nR9\t1\tC00001 \n");
		// This overload takes the EC set directly, reads the two lists from the folder given
		// second and writes into the folder given third.
		Stoichio_Matrix_Constructor.constructStoichio_Matrix(Set.of("1.1.1.1", "4.1.2.13"), odd.getPath(), odd.getPath());
		// The R01070 line in this folder omits C00118, so its column holds only C00111 at 1.0 and
		// C00354 at -1.0.
		assertEquals("-\tR01070\nC00111\t1.0\nC00354\t-1.0\n", read(new File(odd, "stoichio_matrix.mat")));
	}

	@Test
	public void downloaderListsAndFetchesEntries() throws Exception {
		assertEquals(18, Downloader.getAllcompoundsIDs().size());
		assertEquals(List.of("D00001"), Downloader.getAllDrugsIDs());
		assertEquals(List.of("G00001"), Downloader.getAllGlycanIDs());
		assertEquals(8, Downloader.getAllReactionsIDs().size());
		// The EC and map lists are compared as ordered lists, so they must keep the order of the
		// sample lists.
		assertEquals(List.of("2.7.1.1", "1.2.1.12", "1.1.1.1", "4.1.2.13", "5.3.1.9", "2.3.3.1"), Downloader.getAllECsIDs());
		assertEquals(List.of("map00010", "map00020"), Downloader.getMapPathwaysIDs());
		File entries = new File(work, "entries");
		Downloader.downloadKeggInfosFor(List.of("C00031", "R00299", "2.7.1.1", "G00001", "D00001"), entries.getPath());
		String text = read(entries);
		// Each of the five entries, one of each kind, ends with ///, so splitting the file on that
		// mark gives five pieces.
		assertEquals(5, text.split("///\n").length);
		assertTrue(text.startsWith("ENTRY       C00031"));
		// Mol files are written one per compound into the folder given, each named after its id.
		Downloader.downloadKeggMolFilesFor(List.of("C00001"), new File(work, "mol").getPath());
		assertTrue(read(new File(work, "mol/C00001.mol")).contains("M  END"));
	}

	@Test
	public void downloaderMainWritesEveryEnzymeEntry() throws Exception {
		// main takes no arguments and writes to a fixed folder, so the folder is made first; the
		// six pieces match the six sample ECs.
		new File("/home/user/junk/kegg").mkdirs();
		Downloader.main(new String[0]);
		assertEquals(6, read(new File("/home/user/junk/kegg/enzymes")).split("///\n").length);
	}

	@Test
	public void downloadMapsSavesTheMapsAndTheirECs() throws Exception {
		File maps = new File(work, "maps");
		maps.mkdirs();
		Downloader.downloadMaps(maps.getPath());
		assertEquals(Set.of("2.7.1.1\tmap00010", "1.2.1.12\tmap00010", "1.1.1.1\tmap00010", "4.1.2.13\tmap00010",
				"5.3.1.9\tmap00010", "2.3.3.1\tmap00020"), lines(new File(maps, "ec_map.tab")));
		String page = read(new File(maps, "map00010.html"));
		// The saved page points its image at the local picture, while links to other maps stay
		// absolute site links.
		assertTrue(page.contains("<img src=\"map00010.png\" usemap=\"#mapdata\""));
		assertTrue(page.contains("href=\"http://www.genome.jp/kegg-bin/show_pathway?map00020\""));
		assertTrue(read(new File(maps, "pathways.html")).contains("<a href=\"map00020.html\">"));
		// The picture is saved byte for byte as the site serves it.
		assertArrayEquals(Files.readAllBytes(new File("stubs/kegg/www/kegg/pathway/map/map00020.png").toPath()),
				Files.readAllBytes(new File(maps, "map00020.png").toPath()));
	}

	@Test
	public void pathwaysColourerSavesTheColouredMapsOfFoundECs() throws Exception {
		File out = new File(work, "coloured");
		PathwaysColourer.CreateMaps(write("found.txt", "2.7.1.1 0.8\n").getPath(),
				write("genome_rules.txt", "#2.7.1.1;1.2.1.12:\nHEXOKIN\n").getPath(), out.getPath(),
				PathwaysColourer.PROBABILITY_PREDICTIONS);
		// Only map00010 holds a found EC, so the index lists map00010 alone.
		assertEquals("<html>\n<body>\n<h1>List of avalable pathways:</h1>\n"
				+ "<a href=\"map00010.html\">Glycolysis / Gluconeogenesis</a><br>\n</body>\n</html>\n",
				read(new File(out, "index.html")));
		String page = read(new File(out, "map00010.html"));
		// Coloured pages point at the pictures subfolder and link other maps through their local
		// pages.
		assertTrue(page.contains("<img src=\"./pictures/map00010.png\""));
		assertTrue(page.contains("href=\"map00020.html\""));
		assertTrue(page.contains("href=\"http://www.genome.jp/dbget-bin/www_bget?enzyme+2.7.1.1\""));
		assertTrue(new File(out, "pictures/map00010.png").exists());

		HashMap<String, Short> found = new HashMap<String, Short>();
		found.put("2.7.1.1", (short) 3);
		Definition glycolysis = PathwaysColourer.getreferencePathways()[0];
		// The pictures subfolder is made first; the call writes the map picture into it.
		new File(work, "complete/pictures").mkdirs();
		assertTrue(PathwaysColourer.createCompleteColouredMapFor(glycolysis, found, Set.of("2.7.1.1"),
				new File(work, "complete").getPath()));
		assertTrue(new File(work, "complete/pictures/map00010.png").exists());
		found.clear();
		// With no found EC, the call returns false for a folder that was never created.
		assertFalse(PathwaysColourer.createCompleteColouredMapFor(glycolysis, found, Set.of(),
				new File(work, "none").getPath()));
	}

	@Test
	public void kgmlReaderLinksReactionsAndCompounds() throws Exception {
		// Reactions and compounds are keyed by their entry ids in the glycolysis KGML.
		KEGG_XML_Reader reader = new KEGG_XML_Reader("path:map00010");
		Map<Integer, PathwayReaction> reactions = reader.getreactions();
		Map<Integer, PathwayCompound> compounds = reader.getcompounds();
		assertEquals(Set.of(10, 11, 12, 13), reactions.keySet());
		assertEquals(7, compounds.size());
		assertEquals(Set.of("2.7.1.1"), reactions.get(10).getECs());
		assertFalse(reactions.get(10).isReversible());
		assertTrue(reactions.get(11).isReversible());
		// Glucose 6-phosphate: made by R00299, shared with R00771 through an ECrel relation.
		PathwayCompound g6p = compounds.get(2);
		assertTrue(g6p.needsinput() && g6p.needsoutput());
		assertEquals(Set.of(reactions.get(10)), new HashSet<PathwayReaction>(g6p.getpReactions()));
		assertEquals(Set.of(reactions.get(11)), new HashSet<PathwayReaction>(g6p.getspReactions()));
		// Glucose: only used by R00299.
		PathwayCompound glucose = compounds.get(1);
		assertFalse(glucose.needsinput());
		assertTrue(glucose.needsoutput());
		assertEquals(Set.of(reactions.get(10)), new HashSet<PathwayReaction>(glucose.getsReactions()));
	}

	@Test
	public void webServiceParsesCompoundsReactionsAndECs() {
		// Drug and glycan ids are parsed like compounds, into the same dictionary keyed by id.
		Map<String, KeggCompound> compounds = KeggWebService.getKeggCompoundsDictionnaryFor(List.of("C00031", "G00001", "D00001"));
		assertEquals(Set.of("C00031", "G00001", "D00001"), compounds.keySet());
		assertEquals("C6H12O6", compounds.get("C00031").getFormula());
		assertEquals("D-Glucose", compounds.get("C00031").getName());
		assertEquals("H2O", KeggWebService.getKeggCompoundFor("D00001").getFormula());
		KeggReaction r01061 = KeggWebService.getKeggReactionsDictionnaryFor(List.of("R01061")).get("R01061");
		// Substrates and products are compared as sets, so their order in the equation does not
		// matter.
		assertEquals(Set.of("C00118", "C00009", "C00003"), new HashSet<String>(r01061.getSubstrates()));
		assertEquals(Set.of("C00236", "C00004", "C00080"), new HashSet<String>(r01061.getProducts()));
		assertEquals(Set.of("1.2.1.12"), KeggWebService.getKeggReactionFor("R01061").getECs());
		// A pathway name wrapped onto a second line is kept once, whole.
		assertEquals(Set.of("Glycolysis / Gluconeogenesis"), new KeggReaction("ENTRY       R00299\n"
				+ "PATHWAY     PATH: rn00010  Glycolysis /\n                           Gluconeogenesis\n").getPathways());
		KeggEC hexokinase = KeggWebService.getKeggECsDictionnaryFor(List.of("2.7.1.1")).get("2.7.1.1");
		// An EC's reactions include the ones the mapper rejects, here R00801 and R00086.
		assertEquals(Set.of("R00299", "R00801", "R00086"), hexokinase.getReactions());
		assertEquals(Set.of("C00002", "C00031"), new HashSet<String>(hexokinase.getSubstrates()));
		assertEquals(Set.of("R00754", "R00623"), KeggWebService.getKeggRIDsFor(List.of("1.1.1.1")).get("1.1.1.1"));
		// The compound ids come back as one space-separated string, which is split here.
		assertEquals(Set.of("C00354", "C00111", "C00118"),
				new HashSet<String>(Arrays.asList(KeggWebService.getKeggCompoundsIDListFor(new String[] { "R01070" }).split(" "))));
	}

	@Test
	public void mapColorationPrintsThePageAndImageAddresses() throws Exception {
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			HashMap<String, Integer> found = new HashMap<String, Integer>();
			found.put("2.7.1.1", 1);
			PathwayMapColoration.getColouredMapFor(PathwaysColourer.getreferencePathways()[0], found, "unused");
		} finally {
			System.setOut(console);
		}
		// Only the printed addresses are checked, page first and picture second, each on its own
		// line.
		assertEquals("http://www.genome.jp/kegg/pathway/map/map00010.html\n"
				+ "http://www.genome.jp/kegg/pathway/map/map00010.png\n", printed.toString());
	}

	/** A maps folder as checkMapInputDir leaves it, from the site's map00010. */
	static File localMaps() throws IOException {
		// Copies the sample map page and picture and writes an ec_map.tab naming three ECs; every
		// copy and write overwrites, so two tests can share the folder.
		File maps = new File(work, "localmaps");
		maps.mkdirs();
		for (String file : List.of("map00010.html", "map00010.png"))
			Files.copy(new File("stubs/kegg/www/kegg/pathway/map/" + file).toPath(), new File(maps, file).toPath(),
					java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		Files.writeString(new File(maps, "ec_map.tab").toPath(), "2.7.1.1\tmap00010\n1.2.1.12\tmap00010\n1.1.1.1\tmap00010\n");
		return maps;
	}

	@Test
	public void localColourerMarksECsPresentOrAbsent() throws Exception {
		File out = new File(work, "local4");
		// Arguments in order: the file of present ECs, the rules file, the maps folder and the
		// output folder.
		PathwaysColourer_Local.main(new String[] { write("present.txt", "2.7.1.1\n").getPath(),
				"stubs/release/genome_rules.xml", localMaps().getPath(), out.getPath() });
		String page = read(new File(out, "map00010.html"));
		// In boolean mode, a listed EC is green, an EC that has a predictor but is not listed is
		// white, and an EC without a predictor is grey.
		assertTrue(page.contains("showInfo('EC:2.7.1.1<br><br>This activity is predicted as present in you dataset','#00FF00', this);"));
		assertTrue(page.contains("showInfo('EC:1.2.1.12<br><br>This activity is predicted as absent in you dataset','#FFFFFF', this);"));
		assertTrue(page.contains("showInfo('EC:5.3.1.9<br><br>This EC does not have any predictor yet. Thus it is unpredictable','#808080', this);"));
		assertTrue(read(new File(out, "index.html")).contains("<a href=\"map00010.html\">map00010:  Glycolysis / Gluconeogenesis - Reference pathway</a>"));

		// A map whose picture is missing is left out; the maps after it are still coloured.
		File maps = new File(work, "nopicture");
		maps.mkdirs();
		for (String file : List.of("map00010.html", "map00020.html", "map00020.png"))
			Files.copy(new File("stubs/kegg/www/kegg/pathway/map/" + file).toPath(), new File(maps, file).toPath(),
					java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		Files.writeString(new File(maps, "ec_map.tab").toPath(), "2.7.1.1\tmap00010\n2.3.3.1\tmap00020\n");
		out = new File(work, "local4b");
		PathwaysColourer_Local.main(new String[] { write("both.txt", "2.7.1.1\n2.3.3.1\n").getPath(),
				"stubs/release/genome_rules.xml", maps.getPath(), out.getPath() });
		String index = read(new File(out, "index.html"));
		assertFalse(index.contains("map00010.html"));
		// endsWith checks that the index is still closed after the skipped map.
		assertTrue(index.contains("<a href=\"map00020.html\">") && index.endsWith("</html>\n"));
	}

	@Test
	public void localColourerListsTheEnzymesOfAProteome() throws Exception {
		File out = new File(work, "local5");
		// The enzyme file and the candidate file each give, per line, the EC, the sequence names
		// and a probability, separated by tabs.
		PathwaysColourer_Local.CreateMaps(
				write("enzymes.txt", "2.7.1.1\tseqA\t0.5\n2.7.1.1\tseqB #AND# 5'-seqC\t0.75\n").getPath(),
				write("candidates.txt", "1.1.1.1\tseqD (missing domain)\t0\n").getPath(),
				"stubs/release/genome_rules.xml", localMaps().getPath(), out.getPath());
		// Enzymes of an EC are listed by probability, highest first, and the quote in 5'-seqC is
		// dropped, keeping the single-quoted showInfo argument whole.
		String page = read(new File(out, "map00010.html"));
		// 0.75: red and blue 255-191, green 255.
		assertTrue(page.contains("showInfo('EC:2.7.1.1<br><br>This activity is predicted with a probability of 0.75"
				+ "<br><br>Enzymes:<br>seqB #AND# 5-seqC (0.75)<br>seqA (0.5)','#40FF40', this);"));
		// A candidate with probability 0 is listed under candidate enzymes, and its EC stays
		// white.
		assertTrue(page.contains("showInfo('EC:1.1.1.1<br><br>None of the predictors concerning that EC number has been matched"
				+ "<br><br>Candidate enzymes:<br>seqD (missing domain) (0.0)','#FFFFFF', this);"));
		BufferedImage picture = ImageIO.read(new File(out, "pictures/map00010.png"));
		assertEquals(0x40FF40, picture.getRGB(50, 30) & 0xFFFFFF);
		assertEquals(0x808080, picture.getRGB(50, 80) & 0xFFFFFF);
	}
}
