package kegg;

import image.HtmlInfosExtractor;
import image.MapArea;
import image.Transparency;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import parser.HtmlParser;

public class PathwaysColourer_Local {

    static Pattern link2urlpat = Pattern.compile("\\S+show_pathway\\?(map\\d+)\\S*");

    /**
     * With matches(), the whole name must be non-digits followed by digits; "map01100" gives 1100
     * after Integer.valueOf drops the leading zero, and a name with trailing non-digits leaves
     * mapnum at 1.
     */
    static Pattern mapnumpat = Pattern.compile("\\D*(\\d+)");

    static String head = "<style type=\"text/css\">\n"
            + "div.info\n"
            + "{\n"
            + "    display: none;\n"
            + "    position: relative;\n"
            + "    top: 2em;\n"
            + "    left: 1em;\n"
            + "    border: #FFD79F solid 2px;\n"
            + "    max-width: 200px;\n"
            + "    text-align: center;\n"
            + "    padding: 1;\n"
            + "    font-size: 12px;\n"
            + "    font-family: verdana;\n"
            + "    z-index: 100;\n"
            + "}\n"
            + "td.info\n"
            + "{\n"
            + "	position: fixed;\n"
            + "	valign=\"top\"\n"
            + "}\n"
            + "</style>\n"
            + "<script type=\"text/javascript\">\n"
            + "function showInfo(text,color,me)\n"
            + "{\n"
            + "  infobox = document.getElementById('InfoBox');\n"
            + "  infobox.innerHTML=text;\n"
            + "  infobox.style.display=\"block\";\n"
            + "  infobox.style.background=color;\n"
            + "  me.onmouseout=hideInfo;\n"
            + "}\n"
            + "function hideInfo() {\n"
            + "  document.getElementById('InfoBox').style.display=\"none\";\n"
            + "}\n"
            + "</script>\n";

    /**
     * Stays true only while no line of the prediction file has a second column; getECsFound, or
     * the proteome CreateMaps, sets it, so it must run before any map is coloured, and nothing
     * resets it.
     */
    static boolean boolean_prediction_mode = true;

    /**
     * Enzymes listed in the info text of each EC; filled only by the proteome CreateMaps.
     */
    static Map<String, List<PredEnzwithProb>> ECenzymes = new HashMap<String, List<PredEnzwithProb>>();

    public static void main(String args[]) {

        // Fewer than four arguments show the usage text and exit with status 0.
        if (args.length < 4) {
            printHelp();
            System.exit(0);
        }

        String EC_prediction_file = args[0];
        String quasara_genome_rules_file = args[1];
        String mapsinputdir = args[2];
        String outputdir = args[3];

        CreateMaps(EC_prediction_file, quasara_genome_rules_file, mapsinputdir, outputdir);

    }

    public static void printHelp() {
        System.out.println("\nUsage: java -jar PathwaysColourer.jar  EC_prediction_file  quasara_genome_rules_file  kegg_maps_directory  output_directory\n");
        System.out.println("Where:\n"
                + "	- EC_prediction_file	is a text file with one predicted EC by line and, optionaly, the probability associated to each prediction in the second column of each line.\n"
                + "	- quasara_genome_rules_file	is the xml file, containing the informations concerning QUASARA genome annotation rules.\n"
                + "	- kegg_maps_directory	is the path to the directory where Kegg html and png map files are stored (if empty, these maps would be automatically downloaded from the kegg FTP)\n"
                + "	- output_directory	is the path to the directory where the results files would be written\n\n");
        System.exit(0);
    }

    /**
     * 
     * Main function checks if Kegg source maps are available, retrieves EC
     * numbers and colours them before saving new pictures and index.html file
     * in the output directory.
     * 
     * @param EC_prediction_file String, path to predictions results file
     * @param quasara_genome_rules_file String, path to Quasara rule file
     * @param mapsinputdir String, path to kegg maps source directory
     * @param outputdir String, path to output directory
     * 
     */
    public static void CreateMaps(String EC_prediction_file, String quasara_genome_rules_file, String mapsinputdir,
            String outputdir) {

        // Must run first, since getMapsbyEC reads ec_map.tab from this directory.
        checkMapInputDir(mapsinputdir);

        HashMap<String, Float> ECfounds = getECsFound(EC_prediction_file);
        Set<String> PredictableECs = getPredictableECs_fromrulefile(quasara_genome_rules_file);
        Map<String, Color> ECColours = getColoursByECs(ECfounds, PredictableECs);
        List<String> maps = getMapsbyEC(ECfounds, mapsinputdir + File.separatorChar + "ec_map.tab");
        ColourKeggMaps(maps, ECColours, ECfounds, PredictableECs, mapsinputdir, outputdir);

    }

