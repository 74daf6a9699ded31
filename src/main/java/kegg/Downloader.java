/*
 * Fetches data from the KEGG SOAP service and the KEGG website and writes it to local files. One
 * lazily opened service port, shared by the service-based methods, serves ID listings, batched
 * flat-file downloads and EC-to-pathway links. Direct URL reads fetch MOL files and pathway map
 * pages with their images. downloadMaps drives the map path: it filters the pathway index page and
 * calls downloadMap for each map, which saves the map image. It then links EC numbers to the
 * collected maps.
 */
package kegg;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import keggapi.Definition;
import keggapi.KEGGLocator;
import keggapi.KEGGPortType;

public class Downloader {

	/**
	 * Stays null until openKeggConnection succeeds.
	 */
	private static KEGGPortType keggserv;

	public Downloader() {
	}

	public static void main(String[] args) {
		try {
			String outputdir = "/home/user/junk/kegg";
			Downloader.downloadKeggInfosFor(Downloader.getAllECsIDs(), outputdir + File.separator + "enzymes");

			System.out.println("End");
		} catch (Exception e) {
			System.out.println("Problem with Kegg web service: " + e.getLocalizedMessage());
		}
	}



	/**
	 * If the locator fails, the error is printed and keggserv stays null, so the next call tries
	 * again.
	 */
	private static void openKeggConnection() {
		if (keggserv == null) {
			try {
				keggserv = new KEGGLocator().getKEGGPort();
			} catch (Exception e) {
				System.out.println("Problem with Kegg web service: " + e.getLocalizedMessage());
			}
		}
	}

	/**
	 * Returns null when the connection could not be opened.
	 */
	public static KEGGPortType getKeggServer() {
		Downloader.openKeggConnection();
		return keggserv;
	}
	
	public static List<String> getAllcompoundsIDs() {
		return Downloader.getAllLigandsIDs("compound","cpd");
	}

	public static List<String> getAllDrugsIDs() {
		return Downloader.getAllLigandsIDs("drug","dr");
	}

	public static List<String> getAllGlycanIDs() {
		return Downloader.getAllLigandsIDs("glycan","gl");
	}

