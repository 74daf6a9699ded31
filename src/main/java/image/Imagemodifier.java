/*
 * Highlights the EC areas of a pathway map. It parses the map's HTML for areas and paints each EC
 * area red onto a blank transparent canvas the size of the map image. It then lays the map on top
 * with its white pixels made transparent, so red shows only where the map was white, and displays
 * the result in a window. createComposite stacks two images, and convert copies one into a
 * screen-compatible translucent image.
 */
package image;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

import parser.HtmlParser;

public class Imagemodifier {

	public static void main(String[] args) {
		String map_html_file = "/media/Elements/tmp/tmp/mapKeegs/map00010.html";
		String map_img_file = "/media/Elements/tmp/tmp/KeegMaps/map00010.png";

		Set<MapArea> ECshapes = null;
		try {
			HtmlInfosExtractor gestionnaire = new HtmlInfosExtractor();
			FileReader fr = new FileReader(map_html_file);
			HtmlParser.parse(gestionnaire, fr);
			ECshapes = gestionnaire.getECAreas();
		} catch (Exception e) {
			System.out.println("Error " + e.getLocalizedMessage());
			// The program exits on any parse failure, so ECshapes is non-null after this block.
			System.exit(1);
		}
		BufferedImage mapImage = null;
		try {
			File file = new File(map_img_file);
			mapImage = ImageIO.read(file);
		} catch (IOException e) {
			System.out.println(e.getLocalizedMessage());
			System.exit(1);
		}

		// A TYPE_INT_ARGB image starts fully transparent, so only the painted areas carry colour.
		BufferedImage ColoredImage = new BufferedImage(mapImage.getWidth(), mapImage.getHeight(),
				BufferedImage.TYPE_INT_ARGB);

		Graphics graphics = ColoredImage.getGraphics();

		Iterator<MapArea> tpit = ECshapes.iterator();
		while (tpit.hasNext()) {
			MapArea shape = tpit.next();
			graphics.setColor(Color.red);
			int[] x = shape.xcoords;
			int[] y = shape.ycoords;
			if (shape.shape == MapArea.RECT) {
				// Rect coords are "x1,y1,x2,y2", giving x={x1,x2} and y={y1,y2}; "10,20,50,40"
				// fills a 40 by 20 box at (10,20).
				graphics.fillRect(x[0], y[0], x[1] - x[0], y[1] - y[0]);
			} else if (shape.shape == MapArea.POLY) {
				// Each coordinate pair is one vertex of the polygon.
				Polygon s = new Polygon(x, y, y.length);
				graphics.fillPolygon(s);
			} else if (shape.shape == MapArea.CIRCLE) {
				// For a circle "cx,cy,r", x[0]=cx, y[0]=cy and x[1]=r: the oval's box is 2r wide
				// and high, centred on (cx,cy).
				graphics.fillOval(x[0] - x[1], y[0] - x[1], 2 * x[1], 2 * x[1]);
			}
		}

		// Order matters: the red canvas is the bottom layer and the map the top one. Alpha 1 draws
		// the map fully opaque, so red stays visible only under its transparent pixels.
		BufferedImage finalimage = createComposite(ColoredImage,
				Transparency.makeColorTransparent(mapImage, Color.WHITE), 1);

		JFrame frame = new JFrame();
		JLabel label = new JLabel(new ImageIcon(finalimage));

		frame.getContentPane().add(label, BorderLayout.CENTER);
		frame.pack();
		frame.setVisible(true);

	}

	/**
	 * The buffer is as large as the bigger of the two images in each dimension. Both images are
	 * drawn from the top-left corner, im1 as is and im2 over it, blended with the given alpha in
	 * [0,1].
	 */
	public static BufferedImage createComposite(BufferedImage im1, BufferedImage im2, float alpha) {
		BufferedImage buffer = new BufferedImage(Math.max(im1.getWidth(), im2.getWidth()),
				Math.max(im1.getHeight(), im2.getHeight()), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = buffer.createGraphics();
		g2.drawImage(im1, null, null);
		Composite newComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
		g2.setComposite(newComposite);
		g2.drawImage(im2, null, null);
		g2.dispose();
		return buffer;
	}

	public static BufferedImage convert(BufferedImage image1) {

		// Needs a local screen device; the new image matches the display's pixel layout while
		// keeping per-pixel alpha.
		GraphicsConfiguration GFX_CONFIG = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
				.getDefaultConfiguration();

		BufferedImage img = GFX_CONFIG.createCompatibleImage(image1.getWidth(), image1.getHeight(),
				java.awt.Transparency.TRANSLUCENT);

		Graphics2D g2 = (Graphics2D) img.getGraphics();
		g2.drawImage(image1, 0, 0, null);
		g2.dispose();
		return img;
	}

}
