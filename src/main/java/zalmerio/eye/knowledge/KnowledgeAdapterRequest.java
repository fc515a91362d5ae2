/*
 * Serializable request part keyed by adapter type. The no-argument constructor leaves the type
 * null until setAdapterType is called.
 */
package zalmerio.eye.knowledge;

import java.io.Serializable;

/**
 * The part of a knowledge request addressed to one adapter type.
 */
public class KnowledgeAdapterRequest implements Serializable {

	static final long serialVersionUID = 1L;

	protected String adapterType;

	public KnowledgeAdapterRequest() {
	}

	public KnowledgeAdapterRequest(String adapterType) {
		this.adapterType = adapterType;
	}

	public String getAdapterType() {
		return adapterType;
	}

	public void setAdapterType(String adapterType) {
		this.adapterType = adapterType;
	}
}