    /**
     * Colours the maps for a proteome annotation: the found ECs and their probabilities are those
     * of the enzymes file, and the info text of each EC lists its enzymes, or for an EC not found
     * its candidate enzymes.
     *
     * @param enzymes_file String, "EC\tenzyme\tprobability" lines of the predicted enzymes
     * @param candidate_enzymes_file String, the same lines for the candidate enzymes
     * @param quasara_genome_rules_file String, path to Quasara genome rules xml file
     * @param mapsinputdir String, path to kegg maps source directory
     * @param outputdir String, path to output directory
     */
    public static void CreateMaps(String enzymes_file, String candidate_enzymes_file, String quasara_genome_rules_file,
            String mapsinputdir, String outputdir) {

        checkMapInputDir(mapsinputdir);

        Map<String, List<PredEnzwithProb>> enzymes = getEnzymesByEC(enzymes_file);
        HashMap<String, Float> ECfounds = new HashMap<String, Float>();
        for (String EC : enzymes.keySet()) {
            // Lists are sorted best first, so the first enzyme holds the EC's highest probability.
            ECfounds.put(EC, enzymes.get(EC).get(0).probability);
        }
        boolean_prediction_mode = false;
        // A missing candidate enzymes file (TMP erased by -e T) means there are no candidates.
        ECenzymes = new File(candidate_enzymes_file).exists() ? getEnzymesByEC(candidate_enzymes_file)
                : new HashMap<String, List<PredEnzwithProb>>();
        ECenzymes.putAll(enzymes);
        Set<String> PredictableECs = getPredictableECs_fromrulefile(quasara_genome_rules_file);
        Map<String, Color> ECColours = getColoursByECs(ECfounds, PredictableECs);
        List<String> maps = getMapsbyEC(ECfounds, mapsinputdir + File.separatorChar + "ec_map.tab");
        ColourKeggMaps(maps, ECColours, ECfounds, PredictableECs, mapsinputdir, outputdir);
        ECenzymes = new HashMap<String, List<PredEnzwithProb>>();
    }

    /**
     * Reads "EC\tenzyme\tprobability" lines into the enzymes of each EC, best first
     */
    static Map<String, List<PredEnzwithProb>> getEnzymesByEC(String enzymes_file) {
        Map<String, List<PredEnzwithProb>> enzymes = new HashMap<String, List<PredEnzwithProb>>();
        try {
            BufferedReader raf = new BufferedReader(new FileReader(enzymes_file));
            String ligne;
            while ((ligne = raf.readLine()) != null) {
                String[] elems = ligne.split("\t");
                if (elems.length > 2) {
                    if (!enzymes.containsKey(elems[0])) {
                        enzymes.put(elems[0], new ArrayList<PredEnzwithProb>());
                    }
                    enzymes.get(elems[0]).add(new PredEnzwithProb(elems[1], Float.parseFloat(elems[2])));
                }
            }
            raf.close();
        } catch (IOException ioe) {
            System.out.println("Error :" + ioe.getLocalizedMessage());
            System.exit(1);
        }
        for (List<PredEnzwithProb> list : enzymes.values()) {
            Collections.sort(list);
        }
        return enzymes;
    }

    /**
     * Downloads the Kegg maps into the given directory when its ec_map.tab file is missing
     * 
     * @param mapsinputdir String, path to kegg maps source directory
     */
    public static void checkMapInputDir(String mapsinputdir) {
        // Only ec_map.tab is checked; the per-map html and png files are assumed present once it
        // exists.
        File ec_maps = new File(mapsinputdir + File.separatorChar + "ec_map.tab");
        if (ec_maps.exists() == false) {
            System.out.println("The directory that should contain Kegg maps do not contain all the requiered files.\n Thus these would be downloaded from Kegg.\n Please be patient.");
            File inmapdir = new File(mapsinputdir);
            inmapdir.mkdirs();
            Downloader.downloadMaps(mapsinputdir);
        }
    }

