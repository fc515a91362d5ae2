/*
 * Reads and writes the type, name and desc attributes of one KnowledgeInfo element.
 * setConfiguration replaces all three fields through the setters and turns a missing attribute
 * into an empty string. getConfiguration always writes all three on a new element, empty or not,
 * so every element has the same attributes.
 */
package zalmerio.eye.knowledge;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * The &lt;KnowledgeInfo type=".." name=".." desc=".."/&gt; element of an adapter factory.
 */
public class KnowledgeAdapterInfo extends Configurator {

	public static final String KNOWLEDGE_INFO_ELE = "KnowledgeInfo";
	public static final String TYPE_ATT = "type";
	public static final String NAME_ATT = "name";
	public static final String DESC_ATT = "desc";

	protected String type = "";
	protected String name = "";
	protected String desc = "";

	public String getTagName() {
		return KNOWLEDGE_INFO_ELE;
	}

	public void setConfiguration(Element elem) {
		setType(XMLUtil.getAttribute(elem, TYPE_ATT, ""));
		setName(XMLUtil.getAttribute(elem, NAME_ATT, ""));
		setDesc(XMLUtil.getAttribute(elem, DESC_ATT, ""));
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(KNOWLEDGE_INFO_ELE);
		elem.setAttribute(TYPE_ATT, type);
		elem.setAttribute(NAME_ATT, name);
		elem.setAttribute(DESC_ATT, desc);
		return elem;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
}
