/*
 * Stand-in for the KEGG SOAP service's port (the service cannot be reached here): the calls the
 * kegg package makes. KEGGLocator hands out an implementation that answers from flat files.
 */
package keggapi;

import java.rmi.RemoteException;

public interface KEGGPortType {

	/** "DB keywords...": one "prefix:ID name" line per entry of DB whose line holds every keyword. */
	String bfind(String query) throws RemoteException;

	/** "prefix:ID prefix:ID ...": the entries asked for, each ending with its "///" line. */
	String bget(String ids) throws RemoteException;

	Definition[] list_pathways(String org) throws RemoteException;

	/** "path:mapNNNNN": "ec:EC" of each enzyme on that map. */
	String[] get_enzymes_by_pathway(String pathway) throws RemoteException;

	/** "rn:RNNNNN": "ec:EC" of each enzyme of that reaction. */
	String[] get_enzymes_by_reaction(String reaction) throws RemoteException;

	String get_html_of_colored_pathway_by_objects(String pathway, String[] objects, String[] fg, String[] bg) throws RemoteException;

	String get_html_of_colored_pathway_by_elements(String pathway, int[] elements, String[] fg, String[] bg) throws RemoteException;
}
