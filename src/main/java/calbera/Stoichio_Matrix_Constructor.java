/*
 * Builds a stoichiometric matrix from a set of EC numbers. reactions_by_EC.list maps those ECs to
 * reaction IDs, and reactions_infos.list gives each reaction's equation, which
 * getCompoundWithStoichioFrom turns into signed per-compound coefficients. The Set overload then
 * writes stoichio_matrix.mat, with sorted compounds as rows and sorted reactions as columns, and
 * model.spy, which lists the equations and compounds. Both metadata files must be in metadatadir,
 * and only the String overload creates outputdir.
 */
package calbera;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Constructs a Stoichiometry matrix with the enzyme reactions of organisms in table format and as a Simpheny file.
 */
public class Stoichio_Matrix_Constructor {

	public static void main(String[] args){
		
		HashSet<String> ECsfound = getECsFound("/home/user/workspace/QUASARA/TEST/METANET/liste_EC");
		String metadatadir = "/home/user/workspace/QUASARA/TEST/METANET";
		String outputdir = "/home/user/workspace/QUASARA/TEST/METANET";
		constructStoichio_Matrix(ECsfound, metadatadir, outputdir);
		
	}
	
	/**
	 * Reads the first whitespace-separated token of each line as an EC, then delegates; a read
	 * error here ends the process with status 1 instead of returning.
	 */
	public static void constructStoichio_Matrix(String quasara_EC_prediction_file, String metadatadir, String outputdir) {
		
		// Formate le repertoire de resultat
		
		new File(outputdir).mkdirs();
		
		// Recuperation des EC
		
		Set<String> ECfounds = new HashSet<String>();
		
		try {
			
			String ligne = "";
			
			BufferedReader raf = new BufferedReader(new FileReader(quasara_EC_prediction_file));
			
			while( ( ligne = raf.readLine() ) != null ) {
				
				// Leading whitespace makes elems[0] empty, and a blank line also adds the empty
				// string to the set.
				String[] elems = ligne.split("\\s+");
				ECfounds.add(elems[0]);
				
			}
			raf.close();
			
		}
		catch(IOException ioe) {
			System.out.println("Error :"+ ioe.getLocalizedMessage());
			System.exit(1); 
		}
		
		constructStoichio_Matrix(ECfounds, metadatadir, outputdir);
		
	}
	
