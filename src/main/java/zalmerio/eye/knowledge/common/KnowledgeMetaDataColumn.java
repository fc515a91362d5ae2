/*
 * Serializable holder of one column's name and type. Both start null and change only through the
 * setters, which do not check their values.
 */
package zalmerio.eye.knowledge.common;

import java.io.Serializable;

/**
 * Name and knowledge type ("text", "date", ...) of one column of the requested records.
 */
public class KnowledgeMetaDataColumn implements Serializable {

	static final long serialVersionUID = 1L;

	protected String name;

	protected String type;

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
