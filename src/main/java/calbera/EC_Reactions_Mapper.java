package calbera;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kegg.Downloader;

/**
 * The goal of this class is to reconstruct the mapping between EC numbers and the Kegg reactions they catalyze from Kegg dedicated files.
 * <br/>The process is to do this :<br/>
 * <ul>
 * <li>1 Download Kegg compounds and reactions files</li>
 * <li>2 Identify the loop reactions and successively eliminate them for identifying the core reactions by</li> 
 * <ul><li>Eliminating the compounds represented in reactions by a R in their compound file entry</li>
 * <li>Eliminating the reactions involving at least one compound that has been previously eliminated</li>
 * </ul>
 * <li>3 Map the EC numbers to the reactions involving (reactions from the list produced at step 2)</li>
 * </ul>
 */
public class EC_Reactions_Mapper {
	/**
	 * The output directory must be given as the first argument.
	 */
	public static void main(String[] args) {
		String outputdir=args[0];
		ConstructKeggMetaDataSet(outputdir);
	}
	
	/**
	 * Each step reads the files written by the step before it, so the order must be kept.
	 * FileWriter overwrites any earlier list files in outputdir.
	 */
	public static void ConstructKeggMetaDataSet(String outputdir) {
		// full dataset construction
		(new File(outputdir)).mkdirs();
		constructListOfAcceptableCompounds(outputdir);
		Hashtable<String,String>goodcompounds=getListOfAcceptableCompounds(outputdir+File.separatorChar+"compounds_ok.list");
		constructListOfAcceptableReactions(goodcompounds,outputdir);
		HashMap<String,ReactionFormula>goodreactions=getListOfAcceptableReactions(outputdir+File.separatorChar+"reactions_ok.list");
		constructListOfECReactions(goodreactions,outputdir);
	}
	
	public static HashSet<String> getListOfAcceptableCompounds_old(String compoundlistfile) {
		// obsolete. See version below
		// acceptable compounds are read from a list file
		HashSet<String>okcompounds=new HashSet<String>();
		try {
			BufferedReader raf = new BufferedReader(new FileReader(compoundlistfile));
			String ligne;
			while((ligne=raf.readLine())!=null) {
				// recuperation des numéros d'accession
				String compAC=ligne.split("\\s+")[0];				
				okcompounds.add(compAC);
			}
			raf.close();
		} catch (IOException ioe) {
			System.out.println("Error while trying to download the Kegg compounds file");
		}
		return okcompounds;
	}

	public static Hashtable<String,String> getListOfAcceptableCompounds(String compoundlistfile) {
		// acceptable compounds are read from a list file
		Hashtable<String,String>okcompounds=new Hashtable<String,String>();
		try {
			BufferedReader raf = new BufferedReader(new FileReader(compoundlistfile));
			String ligne;
			while((ligne=raf.readLine())!=null) {
				// recuperation des numéros d'accession
				String[]elems=ligne.split("\\s+");				
				// Each line needs at least two whitespace-separated fields: the accession and the
				// formula column written by constructListOfAcceptableCompounds. The name is
				// dropped.
				okcompounds.put(elems[0],elems[1]);
			}
			raf.close();
		} catch (IOException ioe) {
			// A read error stops the reading, and the entries read so far are returned.
			System.out.println("Error while trying to download the Kegg compounds file");
		}
		return okcompounds;
	}

	private static void getKeggCompoundsFile(String outputdir) {
		// downloading Kegg compounds file
		System.out.println("Downloading Kegg compounds file");
		Downloader.downloadKeggInfosFor(Downloader.getAllcompoundsIDs(), outputdir+File.separatorChar+"compounds");
	}

