/*
 * Parses one column term of a search computation into its source parts and display settings, then
 * turns them into query and column metadata. parseColumnInfo cuts off a trailing "as ..." or "in X
 * format ..." clause and passes it to parseDisplayColumnInfo. It then strips surrounding quotes
 * and splits the rest on "|" into this object plus alternative columns, filling each one through
 * parseDefaultColumnInfo. The parsed fields later feed getMetaQuery, whose result is cached, and
 * createSearchMetaColumn or updateSearchMetaColumn. setDefaultParse only affects parsing when it
 * is called before parseColumnInfo.
 */
package zalmerio.eye.search.computation.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.eye.search.SearchConstants;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.format.SearchDataFormat;

public class SearchComputationColumnInfo implements Serializable {

	private static final long serialVersionUID = -872668185626581062L;

	/**
	 * Matches a display clause such as "as State"; group 1 starts at the display text.
	 */
	protected static final Pattern asPattern = Pattern.compile("\\s*as\\s+(.+)");
	
	/**
	 * Splits display text such as "State in X format Y" into the name "State" and the format spec
	 * "X format Y".
	 */
	protected static final Pattern formatPattern = Pattern.compile("(.*)\\s+in\\s+(\\S+\\s+format.*)");
	
	/**
	 * Matches a display clause that is only a format spec with no name, such as "in X format Y".
	 */
	protected static final Pattern startFormatPattern = Pattern.compile("in\\s+(\\S+\\s+format.*)");
	
	/**
	 * Group 1 is greedy and ends at the last non-space before the last " as ", so "a as b as c"
	 * splits into "a as b" and " as c".
	 */
	protected static final Pattern fullAsPattern = Pattern.compile("(.+\\S)\\s+as\\s+.+");
	
	/**
	 * Tried only when fullAsPattern does not match, so a term with both clauses is split at its
	 * "as" clause.
	 */
	protected static final Pattern fullFormatPattern = Pattern.compile("(.+\\S)\\s+in\\s+(\\S+)\\s+format(.*)");
	
	protected static final Logger log =
			Logger.getLogger(SearchComputationColumnInfo.class);
	
	/**
	 * Lowercase terms naming a built-in value rather than a column; they are checked before any
	 * other parsing.
	 */
	protected static final Set predefinedSet = new HashSet();
	
	/**
	 * Maps each accepted external key, including aliases such as the ones built from "server" or
	 * "app", to the canonical lowercased key; lookups use the whole lowercased term.
	 */
	protected static final HashMap extMap = new HashMap();
	
	static
	{
		predefinedSet.add("logname");
		predefinedSet.add("hostname");
		predefinedSet.add("appname");
		
		extMap.put(SearchConstants.getExtDataKey("Log").toLowerCase(), SearchConstants.getExtDataKey("Log").toLowerCase());
		extMap.put(SearchConstants.getExtDataKey("log name"), SearchConstants.getExtDataKey("Log").toLowerCase());
		extMap.put(SearchConstants.getExtDataKey("Log ID").toLowerCase(), SearchConstants.getExtDataKey("Log ID").toLowerCase());
		
		extMap.put(SearchConstants.getExtDataKey("Host").toLowerCase(), SearchConstants.getExtDataKey("Host").toLowerCase());
		extMap.put(SearchConstants.getExtDataKey("server"), SearchConstants.getExtDataKey("Host").toLowerCase());
		
		extMap.put(SearchConstants.getExtDataKey("Apps").toLowerCase(), SearchConstants.getExtDataKey("Apps").toLowerCase());
		extMap.put(SearchConstants.getExtDataKey("app"), SearchConstants.getExtDataKey("Apps").toLowerCase());
		extMap.put(SearchConstants.getExtDataKey("application"), SearchConstants.getExtDataKey("Apps").toLowerCase());
		extMap.put(SearchConstants.getExtDataKey("applications"), SearchConstants.getExtDataKey("Apps").toLowerCase());
		
		extMap.put(SearchConstants.getExtDataKey("Filters").toLowerCase(), SearchConstants.getExtDataKey("Filters").toLowerCase());
		extMap.put(SearchConstants.getExtDataKey("filter").toLowerCase(), SearchConstants.getExtDataKey("Filters").toLowerCase());
		
		extMap.put(SearchConstants.getExtDataKey("EndTime").toLowerCase(), SearchConstants.getExtDataKey("EndTime").toLowerCase());
		extMap.put(SearchConstants.getExtDataKey("StartTime").toLowerCase(), SearchConstants.getExtDataKey("StartTime").toLowerCase());
		
		extMap.put(SearchConstants.getExtDataKey("EventsCount").toLowerCase(), SearchConstants.getExtDataKey("EventsCount").toLowerCase());
		
		extMap.put(SearchConstants.getExtDataKey("Time").toLowerCase(), SearchConstants.getExtDataKey("Time").toLowerCase());
		
	}
	
