/*
 * Reads a small rule set once into the static ProfInfos.allprofinfos map, then builds hits on
 * those profiles and checks the numbers that SuperModuleHit and RuleHit derive from them:
 * probabilities taken from the bit-score distributions, completeness and fragment status, and the
 * catalytic residue check. Each test goes through the helpers superHit, catalyticHit and ruleHit.
 * Those helpers look profiles up by accession in the shared map, so they depend on the class-level
 * setup having run first. ruleHit always judges its hits against the main rule of DOM_N.
 */
package quasara.common;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashSet;

import javax.xml.parsers.SAXParserFactory;

import org.junit.BeforeClass;
import org.junit.Test;

import quasara.search.SearchParametters;

/**
 * Probabilities and residue checks of hits on profiles read from annotation rules, as Main reads
 * them.
 */
public class HitScoringTest {

	/**
	 * Two rules are defined. The first rule has two representative profiles, each with positive
	 * and negative bit-score samples, and DOM_N also has a D expected at profile position 12. The
	 * second rule has a profile with negatives only. The DOM_N samples give the means used below:
	 * (150+165+180)/3=165 and (110+130+150)/3=130.
	 */
	static final String RULES = "<RULES>"
			+ "<RULE ECs=\"1.2.1.12\"><REPRESENTATIVE_PROFILES>"
			+ "<PROFILE ac=\"DOM_N\" length=\"100\"><HITS_DISTRIBUTIONS>"
			+ "<DISTRIBUTION type=\"POSITIVES\" distribution=\"150; 165; 180\"/>"
			+ "<DISTRIBUTION type=\"NEGATIVES\" distribution=\"110;130;150\"/>"
			+ "</HITS_DISTRIBUTIONS><CATALYTIC_RESIDUE position=\"12\" type=\"D\"/></PROFILE>"
			+ "<PROFILE ac=\"DOM_C\" length=\"100\"><HITS_DISTRIBUTIONS>"
			+ "<DISTRIBUTION type=\"POSITIVES\" distribution=\"170;190\"/>"
			+ "<DISTRIBUTION type=\"NEGATIVES\" distribution=\"150;160\"/>"
			+ "</HITS_DISTRIBUTIONS></PROFILE>"
			+ "</REPRESENTATIVE_PROFILES></RULE>"
			+ "<RULE ECs=\"3.1.1.1\"><REPRESENTATIVE_PROFILES>"
			+ "<PROFILE ac=\"NOPOS\" length=\"100\"><HITS_DISTRIBUTIONS>"
			+ "<DISTRIBUTION type=\"NEGATIVES\" distribution=\"40\"/>"
			+ "</HITS_DISTRIBUTIONS></PROFILE>"
			+ "</REPRESENTATIVE_PROFILES></RULE></RULES>";

