/*
 * Describes one result column: its name, a "string" or "number" type, an optional display format,
 * a width, a function-column flag and two query descriptors. A column is built from a
 * name/type/format triple or from a mask column through convertMaskColumn, and createGridColumn
 * turns it into a grid column. getMetaQuery lazily builds a query keyed by the column name, which
 * SearchDataModelEvent and SearchDataModelMeta use to look up values and indexes by name.
 */
package zalmerio.eye.search.data;

import java.io.Serializable;

import org.apache.log4j.Logger;

import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.NumberMask;
import zalmerio.eye.search.data.format.SearchDataFormat;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridTableHelper;

public class SearchDataMetaColumnInfo implements Serializable {	
	protected static final Logger log = Logger.getLogger(SearchDataMetaColumnInfo.class);
	
	private static final long serialVersionUID = 8057434620395419601L;	
	
	public static final String STRING_COLUMN_TYPE = "string";
	public static final String NUMBER_COLUMN_TYPE = "number"; 
	
	protected String columnName = "";
	protected String columnType = STRING_COLUMN_TYPE;
	protected SearchDataFormat columnFormat = null;
	/**
	 * Defaults to true, and SearchDataModelEvent.getEventKey skips function columns, so only
	 * columns set to false contribute to an event key.
	 */
	protected boolean isFunctionColumn = true;
	/**
	 * -1 means no width was set, and it is passed to the grid column unchanged.
	 */
	protected int columnWidth = -1;
	protected SearchDataMetaQuery metaQuery = null;
	protected SearchDataMetaQuery sourceMetaQuery = null;
	
	public SearchDataMetaColumnInfo() {}
	public SearchDataMetaColumnInfo(String columnName, String columnType, String columnFormat) {
		this.columnName = columnName;
		this.columnType = columnType;
		// A null or empty format string leaves columnFormat null. A format that fails to parse is
		// logged and also leaves it null, so construction never fails on a bad format.
		if (columnFormat!= null && columnFormat.length() > 0) {
			try {
				this.columnFormat = SearchDataFormat.createSearchDataFormat(columnFormat);
			} catch (Exception e) {
				log.error("Failed to create column format "+columnFormat, e);
			}
		}
	}
	public SearchDataMetaColumnInfo(String columnName, String columnType, SearchDataFormat columnFormat) {
		this.columnName = columnName;
		this.columnType = columnType;
		this.columnFormat = columnFormat;
	}
	
	public String getColumnName() {
		return columnName;
	}
	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}
	public String getColumnType() {
		return columnType;
	}
	public void setColumnType(String columnType) {
		this.columnType = columnType;
	}
	public SearchDataFormat getColumnFormat() {
		return columnFormat;
	}
	public void setColumnFormat(SearchDataFormat columnFormat) {
		this.columnFormat = columnFormat;
	}
	
	/**
	 * Only the name and type come from the mask column: a NumberMask gives "number" and any other
	 * mask gives "string". Width and flags keep their defaults and the format stays null; a null
	 * mask gives null.
	 */
	public static SearchDataMetaColumnInfo convertMaskColumn(MaskColumn col) {
		if (col == null) return null;
		
		SearchDataMetaColumnInfo result = new SearchDataMetaColumnInfo();
		result.setColumnName(col.getName());
		result.setColumnType(STRING_COLUMN_TYPE);
		if (col instanceof NumberMask) { 
			result.setColumnType(NUMBER_COLUMN_TYPE);
		}
		result.setColumnFormat(null);
		return result;
	}
	
	public GridColumn createGridColumn() {
		// grid column type: 1 - string, 2 - number
		int type = 1;
		// Any type other than "number", including an unknown string, maps to the string grid type.
		if (columnType.equals(NUMBER_COLUMN_TYPE)) type = 2;
		
		return GridTableHelper.createGridColumn(type, getColumnName(), getColumnWidth());
	}
	/**
	 * Built on the first call and cached, so the query keeps the name the column had at that
	 * moment. A later setColumnName does not change it.
	 */
	public SearchDataMetaQuery getMetaQuery() {
		if (metaQuery == null)	{
			metaQuery = new SearchDataMetaQuery();
			metaQuery.setColumnName(getColumnName());
		}
		return metaQuery;
	}
	public boolean isFunctionColumn() {
		return isFunctionColumn;
	}
	public void setFunctionColumn(boolean isFunctionColumn) {
		this.isFunctionColumn = isFunctionColumn;
	}
	public int getColumnWidth() {
		return columnWidth;
	}
	public void setColumnWidth(int columnWidth) {
		this.columnWidth = columnWidth;
	}
	public SearchDataMetaQuery getSourceMetaQuery() {
		return sourceMetaQuery;
	}
	public void setSourceMetaQuery(SearchDataMetaQuery sourceMetaQuery) {
		this.sourceMetaQuery = sourceMetaQuery;
	}	
}
