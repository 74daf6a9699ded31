/*
 * Stand-in for the KEGG SOAP service's locator (the service cannot be reached here). Its port
 * answers from KEGG flat files (compound, reaction, enzyme, glycan, drug and the pathway list
 * "pathway") in the folder named by the system property keggapi.dir. The two colouring calls
 * (get_html_of_colored_pathway_by_objects and _by_elements) return the reference map's page:
 * KEGG drew the colours on its server, and that renderer is not rebuilt, so the pictures come
 * back uncoloured.
 */
package keggapi;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.rpc.ServiceException;

public class KEGGLocator {

	public KEGGPortType getKEGGPort() throws ServiceException {
		String dir = System.getProperty("keggapi.dir");
		if (dir == null || !new File(dir).isDirectory())
			throw new ServiceException("keggapi.dir does not name the folder of the KEGG flat files");
		return new FlatFilesPort(new File(dir));
	}

	static class FlatFilesPort implements KEGGPortType {

		/**
		 * Only these five databases are known to this stub, so bfind or bget naming any other
		 * database, such as an organism's genes, answers with an empty string, whereas the KEGG
		 * service also served its other databases.
		 */
		private static final String[][] DATABASES = { { "compound", "cpd" }, { "reaction", "rn" },
				{ "enzyme", "ec" }, { "glycan", "gl" }, { "drug", "dr" } };
		private static final Pattern MAPNUM = Pattern.compile("(?:map|ec)(\\d+)");

		private final File dir;

		FlatFilesPort(File dir) {
			this.dir = dir;
		}

		private String[] database(String dbOrPrefix) {
			for (String[] db : DATABASES)
				if (db[0].equals(dbOrPrefix) || db[1].equals(dbOrPrefix))
					return db;
			return null;
		}

		/** The entries of a flat file by ID, in file order, each with its "///" line. */
		private Map<String, String> entries(String database) throws IOException {
			Map<String, String> entries = new LinkedHashMap<String, String>();
			File file = new File(dir, database);
			if (!file.exists())
				return entries;
			StringBuilder entry = new StringBuilder();
			String id = null;
			for (String line : Files.readAllLines(file.toPath())) {
				entry.append(line).append('\n');
				if (line.startsWith("ENTRY")) {
					String[] words = line.split("\\s+");
					id = words[1].equals("EC") ? words[2] : words[1];
				} else if (line.startsWith("///")) {
					if (id != null)
						entries.put(id, entry.toString());
					entry.setLength(0);
					id = null;
				}
			}
			return entries;
		}

		/** The lines of one section of an entry, its name taken off. */
		private static List<String> section(String entry, String name) {
			List<String> lines = new ArrayList<String>();
			boolean in = false;
			for (String line : entry.split("\n")) {
				if (!line.startsWith(" "))
					in = line.startsWith(name + " ");
				if (in)
					lines.add(line.substring(Math.min(12, line.length())).trim());
			}
			return lines;
		}

		public String bfind(String query) throws RemoteException {
			String[] words = query.trim().split("\\s+");
			String[] db = database(words[0]);
			StringBuilder answer = new StringBuilder();
			try {
				if (db != null) {
					for (Map.Entry<String, String> entry : entries(db[0]).entrySet()) {
						List<String> names = section(entry.getValue(), "NAME");
						String line = db[1] + ":" + entry.getKey() + " " + (names.isEmpty() ? "" : names.get(0).split(";")[0]);
						boolean all = true;
						for (int i = 1; i < words.length; i++)
							all &= line.toLowerCase().contains(words[i].toLowerCase());
						if (all)
							answer.append(line).append('\n');
					}
				}
			} catch (IOException e) {
				throw new RemoteException(e.getMessage(), e);
			}
			return answer.toString();
		}

		public String bget(String ids) throws RemoteException {
			StringBuilder answer = new StringBuilder();
			try {
				for (String id : ids.trim().split("\\s+")) {
					String[] parts = id.split(":", 2);
					String[] db = parts.length == 2 ? database(parts[0]) : null;
					String entry = db == null ? null : entries(db[0]).get(parts[1]);
					if (entry != null)
						answer.append(entry);
				}
			} catch (IOException e) {
				throw new RemoteException(e.getMessage(), e);
			}
			return answer.toString();
		}

		public Definition[] list_pathways(String org) throws RemoteException {
			List<Definition> pathways = new ArrayList<Definition>();
			try {
				for (String line : Files.readAllLines(new File(dir, "pathway").toPath())) {
					String[] parts = line.split("\t", 2);
					if (parts.length == 2 && parts[0].matches("path:" + Pattern.quote(org) + "\\d+"))
						pathways.add(new Definition(parts[0], parts[1]));
				}
			} catch (IOException e) {
				throw new RemoteException(e.getMessage(), e);
			}
			return pathways.toArray(new Definition[0]);
		}

		public String[] get_enzymes_by_pathway(String pathway) throws RemoteException {
			Matcher m = MAPNUM.matcher(pathway);
			List<String> ecs = new ArrayList<String>();
			try {
				if (m.find()) {
					for (Map.Entry<String, String> entry : entries("enzyme").entrySet()) {
						for (String line : section(entry.getValue(), "PATHWAY")) {
							Matcher lm = MAPNUM.matcher(line);
							if (lm.find() && lm.group(1).equals(m.group(1))) {
								ecs.add("ec:" + entry.getKey());
								break;
							}
						}
					}
				}
			} catch (IOException e) {
				throw new RemoteException(e.getMessage(), e);
			}
			return ecs.toArray(new String[0]);
		}

		public String[] get_enzymes_by_reaction(String reaction) throws RemoteException {
			List<String> ecs = new ArrayList<String>();
			try {
				String entry = entries("reaction").get(reaction.replaceFirst("^rn:", ""));
				if (entry != null)
					for (String line : section(entry, "ENZYME"))
						for (String ec : line.split("\\s+"))
							if (!ec.isEmpty())
								ecs.add("ec:" + ec);
			} catch (IOException e) {
				throw new RemoteException(e.getMessage(), e);
			}
			return ecs.toArray(new String[0]);
		}

		/** KEGG drew the coloured map on its server; here the map's own page is returned. */
		private static String mapPage(String pathway) {
			return "http://www.genome.jp/kegg/pathway/map/" + pathway.replaceFirst("^path:", "") + ".html";
		}

		/**
		 * The objects and the fg and bg colours are ignored in this stub, while KEGG used them to
		 * colour the listed objects on the map it returned.
		 */
		public String get_html_of_colored_pathway_by_objects(String pathway, String[] objects, String[] fg, String[] bg) {
			return mapPage(pathway);
		}

		/**
		 * The element numbers and colours are ignored here as well, unlike KEGG, which coloured
		 * those elements.
		 */
		public String get_html_of_colored_pathway_by_elements(String pathway, int[] elements, String[] fg, String[] bg) {
			return mapPage(pathway);
		}
	}
}