    /**
     * Retrieves EC numbers and predicted likelihoods from enzyme prediction results file
     * 
     * @param EC_prediction_file String, path to prediction results file
     * @return ECfounds HashMap <String ec_number, Float likelihood>
     */
    public static HashMap<String, Float> getECsFound(String EC_prediction_file) {

        HashMap<String, Float> ECfounds = new HashMap<String, Float>();

        try {
            BufferedReader raf = new BufferedReader(new FileReader(EC_prediction_file));
            String ligne;
            while ((ligne = raf.readLine()) != null) {
                String[] elems = ligne.split("\\s+");
                float probability = 1.0f;
                if (elems.length > 1) {
                    // A single line with a probability switches the whole run to probability mode,
                    // which changes the legend and the info texts.
                    boolean_prediction_mode = false;
                    // A second column that is not a number throws NumberFormatException, which the
                    // IOException handler does not catch.
                    probability = Float.parseFloat(elems[1]);
                }
                // A duplicated EC keeps the highest probability seen.
                if (ECfounds.containsKey(elems[0])) {
                    ECfounds.put(elems[0], Math.max(probability, ECfounds.get(elems[0])));
                } else {
                    ECfounds.put(elems[0], probability);
                }
            }
            raf.close();
        } catch (IOException ioe) {
            System.out.println("Error :" + ioe.getLocalizedMessage());
            System.exit(1);
        }

        return ECfounds;

    }

    /**
     * Retrieves predictable EC numbers from a file listing one EC number at the start of each line
     * 
     * @param EC_predictable_file String, path to the predictable EC numbers file
     * @return Set<String>, collection of predictable ec numbers
     */
    public static Set<String> getPredictableECs(String EC_predictable_file) {

        Set<String> PredictableECs = new HashSet<String>();

        // A null or empty path gives an empty set without reading anything.
        if ((EC_predictable_file != null) && (EC_predictable_file.isEmpty() == false)) {
            try {
                BufferedReader raf = new BufferedReader(new FileReader(EC_predictable_file));
                String ligne;
                while ((ligne = raf.readLine()) != null) {
                    String[] elems = ligne.split("\\s+");
                    PredictableECs.add(elems[0]);
                }
                raf.close();
            } catch (IOException ioe) {
                System.out.println("Error :" + ioe.getLocalizedMessage());
                System.exit(1);
            }
        }

        return PredictableECs;

    }

    /**
     * Retrieves the predictable EC numbers listed in the ECs attributes of the Quasara genome rules file
     * 
     * @param quasara_genome_rules_file String, path to Quasara rule file
     * @return Set<String>, collection of predictable ec numbers
     */
    public static Set<String> getPredictableECs_fromrulefile(String quasara_genome_rules_file) {

        Set<String> predictableECs = new HashSet<String>();

        try {
            BufferedReader raf = new BufferedReader(new FileReader(quasara_genome_rules_file));
            String ligne;

            // The greedy leading .* makes the last ECs attribute on a line the one captured; its
            // value is a semicolon-separated list of EC numbers.
            Pattern p = Pattern.compile(".*ECs=\"([^\"]*)\".*");
            Matcher m;
            while ((ligne = raf.readLine()) != null) {
                if (ligne.contains("ECs=")) {
                    m = p.matcher(ligne);
                    if (m.matches()) {
                        String[] ruleECs = m.group(1).split(";");
                        for (int i = 0; i < ruleECs.length; i++) {
                            predictableECs.add(ruleECs[i]);
                        }
                    }
                }
            }
            raf.close();
        } catch (IOException ioe) {
            System.out.println("Error: " + ioe.getLocalizedMessage());
            System.exit(1);
        }

        return predictableECs;

    }

