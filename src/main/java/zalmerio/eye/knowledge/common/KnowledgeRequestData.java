/*
 * Mutable holder for one record: origData keeps the record as received, and parsedData keeps its
 * column values. Either may stay null when unset.
 */
package zalmerio.eye.knowledge.common;

/**
 * One record of a knowledge request: its original text and/or its parsed column values.
 */
public class KnowledgeRequestData {

	protected Object origData;

	protected Object[] parsedData;

	public Object getOrigData() {
		return origData;
	}

	public void setOrigData(Object origData) {
		this.origData = origData;
	}

	public Object[] getParsedData() {
		return parsedData;
	}

	public void setParsedData(Object[] parsedData) {
		this.parsedData = parsedData;
	}
}
