/*
 * Parses a flat-text compound record into id, alias id, name, formula, mass, reaction ids, pathway
 * names and enzyme ids. Each line is split on whitespace. A line that does not start with a space
 * sets the current section keyword, and indented lines continue that section. Any exception is
 * printed and leaves the fields parsed so far, with defaults of "" and a mass of -1.
 */
package kegg;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KeggCompound
{
	private Set<String> ECs;
	private String name;
	private String formula;
	private Set<String> pathways;
	private String ID;
	private String cpdID;
	private double mass;
	private Set<String> reactions;
	/**
	 * Captures an id that starts with "C" after "Same as:", so "Same as: C12345" gives "C12345".
	 */
	private static Pattern aliaspat = Pattern.compile("Same\\s+as\\s*:\\s*(C\\S+)");

	public KeggCompound(String dbgetdesc)
	{
		ID = "";
		cpdID = "";
		name = "";
		formula = "";
		mass = -1d;
		reactions = new HashSet<String>();
		pathways = new HashSet<String>();
		ECs = new HashSet<String>();
		try
		{
			BufferedReader br = new BufferedReader(new StringReader(dbgetdesc));
			String state = "";
			String ligne = "";
			String lastpathwname = "";
			String[] lineelems;
			while ((ligne = br.readLine()) != null)
			{
				// An indented line splits with an empty first token, so index 1 is its first word,
				// just as on a keyword line.
				lineelems = ligne.split("\\s+");
				if(!ligne.startsWith(" "))
					state = lineelems[0];
				// ENTRY sets both ids; a later REMARK alias replaces only cpdID.
				if (state.equalsIgnoreCase("ENTRY"))
				{
					ID = lineelems[1];
					cpdID = ID;
				}
				if (state.equalsIgnoreCase("REMARK"))
				{
					Matcher m = aliaspat.matcher(ligne);
					if (m.find())
					{
						cpdID = m.group(1);
					}
				}
				else
				{
					if (state.equalsIgnoreCase("NAME"))
					{
						// Only the first NAME line is used, cut at the first ";", so "NAME
						// D-Glucose;" gives "D-Glucose".
						if (name.isEmpty())
						{
							name = "";
							for (int i = 1; i < lineelems.length; i++)
								this.name += lineelems[i] + " ";
							name = name.split(";")[0].trim();
						}
					}
					else
					{
						if (state.equalsIgnoreCase("FORMULA"))
						{
							this.formula = lineelems[1];
						}
						else
						{
							if (state.equalsIgnoreCase("MASS"))
							{
								try
								{
									// A missing or non-numeric token is caught here and leaves the
									// mass at -1.
									this.mass = lineelems[1] == null ? -1d : Double.parseDouble(lineelems[1].trim());
								}
								catch (Exception exception)
								{
									this.mass = -1d;
								}
							}
							else
							{
								if (state.equalsIgnoreCase("REACTION"))//We store the reactions names
								{
									for (int i = 1; i < lineelems.length; i++)
									{
										this.reactions.add(lineelems[i]);
									}
								}
								else
								{
									if (state.equalsIgnoreCase("PATHWAY"))
									{
										// A line with more than three tokens starts a new name
										// from the fourth token. A shorter line is a wrapped tail:
										// the previous name is removed, extended and re-added. For
										// example, tokens ["","PATH:","m1","Foo","Bar"] give "Foo
										// Bar", and a next line ["","Baz"] replaces it with "Foo
										// Bar Baz".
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
										if (state.equalsIgnoreCase("ENZYME"))
										{
											for (int i = 1; i < lineelems.length; i++)
											{

												// Tokens containing "(" are skipped.
												if (!lineelems[i].contains("("))
													this.ECs.add(lineelems[i]);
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
		}
		catch (Exception e)
		{
			System.out.println("Error while parsing informations for compound " + this.ID + ": " + e.getLocalizedMessage());
		}
	}

	public String getID()
	{
		return this.ID;
	}

	public String getCpdID()
	{
		return this.cpdID;
	}

	public String getName()
	{
		return this.name;
	}

	public String getFormula()
	{
		return this.formula;
	}

	public double getMass()
	{
		return this.mass;
	}

	public Set<String> getReactions()
	{
		return this.reactions;
	}

	public Set<String> getPathways()
	{
		return this.pathways;
	}

	public Set<String> getECs()
	{
		return this.ECs;
	}
}