	/**
	 * The column part after the display clause is removed, still holding any surrounding quotes
	 * and "|" separators.
	 */
	protected String term = null;
	
	protected String lowerTerm = null;
	
	protected String columnName = null;
	
	protected String logName = null;
	
	protected String folderName = null;
	
	protected String hostName = null;
	
	protected String appName = null;
	
	protected String resultName = null;
	
	protected String predefinedName = null;
	
	/**
	 * Cache filled by getMetaQuery on first use.
	 */
	protected SearchDataMetaQuery metaQuery = null;
	
	/**
	 * Chooses which display field gets display text that carries no name:, type: or format:
	 * prefix.
	 */
	protected String defaultParse = null;
	
	/**
	 * Alternatives from the second "|"-separated piece onwards; the first piece fills this object
	 * itself. Stays null when the term has no "|".
	 */
	protected SearchComputationColumnInfo[] orColumns = null;
	
	protected String displayName = null;
	
	protected String displayFormat = null;
	
	protected String displayType = null;
	
	/**
	 * A null term returns at once and leaves every field unchanged.
	 */
	public void parseColumnInfo(String term, Collection keys) throws Exception
	{
		if(term == null)
		{
			return;
		}
		
		term = term.trim();
		
		
		String lowerTerm = term.toLowerCase();
		
		// Example: "Log1.column.Status as State" matches, ind is 18, the display parser gets " as
		// State" and term becomes "Log1.column.Status".
		Matcher matcher = fullAsPattern.matcher(lowerTerm);
		if(matcher.matches()){
			int ind = matcher.end(1);
			
			lowerTerm = lowerTerm.substring(0, ind);
			
			// The display clause keeps its original case and its leading whitespace, which
			// parseDisplayColumnInfo trims.
			parseDisplayColumnInfo(term.substring(ind), keys);
			
			term =  term.substring(0, ind);
						
		}
		else{
			matcher = fullFormatPattern.matcher(lowerTerm);
			if(matcher.matches()){				
				int ind = matcher.end(1);
				
				lowerTerm = lowerTerm.substring(0, ind);
				
				parseDisplayColumnInfo(term.substring(ind), keys);
				
				term =  term.substring(0, ind);						
			}
		}
		
		// Stored before quote stripping and splitting, so these hold the column text as the user
		// wrote it.
		this.term = term;	
		
		this.lowerTerm = lowerTerm;
		
		if(term.startsWith("\"") && term.endsWith("\"")){
			term = term.substring(1, term.length()-1);		
			lowerTerm = lowerTerm.substring(1, lowerTerm.length()-1);			
		}
		
		// "c1|c2|c3" gives three pieces: c1 fills this object and c2, c3 become two orColumns. A
		// term of only "|" splits into no pieces and leaves every column field null.
		String[] cols = term.split("\\|");
		
		if(cols.length > 0 && cols.length != 1)
		{	
			orColumns = new SearchComputationColumnInfo[cols.length - 1];
			
			for(int j = 0; j < cols.length; j++)
			{
				if(j == 0)
				{
					// Each piece is lowercased on its own because lowerTerm still holds the joined
					// text.
					parseDefaultColumnInfo(this, cols[j], cols[j].toLowerCase(), keys);
				}
				else
				{						
					orColumns[j-1] = new SearchComputationColumnInfo();										
					parseDefaultColumnInfo(orColumns[j-1], cols[j], cols[j].toLowerCase(), keys);
				}
									
			}
		}else if(cols.length > 0){
			parseDefaultColumnInfo(this, term, lowerTerm, keys);
		}
	}
	
