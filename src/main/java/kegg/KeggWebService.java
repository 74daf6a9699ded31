/*
 * Fetches compound, reaction and EC entries from the KEGG SOAP service and turns the returned flat
 * text into KeggCompound, KeggReaction and KeggEC objects. Every public method first calls
 * openKeggConnection, which creates the shared static port once and reuses it afterwards. Batch
 * methods join prefixed IDs into one space-separated bget request of at most 100 IDs. They split
 * the reply on the "///" line that ends each entry and build one object per chunk. Any exception
 * is printed and turned into a null result, so callers must check for null rather than catch
 * errors.
 */
package kegg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import keggapi.KEGGLocator;
import keggapi.KEGGPortType;

/**
 * This class relies on the Kegg Web Service to get informations
 * from the Kegg database and provide them to the application
 *
 */

public class KeggWebService {

	/**
	 * Shared service port, created lazily by openKeggConnection and reused by every method; it
	 * stays null until a connection succeeds.
	 */
	private static KEGGPortType keggserv;

	/**
	 * Creates the port only on the first successful call. If creation throws, keggserv stays null
	 * and the next call tries again.
	 */
	private static void openKeggConnection() {
		// Once the port is set, later calls skip the locator entirely.
		if (keggserv == null) {
			try {
				KEGGLocator locator = new KEGGLocator();
				keggserv = locator.getKEGGPort();
			} catch (Exception e) {
				System.out.println("Problem with Kegg web service: "
						+ e.getLocalizedMessage());
			}
		}
	}

	/**
	 * Gives other code the same shared port, so it can make service calls that this class does not
	 * wrap.
	 */
	public static KEGGPortType getKeggServer() {
		openKeggConnection();
		return keggserv;
	}

	/**
	 * Returns the KeggCompound item corresponding to keggID from the
	 * KEGG database
	 * 
	 * @param keggID
	 */
	public static KeggCompound getKeggCompoundFor(String keggID) {
		// If the connection could not be opened, keggserv is null and bget throws; the catch below
		// turns that into a printed message and a null result.
		try {
			openKeggConnection();
			// The database prefix is chosen from the first letter of the ID: "G00001" is sent as
			// "gl:G00001", "D00001" as "dr:D00001", and anything else gets "cpd:".
			String request = "cpd:" + keggID;
			if (keggID.startsWith("G"))
				request = "gl:" + keggID;
			else if (keggID.startsWith("D"))
				request = "dr:" + keggID;
			return new KeggCompound(keggserv.bget(request));
		} catch (Exception e) {
			System.out.println("Problem with Kegg web service: "
					+ e.getLocalizedMessage());
			return null;
		}
	}

	/**
	 * Sends a single "rn:" request, so "R00001" becomes "rn:R00001", and parses the whole reply as
	 * one reaction.
	 */
	public static KeggReaction getKeggReactionFor(String keggID) {
		try {
			openKeggConnection();
			return new KeggReaction(keggserv.bget("rn:" + keggID));
		} catch (Exception e) {
			System.out.println("Problem with Kegg web service: "
					+ e.getLocalizedMessage());
			return null;
		}
	}

	/**
	 * Returns the KeggCompounds corresponding to the items in keggIDs
	 * from the KEGG database
	 * 
	 * @param keggIDs
	 */
	public static Collection<KeggCompound> getKeggCompoundsFor(
			Collection<String> keggIDs) {
		// Returns one KeggCompound per entry in the replies, in reply order; an empty input
		// collection yields an empty list and sends no request.
		try {
			openKeggConnection();
			Collection<KeggCompound> compcol = new ArrayList<KeggCompound>();
			Iterator<String> tpit;
			String request = "";
			String[] results;
			int nbelemsinreq = 0;
			tpit = keggIDs.iterator();
			while (tpit.hasNext()) {
				String keggID = tpit.next();
				// The same G/D/other prefix rule as getKeggCompoundFor is applied to each ID, and
				// each one is followed by a space separator.
				if (keggID.startsWith("G"))
					request = request + "gl:" + keggID + " ";
				else if (keggID.startsWith("D"))
					request = request + "dr:" + keggID + " ";
				else
					request = request + "cpd:" + keggID + " ";
				nbelemsinreq++;
				// Requests are sent in batches of at most 100 items
				if (nbelemsinreq == 100) {
					// With 250 IDs this sends batches of 100 and 100 here, then the remaining 50
					// below. The counter and request are reset so each batch starts empty.
					results = keggserv.bget(request).split("///\n");
					for (int i = 0; i < results.length; i++) {
						compcol.add(new KeggCompound(results[i]));
					}
					request = "";
					nbelemsinreq = 0;
				}
			}
			// Sends the last partial batch. When the count is an exact multiple of 100, the
			// request is already empty and nothing more is sent.
			if (!request.isEmpty()) {
				results = keggserv.bget(request).split("///\n");
				for (int i = 0; i < results.length; i++) {
					compcol.add(new KeggCompound(results[i]));
				}
			}
			return compcol;
		} catch (Exception e) {
			System.out.println("Problem with Kegg web service: "
					+ e.getLocalizedMessage());
			return null;
		}
	}