	/**
	 * Collects reaction IDs for foundECs, parses their equations, then writes the matrix and
	 * model.spy in that order; the sorted compound array from the matrix is reused for the
	 * compound list of model.spy.
	 */
	public static void constructStoichio_Matrix(Set<String> foundECs, String metadatadir, String outputdir) {
		
		try {
			
			// On recupere l'ensemble des reactions enzymatiques a partir des EC trouves
			
			HashSet<String> reactions = new HashSet<String>();
			
			String ligne;
			BufferedReader raf = new BufferedReader(new FileReader(metadatadir+File.separatorChar+"reactions_by_EC.list"));
			
			while( ( ligne = raf.readLine() ) != null ) {
				
				// Lines read "EC: R1 R2 ...": the EC comes before the colon, and the
				// whitespace-separated reaction IDs come after it. A line with no reaction adds none.
				String[] elems = ligne.split(":\\s*");
				
				if(foundECs.contains(elems[0]) && elems.length > 1) {
					
					String[] reacts = elems[1].split("\\s+");
					for(int i = 0; i < reacts.length; i++) {
						reactions.add(reacts[i]);
					}
					
				}
				
			}
			
			raf.close();
			
			// On recupere les infos reactions_infos.list
			
			HashSet<String> compounds = new HashSet<String>();
			
			// Group 1 is the reaction ID, the second token is ignored, and group 3 is the rest of
			// the line, taken as the equation, so "R1 x 2 A + B <=> C" yields R1 and "2 A + B <=>
			// C"; lines that do not match are skipped.
			Pattern tppat = Pattern.compile("(\\S+)\\s+(\\S+)\\s+(.*)");
			Matcher tpm;
			
			Map<String, Map<String, Double>> reactions_stoichiocoeffs = new Hashtable<String, Map<String, Double>>();
			
			raf = new BufferedReader(new FileReader(metadatadir+File.separatorChar+"reactions_infos.list"));
		
			while( ( ligne = raf.readLine() ) != null ) {
			
				tpm = tppat.matcher(ligne);
				
				if(tpm.matches()) {
					
					String reactionID = tpm.group(1);
					
					if(reactions.contains(reactionID)) {
						
						Map<String, Double> cmpswithstoichio = getCompoundWithStoichioFrom(tpm.group(3));
						
						// A null result rejects the reaction: it gets no matrix column and adds no
						// compounds, yet it is still written to model.spy because that loop checks
						// the reactions set. If an ID is listed twice, the later parsable line
						// replaces the earlier one.
						if(cmpswithstoichio != null) {
							
							reactions_stoichiocoeffs.put(reactionID, cmpswithstoichio);
							compounds.addAll(cmpswithstoichio.keySet());
							
						}
						
					}
					
				}
				
			}
			
			raf.close();
			
			// Copying and sorting makes row order follow string order rather than hash order.
			String[] compoundstab = new String[compounds.size()];
			Iterator<String> tpit = compounds.iterator();
			int ind = 0;
			while(tpit.hasNext()) {
				compoundstab[ind] = tpit.next();
				ind++;
			}
			
			compounds = null;
			Arrays.sort(compoundstab);
			
			// Columns hold only reactions whose equation parsed, also sorted.
			String[] reactionstab = new String[reactions_stoichiocoeffs.keySet().size()];
			tpit = reactions_stoichiocoeffs.keySet().iterator();
			ind = 0;
			while(tpit.hasNext()) {
				reactionstab[ind] = tpit.next();
				ind++;
			}
			Arrays.sort(reactionstab);
			
			BufferedWriter stoichiomat = new BufferedWriter(new FileWriter(outputdir+File.separatorChar+"stoichio_matrix.mat"));
			
			// Header row: "-" in the corner cell, then one tab-separated reaction ID per column.
			stoichiomat.write("-");
			for(int i = 0; i < reactionstab.length; i++) {
				stoichiomat.write("\t"+reactionstab[i]);
			}
			stoichiomat.write("\n");
			
			for(int i = 0; i < compoundstab.length; i++) {
			
				String cmpdAC = compoundstab[i];
				stoichiomat.write(cmpdAC);
				
				for(int j = 0; j < reactionstab.length; j++) {
					
					String reactAC = reactionstab[j];
					
					// A compound missing from the reaction's map stays 0.0, and since map keys are
					// unique the loop below matches at most once. For {A=-2.0, B=-1.0, C=1.0}, row
					// A gets -2.0 and a row D gets 0.0.
					double stoichiocoef = 0.0;
					
					Map<String, Double> reacstoichio = reactions_stoichiocoeffs.get(reactAC);
					
					Iterator<String> tpit6 = reacstoichio.keySet().iterator();
					
					while(tpit6.hasNext()) {
						
						String tpAC = tpit6.next();
						
						if(tpAC.equals(cmpdAC)) {
							stoichiocoef += reacstoichio.get(tpAC);
						}
						
					}
					
					stoichiomat.write("\t"+stoichiocoef);
					
				}
				
				stoichiomat.write("\n");
				
			}
			stoichiomat.flush();
			stoichiomat.close();
			
			// On exporte egalement une version du modele au format Simpheny (.spy) :
			
			BufferedWriter spyfile = new BufferedWriter(new FileWriter(outputdir+File.separatorChar+"model.spy"));
			
			spyfile.write("\n\n#Reactions:\n\n");
			
			// The info file is read again so equations keep their original text; an ID listed on
			// two lines gets two blocks.
			raf = new BufferedReader(new FileReader(metadatadir+File.separatorChar+"reactions_infos.list"));
			
			while( ( ligne = raf.readLine() ) != null ) {
				
				tpm = tppat.matcher(ligne);
				
				if(tpm.matches()) {
					
					String reactionID = tpm.group(1);
					
					if(reactions.contains(reactionID)) {
						
						// Only "<=>" is rewritten, to "<>"; equations using "=" or "=>" are
						// written as read.
						String equation = tpm.group(3).replace("<=>", "<>");
						
						spyfile.write(reactionID+":\n");
						spyfile.write(equation+"\n");
						spyfile.write("~\n\n");
						
					}
					
					
				}
				
			}
			
			raf.close();
			
			spyfile.write("\n\n#Compounds:\n\n");
			
			// Each matrix row compound gets a line "name=0.0", in the same sorted order.
			for(int i = 0; i < compoundstab.length; i++) {
			
				spyfile.write(compoundstab[i]+"=0.0\n");
			
			}
			
			spyfile.flush();
			spyfile.close();
			
		}
		catch(IOException ioe) {
			// An error in this method only prints, so an output file already begun is left
			// partial.
			System.out.println("Error: "+ ioe.getLocalizedMessage());
		}
		
	}
	