	public static void constructListOfAcceptableCompounds(String outputdir) {
		// first download the Kegg compounds file 
		getKeggCompoundsFile(outputdir);		
		// then give an estimation of "bad"-looking compounds (including all generic or pattern-containing formulas)
		try {
			BufferedWriter acceptablecompounds=new BufferedWriter(new FileWriter(outputdir+File.separatorChar+"compounds_ok.list"));
			BufferedWriter rejectedcompounds=new BufferedWriter(new FileWriter(outputdir+File.separatorChar+"compounds_rejected.list"));
			BufferedReader raf = new BufferedReader(new FileReader(outputdir+File.separatorChar+"compounds"));
			// A compound with no FORMULA line keeps "." and is written to the acceptable list.
			String compAC="", compName="", compFormula=".";
			boolean isgeneric=false;
			String ligne;
			while((ligne=raf.readLine())!=null) {
				// Also true for "///" lines, so each entry is written out when its terminator line
				// is reached.
				if(ligne.startsWith("//")) {
					// end of treaitment for the current compound
					if(isgeneric==false) {
						acceptablecompounds.write(compAC+"\t"+compFormula+"\t"+compName+"\n");
					}
					else {
						rejectedcompounds.write(compAC+"\t"+compFormula+"\t"+compName+"\n");										
					}
					isgeneric=false;
					compAC="";compName="";compFormula=".";
					continue;
				}
				if(ligne.startsWith("ENTRY")) {
					String [] elems=ligne.split("\\s+");
					compAC=elems[1];
					continue;
				}
				if(ligne.startsWith("NAME")) {
					// Only the first name before ";" is kept.
					String[]elems=ligne.split(";");
					compName=elems[0].replaceFirst("NAME\\s+","");				
					continue;
				}
				if(ligne.startsWith("FORMULA")) {
					String[]elems=ligne.split("\\s+");
					compFormula=elems[1];				
					// Generic formulas: an R at the end, or an R followed by anything other than a
					// lowercase letter, so element symbols such as "Rb" or "Rh" are not matched.
					if(compFormula.endsWith("R") || compFormula.matches(".*R[^a-z].*")) {
						isgeneric=true;
						continue;
					}
					// Repeat-unit formulas such as "(C6H10O5)n" are treated as generic.
					if(compFormula.matches(".*\\)\\d*n.*")) {
						isgeneric=true;
						continue;
					}
					continue;
				}
			}
			raf.close();			
			acceptablecompounds.flush();
			rejectedcompounds.flush();
			acceptablecompounds.close();
			rejectedcompounds.close();
		} catch (IOException ioe) {
			System.out.println("Error: "+ioe.getLocalizedMessage());
		}
	}

	private static void getKeggReactionsFile(String outputdir) {
		// downloading Kegg reactions file
		System.out.println("Downloading Kegg reactions file");
		Downloader.downloadKeggInfosFor(Downloader.getAllReactionsIDs(), outputdir+File.separatorChar+"reactions");
	}

