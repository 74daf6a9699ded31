package kegg;

import org.jdom.Element;

/**
 * Attribute access on KGML elements.
 */
public class KGMLhelper {

	/**
	 * The attribute's value, or def when the element lacks it.
	 */
	public static String getAttributeValue(Element e, String name, String def) {
		String value = e.getAttributeValue(name);
		if (value == null) return def;
		return value;
	}
}
