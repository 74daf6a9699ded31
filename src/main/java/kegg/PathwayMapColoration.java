/*
 * Asks the KEGG service for a pathway's enzymes, colours each one by whether its EC number is a
 * key of FoundECs, and requests the coloured map page. It then reads that page line by line for
 * the img tag's src and prints both the page URL and the resulting image URL. The outputfile
 * argument is not read by this code.
 */
package kegg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import keggapi.Definition;
import keggapi.KEGGLocator;
import keggapi.KEGGPortType;

public class PathwayMapColoration {

    public static void getColouredMapFor(Definition pathway, HashMap<String, Integer> FoundECs, String outputfile) throws Exception {
        KEGGLocator locator = new KEGGLocator();
        KEGGPortType serv = locator.getKEGGPort();
        String results[] = serv.get_enzymes_by_pathway(pathway.getEntry_id());
        String fg_color_list[] = new String[results.length];
        String bg_color_list[] = new String[results.length];
        for (int i = 0; i < results.length; i++) {
            String ecnumber = results[i].substring(3);
            if (FoundECs.containsKey(ecnumber)) {
                fg_color_list[i] = "#000000";
                // Found ECs get one background colour and the rest another; the foreground colour
                // is the same for both.
                bg_color_list[i] = "#32CD32";
            } else {
                fg_color_list[i] = "#000000";
                bg_color_list[i] = "#FF0000";
            }
        }
        // The two colour arrays line up index by index with results, which is the order the
        // service call expects.
        String coloredmapurl = serv.get_html_of_colored_pathway_by_objects(pathway.getEntry_id(), results, fg_color_list, bg_color_list);
        System.out.println(coloredmapurl);
        String mapimageurl = "http://www.genome.jp";
        // Matches a whole line containing an img tag whose src is followed by usemap, and captures
        // the src value as group 1.
        Pattern imurlpat = Pattern.compile(".*img\\s+src=\"(\\S+)\"\\s*usemap.*");
        Matcher tpm;
        try {
            URL gotoUrl = new URL(coloredmapurl);
            InputStreamReader isr = new InputStreamReader(gotoUrl.openStream());
            BufferedReader in = new BufferedReader(isr);
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                tpm = imurlpat.matcher(inputLine);
                if (tpm.matches()) {
                    // The captured src is treated as a path on the site host; only the first
                    // matching line is used.
                    mapimageurl = mapimageurl + tpm.group(1);
                    break;
                }
            }
            in.close();
        } catch (MalformedURLException mue) {
            mue.printStackTrace();
        } catch (IOException ioe) {
            throw (ioe);
        }
        System.out.println(mapimageurl);

    }

}
