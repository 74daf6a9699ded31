/*
 * Stand-in for the KEGG SOAP service's Definition type (the service cannot be reached here):
 * one pathway of the pathway list in the keggapi.dir folder.
 */
package keggapi;

public class Definition {

	private String entry_id;
	private String definition;

	public Definition(String entry_id, String definition) {
		this.entry_id = entry_id;
		this.definition = definition;
	}

	/** Like "path:map00010". */
	public String getEntry_id() {
		return entry_id;
	}

	/** The pathway title. */
	public String getDefinition() {
		return definition;
	}
}
