/*
 * Base for one event of a search result: it holds the shared column metadata, start, end and own
 * times, and an events count, with -1 marking an unset time. getDataBySimpleMeta returns null
 * here; a subclass that overrides it supplies the values that getDataByMeta and getEventKey read
 * through column queries. getExtEventData exposes the times and count under keys that carry the
 * "ext." prefix.
 */
package zalmerio.eye.search.data;

import java.io.Serializable;

import zalmerio.eye.site.ui.grid.types.GridValueWrapper;

public class SearchDataModelEvent implements Serializable {	
	private static final long serialVersionUID = 4196298657600577477L;
	protected static final String START_EXT_KEY = "ext.";	
	
	protected SearchDataModelMeta meta = null;
	protected long startTime = -1;	
	protected long endTime = -1;
	protected long time = -1;
	protected int eventsCount = 0;
	protected GridValueWrapper linkWrapper;

	public Object getDataByMeta(SearchDataMetaQuery metaQuery) {
		return getDataByMeta(metaQuery, true);
	}

	/**
	 * The primary query wins if it yields a non-null value. Otherwise, when includeOr is true,
	 * each alternative is tried in array order and the first non-null value is returned. A null
	 * query or no match gives null.
	 */
	public Object getDataByMeta(SearchDataMetaQuery metaQuery, boolean includeOr) {
		if (metaQuery == null) return null;
		Object result = getDataBySimpleMeta(metaQuery);
		if (result != null) {
			return result;
		}
		if (!includeOr) {
			return result;
		}
		SearchDataMetaQuery[] orMetaQueries = metaQuery.getOrMetaQueries();
		for (int i = 0; orMetaQueries != null && i < orMetaQueries.length; i++) {
			SearchDataMetaQuery orMetaQuery = orMetaQueries[i];
			result = getDataBySimpleMeta(orMetaQuery);
			if (result != null) {
				return result;
			}
		}
		return result;
	}

	public Object getDataBySimpleMeta(SearchDataMetaQuery metaQuery) {	
		return null;
	}	
	
	/**
	 * Strips the "ext." prefix and matches the rest ignoring case, so "ext.endtime" returns the
	 * end time as a Long. Unset (-1) values, unknown keys and keys without the prefix give null.
	 * An events count of 0 is returned as 0, not null.
	 */
	protected Object getExtEventData(String key) {
		if (key == null) return null;
		if (!key.startsWith(START_EXT_KEY)) return null;
		String extKey = key.substring(START_EXT_KEY.length());
		if (extKey.equalsIgnoreCase("StartTime")) {
			return getStartTime() == -1 ? null : new Long(getStartTime());
		}		
		else if (extKey.equalsIgnoreCase("EndTime")) {
			return getEndTime() == -1 ? null : new Long(getEndTime());
		}
		else if (extKey.equalsIgnoreCase("Time")) {
			return getTime() == -1 ? null : new Long(getTime());
		}
		else if (extKey.equalsIgnoreCase("EventsCount")) {
			return getEventsCount() == -1 ? null : new Long(getEventsCount());
		}
		return null;
	}

	public SearchDataModelMeta getMeta() {
		return meta;
	}
	public void setMeta(SearchDataModelMeta meta) {
		this.meta = meta;
	}

	/**
	 * Falls back to startTime while time is -1, so an event with only a start time of 500 reports
	 * 500.
	 */
	public long getTime() {
		return time == -1 ? startTime : time;
	}
	public void setTime(long time) {
		this.time = time;
	}
	
	/**
	 * Joins the values of non-function columns with "_" in column order. A null value adds
	 * nothing, but it still gets a separator once the buffer is non-empty: values "a", null, "c"
	 * give "a__c", while null, "b" give "b". Returns null when a key column is set or when there
	 * are no columns.
	 */
	public String getEventKey() {
		SearchDataMetaColumnInfo col = meta.getKeyColumn();
		if (col == null) {
			SearchDataMetaColumnInfo[] cols = meta.getColumns();
			if (cols == null) return null;
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < cols.length; i++) {
				SearchDataMetaColumnInfo searchDataMetaColumnInfo = cols[i];
				if (searchDataMetaColumnInfo.isFunctionColumn()) continue;
				
				SearchDataMetaQuery metaQuery = searchDataMetaColumnInfo.getMetaQuery();
				Object obj = getDataBySimpleMeta(metaQuery);
				if (buffer.length() > 0) {
					 buffer.append("_");
				}
				if (obj != null) {
				  buffer.append(obj);
				}		
			}
			return buffer.toString();
		}
		return null;
	}
	public long getStartTime() {
		return startTime;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	public long getEndTime() {
		return endTime;
	}
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	public int getEventsCount() {
		return eventsCount;
	}
	public void setEventsCount(int eventsCount) {
		this.eventsCount = eventsCount;
	}
	public GridValueWrapper getLinkWrapper() {
		return linkWrapper;
	}
	public void setLinkWrapper(GridValueWrapper linkWrapper) {
		this.linkWrapper = linkWrapper;
	}	
}