	/**
	 * Copies the collection into an array in iteration order and delegates to the array overload.
	 */
	public static Map<String, KeggCompound> getKeggCompoundsDictionnaryFor(
			Collection<String> keggIDs) {
		String[] idstab = new String[keggIDs.size()];
		int ind = 0;
		Iterator<String> tpit = keggIDs.iterator();
		while (tpit.hasNext()) {
			idstab[ind] = tpit.next();
			ind++;
		}
		return getKeggCompoundsDictionnaryFor(idstab);
	}

	/**
	 * Builds a map keyed by the ID each parsed compound reports, not by the requested string. When
	 * two entries report the same ID, the later one replaces the earlier.
	 */
	public static Map<String, KeggCompound> getKeggCompoundsDictionnaryFor(
			String[] keggIDs) {
		// Logs every requested ID, each followed by ";".
		System.out.println("Retrieve informations for compounds "
				+ getStringFromArray(keggIDs));
		try {
			openKeggConnection();
			Map<String, KeggCompound> cmpdcol = new Hashtable<String, KeggCompound>();
			String request = "";
			String[] results;
			int i;
			int j;
			for (i = 0; i < keggIDs.length; i++) {
				if (keggIDs[i].startsWith("G"))
					request = request + "gl:" + keggIDs[i] + " ";
				else if (keggIDs[i].startsWith("D"))
					request = request + "dr:" + keggIDs[i] + " ";
				else
					request = request + "cpd:" + keggIDs[i] + " ";
				// Requests are sent in batches of at most 100 items
				if (((i + 1) % 100) == 0) {
					results = keggserv.bget(request).split("///\n");
					for (j = 0; j < results.length; j++) {
						KeggCompound tpcmpd = new KeggCompound(results[j]);
						cmpdcol.put(tpcmpd.getID(), tpcmpd);
					}
					request = "";
				}
			}
			// Flushes whatever is left after the last full hundred; for 100 or 200 IDs this string
			// is already empty.
			if (!request.isEmpty()) {
				results = keggserv.bget(request).split("///\n");
				for (j = 0; j < results.length; j++) {
					KeggCompound tpcmpd = new KeggCompound(results[j]);
					cmpdcol.put(tpcmpd.getID(), tpcmpd);
				}
			}
			return cmpdcol;
		} catch (Exception e) {
			System.out.println("Problem with Kegg web service: "
					+ e.getLocalizedMessage());
			return null;
		}
	}

	/**
	 * Returns the KeggReactions corresponding to the items in keggIDs
	 * from the KEGG database
	 * 
	 * @param keggIDs
	 */
	public static Collection<KeggReaction> getKeggReactionsFor(
			Collection<String> keggIDs) {
		// Every ID gets the "rn:" prefix, and batching follows the same 100-item rule as
		// getKeggCompoundsFor.
		try {
			openKeggConnection();
			Collection<KeggReaction> reaccol = new ArrayList<KeggReaction>();
			Iterator<String> tpit;
			String request = "";
			String[] results;
			int nbelemsinreq = 0;
			tpit = keggIDs.iterator();
			while (tpit.hasNext()) {
				request = request + "rn:" + tpit.next() + " ";
				nbelemsinreq++;
				// Requests are sent in batches of at most 100 items
				if (nbelemsinreq == 100) {
					results = keggserv.bget(request).split("///\n");
					for (int i = 0; i < results.length; i++) {
						reaccol.add(new KeggReaction(results[i]));
					}
					request = "";
					nbelemsinreq = 0;
				}
			}
			if (!request.isEmpty()) {
				results = keggserv.bget(request).split("///\n");
				for (int i = 0; i < results.length; i++) {
					reaccol.add(new KeggReaction(results[i]));
				}
			}
			return reaccol;
		} catch (Exception e) {
			System.out.println("Problem with Kegg web service: "
					+ e.getLocalizedMessage());
			return null;
		}
	}

