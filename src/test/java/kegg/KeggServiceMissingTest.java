package kegg;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Without the folder of the KEGG data, the callers report the service problem and go on.
 */
public class KeggServiceMissingTest {

	@Test
	public void unsetDataFolderGivesTheServiceProblemPath() {
		System.clearProperty("keggapi.dir");
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			assertNull(KeggWebService.getKeggCompoundFor("C00001"));
			assertTrue(Downloader.getMapPathwaysIDs().isEmpty());
		} finally {
			System.setOut(console);
		}
		assertTrue(printed.toString().startsWith("Problem with Kegg web service: keggapi.dir"));
	}
}
