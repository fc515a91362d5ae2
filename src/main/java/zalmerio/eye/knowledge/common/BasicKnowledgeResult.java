/*
 * Serializable base result that holds only a type string, which subclasses and callers set and
 * read through plain accessors.
 */
package zalmerio.eye.knowledge.common;

import java.io.Serializable;

/**
 * Base of all knowledge results: the knowledge type that produced it.
 */
public class BasicKnowledgeResult implements Serializable {

	static final long serialVersionUID = 1L;

	protected String type;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
