/*
 * Describes one area of an HTML image map. It holds the raw shape, coords, href and title strings
 * and a type derived from the title: EC number, map identifier or other. EC areas also get a shape
 * code and parsed vertex arrays, because the constructor classifies first and parses coordinates
 * only for EC areas.
 */
package image;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MapArea {

	/* Shape types codes */
	public static final short RECT = 0;
	public static final short POLY = 1;
	public static final short CIRCLE = 2;

	/* type codes */
	public static final short EC_TYPE = 0;
	public static final short MAP_TYPE = 1;
	public static final short OTHER_TYPE = 2;


	/**
	 * An EC number is four dot-separated parts, and the last three may also hold '-' or '+', so
	 * "2.7.1.-" matches.
	 */
	private static Pattern ECpat = Pattern.compile("(\\d+\\.[-\\d+]+\\.[-\\d+]+\\.[-\\d+]+)");
	private static Pattern mappat = Pattern.compile("(map\\d+)");


	public short type;
	public short shape; // codes RECT POLY or CIRCLE
	public String objname;

	public int[] xcoords;
	public int[] ycoords;

	public String shapestr;
	public String coords;
	public String href;
	public String title;


	public MapArea(String shape,String coords,String href,String title){
		this.shapestr=shape;
		this.coords=coords;
		this.href=href;
		this.title=title;
		
		if (title!=null) {
			defineType(title);
			if(this.isEC()){
				setShapeType(shape);
				setCoords(coords);
			}
		}
	}
	

	/**
	 * Anything that is neither poly nor circle, a rect included, maps to RECT; typestr must be
	 * non-null.
	 */
	public void setShapeType(String typestr) {
		if (typestr.startsWith("poly"))
			this.shape = POLY;
		else if (typestr.startsWith("circle"))
			this.shape = CIRCLE;
		else
			this.shape = RECT;
	}

	public void setCoords(String coords) {
		String[] coordselem = coords.split(",");
		// An odd count gets one extra point whose y stays 0: circle "5,6,3" gives xcoords {5,3}
		// and ycoords {6,0}.
		int nbpoints = (int) Math.ceil(coordselem.length / 2.0);
		this.xcoords = new int[nbpoints];
		this.ycoords = new int[nbpoints];

		int index = 0;
		boolean xcoord = true;
		for (int i = 0; i < coordselem.length; i++) {
			if (xcoord) {
				// Non-numeric or space-padded values throw NumberFormatException.
				this.xcoords[index] = Integer.valueOf(coordselem[i]);
				xcoord = false;
			} else {
				this.ycoords[index] = Integer.valueOf(coordselem[i]);
				index++;
				xcoord = true;
			}
		}
	}


	private void defineType(String title){

		// The EC pattern is tried first, so a title holding both an EC number and a map identifier
		// counts as EC.
		Matcher m = ECpat.matcher(title);
		if (m.find()){
			this.type=EC_TYPE;	
			this.objname=m.group();
		}else{ 
			m = mappat.matcher(title);
			if (m.find()) {
				this.type=MAP_TYPE;
				this.objname=m.group();
			}else{			
				this.type=OTHER_TYPE;
			}			
		}
		
	}
	
	public boolean isEC(){
		if (this.type==EC_TYPE)
				return true;
		else 
			return false;		
	}

	public boolean isMap(){
		if (this.type==MAP_TYPE)
				return true;
		else 
			return false;		
	}
	
}
