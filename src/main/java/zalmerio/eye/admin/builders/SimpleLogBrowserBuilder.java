/*
 * Collects the settings for one log view and, in updateBuilder, turns them into a fully wired
 * LogBrowsingManager held in the inherited logBrowser field. Record pattern strings are parsed
 * into converter chains ("heads"). The heads yield the column masks, either from one pattern or
 * merged across several through MergeIndexing, and also yield the parsers and data transformers
 * used to read records. The name expressions in nameExprList become a plain or zip multi-file data
 * source. The order of the init calls matters: the time zone and record mask are placed on
 * logBrowser before later steps read them back. updateFromLogBrowserManager runs the other way,
 * copying an existing manager's settings back into these fields so they can be edited and rebuilt.
 */
package zalmerio.eye.admin.builders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import zalmerio.config.Configuration;
import zalmerio.config.DefaultColorConfig;
import zalmerio.eye.CustomizationManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.builders.virtual.VirtualColumnsBuilder;
import zalmerio.eye.admin.converters.ConvertersHelper;
import zalmerio.eye.admin.converters.DateZalmerioConverter;
import zalmerio.eye.admin.converters.TimestampZalmerioConverter;
import zalmerio.eye.admin.converters.ZalmerioConverter;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.admin.parsers.DefaultZalmerioParser;
import zalmerio.eye.admin.parsers.ZalmerioParser;
import zalmerio.eye.admin.parsers.ZalmerioParserException;
import zalmerio.eye.admin.patterns.PatternManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.linear.DefaultLinearDataBuilder;
import zalmerio.eye.data.linear.LinearDataBuilder;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.linear.LinearRecordsBuilder;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.LogRecordBuilder;
import zalmerio.eye.data.log.files.FileDSHeaderBuilder;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.log.files.ZipMultiFilesDataSource;
import zalmerio.eye.data.masks.DateMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.NumberMask;
import zalmerio.eye.data.masks.PriorityMask;
import zalmerio.eye.data.masks.StringMask;
import zalmerio.eye.data.source.DataSourceFactory;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.data.util.InnerZipFile;
import zalmerio.eye.data.util.MergeDescriptor;
import zalmerio.eye.data.util.MergeIndexing;
import zalmerio.eye.data.util.MultiPatternsParser;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.data.util.PatternsParser;
import zalmerio.eye.data.util.RecordTransformer;
import zalmerio.eye.data.util.SubPatternParser;
import zalmerio.eye.data.util.formats.ZalmerioFormat;
import zalmerio.eye.data.util.transformers.MultiDataTransformer;
import zalmerio.eye.data.util.transformers.MultiLineRecordTransformer;
import zalmerio.eye.data.util.transformers.MultiRecordTransformer;
import zalmerio.eye.data.util.transformers.NoDateDataTransformer;
import zalmerio.eye.data.util.transformers.NoYearDataTransformer;
import zalmerio.eye.data.util.transformers.TimestampDataTransformer;
import zalmerio.eye.knowledge.admin.PatternDetectionTest;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.auth.AuthenticationAccount;
import zalmerio.eye.repository.RepositoryInfo;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Most setters only store a value, and nothing reaches logBrowser until updateBuilder runs;
 * setLogsDirectory is the exception, since it writes straight into the NameExpression objects
 * already held in nameExprList.
 */
public class SimpleLogBrowserBuilder extends LogBrowserBuilder {

	/**
	 * Default type installed by the constructor; initLogBrowserManager copies whatever getType
	 * returns onto logBrowser.
	 */
	public static final String SIMPLE_LOG_TYPE = "SIMPLE_LOG_TYPE";

	/**
	 * Special headerPattern value. createLogDataSourceHeaderBuilder compares it ignoring case, and
	 * setDataSourceHeaderBuilder writes it back when the stored header builder uses file time.
	 */
	public static final String FILE_TIME_HEADER = "[FILE_TIME_HEADER]";

	/**
	 * Inner-file name pattern used when a zip password is set but a name pattern gives no inner
	 * path, so that expression still becomes a zip location.
	 */
	private static final String STRING_FILTER = "{string}";

	/**
	 * Stays null until setID is called or updateBuilder generates one; once set, rebuilds keep the
	 * same ID.
	 */
	protected String logBrowserID = null;
	protected String logBrowserName;
	/**
	 * Kept as text and converted with Integer.parseInt only in initLogBrowserManager; a null or
	 * empty value leaves the manager's leap unchanged.
	 */
	protected String logBrowserDefaultLeap;
	protected String logBrowserType;
	/**
	 * patterns and headsConverter are parallel arrays that clearPatterns and addPatternsField keep
	 * at the same length. A null head at an index means the pattern string at that index still has
	 * to be parsed by updateBuilder.
	 */
	protected String[] patterns;
	protected String directory;
	/**
	 * Comma-separated file name patterns. splitLogsPattern(String) overwrites this field with each
	 * name expression's pattern string while the data source is built.
	 */
	protected String logsPattern;
	protected String logdescription;
	protected ZalmerioConverter[] headsConverter;
	protected String locale = null;
	/**
	 * The literal "default" means the JVM default zone; any other value goes to
	 * TimeZone.getTimeZone.
	 */
	protected String timeZoneId;
	protected String charset;
	/**
	 * When non-null, every createLogDataSource and createZipLogDataSource path returns this
	 * instance, refreshed through updateUsedDataSource, instead of building a new one.
	 */
	protected LogDataSource logDataSource = null;
	protected boolean ignoreUnparsedRecords = false;
	protected boolean updateLinesNumber = false;
	protected DataSourceFactory dsFactory;
	protected boolean useIndexing = true;
	protected boolean useIndexingForDateSearch = false;
	/**
	 * Read once from configuration when the builder is constructed, defaulting to true; later
	 * configuration changes do not affect an existing builder.
	 */
	protected boolean indexNullValues = Configuration.getInstance()
			.getPropertiesManager().getPropertyAsBoolean("indexNullValues",
					true);
	protected boolean useWholeWords = Configuration.getInstance()
			.getPropertiesManager().getPropertyAsBoolean(
					"useWholeWordsInQuickFilter", false);
	protected boolean useProxy = false;
	protected boolean useQuickFilter = false;

	protected VirtualColumnsBuilder virtualColumnsBuilder;

	/**
	 * Never null, because setZipPassword maps null to an empty string; a non-empty value forces
	 * zip handling in createLogDataSource.
	 */
	protected String zipPassword = "";

	/**
	 * Source pattern for the per-file header; dataSourceHeaderBuilder, when set, takes precedence
	 * over it.
	 */
	protected String headerPattern;
	protected int headerCheckNumOfRecords;
	/**
	 * An explicitly supplied header builder, returned unchanged by
	 * createLogDataSourceHeaderBuilder.
	 */
	protected FileDSHeaderBuilder dataSourceHeaderBuilder;
	protected boolean dynamicFiles = true;
	protected boolean online = true;
	
	protected String fileType = "simple";

	protected boolean sortByLastUpdate = true;

	protected FileFilterConfiguration fileFilterConfiguration;

	protected RepositoryInfo repositoryInfo;
	
	
	protected AuthenticationAccount authenticationAccount;
	
	protected boolean computeStatistics = true;
	
	protected boolean useInDashboard = Configuration.getInstance().getPropertiesManager()
	.getPropertyAsBoolean("useInDashboard", true);
	protected boolean useInDashboardTask = Configuration.getInstance().getPropertiesManager()
	.getPropertyAsBoolean("useInDashboardTask", false);
	
	/**
	 * Raw list of NameExpression objects, one per log location; createLogDataSource reads it to
	 * build the data source.
	 */
	protected ArrayList nameExprList = new ArrayList();
	
	
	
	protected boolean isDuplicateMode = false;
	protected PatternManager patternManager = null;
	
	protected boolean useSearchSuggestions = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("logview.useSearchSuggestions", true);
	
	protected HashSet applicationsIds = new HashSet();
	
	protected PatternDetectionTest patternDetection = null;
	
	/**
	 * Opaque mode value passed unchanged to the data source in updateMultiFilesDataSource.
	 */
	protected int fileBehavior = 0;
	
	protected boolean ignoreDSUpdate = false;

	protected HashSet collectionUnits = new HashSet();

	protected String host;
	
	protected String scannerRoot = null;
	/**
	 * When false, the plain multi-file source is returned without update(); the zip path always
	 * calls update().
	 */
	protected boolean updateDataSource = true;
	
	/**
	 * clearPatterns runs here so both parallel arrays start empty rather than null, which
	 * addPatternsField needs before it can copy them.
	 */
	public SimpleLogBrowserBuilder() {
		super();
		logBrowserDefaultLeap = "25";
		timeZoneId = "default";
		charset = null;
		clearPatterns();
		setType(SimpleLogBrowserBuilder.SIMPLE_LOG_TYPE);
	}