	public static void constructListOfAcceptableReactions(Hashtable<String,String>okcompounds,String outputdir) {
		// first download the Kegg reactions file
		getKeggReactionsFile(outputdir);		
		// then eliminate non-acceptable reactions (which send their products towards a non-acceptable compound, such as a generic compound)
		try {
			BufferedWriter acceptablereactions=new BufferedWriter(new FileWriter(outputdir+File.separatorChar+"reactions_ok.list"));
			BufferedWriter rejectedreactions=new BufferedWriter(new FileWriter(outputdir+File.separatorChar+"reactions_rejected.list"));
			BufferedReader raf = new BufferedReader(new FileReader(outputdir+File.separatorChar+"reactions"));
			String reactAC="";
			String ligne;
			while((ligne=raf.readLine())!=null) {
				if(ligne.startsWith("ENTRY")) {
					String [] elems=ligne.split("\\s+");
					reactAC=elems[1];
					continue;
				}
				if(ligne.startsWith("///")) {
					reactAC="";
					continue;
				}
				if(ligne.startsWith("EQUATION")) {
					// Clearing reactAC below means any further EQUATION line in the same entry is
					// ignored until the next ENTRY.
					if(!reactAC.isEmpty()) {
						boolean isaccepted=true;
						String[]lineelems=ligne.split("\\s+");
						String equation="";
						for(int i=1;i<lineelems.length;i++) {
							equation+=lineelems[i]+" ";							
						}
						String []formelems=equation.split("\\s+");
						// check that all compounds of the equation are acceptable
						for(int i=0; i<formelems.length;i++) {
							// Any token containing "n", such as a variable coefficient, rejects
							// the whole reaction. Setting i to the length ends the scan.
							if(formelems[i].contains("n")) {
								isaccepted=false;
								i=formelems.length;
								continue;
							}
							if(formelems[i].matches("\\d+")) {
								continue;
							}
							if(okcompounds.containsKey(formelems[i])==false) {
								isaccepted=false;
								i=formelems.length;
								continue;
							}
							// After a compound, the next token is a "+" or the arrow, so it is
							// skipped rather than checked as a compound.
							i++;	// skip the separator following the compound
						}
						// obtain stoichiometric coefficients of all species
						if(isaccepted) {
							Hashtable<String,Integer> stoichiocoeffs=new Hashtable<String,Integer>();
							// The regex matches "=", "<=", "=>" or "<=>" as the side separator.
							String[]equationel=equation.split("\\<?=\\>?");
							String leftterms=equationel[0];
							String rightterms=equationel[1];
							formelems=leftterms.split("\\s+");
							// Left-side coefficients are stored as negative and right-side ones as
							// positive; e.g. "2 C00001 + C00002" gives C00001=-2, C00002=-1.
							int stochoef=-1;
							for(int k=0; k<formelems.length;k++) {
								if(formelems[k].matches("\\d+") && formelems[k].contains("n")==false) {
									stochoef=-1*Integer.parseInt(formelems[k]);									
								}
								else {
									stoichiocoeffs.put(formelems[k], stochoef);
									stochoef=-1;
									k++;	// skip the separator following the compound
								}
							}
							formelems=rightterms.trim().split("\\s+");
							int start=0;
							if(formelems[0].equals(">")) {
								start=1;
							}
							stochoef=1;
							for(int k=start; k<formelems.length;k++) {
								if(formelems[k].matches("\\d+") && formelems[k].contains("n")==false) {
									stochoef=Integer.parseInt(formelems[k]);									
								}
								else {
									if(stoichiocoeffs.containsKey(formelems[k])) {
										// A species already present from the left side appears on
										// both sides, which rejects the reaction. Its summed
										// coefficient is still stored.
										isaccepted=false;
										int corecstochoef=stoichiocoeffs.get(formelems[k])+stochoef;
										stoichiocoeffs.put(formelems[k], corecstochoef);
									}
									else {
										stoichiocoeffs.put(formelems[k], stochoef);
									}
									stochoef=1;
									k++;	// skip the separator following the compound
								}
							}
						}
						// test whether the reaction may be accepted
						if(isaccepted) {
							// Written as "ID:\t<equation> " with a trailing space.
							// getListOfAcceptableReactions splits on the colon and the whitespace
							// after it.
							acceptablereactions.write(reactAC+":\t"+equation+"\n");
						}
						else {
							rejectedreactions.write(reactAC+":\t"+equation+"\n");	
						}
						// reinitialization of the relevant variables
						isaccepted=false;reactAC="";equation="";
					}
					continue;
				}
			}
			raf.close();			
			acceptablereactions.flush();
			rejectedreactions.flush();
			acceptablereactions.close();
			rejectedreactions.close();
		} catch (IOException ioe) {
			System.out.println("Error: "+ioe.getLocalizedMessage());
		}
	}
	
	public static HashMap<String,ReactionFormula> getListOfAcceptableReactions(String reactionsfile) {
		// acceptable reactions are read from a list file
		HashMap<String,ReactionFormula>okreactions=new HashMap<String,ReactionFormula>();
		try {
			BufferedReader raf = new BufferedReader(new FileReader(reactionsfile));
			String ligne;
			while((ligne=raf.readLine())!=null) {
				// recuperation des numéros d'accession
				String[]reactelems=ligne.split(":\\s+");				
				// Each line must contain a colon followed by whitespace, as written by
				// constructListOfAcceptableReactions.
				okreactions.put(reactelems[0],new ReactionFormula(reactelems[1]));
			}
			raf.close();
		} catch (IOException ioe) {
			System.out.println("Error while trying to download the Kegg compounds file");
		}
		return okreactions;
	}