	/**
	 * Runs once before every test of the class. Without it, allprofinfos.get returns null for
	 * DOM_N, DOM_C and NOPOS.
	 */
	@BeforeClass
	public static void readRules() throws Exception {
		SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(RULES.getBytes()),
				new AnnotationRulesXMLHandler2());
	}

	/**
	 * Builds a single-piece hit on query 1-100 and profile 1-100 of a 100-long profile, so the
	 * profile is fully covered. Only the bit score and the alignment strings change between calls.
	 */
	static SuperModuleHit superHit(String profile, float bitscore, String seqalign, String profalign) {
		ModuleHitAnnot hit = new ModuleHitAnnot(new Sequence("q", 120), ProfInfos.allprofinfos.get(profile), 1, 100, 1,
				100, 100, 80, 1e-30, bitscore, seqalign, profalign);
		return new SuperModuleHit(new HashSet<ModuleHitAnnot>(Arrays.asList(hit)));
	}

	static RuleHit ruleHit(SuperModuleHit... hits) {
		return new RuleHit(new HashSet<SuperModuleHit>(Arrays.asList(hits)), ProfInfos.allprofinfos.get("DOM_N").getMainRule());
	}

	@Test
	public void superHitProbabilityFollowsTheHitDistributions() {
		// Positives: mean 165, sd 12.25; negatives: mean 130, sd 16.33; prior 3/6.
		// 147.5 bits: PP=Phi(-1.429)=0.0765, PN=1-Phi(1.072)=0.1419, 0.0765/(0.0765+0.1419)=0.350.
		SuperModuleHit hit = superHit("DOM_N", 147.5f, "", "");
		// The 1e-3 tolerance absorbs the rounding of the Phi values in the hand calculation above.
		assertEquals(0.3503, hit.getProbability(), 1e-3);
		// At 160 bits the hit lies nearer the positive mean of 165 and further from the negative
		// mean of 130, so the ratio rises.
		assertTrue(superHit("DOM_N", 160f, "", "").getProbability() > hit.getProbability());
		// NOPOS has no positive distribution, so its probability is expected to stay 0 even at 500
		// bits.
		assertEquals(0, superHit("NOPOS", 500f, "", "").getProbability(), 0);
	}

	@Test
	public void ruleHitProbabilityJoinsItsCompleteRepresentativeHits() {
		SuperModuleHit n = superHit("DOM_N", 147.5f, "", "");
		// Comparing against 0.35f with a 1e-6 tolerance, where the exact ratio is 0.3503, means
		// the rule-hit probability is expected to come out rounded to two decimals.
		assertEquals(0.35f, ruleHit(n).getProbability(), 1e-6);
		// DOM_C at 165 bits: PP=Phi(-1.5)=0.0668, PN=1-Phi(2)=0.0228 (sd 5);
		// 0.5*0.0765*0.0668/(0.5*0.0765*0.0668+0.5*0.1419*0.0228)=0.61.
		RuleHit both = ruleHit(n, superHit("DOM_C", 165f, "", ""));
		assertEquals(0.61f, both.getProbability(), 1e-6);
		// Both representative profiles of the rule are hit here, which is what the completeness
		// check is expected to need.
		assertTrue(both.isComplete());
		// A piece covering 40% of the profile is a fragment and gives no probability.
		ModuleHitAnnot piece = new ModuleHitAnnot(new Sequence("q", 40), ProfInfos.allprofinfos.get("DOM_N"), 1, 40, 1, 40,
				40, 30, 1e-10, 160f, "", "");
		RuleHit fragment = ruleHit(new SuperModuleHit(new HashSet<ModuleHitAnnot>(Arrays.asList(piece))));
		assertEquals(0f, fragment.getProbability(), 0);
		assertTrue(fragment.canbeFragment());
		// A hit on a profile without a rule is nobody's child.
		ProfInfos.addinfo("NORULE", "1", 100, 1e-10, 50f, 1e-20, 80f, 1e-5, 30f, null, null);
		// NORULE is registered with null for its last two arguments and is read by no rule, so it
		// has no main rule to be a child of.
		assertFalse(superHit("NORULE", 160f, "", "").canBeChildOf(n));
	}

	@Test
	public void catalyticResidueIsReadThroughTheAlignment() {
		// From profile position 10: A=10, C=11, the profile gap, then 12 and 13.
		SuperModuleHit right = catalyticHit(10, "ACWDE", "AC-DE");
		// Here W falls on position 12 instead of D, so the residue check is expected to fail with
		// status BAD.
		SuperModuleHit wrong = catalyticHit(10, "ACDWE", "AC-DE");
		// The alignment starts at profile position 50 and never reaches position 12, so the status
		// is UNKNOWN, and an unknown residue still passes.
		SuperModuleHit uncovered = catalyticHit(50, "DDDDD", "DDDDD");
		assertTrue(ruleHit(right).isOkForCatalyticResidues());
		assertEquals(SearchParametters.QUITE_UNSURE, right.getCatalyticResiduesStatus());
		assertFalse(ruleHit(wrong).isOkForCatalyticResidues());
		assertEquals(SearchParametters.BAD, wrong.getCatalyticResiduesStatus());
		assertTrue(ruleHit(uncovered).isOkForCatalyticResidues());
		assertEquals(SearchParametters.UNKNOWN, uncovered.getCatalyticResiduesStatus());
	}

	/**
	 * The hit's profile span runs from pstart to pstart+90, while the alignment strings cover only
	 * their first few columns from pstart.
	 */
	static SuperModuleHit catalyticHit(int pstart, String seqalign, String profalign) {
		ModuleHitAnnot hit = new ModuleHitAnnot(new Sequence("q", 120), ProfInfos.allprofinfos.get("DOM_N"), 1, 100,
				pstart, pstart + 90, 100, 80, 1e-30, 160f, seqalign, profalign);
		return new SuperModuleHit(new HashSet<ModuleHitAnnot>(Arrays.asList(hit)));
	}
}
