/*
 * Builds KEGG pathway maps coloured by enzyme predictions and writes them as a small local
 * website. CreateMaps loads a whitespace-separated prediction file (EC number, then a value) and
 * an optional rules file of predictable ECs, then hands both to ColourKeggMaps. ColourKeggMaps
 * lists the reference pathways through the KEGG SOAP service and calls createECColouredMapFor for
 * each. That method assigns a colour to every enzyme of the pathway, asks the service for a
 * coloured map page, rewrites the page into outputdir/<pathid>.html and saves its image as
 * outputdir/pictures/<pathid>.png. createCompleteColouredMapFor uses the same output layout but
 * colours reactions and compounds taken from KEGG_XML_Reader.
 */
package kegg;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import keggapi.Definition;
import keggapi.KEGGLocator;
import keggapi.KEGGPortType;

public class PathwaysColourer
{
	/**
	 * Prefixed to the image path and to rewritten relative links, so changing it moves both the
	 * image downloads and the links in the saved pages.
	 */
	public static String keggserver="http://www.genome.jp";
	//Options for coloring maps
	public static final short PROBABILITY_PREDICTIONS=0;
	public static final short CONFIDENCEZONES_PREDICTIONS=1;
	/**
	 * Only the value 0 selects the probability colour scale. In the other two modes each EC goes
	 * through the confidence comparisons in createECColouredMapFor.
	 */
	public static final short BOOLEAN_PREDICTIONS=2;
	//Confidence zones settings
	public static final short CONFIDENCE_UNKNOWN=0;
	/**
	 * These are compared as floats against the stored prediction values. Any value other than 1, 2
	 * or 3 is painted red.
	 */
	public static final short CONFIDENCE_BAD=-1;
	public static final short CONFIDENCE_POSSIBLE=1;
	public static final short CONFIDENCE_PROBABLE=2;
	public static final short CONFIDENCE_QUITE_SURE=3;
	
	/**
	 * Runs probability mode with fixed input and output paths.
	 */
	public static void main(String[] args)
	{
		String outputdir="/media/Elements/MetaHit/Alphaproteobacteria/RESULTS/PATHWAYSMAPS";
		String quasara_EC_prediction_file="/media/Elements/MetaHit/Alphaproteobacteria/RESULTS/paj_test_genomeECs.txt"; 
		String quasara_genome_rules_file="/home/user/workspace/QUASARA/Results_031209/RELEASE/RULES/genome_rules.txt";
		CreateMaps(quasara_EC_prediction_file,quasara_genome_rules_file,outputdir,PROBABILITY_PREDICTIONS);
	}
	
	
	/**
	 * A repeated EC keeps the value from its last line, because HashMap.put replaces the earlier
	 * one. An IOException from either file prints its message and ends the JVM.
	 */
	public static void CreateMaps(String quasara_EC_prediction_file,String quasara_genome_rules_file,String outputdir,short predictiontype)
	{
	//Load prediction data
		HashMap<String,Float> ECfounds=new HashMap<String,Float>();
		try
		{	
			BufferedReader raf=new BufferedReader(new FileReader(quasara_EC_prediction_file));
			String ligne;
			while ((ligne=raf.readLine())!=null)
			{
				// Leading whitespace gives an empty first token. A line with fewer than two tokens
				// throws ArrayIndexOutOfBoundsException in the first two modes, and that exception
				// is not caught here.
				String[] elems=ligne.split("\\s+");
				if (predictiontype==PROBABILITY_PREDICTIONS)
				{
					// Keys must be bare EC numbers such as 1.1.1.1. They are matched against
					// service results after the ec: prefix is removed.
					ECfounds.put(elems[0],Float.parseFloat(elems[1]));
				}
				else if (predictiontype==CONFIDENCEZONES_PREDICTIONS)
				{
					ECfounds.put(elems[0],Float.parseFloat(elems[1]));
				}
				else	ECfounds.put(elems[0],(float)CONFIDENCE_QUITE_SURE);
			}
			raf.close();
		}
		catch (IOException ioe)
		{
			System.out.println("Error :" + ioe.getLocalizedMessage());
			System.exit(1);
		}
	
	//Load QUASARA rules data
		Set<String> PredictableECs=new HashSet<String>();
		// With no rules file the set stays empty, and createECColouredMapFor then treats every
		// absent EC as predictable.
		if (quasara_genome_rules_file!=null && !quasara_genome_rules_file.isEmpty())
		{
			try
			{
				BufferedReader raf=new BufferedReader(new FileReader(quasara_genome_rules_file));
				String ligne;
				while ((ligne=raf.readLine())!=null)
				{
					if (ligne.startsWith("#"))
					{
						String[] elems=ligne.substring(1,ligne.length()-1).split("\\s*;\\s*");
						for (int i=0;i<elems.length;i++)
						{
							PredictableECs.add(elems[i]);
						}
					}
				}
				raf.close();
			}
			catch (IOException ioe)
			{
				System.out.println("Error :" + ioe.getLocalizedMessage());
				System.exit(1);
			}
		}
	
	//Finally, do the work!	
		ColourKeggMaps(ECfounds,PredictableECs,outputdir,predictiontype);
	}
		
