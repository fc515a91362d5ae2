/*
 * Serves a chronological, page-by-page view of records. Configuration comes from an XML element:
 * setBasicConfiguration reads the flags, and setAll builds the mask, customization manager, filter
 * manager and data builder, in that order. initBasicElementWithAttributes and addAllElements write
 * the same settings back. Navigation methods build a LinearDataQuery through createQuery with a
 * type number. getEntries then routes it either through a quick-search probe or straight to
 * getEntries0. getEntries0 cancels the previous query, records the new one, fetches records
 * through getLinearDataBuilder and wraps them in a sortable table model. Calls share state through
 * searchFilter, lastQuery, lastFilterInfo and the single filtermang instance.
 */
package zalmerio.eye;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import omega.ui.models.OTableModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordFilter;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.RecordsResult;
import zalmerio.eye.data.filters.Filter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.index.IndexStatus;
import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.index.adapters.SearchAdapter;
import zalmerio.eye.data.index.adapters.defaultadapter.LogsIndexerRunner;
import zalmerio.eye.data.linear.LinearDataBuilder;
import zalmerio.eye.data.linear.LinearDataQuery;
import zalmerio.eye.data.linear.LinearQueryStatus;
import zalmerio.eye.data.linear.LinearRecord;
import zalmerio.eye.data.linear.LinearRecordsResult;
import zalmerio.eye.data.linear.ProxyLinearDataBuilder;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.util.FilterHelper;
import zalmerio.eye.logview.LogEyeCellRenderer;
import zalmerio.eye.logview.LogEyeModel;
import zalmerio.eye.logview.LogEyeRowRenderer;
import zalmerio.eye.logview.LogViewLegend;
import zalmerio.eye.remote.ProxyDataBuilder;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.search.SearchTerm;

/**
 * This class implement linear browsing of records
 * <p>
 * All relatede opeartion are set in this level, such as customization, filters,
 * sorting , mapping etc.
 */
public class LinearBrowsingManager extends DataBrowsingManager {

	/**
	 * Read once per instance from the "logger.isDebugMode" property, default false. It must be
	 * true together with log.isDebugEnabled() for getRecordsResult to time and log each fetch.
	 */
	public final boolean isDebugMode = Configuration.getInstance()
			.getPropertiesManager().getPropertyAsBoolean("logger.isDebugMode",
					false);

	/**
	 * XML attribute names. setBasicConfiguration reads them and initBasicElementWithAttributes
	 * writes them.
	 */
	public final static String DEFAULT_LEAP_ATT = "default_leap";

	public final static String SEARCH_FILTER_DEF_ATT = "SearchAndFilterDefinition";

	public final static String ZALMERIO_PATTERN_ATT = "zalmerio_pattern";

	public final static String IS_IMPORTED_ATT = "isImported";

	public final static String IS_ONLINE_ATT = "isOnline";

	public final static String CHARSET_ATT = "charset";

	public final static String IS_TAIL_SUPPORTED_ATT = "isTailSupported";

	public final static String USE_INDEXING_ATT = "useIndexing";
	
	public final static String USE_INDEXING_FOR_DATE_SEARCH_ATT = "useIndexingForDateSearch";
	
	public final static String INDEX_NULL_VALUES_ATT = "indexNullValues";

	public final static String USE_PROXY_ATT = "useProxy";
	
	public final static String USE_IN_SEARCH_ENGINE_ATT = "useInSearchEngine";

	public final static String USE_QUICK_FILTER_ATT = "useQuickFilter";

	public final static String USE_WHOLE_WORDS_ATT = "useWholeWords";

	public final static String CONSOLIDATION_ATT = "consolidation";

	public final static String COMPUTE_STATISTICS_ATT = "computeStatistics";

	public final static String USE_IN_DASHBOARD_ATT = "useInDashboard";

	public final static String USE_IN_DASHBOARD_TASK_ATT = "useInDashboardTask";
	
	public final static String USE_SEARCH_SUGGESTIONS_ATT = "useSearchSuggestions";

	public final static String COLLECTION_UNITS_ATT = "collectionUnits";

	/**
	 * Same attribute name as COLLECTION_UNITS_ATT, so the source log id and the collection unit
	 * list are read from, and written to, one attribute.
	 */
	public final static String SOURCE_LOG_ID_ATT = COLLECTION_UNITS_ATT;
	
	public final static String HOST_ATT = "host";
	
	public final static String SCANNER_ROOT_ATT = "scannerRoot";
	
	
	/** legend */
	protected LogViewLegend legend = null;
	/**
	 * Builder created from configuration. setLinearDataBuilder wraps it in dataBuilderProxy, and
	 * getLinearDataBuilder decides which of the two serves queries.
	 */
	protected LinearDataBuilder dataBuilder = null;

	/**
	 * Wrapper around dataBuilder built by createDataBuilderProxy. It is used only while
	 * isUsingProxy is true and ignoreProxy is false.
	 */
	protected LinearDataBuilder dataBuilderProxy = null;

	protected RecordMask masker = null;
	protected CustomizationManager cusmang = null;
	protected FilterManager filtermang = null;
	protected SearchManager searchmang = null;

	/**
	 * Non-null exactly while a quick search is active, which is what isUsingQuickSearch tests.
	 * getSearchEntries swaps in a clone carrying the position of the last match, so the next
	 * search continues from there.
	 */
	protected QuickSearchFilter searchFilter;

	protected String charset;

	/**
	 * Empty by default. setBasicConfiguration replaces an empty attribute value with the
	 * "searchAndFilterDef" property, falling back to "START".
	 */
	protected String searchAndFilterDef = "";

	protected boolean useQuickFilter = false;

	/**
	 * Default taken from the "useWholeWordsInQuickFilter" property (true if unset). It is passed
	 * to each new QuickSearchFilter.
	 */
	protected boolean useWholeWords = Configuration.getInstance()
			.getPropertiesManager().getPropertyAsBoolean("useWholeWordsInQuickFilter", true);

	/**
	 * Text and date indexing are switched on in updateSearchingQuery only while this is true.
	 */
	protected boolean local = true;

	protected LinearBrowsingManager zoomOutLbm = null;
	
	protected boolean computeStatistics = true;
	
	protected boolean computeKnowledge = true;
	
	protected boolean computeAnalytics = true;
	
	protected boolean useInDashboard = true;
	
	protected boolean useInDashboardTask = true;
	
	protected boolean useSearchSuggestions = true;
	
	/** Collection Units Ids */
	protected HashSet collectionUnits = new HashSet();

	protected String host = null;
	
	protected String scannerRoot = null;

	/**
	 * Holds the underlying column index that setSorterColumn maps from a displayed column through
	 * the customization manager.
	 */
	protected int sortIndex = -1;

	/**
	 * Stays -1 until setBasicConfiguration parses the default leap attribute. That attribute must
	 * hold an integer, or Integer.parseInt throws.
	 */
	protected int defleap = -1;

	/**
	 * When false, createQuery attaches no filter, so queries read unfiltered records.
	 */
	protected boolean isFilterActive = true;
	
	/**
	 * Holds the key of the first record of the last non-empty filtered page and the filter id that
	 * produced it. getLastFilterEntries uses it to return there.
	 */
	protected LastFilterInfo lastFilterInfo = null;

	/**
	 * Copied into each query by createQuery.
	 */
	protected boolean addOrigDataToResult = false;
	
