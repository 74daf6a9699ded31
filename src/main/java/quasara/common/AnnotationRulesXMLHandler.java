/*
 * SAX handler that turns an annotation rules XML document into ECrule objects and their ProfInfos
 * profiles. A RULE start creates a rule that stays current until RULE ends. A PROFILE start
 * creates the current profile, which THRESHOLD and residue elements fill; at PROFILE end the
 * profile is linked to the current rule and registered in the static ProfInfos.allprofinfos map.
 * Flags set on start and cleared on end decide where thresholds go and how a profile is
 * registered, so PROFILE elements must sit inside a RULE.
 */
package quasara.common;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AnnotationRulesXMLHandler extends DefaultHandler {
	private Set<ECrule> rules = new HashSet<ECrule>();
	private ECrule rule;
	private ProfInfos profile;
	private boolean inRule;
	private boolean inProfile;
	private boolean inRepresentative;
	private boolean InOptional;
	private boolean inThreshold;
	private boolean inCatalyticResidues;
	
	/**
	 * Returns the union of the EC lists of all rules read so far, so an EC named by several rules
	 * appears once.
	 */
	public Set<String> getAllPredictableECs(){
		HashSet<String> predictableECs=new HashSet<String>();
		Iterator<ECrule> ruleIt=this.rules.iterator();
		ECrule rule;
		while(ruleIt.hasNext()){
			rule=ruleIt.next();
			predictableECs.addAll(rule.getECs());
		}
		return predictableECs;
	}
	
	public void startElement(String uri, String localName, String qName, 
			Attributes attributes) throws SAXException {
		if(qName.equals("RULE")){
			rule=new ECrule(attributes.getValue("ECs"));
			rules.add(rule);
			inRule=true;
		} else if(qName.equals("REPRESENTATIVE_PROFILES")){
			inRepresentative=true;
		} else if(qName.equals("OPTIONAL_PROFILES")){
			InOptional=true;
		}else if(qName.equals("THRESHOLDS")){
			inThreshold=true;
		} else if(qName.equals("PROFILE")){
			String QuasaraAC=attributes.getValue("ac");
			profile=new ProfInfos(QuasaraAC);
			// A missing or non-integer length is rethrown as a SAXException, which ends the parse.
			try{
				profile.setLength(Integer.parseInt(attributes.getValue("length")));
			} catch(Exception e){
				throw new SAXException(e);
			}
			inProfile=true;
		} else if(qName.equals("THRESHOLD")){
			// A THRESHOLD inside an open PROFILE sets the profile's values; otherwise it sets the
			// current rule's. The type is matched ignoring case, and a type other than bestMCC,
			// noFP or noFN is ignored.
			String type=attributes.getValue("type");
			if(this.inProfile){
				// A malformed number falls back to a default: -1.0 for the evalue and
				// Float.MAX_VALUE for the score, under both bestMCC and noFP.
				if (type.equalsIgnoreCase("bestMCC")){
					try{
						double eval=Double.parseDouble(attributes.getValue("evalue"));
						this.profile.setEvalueThreshold(eval);
					} catch(NumberFormatException nfe){
						this.profile.setEvalueThreshold(-1.0);
					}	
					try{
						float score=Float.parseFloat(attributes.getValue("score"));
						this.profile.setScoreThreshold(score);
					} catch(NumberFormatException nfe){
						this.profile.setScoreThreshold(Float.MAX_VALUE);
					}
				}
				else if (type.equalsIgnoreCase("noFP")){
					try{
						double eval=Double.parseDouble(attributes.getValue("evalue"));
						this.profile.setSureEvalueThreshold(eval);
					} catch(NumberFormatException nfe){
						this.profile.setSureEvalueThreshold(-1.0);
					}	
					try{
						float score=Float.parseFloat(attributes.getValue("score"));
						this.profile.setSureScoreThreshold(score);
					} catch(NumberFormatException nfe){
						this.profile.setSureScoreThreshold(Float.MAX_VALUE);
					}
				}
				else if (type.equalsIgnoreCase("noFN")){
					// For noFN the fallbacks are 1.0 for the evalue and 0 for the score.
					try{
						double eval=Double.parseDouble(attributes.getValue("evalue"));
						this.profile.setPotentialEvalueThreshold(eval);
					} catch(NumberFormatException nfe){
						this.profile.setPotentialEvalueThreshold(1.0);
					}	
					try{
						float score=Float.parseFloat(attributes.getValue("score"));
						this.profile.setPotentialScoreThreshold(score);
					} catch(NumberFormatException nfe){
						this.profile.setPotentialScoreThreshold(0);
					}
				}
			}
			else{
				if (type.equalsIgnoreCase("bestMCC")){
					try{
						double eval=Double.parseDouble(attributes.getValue("evalue"));
						this.rule.setEvalueThreshold(eval);
					} catch(NumberFormatException nfe){
						this.rule.setEvalueThreshold(-1.0);
					}	
					try{
						float score=Float.parseFloat(attributes.getValue("score"));
						this.rule.setScoreThreshold(score);
					} catch(NumberFormatException nfe){
						this.rule.setScoreThreshold(Float.MAX_VALUE);
					}
				}
				else if (type.equalsIgnoreCase("noFP")){
					try{
						double eval=Double.parseDouble(attributes.getValue("evalue"));
						this.rule.setSureEvalueThreshold(eval);
					} catch(NumberFormatException nfe){
						this.rule.setSureEvalueThreshold(-1.0);
					}	
					try{
						float score=Float.parseFloat(attributes.getValue("score"));
						this.rule.setSureScoreThreshold(score);
					} catch(NumberFormatException nfe){
						this.rule.setSureScoreThreshold(Float.MAX_VALUE);
					}
				}
				else if (type.equalsIgnoreCase("noFN")){
					try{
						double eval=Double.parseDouble(attributes.getValue("evalue"));
						this.rule.setPotentialEvalueThreshold(eval);
					} catch(NumberFormatException nfe){
						this.rule.setPotentialEvalueThreshold(1.0);
					}	
					try{
						float score=Float.parseFloat(attributes.getValue("score"));
						this.rule.setPotentialScoreThreshold(score);
					} catch(NumberFormatException nfe){
						this.rule.setPotentialScoreThreshold(0);
					}
				}
			}
		} else if(qName.equals("CATALYTIC_RESIDUE")){
			// Residues are added to the current profile, so these elements must appear inside a
			// PROFILE; position is parsed as an integer.
			this.profile.addCatalyticRes(new CatalyticResidue(Integer.parseInt(attributes.getValue("position")),
					attributes.getValue("type")));
		} else if(qName.equals("SPECIFICITY_RESIDUE")){
			this.profile.addSpecificityRes(new CatalyticResidue(Integer.parseInt(attributes.getValue("position")),
					attributes.getValue("type")));
		}
	}
	
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if(qName.equals("RULE")){
			rule=null;
			inRule=false;
		}else if(qName.equals("PROFILE")){
			// A representative profile is put in the map under its name, replacing any earlier
			// entry. An optional one is added only when no entry with that name exists, so a
			// profile that is both keeps its representative object if that one is read first.
			if(this.inRepresentative){
				this.rule.addRepProfile(this.profile.getName());
				this.profile.setRuleWhereRepresentant(this.rule);
				ProfInfos.allprofinfos.put(this.profile.getName(), this.profile);
			}
			else if(this.InOptional){
				this.rule.addOptionalProfile(this.profile.getName());
				if (!ProfInfos.allprofinfos.containsKey(this.profile.getName())){
					ProfInfos.allprofinfos.put(this.profile.getName(), this.profile)	;	
				}
			}
			// Clearing profile and inProfile here sends any later THRESHOLD in the rule to the
			// rule itself.
			profile=null;
			inProfile=false;
		}else if(qName.equals("REPRESENTATIVE_PROFILES")){
			inRepresentative=false;
		} else if(qName.equals("OPTIONAL_PROFILES")){
			InOptional=false;					
		}else if(qName.equals("THRESHOLDS")){
			inThreshold=false;
		} 
	}


}