    /**
     * Retrieves the kegg maps on which at least one predicted EC number is mapped
     * 
     * @param FoundECs HashMap<String, Float>, collection of ec numbers and predicted likelihood
     * @param map_ecs_file String, kegg local ec and maps correspondances, must be located in the maps input directory
     * @return List<String>, a sorted list of kegg maps names with at least one of the ec predicted mapped
     */
    public static List<String> getMapsbyEC(HashMap<String, Float> FoundECs, String map_ecs_file) {

        List<String> maps = new ArrayList<String>();

        try {
            BufferedReader raf = new BufferedReader(new FileReader(map_ecs_file));
            String ligne;
            while ((ligne = raf.readLine()) != null) {
                String[] elems = ligne.split("\\s+");
                // Only the first column is an EC number; every later column is a map name it
                // appears on.
                if (FoundECs.containsKey(elems[0])) {
                    for (int i = 1; i < elems.length; i++) {
                        String mapname = elems[i];
                        // The linear contains keeps each map once; the list is sorted afterwards,
                        // so file order does not matter.
                        if (maps.contains(mapname) == false) {
                            maps.add(mapname);
                        }
                    }
                }
            }
            raf.close();
        } catch (IOException ioe) {
            System.out.println("Error :" + ioe.getLocalizedMessage());
            System.exit(1);
        }

        Collections.sort(maps);

        return maps;

    }

    /**
     * Returns the sorted list of all maps listed in the ec and maps correspondances file
     * 
     * @param map_ecs_file String, kegg local ec and maps correspondances, must be located in the maps input directory
     * @return List<String>, a list of kegg maps names
     */
    public static List<String> getMetabolicReferenceMaps(String map_ecs_file) {

        List<String> maps = new ArrayList<String>();

        try {
            BufferedReader raf = new BufferedReader(new FileReader(map_ecs_file));
            String ligne;
            while ((ligne = raf.readLine()) != null) {
                String[] elems = ligne.split("\\s+");
                // Unlike getMapsbyEC, every map in the file is listed regardless of which ECs were
                // found.
                for (int i = 1; i < elems.length; i++) {
                    String mapname = elems[i];
                    if (maps.contains(mapname) == false) {
                        maps.add(mapname);
                    }
                }
            }
            raf.close();
        } catch (IOException ioe) {
            System.out.println("Error :" + ioe.getLocalizedMessage());
            System.exit(1);
        }

        Collections.sort(maps);

        return maps;

    }

    /**
     * Colours every listed map and writes the index.html file linking to them
     * 
     * @param mapsnames List<String>, maps identifiers list
     * @param ECColours Map<String, Color>, collection of ec numbers and associated colour
     * @param ECfounds HashMap<String, Float>, collection of ec numbers and predicted likelihood
     * @param PredictableECs Set<String>, collection of predictable ec numbers
     * @param mapsdir String, path to kegg maps source directory
     * @param outputdir String, path to output directory
     */
    public static void ColourKeggMaps(List<String> mapsnames, Map<String, Color> ECColours, HashMap<String, Float> ECfounds, Set<String> PredictableECs, String mapsdir, String outputdir) {

        // The pictures subdirectory must exist before ImageIO.write saves PNGs into it.
        new File(outputdir + File.separatorChar + "pictures").mkdirs();

        String htmlindex = outputdir + File.separatorChar + "index.html";

        try {
            BufferedWriter ihf = new BufferedWriter(new FileWriter(htmlindex));

            ihf.write("<html>\n" + "<body>\n" + "<h1>List of avalable pathways:</h1>\n");

            int nbpathways = mapsnames.size();
            int i = 1;

            Iterator<String> tpit = mapsnames.iterator();
            while (tpit.hasNext()) {
                String mapname = tpit.next();
                System.out.println(mapname + " " + i + "/" + nbpathways);
                try {
                    String pathdesc = createECColouredMapFor(mapname, mapsnames, ECColours, ECfounds, PredictableECs, mapsdir, outputdir);
                    // An empty description means no EC on the map had a colour; its files may still
                    // have been written, but it is left out of the index.
                    if (pathdesc.isEmpty() == false) {
                        ihf.write("<a href=\"" + mapname + ".html\">" + pathdesc + "</a><br>\n");
                    }
                } catch (Exception e) {
                    // A map that fails is left out of the index; the others are still coloured.
                    System.out.println("Error " + mapname + ": " + e.getLocalizedMessage());
                }
                i++;
            }

            ihf.write("</body>\n" + "</html>\n");
            ihf.flush();
            ihf.close();

        } catch (Exception e) {
            System.out.println(e.getLocalizedMessage());
        }

    }