	public void setName(String name) {
		this.logBrowserName = name;
	}

	public void setID(String id) {
		this.logBrowserID = id;
	}

	public void setType(String type) {
		this.logBrowserType = type;
	}

	public String getType() {
		return logBrowserType;
	}

	public void setDefaultLeap(String defaultLeap) {
		this.logBrowserDefaultLeap = defaultLeap;
	}

	public void setLogDescription(String _description) {
		this.logdescription = _description;
	}

	public boolean isIgnoreUnparsedRecords() {
		return ignoreUnparsedRecords;
	}

	public void setIgnoreUnparsedRecords(boolean ignoreUnparsedRecords) {
		this.ignoreUnparsedRecords = ignoreUnparsedRecords;
	}

	public boolean isUpdateLinesNumber() {
		return updateLinesNumber;
	}

	public void setUpdateLinesNumber(boolean updateLinesNumber) {
		this.updateLinesNumber = updateLinesNumber;
	}

	public boolean isUseIndexing() {
		return useIndexing;
	}

	public void setUseIndexing(boolean useIndexing) {
		this.useIndexing = useIndexing;
	}

	public boolean isUseIndexingForDateSearch() {
		return useIndexingForDateSearch;
	}

	public void setUseIndexingForDateSearch(boolean useIndexingForDateSearch) {
		this.useIndexingForDateSearch = useIndexingForDateSearch;
	}

	
	public boolean isIndexNullValues() {
		return indexNullValues;
	}

	public void setIndexNullValues(boolean indexNullValues) {
		this.indexNullValues = indexNullValues;
	}

	public boolean isUseWholeWords() {
		return useWholeWords;
	}

	public void setUseWholeWords(boolean useWholeWords) {
		this.useWholeWords = useWholeWords;
	}

	public boolean isUseQuickFilter() {
		return useQuickFilter;
	}

	public void setUseQuickFilter(boolean useQuickFilter) {
		this.useQuickFilter = useQuickFilter;
	}

	/**
	 * Replaces both arrays with empty ones, dropping every pattern and every parsed head together
	 * so they stay aligned.
	 */
	public void clearPatterns() {
		patterns = new String[0];
		headsConverter = new ZalmerioConverter[0];
	}

	/**
	 * The index must already exist in both arrays, or an ArrayIndexOutOfBoundsException follows. A
	 * non-null head also rewrites the pattern text from the converter chain; a null head keeps the
	 * old text, so updateBuilder will parse it again.
	 */
	public void setHeadConverter(ZalmerioConverter headConverter, int index) {
		headsConverter[index] = headConverter;
		if (headConverter != null) {
			patterns[index] = headConverter.getZalmerioPatternToEnd();
		}
	}

	/**
	 * Grows both arrays by one and fills the new last slot, so the head lands at index length - 1.
	 */
	public void addHeadConverter(ZalmerioConverter headConverter) {
		addPatternsField();
		setHeadConverter(headConverter, headsConverter.length - 1);
	}

	/**
	 * An index outside the arrays is ignored silently. Clearing the head forces updateBuilder to
	 * reparse the new text instead of reusing a stale converter chain.
	 */
	public void setRecordPattern(String pattern, int index) {
		if (index >= 0 && index < patterns.length) {
			patterns[index] = pattern;
			headsConverter[index] = null;
		}
	}
	
	/**
	 * True for two or more patterns, the same case in which buildColumnsInfo takes the merge path.
	 */
	public boolean isMultiPattern(){
		if(getPatternCount() > 1){
			return true;
		}
		return false;
	}

	public int getPatternCount() {
		return patterns == null ? 0 : patterns.length;
	}
	
	/**
	 * Each line becomes a separate pattern. For example, "A\nB" added to empty arrays gives
	 * patterns ["A","B"] and heads [null,null], both parsed later by updateBuilder.
	 */
	public void addRecordPattern(String pattern) {
		String[] multiPattern = ZalmerioUtil.split(pattern, "\n");
		for (int i = 0; i < multiPattern.length; i++) {
			addPatternsField();
			setRecordPattern(multiPattern[i], patterns.length - 1);
		}
	}

	/**
	 * Replaces all existing patterns and heads rather than appending to them.
	 */
	public void setRecordPattern(String pattern) {
		clearPatterns();
		addRecordPattern(pattern);
	}

