/*
 * Holds one KGML relation: the IDs of its two entries, its type, and the IDs of compounds named by
 * its subtype children, all read by the static factory from a relation element.
 */
package kegg;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import org.jdom.Element;

public class Relation {
	private int sourceID;
	private int targetID;
	private String type;
	private Collection<Integer> compoundIDs;

	public Relation(int entry1ID, int entry2ID, String type,
			Collection<Integer> compounds) {
		this.sourceID = entry1ID;
		this.targetID = entry2ID;
		this.type = type;
		this.compoundIDs = compounds;
	}

	public static Relation getRelationFromKgmlRelationElement(Element relationElement) {
		// Integer.parseInt throws NumberFormatException when entry1 or entry2 is absent or not a
		// whole number.
		int entry1 = Integer.parseInt(relationElement.getAttributeValue("entry1"));
		int entry2 = Integer.parseInt(relationElement.getAttributeValue("entry2"));
		String type = relationElement.getAttributeValue("type");
		Collection<Integer> compounds = new HashSet<Integer>();
		Iterator<Element> subTypeIterator = relationElement.getChildren("subtype").iterator();
		while (subTypeIterator.hasNext()) {
			Element subType = subTypeIterator.next();
				// -1 marks a subtype that names no compound, and only a value of zero or more is
				// kept, so a compound subtype with value "7" adds 7 once.
				int compID = -1;
				if (subType.getAttributeValue("name").equalsIgnoreCase(
						"compound") ||
						subType.getAttributeValue("name").equalsIgnoreCase("hidden compound")) {
					compID = Integer.parseInt(subType.getAttributeValue("value"));
				}
				if (compID >=0)
					compounds.add(compID);
		}
		return new Relation(entry1, entry2, type, compounds);
	}

	public String getType() {
		return type;
	}

	public Collection<Integer> getCompounds() {
		return compoundIDs;
	}
	
	public int getSourceID() {
		return sourceID;
	}
	
	public int getTargetID() {
		return targetID;
	}
}
