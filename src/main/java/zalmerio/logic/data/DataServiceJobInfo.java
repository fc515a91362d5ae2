/*
 * A serializable id, name and description for a data-service job, copied to and from a JobInfo XML
 * element.
 */
package zalmerio.logic.data;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The description of a job a data service runs (for example an SQL script); its runners run it on
 * schedule.
 */
public class DataServiceJobInfo implements Serializable {

	private static final long serialVersionUID = -7460914311693778544L;

	public static final String JOB_INFO_ELE = "JobInfo";
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String DESC_ATT = "description";

	protected String id;
	protected String name;
	protected String description;

	public void setConfiguration(Element elem) {
		// DOM getAttribute returns an empty string for a missing attribute, so after reading,
		// these fields are never null.
		id = elem.getAttribute(ID_ATT);
		name = elem.getAttribute(NAME_ATT);
		description = elem.getAttribute(DESC_ATT);
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(JOB_INFO_ELE);
		// Only null fields are left out. Empty strings read from XML are written back as empty
		// attributes, so a read followed by a write keeps all three attributes.
		if (id != null) {
			elem.setAttribute(ID_ATT, id);
		}
		if (name != null) {
			elem.setAttribute(NAME_ATT, name);
		}
		if (description != null) {
			elem.setAttribute(DESC_ATT, description);
		}
		return elem;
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
