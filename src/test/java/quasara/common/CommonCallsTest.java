package quasara.common;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;

/**
 * The public calls of quasara.common that other code makes: the properties cache, the rules
 * handler and the sequence's own merge and report.
 */
public class CommonCallsTest {

	@Test
	public void cacheLoadsSavesAndSetsTheProxy() throws Exception {
		File file = File.createTempFile("quasara", ".properties");
		Files.writeString(file.toPath(), "USE_PROXY=true\nPROXY_SERVER=127.0.0.1\nPROXY_PORT=3128\nVERSION=old\n");
		assertTrue(Cache.loadProperties(file.getPath()));
		assertEquals("127.0.0.1", System.getProperty("http.proxyHost"));
		assertEquals("3128", System.getProperty("http.proxyPort"));
		// VERSION is dropped on load and written back as Test.
		assertEquals("Test", Cache.getProperty("VERSION"));
		Cache.setProperty("LAST_DIR", "/data");
		assertTrue(Files.readString(file.toPath()).contains("LAST_DIR=/data"));
		assertFalse(Cache.loadProperties(file.getPath() + ".missing"));
		file.delete();
	}

	@Test
	public void rulesHandlerRegistersProfilesAndPredictableECs() throws Exception {
		String rules = "<RULES><RULE ECs=\"1.1.1.1; 1.1.1.2\"><REPRESENTATIVE_PROFILES>"
				+ "<PROFILE ac=\"R1\" length=\"200\"><THRESHOLDS><THRESHOLD type=\"bestMCC\" evalue=\"1e-5\" score=\"high\"/>"
				+ "</THRESHOLDS><CATALYTIC_RESIDUE position=\"40\" type=\"C\"/></PROFILE></REPRESENTATIVE_PROFILES>"
				+ "<OPTIONAL_PROFILES><PROFILE ac=\"O1\" length=\"80\"/></OPTIONAL_PROFILES></RULE>"
				+ "<RULE ECs=\"2.2.2.2\"><THRESHOLDS><THRESHOLD type=\"noFN\" evalue=\"0.1\" score=\"25\"/></THRESHOLDS>"
				+ "<REPRESENTATIVE_PROFILES><PROFILE ac=\"O1\" length=\"90\"/></REPRESENTATIVE_PROFILES></RULE></RULES>";
		AnnotationRulesXMLHandler handler = new AnnotationRulesXMLHandler();
		SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(rules.getBytes()), handler);
		assertEquals(Set.of("1.1.1.1", "1.1.1.2", "2.2.2.2"), handler.getAllPredictableECs());
		ProfInfos r1 = ProfInfos.allprofinfos.get("R1");
		assertEquals(200, r1.getLength());
		assertEquals(1e-5, r1.evalue_threshold, 0);
		assertEquals(Float.MAX_VALUE, r1.score_threshold, 0);
		assertEquals(40, r1.getCatalyticRes().get(0).position);
		assertTrue(r1.isRepresentativeProfile());
		assertEquals(Set.of("1.1.1.1", "1.1.1.2"), r1.getMainRule().getECs());
		// The representative entry of O1 replaces the optional one read first.
		assertEquals(90, ProfInfos.allprofinfos.get("O1").getLength());
		assertEquals(Set.of("2.2.2.2"), ProfInfos.allprofinfos.get("O1").getMainRule().getECs());
		assertEquals(25f, ProfInfos.allprofinfos.get("O1").getMainRule().getPotentialScoreThreshold(), 0);
		// A rule merged with another on the same profiles takes its ECs.
		ECrule merged = new ECrule("R1 AND R2", "1.1.1.1");
		merged.fusionWith(new ECrule("R2 AND R1", "1.1.1.2"));
		assertEquals(Set.of("1.1.1.1", "1.1.1.2"), merged.getECs());
	}

	@Test(timeout = 20000)
	public void sequenceMergesItsPartialHitsAndReportsThem() {
		ProfInfos.addinfo("SEQPROF", "1", 120, 1e-10, 50f, 1e-20, 80f, 1e-5, 30f, null, null);
		ProfInfos prof = ProfInfos.allprofinfos.get("SEQPROF");
		Sequence seq = new Sequence("q", 150);
		ModuleHitAnnot first = new ModuleHitAnnot(seq, prof, 1, 50, 1, 50, 50, 40, 1e-10, 60f, "", "");
		ModuleHitAnnot second = new ModuleHitAnnot(seq, prof, 60, 120, 48, 110, 63, 50, 1e-12, 70f, "", "");
		ModuleHitAnnot overlapping = new ModuleHitAnnot(seq, prof, 30, 80, 20, 70, 51, 20, 1e-3, 20f, "", "");
		Vector<ModuleHitAnnot> merged = Sequence.mergepartialhits(new Vector<ModuleHitAnnot>(Arrays.asList(first, second, overlapping)));
		assertEquals(2, merged.size());
		seq.hits = new Vector<ModuleHitAnnot>(merged);
		seq.hits.sort(new ModuleHitIndexComparator());
		// 1-120 on the query, 1-110 of 120 on the profile: 0 missing before, 10 after, 91%;
		// identity 80% over 50 and 79.4% over 63; e-values multiply, bit scores add.
		String[] report = seq.getReport().split("\n");
		assertTrue(report[0], report[0].matches("q\tSEQPROF\t1\t120\t1\t110\t0\t10\t91\t79\\.6\\d*\t1\\.0E-22\t130\\.0"));
		assertTrue(report[1], report[1].startsWith("q\tSEQPROF\t30\t80\t20\t70\t19\t50\t42\t39.2"));
		// A hit with a negative bit score still makes its own merged hit.
		ModuleHitAnnot negative = new ModuleHitAnnot(seq, prof, 1, 50, 1, 50, 50, 40, 5, -2f, "", "");
		assertEquals(1, Sequence.mergepartialhits(new Vector<ModuleHitAnnot>(List.of(negative))).size());
	}
}
