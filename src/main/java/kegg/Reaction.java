/*
 * Turns a KGML reaction element into a Reaction holding its name as the ID, a reversibility flag
 * and the name attributes of its substrate and product children. The static factory does all the
 * parsing, while the constructor and getters only store and return what it gathered.
 */
package kegg;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class Reaction {
	private boolean isreversible;
	private Collection<String> allPossibleSubstrates;
	private Collection<String> allPossibleProducts;
	private String reactionID;

	public Reaction(Collection<String> substrates, Collection<String> products, String reactionID, boolean reversible) {
		allPossibleSubstrates = substrates;
		allPossibleProducts = products;
		this.isreversible = reversible;
		this.reactionID = reactionID;
	}
	
	public String getReactionID() {
		return reactionID;
	}

	/**
	 * Returns the stored collection itself, not a copy, so changes made by a caller show up in
	 * this reaction.
	 */
	public Collection<String> getAllPossibleSubstrates() {
		return allPossibleSubstrates;
	}

	public Collection<String> getAllPossibleProducts() {
		return allPossibleProducts;
	}

	public boolean isReversible() {
		return isreversible;
	}

	public static Reaction getReactionFromKgmlReactionElement(Element reactionElement) {
		String nameValue = KGMLhelper.getAttributeValue(reactionElement, "name", null);
		String typeValue = KGMLhelper.getAttributeValue(reactionElement, "type", null);
		boolean isreversible = false;
		// Only a type of "reversible", in any letter case, sets the flag, so any other value such
		// as "irreversible" leaves it false.
		if (typeValue.equalsIgnoreCase("reversible")) {
			isreversible = true;
		}
		// A HashSet drops repeated substrate names, so two children naming the same compound give
		// one entry.
		Collection<String> substrates = new HashSet<String>();
		List<Element> substrateElements = reactionElement.getChildren("substrate");
		Iterator<Element> substrateIterator = substrateElements.iterator();
		while (substrateIterator.hasNext()) {
			Element substrateElement = substrateIterator.next();
			String subNameValue = KGMLhelper.getAttributeValue(substrateElement, "name", null);
			// Children without a name attribute are skipped.
			if (subNameValue != null) {
				substrates.add(subNameValue);
			}
		}
		Collection<String> products = new HashSet<String>();
		List<Element> productsElements = reactionElement.getChildren("product");
		Iterator<Element> productsIterator = productsElements.iterator();
		while (productsIterator.hasNext()) {
			Element productsElement = productsIterator.next();
			String prodNameValue = KGMLhelper.getAttributeValue(productsElement, "name", null);
			if (prodNameValue != null) {
				products.add(prodNameValue);
			}
		}
		Reaction result = new Reaction(substrates, products, nameValue, isreversible);
		return result;
	}

}