	/**
	 * An exception from listing pathways or from writing the index ends the method with only its
	 * message printed.
	 */
	public static void ColourKeggMaps(HashMap<String,Float> ECfounds,Set<String> PredictableECs, String outputdir,short predictiontype)
	{
		//Creating Keggmap localisation
		new File(outputdir+File.separatorChar+"pictures").mkdirs();
		//Creating index.html file
		String htmlindex=outputdir+File.separatorChar+"index.html";

		try
		{
			BufferedWriter ihf=new BufferedWriter(new FileWriter(htmlindex));
			ihf.write("<html>\n<body>\n<h1>List of avalable pathways:</h1>\n");
			Definition[] pathways=getreferencePathways();
			int nbpathways=pathways.length;
			for (int i=0;i<pathways.length;i++)
			{
				System.out.println((i+1)+"/"+nbpathways);
				// Drops the five-character prefix of the entry id. The remainder names both the
				// page and the picture file.
				String pathid=pathways[i].getEntry_id().substring(5); //map01100
				// Pathways without any found EC return false and get no link in the index; a pathway
				// that fails is reported and left out, and the loop goes on.
				try
				{
					if (createECColouredMapFor(pathways[i],ECfounds,PredictableECs,outputdir,predictiontype))
					{ 
						// The link is relative, because each pathway page is written next to
						// index.html.
						ihf.write("<a href=\""+pathid+".html\">"+pathways[i].getDefinition()+"</a><br>\n");
					}
				}
				catch (Exception e)
				{
					System.out.println(pathid+": "+e.getLocalizedMessage());
				}
			}
			ihf.write("</body>\n</html>\n");
			ihf.flush();
			ihf.close();	
		}
		catch (Exception e)
		{
			System.out.println(e.getLocalizedMessage());
		}
	}
	