	protected boolean maskData = true;

	/** property keeping current running query */
	protected LinearDataQuery lastQuery;

	/**
	 * createQuery asks the builder to update data only when the source is not imported and is
	 * online.
	 */
	protected boolean isImported = false;
	
	protected boolean isOnline = true;
	
	/**
	 * Consulted by getLinearDataBuilder together with ignoreProxy and the presence of
	 * dataBuilderProxy.
	 */
	protected boolean isUsingProxy = true;

	/** property enabling ignoring proxying DataBuilder */
	protected boolean ignoreProxy = false;
	
	/**
	 * Renderers and model are created once and then re-pointed on later calls, so callers share
	 * the same instances.
	 */
	protected LogEyeCellRenderer celrend = null;
	protected LogEyeRowRenderer rowrend = null;
	protected LogEyeModel logeyemodel = null;

	protected boolean isTailSupported = true;

	protected boolean isTemporary = false;
	
	protected boolean isSnapshot = false;

	protected boolean isOlapView = false;

	protected boolean useFastDate = true;
	
	protected boolean consolidation = false;
	
	/**
	 * Set by dispose.
	 */
	protected boolean disposed = false;
	
	/**
	 * Cache of the last value computed by updateIndexStatus. It is null until then, or when no
	 * index adapter exists.
	 */
	protected IndexStatus indexStatus;
	
	/**
	 * Created lazily by getLogsIndexerRunner and dropped by clearIndexRunner.
	 */
	protected LogsIndexerRunner indexRunner;
	
	protected boolean useIndexing = false;
	
	protected boolean useIndexingForDateSearch = false;
	
	protected boolean indexNullValues = false;
	
	protected String sourceLogId = null;
	
	protected boolean showDashboardInLogView = true;

	/**
	 * Both dates stay -1 until set through their setters.
	 */
	protected long firstDate = -1l;

	protected long firstDateChecked = -1l;
	
	/**
	 * Never null, because setSortintManager ignores a null argument. getEntries0 and the cell
	 * renderer read it.
	 */
	protected SortingManager sortManager = new SortingManager();
	
	/**
	 * Ctor for data browsing manager. It creates the legend
	 */
	public LinearBrowsingManager() {
		// Only the legend is built here. Builders, mask and managers arrive later through setAll
		// or the setters.
		legend = new LogViewLegend();
	}

	public void setSortintManager(SortingManager sortMan) {
		// A null argument keeps the current manager, which keeps sortManager non-null.
		if (sortMan == null)
			return;

		sortManager = sortMan;
	}

	public SortingManager getSortingManager() {
		return sortManager;
	}

	/**
	 * This method get piece of basic configuration related to this browsing
	 * manager.
	 * <p>
	 * Among many parameters , it set default leap.
	 */
	protected void setBasicConfiguration(Element elem) {
		// Superclass attributes are read first, then those specific to linear browsing.
		super.setBasicConfiguration(elem);
		
		defleap = Integer.parseInt(elem.getAttribute(DEFAULT_LEAP_ATT));
		
		// An absent or empty attribute falls back to the global property, then to "START".
		searchAndFilterDef = elem.getAttribute(SEARCH_FILTER_DEF_ATT);
		if(searchAndFilterDef == null || searchAndFilterDef.length() == 0) 
			searchAndFilterDef = Configuration.getInstance()
			.getPropertiesManager().getProperty("searchAndFilterDef", "START");
		
		String ism = elem.getAttribute(IS_IMPORTED_ATT);
		// Only the exact text "true" sets the flag. Any other value, including "TRUE" or the empty
		// string the DOM returns for an absent attribute, sets it to false.
		if (ism != null) {
			setImported(ism.equals("true") ? true : false);
		}
		
		// Passes true as the fallback value for the online flag.
		setOnline(XMLUtil.getAttribute(elem, IS_ONLINE_ATT, true));
		
		charset = elem.getAttribute(CHARSET_ATT);
		// A blank charset is stored as null, so initBasicElementWithAttributes later omits the
		// attribute.
		if(charset != null) {
			if(charset.trim().length() == 0){
				charset = null;
			} else 
				setCharset(charset);
		}
		
		// For this and the following boolean attributes, a blank or absent value leaves the
		// current field value unchanged. Only the exact text "true" enables the flag.
		String value = elem.getAttribute(IS_TAIL_SUPPORTED_ATT);
		if(value != null && value.trim().length() > 0){
			boolean enabled = value.equals("true");
			setTailSupported(enabled);
		}
		
		value = elem.getAttribute(USE_INDEXING_ATT);
		if(value != null && value.trim().length() > 0){
			boolean enabled = value.equals("true");
			setUseIndexing(enabled);
		}
		
		value = elem.getAttribute(USE_INDEXING_FOR_DATE_SEARCH_ATT);
		if(value != null && value.trim().length() > 0){
			boolean enabled = value.equals("true");
			setUseIndexingForDateSearch(enabled);
		} else {
			value = Configuration.getInstance().getPropertiesManager().getProperty("useIndexingForDateSearch", null);
			if(value!=null && value.equals("true"))
				setUseIndexingForDateSearch(true);
		}
		
		value = elem.getAttribute(INDEX_NULL_VALUES_ATT);
		if(value != null && value.trim().length() > 0){
			boolean enabled = value.equals("true");
			setIndexNullValues(enabled);
		}
		
		value = elem.getAttribute(USE_PROXY_ATT);
		if(value != null && value.trim().length() > 0){
			boolean enabled = value.equals("true");
			setUsingProxy(enabled);
		}
		
		value = elem.getAttribute(USE_QUICK_FILTER_ATT);		
		if(value != null && value.trim().length() > 0){
			boolean enabled = value.equals("true");
			setUseQuickFilter(enabled);
		}
		
		value = elem.getAttribute(USE_WHOLE_WORDS_ATT);		
		if(value != null && value.trim().length() > 0){
			boolean enabled = value.equals("true");
			setUseWholeWords(enabled);
		}
		
		value = elem.getAttribute(CONSOLIDATION_ATT);		
		if(value != null && value.trim().length() > 0){
			boolean enabled = value.equals("true");
			setConsolidation(enabled);
		}

		setComputeStatistics(XMLUtil.getAttribute(elem, COMPUTE_STATISTICS_ATT, true));

		// Global properties supply the defaults, and an attribute on the element overrides them.
		boolean defUseInDashboard = Configuration.getInstance()
				.getPropertiesManager().getPropertyAsBoolean(USE_IN_DASHBOARD_ATT, true);

		setUseInDashboard(XMLUtil.getAttribute(elem, USE_IN_DASHBOARD_ATT, defUseInDashboard));

		boolean defUseInDashboardTask = Configuration.getInstance()
				.getPropertiesManager().getPropertyAsBoolean(USE_IN_DASHBOARD_TASK_ATT, false);
		
		setUseInDashboardTask(XMLUtil.getAttribute(elem, USE_IN_DASHBOARD_TASK_ATT, defUseInDashboardTask));
		
		boolean defUseSearchSuggestions = Configuration.getInstance()
		.getPropertiesManager().getPropertyAsBoolean("logview." + USE_SEARCH_SUGGESTIONS_ATT, true);

		setUseSearchSuggestions(XMLUtil.getAttribute(elem, USE_SEARCH_SUGGESTIONS_ATT, defUseSearchSuggestions));
		
		// The source log id takes the whole raw attribute value, while the code below splits the
		// same value into collection units.
		setSourceLogId(XMLUtil.getAttribute(elem, COLLECTION_UNITS_ATT, null));
		
		String cuIds = XMLUtil.getAttribute(elem, COLLECTION_UNITS_ATT, null);
		// A fresh set replaces the previous one, so loading configuration twice does not
		// accumulate ids.
		collectionUnits = new HashSet();
		if(cuIds!=null && cuIds.length()>0) {
			// The value is split on commas without trimming: "a,b" gives {"a","b"}, while "a, b"
			// gives {"a"," b"}.
			String[] cuIdsArr = cuIds.split(",");
			for(int i=0;i<cuIdsArr.length;i++)
				addCollectionUnit(cuIdsArr[i]);
		}
		
		setHost(XMLUtil.getAttribute(elem, HOST_ATT, null));
		setScannerRoot(XMLUtil.getAttribute(elem, SCANNER_ROOT_ATT, null));
	}

