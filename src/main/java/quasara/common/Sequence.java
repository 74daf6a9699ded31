package quasara.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.jgrapht.UndirectedGraph;
import org.jgrapht.alg.BronKerboschCliqueFinder;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.SimpleGraph;

/**
 * Just as a reminder
 * q correspond to the sequence
 * p correspond to the hmm
 *
 */
public class Sequence {
	
	public String name;
	public int length;
	
	/**
	 * Kept in insertion order. getPossibleHits returns this same vector, so callers' changes
	 * affect the sequence.
	 */
	public Vector<ModuleHitAnnot> hits=new Vector<ModuleHitAnnot> ();
	
	public Sequence(String name, int length) {
		this.name=name;
		this.length=length;
	}

	public void addHit(ModuleHitAnnot hit) {
		hits.add(hit);
	}
	
	public Vector<ModuleHitAnnot> getPossibleHits(){
		return hits;
	}

	/**
	 * Goal : merge the partial hit of Profiles so each profile hit is unique per sequence
	 */
	public static Vector<ModuleHitAnnot> mergepartialhits(Vector<ModuleHitAnnot> allhits){
		// Groups hits by profile name so that merging only ever combines hits on the same profile.
		Hashtable<String,List<ModuleHitAnnot>> hitspyprof=new Hashtable<String, List<ModuleHitAnnot>> ();
		Iterator<ModuleHitAnnot> tphitsit=allhits.iterator();
		while(tphitsit.hasNext()){
			ModuleHitAnnot tphit=tphitsit.next();
			//include the profile in the list ofr the good HMM in the table
			String profname=tphit.profile.getName();
			if(!hitspyprof.containsKey(profname)){
				hitspyprof.put(profname, new ArrayList<ModuleHitAnnot> ());
			}
			List<ModuleHitAnnot> profhits=hitspyprof.get(profname);
			profhits.add(tphit);		
		}
		
		// for each profile select the an unique best hits
		Vector<ModuleHitAnnot> suphits=new Vector<ModuleHitAnnot> ();
		Enumeration<String> profenum=hitspyprof.keys();
		while(profenum.hasMoreElements()){
			String profname=profenum.nextElement();
			List<ModuleHitAnnot> profhits=hitspyprof.get(profname);
			// Each pass removes the chosen clique from the list, and every clique yields one
			// merged hit.
			while(!profhits.isEmpty()){ // continue until all the hits have been used
				Set<ModuleHitAnnot> suphitelems=getbestCliqueFor(profhits);
				// get a superhits
				ModuleHitAnnot suphit=getSuperHitFrom(suphitelems);
				suphits.add(suphit);
				// remove all the hitsalreadyadded
				profhits.removeAll(suphitelems);
			}
		}		
		return suphits;
	}
	/**
	 * Starts and ends begin at extremes so the first hit sets them. The merged hit spans from the
	 * smallest start to the largest end, multiplies e-values and sums bitscores. Identity is
	 * weighted by length: 100 at 80% and 50 at 60% give 11000/150=73.3.
	 */
	private static ModuleHitAnnot getSuperHitFrom(Set<ModuleHitAnnot> hits){
			Sequence query_sequence=null;
			ProfInfos subject_profile=null;
			int qstart=Integer.MAX_VALUE;
			int qend=-1;
			int pstart=Integer.MAX_VALUE;
			int pend=-1;
			float totallength=0;
			float tpidperc=0;
			double eval=1;
			float bitscore=0;
			Iterator<ModuleHitAnnot> tpit=hits.iterator();
			while(tpit.hasNext()){
				ModuleHitAnnot tphit=tpit.next();
				query_sequence=tphit.sequence;
				subject_profile=tphit.profile;
				if(tphit.qstart<qstart) qstart=tphit.qstart;
				if(tphit.pstart<pstart) pstart=tphit.pstart;
				if(tphit.qend>qend) qend=tphit.qend;
				if(tphit.pend>pend) pend=tphit.pend;
				// Each hit's weight is the longer of its profile span and its sequence span.
				float length=Math.max(tphit.pend-tphit.pstart+1, tphit.qend-tphit.qstart+1);
				totallength+=length;
				tpidperc+=tphit.idperc*length;
				eval*=tphit.evalue;
				bitscore+=tphit.bitscore;
			}
			return new ModuleHitAnnot(query_sequence, subject_profile, qstart, qend, pstart, pend, tpidperc/totallength, eval, bitscore);
	}
	
	private static Set<ModuleHitAnnot> getbestCliqueFor(List<ModuleHitAnnot> hits){
		UndirectedGraph<ModuleHitAnnot, DefaultEdge> graph = new SimpleGraph<ModuleHitAnnot, DefaultEdge>(DefaultEdge.class);
		Iterator<ModuleHitAnnot> tpit=hits.iterator();
		while(tpit.hasNext()){
			graph.addVertex(tpit.next());
		}
		// link all the nodes of the graph
		for(int i=0;i<hits.size();i++){
			ModuleHitAnnot mod1=hits.get(i);			
			for(int j=i+1;j<hits.size();j++){
				ModuleHitAnnot mod2=hits.get(j);
				if(mod1.canBeMergedWith(mod2)){
					// Cliques are therefore sets of hits that can all be merged pairwise.
					graph.addEdge(mod1,mod2);
				}
			}
		}
		BronKerboschCliqueFinder<ModuleHitAnnot, DefaultEdge> cliquefinder=new BronKerboschCliqueFinder<ModuleHitAnnot, DefaultEdge>(graph);
		Collection<Set<ModuleHitAnnot>> cliques=cliquefinder.getAllMaximalCliques(); // TODO maximum clique
		double maximumscore=-Double.MAX_VALUE; // so that a clique is kept even when every score is negative
		int minmaxcliquesize=Integer.MAX_VALUE;
		Set<ModuleHitAnnot> bestclique=new HashSet<ModuleHitAnnot>();
		for(Set<ModuleHitAnnot> clique: cliques){
			double cliquescore=0;
			for(ModuleHitAnnot mod:clique){
				cliquescore+=mod.bitscore;
			}
			// The highest total bitscore wins. On a tie the smaller clique is kept.
			if(maximumscore<cliquescore){ // case where it is a higher score
				maximumscore=cliquescore;
				minmaxcliquesize=clique.size();
				bestclique=clique;
			}else if(maximumscore==cliquescore && minmaxcliquesize>clique.size()){ // case where it is a smaller max clique
				minmaxcliquesize=clique.size();
				bestclique=clique;
			}
		}
		
		return bestclique;
	}
	
	
	public String getReport() {
		String finalannotrep="";

		Vector<ModuleHitAnnot> finalannot=getPossibleHits();		
		Iterator<ModuleHitAnnot> tpit=finalannot.iterator();
		while(tpit.hasNext()){
			ModuleHitAnnot tpmdh=tpit.next();
			// One tab-separated line per hit. Coverage percentage is truncated to an int.
			finalannotrep+=this.name+"\t"+tpmdh.profile.name+"\t"+tpmdh.qstart+"\t"+tpmdh.qend+"\t"+tpmdh.pstart+"\t"+tpmdh.pend+"\t"+tpmdh.getProfNbDifStrart()+"\t"+tpmdh.getProfNbDifEnd()+"\t"+(int)tpmdh.getPercProfCovered()+"\t"+tpmdh.idperc+"\t"+tpmdh.evalue+"\t"+tpmdh.bitscore+"\n";
		}
		return finalannotrep;
	}


}