	/**
	 * Returns true only when at least one of the pathway's enzymes is a key of FoundECs. The page
	 * and the image are fetched and written only in that case. Exceptions propagate to the caller.
	 */
	public static boolean createECColouredMapFor(Definition pathway, HashMap<String,Float> FoundECs, Set<String> PredictableECs, String outputdir,short predictiontype) throws Exception
	{
		String pathid=pathway.getEntry_id().substring(5);
		String maphtmlfile=outputdir+File.separatorChar+pathid+".html";
		String mappicturefile=outputdir+File.separatorChar+"pictures"+File.separatorChar+pathid+".png";
		KEGGLocator locator = new KEGGLocator();
		KEGGPortType serv = locator.getKEGGPort();
		boolean atleastonefound=false;
	//Colouring map
		String[] results = serv.get_enzymes_by_pathway(pathway.getEntry_id());
		// These arrays run parallel to results, and every branch below fills both slots for index
		// i.
		String fg_color_list[]=new String[results.length];
		String bg_color_list[]=new String[results.length];
		for (int i=0;i<results.length;i++)
		{
			// Removes the three-character ec: prefix from each service result.
			String ecnumber=results[i].substring(3); //ec:1.1.1.1
			if (FoundECs.containsKey(ecnumber))
			{
				atleastonefound=true;
				if (predictiontype==PROBABILITY_PREDICTIONS)
				{
					float probability=FoundECs.get(ecnumber);
					// The probability scale runs from red to green: 0 gives #ff0000, 1 gives
					// #00ff00, and 0.8 gives colint 204, so r=51 and g=204, i.e. #33cc00. A value
					// above 1 or below 0 pushes a component out of 0–255, and the Color
					// constructor then throws IllegalArgumentException.
					int colint=(int) (probability*255);
					int gcol=colint;
					int rcol=255-colint;
					int bcol=0;
					Color fgcolor=new Color(rcol,gcol,bcol);
					// getRGB puts alpha in the top byte. The mask removes it, and %06x zero-pads
					// to six hex digits.
					bg_color_list[i] = String.format("#%06x", fgcolor.getRGB()&0xffffff); //Foreground is the frame around enzyme sqare; background is the fill color
					fg_color_list[i] = "#000000";
				}
				else
				{
					float confidence=FoundECs.get(ecnumber);
					// Confidence zones coloring only in background, font will be drawn in black
					if (confidence==CONFIDENCE_QUITE_SURE)
					{
						fg_color_list[i] = "#000000";
						bg_color_list[i] = "#32CD32";
					}
					else if (confidence==CONFIDENCE_PROBABLE)
					{
						fg_color_list[i] = "#000000";
						bg_color_list[i] = "#C8FF00";
					}
					else if (confidence==CONFIDENCE_POSSIBLE)
					{
						fg_color_list[i] = "#000000";
						bg_color_list[i] = "#FFFF00";
					}
					else
					{	
						// Bad or unknown confidence is painted as a predictable EC not found.
						fg_color_list[i] = "#000000";
						bg_color_list[i] = "#FF0000";
					}
					
				}
			}		
			else
			{
				// An absent EC is red when no rules were loaded or the rules list it. Otherwise it
				// is grey, meaning it was not expected to be predicted.
				if (PredictableECs.isEmpty() || PredictableECs.contains(ecnumber))
				{
					bg_color_list[i] = "#FF0000";
					fg_color_list[i] = "#000000";
				}
				else
				{
					bg_color_list[i] = "#DCDCDC";
					fg_color_list[i] = "#000000";
				}
			}
		}
		if (atleastonefound)
		{
		//Getting urls
			String coloredmapurl;
			// For map01100 the two colour arrays are passed in swapped order. Every other pathway
			// gets the foreground list first and the background list second.
			if (pathid.equals("map01100"))
				coloredmapurl = serv.get_html_of_colored_pathway_by_objects(pathway.getEntry_id(), results,bg_color_list, fg_color_list);
			else
				coloredmapurl = serv.get_html_of_colored_pathway_by_objects(pathway.getEntry_id(), results, fg_color_list, bg_color_list);
		//Hostname
			String mapimageurl=keggserver;
		//Regular expressions
			Pattern imurlpat=Pattern.compile(".*img\\s+src=\"(\\S+)\"\\s*usemap.*");
			// The leading .* is greedy, so when a line holds several hrefs the group captures the
			// last one.
			Pattern linkurlpat=Pattern.compile(".*<area.*href=\"(\\S+)\".*");
			Pattern link2urlpat=Pattern.compile(".*href=\"(\\S+show_pathway\\?(map\\d+)\\S*)\".*");
			URL gotoUrl;
			try {
				gotoUrl = new URL(coloredmapurl);
				InputStreamReader isr = new InputStreamReader(gotoUrl.openStream());
			//Open reader
				BufferedReader in = new BufferedReader(isr);
				String inputLine;
				boolean startgrab=false;
			//Create writer
				BufferedWriter mhf=new BufferedWriter(new FileWriter(maphtmlfile));
				mhf.write("<html>\n<body>\n");
				while ( (inputLine = in.readLine()) != null)
				{
					if (startgrab)
					{	
						Matcher tpm=linkurlpat.matcher(inputLine);
						if (tpm.matches())
						{
							// Links under /kegg/pathway are cut to their last path segment, so
							// they point at a file beside this page. Any other href gets
							// keggserver put in front of it.
							if (tpm.group(1).startsWith("/kegg/pathway"))
							{
									String pathlinkid=tpm.group(1).substring(tpm.group(1).lastIndexOf("/")+1);
									inputLine=inputLine.replace(tpm.group(1), pathlinkid);
							}	
							else
								inputLine=inputLine.replace(tpm.group(1), keggserver+tpm.group(1));
						}
						tpm=link2urlpat.matcher(inputLine);
						if (tpm.matches())
						{
							// Runs after the rewrite above, so a show_pathway?map00020... link
							// becomes map00020.html even after keggserver has been prefixed.
							inputLine=inputLine.replace(tpm.group(1), tpm.group(2) + ".html");
						}
						mhf.write(inputLine+"\n");
					}
					else
					{
						Matcher tpm=imurlpat.matcher(inputLine);
						if (tpm.matches())
						{
							// If no line matches, mapimageurl stays as the bare server address,
							// and the download below fetches that address.
							mapimageurl+=tpm.group(1);
							startgrab=true;
							// The saved page points at the local copy of the image instead of the
							// server.
							inputLine=inputLine.replace(tpm.group(1), "./pictures/"+pathid+".png");
							mhf.write(inputLine+"\n");
						}
					}
				}
				in.close();
				mhf.flush();
				mhf.close();
			} catch (MalformedURLException mue) {
				// Both exceptions are rethrown unchanged; ColourKeggMaps prints them for this
				// pathway only.
				throw mue;
			}
			catch (IOException ioe)
			{
				throw ioe;
			}
		//Fetching images
			URL url = new URL(mapimageurl);
			URLConnection con = url.openConnection();
			BufferedInputStream in = new BufferedInputStream(con.getInputStream());
			FileOutputStream out = new FileOutputStream(mappicturefile);
			int bytesRead = 0;
			byte[] bytesIn=new byte[1024];
			// read returns -1 at end of stream. Until then, each chunk of up to 1024 bytes is
			// copied as read.
			while ((bytesRead=in.read(bytesIn))>=0)
			{out.write(bytesIn,0,bytesRead);}
			out.close();
			in.close();
		} 
		return atleastonefound;
	}
	
	
	
