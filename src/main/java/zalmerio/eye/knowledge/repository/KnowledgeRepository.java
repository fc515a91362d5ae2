/*
 * Holds one repository read from a Repository XML element: its identity attributes, an optional
 * subject list and its RepositoryResult children. setConfiguration reads that layout, and
 * getConfiguration writes it back. getRepositoryResult looks up a lower-cased result key locally
 * first. On a miss it follows the ';'-separated refKey list through the engine's shared
 * KnowledgeRepositories. When this repository has subjects, it hands back a clone carrying them
 * instead of the stored result.
 */
package zalmerio.eye.knowledge.repository;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.knowledge.KnowledgeEngine;
import zalmerio.eye.util.XMLUtil;

public class KnowledgeRepository implements Serializable {
	static final long serialVersionUID = 7356748057774796364L;

	/**
	 * Splits refKey into the repository or group names to fall back on; it is compiled once per
	 * instance.
	 */
	protected Pattern refKeyPattern = Pattern.compile(";");

	public static final String REP_ELE = "Repository";

	public static final String KEY_ATT = "key";

	public static final String GROUP_ATT = "group";

	public static final String NAME_ATT = "name";

	public static final String DESC_ATT = "desc";

	public static final String REF_KEY_ATT = "refKey";

	public static final String SUBJECTS_ATT = "subjects";

	/**
	 * String.split treats this as a regex; ';' matches itself literally.
	 */
	protected String keySep = ";";

	protected String key = "";

	protected String group = "";

	protected String name = "";

	protected String desc = "";

	protected String refKey = "";

	/**
	 * Maps each lower-cased key of a result to that result, so one result can appear under several
	 * keys.
	 */
	protected HashMap repository = new HashMap();

	/**
	 * Keeps every result in insertion order for writing configuration, even those whose keys were
	 * later taken over in the map.
	 */
	protected List results = new ArrayList();

	/**
	 * Null means no subjects attribute was given, and results are then returned as stored.
	 */
	protected String[] subjects;

	public void setConfiguration(Element elem) {
		setKey(XMLUtil.getAttribute(elem, KEY_ATT, ""));
		setName(XMLUtil.getAttribute(elem, NAME_ATT, ""));
		setDesc(XMLUtil.getAttribute(elem, DESC_ATT, ""));
		setRefKey(XMLUtil.getAttribute(elem, REF_KEY_ATT, ""));
		setGroup(XMLUtil.getAttribute(elem, GROUP_ATT, ""));

		setResultConfiguration(elem);

		// The null default separates a missing attribute from a present one. Values are not
		// trimmed: "a, b" gives "a" and " b".
		String subjectsStr = XMLUtil.getAttribute(elem, SUBJECTS_ATT, null);
		if (subjectsStr != null)
			this.setSubjects(subjectsStr.split(","));
	}

	protected void setResultConfiguration(Element elem) {
		// Results are added in the order the list returns the elements.
		List list = XMLUtil.getChildsElementsByTagName(elem, "RepositoryResult");
		RepositoryResult result;
		Element e;

		for (int i = 0; i < list.size(); i++) {
			e = (Element) list.get(i);
			result = new RepositoryResult();
			result.setConfiguration(e);
			this.addReposityResult(result);
		}
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(REP_ELE);
		elem.setAttribute(KEY_ATT, getKey());
		elem.setAttribute(NAME_ATT, getName());
		elem.setAttribute(DESC_ATT, getDesc());
		elem.setAttribute(REF_KEY_ATT, getRefKey());
		elem.setAttribute(GROUP_ATT, getGroup());

		updateConfiguration(doc, elem);

		// Joins subjects with commas, the inverse of the split in setConfiguration. A subject that
		// itself contains a comma would read back as two subjects.
		if (this.subjects != null) {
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

	protected void updateConfiguration(Document doc, Element elem) {
		Element e;
		RepositoryResult result;
		for (int i = 0; i < results.size(); i++) {
			result = (RepositoryResult) results.get(i);
			// A result whose configuration comes back null is left out of the output.
			if ((e = result.getConfiguration(doc)) != null)
				elem.appendChild(e);
		}
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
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

	public HashMap getRepository() {
		return repository;
	}

	public void setRepository(HashMap repository) {
		this.repository = repository;
	}

	/**
	 * Example: key "Select;FROM" maps both "select" and "from" to this result. A later result
	 * using "from" takes over that lookup, but both results stay in results.
	 */
	public void addReposityResult(RepositoryResult result) {
		String[] keys = result.key.split(keySep);

		for (int i = 0; i < keys.length; i++) {
			repository.put(keys[i].toLowerCase(), result);
		}

		results.add(result);
	}

	/**
	 * key must already be lower case to match a local entry, since stored keys were lower-cased.
	 */
	public RepositoryResult getRepositoryResult(String key) {
		RepositoryResult result = (RepositoryResult) repository.get(key);
		if (result == null && (refKey != null && refKey.length() > 0)) {
			String[] keys = this.refKeyPattern.split(refKey);
			// Each refKey entry is tried in order as a repository or group name through the shared
			// repositories, and the first hit wins. Example: with refKey "base;common", "base" is
			// tried before "common". The referenced repository applies its own refKey and subjects
			// on the way.
			KnowledgeRepositories reps = KnowledgeEngine.getInstance().getRepositories();

			for (int i = 0; i < keys.length; i++) {
				result = reps.getRepositoryResult(keys[i], key);
				if (result != null)
					break;
			}
		}

		if (result != null && this.subjects != null) {
			try {
				// Cloning keeps this repository's subjects off the result object that another
				// repository holds. If clone throws, the uncloned result is returned without these
				// subjects.
				result = (RepositoryResult) result.clone();
				result.setSubjects(subjects);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	public String getRefKey() {
		return refKey;
	}

	public void setRefKey(String refKey) {
		this.refKey = refKey;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String[] getSubjects() {
		return subjects;
	}

	public void setSubjects(String[] subjects) {
		this.subjects = subjects;
	}

}
