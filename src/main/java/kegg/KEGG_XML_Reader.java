/*
 * Downloads a KGML pathway document for a map name, parses it with JDOM and builds PathwayReaction
 * and PathwayCompound objects keyed by entry id. The constructor builds the address and opens the
 * stream; read parses the document and always closes the stream; readNetwork then collects
 * entries, reaction elements and ECrel relations. It wires compounds to reactions first from the
 * relations, then by scanning all reactions for compounds still missing an input or output.
 * getreactions and getcompounds return the live maps that this process filled.
 */
package kegg;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class KEGG_XML_Reader {

    HashMap<Integer, PathwayReaction> finalreactions; //List of reactions occuring in a pathway
    HashMap<Integer, PathwayCompound> finalcompounds; //List of compounds occuring in a pathway  
    private static String kgmlserver = "http://www.genome.jp/kegg/KGML/KGML_v0.6.1/";

    /**
     * Strips a "path:" prefix, and the leading run of letters picks the subdirectory. For example,
     * "path:map00010" becomes subname "map00010", group "map", file "map/map00010.xml". A subname
     * that does not start with a letter keeps the default, which uses the unstripped mapname.
     */
    public KEGG_XML_Reader(String mapname) throws IOException {
        String link = kgmlserver + "map/" + mapname + ".xml";
        String subname = mapname;
        if (subname.startsWith("path:")) {
            subname = subname.substring(5);
        }
        Matcher m = Pattern.compile("([A-Za-z]+).*").matcher(subname);
        if (m.matches()) {
            link = kgmlserver + m.group(1) + "/" + subname + ".xml";
        }
        // Both maps must exist before read runs, because readNetwork writes into them during
        // construction.
        this.finalreactions = new HashMap<>();
        this.finalcompounds = new HashMap<>();
        URL pathUrl = new URL(link);
        read(pathUrl.openStream());
    }

    /**
     * Parse and read errors are thrown as IOException to the constructor's caller; the stream is
     * closed in every case.
     */
    private void read(InputStream in) throws IOException {
        SAXBuilder builder;
        Document doc;
        Element kegg1;
        try {
            builder = new SAXBuilder();
            // Do not resolve external entities or load external DTDs from the downloaded document
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            try {
                doc = builder.build(in); //prend le fichier xml et le rend en document XML.

                kegg1 = doc.getRootElement(); //return the kegg tag which is the "tag mère"
                readNetwork(kegg1);
            } catch (JDOMException e) {
                throw new IOException(e);
            } catch (IOException e) {
                throw e;
            }
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * The steps run in this order: entries are split into compound nodes and reaction edges,
     * reaction elements are indexed by reaction id string, and ECrel relations are collected.
     * Reactions are built before compounds, and both maps are complete before any relation is
     * linked, because the linking looks up both.
     */
    private void readNetwork(Element kegg1) {
        HashMap<Integer, Entry> mapID2NodeEntry = new HashMap<>();
        HashMap<Integer, Entry> mapID2EdgeEntry = new HashMap<>();
        readEntryNodes(kegg1, mapID2NodeEntry, mapID2EdgeEntry);
        HashMap<String, Reaction> reactionEdges = new HashMap<>();
        readReactionNodes(kegg1, reactionEdges);
        //Those relations contain the substrate-product information for the respective reactions.
        Collection<Relation> Pathwayrelations = new ArrayList<>();
        readRelationNodes(kegg1, Pathwayrelations);
        //Generating the Objects linked to the graph nodes and edges. Compounds are converted to PathwayCompounds 
        //and reactions to PathwayReactions.
        Iterator<Integer> tpit = mapID2EdgeEntry.keySet().iterator();
        Entry tpent;
        PathwayReaction tpreact;
        PathwayCompound tpcomp;
        // Each reaction-bearing entry becomes one PathwayReaction, which draws on the
        // reaction-element map, keyed by its entry id.
        while (tpit.hasNext()) {
            tpent = mapID2EdgeEntry.get(tpit.next());
            tpreact = new PathwayReaction(tpent, reactionEdges);
            this.finalreactions.put(tpent.getId(), tpreact);
        }
        tpit = mapID2NodeEntry.keySet().iterator();
        while (tpit.hasNext()) {
            tpent = mapID2NodeEntry.get(tpit.next());
            tpcomp = new PathwayCompound(tpent);
            this.finalcompounds.put(tpent.getId(), tpcomp);
        }
        //We establish the connections between Compounds and reactions
        Iterator<Relation> relationit = Pathwayrelations.iterator();
        Relation tprel;
        PathwayReaction react1;
        PathwayReaction react2;
        Iterator<Integer> tpcompit;
        PathwayCompound compound;
        String compname;
        // A relation's source and target are entry ids looked up among the reactions. Ids that are
        // not reaction entries give null and are skipped, and compound ids that are not in the
        // compound map are ignored. Every compound that a relation names gets both flags set, even
        // if no reaction side matched, so the later scan skips it.
        while (relationit.hasNext()) {
            tprel = relationit.next();
            react1 = this.finalreactions.get(tprel.getSourceID());
            react2 = this.finalreactions.get(tprel.getTargetID());
            tpcompit = tprel.getCompounds().iterator();
            while (tpcompit.hasNext()) {
                compound = this.finalcompounds.get(tpcompit.next());
                if (compound != null) {
                    compname = compound.getName();
                    compound.setneedsoutput(true);
                    compound.setneedsinput(true);
                    if (react1 != null) {
                        // A reversible reaction attaches the compound as both substrate and
                        // product. For an irreversible one, the substrate side is checked first,
                        // so a compound named on both sides is linked only as a substrate, and a
                        // compound named on neither side is not linked.
                        if (react1.isReversible()) {
                            compound.addSPReaction(react1);
                            react1.addPathWaySubstrate(compound);
                            react1.addPathWayProduct(compound);
                        } else {
                            if (react1.containsSubstrate(compname)) {
                                compound.addSReaction(react1);
                                react1.addPathWaySubstrate(compound);
                            } else if (react1.containsProduct(compname)) {
                                compound.addPReaction(react1);
                                react1.addPathWayProduct(compound);
                            }
                        }
                    }
                    if (react2 != null) {
                        if (react2.isReversible()) {
                            compound.addSPReaction(react2);
                            react2.addPathWaySubstrate(compound);
                            react2.addPathWayProduct(compound);
                        } else {
                            if (react2.containsSubstrate(compname)) {
                                compound.addSReaction(react2);
                                react2.addPathWaySubstrate(compound);
                            } else if (react2.containsProduct(compname)) {
                                compound.addPReaction(react2);
                                react2.addPathWayProduct(compound);
                            }
                        }
                    }
                }
            }
        }
        //Then we make sure every compound is an input/output of some reaction
        Iterator<PathwayCompound> finalcompit = this.finalcompounds.values().iterator();
        compound = null;
        String compoundname;
        Iterator<PathwayReaction> tpreactit;

        PathwayReaction reaction = null;
        // This pass only does work for compounds whose flags are still clear, meaning they were
        // not named by any relation. Each such compound scans every reaction, so the cost grows
        // with compounds times reactions.
        while (finalcompit.hasNext()) {
            compound = finalcompit.next();
            compoundname = compound.getName();
            // Only an irreversible reaction that produces the compound sets needsinput. Reversible
            // matches attach the compound on both sides but leave the flag unchanged.
            if (!compound.needsinput()) {
                tpreactit = this.finalreactions.values().iterator();
                while (tpreactit.hasNext()) {
                    reaction = tpreactit.next();
                    if (reaction.isReversible()) {
                        if (reaction.containsProduct(compoundname) || reaction.containsSubstrate(compoundname)) {
                            compound.addSPReaction(reaction);
                            reaction.addPathWayProduct(compound);
                            reaction.addPathWaySubstrate(compound);
                        }
                    } else if (reaction.containsProduct(compoundname)) {
                        compound.addPReaction(reaction);
                        reaction.addPathWayProduct(compound);
                        compound.setneedsinput(true);
                    }
                }
            }
            // This mirrors the input search: an irreversible reaction that consumes the compound
            // sets needsoutput.
            if (!compound.needsoutput()) {
                tpreactit = this.finalreactions.values().iterator();
                while (tpreactit.hasNext()) {
                    reaction = tpreactit.next();
                    if (reaction.isReversible()) {
                        if (reaction.containsProduct(compoundname) || reaction.containsSubstrate(compoundname)) {
                            compound.addSPReaction(reaction);
                            reaction.addPathWayProduct(compound);
                            reaction.addPathWaySubstrate(compound);
                        }
                    } else if (reaction.containsSubstrate(compoundname)) {
                        compound.addSReaction(reaction);
                        reaction.addPathWaySubstrate(compound);
                        compound.setneedsoutput(true);
                    }
                }
            }
            // Final flags come from the reversible links. With neither flag set, a compound with
            // two or more getspReactions entries gets both flags, one with exactly one entry gets
            // only needsinput, and one with none stays unflagged. With exactly one flag set, any
            // reversible link sets both flags.
            if ((!compound.needsinput()) && (!compound.needsoutput())) {
                if (compound.getspReactions().size() > 1) {
                    compound.setneedsinput(true);
                    compound.setneedsoutput(true);
                } else if (compound.getspReactions().size() == 1) {
                    compound.setneedsinput(true);
                }
            } else if ((compound.needsinput() && compound.needsoutput())) {
                continue;
            } else if (compound.getspReactions().size() > 0) {
                compound.setneedsinput(true);
                compound.setneedsoutput(true);
            }
        }


    }

    /**
     * The compound test runs first, so an entry that is a compound and also lists reactions goes
     * only to the node map. Entries that are neither are dropped, and an entry with a repeated id
     * replaces the earlier one.
     */
    private void readEntryNodes(Element kegg1, HashMap<Integer, Entry> mapID2NodeEntry, HashMap<Integer, Entry> mapID2EdgeEntry) {
        Entry entry;

        // read entry nodes
        List entries = kegg1.getChildren("entry");
        for (int i = 0; i < entries.size(); i++) {
            entry = Entry.getEntryFromKgmlEntryElement((Element) entries.get(i));
            if (entry.isCompound()) {
                mapID2NodeEntry.put(entry.getId(), entry);
            } else if (entry.isReaction()) {
                mapID2EdgeEntry.put(entry.getId(), entry);
            }
        }
    }

    /**
     * Keeps only non-null relations whose type equals "ECrel", ignoring case. getType must be
     * non-null for this test.
     */
    private void readRelationNodes(Element kegg1, Collection<Relation> Pathwayrelations) {
        Relation relation;

        // read relation nodes
        List entries = kegg1.getChildren("relation");
        for (int i = 0; i < entries.size(); i++) {
            relation = Relation.getRelationFromKgmlRelationElement((Element) entries.get(i));
            if ((relation != null) && (relation.getType().equalsIgnoreCase("ECrel"))) {
                Pathwayrelations.add(relation);
            }
        }
    }

    /**
     * Reaction elements are keyed by their reaction id string; a later element with the same id
     * replaces the earlier one.
     */
    private void readReactionNodes(Element kegg1, HashMap<String, Reaction> reactionEdges) {
        Reaction reaction;
        List entries = kegg1.getChildren("reaction");
        for (int i = 0; i < entries.size(); i++) {
            reaction = Reaction.getReactionFromKgmlReactionElement((Element) entries.get(i));
            reactionEdges.put(reaction.getReactionID(), reaction);
        }
    }

    public HashMap<Integer, PathwayReaction> getreactions() {
        return this.finalreactions;
    }

    public HashMap<Integer, PathwayCompound> getcompounds() {
        return this.finalcompounds;
    }
}
