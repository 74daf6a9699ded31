/*
 * Node for one reaction entry of a pathway map. The constructor reads the entry's reaction IDs and
 * its space-separated name, asks the KEGG service which ECs catalyse each reaction, and keeps only
 * the most frequent ECs. It then merges substrate and product names, plus reversibility, from a
 * caller-supplied table of Reaction objects. PathwayCompound nodes are linked in afterwards
 * through the add methods, and callers track a found flag.
 */
package kegg;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.xml.rpc.ServiceException;

import keggapi.KEGGLocator;
import keggapi.KEGGPortType;

public class PathwayReaction {
    private int pathID;
    private boolean isreversible;
    private Collection<String> ECs;
    private Collection<String> ReactIDs;
    private Collection<String> KOIDs;
    private Collection<PathwayCompound> substrates;
    private Collection<PathwayCompound> products;
    private Collection<String> substratesnames;
    private Collection<String> productsnames;

    /**
     * Set and read only through setfoundstatus and hasbeenfound; it starts false.
     */
    private boolean found;

    public PathwayReaction(Entry entry, HashMap<String, Reaction> reactionstable) {
        pathID = entry.getId();
        found = false;
        ReactIDs = entry.getReactions();
        substrates = new HashSet<PathwayCompound>();
        products = new HashSet<PathwayCompound>();
        KOIDs = new ArrayList<String>();
        // The entry name is split on single spaces, so "K00001 K00002" gives two KO IDs. A null or
        // empty name leaves the list empty.
        if (entry.getName() != null && entry.getName().length() > 0) {
            String[] KOValueArr = entry.getName().split(" ");
            for (String KOValue : KOValueArr) {
                KOIDs.add(KOValue);
            }
        }
        try {
            KEGGLocator locator = new KEGGLocator();
            KEGGPortType serv = locator.getKEGGPort();
            Map<String, Integer> ECfreq = new HashMap<String, Integer>();
            String[] ECs;
            Iterator<String> tpit;
            String reacID;
            String EC;
            int tpfreq;
            // Starts at 1, so when no EC occurs twice every EC passes the filter below.
            int maxfreq = 1;
            tpit = ReactIDs.iterator();
            while (tpit.hasNext()) {
                reacID = tpit.next();
                ECs = serv.get_enzymes_by_reaction(reacID);
                for (int i = 0; i < ECs.length; i++) {
                    // Removes the three-character prefix so counts are keyed by the bare EC
                    // number.
                    EC = ECs[i].substring(3);
                    if (!ECfreq.containsKey(EC))
                        ECfreq.put(EC, 1);
                    else {
                        tpfreq = ECfreq.get(EC) + 1;
                        ECfreq.put(EC, tpfreq);
                        if (tpfreq > maxfreq)
                            maxfreq = tpfreq;
                    }
                }
            }
            // Keep only the ECs shared by the most reactions
            this.ECs = new HashSet<String>();
            tpit = ECfreq.keySet().iterator();
            while (tpit.hasNext()) {
                EC = tpit.next();
                if (ECfreq.get(EC) >= maxfreq)
                    this.ECs.add(EC);
            }
        } catch (ServiceException se) {
            System.out.println(se.getLocalizedMessage());
        } catch (RemoteException re) {
            System.out.println(re.getLocalizedMessage());
        }
        substratesnames = new HashSet<String>();
        productsnames = new HashSet<String>();
        Reaction tpreact;
        // The reaction is reversible only if every reaction ID found in the table is reversible.
        // IDs missing from the table are skipped, so if none are found it stays true.
        isreversible = true;
        String reactname;
        Iterator<String> tpit = ReactIDs.iterator();
        while (tpit.hasNext()) {
            reactname = tpit.next();
            tpreact = reactionstable.get(reactname);
            if (tpreact != null) {
                if (!tpreact.isReversible())
                    isreversible = false;
                // The name sets are unions over all the entry's reactions; containsSubstrate and
                // containsProduct match against them.
                substratesnames.addAll(tpreact.getAllPossibleSubstrates());
                productsnames.addAll(tpreact.getAllPossibleProducts());
            }
        }
    }

    public int getID() {
        return pathID;
    }

    public boolean containsProduct(String prodname) {
        return productsnames.contains(prodname);
    }

    public boolean containsSubstrate(String substname) {
        return substratesnames.contains(substname);
    }

    public void addPathWayProduct(PathwayCompound product) {
        products.add(product);
    }

    public void addPathWaySubstrate(PathwayCompound substrate) {
        substrates.add(substrate);
    }

    public Collection<String> getECs() {
        return ECs;
    }

    public void setfoundstatus(boolean status) {
        found = status;
    }

    public boolean hasbeenfound() {
        return found;
    }

    public boolean isReversible() {
        return isreversible;
    }

}
