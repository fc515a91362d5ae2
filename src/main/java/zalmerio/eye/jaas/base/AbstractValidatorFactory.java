/*
 * Base for validator factories that read their id, name, description and group from attributes of
 * a DOM element and write them back. On reading, the name defaults to the id and the description
 * and group to empty strings. On writing, the id is always set and the other three only when
 * non-null.
 */
package zalmerio.eye.jaas.base;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.jaas.ValidatorFactory;

public abstract class AbstractValidatorFactory implements ValidatorFactory
{
	protected static final String ID_ATT="id";
	protected static final String NAME_ATT="name";
	protected static final String DESC_ATT="desc";
	protected static final String GROUP_ATT="group";
	
	protected String id;
	protected String name;
	protected String desc="";
	protected String group="";
	
	

	
	public void setConfiguration(Element elem)
	{
		this.id = elem.getAttribute(ID_ATT);
		// Example: an element with only id="a" yields the name "a", with desc and group both "".
		this.name = elem.getAttribute(NAME_ATT);
		if(this.name==null || this.name.length()==0)
			this.name = this.id;
		
		this.desc = elem.getAttribute(DESC_ATT);
		if(this.desc == null)
			this.desc = "";
		
		this.group = elem.getAttribute(GROUP_ATT);
		if(this.group == null)
			this.group="";
	}
	

	public void updateConfiguration(Document doc, Element elem)
	{
		// The id is written even if it was never configured, so configure the factory before
		// saving it.
		elem.setAttribute(ID_ATT, this.id);
		
		if(this.name != null)
			elem.setAttribute(NAME_ATT, this.name);
		if(this.desc != null)
			elem.setAttribute(DESC_ATT, this.desc);
		if(this.group != null)
			elem.setAttribute(GROUP_ATT, this.group);
	}
	
	
	public String getId()
	{
		return this.id;
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public String getDesc()
	{
		return this.desc;
	}
	
	public String getGroup()
	{
		return this.group;
	}
	
	
	/**
	 * Sets the group this validator belongs to
	 * @param group
	 */
	public void setGroup(String group)
	{
		// A null group set here is left out when the configuration is written back.
		this.group = group;	
	}
	
	


}