	/**
	 * Copy-and-grow by one for both arrays; the new slot is null in each, and callers fill it
	 * right after.
	 */
	private void addPatternsField() {
		String[] newPatterns = new String[patterns.length + 1];
		System.arraycopy(patterns, 0, newPatterns, 0, patterns.length);
		patterns = newPatterns;
		ZalmerioConverter[] newHeadsConverters = new ZalmerioConverter[headsConverter.length + 1];
		System.arraycopy(headsConverter, 0, newHeadsConverters, 0,
				headsConverter.length);
		headsConverter = newHeadsConverters;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public void setTimeZoneId(String timeid) {
		this.timeZoneId = timeid;
	}

	
	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	/**
	 * Does not store the directory anywhere else. It changes only the NameExpression objects
	 * present at call time, so expressions added later through setNameExprList do not receive it.
	 */
	public void setLogsDirectory(String directory) {
		if(nameExprList != null ){
			  for (int i = 0; nameExprList != null && i < nameExprList.size(); i++) {
				  ((NameExpression) nameExprList.get(i)).setDirectory(directory);
			  }
		}
	}

	public void setLogsFileNamePattern(String pattern) {
		this.logsPattern = pattern;
	}

	public void setDataSourceFactory(DataSourceFactory dsFactory) {
		this.dsFactory = dsFactory;
	}

	/**
	 * Builds an ID from the current millisecond time, prefixed by the log name when one is
	 * available.
	 */
	public String generateID() {
		try {
			// The short pause before reading the clock makes consecutive calls from one thread
			// unlikely to share a timestamp; an interrupted sleep is ignored.
			Thread.sleep(1);
		} catch (Exception e) {
		}

		String result = String.valueOf(System.currentTimeMillis());

		String name = logBrowserName;
		if (name == null) {
			// Falls back to the manager's name, which requires logBrowser to be non-null whenever
			// no name was set here.
			name = logBrowser.getName();
		}
		// A blank or missing name yields the bare millisecond string. For example, "My Log-1"
		// becomes "My_Log_1_<millis>".
		if (name != null && name.trim().length() > 0) {
			// whitespace, '|' and '-' runs become a single underscore
			name = name.replaceAll("[\\s|\\-]+", "_");
			result = name + "_" + result;
		}

		return result;
	}

	/**
	 * At least one pattern is needed: with none, buildColumnsInfo returns null and the build
	 * fails, surfacing as ZalmerioBuilderException. Any other failure, including a non-numeric
	 * default leap, is logged and wrapped the same way.
	 */
	public void updateBuilder() throws ZalmerioBuilderException {
		try {
			// heads aliases the headsConverter field, so heads parsed here are stored in the
			// builder and a second updateBuilder call skips reparsing them.
			ZalmerioConverter[] heads = headsConverter;
			for (int i = 0; i < heads.length; i++) {
				if (heads[i] == null) {
					DefaultZalmerioParser parser = new DefaultZalmerioParser(
							patterns[i]);
					parser.parse();
					heads[i] = parser.getHead();
					// A parse that produces no head is treated as an invalid pattern. This
					// exception is caught by the generic handler below, logged, and wrapped again.
					if (heads[i] == null) {
						throw new ZalmerioBuilderException(
								"Invalid pattern - " + patterns[i]);
					}
				}
			}
			if (logBrowserID == null) {
				setID(generateID());
			}
			// initLogBrowserManager must run before buildColumnsInfo because updateConverters
			// reads the time zone from logBrowser. initRecordMask must precede the customization
			// and linear-browser steps, since priority coloring and getTransformer read the record
			// mask back from logBrowser.
			initPatternManager(heads);
			initLogBrowserManager();
			BuildersColumnsInfo columnsInfo = buildColumnsInfo(heads);
			initRecordMask(columnsInfo.getRecordMask());
			initCustomizationManager(columnsInfo.getRecordMask()
					.getCulomnsNumber());
			initFilterManager();
			// Merge indexing is null for a single pattern and maps merged columns back to each
			// pattern_N source when there are several.
			initLinearRecordBrowser(heads,columnsInfo.getMergeIndexing());
			updateRepositoryInfo();
			LogAdminHelper.setAuthenticationAccount(logBrowser, authenticationAccount);
		} catch (ZalmerioParserException e) {
			throw new ZalmerioBuilderException(e.getMessage(), e);
		} catch (Exception e) {
			log.error("Failed to update builder", e);
			throw new ZalmerioBuilderException(e.getMessage(), e);
		}
	}
	
	
	/**
	 * Reverse of updateBuilder: copies an existing manager's settings into these fields for
	 * editing. It does nothing when logBrowser is null. Patterns are reset with null heads, so the
	 * next updateBuilder parses them again.
	 */
	public void updateFromLogBrowserManager() {
		if (logBrowser != null) {
			
			setIgnoreUnparsedRecords(LogAdminHelper.isIgnoreUnparsedRecords(logBrowser));
			setUpdateLinesNumber(LogAdminHelper.isUpdateLinesNumber(logBrowser));
			setDataSourceFactory(LogAdminHelper.dataSourceFactory(logBrowser));
			setID(logBrowser.getId());
			setName(logBrowser.getName());
			setLogDescription(logBrowser.getDescription());
			
			setNameExprList(LogAdminHelper.getLogNerxprList(logBrowser));
					
			// Joins the manager's file name patterns with commas; for example, ["a.log","b.log"]
			// becomes "a.log,b.log". An empty list leaves logsPattern as it was.
			String logNameExp = "";
			List l = LogAdminHelper.getLogFilesPattern(logBrowser);
			if(l.size() > 0){
				for (int i = 0; i < l.size(); i++) 
					logNameExp += (i > 0 ? "," : "")+ (String) l.get(i);
				
				setLogsFileNamePattern(logNameExp);
			}
			
			setRecordPattern(LogAdminHelper.getZalmerioPattern(logBrowser));
			// Stores "default" rather than a concrete zone ID so that the default-zone choice
			// survives a round trip through initLogBrowserManager.
			setTimeZoneId(logBrowser.isUsingDefaultTimeZone() ? "default"  :
					logBrowser.getTimeZone().getID());
			setCharset(logBrowser.getCharset());
			setDynamicFiles(LogAdminHelper.isDynamicFiles(logBrowser));
			setFileBehavior(LogAdminHelper.fileBehavior(logBrowser));
			setSortByLastUpdate(LogAdminHelper.isSortByLastUpdate(logBrowser));
			setRepositoryInfo(logBrowser.getRepositoryInfo());
			
			setUseIndexing(logBrowser.isUseIndexing());
			setUseIndexingForDateSearch(logBrowser.isUseIndexingForDateSearch());
			setIndexNullValues(logBrowser.isIndexNullValues());
			setUseWholeWords(logBrowser.isUseWholeWords());
			
			setAuthenticationAccount(LogAdminHelper.getAuthenticationAccount(logBrowser));
			
			setUseQuickFilter(logBrowser.isUseQuickFilter());
			setOnline(logBrowser.isOnline());
			
			// Passing true also refreshes headerPattern and headerCheckNumOfRecords from the
			// manager's header builder.
			setDataSourceHeaderBuilder(LogAdminHelper.getHeaderBuilder(logBrowser),true);
			
			setComputeStatistics(logBrowser.isComputeStatistics());
			
			setUseInDashboard(logBrowser.isUseInDashboard());
			setUseInDashboardTask(logBrowser.isUseInDashboardTask());
	
			setHost(logBrowser.getHost());
			setScannerRoot(logBrowser.getScannerRoot());
		}

	}

	
	/**
	 * Pushes the manager's time zone ID, or "default", into the converter chain, so it must be
	 * called after initLogBrowserManager has set the zone.
	 */
	protected void updateConverters(ZalmerioConverter head) {
		if (!logBrowser.isUsingDefaultTimeZone()) {
			ConvertersHelper.updateConvertersWithTimeZone(head, logBrowser
					.getTimeZone().getID());
		} else {
			ConvertersHelper.updateConvertersWithTimeZone(head, "default");
		}
	}

	/**
	 * One head gives plain columns and several give merged columns. With no heads the result is
	 * null, and the caller then fails when it reads the mask.
	 */
	protected BuildersColumnsInfo buildColumnsInfo(ZalmerioConverter[] heads) {
		if (heads.length == 1) {
			return buildSimpleColumnsInfo(heads);
		} else if (heads.length > 1) {
			return buildMergeColumnsInfo(heads);
		}
		return null;
	}

	/**
	 * Pattern columns come first and virtual columns are appended after them, so virtual column
	 * indexes follow the last pattern column. No merge indexing is produced.
	 */
	protected BuildersColumnsInfo buildSimpleColumnsInfo(ZalmerioConverter[] heads) {

		ArrayList list = new ArrayList();
				
		if (heads != null && heads[0] != null) {
			updateConverters(heads[0]);
			heads[0].getMaskColumnToEnd(list);
		}
				
		addVirtualColumns(list);
				
				
		
		MaskColumn[] columns = (MaskColumn[]) list
				.toArray(new MaskColumn[list.size()]);
		return new BuildersColumnsInfo(buildRecordMask(columns), null);
	}

	/**
	 * Null entries from the virtual columns builder are skipped; with no builder, the list is left
	 * untouched.
	 */
	public void addVirtualColumns(List list) {
		
		VirtualColumnsBuilder virtualColumns = getVirtualColumnsBuilder();
		if(virtualColumns != null ){
			MaskColumn[] maskColumns = virtualColumns.getMaskColumns();
			
			for ( int i = 0; i< maskColumns.length ; i++){
				if(maskColumns[i] != null){
					list.add(maskColumns[i]);		
				}	
			}
	
			return;
		}
		
	}
	
	protected BuildersColumnsInfo buildMergeColumnsInfo(ZalmerioConverter[] heads) {
		return buildAutomaticColumnsInfo(createBuilderSourcesInfo(heads));
	}
	
	/**
	 * Concatenates every source's columns, with one MergeDescriptor per output column that maps a
	 * source ID to its column index. Only the first DateMask of each source joins a single shared
	 * date column. For example, pattern_0 [Date, Text] and pattern_1 [Date, Num] give [Date, Text,
	 * Num] with descriptors {pattern_0:0, pattern_1:0}, {pattern_0:1} and {pattern_1:1}.
	 */
	public BuildersColumnsInfo buildNativeColumnsInfo(BuilderSourceInfo[] sources) {
		MergeIndexing indexing = new MergeIndexing();
		ArrayList allList = new ArrayList();
		ArrayList descriptorsList = new ArrayList();
		MergeDescriptor dateDesc = null;
		boolean findDate = false;
		for (int i = 0; i < sources.length; i++) {
			findDate = false;
			String name = sources[i].getSourceId();
			MaskColumn[] columns = sources[i].getColumns();
			for (int j = 0; j < columns.length; j++) {
				// findDate resets per source, so a second DateMask within the same source falls
				// through to the else branch and gets its own column.
				if(!findDate && columns[j] instanceof DateMask){
					if(dateDesc == null){
						dateDesc = new MergeDescriptor();
						descriptorsList.add(dateDesc);
						allList.add(columns[j]);
					}
					dateDesc.setLogMappingToRecord(name, j);
					findDate = true;
				} else {
					MergeDescriptor desc = new MergeDescriptor();
					desc.setLogMappingToRecord(name, j);
					descriptorsList.add(desc);
					allList.add(columns[j]);
				}
			}
		}
		MergeDescriptor[] descriptors = (MergeDescriptor[]) descriptorsList
				.toArray(new MergeDescriptor[descriptorsList.size()]);
		indexing.setDescriptors(descriptors);
		MaskColumn[] columns = (MaskColumn[]) allList
				.toArray(new MaskColumn[allList.size()]);

		return new BuildersColumnsInfo(buildRecordMask(columns), indexing);

	}
	
	/**
	 * Starting from the native layout, folds columns that share getType() and name across sources
	 * into one column whose descriptor lists every source. StringMask "Text" and NumberMask
	 * "Number" columns (name compared ignoring case) stay one per source. Date columns and merged
	 * columns keep their place, and unmatched columns move to the end. For example, [Date,
	 * Host(p0), Host(p1), Code(p1)] becomes [Date, Host{p0,p1}, Code].
	 */
	public BuildersColumnsInfo buildAutomaticColumnsInfo(BuilderSourceInfo[] sources) {
		BuildersColumnsInfo info = buildNativeColumnsInfo(sources);
		
		RecordMask mergemask = info.mergemask;
		MergeIndexing mergeIndexing = info.mergeIndexing;
		
		int number = mergemask.getCulomnsNumber();
		HashSet set = new HashSet();
		ArrayList masks = new ArrayList(number);
        ArrayList descriptorsList = new ArrayList(number);
        MaskColumn tmc = null;
        
		ArrayList otherMC = new ArrayList();
		ArrayList otherDesc = new ArrayList();
		for ( int i = 0; i < number ; i++ ){
			MaskColumn mc = mergemask.getMaskColumn(i);
		      
	        // The set marks columns already placed or absorbed into an earlier column, so a merged
	        // partner is never emitted twice.
	        if(!set.contains(mc)){
	        	
	        	if(		mc instanceof StringMask &&	mc.getName().equalsIgnoreCase("Text")
	        			|| mc instanceof NumberMask && mc.getName().equalsIgnoreCase("Number")){
	        				set.add(mc);
	        				masks.add(mc);
	        				descriptorsList.add(mergeIndexing.getDescriptorAt(i));
	        	} else {
	        	
		        	if(mc instanceof DateMask){
	        			set.add(mc);
	        			masks.add(mc);
	        			descriptorsList.add(mergeIndexing.getDescriptorAt(i));
	        		}
	        	
			        // Compares only against later columns, so the first occurrence of a type and
			        // name becomes the surviving column.
			        for(int t = i + 1 ; t < number ; t++){
			        	tmc = mergemask.getMaskColumn(t);
			        	if(mc.getType().equals(tmc.getType()) && mc.getName().equals(tmc.getName())){
			        		mc.mergeWithColumn(tmc);			        		
			        		if(!set.contains(mc)){
			        			set.add(mc);
			        			masks.add(mc);
			        		}
			        		int x = masks.indexOf(mc);
			        		mc.mergeWithColumn(tmc);
			        		set.add(tmc);
			        		MergeDescriptor mcDes;
			        		
			        		// tmc will not added to new mask.but his DESC should be.
			        		// sync add mask and descriptor
			        		if(x > -1 && x < descriptorsList.size()){
			        			mcDes = (MergeDescriptor)descriptorsList.get(x);
			        		} else {
			        			mcDes = mergeIndexing.getDescriptorAt(i);
			        			descriptorsList.add(mcDes);		        			
			        		}
			        		MergeDescriptor tempDes = mergeIndexing.getDescriptorAt(t);
			        		// The descriptor taken from the native indexing is updated in place to
			        		// gain the partner's source mappings.
			        		mergeDescriptors(mcDes, tempDes);

			        	}	
			        }
			        // A column that matched nothing and is not a date is held back so it is
			        // appended after all merged columns.
			        if(!set.contains(mc)){
			        	otherMC.add(mc);
			        	otherDesc.add(mergeIndexing.getDescriptorAt(i));
			        }
		        }
	        }
		}
		
		for(int i = 0 ; i < otherMC.size() ; i++){
			MaskColumn mc = (MaskColumn)otherMC.get(i);
			set.add(mc);
			masks.add(mc);
			descriptorsList.add(otherDesc.get(i));
		}
		
		
        // The new mask and the new MergeIndexing are built from the two aligned lists, so column i
        // and descriptor i describe the same column.
        MaskColumn[] columns = new MaskColumn[masks.size()];
        columns = (MaskColumn[]) masks.toArray(columns);				    	
		RecordMask newMask = new RecordMask();
		    	
		newMask.setColumns(columns);
		    	
		mergeIndexing = new MergeIndexing();
		    	
		MergeDescriptor[] descriptors = 
	  		new MergeDescriptor[descriptorsList.size()];
	  		for (int i = 0; i < descriptorsList.size(); i++) {
	  			descriptors[i] =(MergeDescriptor) descriptorsList.get(i);			    		
	  		}		    	
		    	mergeIndexing.setDescriptors(descriptors);
		    	
		return new BuildersColumnsInfo(newMask, mergeIndexing);
	}
	
	/**
	 * Copies each source mapping that the target lacks; -1 from getIndexForLog marks an absent
	 * source. A mapping already in the target wins. For example, target {p0:1} plus source {p0:4,
	 * p1:2} gives {p0:1, p1:2}.
	 */
	protected void mergeDescriptors(MergeDescriptor target, MergeDescriptor source) {
		Iterator iter = source.getLogIdsAssociatedWithRecord().iterator();
		while (iter.hasNext()) {
			String id = (String) iter.next();
			int index = source.getIndexForLog(id);
			if(target.getIndexForLog(id) == -1){
				target.setLogMappingToRecord(id,index);
			}
		}		
	}
	
	/**
	 * Uses the stored heads, which should already be parsed, as after updateBuilder, because each
	 * head's columns are read.
	 */
	public BuilderSourceInfo[] createBuilderSourcesInfo(){
		return createBuilderSourcesInfo(headsConverter);
	}

	/**
	 * A null array yields an empty result rather than an error.
	 */
	protected BuilderSourceInfo[] createBuilderSourcesInfo( ZalmerioConverter[] heads) {
		if(heads == null) return new BuilderSourceInfo [0];
		BuilderSourceInfo[] result = new BuilderSourceInfo[heads.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = createBuilderSourceInfo(heads[i],i);
		}
		return result;
	}

	/**
	 * The ID "pattern_<index>" matches the ID buildPatternsParser gives each PatternsParser, so
	 * merge descriptors and parsers name the same source. Index 0 gives ID "pattern_0" and display
	 * name "pattern 1".
	 */
	protected BuilderSourceInfo createBuilderSourceInfo(ZalmerioConverter head, int index) {
		BuilderSourceInfo result = new BuilderSourceInfo();
		result.setSourceId("pattern_" + index);
		result.setSourceName("pattern " + (index + 1));
		updateConverters(head);
		ArrayList list = new ArrayList();
		head.getMaskColumnToEnd(list);
		MaskColumn[] columns = (MaskColumn[]) list
				.toArray(new MaskColumn[list.size()]);
		
		result.setColumns(columns);
		result.setSource(head);
		
		return result;
	}

	protected RecordMask buildRecordMask(MaskColumn[] columns) {

		RecordMask recordMask = new RecordMask();		
		recordMask.setColumns(columns);
			
		return recordMask;
	}

	/**
	 * Must happen before initCustomizationManager and initLinearRecordBrowser, which read this
	 * mask back from logBrowser.
	 */
	protected void initRecordMask(RecordMask recordMask) {

		logBrowser.setRecordMask(recordMask);
	}

	protected void initCustomizationManager(int numColumns) {
		initCustomizationManager(logBrowser, numColumns);
	}
	
	public void initCustomizationManager(LogBrowsingManager logBrowser, int numColumns) {
		initCustomizationManager(logBrowser, numColumns, new HashSet());
	}
	
	/**
	 * Starts with an identity column order; for example, numColumns 3 gives physical and virtual
	 * both [0,1,2]. Priority coloring needs logBrowser to already hold its record mask.
	 */
	public void initCustomizationManager(LogBrowsingManager logBrowser,
			int numColumns , HashSet columnsToHide) {

		int physical[] = new int[numColumns];
		int virtual[] = new int[numColumns];
		for (int i = 0; i < numColumns; i++) {
			physical[i] = i;
			virtual[i] = i;
		}

		CustomizationManager custmang = new CustomizationManager();
		custmang.setCustomizationColumns(physical, virtual);
		initPriorityColoring(logBrowser, custmang);
		logBrowser.setCustomizationManager(custmang);
	}

	/**
	 * Finds the PriorityMask column (the last one wins if there are several) and maps each
	 * priority to a default color sized to the priority count. For example, priorities [ERROR,
	 * WARN] with colors [c0, c1] give ERROR→c0 and WARN→c1. Null colors or a null color array
	 * become "". Without a priority column nothing is set.
	 */
	protected void initPriorityColoring(LogBrowsingManager logBrowser,
			CustomizationManager custmang) {

		String priorities[] = null;
		RecordMask mask = logBrowser.getRecordMask();
		int cnum = mask.getCulomnsNumber();
		int pindex = -1;
		for (int i = 0; i < cnum; i++) {
			if (mask.getMaskColumn(i) instanceof PriorityMask) {
				pindex = i;
				priorities = ((PriorityMask) mask.getMaskColumn(i))
						.getPriorities();
			}
		}

		if (priorities != null) {
			HashMap pToColor = new HashMap();
			DefaultColorConfig colm = Configuration.getInstance()
					.getDefColorMgr();
			String defcol[] = colm.getPriorColorsForNumber(priorities.length);
			String color = "";
			for (int i = 0; i < priorities.length; i++) {
				if (defcol != null) {
					color = defcol[i];
				} else {
					color = "";
				}
				if (color == null) {
					color = "";
				}
				pToColor.put(priorities[i], color);
			}
			custmang.setUsePriorityBgColor(true);
			custmang.setPriorityColorMap(pToColor);
			custmang.setPriorityIndex(pindex);
		}
	}

	/**
	 * Every build installs a fresh, empty FilterManager.
	 */
	protected void initFilterManager() {

		logBrowser.setFilterManager(new FilterManager());
	}
	
	protected void updateRepositoryInfo() {
		logBrowser.setRepositoryInfo(repositoryInfo);
	}
	
	/**
	 * Assembles the read chain from the inside out: record builder, then records builder, then
	 * data builder, the last of which is placed on logBrowser.
	 */
	protected void initLinearRecordBrowser(ZalmerioConverter[] heads ,MergeIndexing indexing) 
		throws Exception {
		LinearRecordBuilder recordBuilder = createLinearRecordBuilder(heads,indexing);
		LinearRecordsBuilder recordsBuilder = createLinearRecordsBuilder(recordBuilder);
		LinearDataBuilder builder = createLinearDataBuilder(recordsBuilder);
		logBrowser.setLinearDataBuilder(builder);
	}

	protected LinearDataBuilder createLinearDataBuilder(
			LinearRecordsBuilder recordsBuilder) {
		
		DefaultLinearDataBuilder dataBuilder = new DefaultLinearDataBuilder();
		dataBuilder.setLinearRecordsBuilder(recordsBuilder);
		return dataBuilder;				
}
	
	
	
	
	/**
	 * Carries the ignore-unparsed setting, so the flag must be set before updateBuilder for it to
	 * apply.
	 */
	protected LinearRecordsBuilder createLinearRecordsBuilder(LinearRecordBuilder recordBuilder) {
		LinearRecordsBuilder builder = new LinearRecordsBuilder();
		builder.setIgnoreUnParsedRecords(isIgnoreUnparsedRecords());
		builder.setLinearRecordBuilder(recordBuilder);
		return builder;
	}

	/**
	 * The data source is created first, which may scan files through update(). Merge indexing is
	 * null for a single pattern.
	 */
	protected LinearRecordBuilder createLinearRecordBuilder(ZalmerioConverter[] heads,MergeIndexing indexing) throws Exception {

		LogRecordBuilder builder = new LogRecordBuilder();
		builder.setDataSource(createLogDataSource());
		builder.setPatternParser(buildPatternsParser(heads));
		builder.setMergeColumns(indexing);
		updateGlobalTrasformers(builder);
		updateRecordTrasformers(builder,heads);
		return builder;
		
	}

	
	/**
	 * Gives each head one PatternsParser with ID "pattern_i", splits the head at line ends into
	 * sub-pattern parsers, and attaches that head's own data transformer. getTransformer reads
	 * logBrowser's record mask, so the mask must already be installed.
	 */
	public  MultiPatternsParser buildPatternsParser(ZalmerioConverter[] heads) throws Exception {
		
		MultiPatternsParser multiParsers = new MultiPatternsParser();
		PatternsParser[] parsers = new PatternsParser[heads.length];
		for (int i = 0; i < parsers.length; i++) {
			parsers[i] = new PatternsParser();
			parsers[i].setZalmerioPattern(heads[i].getZalmerioPatternToEnd());
			parsers[i].setID("pattern_" + i);
			ZalmerioConverter[] subPatterns = ConvertersHelper
					.splitConvertersByEOL(heads[i]);
			SubPatternParser[] patterns = new SubPatternParser[subPatterns.length];
			for (int j = 0; j < patterns.length; j++) {
				patterns[j] = buildSubPatternParser(subPatterns[j]);
			}
			parsers[i].setSubPatterns(patterns);
			updateTrasformers(parsers[i], heads[i]);
		}
		multiParsers.setPatternsParsers(parsers);
		
		return multiParsers;
	}
	
	/**
	 * Virtual column transformers apply to whole records from every pattern, so they go on the
	 * record builder rather than on each parser.
	 */
	protected void updateGlobalTrasformers(LogRecordBuilder builder) {
		DataPatternTransformer transformer = getGlobalTransformer();
		if (transformer != null) {
			builder.setTransformer(transformer);
		}
	}
	
	protected void updateRecordTrasformers(LogRecordBuilder builder,ZalmerioConverter[] heads) {
		RecordTransformer transformer = getRecordTransformer(heads);
		if (transformer != null) {
			builder.setRecordTransformer(transformer);
		}
	}

	protected void updateTrasformers(PatternsParser parser, ZalmerioConverter head) {
		DataPatternTransformer transformer = getTransformer(head);
		if (transformer != null) {
			parser.setTransformer(transformer);
		}
	}

	/**
	 * Chooses date fix-ups from the record mask's date column. A date without a day-of-year gets
	 * NoDateDataTransformer; a date with zero year digits gets NoYearDataTransformer. Timestamp
	 * converters are grouped by product, and the head's own transformers are added last. Zero
	 * transformers give null, one is returned as is, and several are wrapped in
	 * MultiDataTransformer.
	 */
	protected DataPatternTransformer getTransformer(ZalmerioConverter head) {

		ArrayList transList = new ArrayList();

		RecordMask mask = logBrowser.getRecordMask();
		int index = mask != null ? mask.getDateColumnIndex() : -1;

		if (index >= 0) {
			ZalmerioConverter converter = ConvertersHelper.findConverterByType(
					head, "date", index);
			if (converter != null) {
				DateZalmerioConverter dateConverter = (DateZalmerioConverter) converter;
				if (!dateConverter.isHaveDayOfYear()) {
					NoDateDataTransformer transformer = new NoDateDataTransformer();
					transformer.setDateIndex(index);
					// A non-null headerPattern puts the no-date transformer into header mode.
					if(headerPattern != null ){
						transformer.setUseHeader(true);
					}
					transList.add(transformer);
				} else if (dateConverter.getNumYearDigits() == 0) {
					NoYearDataTransformer transformer = new NoYearDataTransformer(
							index, dateConverter.getDateFormat());
					transList.add(transformer);
				}
			}

			// Timestamp handling sits inside the date-index check, so a mask with no date column
			// gets no timestamp transformers.
			ArrayList converterList = ConvertersHelper.findConvertersByType(
					head, "timestamp");
			if (converterList.size() > 0) {
				// Groups converter column indexes by product. For example, products 1000, 1000 and
				// 1 at columns 2, 3 and 5 give two transformers: [2,3] with product 1000 and [5]
				// with product 1. HashMap iteration leaves the order of the groups unspecified.
				HashMap map = new HashMap();
				for (int i = 0; i < converterList.size(); i++) {
					TimestampZalmerioConverter timestampConverter = (TimestampZalmerioConverter) converterList
							.get(i);
					int product = timestampConverter.getProduct();
					List list = (List) map.get(new Integer(product));
					if (list == null) {
						list = new ArrayList();
						map.put(new Integer(product), list);
					}
					list.add(timestampConverter);
				}
				Iterator iter = map.keySet().iterator();
				while (iter.hasNext()) {
					int product = ((Integer) iter.next()).intValue();
					List list = (List) map.get(new Integer(product));
					int[] indexes = new int[list.size()];
					for (int i = 0; i < indexes.length; i++) {
						TimestampZalmerioConverter timestampConverter = (TimestampZalmerioConverter) list
								.get(i);
						indexes[i] = timestampConverter.getColumnIndex();
					}
					TimestampDataTransformer trans = createTimestampTransformer(indexes);
					// The product is passed on only when positive; zero or negative leaves the
					// transformer's own setting.
					if (product > 0) {
						trans.setProduct(product);
					}
					transList.add(trans);
				}
			}
		}
		transList.addAll(ConvertersHelper.getDataTransformer(head));
		if (transList.size() > 0) {
			if (transList.size() == 1) {
				return (DataPatternTransformer) transList.get(0);
			} else {
				return new MultiDataTransformer(
						(DataPatternTransformer[]) transList
								.toArray(new DataPatternTransformer[transList
										.size()]));
			}
		}

		return null;
	}
	
	/**
	 * Same collapse rule as getTransformer: none gives null, one is returned as is, several are
	 * wrapped in MultiDataTransformer.
	 */
	protected DataPatternTransformer getGlobalTransformer() {
		ArrayList transList = new ArrayList();
		logBrowser.getRecordMask();
				
		
		VirtualColumnsBuilder virtualColumns = getVirtualColumnsBuilder();
		if(virtualColumns != null ){
			DataPatternTransformer[] trans = virtualColumns.buildVirtualColumnDataTransformeres();
			for ( int i = 0; i< trans.length ; i++){
				if(trans[i] != null){
					transList.add(trans[i]);
				}
			}
		} 
		
				
		if (transList.size() > 0) {
			if (transList.size() == 1) {
				return (DataPatternTransformer) transList.get(0);
			} else {
				return new MultiDataTransformer(
						(DataPatternTransformer[]) transList
								.toArray(new DataPatternTransformer[transList
										.size()]));
			}
		}

		return null;
	}
	
	
	
	/**
	 * The break stops at the first multi-line head, so the list holds at most one transformer and
	 * the result is either that MultiLineRecordTransformer or null.
	 */
	protected RecordTransformer getRecordTransformer(ZalmerioConverter[]heads) {
		ArrayList transList = new ArrayList();
		for (int i = 0; i < heads.length; i++) {
			if(ConvertersHelper.isUseMultiLine(heads[i])){
				MultiLineRecordTransformer trans = new MultiLineRecordTransformer();
				transList.add(trans);
				break;
			}
		}
		if (transList.size() > 0) {
			if (transList.size() == 1) {
				return (RecordTransformer) transList.get(0);
			} else {
				return new MultiRecordTransformer(
						(RecordTransformer[]) transList
								.toArray(new RecordTransformer[transList.size()]));
			}
		}
		return null;
	}
	

	/**
	 * Factory hook so the timestamp transformer type can be replaced by overriding.
	 */
	protected TimestampDataTransformer createTimestampTransformer(int[] indexes) {
		return new TimestampDataTransformer(indexes);
	}

	/**
	 * Multi-entry mode is on when the sub-pattern is not limited to one entity. It then gets
	 * optional partial start and end patterns, each with secondary alternatives whose null entries
	 * are skipped.
	 */
	protected SubPatternParser buildSubPatternParser(ZalmerioConverter subPatternHead) throws Exception{
		SubPatternParser subParser = new SubPatternParser(subPatternHead
				.getPatternToEnd());
		subParser
				.setIsMultiEntries(!ConvertersHelper.isUsingOneEntity(
												subPatternHead, true));
		if (subParser.isMultiEntries()) {
			ZalmerioConverter partialPatternHead = ConvertersHelper
					.getPartialPattern(subPatternHead);
			if (partialPatternHead != null) {
				subParser.setPartialPattern(partialPatternHead
						.getPatternToEnd());
				List list = ConvertersHelper
						.getSeconderyPatterns(partialPatternHead);
				ArrayList seconderyList = new ArrayList();
				for (int i = 0; i < list.size(); i++) {
					ZalmerioConverter converter = (ZalmerioConverter) list.get(i);
					if(converter != null ){
						seconderyList.add(converter.getPatternToEnd());
					}
				}
				subParser
						.setSeconderyPartialPatterns((String[]) seconderyList
								.toArray(new String[seconderyList.size()]));
			}
			ZalmerioConverter partialEndPatternHead = ConvertersHelper
					.getPartialEndPattern(subPatternHead);
			if (partialEndPatternHead != null) {
				subParser.setPartialEndPattern(partialEndPatternHead
						.getPatternToEnd());
				List list = ConvertersHelper
						.getSeconderyPatterns(partialEndPatternHead);
				ArrayList seconderyList = new ArrayList();
				for (int i = 0; i < list.size(); i++) {
					ZalmerioConverter converter = (ZalmerioConverter) list.get(i);
					if(converter != null ){
						seconderyList.add(converter.getPatternToEnd());
					}
				}
				subParser.setSeconderyPartialEndPatterns((String[]) seconderyList
						.toArray(new String[seconderyList.size()]));
			}
		}
		// At this level a null secondary converter is not skipped silently: it sets the emptiness
		// flag on the parser.
		List list = ConvertersHelper.getSeconderyPatterns(subPatternHead);
		ArrayList seconderyList = new ArrayList();
		boolean isEmmptiness = false;
		for (int i = 0; i < list.size(); i++) {
			ZalmerioConverter converter = (ZalmerioConverter) list.get(i);
			if(converter == null ){
				isEmmptiness = true;
			} else {
				seconderyList.add(converter.getPatternToEnd());
			} 
		}
		subParser.setSeconderyPatterns((String[]) seconderyList
				.toArray(new String[seconderyList.size()]));
		subParser.setEmptiness(isEmmptiness);
		
		subParser.getCurrentPatternFieldsCount();
				
		int lastString =  ConvertersHelper.findLastStringConverter(subPatternHead);
		ConvertersHelper.getConvertersCount(subPatternHead);
		// With no string converter to absorb extra text, multi-entry mode is switched off whatever
		// was decided above.
		if( lastString < 0) {
			subParser.setIsMultiEntries(false);
		}
		
		List formatsList = ConvertersHelper.getZalmerioFormats(subPatternHead);
		if(formatsList != null){
			subParser.setZalmerioFormats((ZalmerioFormat[]) formatsList
					.toArray(new ZalmerioFormat[formatsList.size()]));
		}
		
		return subParser;
	}

	
	/**
	 * Builds one NameExpression per entry in nameExprList. If any entry names a path inside an
	 * archive, or a zip password is set, a zip data source is built instead of a plain one. A
	 * preset logDataSource is reused before any parsing.
	 */
	protected LogDataSource createLogDataSource()
	throws Exception{
		
		boolean isZipFileDataSuorce = false;
		
		NameExpression exp = null;
		NameExpression secendoryExp = null;
	
		ArrayList _nameExprList = new ArrayList();
		ArrayList _secenderyExprList = new ArrayList();
		
		if(logDataSource != null){
			updateUsedDataSource(logDataSource);
			return logDataSource;
		}
		
		NameExpression tmpExp = null;
		
		for(int indx = 0 ; indx < nameExprList.size(); indx ++){
	
			tmpExp = (NameExpression) nameExprList.get(indx);
		
			// Splits at top-level commas; splitLogsPattern(String) also overwrites the logsPattern
			// field with this expression's string.
			String[] logsPatternArr = splitLogsPattern(tmpExp.getZalmerioNamePatternsStr());
		
			ArrayList l = new ArrayList();
			ArrayList zalmerioPatterns = new ArrayList();
			
			String filePattern = null;
			String innerFilePattern = null;
			DefaultZalmerioParser parser = null;
			for (int i = 0; i < logsPatternArr.length; i++) {
				
				String logPattern = logsPatternArr[i].trim();
				// Splits a pattern into the archive path and the path inside it; the inner part is
				// null when no inner path is present.
				filePattern = InnerZipFile.getZipPathName(logPattern);
				innerFilePattern = InnerZipFile.getZipInnerPathName(logPattern);
				
				parser = new DefaultZalmerioParser(filePattern);
				parser.parse();
				l.add(parser.getHead().getPatternToEnd());
				zalmerioPatterns.add(logPattern);
				
				// The first pattern naming an inner path ends the loop, so later patterns in the
				// same expression are not used.
				if(innerFilePattern != null ){
					break;
				}
				
			}
		
			exp = new NameExpression(tmpExp.getDirectory(),
					l, zalmerioPatterns, tmpExp.getLogDynamicType(), tmpExp.getLogDynamicTypeToDisplay());
			
			
			if(tmpExp.getZalmerioNamePatternsStr() != null ){
				exp.setZalmerioNamePatternsStr(tmpExp.getZalmerioNamePatternsStr());
			}
			
			// A password with no inner path still forces zip handling, with every name inside the
			// archive accepted through STRING_FILTER.
			if(getZipPassword() != null &&  getZipPassword().length() > 0 && innerFilePattern== null ){
				innerFilePattern = STRING_FILTER;
			}
			
			if(innerFilePattern != null) {
				
				isZipFileDataSuorce = true;
				l = new ArrayList();
				
				// Inner paths use forward slashes; for example, "dir\a.log" becomes "dir/a.log".
				innerFilePattern = innerFilePattern.replaceAll("\\\\", "/");
				
				zalmerioPatterns = new ArrayList();
					
				parser = new DefaultZalmerioParser(innerFilePattern);
				parser.parse();
				
				l.add(parser.getHead().getPatternToEnd());
				zalmerioPatterns.add(innerFilePattern);
				
				secendoryExp = new NameExpression(tmpExp.getDirectory(),
							 l, zalmerioPatterns,tmpExp.getLogDynamicType());
				
				// Keeps the secondary list index-aligned with _nameExprList by padding with nulls.
				// For example, entries 0 (plain), 1 (zip) and 2 (plain) give [null, sec1, null].
				while(indx > _secenderyExprList.size()){
					for(int j = _secenderyExprList.size() ; j  < indx ; j++){
						_secenderyExprList.add(null);
					}
				}
				_secenderyExprList.add(secendoryExp);
			} else if( isZipFileDataSuorce ){
				_secenderyExprList.add(null);
			}
			
			_nameExprList.add(exp);
		}

		// One zip entry is enough to make the whole source a zip source.
		return isZipFileDataSuorce ? 
				createZipLogDataSource(_nameExprList,
						_secenderyExprList, fileFilterConfiguration) : 
					createLogDataSource(_nameExprList, fileFilterConfiguration);
	}
	
	protected String[] splitLogsPattern(String _logsPattern) {
		// Side effect: the field is replaced by the given string before splitting.
		this.logsPattern = _logsPattern;
		return splitLogsPattern();
		
	}
	
	/**
	 * Splits on commas outside braces, trimming every piece except the last. For example,
	 * "a{1,2}.log, b.log" gives ["a{1,2}.log", " b.log"]; callers trim each piece. Null gives an
	 * empty array and "" gives [""].
	 */
	protected String[] splitLogsPattern() {
		if(this.logsPattern == null){
			return new String[0];
		}
		int countParenthesis = 0;
		List list = new LinkedList();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < logsPattern.length(); i++) {
			char c = logsPattern.charAt(i);
			switch (c) {
			case '{':
				countParenthesis++;
				sb.append(c);
				break;
			case '}':
				countParenthesis--;
				sb.append(c);
				break;
			case ',':
				if (countParenthesis == 0) {
					list.add(sb.toString().trim());
					sb = new StringBuffer();
				} else {
					sb.append(c);
				}
				break;
			default:
				sb.append(c);
				break;
			}
		}
		list.add(sb.toString());
		return (String[]) list.toArray(new String[list.size()]);
	}