	private static void getKeggEnzymesFile(String outputdir) {
		// downloading Kegg enzymes file
		System.out.println("Downloading Kegg enzymes file");
		Downloader.downloadKeggInfosFor(Downloader.getAllECsIDs(), outputdir+File.separatorChar+"enzymes");
	}

	public static void constructListOfECReactions(HashMap<String,ReactionFormula>goodreactions, String outputdir) {
		// first download the Kegg enzymes file 
		getKeggEnzymesFile(outputdir);		
		// then reads the enzyme file by reading the substrates and products of each enzyme
		try {
			BufferedWriter ECreactions=new BufferedWriter(new FileWriter(outputdir+File.separatorChar+"reactions_by_EC.list"));
			BufferedReader raf = new BufferedReader(new FileReader(outputdir+File.separatorChar+"enzymes"));
			int status=0;
			boolean hascurententry=false;
			String ECnumber="";
			HashSet<String>substrates=new HashSet<String>();
			HashSet<String>products=new HashSet<String>();
			String reactstring="";
			// Captures the compound ID inside a "[CPD:...]" tag. Every tag on a line is collected.
			Pattern cpdpat=Pattern.compile("\\[CPD:\\s*(\\S+)\\s*\\]");
			Matcher tpm;
			String ligne;
			while((ligne=raf.readLine())!=null) {
				// Field continuation lines start with a space. Any other line ends the current
				// field.
				if(ligne.startsWith(" ")==false) {
					status=0;
				}
				if(ligne.startsWith("ENTRY")) {
					String []elems=ligne.split("\\s+");
					// Only ENTRY lines whose second token is "EC" set the EC number.
					if(elems[1].equals("EC")) {
						ECnumber=elems[2];
						hascurententry=true;
					}
					continue;
				}
				if(ligne.startsWith("ALL_REAC")) {
					status=1;
					ligne=ligne.replaceFirst("ALL_REAC","");
				}
				else if(ligne.startsWith("SUBSTRATE")) {
					status=2;
					ligne=ligne.replaceFirst("SUBSTRATE","");
				}
				else if(ligne.startsWith("PRODUCT")) {
					status=3;
					ligne=ligne.replaceFirst("PRODUCT","");
				}
				if(status==1) {
					ligne=ligne.replaceFirst("\\s*\\(other\\)\\s*","");
					// Continuation lines are appended without a separator and keep their leading
					// spaces.
					reactstring+=ligne;
				}
				if(status==2) {
					tpm=cpdpat.matcher(ligne);
					while(tpm.find()) {
						substrates.add(tpm.group(1));
					}
				}
				if(status==3) {
					tpm=cpdpat.matcher(ligne);
					while(tpm.find()) {
						products.add(tpm.group(1));
					}
				}
				if(ligne.startsWith("//")) {
					// add data about the current enzyme
					// 1 Analysis of reaction string
					HashSet<String>okreactions=new HashSet<String>();
					String[]reactgrps=reactstring.split(";");
					for(int i=0; i<reactgrps.length;i++) {
						// In each ";" group, only the reaction IDs after the last ">" are kept;
						// e.g. "R01 R02 > R03 R04" keeps R03 and R04.
						String[]reactprecgrps=reactgrps[i].split(">");
						String[]grpokreact=reactprecgrps[reactprecgrps.length-1].split("\\s+");
						for(int j=0; j<grpokreact.length;j++) {
							okreactions.add(grpokreact[j]);
						}
					}
					String reactionlist="";
					Iterator<String>tpit=okreactions.iterator();
					while(tpit.hasNext()) {
						String reactionAC=tpit.next();
						if(goodreactions.containsKey(reactionAC)) {
							reactionlist+=reactionAC+" ";
							ReactionFormula curentreact=goodreactions.get(reactionAC);							
							// Flags are set on the shared ReactionFormula and are never cleared,
							// so they add up over every EC that lists the reaction.
							curentreact.foundreaction=true;
							// analyze reaction formula and store involved compounds
							HashSet<String>leftcompounds=new HashSet<String>();
							HashSet<String>rightcompounds=new HashSet<String>();
							// The stored formula keeps "<=>", so splitting on "=" leaves "<" as
							// the last left token and ">" as the first right token. The right loop
							// starts after the ">".
							String[]equation=curentreact.formula.split("=");
							String leftterms=equation[0];
							String rightterms=equation[1];
							String []formelems=leftterms.split("\\s+");
							for(int i=0; i<formelems.length;i++) {
								if(!formelems[i].matches("\\d+") && formelems[i].contains("n")==false) {	// this is a compound
									leftcompounds.add(formelems[i]);
									// Skips the "+" or trailing "<" that follows each compound.
									i++;	// skip the separator following the compound
								}
							}
							formelems=rightterms.split("\\s+");
							int start=0;
							if(formelems[0].equals(">")) {
								start=1;
							}
							for(int i=start; i<formelems.length;i++) {
								if(!formelems[i].matches("\\d+") && formelems[i].contains("n")==false) {	// this is a compound
									if(!leftcompounds.contains(formelems[i])) {
										rightcompounds.add(formelems[i]);
									}
									else {	// the compound is on both sides
										leftcompounds.remove(formelems[i]);
									}
									i++;	// skip the separator following the compound
								}
							}
							// compare with the compounds involved in the enzyme reactions
							HashSet<String>substratesclone=(HashSet<String>)substrates.clone();
							HashSet<String>productsclone=(HashSet<String>)products.clone();
							// 1st possibility : the products of the enzyme are found in the products of the reaction and the substrates are found in the reactives of the reaction
							int sizebeforefusion=substratesclone.size();
							substratesclone.addAll(leftcompounds);
							if(substratesclone.size()<sizebeforefusion+leftcompounds.size()) {
								// sens1found means the enzyme's substrates meet the left side or
								// its products meet the right side. sens2found is the reverse
								// pairing. Both flags can end up true.
								curentreact.sens1found=true;
							}
							// Left and right sets are disjoint after the removal above, so testing
							// right against substrates plus left cannot match through left.
							sizebeforefusion=substratesclone.size();
							substratesclone.addAll(rightcompounds);
							if(substratesclone.size()<sizebeforefusion+rightcompounds.size()) {
								curentreact.sens2found=true;
							}
							sizebeforefusion=productsclone.size();
							productsclone.addAll(rightcompounds);
							if(productsclone.size()<sizebeforefusion+rightcompounds.size()) {
								curentreact.sens1found=true;
							}
							sizebeforefusion=productsclone.size();
							productsclone.addAll(leftcompounds);
							if(productsclone.size()<sizebeforefusion+leftcompounds.size()) {
								curentreact.sens2found=true;
							}
						}
					}
					// ECs with no acceptable reaction are not written.
					if(!reactionlist.isEmpty()) {
						ECreactions.write(ECnumber+":\t"+reactionlist+"\n");
					}
					// reset the variables 
					status=0;hascurententry=false;ECnumber="";substrates=new HashSet<String>();products=new HashSet<String>();reactstring="";
				}
			}
			raf.close();			
			ECreactions.flush();
			ECreactions.close();
			// for reactions found in some enzymes, print their formulas and the direction in which they were detected
			BufferedWriter reactionskept=new BufferedWriter(new FileWriter(outputdir+File.separatorChar+"reactions_infos.list"));
			Iterator<String>tpit=goodreactions.keySet().iterator();
			while(tpit.hasNext()) {
				String reactionAC=tpit.next();
				ReactionFormula curentreact=goodreactions.get(reactionAC);
				if(curentreact.foundreaction) {
					reactionskept.write(reactionAC+"\t"+curentreact.getReactionDirection()+"\t"+curentreact.formula+"\n");
				}
			}
			reactionskept.flush();
			reactionskept.close();
		} catch (IOException ioe) {
			System.out.println("Error: "+ioe.getLocalizedMessage());
		}
	}
	