    /**
     * Return a hash map associating each prediction with an associated colour
     * 
     * @param ECfounds HashMap<String, Float>, collection of ec numbers and predicted likelihood
     * @param PredictableECs Set<String>, collection of predictable ec numbers
     * @return Map<String, Color>, collection of ec numbers and associated colour
     */
    public static Map<String, Color> getColoursByECs(HashMap<String, Float> ECfounds, Set<String> PredictableECs) {

        // A Hashtable rejects null keys and values, so every EC key must be non-null.
        Map<String, Color> ECcolours = new Hashtable<String, Color>();

        Iterator<String> tpit = ECfounds.keySet().iterator();
        while (tpit.hasNext()) {
            String ecnumber = tpit.next();
            float probability = ECfounds.get(ecnumber);
            // Probability 1.0 gives colint 255 and pure green (0,255,0); 0.5 gives colint 127 and
            // (128,255,128). A probability outside 0 to 1 puts a component outside 0..255, and the
            // Color constructor throws IllegalArgumentException.
            int colint = (int) (probability * 255);
            int gcol = 255;
            int rcol = 255 - colint;
            int bcol = 255 - colint;
            Color color = new Color(rcol, gcol, bcol);
            ECcolours.put(ecnumber, color);
        }

        // Predictable ECs that were not found get white; found ECs keep their shade because
        // existing keys are skipped.
        tpit = PredictableECs.iterator();
        while (tpit.hasNext()) {
            String ecnumber = tpit.next();
            if (ECcolours.containsKey(ecnumber) == false) {
                ECcolours.put(ecnumber, Color.WHITE);
            }
        }

        return ECcolours;

    }