	protected void updateMultiFilesDataSource(MultiFilesDataSource ds, ArrayList expArr)throws Exception{
		
		updateMultiFilesDataSource(ds, expArr , null);
	}
	
	
	/**
	 * A null filter configuration leaves the data source's existing filter in place; all other
	 * builder settings are always copied. Building the header builder may throw
	 * ZalmerioBuilderException.
	 */
	protected void updateMultiFilesDataSource(MultiFilesDataSource ds, ArrayList expArr,
			FileFilterConfiguration fileFilterConfiguration)throws Exception{
		
		if(fileFilterConfiguration != null){
			ds.setFileFilterConfiguration(fileFilterConfiguration);
		}
		
		ds.updateLocationsInfoList(expArr);
		
		ds.setEncoding(charset);
		ds.setUpdateLines(isUpdateLinesNumber());
		ds.setDataSourceFactory(dsFactory);
		ds.setDynamicFile(isDynamicFiles());
		ds.setFileBehavior(fileBehavior);
		ds.setSortByLastUpdate(isSortByLastUpdate());
		FileDSHeaderBuilder headerBuilder = createLogDataSourceHeaderBuilder();
		if(headerBuilder != null){
			ds.setHeaderBuilder(headerBuilder);
		}
	}
	
	
	protected LogDataSource createLogDataSource(ArrayList nameExpArr)
	throws Exception {
		return createLogDataSource(nameExpArr, null);
	}
	