	/**
	 * Same parsing as the String overload of constructStoichio_Matrix: the first whitespace token
	 * per line, with process exit on a read error.
	 */
	public static HashSet<String> getECsFound(String EClistfile) {
		
		HashSet<String> ECs = new HashSet<String>();
		
		try {
			
			String ligne;
			BufferedReader raf = new BufferedReader(new FileReader(EClistfile));
			
			while( ( ligne = raf.readLine() ) != null ) {
				
				ECs.add(ligne.split("\\s+")[0]);
				
			}
			
			raf.close();
			
		}
		catch(IOException ioe) {
			System.out.println("Error: "+ ioe.getLocalizedMessage());
			System.exit(1);
		}
		
		return ECs;
		
	}
	
	/**
	 * Turns "2 A + B <=> C" into {A=-2.0, B=-1.0, C=1.0}: reactants are negative and products
	 * positive. A compound on both sides is netted, and a net of zero is dropped, so "A + B => A +
	 * C" gives {B=-1.0, C=1.0}. Returns null if any coefficient fails to parse, any compound
	 * name contains "(", or the equation has no separator with terms after it.
	 */
	private static Map<String, Double> getCompoundWithStoichioFrom(String equation) {
		
		Map<String, Double> compoundswithstoichio = new Hashtable<String, Double>();
		
		boolean hasbadstoichio = false;
		
		// Splits on "=", "<=", "=>" or "<=>". Index 1 exists only when such a separator is
		// present with terms after it.
		String[] equationterms = equation.split("<?=>?");
		if(equationterms.length < 2) {
			return null;
		}
		String leftterms = equationterms[0];
		String rightterms = equationterms[1];
		
		// Terms split only on a "+" with whitespace on both sides, so "A+B" stays a single
		// compound name.
		String[] formelems = leftterms.split("\\s+\\+\\s+");
		for(int i = 0; i < formelems.length; i++) {
		
			String[] compinf = formelems[i].trim().split("\\s+");
			double stoichiocoef = 1.0;
			
			// A one-token term has coefficient 1; otherwise the first token is the coefficient and
			// the last the compound, so "2 A" gives 2.0 for A and any middle tokens are ignored.
			if(compinf.length > 1) {
			
				try {
					stoichiocoef = Double.parseDouble(compinf[0]);
				}
				// If bad stoichiometry then we skip the reaction
				catch(NumberFormatException nfe) {
					stoichiocoef = 0.0;
					hasbadstoichio = true;
				}
			
			}
			
			String compAC = compinf[compinf.length - 1];
			
			if(compAC.contains("(")) {
				
				// The parenthesised part is stripped and the flag set, so the whole equation
				// yields null at the end.
				compAC = compAC.replaceAll("\\([^\\)]*\\)", "");
				stoichiocoef = 0.0;
				hasbadstoichio = true;

			}
			
			// Left-hand terms are reactants, hence negative: "2 A" becomes -2.0.
			stoichiocoef *= -1.0;
			
			// Repeats on one side add up, so "A + A => B" gives A=-2.0.
			if(!compoundswithstoichio.containsKey(compAC))
				compoundswithstoichio.put(compAC, stoichiocoef);
			else 
				compoundswithstoichio.put(compAC, compoundswithstoichio.get(compAC) + stoichiocoef);
			
		}
		
		formelems = rightterms.split("\\s+\\+\\s+");
		for(int i = 0; i < formelems.length; i++) {
		
			String[] compinf = formelems[i].trim().split("\\s+");
			double stoichiocoef = 1.0;
			
			if(compinf.length > 1) {
				
				try {
					stoichiocoef = Double.parseDouble(compinf[0]);
				}
				catch(NumberFormatException nfe) {
					stoichiocoef = 0.0;
					hasbadstoichio = true;
				}
			
			}
			
			String compAC = compinf[compinf.length - 1];
			
			if(compAC.contains("(")) {
				
				compAC = compAC.replaceAll("\\([^\\)]*\\)", "");
				stoichiocoef = 0.0;
				hasbadstoichio = true;
				
			}
			
			if(!compoundswithstoichio.containsKey(compAC))
				compoundswithstoichio.put(compAC, stoichiocoef);
			else 
				compoundswithstoichio.put(compAC, compoundswithstoichio.get(compAC) + stoichiocoef);
			
		}
		
		Map<String, Double> compounds = new Hashtable<String, Double>();
		
		Iterator<String> cmpit = compoundswithstoichio.keySet().iterator();
		while(cmpit.hasNext()) {
			
			String cmp = cmpit.next();
			double stochio = compoundswithstoichio.get(cmp);
			
			if(stochio != 0.0) compounds.put(cmp, stochio);
			
		}
		
		if(hasbadstoichio) return null;
		
		return compounds;
		
	}
	
}
