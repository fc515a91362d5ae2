/*
 * A serializable holder of one type's entry list and the time the entries were collected. The list
 * starts empty, not null, but the setter may replace it with any list, null included.
 */
package zalmerio.eye.search;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The auto-complete entries of one type (logs, folders, saved searches, ...) and when they were
 * collected.
 */
public class AutoCompleteCacheObject implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String type;

	/**
	 * Raw list; its entries must be serializable for the object to serialize.
	 */
	protected List autoCompleteList = new ArrayList();

	/**
	 * 0 until set.
	 */
	protected long lastUpdated;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List getAutoCompleteList() {
		return autoCompleteList;
	}

	public void setAutoCompleteList(List autoCompleteList) {
		this.autoCompleteList = autoCompleteList;
	}

	public long getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(long lastUpdated) {
		this.lastUpdated = lastUpdated;
	}
}