	/**
	 * With updateDataSource false, the source is returned configured but not yet updated.
	 */
	protected LogDataSource createLogDataSource(ArrayList nameExpArr , 
			FileFilterConfiguration fileFilterConfiguration)
	throws Exception {
		
		if(logDataSource != null){
			updateUsedDataSource(logDataSource);
			return logDataSource;
		}
		
		MultiFilesDataSource result = new MultiFilesDataSource();
		result.setDataViewMode(1);
		
		updateMultiFilesDataSource(result, nameExpArr, fileFilterConfiguration);
	
		result.setDataViewMode(1);
		
		if(updateDataSource){
			result.update();
		}
		return result;
	}

	protected LogDataSource createZipLogDataSource(ArrayList nameExpArr, ArrayList seconderyExpArr)
			throws Exception {
					return createZipLogDataSource(nameExpArr, 
									seconderyExpArr, null);
	}
	
	/**
	 * Unlike the plain path, the zip source is always updated. The secondary list must be
	 * index-aligned with nameExpArr, as createLogDataSource builds it.
	 */
	protected LogDataSource createZipLogDataSource(ArrayList nameExpArr, ArrayList seconderyExpList
			, FileFilterConfiguration fileFilterConfiguration) throws Exception {
		
		if(logDataSource != null){
			updateUsedDataSource(logDataSource);
			return logDataSource;
		}
		
		ZipMultiFilesDataSource result = new ZipMultiFilesDataSource();	
		updateMultiFilesDataSource(result, nameExpArr, fileFilterConfiguration);
		result.setDataViewMode(1);
		
		result.updateSeconderyLocationsInfoList(seconderyExpList);
		result.setZipPassword(getZipPassword());
		
		result.setLogBrowserId(logBrowserID);
		
		result.update();	
		return result;
	
	}

	
	/**
	 * An explicitly set header builder takes precedence over headerPattern, and a null pattern
	 * means no header. FILE_TIME_HEADER is compared ignoring case and uses the file time instead
	 * of parsing. Any failure is logged and rethrown as ZalmerioBuilderException.
	 */
	protected FileDSHeaderBuilder createLogDataSourceHeaderBuilder() throws ZalmerioBuilderException{
		
		
		if(dataSourceHeaderBuilder != null){
			return dataSourceHeaderBuilder;
		}
		
		if(headerPattern == null) return null;
		
		FileDSHeaderBuilder fdsHeaderBuilder = new FileDSHeaderBuilder();
		
		try {
			if (headerPattern.equalsIgnoreCase(FILE_TIME_HEADER)) {
				fdsHeaderBuilder.setUseFileTime(true);
			}else {				
				DefaultZalmerioParser parser = new DefaultZalmerioParser(headerPattern);
				parser.parse();
				ZalmerioConverter head = parser.getHead();
				if (head == null) {
					throw new ZalmerioBuilderException("Invalid header pattern - "
										+ headerPattern);
				}				
				LogRecordBuilder builder = new LogRecordBuilder();
				// The header is parsed with the same machinery as records, so the header pattern
				// also gets the data transformers chosen from logBrowser's record mask.
				builder.setPatternParser(buildPatternsParser(new ZalmerioConverter[]{head}));
				fdsHeaderBuilder.setBuilder(builder);
				fdsHeaderBuilder.setNumberOfRecordsToCheck(getHeaderCheckNumOfRecords());
			}
			
			return fdsHeaderBuilder;
		} catch (Exception e) {
			log.error("Failed to createLogDataSourceHeader",e);
			throw new ZalmerioBuilderException(e.getMessage(),e);
		}
	}
			