	/**
	 * Colours map elements by id rather than enzymes by EC. Only the keys of FoundECs are
	 * consulted. If no reaction is found, no compounds are coloured, no files are written, and
	 * false is returned.
	 */
	public static boolean createCompleteColouredMapFor(Definition pathway, HashMap<String,Short> FoundECs, Set<String> PredictableECs, String outputdir) throws Exception
	{
		String pathid=pathway.getEntry_id().substring(5);
		String maphtmlfile=outputdir+File.separatorChar+pathid+".html";
		String mappicturefile=outputdir+File.separatorChar+"pictures"+File.separatorChar+pathid+".png";
		boolean atleastonefound=false;
		KEGGLocator locator = new KEGGLocator();
		KEGGPortType serv = locator.getKEGGPort();
	//Retrieve EC number included in this pathway 
		String[] results = serv.get_enzymes_by_pathway(pathway.getEntry_id());
		HashSet<String> ECsautorises=new HashSet<String>();
		for (int i=0;i<results.length;i++)
			ECsautorises.add(results[i].substring(3));
	//Retrieve information about pathway (reactions and compounds)
		KEGG_XML_Reader pathinfos=new KEGG_XML_Reader(pathway.getEntry_id());
		HashMap<Integer,PathwayReaction> finalreactions=pathinfos.getreactions();
		HashMap<Integer,PathwayCompound> finalcompounds=pathinfos.getcompounds();
		// Reactions fill the first slots and compounds the rest, in HashMap iteration order. The
		// compound slots are only filled when a reaction was found.
		int[] elements=new int[finalreactions.size()+finalcompounds.size()];
		String fg_color_list[]=new String[elements.length];
		String bg_color_list[]=new String[elements.length];
		int index=0;
	//First colour reactions
		for (PathwayReaction reaction : finalreactions.values())
		{
			elements[index]=reaction.getID();
			Collection<String> ECs=reaction.getECs();
			for (Iterator<String> tpit2=ECs.iterator();tpit2.hasNext();)
			{	
				// The first EC of the reaction present in FoundECs marks it found. A reaction is
				// painted green or red according to hasbeenfound afterwards.
				if (FoundECs.containsKey(tpit2.next()))
				{
					reaction.setfoundstatus(true);
					break;
				}
			}
			if (reaction.hasbeenfound())
			{
				System.out.println("Found "+reaction.getID());
				atleastonefound=true;
				fg_color_list[index] = "#000000";
				bg_color_list[index] = "#32CD32";
			}
			else
			{
				fg_color_list[index] = "#000000";
				bg_color_list[index] = "#FF0000";
			}
			index++;
		}
	//Based on rules, colour compounds after
		if (atleastonefound)
		{
			for (Iterator<PathwayCompound> tpit3=finalcompounds.values().iterator();tpit3.hasNext();)
			{
				PathwayCompound compound=tpit3.next();
				elements[index]=compound.getID();
				// nbf scores a compound. It gets 1 if it needsinput and a getpReactions entry is
				// found, or 1 outright if it does not. It gets 1 per found getsReactions entry if
				// it needsoutput (the loop stops once the score passes 2), or 1 outright if it
				// does not. getspReactions adds found entries only while the score is below 2.
				// Example: one found getpReactions entry, no found getsReactions entries, then one
				// found getspReactions entry gives 2, so the text is green.
				int nbf=0;
				if (compound.needsinput())
				{
					for (Iterator<PathwayReaction> tpit4=compound.getpReactions().iterator();tpit4.hasNext();)
					{
						if (tpit4.next().hasbeenfound())
						{nbf++;break;}
					}
				}
				else
				{
					nbf++;
				}
				if (compound.needsoutput())
				{
					for (Iterator<PathwayReaction> tpit4=compound.getsReactions().iterator();tpit4.hasNext();)
					{
						if (tpit4.next().hasbeenfound())
						{nbf++;if (nbf>2) break;}
					}
				}
				else
				{
					nbf++;
				}
				if (nbf<2)
				{
					for (Iterator<PathwayReaction> tpit4=compound.getspReactions().iterator();tpit4.hasNext();)
					{
						if (tpit4.next().hasbeenfound())
						{nbf++;if (nbf>2) break;}
					}
				}
				// The background is the same light grey in every case. Only the text colour shows
				// the score: red for 0, blue for 1, green for 2 or more.
				if (nbf==0)
				{
					fg_color_list[index] = "#FF0000";
					bg_color_list[index] = "#FAFAFA";
				}
				else if (nbf==1)
				{
					fg_color_list[index] = "#004BFA";
					bg_color_list[index] = "#FAFAFA";
				}
				else
				{
					fg_color_list[index] = "#32CD32";
					bg_color_list[index] = "#FAFAFA";
				}
				index++;
			}
		///Retrieve pathway html and save as <pathway>.html, and images, in outputdir+"pictures" directory
		//Getting urls
			String coloredmapurl = serv.get_html_of_colored_pathway_by_elements(pathway.getEntry_id(), elements, fg_color_list, bg_color_list);
		//Hostname
			String mapimageurl=keggserver;
		//Regular expressions
			Pattern imurlpat=Pattern.compile(".*img\\s+src=\"(\\S+)\"\\s*usemap.*");
			Pattern linkurlpat=Pattern.compile(".*<area.*href=\"(\\S+)\".*");
			Pattern link2urlpat=Pattern.compile(".*href=\"(\\S+show_pathway\\?(map\\d+)\\S*)\".*");
			URL gotoUrl;
			try {
				gotoUrl = new URL(coloredmapurl);
				InputStreamReader isr = new InputStreamReader(gotoUrl.openStream());
			//Open reader
				BufferedReader in = new BufferedReader(isr);
				String inputLine;
				boolean startgrab=false;
			//Create writer
				BufferedWriter mhf=new BufferedWriter(new FileWriter(maphtmlfile));
				mhf.write("<html>\n<body>\n");
				// The page rewriting below mirrors createECColouredMapFor, so a change there
				// usually needs the same change here.
				while ( (inputLine = in.readLine()) != null)
				{
					if (startgrab)
					{	
						Matcher tpm=linkurlpat.matcher(inputLine);
						if (tpm.matches())
						{
							if (tpm.group(1).startsWith("/kegg/pathway"))
							{
									String pathlinkid=tpm.group(1).substring(tpm.group(1).lastIndexOf("/")+1);
									inputLine=inputLine.replace(tpm.group(1), pathlinkid);
							}	
							else
								inputLine=inputLine.replace(tpm.group(1), keggserver+tpm.group(1));
						}
						tpm=link2urlpat.matcher(inputLine);
						if (tpm.matches())
						{
							inputLine=inputLine.replace(tpm.group(1), tpm.group(2) + ".html");
						}
						mhf.write(inputLine+"\n");
					}
					else
					{
						Matcher tpm=imurlpat.matcher(inputLine);
						if (tpm.matches())
						{
							mapimageurl+=tpm.group(1);
							startgrab=true;
							inputLine=inputLine.replace(tpm.group(1), "./pictures/"+pathid+".png");
							mhf.write(inputLine+"\n");
						}
					}
				}
				in.close();
				mhf.flush();
				mhf.close();
			} catch (MalformedURLException mue) {
				throw mue;
			}
			catch (IOException ioe)
			{
				throw ioe;
			}
		
		//Colour pathway map picture
			URL url = new URL(mapimageurl);
			URLConnection con = url.openConnection();
			BufferedInputStream in = new BufferedInputStream(con.getInputStream());
			FileOutputStream out = new FileOutputStream(mappicturefile);
			int bytesRead = 0;
			byte[] bytesIn=new byte[1024];
			while ((bytesRead=in.read(bytesIn))>=0)
			{out.write(bytesIn,0,bytesRead);}
			out.close();
			in.close();	
		} 
		return atleastonefound;
	}
	
	
	
	/**
	 * The service call takes an organism code. Each call creates its own service proxy.
	 */
	public static Definition[] getPathwaysfor(String organism) throws Exception
	{
		 KEGGLocator locator = new KEGGLocator();
		 KEGGPortType serv = locator.getKEGGPort();
 		return serv.list_pathways(organism);
	}
	
	public static Definition[] getreferencePathways() throws Exception
	{
		// The code map requests the reference pathways, whose ids getEntry_id returns with a
		// five-character prefix.
		return getPathwaysfor("map");
	}

}