	/**
	 * Fills info, which may be this object or an alternative. The checks run in order: predefined
	 * name, then "ext." key, then "column." qualifiers, then plain column name.
	 */
	protected void parseDefaultColumnInfo(SearchComputationColumnInfo info, String term, String lowerTerm, Collection keys) throws Exception
	{
		if(predefinedSet.contains(lowerTerm))
		{
			// Stored in lowercase, and doubles as the column name.
			info.predefinedName = lowerTerm;
			
			info.columnName = info.predefinedName;
			
			return;
		}
		else if(lowerTerm.startsWith("ext."))
		{
			// An unknown key throws. A known key replaces both term and lowerTerm with the
			// canonical lowercased value, so the original case is lost.
			String extTerm =	 (String)extMap.get(lowerTerm);
			
			if(extTerm == null)
			{
				StringBuffer buffer = new StringBuffer();
				
				buffer.append("Invalid external entity");
				
				throw new Exception(buffer.toString());
				
				
			}else{
				term = extTerm;
				lowerTerm = extTerm;
			}
		}
		
		
		// Example: "res.Log.L1.column.Status" gives columnName "Status" and leaves "res.Log.L1.";
		// "log." is found at 4, giving logName "L1." with its dot. "res." remains and becomes
		// resultName "res" if keys contains "res.".
		int index = lowerTerm.indexOf("column.");
		
		if(index >= 0)
		{
			info.columnName = term.substring(index + 7);			
			
			if(info.columnName.length() == 0)
			{
				throw new Exception("Column should be followed by a column name");
			}
			
			term = term.substring(0, index);
			lowerTerm = lowerTerm.substring(0, index);
			
			// Qualifiers are stripped right to left (log, folder, host, app). Each takes
			// everything after its first match in the remaining prefix, so to be found separately
			// they must appear in the text as app, host, folder, log.
			index = lowerTerm.indexOf("log.");
			
			if(index >= 0)
			{
				info.logName = term.substring(index + 4);			
				
				if(info.logName.length() == 0)
				{
					throw new Exception("Log should be followed by a log name");
				}
				
				term = term.substring(0, index);
				lowerTerm = lowerTerm.substring(0, index);
			}
			
			index = lowerTerm.indexOf("folder.");
			
			if(index >= 0)
			{
				info.folderName = term.substring(index + 7);			
				
				if(info.folderName.length() == 0)
				{
					throw new Exception("Folder should be followed by a folder name");
				}
				
				term = term.substring(0, index);
				lowerTerm = lowerTerm.substring(0, index);
			}
			
			
			index = lowerTerm.indexOf("host.");
			
			if(index >= 0)
			{
				info.hostName = term.substring(index + 5);
				
				if(info.hostName.length() == 0)
				{
					throw new Exception("Host should be followed by an host name");
				}
				
				term = term.substring(0, index);
				lowerTerm = lowerTerm.substring(0, index);
			}
			
			index = lowerTerm.indexOf("app.");
			
			if(index >= 0)
			{
				info.appName = term.substring(index + 4);
				
				if(info.appName.length() == 0)
				{
					throw new Exception("App should be followed by an application name");
				}
				
				term = term.substring(0, index);
				lowerTerm = lowerTerm.substring(0, index);
			}
			
			// whatever is left before the qualifiers is a result name with its trailing dot
			if(lowerTerm.length() > 1)
			{
				// Keys are compared with the lowercased prefix, trailing dot included; null keys
				// skip the check. The length test above ignores a lone ".".
				if(keys != null && !keys.contains(lowerTerm))
				{
					
					throw new Exception("Unknown result "+term);
				}
				
				// Only the trailing dot is dropped from the result name; the other qualifier
				// values keep theirs.
				info.resultName = term.substring(0, term.length() - 1);
			}
			
			return;
		}
		
		// Without "column." the whole term, in original case or as the canonical external key, is
		// the column name.
		info.columnName = term;
	}
	
	
	/**
	 * Sets displayName, displayType and displayFormat from an "as ..." or "in X format ..."
	 * clause.
	 */
	public void parseDisplayColumnInfo(String term, Collection keys) throws Exception
	{
		term = term.trim();
		
		String lowerTerm = term.toLowerCase();
		
		Matcher matcher = asPattern.matcher(lowerTerm);
		
		String formatTerm = null;
		
		if(matcher.matches())
		{
			int index = matcher.start(1);
			
			term = term.substring(index);
			
			lowerTerm = lowerTerm.substring(index);		
			
			// Unlike asPattern, this match runs on the original-case text.
			Matcher formatMatcher = formatPattern.matcher(term);
			
			if(formatMatcher.matches()){
				term = formatMatcher.group(1);
				if(term == null)
					term="";
				
				lowerTerm = term.toLowerCase();
				
				formatTerm = formatMatcher.group(2);
			}
		}
		else{
			// With no "as", the clause can only be a bare format spec, which leaves the name
			// empty.
			Matcher formatMatcher = startFormatPattern.matcher(term);
			
			if(formatMatcher.matches()){
				formatTerm = formatMatcher.group(1);
				term="";
				lowerTerm=term.toLowerCase();
			}
		}
		
		// Quote stripping comes after the format split, so only the name part loses its quotes.
		if(term.startsWith("\"") && term.endsWith("\"")){
			term = term.substring(1, term.length()-1);		
			lowerTerm = lowerTerm.substring(1, lowerTerm.length()-1);			
		}
		
		if(formatTerm != null){
			if(term.length() > 0){
				setDisplayName(term);
			}
			
			// The result is discarded, and any exception it throws propagates before the format is
			// stored.
			SearchDataFormat.createSearchDataFormat(formatTerm);
			setDisplayFormat(formatTerm);
			
			return;
		}
		
		// Example: "name:State type:int" gives sorted indexes 0 and 11 and the slices "name:State
		// " and "type:int", so a value keeps the space before the next key.
		String[] propsNames = {"name", "type", "format"};
		
		boolean isProp = false;
		
		
		ArrayList indexesList = new ArrayList();
		
		for(int i = 0; i < propsNames.length; i++){	
			String name = propsNames[i];
			
			// Only the first occurrence of each key is found.
			int index = lowerTerm.indexOf(name+":");
			
			if(index >= 0){
				isProp = true;
				indexesList.add(new Integer(index));
			}			
		}
		
		if(isProp){
			int[] indexes = new int[indexesList.size()];
			
			for(int k=0; k < indexes.length; k++){
				indexes[k] = ((Integer)indexesList.get(k)).intValue();
			}
			if(indexes.length > 0){
				Arrays.sort(indexes);
			}
			
			String tmpTerm = null;
			
			Properties prop = new Properties();
			
			for(int k=0; k < indexes.length; k++){
				int index = indexes[k];
				
				if(k<indexes.length-1){					
					tmpTerm = term.substring(index, indexes[k+1]);					
				}
				else{
					tmpTerm = term.substring(index);
				}
				
				if(tmpTerm != null){
					int keyIndex = tmpTerm.indexOf(":");
					String key = tmpTerm.substring(0, keyIndex).toLowerCase();
					String value = tmpTerm.substring(keyIndex+1);	
					prop.setProperty(key, value);
				}
			}		
			
			// A key that is missing sets its field to null, clearing any value set earlier.
			setDisplayName(prop.getProperty("name"));
			setDisplayType(prop.getProperty("type"));
			setDisplayFormat(prop.getProperty("format"));
			
			if(displayFormat != null && displayFormat.length() > 0){
				SearchDataFormat.createSearchDataFormat(displayFormat);
			}
		}
		else{			
			
			// Bare text goes to the format or type field when defaultParse names it; otherwise it
			// goes to the display name.
			if(defaultParse != null)
			{
				if(defaultParse.equalsIgnoreCase("format"))
				{
					setDisplayFormat(term);
				}
				else
				if(defaultParse.equalsIgnoreCase("type"))
				{
					setDisplayType(term);
				}
				else
				{
					setDisplayName(term);
				}
			}
			
			else	{
				setDisplayName(term);			
			}
		}
		
		return;
	}
	
	
	public String getTerm() {
		return term;
	}