	/**
	 * Once set, every data source creation path returns this instance instead of building a new
	 * one.
	 */
	public void setLogDataSource(LogDataSource _logDataSource) {
		logDataSource = _logDataSource;
	}
	
	/**
	 * The shared source is refreshed only when its line-update flag actually changed.
	 */
	protected void updateUsedDataSource(LogDataSource ds) throws Exception{
		if(setUsedDataSource(ds)){
			ds.update();
		}
	}
	
	protected boolean setUsedDataSource(LogDataSource ds) throws Exception{
		if(ds != null && ds instanceof MultiFilesDataSource){
			return setUsedDataSource((MultiFilesDataSource) ds);
		}
		return false;
	}
	
	/**
	 * The header builder is applied again on every reuse; the method returns true only when the
	 * updateLines flag was changed.
	 */
	protected boolean setUsedDataSource(MultiFilesDataSource ds) throws Exception{
		FileDSHeaderBuilder headerBuilder = createLogDataSourceHeaderBuilder();
		if(headerBuilder != null){
			ds.setHeaderBuilder(headerBuilder);
		}
		
		if(ds.isUpdateLines() != isUpdateLinesNumber() ){
			ds.setUpdateLines(isUpdateLinesNumber());
			return true;
		}
		return false;
	}
		
	/**
	 * Copies the builder's fields onto logBrowser. Integer.parseInt throws on a non-numeric leap.
	 * An unrecognized zone ID yields GMT from TimeZone.getTimeZone.
	 */
	protected void initLogBrowserManager() {

		logBrowser.setID(logBrowserID);
		logBrowser.setName(logBrowserName);
		logBrowser.setDescription(logdescription);
		logBrowser.setType(getType());
		
		if (logBrowserDefaultLeap != null && logBrowserDefaultLeap.length() > 0) {
			logBrowser.setDefaultLeap(Integer.parseInt(logBrowserDefaultLeap));
		} 
		if (timeZoneId != null && timeZoneId.equals("default")) {
			logBrowser.setTimeZone(TimeZone.getDefault());
			logBrowser.setUsingDefaultTimeZone(true);
		} else {
			logBrowser.setTimeZone(TimeZone.getTimeZone(timeZoneId));
			logBrowser.setUsingDefaultTimeZone(false);
		}
		logBrowser.setCharset(charset);
		
		logBrowser.setUseIndexing(useIndexing);
		logBrowser.setUseIndexingForDateSearch(useIndexingForDateSearch);
		logBrowser.setIndexNullValues(indexNullValues);
		logBrowser.setUseQuickFilter(useQuickFilter);
		logBrowser.setUseWholeWords(useWholeWords);
		logBrowser.setOnline(online);
		logBrowser.setComputeStatistics(computeStatistics);
		logBrowser.setUseInDashboard(useInDashboard);
		logBrowser.setUseInDashboardTask(useInDashboardTask);
		logBrowser.setUseSearchSuggestions(useSearchSuggestions);
		logBrowser.setCollectionUnits(collectionUnits);
		logBrowser.setHost(host);
		logBrowser.setScannerRoot(scannerRoot);
		
	}
	