	/**
	 * Copies the collection into an array in iteration order and delegates to the array overload.
	 */
	public static Map<String, KeggReaction> getKeggReactionsDictionnaryFor(
			Collection<String> keggIDs) {
		String[] idstab = new String[keggIDs.size()];
		int ind = 0;
		Iterator<String> tpit = keggIDs.iterator();
		while (tpit.hasNext()) {
			idstab[ind] = tpit.next();
			ind++;
		}
		return getKeggReactionsDictionnaryFor(idstab);
	}

	/**
	 * Maps each reaction's self-reported ID to its parsed KeggReaction, batching every 100 IDs as
	 * in the compound dictionary.
	 */
	public static Map<String, KeggReaction> getKeggReactionsDictionnaryFor(
			String[] keggIDs) {
		System.out.println("Retrieve informations for reactions "
				+ getStringFromArray(keggIDs));
		try {
			openKeggConnection();
			Map<String, KeggReaction> reaccol = new Hashtable<String, KeggReaction>();
			String request = "";
			String[] results;
			int i;
			int j;
			for (i = 0; i < keggIDs.length; i++) {
				request = request + "rn:" + keggIDs[i] + " ";
				// Requests are sent in batches of at most 100 items
				if (((i + 1) % 100) == 0) {
					results = keggserv.bget(request).split("///\n");
					for (j = 0; j < results.length; j++) {
						KeggReaction tpreact = new KeggReaction(results[j]);
						reaccol.put(tpreact.getID(), tpreact);
					}
					request = "";
				}
			}
			if (!request.isEmpty()) {
				results = keggserv.bget(request).split("///\n");
				// Reusing i here is harmless because the batching loop has already finished.
				for (i = 0; i < results.length; i++) {
					KeggReaction tpreact = new KeggReaction(results[i]);
					reaccol.put(tpreact.getID(), tpreact);
				}
			}
			return reaccol;
		} catch (Exception e) {
			System.out.println("Problem with Kegg web service: "
					+ e.getLocalizedMessage());
			return null;
		}
	}

	/**
	 * Returns the KeggECs corresponding to the items in ECs from the
	 * KEGG database
	 * 
	 * @param ECs
	 */
	public static Collection<KeggEC> getKeggECsFor(Collection<String> ECs) {
		try {
			openKeggConnection();
			Collection<KeggEC> ecscol = new ArrayList<KeggEC>();
			Iterator<String> tpit;
			String request = "";
			String[] results;
			int nbelemsinreq = 0;
			tpit = ECs.iterator();
			while (tpit.hasNext()) {
				request = request + "ec:" + tpit.next() + " ";
				nbelemsinreq++;
				// Requests are sent in batches of at most 100 items
				if (nbelemsinreq == 100) {
					results = keggserv.bget(request).split("///\n");
					for (int i = 0; i < results.length; i++) {
						ecscol.add(new KeggEC(results[i]));
					}
					request = "";
					nbelemsinreq = 0;
				}
			}
			if (!request.isEmpty()) {
				results = keggserv.bget(request).split("///\n");
				for (int i = 0; i < results.length; i++) {
					ecscol.add(new KeggEC(results[i]));
				}
			}
			return ecscol;
		} catch (Exception e) {
			System.out.println("Problem with Kegg web service: "
					+ e.getLocalizedMessage());
			return null;
		}
	}

	/**
	 * Copies the collection into an array in iteration order and delegates to the array overload.
	 */
	public static Map<String, KeggEC> getKeggECsDictionnaryFor(
			Collection<String> ECs) {
		String[] idstab = new String[ECs.size()];
		int ind = 0;
		Iterator<String> tpit = ECs.iterator();
		while (tpit.hasNext()) {
			idstab[ind] = tpit.next();
			ind++;
		}
		return getKeggECsDictionnaryFor(idstab);
	}

	/**
	 * Maps each EC's self-reported ID to its parsed KeggEC, sending "ec:" requests in batches of
	 * 100.
	 */
	public static Map<String, KeggEC> getKeggECsDictionnaryFor(String[] ECs) {
		System.out.println("Retrieve informations for reactions "
				+ getStringFromArray(ECs));
		try {
			openKeggConnection();
			Map<String, KeggEC> ecscol = new Hashtable<String, KeggEC>();
			String request = "";
			String[] results;
			int i;
			int j;
			for (i = 0; i < ECs.length; i++) {
				request = request + "ec:" + ECs[i] + " ";
				// Requests are sent in batches of at most 100 items
				if (((i + 1) % 100) == 0) {
					results = keggserv.bget(request).split("///\n");
					for (j = 0; j < results.length; j++) {
						KeggEC tpec = new KeggEC(results[j]);
						ecscol.put(tpec.getID(), tpec);
					}
					request = "";
				}
			}
			if (!request.isEmpty()) {
				results = keggserv.bget(request).split("///\n");
				for (i = 0; i < results.length; i++) {
					KeggEC tpec = new KeggEC(results[i]);
					ecscol.put(tpec.getID(), tpec);
				}
			}
			return ecscol;
		} catch (Exception e) {
			System.out.println("Problem with Kegg web service: "
					+ e.getLocalizedMessage());
			return null;
		}
	}