	public boolean isImported(){
		return isImported;
	}

	public void setImported(boolean status) {
		isImported = status;
	}

	public boolean isTemporary() {
		return isTemporary;
	}

	public void setTemporary(boolean isTemporary) {
		this.isTemporary = isTemporary;
	}

	public void setLegend(LogViewLegend _legend) {
		legend = _legend;
	}

	public LogViewLegend getLegend() {
		return legend;
	}

	/**
	 * This class has no file-based source, so it returns an empty array.
	 */
	public File[] getDataSoucreAsFiles(){
		return new File[0];
	}

	/**
	 * Releases the builders and the index runner when the object is collected, in case dispose was
	 * not called.
	 */
	protected void finalize() throws Throwable {
		super.finalize();
		
		dispose();
	}
	
	/**
	 * Disposes both the direct builder and its proxy, cancels any running indexer, then marks this
	 * manager disposed.
	 */
	public void dispose() {
		if(dataBuilder!=null)
			dataBuilder.dispose();
		
		if(dataBuilderProxy!=null)
			dataBuilderProxy.dispose();
		
		clearIndexRunner();
		
		setDisposed(true);
	}
	
	protected void initBasicElementWithAttributes(Element elem) {
		super.initBasicElementWithAttributes(elem);

		// Writes back the values setBasicConfiguration reads, so a saved element can be loaded
		// again.
		elem.setAttribute(DEFAULT_LEAP_ATT, String.valueOf(defleap));
		
		elem.setAttribute(SEARCH_FILTER_DEF_ATT, searchAndFilterDef);

		elem.setAttribute(IS_IMPORTED_ATT, String.valueOf(isImported()));
		
		elem.setAttribute(IS_ONLINE_ATT, String.valueOf(isOnline()));
		
		// Omitted when charset is null, which is how a blank charset is stored.
		if(charset != null){
			elem.setAttribute(CHARSET_ATT, charset);
		}
					
		elem.setAttribute(IS_TAIL_SUPPORTED_ATT, String.valueOf(isTailSupported()));
		
		elem.setAttribute(USE_INDEXING_ATT, String.valueOf(isUseIndexing()));
		
		elem.setAttribute(USE_INDEXING_FOR_DATE_SEARCH_ATT, String.valueOf(isUseIndexingForDateSearch()));
		
		elem.setAttribute(INDEX_NULL_VALUES_ATT, String.valueOf(isIndexNullValues()));
		
		elem.setAttribute(USE_PROXY_ATT, String.valueOf(isUsingProxy()));
		
		elem.setAttribute(USE_QUICK_FILTER_ATT, String.valueOf(isUseQuickFilter()));
		
		elem.setAttribute(USE_WHOLE_WORDS_ATT, String.valueOf(isUseWholeWords()));
		
		elem.setAttribute(CONSOLIDATION_ATT, String.valueOf(isConsolidation()));

		elem.setAttribute(COMPUTE_STATISTICS_ATT, String.valueOf(isComputeStatistics()));

		// isUseInDashboard also checks the log type, so the saved value can be false even after
		// setUseInDashboard(true).
		elem.setAttribute(USE_IN_DASHBOARD_ATT, isUseInDashboard() ? "true" : "false");
		
		elem.setAttribute(USE_IN_DASHBOARD_TASK_ATT, isUseInDashboardTask() ? "true" : "false");
		
		elem.setAttribute(USE_SEARCH_SUGGESTIONS_ATT, String.valueOf(isUseSearchSuggestions()));
		
		String cuIds = null;
		// Ids are joined with commas in HashSet iteration order, which need not match the order
		// they were loaded in.
		if(collectionUnits != null && collectionUnits.size()>0) {
			StringBuffer sb = new StringBuffer();
			for(Iterator it = collectionUnits.iterator();it.hasNext();) {
				String cuId = (String)it.next();
				if(sb.length()>0)
					sb.append(",");
				sb.append(cuId);
			}
			cuIds = sb.toString();
		}
		if(cuIds!=null)
			elem.setAttribute(COLLECTION_UNITS_ATT, cuIds);
		
		// Written after the joined ids to the same attribute name, so a non-null source log id
		// replaces them.
		if(getSourceLogId()!=null)
			elem.setAttribute(COLLECTION_UNITS_ATT, getSourceLogId());
		
		if(host!=null)
			elem.setAttribute(HOST_ATT, host);
		
		if(getScannerRoot()!=null)
			elem.setAttribute(SCANNER_ROOT_ATT, getScannerRoot());
	}
	
	/**
	 * This method override its super class method. It enable save status of
	 * this browsing manager
	 */
	protected void addAllElements(Document doc, Element elem) {
		super.addAllElements(doc, elem);
		
		// dataBuilder is not null-checked here, so it must be set before saving. The mask and the
		// managers are optional.
		elem.appendChild(dataBuilder.getConfiguration(doc));
		if(masker != null) {
			elem.appendChild(masker.getConfiguration(doc));
		}
		if(cusmang != null){
			elem.appendChild(cusmang.getConfiguration(doc));
		}
		if(filtermang != null) {
			elem.appendChild(filtermang.getConfiguration(doc));
		}
	}

	/** getter for filter manager */
	public FilterManager getFilterManager() {
		return filtermang;
	}

	/** getter for default leap */
	public int getDefaultLeap(){
		return defleap;
	}

	public void setDefaultLeap(int defleap){
		this.defleap = defleap;
	}
	
	public String getSearchAndFilterDef(){
		return searchAndFilterDef;
	}

	public void setSearchAndFilterDef(String searchAndFilterDef){
		this.searchAndFilterDef = searchAndFilterDef;
	}	
	
	/** Sets identification for this browser */
	public void setID(String id){
		super.setID(id);
		// Keeps the mask's browser id in step with this manager's id.
		if(masker != null){
			masker.setLogBrowserID(id);
		}
	}
	
	public String getCharset(){
		return charset;
	}

	public void setCharset(String charset){
		this.charset = charset; 
	}
	
	/**
	 * This method set data builder for this LinearBrowsingManager(Chonologic
	 * view) and creates a proxy around it.
	 * @param builder LinearDataBuilder to set
	 */
	public void setLinearDataBuilder(LinearDataBuilder builder) {
		dataBuilder = builder;
		// A new proxy is built around each non-null builder.
		if(builder!=null)
			setDataBuilderProxy(createDataBuilderProxy(builder));
	}

