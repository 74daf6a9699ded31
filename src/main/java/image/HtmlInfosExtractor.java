/*
 * Collects image-map areas and the page title from HTML parser callbacks: each area tag becomes a
 * MapArea filed into one of three sets by the type it derives from its title, and text seen
 * between the title tags becomes the pathway title. Callers parse first, then read the getters.
 */
package image;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import parser.DocHandler;

public class HtmlInfosExtractor implements DocHandler {

	private Set<MapArea> EC_Areas;
	private Set<MapArea> Map_Areas;
	private Set<MapArea> Other_Areas;
	private String pathway_title;
	private boolean in_title = false;

	public HtmlInfosExtractor() {
		this.EC_Areas = new HashSet<MapArea>();
		this.Map_Areas = new HashSet<MapArea>();
		this.Other_Areas = new HashSet<MapArea>();
	}

	public Set<MapArea> getECAreas() {
		return this.EC_Areas;
	}

	public Set<MapArea> getMapAreas() {
		return this.Map_Areas;
	}

	public Set<MapArea> getOthersAreas() {
		return this.Other_Areas;
	}

	public String getTitle() {
		return pathway_title;
	}

	public void startDocument() {
	}

	public void endDocument() {
	}

	@Override
	public void tag(String elem, Hashtable<String, String> h) {
		if (elem.equalsIgnoreCase("area")) {
			MapArea area = new MapArea(h.get("shape"), h.get("coords"), h.get("href"), h.get("title"));
			if (area.isEC()) {
				this.EC_Areas.add(area);
			} else if (area.isMap()) {
				this.Map_Areas.add(area);
			} else {
				this.Other_Areas.add(area);
			}
		} else if (elem.equalsIgnoreCase("title")) {
			in_title = true;
		} else if (in_title && elem.equalsIgnoreCase("/title")) {
			in_title = false;
		}

	}

	@Override
	public void text(String text) {
		// Each text chunk inside the title replaces the previous one, so the last chunk wins;
		// "KEGG PATHWAY: Glycolysis " becomes "Glycolysis".
		if (in_title)
			pathway_title = text.replaceFirst("KEGG PATHWAY:\\s*", "").trim();
	}

}