	/**
	 * Fetches the given reactions and returns the compound IDs they involve as one space-separated
	 * string, each followed by a space and listed once, in first-seen order. Empty input returns
	 * "".
	 */
	public static String getKeggCompoundsIDListFor(String[] keggReactIDs) {
		try {
			openKeggConnection();

			// We build the string containing all the compound IDs
			String compIDs = "";
			Iterator<String> tpit;

			String request = "";
			String[] results;

			for (int i = 0; i < keggReactIDs.length; i++) {
				String reacID = keggReactIDs[i];
				request = request + "rn:" + reacID + " ";
				// Requests are sent in batches of at most 100 items
				if (((i + 1) % 100) == 0) {
					results = keggserv.bget(request).split("///\n");
					for (int j = 0; j < results.length; j++) {
						KeggReaction kgr = new KeggReaction(results[j]);
						tpit = kgr.getCompounds().iterator();
						while (tpit.hasNext()) {
							String cpID = tpit.next();
							// Duplicates are detected by searching the accumulated string for the
							// ID followed by its trailing space.
							if (!compIDs.contains(cpID + " "))
								compIDs = compIDs + cpID + " ";
						}
					}
					request = "";
				}
			}
			if (!request.isEmpty()) {
				results = keggserv.bget(request).split("///\n");
				for (int j = 0; j < results.length; j++) {
					KeggReaction kgr = new KeggReaction(results[j]);
					tpit = kgr.getCompounds().iterator();
					while (tpit.hasNext()) {
						String cpID = tpit.next();
						if (!compIDs.contains(cpID + " "))
							compIDs = compIDs + cpID + " ";
					}
				}
			}
			return compIDs;
		} catch (Exception e) {
			System.out.println("Problem with Kegg web service: "
					+ e.getLocalizedMessage());
			return null;
		}
	}

	/**
	 * Copies the collection into an array in iteration order and delegates to the array overload.
	 */
	public static Map<String, Set<String>> getKeggRIDsFor(Collection<String> ECs) {
		String[] idstab = new String[ECs.size()];
		int ind = 0;
		Iterator<String> tpit = ECs.iterator();
		while (tpit.hasNext()) {
			idstab[ind] = tpit.next();
			ind++;
		}
		return getKeggRIDsFor(idstab);
	}

	/**
	 * Maps each EC's self-reported ID to the reaction ID set its KeggEC entry lists, fetching the
	 * ECs in batches of 100.
	 */
	public static Map<String, Set<String>> getKeggRIDsFor(String[] ECs) {
		System.out.println("Retrieve informations for reactions "
				+ getStringFromArray(ECs));
		try {
			openKeggConnection();
			Map<String, Set<String>> ecscol = new Hashtable<String, Set<String>>();
			String request = "";
			String[] results;
			int i;
			int j;
			for (i = 0; i < ECs.length; i++) {
				request = request + "ec:" + ECs[i] + " ";
				// Requests are sent in batches of at most 100 items
				if (((i + 1) % 100) == 0) {
					results = keggserv.bget(request).split("///\n");
					for (j = 0; j < results.length; j++) {
						KeggEC tpec = new KeggEC(results[j]);
						ecscol.put(tpec.getID(), tpec.getReactions());
					}
					request = "";
				}
			}
			if (!request.isEmpty()) {
				results = keggserv.bget(request).split("///\n");
				for (i = 0; i < results.length; i++) {
					KeggEC tpec = new KeggEC(results[i]);
					ecscol.put(tpec.getID(), tpec.getReactions());
				}
			}
			return ecscol;
		} catch (Exception e) {
			System.out.println("Problem with Kegg web service: "
					+ e.getLocalizedMessage());
			return null;
		}
	}

	/**
	 * Appends ";" after every element, so {"a","b"} gives "a;b;" and an empty array gives "".
	 */
	private static String getStringFromArray(String[] array) {
		String retstr = "";
		for (int i = 0; i < array.length; i++) {
			retstr = retstr + array[i] + ";";
		}
		return retstr;
	}

}