	public void setCustomizationManager(CustomizationManager cusmang) {
		this.cusmang = cusmang;
	}

	public void setFilterManager(FilterManager filtermang) {
		this.filtermang = filtermang;
	}

	public void setRecordMask(RecordMask masker) {
		this.masker = masker;
	}

	public void setSearchManager(SearchManager searchmang) {
		this.searchmang = searchmang;
	}

	protected void setAll(Element e) {
		// The mask must exist before the customization and filter managers, because both take
		// getRecordMask(). The data builder comes last.
		initRecordMask(e);
		initCustomizationManager(e);
		initFilterManager(e);
		initDataBuilder(e);
	}
	
	public RecordMask getRecordMask() {
		return masker;
	}
	
	protected Element getElementByTag(Element e, String name){
		return XMLUtil.getFirstElementByTagName(e,name);
	}

	protected void initDataBuilder(Element e) {
		Element elem = getElementByTag(e, "DataBuilder");
		if (elem != null) {
			// The builder class is chosen by the element's "classKey" attribute under the
			// "DATA_BUILDER" resource key.
			LinearDataBuilder builder = (LinearDataBuilder) Configuration
					.getInstance().getClassResourceManager().createObjectByKey(
							"DATA_BUILDER", elem.getAttribute("classKey"));
			if (builder != null) {
				builder.setConfiguration(elem);
				// A ProxyDataBuilder gets as its remote builder whatever
				// getDefaultLinearDataBuilder returns at this moment. That is the previously set
				// builder, possibly null, because setLinearDataBuilder runs only afterwards.
				if(builder instanceof ProxyDataBuilder) {
					((ProxyDataBuilder)builder).setRemoteBuilder(getDefaultLinearDataBuilder());
				}
				setLinearDataBuilder(builder);
			}
		}
	}

	protected LinearDataBuilder createDataBuilderProxy(LinearDataBuilder builder) {
		// create proxy
		ProxyLinearDataBuilder proxy = new ProxyLinearDataBuilder();
		proxy.setLinearDataBuilder(builder);
		
		return proxy;
	}

	protected void setDataBuilderProxy(LinearDataBuilder proxy) {
		dataBuilderProxy = proxy;
	}
	
	protected void initCustomizationManager(Element e) {
		Element elem = getElementByTag(e,"CustomizationManager");
		if ( elem != null) {
			// Each call builds a new manager from the element, replacing any earlier one.
			cusmang = new CustomizationManager();
			cusmang.setConfiguration(elem);
			RecordMask mask = getRecordMask();
			if (mask != null)
				cusmang.setMask(mask);
		}
	}

	protected void initFilterManager(Element e) {
		Element elem = getElementByTag(e,"FilterManager");
		if (elem != null) {
			filtermang = new FilterManager();
			// The mask is passed into setConfiguration and set again afterwards. The filter
			// manager also takes this manager's time zone.
			filtermang.setConfiguration(elem,getRecordMask());
			filtermang.setTimeZone(getTimeZone());
			RecordMask mask = getRecordMask();
			if (mask != null)
				filtermang.setMask(mask);
		}
	}	
	
	protected void initRecordMask(Element e) {
		Element elem = getElementByTag(e,"RecordMask");
		if (elem != null) {
			masker = new RecordMask();
			masker.setConfiguration(elem);
			// Uses the id field inherited from the superclass, so setID called later also updates
			// the mask.
			masker.setLogBrowserID(id);
		}
	}
		
	public void setSorterColumn(int index){
		// Requires cusmang to be set, because it is dereferenced without a check.
		sortIndex = cusmang.getIndexFromCustomizedCol(index);
	}

	public boolean isFilterActive() {
		return isFilterActive;
	}

	public void setFilterActivity(boolean isActive) {
		this.isFilterActive= isActive;
	}
	
	public String getLastActiveFilter() {
		// Null when no filtered page has been remembered.
		return lastFilterInfo != null ? lastFilterInfo.filterId : null;
	}

	protected LastFilterInfo getLastFilterInfo(){
		return lastFilterInfo;
	}
	
	protected void setLastFilterInfo(LastFilterInfo info){
		lastFilterInfo = info;
	}
	
	public FilterManager getLastFilterManager() {
		// Besides returning it, this sets the remembered filter id as active on the shared
		// filtermang. Later queries from createQuery then use that filter.
		if(lastFilterInfo == null)
			return null;
		
		filtermang.setActiveFilterId(lastFilterInfo.filterId);
		return filtermang;
	}

	public boolean isHavingLastFilterView() {
		// True when a filtered position is remembered but no filter is currently active, for
		// example after a zoom cleared the active filter.
		if(getLastFilterInfo() != null && 
				(filtermang == null || filtermang.getActiveFilterId() == null)) return true;

		return false;
	}
	
	public void clearLastFilterView(){
		lastFilterInfo = null;
	}
	
	protected RecordsMaskTableModel getSearchEntries(LinearDataQuery query){
		try {
			// The probe query skips the proxy. Its quick filter is a clone that also holds the
			// query's own filter as an external filter.
			LinearDataQuery firstQuery = (LinearDataQuery) query.clone();
			firstQuery.setIgnoreProxy(true);
			QuickSearchFilter qf = (QuickSearchFilter) searchFilter.clone();
			qf.setExternalFilter(query.getFilter());

			if (query.getFilter() != null
					&& query.getFilter() instanceof FilterManager) {
				FilterManager fManager = (FilterManager) query.getFilter()
						.clone();
				String id = fManager.getActiveFilterId();
				if (id != null && id.length() > 0) {
					FilterCollection fc = fManager.getFilterCollectionById(id);
					if (fc != null) {
						fc = (FilterCollection) fc.clone();
						fc.addFilter(qf);
						fManager.addFilterCollection(fc);
						firstQuery.setFilter(fManager);
					} else {
						firstQuery.setFilter(qf);
					}
				} else {
					firstQuery.setFilter(qf);
				}
			} else {
				firstQuery.setFilter(qf);
			}

			
			// The probe asks for a single record: the first one matching the search.
			firstQuery.setRecordsNumber(1);
			// Any running query is cancelled. A clone of the full query then stands in as
			// lastQuery so getQueryStatus and cancelOperation work while the probe runs.
			clearLastQuery();
			lastQuery = (LinearDataQuery) query.clone();
			lastQuery.getQueryStatus().setRecordsToRead(query.getRecordsNumber());
			
			DataReference ref = qf.getLastReference();
			// Moves the builder to the position of the previous match, so repeating the same
			// search continues onward instead of finding the same record again.
			if(ref != null){
				getLinearDataBuilder().goToDataBuilderReference(ref);
			}
			RecordsResult records = getRecordsResult(firstQuery);
			lastQuery = null;

			// On a match, the builder's new position is stored in the quick filter, which becomes
			// searchFilter for the next call.
			if(records.getRecords().size() > 0){
				ref = getLinearDataBuilder().getDataBuilderReference();
				qf.setLastReference(ref);
				searchFilter = qf;

				// The caller's query is reissued as type 5 around the matched record's key with a
				// start offset of 10, the same type getZoomInEntries uses with a key. Records
				// accepted by the probe filter are then marked.
				query.setType(5);
				query.setStartInRecord(10);
				String key = ((LinearRecord)records.getRecords().get(0)).getKey();
				query.setDataReference(key);
				RecordsMaskTableModel rcResult = getEntries0(query);
				if(rcResult != null) {
					updateRecordsSpecialType(rcResult,firstQuery);
				}
				return rcResult;
			} else {
				// With no match, operation status 2 is set and the query is kept as lastQuery so
				// its status can be read through getQueryStatus.
				query.getQueryStatus().setRecordsToRead(query.getRecordsNumber());
				query.setOperationStatus(2);
				lastQuery = query;
			}


		} catch (Exception e) {
			// Any failure, including a clone failure, is logged and falls through to an empty
			// model.
			log.error("Failed to get data builder reference", e);
		}
		return new RecordsMaskTableModel(new RecordsResult(),masker,cusmang,null);
	}

