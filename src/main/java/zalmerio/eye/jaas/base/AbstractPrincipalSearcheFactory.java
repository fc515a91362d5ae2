/*
 * Base for principal searcher factories that read their id, name and description from attributes
 * of a DOM element and write them back. On reading, an empty name falls back to the id and the
 * description is kept non-null.
 */
package zalmerio.eye.jaas.base;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.jaas.search.PrincipalSearcherFactory;

public abstract class AbstractPrincipalSearcheFactory implements PrincipalSearcherFactory{

	
	protected static final String ID_ATT="id";
	protected static final String NAME_ATT="name";
	protected static final String DESC_ATT="desc";
	
	protected String id;
	protected String name;
	protected String desc="";
	
	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
	

	public String getDesc() {
		return desc;
	}

	
	public void setConfiguration(Element elem)
	{
		this.id = elem.getAttribute(ID_ATT);
		this.name = elem.getAttribute(NAME_ATT);
		if(this.name==null || this.name.length()==0)
			this.name = this.id;
		// DOM getAttribute returns an empty string for a missing attribute, so a missing desc
		// becomes "".
		this.desc = elem.getAttribute(DESC_ATT);
		if(this.desc == null)
			this.desc = "";
	}
	

	public void updateConfiguration(Document doc, Element elem)
	{
		// The id is written unconditionally, so it should be set first, for example by
		// setConfiguration; name and desc are skipped when null.
		elem.setAttribute(ID_ATT, this.id);
		if(this.name != null)
			elem.setAttribute(NAME_ATT, this.name);
		if(this.desc != null)
			elem.setAttribute(DESC_ATT, this.desc);
	}
	

	
}
