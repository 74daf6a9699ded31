/*
 * Parses one KEGG-style reaction record, given as text, into its ID, name, definition, equation,
 * RPAIR types, pathways and EC numbers. Lines that do not start with a space set the current
 * field, and lines that do continue it. Substrates and products are filled lazily by parseReaction
 * on the first getSubstrates or getProducts call, unless CorrectFormulaAndReversibilityFrom has
 * already set them. The getters return the internal collections themselves.
 */
package kegg;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class KeggReaction {

	private String ID = "";
	private String name = "";
	private String description = "";
	private String equation = "";
	/**
	 * Keyed by the third token of each RPAIR line; a repeated pair key overwrites the earlier
	 * type.
	 */
	private Map<String, RPairType> rpairs = new HashMap<String, RPairType>();
	private Set<String> pathways = new HashSet<String>();
	private Set<String> ECs = new HashSet<String>();
	
	//Corrige reactions irreversibles integrees dans reversibles
	private boolean equationparsed = false;
	/**
	 * Stays true unless CorrectFormulaAndReversibilityFrom finds no sign of reversibility in the
	 * formulas it is given.
	 */
	private boolean reversible = true;
	
	/**
	 * Both are null until parseReaction or CorrectFormulaAndReversibilityFrom runs.
	 */
	private Collection<String> substrates, products;
	public enum RPairType {main, trans, cofac, ligase, leave};

	public KeggReaction(String dbgetdesc){
		String state = "";
		try{
			BufferedReader br = new BufferedReader(new StringReader(dbgetdesc));
			String ligne = "";
			String lineelems[];
			String lastpathwname = "";
			
			while((ligne = br.readLine()) != null){
				// A continuation line such as "   C00001 C00002" splits to ["", "C00001",
				// "C00002"], so index 1 is the first value on both header and continuation lines,
				// which is why the loops below start at 1.
				lineelems = ligne.split("\\s+");
				if(!ligne.startsWith(" "))
					state = lineelems[0];

				if(state.equalsIgnoreCase("ENTRY"))
					ID = lineelems[1];
				if(state.equalsIgnoreCase("NAME")){
					// Only the first NAME line is used, cut at its first ';'.
					if(name.isEmpty()){
						name = "";
						for(int i = 1; i < lineelems.length; i++){
							name += lineelems[i] + " ";
						}
						name = name.split(";")[0].trim();
					}
					continue;
				}
				if(state.equalsIgnoreCase("DEFINITION")){
					for(int i = 1; i < lineelems.length; i++)
						description += lineelems[i] + " ";
					continue;
				}
				if(state.equalsIgnoreCase("EQUATION")){
					for(int i = 1; i < lineelems.length; i++)
						equation += lineelems[i] + " ";						
					continue;
				}
				if(state.equalsIgnoreCase("RPAIR")){
					// For "RPAIR  RP1 C1_C2 main", the key is "C1_C2" and the type is main.
					rpairs.put(lineelems[2], getRPairTypeFrom(lineelems[3]));
					continue;
				}
				if(state.equalsIgnoreCase("PATHWAY")){
					// A line with more than three tokens starts a new pathway name from the fourth
					// token. A shorter line is appended to the previous name, and the set entry
					// for that name is replaced by the longer one.
					if(lineelems.length > 3){//nouveau nom de chemin 
						lastpathwname = "";
						for(int i = 3; i < lineelems.length; i++)
							lastpathwname += lineelems[i] + " ";
					} else {
						pathways.remove(lastpathwname.trim()) ;
						lastpathwname = lastpathwname.trim() + " ";
						for(int i = 1; i < lineelems.length; i++)
							lastpathwname += lineelems[i] + " ";
					}
					pathways.add(lastpathwname.trim());
					continue;
				}
				if(state.equalsIgnoreCase("ENZYME")){
					// Each whitespace-separated token becomes one EC entry.
					for(int i = 1; i < lineelems.length; i++)
						ECs.add(lineelems[i].trim());
				}	
			}
			br.close();
			
			// Removes the trailing space that the token loops leave.
			equation = equation.trim();
			description = description.trim();
		} catch (Exception e){
			// Parsing stops at the first exception, and the fields keep whatever was read up to
			// that point.
			System.out.println("Error while parsing informations for reaction " + ID + ": " + e.getLocalizedMessage());
		}
	}

	public String getID() {
		return ID;
	}
	public String getName() {
		return name;
	}
	public String getEquation() {
		return equation;
	}
	
	/**
	 * Splits the equation at '='. For "2 C1 + C2 <=> C3" the left part "2 C1 + C2 <" gives C1 and
	 * C2 (the "2" is skipped, and each added compound skips the following "+" or "<"), and the
	 * right part "> C3" starts after ">" and gives C3. An equation without '=' makes
	 * equationterms[1] throw.
	 */
	private void parseReaction(){
		substrates = new HashSet<String>();
		products = new HashSet<String>();
		String[] equationterms = equation.split("=");
		String leftterms = equationterms[0];
		String rightterms = equationterms[1];
		
		String[] formelems = leftterms.split("\\s+");

		for(int i = 0; i < formelems.length; i++){
			// A token that is all digits or contains 'n' counts as a coefficient and is skipped
			// without consuming the next token.
			if(formelems[i].matches("\\d+") || formelems[i].contains("n"))
				continue;
			substrates.add(formelems[i]);
			i++; //saute le " + " ou le " <-> " qui suit par defaut
		}
		formelems = rightterms.split("\\s+");
		int start = 0;
		if(formelems[0].equals(">")){
			start = 1;
		}
		for(int i = start; i < formelems.length; i++){
			if(formelems[i].matches("\\d+") || formelems[i].contains("n"))
				continue;
			products.add(formelems[i]);
			i++; //saute le " + " qui suit par defaut
		}
		
		equationparsed = true;
	}
	
	public void CorrectFormulaAndReversibilityFrom(String formulasStr){
		boolean isreversible = false; /* se base plutot sur < pour tester la reversibilite : erreur de KEGG? */
		
		// formulasStr holds formulas separated by "|#|". Any formula with "<=>" leaves the
		// reaction reversible and unchanged.
		String[] formulas = formulasStr.split("\\|#\\|");
		for(int i = 0; i < formulas.length; i++){
			if(formulas[i].contains("<=>")){
				isreversible = true;
				break;
			}
		}
		if(isreversible)
			return;

		Collection<String> substs = new HashSet<String>();
		Collection<String> prods = new HashSet<String>();
		String good_equation = "";
		for(int i = 0; i < formulas.length; i++){
			if(!formulas[i].contains("="))
				continue;
			String[] equationterms = formulas[i].split("=");
			boolean isactreversible = false;
			good_equation = formulas[i].trim();

			String substrate_terms = "";
			String products_terms = "";
			// "A <= B" splits to ["A <", " B"], so the sides are swapped and B becomes the
			// substrate.
			if(equationterms[0].endsWith("<")){
				if(equationterms[1].startsWith(">")){//reversible ?
					isactreversible = true;
					substrate_terms = equationterms[0].substring(0, equationterms[0].length() - 1).trim();
					products_terms = equationterms[1].substring(1).trim();
				} else{
					isactreversible = false;
					substrate_terms = equationterms[1].trim();//inverse
					products_terms = equationterms[0].substring(0, equationterms[0].length() - 1).trim();
				}
			} else {
				isactreversible = false;
				substrate_terms = equationterms[0].trim();
				// "A => B" splits to ["A ", "> B"], and the '>' is dropped here.
				products_terms = equationterms[1].replaceFirst(">", "").trim();
			}
			
			//verification inclusion reaction reversible dans irreversible
			if(isactreversible){
				isreversible = true;
				break;
			}
			
			Collection<String> substsact = new HashSet<String>();
			Collection<String> prodsact = new HashSet<String>();
			Collection<String> subalsoprod = new HashSet<String>();
			
			String[] formelems = substrate_terms.split("\\s+");
			for(int j = 0; j < formelems.length; j++){
				if(formelems[j].matches("\\d+") || formelems[j].contains("n"))
					continue;
				substsact.add(formelems[j]);
				j++; //saute le " + " ou le " <-> " qui suit par defaut
			}
			formelems = products_terms.split("\\s+");
			int start = 0;
			if(formelems[0].equals(">")){
				start = 1;
			}
			for(int j = start; j < formelems.length; j++){
				if(formelems[j].matches("\\d+") || formelems[j].contains("n"))
					continue;
				// A compound that appears on both sides of one formula is kept out of both sets.
				if(!substsact.contains(formelems[j]))
					prodsact.add(formelems[j]);
				else
					subalsoprod.add(formelems[j]);//substrat et produit a la fois
				j++; //saute le " + " qui suit par defaut
			}
			
			substsact.removeAll(subalsoprod);
			
			substs.addAll(substsact);
			prods.addAll(prodsact);
			Collection<String> prodsubst_union = new HashSet<String>();
			prodsubst_union.addAll(substs);
			prodsubst_union.addAll(prods);
			
			// The sizes differ only when a compound is a substrate in one formula and a product in
			// another. For example, substs {A} and prods {A, B} give a union of 2 against a sum of
			// 3, so the reaction stays reversible.
			if(prodsubst_union.size() == substs.size() + prods.size())
				;//ok
			else{
				//erreur: une molecule serait en fait un produit et substrat a la fois (son role est mal defini)
				isreversible = true;
				break;
			}
		}
		
		if(isreversible)
			return;

		//ici -> ajout substrats, produits si necessaire
		reversible = false;
		// Takes the last formula that contained '=' as the equation.
		equation = good_equation;
	
		if(substrates == null || substrates.isEmpty()){
			substrates = substs;
			products = prods;
		} else if(!substrates.containsAll(substs)){//reaction mal formee
			if(products.containsAll(substs)){//produits et substrats inverses
				Collection<String> tpcol = substrates;
				substrates = products;
				products = tpcol;
			} else{
				substrates = substs;
				products = prods;
			}
		}
		// Keeps getSubstrates and getProducts from re-parsing and overwriting the corrected sets.
		equationparsed = true;
	}
	
	public Collection<String> getSubstrates(){
		if(!equationparsed) parseReaction();
		return substrates;
	}
	
	public Collection<String> getProducts(){
		if(!equationparsed) parseReaction();
		return products;
	}
		
	/**
	 * Returns a new set, so changing it does not change the reaction.
	 */
	public Collection<String> getCompounds(){
		Collection<String> cmpds = new HashSet<String>();
		cmpds.addAll(getSubstrates());
		cmpds.addAll(getProducts());
		return cmpds;
	}
	
	public Map<String, RPairType> getCmpdRPairs(){
		return rpairs;
	}
	
	public Set<String> getPathways(){
		return pathways;
	}
	
	/**
	 * Joins the names with ';' in HashSet iteration order, which is not fixed. Two names give
	 * "a;b" or "b;a", and an empty set gives "".
	 */
	public String getPathwaysAsStr(){
		String pstr = "";
		Iterator<String> tpit = pathways.iterator();
		while(tpit.hasNext())
			pstr += tpit.next() + ";";
		if(!pstr.isEmpty())
			pstr = pstr.substring(0, pstr.length() - 1);
		return pstr;
	}
	
	public Set<String> getECs(){
		return ECs;
	}
	
	public String getECsAsStr(){
		String ecstr = "";
		Iterator<String> tpit = ECs.iterator();
		while(tpit.hasNext())
			ecstr += tpit.next() + ";";
		if(!ecstr.isEmpty())
			ecstr = ecstr.substring(0, ecstr.length() - 1);
		return ecstr;
	}
	
	public boolean isReversible(){
		return reversible;
	}

	
	/** Convertit le type de RPair en RPairType (leave par defaut) **/
	private static RPairType getRPairTypeFrom(String rpairtype){
		if(rpairtype.equalsIgnoreCase("main"))
			return RPairType.main;
		if(rpairtype.equalsIgnoreCase("trans"))
			return RPairType.trans;
		if(rpairtype.equalsIgnoreCase("cofac"))
			return RPairType.cofac;
		if(rpairtype.equalsIgnoreCase("ligase"))
			return RPairType.ligase;
		return RPairType.leave;
	}
	
	/**
	 * Maps each of the five constants back to the lowercase word that getRPairTypeFrom accepts.
	 */
	public static String getRPairTypeToString(RPairType type){
		switch(type){
		case main: return "main";
		case trans: return "trans";
		case cofac: return "cofac";
		case ligase: return "ligase";
		case leave: return "leave";
		default: return "leave";
		}
	}

	public String getRPairsAsString(){
		String rpairsStr = "";
		Iterator<String> rpairit = rpairs.keySet().iterator();
		while(rpairit.hasNext()){
			String rpair = rpairit.next();
			// Builds "|#|P1;main|#|P2;trans", and substring(3) then removes the three-character
			// leading separator.
			rpairsStr += "|#|" + rpair + ";" + getRPairTypeToString(rpairs.get(rpair));
		}
		if(!rpairsStr.isEmpty())
			rpairsStr = rpairsStr.substring(3);//on retire le premier |#|
		return rpairsStr;
	}
	
	public String getRPairTypeForCompound(String cmpID){
		String rpairtype = "";
		Iterator<String> rpairit = rpairs.keySet().iterator();
		while(rpairit.hasNext()){
			String rpair = rpairit.next();
			// Matches cmpID as a substring of the pair key and lists each type once. Pairs "C1_C2"
			// main and "C1_C3" main give just "main".
			if(rpair.contains(cmpID) && !rpairtype.contains("|#|" + getRPairTypeToString(rpairs.get(rpair))) ){
				rpairtype += "|#|" + getRPairTypeToString(rpairs.get(rpair));
			}
		}
		if(!rpairtype.isEmpty()) rpairtype = rpairtype.substring(3);
		return rpairtype;
	}
	
	/**
	 * Compares by ID only. Because the parameter is a KeggReaction, this overloads Object.equals
	 * instead of overriding it, so hash-based collections do not call it.
	 */
	public boolean equals(KeggReaction okr){
		return (this.getID().equals(okr.getID()));
	}
}
