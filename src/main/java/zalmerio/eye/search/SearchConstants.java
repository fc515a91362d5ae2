/*
 * Gathers the string keys shared by the search code: data model and complex operation type names,
 * result and column names, ext-data keys and column format names. A regex finds column references
 * in text, and two helpers build the dotted keys such references use.
 */
package zalmerio.eye.search;

import java.util.regex.Pattern;

public class SearchConstants {

	public static final String DEF_ENCODING = "UTF-8";
	
	public static final String DATA_MODEL_RECORDS_TYPE = "records";
	public static final String DATA_MODEL_TABLE_TYPE = "table";
	public static final String DATA_MODEL_OVER_TIME_TYPE = "overTime";
	
	public static final String FUNCTION_COMPLEX_OPERATION_TYPE = "function";
	public static final String GROUP_BY_COMPLEX_OPERATION_TYPE = "groupBy";
	public static final String AS_COMPLEX_OPERATION_TYPE = "as";
	/**
	 * Same value as DATA_MODEL_OVER_TIME_TYPE, so a plain string comparison cannot tell the two
	 * apart.
	 */
	public static final String OVER_TIME_COMPLEX_OPERATION_TYPE = "overTime";
	public static final String SHOW_COMPLEX_OPERATION_TYPE = "show";
	public static final String SHOW_ONLY_COMPLEX_OPERATION_TYPE = "showOnly";
	public static final String FORMAT_COMPLEX_OPERATION_TYPE = "format";
	public static final String SORT_BY_COMPLEX_OPERATION_TYPE = "sortBy";
	public static final String LIMIT_COMPLEX_OPERATION_TYPE = "limit";
	
	public static final String SEARCH_SUMMARY_RESULT_NAME = "searchSummary";
	public static final String SEARCH_EVENTS_RESULT_NAME = "searchEvents";
	
	public static final String SEARCH_INDEX_HOST_COLUMN_NAME = "Host";
	public static final String SEARCH_INDEX_APPS_COLUMN_NAME = "Apps";
	public static final String SEARCH_INDEX_LOG_COLUMN_NAME = "Log";
	public static final String SEARCH_INDEX_LOG_ID_COLUMN_NAME = "Log ID";
	public static final String SEARCH_INDEX_TOTAL_COLUMN_NAME = "Total";
	
	public static final String SEARCH_OVER_TIME_AUTO_NAME = "auto";
	
	public static final String SEARCH_ORDER_ASC_NAME = "asc";
	public static final String SEARCH_ORDER_DESC_NAME = "desc";
	
	public static final String SEARCH_VIEW_COLUMN_DISPLAY_NAME = "name";
	public static final String SEARCH_VIEW_COLUMN_TYPE_NAME = "type";
	public static final String SEARCH_VIEW_COLUMN_FORMAT_NAME = "format";
	
	public static final String SEARCH_VIEW_COLUMN_KEY_SEPARATOR = ":";
	public static final String SEARCH_VIEW_COLUMN_VALUES_SEPARATOR = ";";
	
	public static final String EXT_DATA = "ext";
	/**
	 * These ext-data names carry the same strings as the matching SEARCH_INDEX column names above.
	 */
	public static final String EXT_DATA_HOST = "Host";
	public static final String EXT_DATA_APPS = "Apps";
	public static final String EXT_DATA_LOG = "Log";
	public static final String EXT_DATA_LOG_ID = "Log ID";
	public static final String EXT_DATA_FILTERS = "Filters";
	public static final String EXT_DATA_START_TIME = "StartTime";
	public static final String EXT_DATA_END_TIME = "EndTime";
	public static final String EXT_DATA_TIME = "Time";
	public static final String EXT_DATA_EVENTS_COUNT = "EventsCount";
	
	public static final String SIMPLE_COLUMN_FORMAT = "simple";
	public static final String NUMBER_COLUMN_FORMAT = "number";
	public static final String EXPRESSION_COLUMN_FORMAT = "expression";
	public static final String REGEXP_COLUMN_FORMAT = "regexp";
	public static final String TIME_COLUMN_FORMAT = "time";
	public static final String DATE_COLUMN_FORMAT = "date";
	public static final String UNIT_COLUMN_FORMAT = "unit";
	public static final String BYTES_COLUMN_FORMAT = "bytes";	
	public static final String VOLUME_COLUMN_FORMAT = "volume";	
	
	/**
	 * Matches a run of characters containing "column." followed by at least one more character,
	 * where no character is whitespace, a parenthesis, a comma, a double quote or a semicolon. In
	 * "sum(searchSummary.column.Total)" it captures "searchSummary.column.Total".
	 */
	public static final Pattern VARIABLES_COLUMNS_PATTERN = Pattern.compile("([^\\s\\(\\)\\,\\\";]*column\\.[^\\s\\(\\)\\,\\\";]+)");
	
	/**
	 * Example: "Host" gives "ext.Host".
	 */
	public static String getExtDataKey(String type) {
		 return SearchConstants.EXT_DATA + "." + type;
	}
	
	/**
	 * Example: "Total" gives "searchSummary.column.Total", a form that VARIABLES_COLUMNS_PATTERN
	 * matches.
	 */
	public static String getSearchSummaryColumn(String columnName) {
		return SearchConstants.SEARCH_SUMMARY_RESULT_NAME + ".column." + columnName;
	}
}
