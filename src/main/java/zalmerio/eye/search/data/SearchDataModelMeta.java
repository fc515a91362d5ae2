/*
 * Holds the ordered column list of a result, a lower-cased name-to-index map, an optional key
 * column and a map of extra settings whose keys ignore case. setColumns rebuilds the name map, so
 * columns must be replaced through it rather than by changing the array returned by getColumns.
 * Lookups by SearchDataMetaQuery resolve the query's column name through that map. updateColumns
 * lets computation columns rename the columns they match and keeps the map in step.
 */
package zalmerio.eye.search.data;

import java.io.Serializable;
import java.util.HashMap;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;

public class SearchDataModelMeta implements Serializable {
	private static final long serialVersionUID = 8522921840964037715L;

	protected SearchDataMetaColumnInfo[] columns = null;
	protected HashMap namesToIndexes = new HashMap();	
	protected SearchDataMetaColumnInfo keyColumn = null;
	protected HashMap extraInfo = new HashMap();
	
	/*
	 * True - add link column
	 */
	protected boolean includeLinkColumn = false;
	
	public int getColumnsCount() {
		return columns == null ? 0 : columns.length;
	}

	public SearchDataMetaColumnInfo getColumnInfoAt(int index) {
		if (columns != null && index >= 0 && index < columns.length) 
			return columns[index];		
		return null;
	}
	
	public SearchDataMetaColumnInfo[] getColumns() {
		return columns;
	}
	/**
	 * On duplicates that differ only by case, the later column wins: "Host" at 0 and "host" at 1
	 * leave "host" mapped to 1.
	 */
	public void setColumns(SearchDataMetaColumnInfo[] columns) {
		this.columns = columns;
		namesToIndexes.clear();
		if (columns != null) {
			for (int i = 0; i < columns.length; i++) {
				SearchDataMetaColumnInfo searchDataMetaColumnInfo = columns[i];
				namesToIndexes.put(searchDataMetaColumnInfo.getColumnName().toLowerCase(), new Integer(i));
			}
		}
	}
	
	
	/**
	 * Each computation column is matched by its query's column name. A match is handed to
	 * updateSearchMetaColumn, which may rename it; the old lower-cased key is then removed and the
	 * new one added for the same index. Unmatched entries are skipped.
	 */
	public void updateColumns(SearchComputationColumnInfo[] columns) {
		if (columns != null) {
			for (int i = 0; i < columns.length; i++) {
				SearchComputationColumnInfo searchComputationColumnInfo = columns[i];
				int index = getColumnIndexByMeta(searchComputationColumnInfo.getMetaQuery());
				if (index >= 0) {
					SearchDataMetaColumnInfo colInfo = getColumnInfoAt(index);
					String oldName = colInfo.getColumnName();
					searchComputationColumnInfo.updateSearchMetaColumn(colInfo);
					namesToIndexes.remove(oldName == null ? null : oldName.toLowerCase());
					namesToIndexes.put(colInfo.getColumnName().toLowerCase(), new Integer(index));
				}
			}
		}
	}

	public SearchDataMetaColumnInfo getColumnInfoByMeta(SearchDataMetaQuery metaQuery) {
		int index = getColumnIndexByMeta(metaQuery);
		return index == -1 ? null : columns[index];
	}
	
	/**
	 * Ignores case, so a query for "HOST" finds a column named "host". Returns -1 for a null
	 * query, a null name or an unknown name.
	 */
	public int getColumnIndexByMeta(SearchDataMetaQuery metaQuery) {
		if (metaQuery == null || metaQuery.getColumnName() == null) return -1;
		Integer index = (Integer) namesToIndexes.get(metaQuery.getColumnName().toLowerCase());
		return index == null ? -1 : index.intValue();	
	}
	
	public SearchDataMetaColumnInfo getKeyColumn() {
		return keyColumn;
	}
	public void setKeyColumn(SearchDataMetaColumnInfo keyColumn) {
		this.keyColumn = keyColumn;
	}
	public HashMap getExtraInfoMap() {
		return extraInfo;
	}
	public void setExtraInfoMap(HashMap extraInfo) {
		this.extraInfo = extraInfo;		
	}
	/**
	 * Keys are lower-cased on both put and get, so "Mode" and "mode" refer to one entry. The map
	 * is recreated if it was set to null.
	 */
	public void addExtraInfo(String key, Object value) {
		if (extraInfo == null) {
			extraInfo = new HashMap();
		}
		extraInfo.put(key.toLowerCase(), value);
	}
	public Object getExtraInfoValue(String key) {
		return extraInfo == null ? null : extraInfo.get(key.toLowerCase());		
	}
	public boolean isIncludeLinkColumn() {
		return includeLinkColumn;
	}
	public void setIncludeLinkColumn(boolean includeLinkColumn) {
		this.includeLinkColumn = includeLinkColumn;
	}	
}