	/**
	 * After this, build steps that touch logBrowser need a manager set again or clearLbm called.
	 */
	public void clean(){
		logBrowser = null;
	}
	
	/**
	 * Starts from a blank manager, so a following updateBuilder fills every field from this
	 * builder.
	 */
	public void clearLbm() {
		logBrowser = new LogBrowsingManager();	
	}
	
	public boolean saveLogBrowser(LogBrowsingManager lbromang,
			Module module) throws Exception {
		return saveLogBrowser(lbromang, module, null);
	}
	
	/**
	 * A null manager returns false without contacting the site administrator. A failure while
	 * adding is logged and reported as false rather than thrown.
	 */
	public boolean saveLogBrowser(LogBrowsingManager lbromang,
			Module module,UserContext userContext) throws Exception {
		if (lbromang == null) {
			return false;
		}
		SiteAdministrator admin = SiteManagment.getAdminInstance();
		try {
			admin.addLogBrowser(lbromang, module,userContext);
			return true;
		} catch (Exception e) {
			log.error("Failed to save log "+lbromang.getName(),e);
		}
		return false;
	}

	/**
	 * Returns null here; subclasses may supply a parser.
	 */
	protected ZalmerioParser getParser() {
		return null;
	}

	public JobStatus getJobStatus() {
		return null;
	}