	/**
	 * Each bfind result line starts with a prefixed ID, and the first whitespace-separated token
	 * loses its "type:" prefix, so "cpd:C00022 Pyruvate" gives "C00022". On failure the IDs read
	 * so far are returned.
	 */
	private static List<String> getAllLigandsIDs(String db,String type) {
		List<String> compounds_ids = new ArrayList<String>();
		try {
			Downloader.openKeggConnection();
			BufferedReader in = new BufferedReader(
					new StringReader(keggserv.bfind(db+" "+type)));
			String inputLine;
			while ((inputLine = in.readLine()) != null) {
				String cmpdID = inputLine.split("\\s+")[0].replaceFirst(type+":", "");
				compounds_ids.add(cmpdID);
			}
			in.close();
			return compounds_ids;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return compounds_ids;
	}

	/**
	 * Same parsing as getAllLigandsIDs, with the "rn:" prefix.
	 */
	public static List<String> getAllReactionsIDs() {
		List<String> ids = new ArrayList<String>();
		try {
			Downloader.openKeggConnection();
			BufferedReader in = new BufferedReader(
					new StringReader(keggserv.bfind("reaction rn")));
			String inputLine;
			while ((inputLine = in.readLine()) != null) {
				String id = inputLine.split("\\s+")[0].replaceFirst("rn:", "");
				ids.add(id);
			}
			in.close();
			return ids;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ids;
	}

	public static List<String> getAllECsIDs() {
		List<String> ids = new ArrayList<String>();
		try {
			Downloader.openKeggConnection();
			BufferedReader in = new BufferedReader(
					new StringReader(keggserv.bfind("enzyme ec")));
			String inputLine;
			while ((inputLine = in.readLine()) != null) {
				String id = inputLine.split("\\s+")[0].replaceFirst("ec:", "");
				ids.add(id);
			}
			in.close();
			return ids;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ids;
	}

	/**
	 * IDs go to bget in batches of 100. Each is prefixed by database from its first letter, or as
	 * an EC number when it starts with digits and a dot. All answers are concatenated into one
	 * output file, overwritten if present, and errors are only printed.
	 */
	public static void downloadKeggInfosFor(Collection<String> keggIDs, String outputfile) {
		try {
			Downloader.openKeggConnection();
			String request = "";
			int nbelemsinreq = 0;
			BufferedWriter out = new BufferedWriter(new FileWriter(outputfile));

			for (String keggID : keggIDs) {

				if (keggID.startsWith("R")) {
					request = request +"rn:"+ keggID + " ";
				} else if (keggID.startsWith("C")) {
					request = request + "cpd:" + keggID + " ";
				}else if (keggID.startsWith("G")) {
					request = request + "gl:" + keggID + " ";
				}else if (keggID.startsWith("D")) {
					request = request + "dr:" + keggID + " ";
				}else if (keggID.matches("^\\d+\\..*")) {
					request = request + "ec:" + keggID + " ";
				}
				nbelemsinreq++;
				if (nbelemsinreq == 100) {
					String answer = keggserv.bget(request);
					out.write(answer);
					request = "";
					nbelemsinreq = 0;
				}
			}
			// Sends the last partial batch: with 250 IDs, two full batches go out in the loop and
			// 50 IDs here.
			if (!request.isEmpty()) {
				String answer = keggserv.bget(request);
				out.write(answer);
			}
			out.flush();
			out.close();
		} catch (Exception e) {
			System.out.println("Problem with Kegg web service: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Fetches one MOL file per ID into outputdir, choosing drug, glycan or compound by the first
	 * letter; the first failure stops the remaining downloads.
	 */
	public static void downloadKeggMolFilesFor(Collection<String> keggIDs, String outputdir) {
		try {
			new File(outputdir).mkdirs();
			for (String keggID : keggIDs) {
				String url = "http://www.genome.jp/dbget-bin/www_bget?-f+m+";
				if (keggID.startsWith("D")) {
					url = url + "drug";
				} else if (keggID.startsWith("G")) {
					url = url + "glycan";
				} else {
					url = url + "compound";
				}
				url = url + "+" + keggID;
				URL molURL = new URL(url);
				InputStream in = molURL.openStream();
				File of = new File(outputdir + File.separator + keggID + ".mol");
				OutputStream out = new BufferedOutputStream(new FileOutputStream(of));
				int b;
				// Copies byte by byte; the buffered stream keeps the single-byte writes cheap.
				while ((b = in.read()) != -1) {
					out.write(b);
				}
				out.flush();
				out.close();
				in.close();
				// An empty response leaves no file behind.
				if (of.length() == 0) {
					of.delete();
				}
			}
		} catch (Exception e) {
			System.out.println("Problem with Kegg web service: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Strips the "path:" prefix from each listed reference pathway; an error leaves the list with
	 * whatever was added before it.
	 */
	public static List<String> getMapPathwaysIDs() {
		List<String> ids = new ArrayList<String>();
		try {
			Downloader.openKeggConnection();
			Definition[] definitions = keggserv.list_pathways("map");
			
			for (Definition def : definitions) {
				ids.add(def.getEntry_id().replaceFirst("path:", ""));
			}
		
		} catch (Exception e) {
			System.out.println("Problem with Kegg web service: " + e.getLocalizedMessage());
		}
		return ids;
	}

	/**
	 * Builds an index from each EC number to the set of pathways containing it, then writes one
	 * line per EC: the EC, a tab, and its pathway IDs separated by spaces in set order. A set is
	 * created only when an ID is about to be added, so none is empty and substring(1) just drops
	 * the leading space.
	 */
	public static void LinkEcsToPathways(Collection<String> pathways_IDS, String outputfile) {
		try {
			Downloader.openKeggConnection();
			Map<String, Set<String>> ec_pathways = new HashMap<String, Set<String>>();

			for (String pathway_ID : pathways_IDS) {
				for (String tpec : keggserv.get_enzymes_by_pathway("path:" + pathway_ID)) {
					String ec = tpec.replaceFirst("^ec:", "");
					Set<String> tps = ec_pathways.get(ec);
					if (tps == null) {
						tps = new HashSet<String>();
						ec_pathways.put(ec, tps);
					}
					tps.add(pathway_ID);
				}
			}

			BufferedWriter out = new BufferedWriter(new FileWriter(outputfile));
			for (String ec : ec_pathways.keySet()) {
				String pathways = "";
				for (String pathID : ec_pathways.get(ec)) {
					pathways += " " + pathID;
				}
				pathways = pathways.substring(1);
				out.write(ec + "\t" + pathways + "\n");
			}

			out.flush();
			out.close();

		} catch (Exception e) {
			System.out.println("Problem with Kegg web service: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Saves a filtered copy of the pathway index page, downloads every map it links, then writes
	 * the EC-to-map table; a URL or I/O error removes that table.
	 */
	public static void downloadMaps(String outputdir) {
		URL gotoUrl;
		boolean allok = true;
		try {
			gotoUrl = new URL("http://www.genome.jp/kegg/pathway.html");

			InputStreamReader isr = new InputStreamReader(gotoUrl.openStream());
			BufferedReader in = new BufferedReader(isr);

			BufferedWriter out = new BufferedWriter(
					new FileWriter(outputdir + File.separatorChar + "pathways.html"));
			String inputLine;
			Collection<String> mapsIDs = new HashSet<String>();
			boolean writeline = false;
			int tdlev = 0;
			Pattern tdp = Pattern.compile("\\<td");
			Pattern mappat = Pattern.compile(".*\\<a href=\"((.*?map/)(\\S+\\d+).html)\"\\>(.*?)\\</a\\>.*");
			while ((inputLine = in.readLine()) != null) {
				// Copying starts at a heading line beginning "<h4>0." and stops at the end marker;
				// the start line is itself written, the end marker is not.
				if (inputLine.matches("^\\s*\\<h4\\>0\\..*"))
					writeline = true;
				else if (inputLine.contains("<!-- end -->"))
					writeline = false;
				if (writeline) {
					// tdlev counts cells opened since the last row boundary; the reset comes
					// before counting, so cells on the same line as a <tr> still count.
					if (inputLine.contains("<tr") || inputLine.contains("</tr")) {
						tdlev = 0;
					}
					Matcher m = tdp.matcher(inputLine);
					while (m.find()) {
						tdlev++;
					}
					// Only lines within the first two cells of a row are kept, which drops later
					// columns.
					if (tdlev < 3) {
						Matcher m2 = mappat.matcher(inputLine);

						// Group 1 is the link path, group 2 its directory part and group 3 the map
						// ID. Removing the directory from the href points the link at the file
						// downloadMap saves in the same folder.
						if (m2.matches()) {
							mapsIDs.add(m2.group(3));
							downloadMap("http://www.genome.jp" + m2.group(1), outputdir);
							inputLine = inputLine.replaceAll("href=\"" + m2.group(2), "href=\"");
						}
						out.write(inputLine + "\n");
					}
				}
			}
			in.close();
			out.flush();
			out.close();
			LinkEcsToPathways(mapsIDs, outputdir + File.separatorChar + "ec_map.tab");
		} catch (MalformedURLException mue) {
			allok = false;
			mue.printStackTrace();
		} catch (IOException ioe) {
			allok = false;
			ioe.printStackTrace();
		}
		// delete any incomplete file in case of error
		if (!allok)
			new File(outputdir + File.separatorChar + "ec_map.tab").delete();
	}

	/**
	 * Captures the last path segment of a PNG src ending in digits, so image references can be
	 * reduced to the local file name.
	 */
	static Pattern srcp = Pattern.compile("src=\".*?/([^/]+\\d+.png)\"");

	/**
	 * Saves a trimmed copy of one map page under its own file name. It keeps the title, the
	 * description table, the map image line and the area map, plus lines holding html, head or
	 * body tags. The image is downloaded when its usemap line is seen.
	 */
	public static void downloadMap(String map_url, String outputdir) {
		try {
			URL mapUrl = new URL(map_url);
			BufferedReader in = new BufferedReader(new InputStreamReader(mapUrl.openStream()));
			BufferedWriter out = new BufferedWriter(
					new FileWriter(outputdir + File.separatorChar + new File(mapUrl.getFile()).getName()));
			String inputLine;
			boolean keep_line = false;
			while ((inputLine = in.readLine()) != null) {
				if (inputLine.startsWith("<title>"))
					keep_line = true;

				if (inputLine.startsWith("<table id=\"description\""))
					keep_line = true;

				if (inputLine.contains("usemap=\"#mapdata\"")) {
					keep_line = true;
					Pattern mappat = Pattern.compile(".*src=\"([^\"]+)\".*");
					Matcher m = mappat.matcher(inputLine);
					if (m.matches()) {
						// The src is taken as a path on the page's own host.
						String img_url = "http://" + mapUrl.getHost() + m.group(1);
						Downloader.dowloadMapImg(img_url, outputdir);
					}
				}

				if (inputLine.startsWith("<map name=\"mapdata\">"))
					keep_line = true;

				if (keep_line) {
					Matcher regexMatcher = srcp.matcher(inputLine);

					// The src is cut down to the file name so it points at the local image, while
					// every href is prefixed with the site address so links still reach the
					// website.
					if (regexMatcher.find())
						inputLine = regexMatcher.replaceAll("src=\"" + regexMatcher.group(1) + "\"");
					inputLine = inputLine.replaceAll("href=\"", "href=\"http://www.genome.jp");
					out.write(inputLine + "\n");
				}

				// Closing checks follow the write, so the last line of each section is kept.
				if (inputLine.contains("</title>"))
					keep_line = false;

				if (inputLine.contains("</table>"))
					keep_line = false;

				if (inputLine.contains("</map>"))
					keep_line = false;

				if (inputLine.contains("html>"))
					out.write(inputLine + "\n");

				if (inputLine.contains("body>"))
					out.write(inputLine + "\n");

				if (inputLine.contains("head>"))
					out.write(inputLine + "\n");
			}

			in.close();
			out.flush();
			out.close();

		} catch (MalformedURLException mue) {
			System.out.println("Can not download " + map_url);
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	/**
	 * Stores the image under the final segment of its URL path.
	 */
	private static void dowloadMapImg(String img_url, String outputdir) {
		try {
			URL imgUrl = new URL(img_url);
			InputStream in = imgUrl.openStream();
			OutputStream out = new BufferedOutputStream(
					new FileOutputStream(outputdir + File.separatorChar + new File(imgUrl.getFile()).getName()));
			int b;
			while ((b = in.read()) != -1) {
				out.write(b);
			}
			out.close();
			in.close();
		} catch (MalformedURLException mue) {
			mue.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

}
