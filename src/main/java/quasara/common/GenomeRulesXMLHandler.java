/*
 * Builds ECrule objects from genome-rule XML through SAX callbacks. Each RULE element creates a
 * rule from its ECs attribute and adds it to the set at once. A PROFILE's ac attribute is held
 * until that PROFILE closes, and is added as a required profile only inside
 * REPRESENTATIVE_PROFILES. Read getRulesSet or getAllPredictableECs after parsing ends.
 */
package quasara.common;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GenomeRulesXMLHandler extends DefaultHandler {
	private Set<ECrule> rules;
	private ECrule rule;
	String profileAC;
	private boolean inRule;
	private boolean inRepresentative;

	public GenomeRulesXMLHandler() {
		super();
		rules = new HashSet<ECrule>();
	}
	
	public Set<ECrule> getRulesSet() {
		return rules;
	}
	
	/**
	 * Union of the ECs of every collected rule, returned as a new set.
	 */
	public Set<String> getAllPredictableECs() {
		HashSet<String> predictableECs = new HashSet<String>();
		Iterator<ECrule> tprit = rules.iterator();
		while (tprit.hasNext()) {
			ECrule rule = tprit.next();
			predictableECs.addAll(rule.getECs());
		}
		return predictableECs;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (qName.equals("RULE")) {
			rule = new ECrule(attributes.getValue("ECs"));
			rules.add(rule);
			inRule = true;
		} else if (qName.equals("REPRESENTATIVE_PROFILES")) {
			inRepresentative = true;
		} else if (qName.equals("PROFILE")) {
			// Only the accession is recorded here. Whether it is used depends on inRepresentative
			// when the element closes.
			profileAC = attributes.getValue("ac");
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (qName.equals("RULE")) {
			rule = null;
			inRule = false;
		} else if (qName.equals("PROFILE")) {
			// rule is null outside a RULE, so REPRESENTATIVE_PROFILES must sit inside a RULE
			// element. PROFILE elements outside REPRESENTATIVE_PROFILES are dropped.
			if (inRepresentative) rule.addRepProfile(profileAC);
			profileAC = null;
		} else if (qName.equals("REPRESENTATIVE_PROFILES")) {
			inRepresentative = false;
		}
	}

}