	public void setTerm(String term) {
		this.term = term;
	}

	public String getLowerTerm() {
		return lowerTerm;
	}

	public void setLowerTerm(String lowerTerm) {
		this.lowerTerm = lowerTerm;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getLogName() {
		return logName;
	}

	public void setLogName(String logName) {
		this.logName = logName;
	}

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getResultName() {
		return resultName;
	}

	public void setResultName(String resultName) {
		this.resultName = resultName;
	}
	

	public String getPredefinedName() {
		return predefinedName;
	}

	public void setPredefinedName(String predefinedName) {
		this.predefinedName = predefinedName;
	}

	/**
	 * Built once and cached, so later field changes are not reflected unless setMetaQuery(null) is
	 * called first. folderName and resultName are not copied. Or-queries are built recursively
	 * from each alternative column.
	 */
	public SearchDataMetaQuery getMetaQuery() {
		
		if(metaQuery == null){
			metaQuery = new SearchDataMetaQuery();
			
			metaQuery.setColumnName(columnName);
			metaQuery.setLogName(logName);
			metaQuery.setHostName(hostName);
			metaQuery.setAppsName(appName);
			
			if(orColumns != null && orColumns.length > 0)
			{
				SearchDataMetaQuery[] orMetaQuerues = new SearchDataMetaQuery[orColumns.length];
				
				for(int i = 0; i < orMetaQuerues.length; i++)
				{
					orMetaQuerues[i] = orColumns[i].getMetaQuery();
				}
				
				metaQuery.setOrMetaQueries(orMetaQuerues);
			}
		}
		
		return metaQuery;
	}

	public void setMetaQuery(SearchDataMetaQuery metaQuery) {
		this.metaQuery = metaQuery;
	}
	
	public SearchDataMetaColumnInfo createSearchMetaColumn(){
		// The type defaults to "string" when displayType is null or empty; the format passes
		// through unchanged and may be null.
		SearchDataMetaColumnInfo column = new SearchDataMetaColumnInfo(getShowName(), (displayType==null || displayType.length()==0)?"string":displayType,displayFormat);
		column.setSourceMetaQuery(getMetaQuery());
		return column;
	}
	
	/**
	 * Only non-empty values override colInfo. A format that fails to build is logged rather than
	 * thrown, unlike during parsing.
	 */
	public void updateSearchMetaColumn(SearchDataMetaColumnInfo colInfo){
		if(displayName!=null && displayName.length()>0){
			colInfo.setColumnName(displayName);
		}
		
		if(displayType != null && displayType.length() > 0){
			colInfo.setColumnType(displayType);
		}
		
		if(displayFormat != null){
			try{
				colInfo.setColumnFormat(zalmerio.eye.search.data.format.SearchDataFormat.createSearchDataFormat(displayFormat));
			}catch(Exception e){
				log.error("Failed to create column format "+displayFormat, e);
			}
		}
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayFormat() {
		return displayFormat;
	}

	public void setDisplayFormat(String displayFormat) {
		this.displayFormat = displayFormat;
	}

	public String getDisplayType() {
		return displayType;
	}

	public void setDisplayType(String displayType) {
		this.displayType = displayType;
	}
	
	public String getShowName()
	{
		// Falls back to the column name when no non-empty display name was parsed.
		return displayName != null && displayName.length() > 0?displayName:getColumnName();
	}

	public SearchComputationColumnInfo[] getOrColumns() {
		return orColumns;
	}

	public void setOrColumns(SearchComputationColumnInfo[] orColumns) {
		this.orColumns = orColumns;
	}
	
	/**
	 * True when the term named neither a result nor a predefined value.
	 */
	public boolean isInputColumn()
	{
		if(resultName == null && predefinedName == null)
		{
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Uses the same test as isInputColumn: it returns the column name in that case and null
	 * otherwise.
	 */
	public String getColumnToVerify()
	{
		if(resultName == null && predefinedName == null)
		{
			return getColumnName();
		}
		else
		{
			return null;
		}
	}

	public String getDefaultParse() {
		return defaultParse;
	}

	public void setDefaultParse(String defaultParse) {
		this.defaultParse = defaultParse;
	}
	
}
