/*
 * A serializable record pairing a log id with the end references of the index blocks it searched;
 * the fields are set by callers and returned as stored.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.Serializable;

import zalmerio.eye.data.source.DataReference;

/**
 * What a search of one log covered: the log id and the last references (per index block) the
 * index held when it was searched, from which later records are read without the index.
 */
public class LogSearchInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String id;

	/**
	 * Null until setEndRefs is called; the array is kept as given, not copied.
	 */
	protected DataReference[] endRefs;

	public LogSearchInfo(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public DataReference[] getEndRefs() {
		return endRefs;
	}

	public void setEndRefs(DataReference[] endRefs) {
		this.endRefs = endRefs;
	}
}
