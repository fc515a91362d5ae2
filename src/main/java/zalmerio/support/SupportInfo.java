/*
 * Base for a described item (id, name, description, type) that may or may not exist; subclasses
 * supply only the XML tag name. The shared code turns the fields into attributes or into a
 * one-line summary. When exists is false, both forms leave out description and type.
 */
package zalmerio.support;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;

public abstract class SupportInfo  implements Serializable {
	
	private static final long serialVersionUID = 5664578778324221354L;
	public static final String DATE_ATT = "date";
	public static final String FORMATED_DATE_ATT = "formatedDate";
	public static final String DATE_FORMAT_ATT = "dateFormat";
	public static final String DATE_FORMAT = "MM/dd/yyyy HH:mm:ss";
	/**
	 * The pattern is read once, when the class loads, from the htmlInputDateFormat property,
	 * falling back to DATE_FORMAT. A later change to that property is not picked up by this static
	 * field.
	 */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat",
					DATE_FORMAT));
	/**
	 * Rounds to at most two decimals and drops trailing zeros, so 3.14159 becomes "3.14" and 2.0
	 * becomes "2".
	 */
	public static final DecimalFormat decFormat = new DecimalFormat("#.##");

	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String DESC_ATT = "description";
	public static final String TYPE_ATT = "type";
	public static final String EXISTS_ATT = "exists";
	
	protected String id;
	protected String name;
	protected String description;
	protected String type;
	protected boolean exists;
	
	public SupportInfo() {
	}
	
	public Element getAsXml(Document doc) {
		Element elem = doc.createElement(getTagName());
		if (id!=null) elem.setAttribute(ID_ATT, id);
		if (name!=null) elem.setAttribute(NAME_ATT, name);
		if (exists) {
			if (description != null) elem.setAttribute(DESC_ATT, description);
			// An existing item always carries a type attribute, set to "NA" when type is null.
			elem.setAttribute(TYPE_ATT, (type!=null) ? type :"NA");
		}
		else {
			elem.setAttribute(EXISTS_ATT, "false");
		}
		return elem;
	}
	
	public abstract String getTagName();
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// For id "7", name "disk" and exists false, the result is "id: 7, name: disk DOES NOT
		// EXIST". Unlike the XML form, a null type prints here as "null".
		sb.append(new StringBuilder("id: ").append(id).append(", name: ").append(name).toString());
		if (exists) {
			sb.append(new StringBuilder(", desc: ").append(description!=null ? description:"NA").toString());
			sb.append(new StringBuilder(", type: ").append(type).toString());
		}
		else {
			sb.append(" DOES NOT EXIST");
		}
		return sb.toString();
	}
	
		
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public boolean isExists() {
		return exists;
	}
	public void setExists(boolean exists) {
		this.exists = exists;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	
	
	
	
}
