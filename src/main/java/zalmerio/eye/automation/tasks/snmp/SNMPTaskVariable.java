package zalmerio.eye.automation.tasks.snmp;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;

/**
 * One variable binding of a trap. type is one of SNMPTask's VARIABLE_* constants. How message is
 * used depends on the type: it may be literal text, a task data placeholder or a date pattern.
 */
public class SNMPTaskVariable implements XmlCofingFile {


	//public constants of an SNMPTaskVariable
	public static final String SNMP_TASK_VARIABLE_TAG = "SNMPTaskVariable";

	//constants of an SNMPTaskVariable attribute	
	public static final String ATT_TYPE = "type";
	public static final String ATT_OID = "oid";
	public static final String ATT_NAME = "name";
	public static final String ATT_DESCRIPTION = "description";
	public static final String ATT_MESSAGE = "message";

	
	private String type;
	private String oid;
	private String name;
	private String description;
	private String message;
	
	public void setConfiguration(Element elem) {
		// A null element leaves every field unchanged.
		if (elem == null) {
			return;
		}
		setType(elem.getAttribute(ATT_TYPE));
		setOid(elem.getAttribute(ATT_OID));
		setName(elem.getAttribute(ATT_NAME));
		setDescription(elem.getAttribute(ATT_DESCRIPTION));
		setMessage(elem.getAttribute(ATT_MESSAGE));
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(SNMP_TASK_VARIABLE_TAG);
		elem.setAttribute("classKey", "zalmerio.eye.automation.tasks.snmp.SNMPTaskVariable");
		// String.valueOf writes an unset type or OID as the text "null". On reload, that text
		// becomes the field's value.
		elem.setAttribute(ATT_TYPE, String.valueOf(getType()));
		elem.setAttribute(ATT_OID, String.valueOf(getOid()));
		elem.setAttribute(ATT_NAME, getName());
		elem.setAttribute(ATT_DESCRIPTION, getDescription());
		elem.setAttribute(ATT_MESSAGE, getMessage());
		return elem;
	}


	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}


	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}


	/**
	 * @return the oid
	 */
	public String getOid() {
		return oid;
	}


	/**
	 * @param oid the oid to set
	 */
	public void setOid(String oid) {
		this.oid = oid;
	}


	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}


	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}


	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}


	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}


	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}


	/**
	 * @param message the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	
}