    /**
     * 
     * @see HtmlInfosExtractor
     * 
     * Writes the coloured picture and html page of a kegg map in the output directory
     * 
     * @param mapname String, map name
     * @param mapsnames List<String>, maps identifiers list
     * @param ECsColours Map<String, Color>, collection of ec numbers and associated colour
     * @param ECfounds HashMap<String, Float>, collection of ec numbers and predicted likelihood
     * @param PredictableECs Set<String>, collection of predictable ec numbers
     * @param mapsdir String, path to kegg maps source directory
     * @param outputdir String, path to output directory
     * @return String, pathway name, or an empty string if no coloured EC number is on the map
     * @exception Exception
     */
    public static String createECColouredMapFor(String mapname, List<String> mapsnames, Map<String, Color> ECsColours, HashMap<String, Float> ECfounds, Set<String> PredictableECs, String mapsdir, String outputdir) throws Exception {

        String map_out_html_file = outputdir + File.separatorChar + mapname + ".html";
        String map_out_picture_file = outputdir + File.separatorChar + "pictures" + File.separatorChar + mapname + ".png";

        String map_in_html_file = mapsdir + File.separatorChar + mapname + ".html";
        String map_in_picture_file = mapsdir + File.separatorChar + mapname + ".png";

        // Set only when an EC area's name has a colour, that is, when the EC was found or is
        // predictable.
        boolean atleastonefound = false;
        String pathwayname = mapname;
        Set<MapArea> EC_Areas = null;
        Set<MapArea> Map_Areas = null;
        Set<MapArea> Others_Areas = null;

        /* Handling html source file */

        try {
            HtmlInfosExtractor gestionnaire = new HtmlInfosExtractor();
            FileReader fr = new FileReader(map_in_html_file);
            HtmlParser.parse(gestionnaire, fr);
            fr.close();

            EC_Areas = gestionnaire.getECAreas();
            Map_Areas = gestionnaire.getMapAreas();
            Others_Areas = gestionnaire.getOthersAreas();
            String pathtitle = gestionnaire.getTitle();
            // The name then reads as the map id followed by the title, e.g. "map00010:  " plus the
            // title.
            if (pathtitle != null) {
                pathwayname += ":  " + pathtitle;
            }
        } catch (Exception e) {
            // A map whose html cannot be read or parsed ends the whole program.
            System.out.println("Error " + e.getLocalizedMessage());
            System.exit(1);
        }

        /* If no ec are mapped on the map, return */

        if (EC_Areas.size() > 0) {

            BufferedImage mapImage = null;

            /* Handling picture source file */

            try {
                File pictinfile = new File(map_in_picture_file);
                mapImage = ImageIO.read(pictinfile);
            } catch (Exception e) {
                System.out.println("Error " + e.getLocalizedMessage());
            }
            if (mapImage == null) {
                throw new IOException("Can not read " + map_in_picture_file);
            }

            /* Creates the new image */

            BufferedImage ColoredImage = new BufferedImage(mapImage.getWidth(), mapImage.getHeight(), BufferedImage.TYPE_INT_ARGB);
            // The image starts fully transparent; only the EC areas receive colour.
            Graphics graphics = ColoredImage.getGraphics();

            Iterator<MapArea> tpit = EC_Areas.iterator();
            while (tpit.hasNext()) {

                MapArea shape = tpit.next();
                // Gray marks EC areas that were neither found nor predictable, matching the
                // "Unpredictable EC" legend entry.
                Color color = Color.gray;

                if (ECsColours.containsKey(shape.objname)) {
                    color = ECsColours.get(shape.objname);
                    atleastonefound = true;
                }

                graphics.setColor(color);

                int[] x = shape.xcoords;
                int[] y = shape.ycoords;

                if (shape.shape == MapArea.RECT) {
                    // Coordinates are two corners, e.g. x={10,50}, y={20,35} fills a 40x15
                    // rectangle at (10,20). Other shape codes are not drawn.
                    graphics.fillRect(x[0], y[0], x[1] - x[0], y[1] - y[0]);
                } else if (shape.shape == MapArea.POLY) {
                    // The vertex count comes from y.length, so ycoords must not be longer than
                    // xcoords.
                    Polygon s = new Polygon(x, y, y.length);
                    graphics.fillPolygon(s);
                } else if (shape.shape == MapArea.CIRCLE) {
                    // (x[0], y[0]) is the centre and x[1] the radius.
                    graphics.fillOval(x[0] - x[1], y[0] - x[1], 2 * x[1], 2 * x[1]);
                }

            }

            /* Adds colours legend to the new image */

            BufferedImage legendImage = new BufferedImage(mapImage.getWidth(), mapImage.getHeight(), BufferedImage.TYPE_INT_ARGB);
            // The legend is drawn on its own full-size transparent image and composited last, so
            // it lies above both the map and the colours.
            Graphics2D graphics2d = (Graphics2D) legendImage.getGraphics();

            if (boolean_prediction_mode) {

                // Legend items are placed relative to this point; for a map 1000 pixels wide it is
                // at x=450, 20 pixels above the bottom edge.
                int xlegendcenter = mapImage.getWidth() / 2 - 50;
                int ylegendcenter = mapImage.getHeight() - 20;
                graphics2d.setColor(Color.BLACK);
                graphics2d.drawLine(0, ylegendcenter - 10, mapImage.getWidth(), ylegendcenter - 10);
                graphics2d.drawString("Legend:", xlegendcenter - 130, ylegendcenter + 10);
                graphics2d.drawString("Predicted EC", xlegendcenter - 22, ylegendcenter + 3);
                graphics2d.drawString("Unpredictable EC", xlegendcenter + 150, ylegendcenter + 3);
                graphics2d.setColor(Color.green);
                graphics2d.fillRect(xlegendcenter + 2, ylegendcenter + 5, 25, 13);
                graphics2d.setColor(Color.gray);
                graphics2d.fillRect(xlegendcenter + 185, ylegendcenter + 5, 25, 13);

            } else {

                int xlegendcenter = mapImage.getWidth() / 2 - 50;
                int ylegendcenter = mapImage.getHeight() - 20;
                graphics2d.setColor(Color.BLACK);
                graphics2d.drawLine(0, ylegendcenter - 10, mapImage.getWidth(), ylegendcenter - 10);
                graphics2d.drawString("Legend:", xlegendcenter - 130, ylegendcenter + 10);
                graphics2d.drawString("Predicted EC", xlegendcenter - 22, ylegendcenter + 3);
                graphics2d.drawString("Probable", xlegendcenter - 65, ylegendcenter + 15);
                graphics2d.drawString("Unprobable", xlegendcenter + 42, ylegendcenter + 15);
                graphics2d.drawString("Unpredictable EC", xlegendcenter + 150, ylegendcenter + 3);
                // The 50-pixel gradient runs from green to white, mirroring the colour scale where
                // probability 1 is green and 0 is white.
                graphics2d.setPaint(new GradientPaint(xlegendcenter - 10, ylegendcenter + 5, Color.GREEN, xlegendcenter + 40, ylegendcenter, Color.WHITE, false));
                graphics2d.fillRect(xlegendcenter - 10, ylegendcenter + 5, 50, 13);
                graphics2d.setColor(Color.gray);
                graphics2d.fillRect(xlegendcenter + 185, ylegendcenter + 5, 25, 13);
            }

            int mapnum = 1;
            Matcher tpmnm = mapnumpat.matcher(mapname);
            if (tpmnm.matches()) {
                mapnum = Integer.valueOf(tpmnm.group(1));
            }

            BufferedImage tpfinalimage;

            // Maps numbered 1100 to 1999 get their coloured areas painted over the map, whose
            // white is made transparent; all other maps are painted over the colours, so their
            // lines and labels stay visible on top.
            if ((mapnum >= 1100) && (mapnum < 2000)) {// Metabolic maps
                tpfinalimage = createComposite(Transparency.makeColorTransparent(mapImage, Color.WHITE), ColoredImage, 1.0f);
            } else // Non-metabolic maps
            {
                tpfinalimage = createComposite(ColoredImage, Transparency.makeColorTransparent(mapImage, Color.WHITE), 1.0f);
            }

            // The legend goes on top of everything.
            BufferedImage finalimage = createComposite(tpfinalimage, legendImage, 1.0f);

            /* Save new colored map */

            ImageIO.write(finalimage, "png", new File(map_out_picture_file));

            try {
                BufferedWriter mhf = new BufferedWriter(new FileWriter(map_out_html_file));

                /* Constructs html file with overlays to the picture */

                mhf.write("<html>\n");
                mhf.write("<head>\n");
                mhf.write(head + "\n");
                mhf.write("</head>\n");
                mhf.write("<body>\n");

                mhf.write("<table>\n<tr>\n");

                // The relative "./pictures/" path matches where the PNG was saved, since this page
                // is written directly in the output directory.
                mhf.write("<td>\n<img src=\"./pictures/" + mapname + ".png" + "\" usemap=\"#mapdata\" border=\"0\" />\n");
                mhf.write("<map name=\"mapdata\">\n");

                /* Adds all predictions links */

                tpit = EC_Areas.iterator();
                while (tpit.hasNext()) {
                    MapArea shape = tpit.next();
                    String href = shape.href;

                    String EC = shape.objname;
                    Color color = Color.gray;

                    if (ECsColours.containsKey(EC)) {
                        color = ECsColours.get(EC);
                    }

                    // getRGB packs an opaque colour as 0xFFrrggbb, so toHexString always gives
                    // eight digits, e.g. "ff80ff80"; dropping the first two removes the alpha
                    // byte, giving "#80FF80".
                    String hexcode = Integer.toHexString(color.getRGB());
                    hexcode = hexcode.substring(2, hexcode.length()).toUpperCase();
                    String hexcolor = "#" + hexcode;

                    // This text is placed inside a single-quoted JavaScript argument within a
                    // double-quoted attribute without escaping, so it must contain no quotes.
                    String info = "EC:" + EC + "<br><br>";
                    if (boolean_prediction_mode) {
                        if (ECfounds.containsKey(EC)) {
                            info += "This activity is predicted as present in you dataset";
                        } else if (PredictableECs.contains(EC)) {
                            info += "This activity is predicted as absent in you dataset";
                        } else {
                            info += "This EC does not have any predictor yet. Thus it is unpredictable";
                        }
                    } else {
                        if (ECfounds.containsKey(EC)) {
                            info += "This activity is predicted with a probability of " + ECfounds.get(EC);
                        } else if (PredictableECs.contains(EC)) {
                            info += "None of the predictors concerning that EC number has been matched";
                        } else {
                            info += "This EC does not have any predictor yet. Thus it is unpredictable";
                        }
                    }

                    if (ECenzymes.containsKey(EC)) {
                        info += "<br><br>" + (ECfounds.containsKey(EC) ? "Enzymes:" : "Candidate enzymes:");
                        for (PredEnzwithProb enzyme : ECenzymes.get(EC)) {
                            info += "<br>" + enzyme.enzyme.replaceAll("[\"']", "") + " (" + enzyme.probability + ")";
                        }
                    }

                    String inputLine = "<area shape=" + shape.shapestr + " coords=" + shape.coords + " href=\"" + href + "\" title=\"" + shape.title + "\" onmouseover=\"showInfo(\'" + info + "\',\'" + hexcolor + "\', this);\"/>";

                    mhf.write(inputLine + "\n");
                }


                /* Adds most of other links (maps) */

                tpit = Map_Areas.iterator();
                while (tpit.hasNext()) {
                    MapArea shape = tpit.next();
                    String href = shape.href;
                    // Links to another map are redirected to its local page only when that map is
                    // also generated in this run; otherwise the original href is kept.
                    Matcher tpm = link2urlpat.matcher(href);
                    if (tpm.matches()) {

                        if (mapsnames.contains(tpm.group(1))) {
                            href = tpm.group(1) + ".html";
                        }
                    }

                    String inputLine = "<area shape=" + shape.shapestr + " coords=" + shape.coords + " href=\"" + href + "\" title=\"" + shape.title + "\" />";


                    mhf.write(inputLine + "\n");
                }

                /* Adds rest of other links */

                tpit = Others_Areas.iterator();
                while (tpit.hasNext()) {
                    MapArea shape = tpit.next();
                    String href = shape.href;

                    String inputLine = "<area shape=" + shape.shapestr + " coords=" + shape.coords + " href=\"" + href + "\" title=\"" + shape.title + "\" />";


                    mhf.write(inputLine + "\n");
                }

                mhf.write("</map>\n</td>\n");
                mhf.write("<td class=\"info\">\n<div class=\"info\" id=\"InfoBox\">Infos</div>\n</td>\n</tr>\n</table>\n");
                mhf.write("</body>\n</html>\n");

                mhf.flush();
                mhf.close();

            } catch (IOException ioe) {
                // Passed on to ColourKeggMaps, which catches it there.
                throw ioe;
            }
        }

        // Also reached when the map has no EC areas at all, so such maps are not listed in the
        // index.
        if (atleastonefound == false) {
            pathwayname = "";
        }

        return pathwayname;

    }

    /**
     * IMAGE COMPOSITION.
     * 
     * Takes two input buffered images and merge it into one buffered image
     * with an alpha channel.
     * 
     * @param im1 BufferedImage, image painted first
     * @param im2 BufferedImage, image painted over the first one
     * @param alpha float, opacity used to paint the second image
     * @return BufferedImage, the composite image
     */
    public static BufferedImage createComposite(BufferedImage im1, BufferedImage im2, float alpha) {
        // Create a buffer to composite the images
        BufferedImage buffer = new BufferedImage(
                Math.max(im1.getWidth(), im2.getWidth()),
                Math.max(im1.getHeight(), im2.getHeight()),
                BufferedImage.TYPE_INT_ARGB);
        // The buffer takes the larger width and height of the two; both images are drawn at the
        // origin.
        Graphics2D g2 = buffer.createGraphics();

        // Paint image1 and then paint image2
        g2.drawImage(im1, null, null);

        // SRC_OVER scales the second image's opacity by alpha; all callers here pass 1.0f, so its
        // opaque pixels fully replace the first image.
        Composite newComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
        g2.setComposite(newComposite);

        g2.drawImage(im2, null, null);
        g2.dispose();

        return buffer;
    }
}