	public boolean isLogCanBeUsed() {
		return true;
	}

	public void doFinished() {
		return;
	}

	public VirtualColumnsBuilder getVirtualColumnsBuilder() {
		return virtualColumnsBuilder;
	}

	public void setVirtualColumnsBuilder(
			VirtualColumnsBuilder virtualColumnsBuilder) {
		this.virtualColumnsBuilder = virtualColumnsBuilder;
	}

	public String getZipPassword() {
		return zipPassword;
	}

	/**
	 * Null is stored as an empty string, so getZipPassword never returns null.
	 */
	public void setZipPassword(String _zipPassword) {
	
		if(_zipPassword == null){
			_zipPassword = "";
		}
		this.zipPassword = _zipPassword;
	}

	public int getHeaderCheckNumOfRecords() {
		return headerCheckNumOfRecords;
	}

	public void setHeaderCheckNumOfRecords(int headerCheckNumOfRecords) {
		this.headerCheckNumOfRecords = headerCheckNumOfRecords;
	}

	public String getHeaderPattern() {
		return headerPattern;
	}

	public void setHeaderPattern(String headerPattern) {
		this.headerPattern = headerPattern;
	}
	
	
	/**
	 * With updateParams true, headerPattern and the record count are synced from the builder. A
	 * file-time builder gives FILE_TIME_HEADER and 1000; a null builder gives a null pattern and
	 * 1000. With false, only the builder is stored.
	 */
	public void setDataSourceHeaderBuilder(FileDSHeaderBuilder dataSourceHeaderBuilder,boolean updateParams) {
		this.dataSourceHeaderBuilder = dataSourceHeaderBuilder;
		
		if(updateParams){
			if(dataSourceHeaderBuilder != null){
				if(!dataSourceHeaderBuilder.isUseFileTime()){
					setHeaderPattern(LogAdminHelper.getLogRecordBuilderPattern(dataSourceHeaderBuilder
							.getBuilder()));
					setHeaderCheckNumOfRecords(dataSourceHeaderBuilder.getNumberOfRecordsToCheck());
				} else {
					setHeaderPattern(FILE_TIME_HEADER);
					setHeaderCheckNumOfRecords(1000);
				}
				
			} else {
				setHeaderPattern(null);
				setHeaderCheckNumOfRecords(1000);
	
			}
		}
		
	}

	public boolean isDynamicFiles() {
		return dynamicFiles;
	}

	public void setDynamicFiles(boolean dynamicFiles) {
		this.dynamicFiles = dynamicFiles;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}
	
	public String getFileType(){
		return fileType;
	}
	
	public void setFileType(String fileType){
		this.fileType = fileType;
	}

	public boolean isSortByLastUpdate() {
		return sortByLastUpdate;
	}

	public void setSortByLastUpdate(boolean sortByLastUpdate) {
		this.sortByLastUpdate = sortByLastUpdate;
	}

	public FileFilterConfiguration getFileFilterConfiguration() {
		return fileFilterConfiguration;
	}

	public void setFileFilterConfiguration(
			FileFilterConfiguration fileFilterConfiguration) {
		this.fileFilterConfiguration = fileFilterConfiguration;
	}

	public RepositoryInfo getRepositoryInfo() {
		return repositoryInfo;
	}

	public void setRepositoryInfo(RepositoryInfo repositoryInfo) {
		this.repositoryInfo = repositoryInfo;
	}
	
	/**
	 * Returns the stored AuthenticationAccount typed as Account.
	 */
	public Account getAuthenticationAccount() {
		return authenticationAccount;
	}

	public void setAuthenticationAccount(
			AuthenticationAccount authenticationAccount) {
		this.authenticationAccount = authenticationAccount;
	}

	public boolean isComputeStatistics() {
		return computeStatistics;
	}
	
	public void setComputeStatistics(boolean computeStatistics) {
		this.computeStatistics = computeStatistics;
	}

	public boolean isUseInDashboard() {
		return useInDashboard;
	}

	public void setUseInDashboard(boolean useInDashboard) {
		this.useInDashboard = useInDashboard;
	}

	public boolean isUseInDashboardTask() {
		return useInDashboardTask;
	}

	public void setUseInDashboardTask(boolean useInDashboardTask) {
		this.useInDashboardTask = useInDashboardTask;
	}

	public ArrayList getNameExprList() {
		return nameExprList;
	}

	public void setNameExprList(ArrayList nameExprList) {
		this.nameExprList = nameExprList;
	}
	
	
	public PatternDetectionTest getPatternDetection() {
		return patternDetection;
	}

	public void setPatternDetection(PatternDetectionTest patternDetection) {
		this.patternDetection = patternDetection;
	}
	
	public void clearPatternDetection(){
		patternDetection = null;
	}
	
	public boolean isDuplicateMode() {
		return isDuplicateMode;
	}

	public void setDuplicateMode(boolean isDuplicateMode) {
		this.isDuplicateMode = isDuplicateMode;
	}
	/**
	 * Keeps an existing manager and re-initializes it with the new heads; null heads leave it
	 * unchanged.
	 */
	protected void initPatternManager(ZalmerioConverter[] heads) {
		if(heads == null) {
			return;
		}
		if(patternManager == null){
			patternManager = new PatternManager();
		}
		
		patternManager.init(heads);
	}

	public PatternManager getPatternManager() {
		return patternManager;
	}

	public void setPatternManager(PatternManager patternManager) {
		this.patternManager = patternManager;
	}

	public boolean isUseSearchSuggestions() {
		return useSearchSuggestions;
	}

	public void setUseSearchSuggestions(boolean useSearchSuggestions) {
		this.useSearchSuggestions = useSearchSuggestions;
	}

	public HashSet getApplicationsIds() {
		return applicationsIds;
	}

	public void setApplicationsIds(HashSet applicationsIds) {
		this.applicationsIds = applicationsIds;
	}

	public int getFileBehavior() {
		return fileBehavior;
	}

	public void setFileBehavior(int fileBehavior) {
		this.fileBehavior = fileBehavior;
	}

	public boolean isIgnoreDSUpdate() {
		return ignoreDSUpdate;
	}

	public void setIgnoreDSUpdate(boolean ignoreDSUpdate) {
		this.ignoreDSUpdate = ignoreDSUpdate;
	}

	public HashSet getCollectionUnits() {
		return collectionUnits;
	}

	public void setCollectionUnits(HashSet collectionUnits) {
		this.collectionUnits = collectionUnits;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getScannerRoot() {
		return scannerRoot;
	}

	public void setScannerRoot(String scannerRoot) {
		this.scannerRoot = scannerRoot;
	}

	public boolean isUpdateDataSource() {
		return updateDataSource;
	}

	public void setUpdateDataSource(boolean updateDataSource) {
		this.updateDataSource = updateDataSource;
	}
}
