/*
 * Runs the map viewer's main on the sample glycolysis map and checks the colours of the picture it
 * shows. It then checks that the HTML area reader keeps going past an attribute that has no value.
 * The sample page and picture are first copied to the fixed paths main reads, because main takes
 * no arguments.
 */
package image;

import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.Test;

import parser.HtmlParser;

/**
 * The viewer on the sample map, copied to the fixed paths its main reads.
 */
public class ImagemodifierTest {

	@Test
	public void showsTheMapWithItsECAreasInRed() throws Exception {
		File html = new File("/media/Elements/tmp/tmp/mapKeegs/map00010.html");
		File png = new File("/media/Elements/tmp/tmp/KeegMaps/map00010.png");
		html.getParentFile().mkdirs();
		png.getParentFile().mkdirs();
		Files.copy(new File("stubs/kegg/www/kegg/pathway/map/map00010.html").toPath(), html.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Files.copy(new File("stubs/kegg/www/kegg/pathway/map/map00010.png").toPath(), png.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Imagemodifier.main(new String[0]);
		// main does not return its window, so the visible Swing frame is searched for among all
		// open frames.
		JFrame frame = null;
		for (Frame f : Frame.getFrames())
			if (f instanceof JFrame && f.isVisible())
				frame = (JFrame) f;
		try {
			JLabel label = (JLabel) frame.getContentPane().getComponent(0);
			// The icon's image is cast to read pixels; where only the colour matters, the alpha
			// byte is masked off.
			BufferedImage shown = (BufferedImage) ((ImageIcon) label.getIcon()).getImage();
			assertEquals(0xFF0000, shown.getRGB(50, 30) & 0xFFFFFF); // inside the 2.7.1.1 box
			assertEquals(0xFF0000, shown.getRGB(180, 180) & 0xFFFFFF); // inside the 1.1.1.1 box
			assertEquals(0, shown.getRGB(200, 100) >>> 24); // white of the map, now transparent
			assertEquals(0xFF000000, shown.getRGB(20, 20)); // the box's black frame
		} finally {
			frame.dispose();
		}
	}

	@Test
	public void areaWithAValuelessAttributeIsRead() throws Exception {
		HtmlInfosExtractor areas = new HtmlInfosExtractor();
		// The valueless nohref attribute comes before the second area, and both areas must still
		// be counted.
		HtmlParser.parse(areas, new StringReader("<area shape=\"rect\" coords=\"1,2,3,4\" title=\"2.7.1.1\" nohref >"
				+ "<area shape=\"rect\" coords=\"5,6,7,8\" title=\"1.1.1.1\">"));
		assertEquals(2, areas.getECAreas().size());
	}
}