	public RecordsMaskTableModel getEntries(LinearDataQuery query ,
			String searchStr) {
		return getEntries(query,searchStr,false);
	}

	public RecordsMaskTableModel getEntries(LinearDataQuery query ,
			String searchStr, boolean regExp) {
		// A null or blank search string clears the quick search, so the plain path is taken.
		setQuickSearch(searchStr,regExp);
		if (isUsingQuickSearch())
			return getSearchEntries(query);

		return getEntries(query);
	}

	public RecordsMaskTableModel getResultFromData(Object obj) {
		RecordsResult records =  getLinearDataBuilder().getRecordsFromData(obj);
		return createTableModel(records,masker,cusmang,null);
	}

	public RecordsMaskTableModel getResultFromStringData(String data) {
		RecordsResult records =  getLinearDataBuilder().getRecordsFromStringData(data);
		return createTableModel(records,masker,cusmang,null);
	}

	public RecordsMaskTableModel getResultFromStringData(String data, DataReference ref) {
		RecordsResult records =  getLinearDataBuilder().getRecordsFromStringData(data, ref);
		return createTableModel(records,masker,cusmang,null);
	}

	public RecordsMaskTableModel getEntries(LinearDataQuery query) {
		// Plain fetches drop any quick search, so a later search call starts from a fresh filter.
		clearQuickSearch();

		return getEntries0(query);
	}

	protected RecordsMaskTableModel getEntries0(LinearDataQuery query){
		// A non-positive record count or an invalid license returns an empty model, without
		// cancelling or replacing lastQuery.
		if(query.getRecordsNumber() <= 0 || !SiteManagment.getInstance().getZalmerioManagment().isLicenseValid()){
			return new RecordsMaskTableModel(new RecordsResult(),masker,cusmang,null);
		}
		
		log.info("("+id+") Get Entries for type " +query.getType());
		// Cancels any earlier running query before recording this one.
		clearLastQuery();
		lastQuery = query;
		
		RecordsResult records = getRecordsResult(query);
		// The cast requires the query filter to be a FilterManager or null, as createQuery
		// produces.
		FilterManager fManager = (FilterManager)query.getFilter();

		// With an active filter, the first record's key is remembered for getLastFilterEntries. An
		// empty result clears that memory.
		if(fManager != null && fManager.getActiveFilterId() != null){
			if(records.getRecords().size() > 0){
				setLastFilterInfo(new LastFilterInfo(
						((LinearRecord) records.getRecords().get(0)).getKey(),
						fManager.getActiveFilterId()));
			} else {
				clearLastFilterView();
			}
		}

		RecordsMaskTableModel model = createTableModel(records,masker,cusmang, fManager);
		// Sorting is applied only to the rows of this page, by the sort manager's column and
		// direction.
		if(sortManager.isSorting()) {
			if(sortManager.isDirectionGreatFirst())
				model.sortGreatFirst(sortManager.getSortColumnIndex());
			else
				model.sortGreatLast(sortManager.getSortColumnIndex());
		}
		
		return model;
	}

	public RecordsResult getRecordsResult(LinearDataQuery query){

		RecordsResult records = null;
		long startTime = 0;
		if(log.isDebugEnabled() && isDebugMode){
			startTime = System.currentTimeMillis();
			log.debug("("+id+") start get records action");
		}

		// Sets the fast-date and indexing flags on the query before the builder reads it.
		updateSearchingQuery(query);
		
		// getLinearDataBuilder picks the proxy or the direct builder.
		records =  getLinearDataBuilder().getLinearRecords(query);
		
		if(log.isDebugEnabled() && isDebugMode) {
			long endTime = System.currentTimeMillis();

			log.debug("("+id+") finish get records action in " + (endTime-startTime) + " ms");
		}

		return records;
	}

	public synchronized LinearDataQuery createQuery(int number, int type){
		RecordFilter filter = null;
		if(isFilterActive() && filtermang != null){
			// The query carries a clone of filtermang rather than the shared instance.
			filter = (FilterManager)filtermang.clone();
		}
		
		LinearDataQuery query = new LinearDataQuery(type, filter,getId(),number);
		// Updates are requested only for sources that are not imported and are online.
		query.setDoingUpdate(!isImported() && isOnline);
		query.setAddOriginalDataToResult(isAddOrigDataToResult());
		query.setConsolidation(isConsolidation());
		
		query.setMaskData(isMaskData());
		
		return query;
	}
	
	public void updateSearchingQuery(LinearDataQuery query){
		// setting filter
		if(query != null && query.isUsingFilter()){
			RecordFilter filter = query.getFilter();
			// A query flagged to use a filter but carrying none is left unchanged.
			if(filter == null) return; 
			
			query.setUseFastDate(isUseFastDate());

			// Date indexing needs a local source, indexing enabled, indexing for date search
			// enabled and a search adapter that supports date search for this id.
			if(local && isUseIndexing() && isUseIndexingForDateSearch() && isDateIndexed()) {
				query.setUseIndexing(true); // use indexing for indexed timestamps
				query.setDateIndexed(true);
			}
			
			SearchTerm st = filter.getFilterEntriesAsSearchTerm();
			// With neither a search term nor filter entries, text indexing is not requested. A
			// filter holding only a date range therefore gets at most the date flags set above.
			if(st==null || st.toString().length()==0) {
				String filterEntries = filter.getFilterEntries();
				if (filterEntries==null || filterEntries.length() == 0)
					return;
			}
			
			// Text indexing is requested for local indexed sources. The text-indexed flag is added
			// only when the default search adapter reports this source indexed.
			if(local && isUseIndexing()) {
				query.setUseIndexing(true);
				if(isTextIndexed())
					query.setTextIndexed(true);
			}
		}
	}

	public LinearDataQuery createQuery(int number, int type, String key){
		LinearDataQuery query = createQuery(number, type);
		query.setDataReference(key);
		
		return query;
	}

	/**
	 * No mapping work is done at this level.
	 */
	public void updateMappingFromCustomization(){
	}
	
	/**
	 * Single point where result models are built. Subclasses can override it to return another
	 * model type.
	 */
	protected RecordsMaskTableModel createTableModel(RecordsResult records,
			RecordMask masker, CustomizationManager cusmang,FilterManager fManager){
		RecordsMaskTableModel  model = new RecordsMaskTableModel(records,masker,cusmang,fManager);

		return model;
	}

	/**
	 * Navigation helpers differ only in the query type given to createQuery: current 2, next 0,
	 * previous 1, last 3, first 4, new 6, move forward 8, move back 9, zoom 5, go-to 7.
	 */
	public RecordsMaskTableModel getCurrentEntries(int number, String searchStr){
		return getEntries(createQuery(number,2),searchStr,false);
	}

