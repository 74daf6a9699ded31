/*
 * Node for one compound entry of a pathway map. It stores the entry's numeric id and name, three
 * reaction sets that callers fill through the matching add methods, and two flags that start
 * false. The sets are HashSets, so adding the same reaction twice keeps only one copy. The getters
 * return the live sets, so changes made through them show up here.
 */
package kegg;

import java.util.Collection;
import java.util.HashSet;

public class PathwayCompound {
    private int pathID;
    private String keggID;
    private Collection<PathwayReaction> pReactions;
    private Collection<PathwayReaction> sReactions;
    private Collection<PathwayReaction> spReactions;
    private boolean needinput;
    private boolean needoutput;

    /**
     * The numeric id and the name are taken from the entry; all three reaction sets start empty.
     */
    public PathwayCompound(Entry coumpoundentry) {
        pathID = coumpoundentry.getId();
        keggID = coumpoundentry.getName();
        needinput = false;
        needoutput = false;
        pReactions = new HashSet<PathwayReaction>();
        sReactions = new HashSet<PathwayReaction>();
        spReactions = new HashSet<PathwayReaction>();
    }

    public String getName() {
        return keggID;
    }

    public int getID() {
        return pathID;
    }

    public void addSPReaction(PathwayReaction reaction) {
        spReactions.add(reaction);
    }

    public void addPReaction(PathwayReaction reaction) {
        pReactions.add(reaction);
    }

    public void addSReaction(PathwayReaction reaction) {
        sReactions.add(reaction);
    }

    /**
     * Returns the set itself, not a copy.
     */
    public Collection<PathwayReaction> getsReactions() {
        return sReactions;
    }

    public Collection<PathwayReaction> getpReactions() {
        return pReactions;
    }

    public Collection<PathwayReaction> getspReactions() {
        return spReactions;
    }

    /**
     * Set by callers; the constructor leaves both flags false.
     */
    public void setneedsinput(boolean value) {
        needinput = value;
    }

    public void setneedsoutput(boolean value) {
        needoutput = value;
    }

    public boolean needsinput() {
        return needinput;
    }

    public boolean needsoutput() {
        return needoutput;
    }

}
