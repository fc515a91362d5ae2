/*
 * Known repository item whose attributes map one-to-one onto an XML element. When an attribute is
 * absent, strings default to "" and the two levels default to -1. setConfiguration fills the item
 * from an element, getConfiguration writes it back, and createKnowledgeResult copies it into a new
 * KnowledgeResult. The comma-separated subjects attribute becomes an array on input and is joined
 * again on output.
 */
package zalmerio.eye.knowledge.repository;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.knowledge.common.KnowledgeResult;
import zalmerio.eye.util.XMLUtil;

/**
 * One known item of a repository:
 * &lt;RepositoryResult key="a;b" name=".." desc=".." type=".." riskLevel="3" confidenceLevel="80"
 * knowledgeRef=".." subjects="x,y"/&gt;. The key holds ";"-separated keys that all lead here.
 */
public class RepositoryResult implements Cloneable {

	protected static final Logger log = Logger.getLogger(RepositoryResult.class);

	public static final String REPOSITORY_RESULT_ELE = "RepositoryResult";
	public static final String KEY_ATT = "key";
	public static final String NAME_ATT = "name";
	public static final String DESC_ATT = "desc";
	public static final String TYPE_ATT = "type";
	public static final String RISK_LEVEL_ATT = "riskLevel";
	public static final String CONFIDENCE_LEVEL_ATT = "confidenceLevel";
	public static final String KNOWLEDGE_REF_ATT = "knowledgeRef";
	public static final String SUBJECTS_ATT = "subjects";

	protected String key = "";

	protected String name = "";

	protected String desc = "";

	protected String type = "";

	/**
	 * -1 is the value an absent attribute yields, both here and in setConfiguration.
	 */
	protected int riskLevel = -1;

	protected int confidenceLevel = -1;

	protected String knowledgeRef = "";

	/**
	 * Stays null until set; a null array writes no subjects attribute.
	 */
	protected String[] subjects;

	public void setConfiguration(Element elem) {
		key = XMLUtil.getAttribute(elem, KEY_ATT, "");
		name = XMLUtil.getAttribute(elem, NAME_ATT, "");
		desc = XMLUtil.getAttribute(elem, DESC_ATT, "");
		type = XMLUtil.getAttribute(elem, TYPE_ATT, "");
		riskLevel = XMLUtil.getAttribute(elem, RISK_LEVEL_ATT, -1);
		confidenceLevel = XMLUtil.getAttribute(elem, CONFIDENCE_LEVEL_ATT, -1);
		knowledgeRef = XMLUtil.getAttribute(elem, KNOWLEDGE_REF_ATT, "");
		String subjectsStr = XMLUtil.getAttribute(elem, SUBJECTS_ATT, null);
		// A missing or empty attribute leaves subjects as it was instead of clearing it. "x,y"
		// splits into {"x","y"}. String.split drops trailing empty pieces, so "x,," gives {"x"}.
		if (subjectsStr != null && subjectsStr.length() > 0)
			subjects = subjectsStr.split(",");
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(REPOSITORY_RESULT_ELE);
		// Strings and levels are always written, so default values come back as "" and "-1".
		elem.setAttribute(KEY_ATT, key);
		elem.setAttribute(NAME_ATT, name);
		elem.setAttribute(DESC_ATT, desc);
		elem.setAttribute(TYPE_ATT, type);
		elem.setAttribute(RISK_LEVEL_ATT, String.valueOf(riskLevel));
		elem.setAttribute(CONFIDENCE_LEVEL_ATT, String.valueOf(confidenceLevel));
		elem.setAttribute(KNOWLEDGE_REF_ATT, knowledgeRef);
		if (subjects != null) {
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < subjects.length; i++) {
				if (i > 0)
					buffer.append(",");
				buffer.append(subjects[i]);
			}
			elem.setAttribute(SUBJECTS_ATT, buffer.toString());
		}
		return elem;
	}

	/**
	 * @return a new knowledge result describing this item
	 */
	public KnowledgeResult createKnowledgeResult() {
		KnowledgeResult result = new KnowledgeResult();
		result.setKey(key);
		result.setName(name);
		result.setDescription(desc);
		// Type and knowledge reference are set only when non-empty, so an empty value leaves
		// whatever KnowledgeResult starts with.
		if (type != null && type.length() > 0)
			result.setType(type);
		result.setRiskLevel(riskLevel);
		result.setConfidenceLevel(confidenceLevel);
		if (knowledgeRef != null && knowledgeRef.length() > 0)
			result.setKnowledgeRef(knowledgeRef);
		// The result gets its own copy of subjects, so changing one array does not change the
		// other.
		if (subjects != null)
			result.setSubjects(subjects.clone());
		return result;
	}

	public Object clone() throws CloneNotSupportedException {
		// Object.clone is shallow, so the copy shares the subjects array with this item.
		return super.clone();
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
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

	public String[] getSubjects() {
		return subjects;
	}

	public void setSubjects(String[] subjects) {
		this.subjects = subjects;
	}
}