	public RecordsMaskTableModel getCurrentEntries(int number, String searchStr, boolean re){
		return getEntries(createQuery(number,2),searchStr,re);
	}

	/** Returns current x number of entries to Data browser window */
	public RecordsMaskTableModel getCurrentEntries(int number){
		return getCurrentEntries(number,null);
	}

	/** Returns next x number of entries to the Data browser window */
	public RecordsMaskTableModel getNextEntries(int number){
		return getNextEntries(number,null);
	}

	
	/** Returns next x number of entries to the Data browser window */
	public RecordsMaskTableModel getNextEntries(int number, String searchStr){
		return getEntries(createQuery(number,0),searchStr,false);
	}

	/** Returns next x number of entries to the Data browser window */
	public RecordsMaskTableModel getNextEntries(int number, String searchStr, boolean re){
		return getEntries(createQuery(number,0),searchStr,re);
	}

	/** Returns prev x number of entries to Data browser window */
	public RecordsMaskTableModel getPrevEntries(int number){
		return getPrevEntries(number,null);
	}

	/** Returns prev x number of entries to the Data browser window */
	public RecordsMaskTableModel getPrevEntries(int number, String searchStr){
		return getEntries(createQuery(number,1),searchStr,false);
	}

	/** Returns prev x number of entries to the Data browser window */
	public RecordsMaskTableModel getPrevEntries(int number, String searchStr, boolean re){
		return getEntries(createQuery(number,1),searchStr,re);
	}

	/** Returns all entries up to Data browser window i.e. to the end*/
	public RecordsMaskTableModel getLastEntries(int number){
		return getLastEntries(number,null);
	}

	/** Returns all entries up to the Data browser window i.e. to the end*/
	public RecordsMaskTableModel getLastEntries(int number, String searchStr){
		return getEntries(createQuery(number,3),searchStr,false);
	}

	/** Returns all entries up to the Data browser window i.e. to the end*/
	public RecordsMaskTableModel getLastEntries(int number, String searchStr, boolean re){
		return getEntries(createQuery(number,3),searchStr,re);
	}

	/** Returns all entries from start up to Data browser window */
	public RecordsMaskTableModel getFirstEntries(int number){
		return getFirstEntries(number,null);
	}

	/** Returns all entries from start up to the Data browser window */
	public RecordsMaskTableModel getFirstEntries(int number, String searchStr){
		return getEntries(createQuery(number,4),searchStr,false);
	}

	/** Returns all entries from start up to the Data browser window */
	public RecordsMaskTableModel getFirstEntries(int number, String searchStr, boolean regExp){
		return getEntries(createQuery(number,4),searchStr,regExp);
	}

	public RecordsMaskTableModel getNewEntries(int number) {
		// Goes through the plain getEntries, so any active quick search is cleared.
		return getEntries(createQuery(number, 6));
	}
	
	
	/** Move by number of entries. If it is positive - move forward (very left entry)
	 * <p>
	 * if number is negative - move backword(very left entry)
	 */
	public RecordsMaskTableModel getMoveEntries(int number, int moveNumber){
		// A negative count is negated: -5 moves back 5, while 0 or more moves forward.
		if(moveNumber >= 0)
			return getMoveForwardsEntries(number, moveNumber);
		else
			return getMoveBackwordsEntries(number, -moveNumber);
	}

	public RecordsMaskTableModel getMoveForwardsEntries(int number, int moveNumber){
		LinearDataQuery query = createQuery(number,8);
		// Sets the start offset within the page to number minus moveNumber. For example, a 50-row
		// page moved forward 10 starts at 40.
		query.setStartInRecord(number-moveNumber);
		
		return getEntries(query);
	}

	public RecordsMaskTableModel getMoveBackwordsEntries(int number, int moveNumber){
		LinearDataQuery query = createQuery(number,9);
		query.setStartInRecord(moveNumber);
		
		return getEntries(query);
	}
	
	public RecordsMaskTableModel getZoomInEntries(int number, String key) {
		return getZoomInEntries(number, key, null);
	}
	
	public RecordsMaskTableModel getZoomInEntries(int number, String key,
			Filter validateFilter) {
		return getZoomInEntries(number, key, validateFilter, true);	
	}
	
	public RecordsMaskTableModel getZoomInEntries(int number, String key,
			Filter validateFilter, boolean clearFilter) {
		// Clearing the active filter on the shared filtermang also affects later queries, until a
		// filter is activated again.
		if(filtermang != null && clearFilter)
			filtermang.setActiveFilterId(null);
		
		RecordsMaskTableModel model = getEntries(createQuery(number,5,key));
		
		// If no row passes validateFilter, the model is replaced by getLastEntries(0). Its record
		// count of 0 makes getEntries0 return an empty model.
		if(model != null && validateFilter != null){
			boolean find = false;
			for (int i = 0; i < model.getRowCount(); i++) {
				Record rec = model.getRecordAt(i);
				if(rec != null && validateFilter.isRecordAccepted(rec)){
					find = true;
					break;
				}
			}
			if(!find)
				model = getLastEntries(0);
			return model;
		}
		return model;
	}
	
	public RecordsMaskTableModel getGoToEntries(int number, String key) {
		return getGoToEntries(number,key,null);
	}
	
	public RecordsMaskTableModel getGoToEntries(int number, String key, Filter validateFilter) {
		LinearDataQuery query = createQuery(number,7, key);
		// Go-to queries center on the key with a start offset of 10.
		query.setStartInRecord(10);
		RecordsMaskTableModel model = getEntries(query);
		if(model != null && validateFilter != null){
			boolean find = false;
			for (int i = 0; i < model.getRowCount(); i++) {
				Record rec = model.getRecordAt(i);
				if(rec != null && validateFilter.isRecordAccepted(rec)){
					find = true;
					break;
				}
			}
			if(!find)
				model = getLastEntries(0);
			return model;
		}
		return model;
	}
	
	
	/** Returns entries from the last filtered position, or the current entries if there is none */
	public RecordsMaskTableModel getLastFilterEntries(int number){
		// The remembered position is read and then cleared, so each remembered position is used
		// once.
		LastFilterInfo info = lastFilterInfo;

		clearLastFilterView();
		if(info != null){
			// Reactivates the remembered filter on filtermang, then reads forward (type 0) from
			// the stored key. Requires filtermang to be set.
			filtermang.setActiveFilterId(info.filterId);
			return getEntries(createQuery(number,0,info.lastFilterKey));
		} else {
			return getCurrentEntries(number);
		}
	}

	public RecordsMaskTableModel refreshModel(OTableModel model){
		// Both refresh methods return null at this level.
		return null;
	}

	public RecordsMaskTableModel refreshCurrent(){
		return null;
	}

	public CustomizationManager getCustomizationManager() {
		return cusmang;
	}

	public SearchManager getSearchManager() {
		return searchmang;
	}

	public void setRootDirectory(File f){
		// Goes through getLinearDataBuilder, so it reaches the proxy when proxying is active.
		getLinearDataBuilder().getLinearDataSource().setRootDirectory(f);
	}

	public boolean isAddOrigDataToResult() {
		return addOrigDataToResult;
	}

