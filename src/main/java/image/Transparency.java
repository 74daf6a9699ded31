/*
 * Makes every pixel of a given colour transparent. An RGB filter zeroes the alpha of matching
 * pixels, the AWT toolkit produces the filtered image, and the result is redrawn into a new ARGB
 * BufferedImage the size of the source.
 */
package image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;

public class Transparency {

	   public static BufferedImage makeColorTransparent(BufferedImage im, final Color color)
	    {
	        ImageFilter filter = new RGBImageFilter()
	        {
	            // the color we are looking for... Alpha bits are set to opaque
	            public int markerRGB = color.getRGB() | 0xFF000000;

	            @Override
	            public final int filterRGB(int x, int y, int rgb)
	            {
	                // Alpha is forced on before comparing, so a pixel matches on its RGB alone,
	                // whatever its own alpha.
	                if ((rgb | 0xFF000000) == markerRGB)
	                {
	                    // Mark the alpha bits as zero - transparent
	                    return 0x00FFFFFF & rgb;
	                }
	                else
	                {
	                    // nothing to do
	                    return rgb;
	                }
	            }
	        };

	        ImageProducer ip = new FilteredImageSource(im.getSource(), filter);
	        Image image= Toolkit.getDefaultToolkit().createImage(ip);
	        return ImageToBufferedImage(image,im.getWidth(),im.getHeight());
	    }
	    
	    private static BufferedImage ImageToBufferedImage(Image image, int width, int height)
	    {
	        // The destination starts fully transparent, so pixels the filter cleared stay clear.
	        BufferedImage dest = new BufferedImage(width, height ,BufferedImage.TYPE_INT_ARGB);
	        Graphics2D g2 = dest.createGraphics();
	        g2.drawImage(image, 0, 0, null);
	        g2.dispose();
	        return dest;
	    }

}
