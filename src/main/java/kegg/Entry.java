/*
 * Holds the attributes of one KGML entry element: id, name, type, link, map reference, reaction
 * ids and component ids. The static factory builds an Entry from a JDOM element, and the type and
 * reaction predicates let the reader sort entries into compound nodes and reaction edges.
 */
package kegg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom.Element;

public class Entry
{
	private String type = null;
	private String name = null;
	private String link = null;
	private String map = null;
	private Collection<String> reactions = null;
	private Collection<String>	components = null;
	private int id;

	/**
	 * Rejects a negative id, a null name or a null type with AssertionError. Link, map and both
	 * collections may be null and are stored by reference as given.
	 */
	public Entry(int eid, String ent, String et, String url, String mid, 
		 Collection<String> mreactions, Collection<String> mcomponents)
	{
		if(eid<0) throw new AssertionError();
		if(ent==null) throw new AssertionError();
		if(et==null) throw new AssertionError();
		this.id = eid;
		this.name = ent;
		this.type = et;
		this.link = url;
		this.map = mid;
		this.reactions = mreactions;
		this.components = mcomponents;
	}
	
	public String getType()
	{
		return type;
	}

	public String getName()
	{
		return name;
	}

	public int getId()
	{
		return id;
	}

	public String getMapRef()
	{
		return map;
	}
	
	public void setMapRef(String m)
	{
		this.map = m;
	}
	
	/**
	 * The id attribute goes through Integer.parseInt, so a non-numeric id throws
	 * NumberFormatException. The reaction attribute is split on single spaces, so "rn:R1 rn:R2"
	 * gives two ids. An absent or empty attribute leaves the list empty, which makes isReaction
	 * false.
	 */
	public static Entry getEntryFromKgmlEntryElement(Element e)
	{
		String idvalue  = KGMLhelper.getAttributeValue(e, "id", null);
		int eid = Integer.parseInt(idvalue);
		String ename = KGMLhelper.getAttributeValue(e, "name", null); 
		String etype = KGMLhelper.getAttributeValue(e, "type", null); 
		String elink = KGMLhelper.getAttributeValue(e, "link", null); 
		
		String rvalues = KGMLhelper.getAttributeValue(e, "reaction", null); 
		Collection<String> reactions = new ArrayList<String>();
		if((rvalues!=null)&&(rvalues.length()>0))
		{
			for (String m : rvalues.split(" "))
			{
				reactions.add(m);
			}
		}

		String map = KGMLhelper.getAttributeValue(e, "map", null); 
		
		Collection<String> components = getComponentElementsFromKgmlElement(e.getChildren("component"));
		
		Entry en = new Entry( eid, ename, etype, elink, map, reactions, components);
		return en;
	}

	/**
	 * The list is raw, so each element is cast to Element. Jdom returns null for a missing id
	 * attribute, and that null is added as it is.
	 */
	public static Collection<String> getComponentElementsFromKgmlElement(List kgmlcomponent)
	{
		Collection<String> result = new ArrayList<String>();
		for (Object o : kgmlcomponent)
		{
			Element component = (Element) o;
			String id = component.getAttributeValue("id");
			result.add(id);
		}
		return result;
	}

	public Collection<String> getReactions()
	{
		return reactions;
	}

	/**
	 * Creates the list lazily, because the constructor accepts a null collection.
	 */
	public void addReaction(String r)
	{
		if(this.reactions==null) this.reactions = new ArrayList<String>();
		this.reactions.add(r);
	}

	public Collection<String> getComponents()
	{
		return components;
	}

	public void addComponent(String c)
	{
		if(this.components==null) this.components = new ArrayList<String>();
		this.components.add(c);
	}
	
	public String getLink()
	{
		return this.link;
	}
	
	public void setLink(String url)
	{
		this.link = url;
	}
	
	public void setType(String et)
	{
		this.type = et;
	}
	
	/**
	 * Matches case-insensitively. It relies on type being non-null, which the constructor enforces
	 * but setType does not.
	 */
	public boolean isNode()
	{
		if ((type.equalsIgnoreCase("compound"))||(type.equalsIgnoreCase("map")))
				return true;
		return false;
	}
	
	public boolean isCompound()
	{
		if (type.equalsIgnoreCase("compound"))
				return true;
		return false;
	}
	
	/**
	 * An entry counts as a reaction only when its reaction list holds at least one id, whatever
	 * its type says.
	 */
	public boolean isReaction()
	{
		if ((reactions==null)||(reactions.isEmpty())) return false;
		return true;
	}
}