	public void setAddOrigDataToResult(boolean addOrigDataToResult) {
		this.addOrigDataToResult = addOrigDataToResult;
	}
	
	public boolean isMaskData() {
		return maskData;
	}

	public void setMaskData(boolean maskData) {
		this.maskData = maskData;
	}

	protected void setQuickSearch(String search) {
		setQuickSearch(search, false);
	}
	
	protected void setQuickSearch(String search, boolean regExp){
		if(search != null && search.trim().length() > 0){
			// The filter is rebuilt only when the text or regex flag changes. Repeating a search
			// keeps the stored last-match position, and a change in whole-words alone does not
			// rebuild it.
			if(searchFilter == null ||
					!search.equals(searchFilter.getSearchString()) ||
					regExp != searchFilter.isRegExp()) {
				QuickSearchFilter quickFilter = new QuickSearchFilter(search, regExp, isUseWholeWords(), getRecordMask());
				
				// Needs a record mask when indexing is on. The search is limited to the mask's
				// indexed columns when the mask uses an ignore-column index.
				if(isUseIndexing() && getRecordMask().isUseIgnoreColIndex()) {
					quickFilter.setForColumns(getRecordMask().getUseIndexColumns());
				}
				
				searchFilter = quickFilter;
			}
		} else {
			clearQuickSearch();
		}
	}
	
	public void clearQuickSearch(){
		searchFilter = null;
	}

	protected QuickSearchFilter getQuickSearchFilter() {
		return searchFilter;
	}
	
	public String getQuickSearch(){
		// Returns the empty string when no quick search is active.
		if(isUsingQuickSearch())
			return searchFilter.getSearchString();
		return "";
	}

	public void cancelOperation(){
		getLinearDataBuilder().cancel();
	}

	public LinearQueryStatus getQueryStatus(){
		return lastQuery == null ? null : lastQuery.getQueryStatus();
	}

	public void clearLastQuery(){
		if(lastQuery != null){
			// A query still in the no-operation state is marked with status 3 before the builder
			// is cancelled.
			if(lastQuery != null && lastQuery.isNoOperation()){
				lastQuery.setOperationStatus(3);
			}
			cancelOperation();
			lastQuery = null;
		}
	}

	public boolean isUsingQuickSearch(){
			
		if(searchFilter != null){
			return true;
		}
		return false;
	}
	
	public void setUsingProxy(boolean state){
		isUsingProxy = state;
	}
	
	public boolean isUsingProxy(){
		return isUsingProxy;
	}

	public LinearDataBuilder getDefaultLinearDataBuilder(){
		return dataBuilder;
	}

	public LinearDataBuilder getLinearDataBuilder(){
		// The proxy is used only when proxying is on, the proxy is not ignored, and a proxy
		// exists. Otherwise the direct builder is returned, which may be null.
		return isUsingProxy() && !isIgnoreProxy() && dataBuilderProxy != null ? 
				dataBuilderProxy : dataBuilder;
	}
	
	public LogEyeCellRenderer getCellRenderer(LogEyeModel model, SearchManager searchManager){
		// An existing renderer is re-pointed at the new model, search manager and sort manager
		// instead of being recreated.
		if(celrend != null){
			celrend.setModel(model);
			celrend.setSearchManager(searchManager);
			celrend.setSortingManager(sortManager);
		} else
			celrend = new LogEyeCellRenderer(model,searchManager,sortManager);

		// The renderer takes the filter manager of the model's records. When markAllFilters is
		// set, that manager is first passed through FilterHelper.updateFilters.
		if(model != null && model.getRecordsMaskTableModel() != null){
			FilterManager filterMgr = model.getRecordsMaskTableModel().getFilterManager();
			if(filterMgr != null && LogEyeCellRenderer.markAllFilters) {
				filterMgr = FilterHelper.updateFilters(filterMgr);
			}
			
			celrend.setFilterManager(filterMgr);
			celrend.setFilterManagerUpdated(false);
		}

		return celrend;
	}

	public LogEyeRowRenderer getRowRenderer(LogEyeModel model){
		if(rowrend != null){
			rowrend.setModel(model);
		} else
			rowrend = new LogEyeRowRenderer(model);
		
		return rowrend;
	}

	public LogEyeModel createLogEyeModel(String baseDirectory){
		RecordsMaskTableModel RMModel = new RecordsMaskTableModel(new RecordsResult(),masker,cusmang,null);
		return getLogEyeModel(baseDirectory, RMModel);
	}

	public LogEyeModel getLogEyeModel(String baseDirectory, RecordsMaskTableModel RMModel){
		// The cached model is re-pointed and updated with this manager, so all callers share one
		// LogEyeModel.
		if(logeyemodel != null){
			logeyemodel.setCustomizationManager(getCustomizationManager());
			logeyemodel.setRecordMaskModel(RMModel);
			logeyemodel.setBaseDirectory(baseDirectory);
			logeyemodel.update(this);
		} else {
			logeyemodel = new LogEyeModel(baseDirectory,getCustomizationManager(),RMModel,this);
		}
		
		return logeyemodel;
	}
	
	public LogEyeModel getLogEyeModel(){
		return logeyemodel;
	}

	public boolean isTailSupported() {
		return isTailSupported;
	}

	public void setTailSupported(boolean isTailSupported) {
		this.isTailSupported = isTailSupported;
	}
	
