/*
 * Calls Main's static merge and filter methods on hits built in memory, and writes and rereads a
 * parameter file through Parametters. Each hit test registers its own profile name in the static
 * ProfInfos map before building hits, because ModuleHitAnnot takes the ProfInfos object fetched
 * from that map.
 */
package quasara.search;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import quasara.common.ModuleHitAnnot;
import quasara.common.Parametters;
import quasara.common.ProfInfos;
import quasara.common.Sequence;
import quasara.common.SuperModuleHit;

/**
 * Main's public merges and combinations, and the job's parameter file.
 */
public class MainMergeTest {

	@Test
	public void findAllCombinationsKeepsOnlyMinimalAssemblies() {
		// The second argument lists profiles joined by '#', so a covers both P1 and P2 while b and
		// c cover one profile each.
		PeptideHit a = new PeptideHit("a", "P1#P2", 0.9f);
		PeptideHit b = new PeptideHit("b", "P1", 0.8f);
		PeptideHit c = new PeptideHit("c", "P2", 0.7f);
		// Each inner list holds the alternatives for one slot, and each combination takes one
		// entry per slot. The result is compared as a set, so its order is not checked.
		Collection<Collection<PeptideHit>> combinations = Main.findAllCombinations(
				Arrays.asList(Arrays.asList(a, b), Arrays.asList(a, c)));
		// (a,a) is a alone, which makes (a,c) and (b,a) non-minimal.
		assertEquals(new HashSet<Object>(Arrays.asList(Arrays.asList(a), Arrays.asList(b, c))),
				new HashSet<Object>(combinations));
	}

	@Test
	public void mergepartialhitsJoinsColinearPiecesOnly() {
		ProfInfos.addinfo("PROF", "1", 120, 1e-10, 50f, 1e-20, 80f, 1e-5, 30f, null, null);
		ProfInfos prof = ProfInfos.allprofinfos.get("PROF");
		Sequence seq = new Sequence("q", 150);
		ModuleHitAnnot first = new ModuleHitAnnot(seq, prof, 1, 50, 1, 50, 50, 40, 1e-10, 60f, "", "");
		// The profile range 48-110 overlaps the first piece's 1-50 by three positions, yet the two
		// still merge, because both follow the same order on query and profile.
		ModuleHitAnnot second = new ModuleHitAnnot(seq, prof, 60, 120, 48, 110, 61, 50, 1e-12, 70f, "", "");
		// This piece overlaps both others on the query and goes back on the profile relative to
		// second, so it is expected to stay a superhit of its own.
		ModuleHitAnnot overlapping = new ModuleHitAnnot(seq, prof, 30, 80, 20, 70, 51, 20, 1e-3, 20f, "", "");
		// The order of the returned superhits is not fixed, so the next two lines pick them apart
		// by their query start.
		List<SuperModuleHit> superhits = Main.mergepartialhits(Arrays.asList(first, second, overlapping));
		assertEquals(2, superhits.size());
		SuperModuleHit merged = superhits.get(0).getQStart() == 1 ? superhits.get(0) : superhits.get(1);
		SuperModuleHit alone = superhits.get(0) == merged ? superhits.get(1) : superhits.get(0);
		assertEquals(120, merged.getQEnd());
		assertEquals(110, merged.getPEnd());
		// The bit scores of the merged pieces add up: 60 + 70 = 130.
		assertEquals(130f, merged.getBitScore(), 0);
		assertEquals(30, alone.getQStart());
		assertEquals(80, alone.getQEnd());
		// The clique merge groups the same pieces.
		assertEquals(2, Main.mergepartialhits_byclique(new ArrayList<ModuleHitAnnot>(Arrays.asList(first, second, overlapping))).size());
	}

	/**
	 * Checks that, of two overlapping hits, only the one with the better scores is kept.
	 */
	@Test
	public void suppressbadhitsFromKeepsTheBestOfOverlappingHits() {
		ProfInfos.addinfo("FILT", "1", 120, 1e-10, 50f, 1e-20, 80f, 1e-5, 30f, null, null);
		ProfInfos prof = ProfInfos.allprofinfos.get("FILT");
		Sequence seq = new Sequence("q", 400);
		ModuleHitAnnot strong = new ModuleHitAnnot(seq, prof, 1, 100, 1, 100, 100, 80, 1e-30, 90f, "", "");
		// The weak hit shares query 30-100 with the strong hit and has a worse e-value and bit
		// score, so it is the one removed.
		ModuleHitAnnot weak = new ModuleHitAnnot(seq, prof, 30, 130, 10, 110, 101, 30, 1e-5, 40f, "", "");
		// At query 200-319 this hit overlaps neither of the others, so it is kept.
		ModuleHitAnnot apart = new ModuleHitAnnot(seq, prof, 200, 319, 1, 120, 120, 100, 1e-40, 100f, "", "");
		List<ModuleHitAnnot> hits = new ArrayList<ModuleHitAnnot>(Arrays.asList(strong, weak, apart));
		// The list is changed in place, and the survivors keep their original order.
		Main.suppressbadhitsFrom(hits);
		assertEquals(Arrays.asList(strong, apart), hits);
	}

	@Test
	public void parameterFileSurvivesAReload() throws Exception {
		// Creating and then deleting the temp file gives a unique path with no file behind it, so
		// the parameters start from nothing.
		File file = File.createTempFile("paj_", "_params.ppf");
		file.delete();
		Parametters.setParamettersFile(file.getPath());
		Parametters.setParametter("JOB_STATE", "3");
		// The file on disk already holds the value right after setParametter, before any reload.
		assertTrue(Files.readString(file.toPath()).contains("JOB_STATE=3"));
		Parametters.loadParametters(file.getPath());
		assertEquals("3", Parametters.getParametter("JOB_STATE"));
		// A key never set reads back as null, not as an empty string.
		assertNull(Parametters.getParametter("LAST_FILE_INDEX"));
		file.delete();
	}
}
