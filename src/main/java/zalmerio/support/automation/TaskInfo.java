/*
 * Describes one task entry as a SupportInfo subtype with no fields of its own. It adds only an XML
 * tag and renderings of the inherited id, name, description, type and exists values. For an
 * existing task, getAsXml writes the description when non-null and always writes type. A missing
 * task gets only id, name and exists="false".
 */
package zalmerio.support.automation;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.support.SupportInfo;

public class TaskInfo extends SupportInfo {
	public static final String TASK_INFO_TAG = "TaskInfo";
	private static final long serialVersionUID = -603396178574034725L;
	
	public TaskInfo() {
		super();
	}
	
	public TaskInfo(String id, String name, String description, String type, boolean exists) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.type = type;
		this.exists = exists;
	}

	/* (non-Javadoc)
	 * @see zalmerio.support.SupportInfo#getAsXml(org.w3c.dom.Document)
	 */
	public Element getAsXml(Document doc) {
		Element elem = doc.createElement(TASK_INFO_TAG);
		if (id != null) {
			elem.setAttribute("id", id);
		}
		if (name != null) {
			elem.setAttribute("name", name);
		}
		if (exists) {
			if (description != null) {
				elem.setAttribute("description", description);
			}
			// A null type becomes "NA" here, whereas toString prints it as "null".
			elem.setAttribute("type", type != null ? type : "NA");
		}
		else {
			elem.setAttribute("exists", "false");
		}
		return elem;
	}
	
	/**
	 * Name and type are printed as they are, so a null shows as "null" rather than the "NA" that
	 * SchedulerInfo.toString uses.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("id: " + id + ", name: " + name);
		if (exists) {
			sb.append(", desc: " + (this.description != null ? this.description : "NA"));
			sb.append(", type: " + this.type);
		}
		else {
			sb.append(" DOES NOT EXIST");
		}
		return sb.toString();
	}
	public String getTagName() {
		return TASK_INFO_TAG;
	}

}