	public String[][] getFilterIdsByElement(Element e){
		// Returns one {id, name} pair per FilterCollection child of the FilterManager element, or
		// an empty array when there is none.
		String result[][] = new String[0][0];

		Element elem = XMLUtil.getElementByTagName	(e,"FilterManager");
		if(elem != null){
			List list = XMLUtil.getChildsElementsByTagName(elem, "FilterCollection");
			result = new String[list.size()][2];
			for (int i = 0; i < result.length; i++) {
				Element filterElem = (Element)list.get(i);
				String id = filterElem.getAttribute("id");
				String name = filterElem.getAttribute("name");
				result[i][0] = id;
				result[i][1] = name;
			}
			
			return result;			
		}
		return result;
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
	
	public IndexStatus getIndexStatus() {
		return indexStatus;
	}
	
	public LogsIndexerRunner getLogsIndexerRunner() {
		// Created on first use and set to synchronic. The same runner is returned until
		// clearIndexRunner drops it.
		if(indexRunner==null) {
			indexRunner = new LogsIndexerRunner();
			indexRunner.setSynchronic(true);
		}
		return indexRunner;
	}
	
	public void clearIndexRunner() {
		if(indexRunner!=null) {
			// A running indexer is cancelled before being dropped. The next getLogsIndexerRunner
			// call builds a new one.
			if(indexRunner.isRunning()) {
				indexRunner.cancel();
			}	
			indexRunner = null;
		}
	}

	public IndexStatus updateIndexStatus() {
		IndexAdapter indexer = SearchEngineManager.getInstance().getDefaultIndexAdapter();
		// Null when no default index adapter is registered.
		indexStatus = indexer==null ? null : indexer.getIndexStatus(getIndexedObject());
		return indexStatus;
	}
	
	public boolean isTextIndexed() {
		SearchAdapter searcher = SearchEngineManager.getInstance().getDefaultSearchAdapter();
		// Text indexing is checked per IndexedObject, while date search support below is checked
		// by id. Both are false with no search adapter.
		return searcher!=null ? searcher.isIndexed(getIndexedObject()) : false;
	}
	
	public boolean isDateIndexed() {
		SearchAdapter searcher = SearchEngineManager.getInstance().getDefaultSearchAdapter();
		return searcher!=null ? searcher.dateSearchSupported(getId()) : false;
	}
	
	public boolean indexingAllowed() {
		IndexAdapter indexer = SearchEngineManager.getInstance().getDefaultIndexAdapter();
		return indexer!=null ? indexer.isIndexedAllowed(getIndexedObject()) : false;
	}

	public IndexedObject getIndexedObject() {
		// A new IndexedObject wrapping this manager is built on each call.
		return new IndexedObject(this);
	}
	
	public boolean isCollected() {
		if(collectionUnits!=null && !collectionUnits.isEmpty()) {
			return true;
		}
		return false;
	}
	
	public boolean isOlapView() {
		return isOlapView;
	}

	public void setOlapView(boolean isOlapView) {
		this.isOlapView = isOlapView;
	}

	//////////////////////////////
	class LastFilterInfo {
		/**
		 * Key of the first record on the remembered filtered page. getLastFilterEntries uses it as
		 * the data reference.
		 */
		String lastFilterKey;
		String filterId;
		
		public LastFilterInfo(String lastFilterKey, String _filterId){
			this.lastFilterKey = lastFilterKey;
			this.filterId = _filterId;
		}
		
		/**
		 * Takes the key of the result's start data reference.
		 */
		public LastFilterInfo(LinearRecordsResult records, String _filterId){
			this(records.getStartDataRef().getKey(), _filterId);
		}

		public String toString() {
			return "LastFilterInfo [ filterId=" + filterId + ", filterKey="
					+ lastFilterKey + " ]";
		}
	}
	
	public FilterCollection getStatisticsFilterCollection() {
		// No statistics or knowledge collections exist at this level, so these return null.
		return null;
	}

	public FilterCollection getKnowledgeFilterCollection() {
		return null;
	}
	
	public FilterCollection[] getColumnsStatisticsFilterCollections() {
		return null;
	}

	public boolean isUseFastDate() {
		return useFastDate;
	}

	public void setUseFastDate(boolean useFastDate) {
		this.useFastDate = useFastDate;
	}

	public boolean isOnline() {
		return isOnline;
	}

	public void setOnline(boolean isOnline) {
		this.isOnline = isOnline;
	}

	public boolean isUseQuickFilter() {
		return useQuickFilter;
	}

	public void setUseQuickFilter(boolean useQuickFilter) {
		this.useQuickFilter = useQuickFilter;
	}

	public boolean isUseWholeWords() {
		return useWholeWords;
	}
	public void setUseWholeWords(boolean useWholeWords) {
		this.useWholeWords = useWholeWords;
	}

	public boolean isLocal() {
		return local;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}

	public boolean isConsolidation() {
		return consolidation;
	}

	public void setConsolidation(boolean consolidation) {
		this.consolidation = consolidation;
	}
	
	public boolean isIgnoreProxy() {
		return ignoreProxy;
	}

	public void setIgnoreProxy(boolean ignoreProxy) {
		this.ignoreProxy = ignoreProxy;
	}

	public LinearBrowsingManager getZoomOutLbm() {
		return zoomOutLbm;
	}

	public void setZoomOutLbm(LinearBrowsingManager zoomOutLbm) {
		this.zoomOutLbm = zoomOutLbm;
	}
	
	public boolean isComputeStatistics() {
		return computeStatistics;
	}

	public void setComputeStatistics(boolean computeStatistics) {
		this.computeStatistics = computeStatistics;
	}

    public boolean isComputeKnowledge() {
        return computeKnowledge;
    }

    public void setComputeKnowledge(boolean computeKnowledge) {
        this.computeKnowledge = computeKnowledge;
    }

    public boolean isComputeAnalytics() {
        return computeAnalytics;
    }

    public void setComputeAnalytics(boolean computeAnalytics) {
        this.computeAnalytics = computeAnalytics;
    }

	public long getLastRiskUpdate() {
		// -1 when no filter manager or mask is set.
		if(filtermang != null)
			return filtermang.getLastRiskUpdate();
		return -1;
	}

	public long getLastStatisticsColumnUpdate() {
		if(masker != null)
			return masker.getLastStatisticsColumnUpdate();
		return -1;
	}

	public boolean isUseInDashboard() {
		// True only when the stored flag is set and the log type is allowed in the dashboard, so
		// the getter can differ from the last setter call.
		if (useInDashboard
				&& ZalmerioUtil.isLogUseInDashboard(getType()))
			return true;
		return false;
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
	
	public boolean isUseSearchSuggestions() {
		return useSearchSuggestions;
	}

	public void setUseSearchSuggestions(boolean useSearchSuggestions) {
		this.useSearchSuggestions = useSearchSuggestions;
	}

	public boolean isDataSourceClosed() {
		// Checks the direct builder's source, not the proxy's. Without a builder the source counts
		// as open.
		if(getDefaultLinearDataBuilder() != null)
			return getDefaultLinearDataBuilder().getDataSource().isClosed();
		return false;
	}

	public HashSet getCollectionUnits() {
		return collectionUnits;
	}

	public void setCollectionUnits(HashSet collectionUnits) {
		this.collectionUnits = collectionUnits;
	}
	
	public void addCollectionUnit(String cuId) {
		// The set is created lazily. Adding an id already present leaves it unchanged.
		if(collectionUnits==null)
			collectionUnits = new HashSet();
		collectionUnits.add(cuId);
	}

	public void removeCollectionUnit(String cuId) {
		if(collectionUnits!=null) {
			collectionUnits.remove(cuId);
		}
	}
	
	protected void updateRecordsSpecialType(RecordsMaskTableModel recordsModel, LinearDataQuery query) {
		// A null model or query is ignored.
		if(recordsModel==null || query==null)
			return;
		
        List records = recordsModel.getRecords();
        for (Iterator iter = records.iterator(); iter.hasNext();) {
            Record rec = (Record) iter.next();
            // Each record accepted by the query's filter gets special type 8. The query must carry
            // a filter, as the probe queries from getSearchEntries do.
            if(rec!=null && query.getFilter().isRecordAccepted(rec)) {
            	rec.setSpecialType(8);
            }
        }
	}

	public String getSourceLogId() {
		return sourceLogId;
	}

	public void setSourceLogId(String sourceLogId) {
		// Saved under the collection units attribute, where it overrides the joined collection
		// unit ids.
		this.sourceLogId = sourceLogId;
	}

	public boolean isSnapshot() {
		return isSnapshot;
	}

	public void setSnapshot(boolean isSnapshot) {
		this.isSnapshot = isSnapshot;
	}

	public boolean isDisposed() {
		return disposed;
	}

	public void setDisposed(boolean disposed) {
		this.disposed = disposed;
	}

	public boolean isShowDashboardInLogView() {
		return showDashboardInLogView;
	}

	public void setShowDashboardInLogView(boolean showDashboardInLogView) {
		this.showDashboardInLogView = showDashboardInLogView;
	}



	public long getFirstDate() {
		return firstDate;
	}

	public void setFirstDate(long firstDate) {
		this.firstDate = firstDate;
	}

	public long getFirstDateChecked() {
		return firstDateChecked;
	}

	public void setFirstDateChecked(long firstDateChecked) {
		this.firstDateChecked = firstDateChecked;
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

}
