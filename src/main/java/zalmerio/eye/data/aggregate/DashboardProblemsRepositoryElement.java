/*
 * Holds one customized dashboard problem and reads and writes it as a
 * DashboardProblemsRepositoryElement XML element. Each instance gets a generated uniqueId when it
 * is constructed. equals and hashCode use only type and id, so two elements with different
 * uniqueIds, terms or weights count as the same problem in sets and maps.
 */
package zalmerio.eye.data.aggregate;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * A problem kind of the dashboards whose severity was customized: the kind of problem (type,
 * e.g. "Filter" or "knowledge"), its id, the text it shows (term), its custom weight (-1 hides
 * it) and its default weight. Two elements are equal when they have the same type and id.
 */
public class DashboardProblemsRepositoryElement implements Serializable {
	private static final long serialVersionUID = -8009377564716003380L;

	public static final String ELEMENT_TAG = "DashboardProblemsRepositoryElement";

	/**
	 * This counter is shared by all instances and incremented under the class lock, so ids created
	 * in the same millisecond still differ.
	 */
	private static long counter = 0;

	protected String uniqueId;
	protected String id;
	protected String type;
	protected String term = "";
	protected double weight = -1;
	protected double defaultWeight = -1;

	public DashboardProblemsRepositoryElement() {
		uniqueId = createUniqueId();
	}

	protected static synchronized String createUniqueId() {
		// For example, the third id created is the current time in milliseconds followed by _3.
		return System.currentTimeMillis() + "_" + (++counter);
	}

	public void setConfiguration(Element elem) {
		// An element without a uniqueId keeps the one generated at construction; missing weights
		// read as -1, a missing term as empty, and a missing id or type as null.
		setUniqueId(XMLUtil.getAttribute(elem, "uniqueId", uniqueId));
		setId(XMLUtil.getAttribute(elem, "id", null));
		setType(XMLUtil.getAttribute(elem, "type", null));
		setTerm(XMLUtil.getAttribute(elem, "term", ""));
		setWeight(XMLUtil.getAttribute(elem, "weight", -1.0));
		setDefaultWeight(XMLUtil.getAttribute(elem, "defaultWeight", -1.0));
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(ELEMENT_TAG);
		elem.setAttribute("uniqueId", uniqueId);
		// id and type are written only when set, which reads back as null; term is always written,
		// with null stored as empty.
		if (id != null)
			elem.setAttribute("id", id);
		if (type != null)
			elem.setAttribute("type", type);
		elem.setAttribute("term", term == null ? "" : term);
		elem.setAttribute("weight", String.valueOf(weight));
		elem.setAttribute("defaultWeight", String.valueOf(defaultWeight));
		return elem;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof DashboardProblemsRepositoryElement))
			return false;
		DashboardProblemsRepositoryElement other = (DashboardProblemsRepositoryElement) obj;
		return same(type, other.type) && same(id, other.id);
	}

	private static boolean same(String s1, String s2) {
		return s1 == null ? s2 == null : s1.equals(s2);
	}

	public int hashCode() {
		// Consistent with equals: it combines only type and id, with a null counting as 0.
		return (type == null ? 0 : type.hashCode()) * 31 + (id == null ? 0 : id.hashCode());
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTerm() {
		return term;
	}

	public void setTerm(String term) {
		this.term = term;
	}

	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}

	public double getDefaultWeight() {
		return defaultWeight;
	}

	public void setDefaultWeight(double defaultWeight) {
		this.defaultWeight = defaultWeight;
	}
}
