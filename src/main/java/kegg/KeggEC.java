/*
 * Parses a flat-text enzyme record with the same section-keyword scheme as KeggCompound. It
 * collects the EC id, systematic name, class text, equation, cleaned reaction ids, pathway names,
 * and substrate and product compound ids. A parse exception is printed and leaves the fields
 * filled so far.
 */
package kegg;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KeggEC
{

	private Set<String> reactions;
	private Set<String> pathways;
	private Collection<String> substrates;
	private Collection<String> products;
	private String name;
	private String classif;
	private String equation;
	private String ID;
	/**
	 * Captures the text between "[CPD:" and the next "]", so "glucose [CPD:C1]" gives "C1".
	 */
	private static Pattern cmpdpat = Pattern.compile("\\[CPD\\:([^\\]]+)\\]");

	public KeggEC(String dbgetdesc)
	{
		ID = "";
		name = "";
		classif = "";
		equation = "";
		reactions = new HashSet<String>();
		pathways = new HashSet<String>();
		substrates = new HashSet<String>();
		products = new HashSet<String>();

		try
		{
			BufferedReader br = new BufferedReader(new StringReader(dbgetdesc));
			String state = "";
			String ligne;
			String lastpathwname = "";
			String[] lineelems;
			while ((ligne = br.readLine()) != null)
			{
				lineelems = ligne.split("\\s+");
				if(!ligne.startsWith(" "))
					state = lineelems[0];
				if (state.equalsIgnoreCase("ENTRY"))
				{
					ID = lineelems[2];
				}
				else
				{
					if (state.equalsIgnoreCase("SYSNAME"))
					{
						if (name.isEmpty())
						{
							name = "";
							for (int i = 1; i < lineelems.length; i++)
								name += lineelems[i] + " ";
							name = name.split(";")[0].trim();
						}
					}
					else
					{
						if (state.equalsIgnoreCase("CLASS"))
						{
							for (int i = 1; i < lineelems.length; i++)
							{
								// Every CLASS line is appended with a trailing space, and the
								// class text is never trimmed.
								classif += lineelems[i] + " ";
							}
						}
						else
						{
							if (state.equalsIgnoreCase("REACTION"))
							{
								for (int i = 1; i < lineelems.length; i++)
								{
									equation += lineelems[i] + " ";
								}
							}
							else
							{
								if (state.equalsIgnoreCase("ALL_REAC"))//We store the reactions names
								{
									for (int i = 1; i < lineelems.length; i++)
									{
										// Removes parenthesized parts, ";" and ">" from each
										// token, and drops a token that ends up empty. For
										// example, "R1(G);" gives "R1", and "(G)" alone is
										// dropped.
										String rid = lineelems[i].replaceAll("\\([^\\)]*\\)", "").replace(";", "").replace(">", "").trim();
										if(rid.length()>0) reactions.add(rid);
									}
								}
								else
								{
									if (state.equalsIgnoreCase("PATHWAY"))
									{
										if (lineelems.length > 3)
										{
											lastpathwname = "";
											for (int i = 3; i < lineelems.length; i++)
												lastpathwname += lineelems[i] + " ";
										}
										else
										{
											this.pathways.remove(lastpathwname.trim());
											lastpathwname = lastpathwname.trim() + " ";
											for (int i = 1; i < lineelems.length; i++)
												lastpathwname += lineelems[i] + " ";
										}
										this.pathways.add(lastpathwname.trim());
									}
									else
									{
										if (state.equalsIgnoreCase("SUBSTRATE"))
										{
											Matcher m = cmpdpat.matcher(ligne);
											// Every bracketed compound id on the line is
											// collected; a line without one adds nothing, and the
											// set removes duplicates.
											while (m.find())
												this.substrates.add(m.group(1));
										}
										else
										{
											if (state.equalsIgnoreCase("PRODUCT"))
											{
												Matcher m = cmpdpat.matcher(ligne);
												while (m.find())
													this.products.add(m.group(1));
											}
										}
									}
								}
							}
						}
					}
				}
			}
			br.close();
			// The trim runs only when parsing finishes without an exception.
			this.equation = this.equation.trim();
		}
		catch (Exception e)
		{
			System.out.println("Error while parsing informations for reaction " + this.ID + ": " + e.getLocalizedMessage());
		}
	}

	public String getID()
	{
		return this.ID;
	}

	public String getName()
	{
		return this.name;
	}

	public String getEquation()
	{
		return this.equation;
	}

	public Collection<String> getSubstrates()
	{
		return this.substrates;
	}

	public Collection<String> getProducts()
	{
		return this.products;
	}

	public Set<String> getPathways()
	{
		return this.pathways;
	}

	public Set<String> getReactions()
	{
		return this.reactions;
	}

	/**
	 * Joins the pathway names with ";" and no trailing separator, so {"A","B"} gives "A;B" in
	 * HashSet iteration order; an empty set gives "".
	 */
	public String getPathwaysAsStr()
	{
		String pstr = "";
		Iterator<String> tpit = this.pathways.iterator();
		while (tpit.hasNext())
		{
			pstr += tpit.next() + ";";
		}
		if (!pstr.isEmpty())
			pstr = pstr.substring(0, pstr.length() - 1);
		return pstr;
	}
}