	public static Hashtable<String, Integer>getAtomsFromFormula(String formula) {
		// 1 Definition of variables
		Hashtable<String,Integer>elemscounts=new Hashtable<String,Integer>();
		// The trailing "." flushes the last pending element and the last period into the result.
		formula=formula+".";
		int len=formula.length();
		int count=0;
		int periodCount=1;
		String symbol="";
		boolean inparenthesis=false;
		Hashtable<String,Integer>prenthesiselems=new Hashtable<String,Integer>();
		Hashtable<String,Integer>periodelems=new Hashtable<String,Integer>();
		// 2 Reading of the formula
		for(int i=0;i<len;i++) {
			char ch=formula.charAt(i);
			if(Character.isLowerCase(ch)) {	// accept one or a pair of lower-case characters
				symbol=symbol+ch;
			}
			else {
				if(Character.isDigit(ch)) {	// calculate the elements' count
					int digit=Integer.valueOf(""+ch);
					count=count*10+digit;
				}
				else if(count>=0)	{	// if a symbol was found, count should not be negative (-1 is used as an initial value)
					if(count==0) {	// if no digit was found, this is considered to be one element
						count=1;
					}
					if(symbol.equals(")")) {	// end of parenthesis-bound elements
						// Entries inside the parentheses were already added once while being read,
						// so only count-1 more copies are added; e.g. "(CH2)3" gives C 1+1*2=3 and
						// H 2+2*2=6. With no digit after ")", count becomes 1 and nothing more is
						// added.
						add(prenthesiselems, count-1,periodelems);
						prenthesiselems=null;
					}
					else if(!symbol.isEmpty()) {
						if(symbol.length()>2) {	// symbols longer than 2 characters lose their first character
							symbol=symbol.substring(1);	
						}
						add(symbol, count,periodelems);
						if(inparenthesis) {
							add(symbol, count,prenthesiselems);
						}						
						symbol="";
					}
					else {	// case of an element count associated to a period
						// This case applies only when digits come before any element symbol.
						periodCount=count;	// "count" stores the coef of the periods, like 2 in 2(CO2) or 3 in 3Rh(CO)Cl(PPh3)2
					}
					count=-1;	//prepare for the next element
				}
				
				// Digits after ")" are collected as the repeat count under the ")" symbol.
				if(ch==')') {	// we are in an element counted inside periodical structure, e.g. "3" in (NH2CH(R)CO2H)3
					inparenthesis=false;
					symbol=")";
					count=0;
				}
				else if(ch=='(') {
					inparenthesis=true;
					prenthesiselems=new Hashtable<String,Integer>();	// resets the store of parenthesized elements
					symbol="";
					count=-1;	//prepare for the next element
				}
				else if(ch=='.'){	// new period detected
					add(periodelems, periodCount,elemscounts);
					periodelems=new Hashtable<String,Integer>();
					periodCount=1;
					symbol="";
					count=0;	//prepare for the next element or the period's coefficient
				}
				else if(Character.isUpperCase(ch)) {	// accept the first upper-case character
					symbol=""+ch;
					count=0;
				}
			}
		}
		return elemscounts;
	}

	private static void add(Hashtable<String, Integer> toadd, int coef,Hashtable<String, Integer> destination) {
		// 1 Find all keys
		Enumeration<String>tpenum=toadd.keys();
		while(tpenum.hasMoreElements()) {
			String key=tpenum.nextElement();
			// 2 Add each key
			if(!destination.containsKey(key)) {
				// Each count is multiplied by coef. A coef of 0 still creates missing keys with
				// value 0.
				destination.put(key, toadd.get(key)*coef);
			}
			else {
				destination.put(key, destination.get(key)+toadd.get(key)*coef);
			}
		}
		
	}

	private static void add(String key, int nb,Hashtable<String, Integer> destination) {
		// 1 Add each key
		if(!destination.containsKey(key)) {
			destination.put(key, nb);
		}
		else {
			destination.put(key, destination.get(key)+nb);
		}
		
	}
}
