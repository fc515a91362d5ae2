/*
 * Reads pages of records from a linear data source by stepping a LinearRecordBuilder forward or
 * backward, applying the query's filter, optional consolidation of similar neighbours, and
 * splitting of multi-records into their parts. getNextRecords and getPrevRecords wrap the list
 * builders and record the data references at the start and end of each page. Before reading, a
 * list builder may move the source to a position found by a date search (a binary search over the
 * data, or a lookup through the search adapter) or to the next or previous full-text hit range.
 * Instances keep state between calls: the cancel flag, the cached ascending and descending search
 * queries and results with a position cursor into them, and the last quick time search result. A
 * record builder must be set, through setConfiguration or setLinearRecordBuilder, before any
 * reading method is called, because those methods dereference it without a null check.
 */
package zalmerio.eye.data.linear;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.data.AbstractRecordsBuilder;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordFilter;
import zalmerio.eye.data.RecordsResult;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.TimeEventsFilter;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.adapters.SearchAdapter;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchInfo;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchQuery;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResult;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResults;
import zalmerio.eye.data.log.MultiLogRecord;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.util.FilterHelper;
import zalmerio.eye.util.CPULimitation;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.search.SearchTerm;

/**
 * Class generates records for linear data sources.
 */
public class LinearRecordsBuilder extends AbstractRecordsBuilder {

    /**
     * Read once per instance from the configuration, defaulting to false; query logging in
     * getNextRecords and getPrevRecords happens only when this flag and the logger's debug level
     * are both on.
     */
    public final boolean isDebugMode = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("logger.isDebugMode", false);

    /**
     * Ignore unparsed records attribute.
     */
    public static final String IGNORE_UNPARSED_RECORDS_ATT = "ignoreUnparsedRecords";
    /**
     * Cpu limit attribute.
     */
    public static final String CPU_LIMIT_ATT = "cpuLimit";
    /**
     * Maximum number of record during quick date search.
     */
    protected static final int MAX_QUICK_DATE_SEARCH = 500;

    /**
     * Default key for processing linear data source by CPULimitation
     */
    protected static final String CPU_LINEAR_GLOBAL_ID = "globalLinear";

    /**
     * Configuration parameter to specify if TimeEventsFilter should be use with DateFilter called.
     * In case of this parameter is false, this functionality will be switched off.
     */
    protected static final boolean showTimeFilter = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("logview.showTimeFilter", false);;

    /**
     * Configuration parameter to specify if only search engine results should be returned
     * for quick search instead of performing both quick search and normal search in case of the two are present
     */
    protected static final boolean USE_SEARCH_ENGINE_RESULTS_ONLY = Configuration.getInstance()
            .getPropertiesManager().getPropertyAsBoolean("linearRecords.useSearchEngineResultsOnly", true);

    /**
     * Configuration parameter to specify if search engine failures - create index, search errors should be ignored
     * and normal search should be used if /linearRecords.useSearchEngineResultsOnly/ is in effect
     */
    protected static final boolean IGNORE_SEARCH_ENGINE_ERRORS = Configuration.getInstance()
            .getPropertiesManager().getPropertyAsBoolean("linearRecords.ignoreSearchEngineErrors", true);


    /**
     * Record builder to build new log records.
     */
    protected LinearRecordBuilder recordBuilder;

    /**
     * Reference to set as the limit of records generation.
     */
    protected DataReference limitRef;

    /**
     * Set to true if an action is canceled.
     */
    protected boolean isCancel;

    /**
     * Set to true if unparsed records should be ignored.
     */
    protected boolean ignoreUnParsedRecords = false;

    /**
     * Set limits in percents of CPU.
     */
    protected double cpuLimit = -1;

    /**
     * Default log CPU limit.
     */
    protected double logCpuLimit = -1;

    /**
     * The minimum number of calls that should be made within .minTime/ before suspending the process
     */
    protected long minCalls = 1;

    /**
     * Observation time at which process should be suspended
     */
    protected long minTime = 1;


    /**
     * Reference to Full Text Search engine query results for future goTo destinations.
     */
    protected SearchAdapter searcher;

    /**
     * Results of the last ascending text search; getTextSearchResults returns them again without
     * searching when a newly built query equals lastAscendQuery.
     */
    protected LogSearchResults lastAscendResults;

    /**
     * Query that produced lastAscendResults, compared with equals against each new ascending query
     * to decide whether the cache applies.
     */
    protected LogSearchQuery lastAscendQuery;

    /**
     * Descending counterpart of lastAscendResults, filled and reused by getTextSearchResults when
     * isAscend is false.
     */
    protected LogSearchResults lastDescendResults;

    /**
     * Query that produced lastDescendResults; a new descending search replaces both fields unless
     * the search was cancelled.
     */
    protected LogSearchQuery lastDescendQuery;

    /**
     * Current position index in result list.
     */
    protected int position = 0;

    /**
     * Last quick time search result, reused in live mode.
     */
    protected QuickTimeSearchResult lastTimeSearchResult;

    /**
     * Class constructor.
     */
    public LinearRecordsBuilder(){
        // Field initializers run before this body, so these property defaults (cpu limit -1.0, 10
        // calls, time 0) replace the field values of 1 for minCalls and minTime.
        setCpuLimit(Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("linearRecords.cpuLimit", -1.0));
        // Stored here and read back only by createCpuLimitation, so later setter calls affect only
        // limitations created afterwards.
        setMinCalls(Configuration.getInstance().getPropertiesManager().getPropertyAsLong("linearRecords.minCalls", 10L));
        setMinTime(Configuration.getInstance().getPropertiesManager().getPropertyAsLong("linearRecords.minTime", 0L));
    }

    /**
     * Sets configuration for records builder.
     *
     * @param elem XML DOM Element.
     */
    @Override
    public void setConfiguration(Element elem){
        // The base configuration is applied first; the attributes below then override or extend it
        // for this builder.
        super.setConfiguration(elem);
        setIgnoreUnParsedRecords(XMLUtil.getAttribute(elem, IGNORE_UNPARSED_RECORDS_ATT, false));
        // Kept apart from cpuLimit so that getConfiguration can write back only a value that came
        // from the XML, not the one taken from the properties.
        logCpuLimit = XMLUtil.getAttribute(elem, CPU_LIMIT_ATT, -1.0);
        // Only a positive attribute overrides the property-based limit; zero, a negative value or
        // a missing attribute keeps the value set in the constructor.
        if (logCpuLimit > 0){
            cpuLimit = logCpuLimit;
        }

        // When the element has no RecordBuilder child, any record builder already set stays in
        // place.
        Element builderElem = XMLUtil.getFirstElementByTagName(elem, "RecordBuilder");
        if (builderElem != null){
            // The builder class is looked up by its classKey in the DATA_BUILDER group and cast to
            // LinearRecordBuilder, so a key mapped to another type fails with a ClassCastException
            // here.
            LinearRecordBuilder builder = (LinearRecordBuilder)Configuration.getInstance().getClassResourceManager().
                createObjectByKey("DATA_BUILDER", builderElem.getAttribute("classKey"));
            // If no class is found for the key, the error is logged and the existing record
            // builder is left unchanged.
            if (builder != null){
                builder.setConfiguration(builderElem);
                setLinearRecordBuilder(builder);
            } else {
                log.error("Can't find record builder for element " + builderElem);
            }
        }
    }

    /**
     * Gets this object configuration to write it in XML doc.
     *
     * @param doc owner DOM Document.
     * @return This object configuration in DOM Element.
     */
    @Override
    public Element getConfiguration(Document doc){
        // Mirrors setConfiguration so that a round trip keeps the same settings: the ignore flag
        // is written every time, while the CPU limit is written only when the XML supplied a
        // positive one.
        Element elem = super.getConfiguration(doc);
        elem.setAttribute(IGNORE_UNPARSED_RECORDS_ATT, String.valueOf(isIgnoreUnParsedRecords()));
        if (logCpuLimit > 0){
            elem.setAttribute(CPU_LIMIT_ATT, String.valueOf(logCpuLimit));
        }
        // The record builder's own configuration is nested as a child element, which is where
        // setConfiguration looks for the RecordBuilder tag.
        if (recordBuilder != null){
            Element builderElem = recordBuilder.getConfiguration(doc);
            if (builderElem != null){
                elem.appendChild(builderElem);
            }
        }
        return elem;
    }

    /**
     * Create a CPULimitation object for further usage in linear data source processing
     * @return newly created CPULimitation object
     */
    protected CPULimitation createCpuLimitation(){
        // Each call builds a new limitation from the current getters; callers attach it to the
        // data source, and in most call sites dispose it in a finally block.
        return new CPULimitation(this.getCpuLimit(), this.getMinCalls(), this.getMinTime());
    }


    /**
     * Is set to true when unparsed records should be ignored.
     *
     * @return true when unparsed records should be ignored or false if records should not be ignored.
     */
    public boolean isIgnoreUnParsedRecords(){
        // Consulted by isRecordShouldBeIgnore for every built record during paging.
        return ignoreUnParsedRecords;
    }

    /**
     * Sets flag for existing of unparsed records in data.
     *
     * @param ignoreUnParsedRecords true when unparsed records should be ignore
     *                              or false when records should not be ignored.
     */
    public void setIgnoreUnParsedRecords(boolean ignoreUnParsedRecords){
        // Also set from the ignoreUnparsedRecords attribute in setConfiguration, where it defaults
        // to false.
        this.ignoreUnParsedRecords = ignoreUnParsedRecords;
    }

    /**
     * Gets reference to current position.
     *
     * @return reference to current position in linear data source or null if no record builder is set.
     */
    public DataReference getCurrentReference() throws Exception {
        // Reflects where the builder will read next, which moves as records are built and as the
        // source is repositioned.
        return recordBuilder == null ? null : recordBuilder.getCurrentReference();
    }

    /**
     * Gets limit reference of linear data source from the record builder.
     *
     * @return reference of linear data source or null if no record builder is set.
     */
    public DataReference getLimitReference() throws Exception {
        // Comes from the record builder, unlike getLimitRef, which returns the bound stored in
        // this object.
        return recordBuilder == null ? null : recordBuilder.getLimitReference();
    }

    /**
     * Sets limited reference for accessing to linear data source.
     *
     * @param ref data reference of null if there is not limited reference.
     */
    public void setLimitRef(DataReference ref){
        // The stored bound is passed by the one-argument list builders; forward reads stop after
        // the first record beyond it, and backward reads stop before a record below it.
        limitRef = ref;
    }

    /**
     * Gets limit reference for linear data source accessing.
     *
     * @return data reference or null if this reference is not set.
     */
    public DataReference getLimitRef(){
        // Null means no bound, which is also the state after clearLimitRef or reset.
        return limitRef;
    }

    /**
     * Clears limit reference of linear data source.
     */
    public void clearLimitRef(){
        // Called from reset, so every reset drops the bound.
        limitRef = null;
    }

    /**
     * Sets linear record builder to generate records from linear data source.
     *
     * @param builder linear data source record builder.
     */
    public void setLinearRecordBuilder(LinearRecordBuilder builder){
        // Replaces the builder used by every reading and searching method; setConfiguration calls
        // this when the XML names a builder.
        recordBuilder = builder;
    }

    /**
     * Gets linear data source record builder.
     *
     * @return linear data source record builder.
     */
    public LinearRecordBuilder getLinearRecordBuilder(){
        // May return null until setConfiguration or setLinearRecordBuilder provides a builder.
        return recordBuilder;
    }

    /**
     * Gets linear data source.
     *
     * @return linear data source.
     */
    public LinearDataSource getLinearDataSource(){
        // Most methods below call this repeatedly and assume the result is non-null.
        return recordBuilder == null ? null : recordBuilder.getLinearDataSource();
    }

    /**
     * Reset builder after using of previous source.
     *
     * @exception Exception is some error has occurred.
     */
    public void reset() throws Exception {
        // Throws a NullPointerException when no record builder has been set.
        recordBuilder.reset();
        clearLimitRef();
        // Rewinding the cursor makes the next getNextSearchResult or getPrevSearchResult scan the
        // cached hit list from its first entry.
        position = 0;
        // The cached quick time search result is dropped only in live mode; in other modes it
        // survives, so a repeated date filter with the same bounds reuses the stored references.
        int mode = recordBuilder.getLinearDataSource().getDataViewMode();
        // live mode
        if (mode == 6){
            lastTimeSearchResult = null;
        }
    }

    /**
     * Cancel job.
     */
    public void cancel(){
        // Loops in the list builders, getParsedRecord and getReferenceByTime check this flag and
        // stop; the flag is cleared at the start of each getNextRecords or getPrevRecords call, so
        // a cancel affects only the call in progress.
        isCancel = true;
        if (searcher != null){
            // A running text search is cancelled as well; getTextSearchResults then skips caching
            // its results.
            searcher.cancel();
        }
    }

    /**
     * Returns next records set.
     *
     * @param query query on next records.
     * @return next records set.
     */
    public RecordsResult getNextRecords(LinearDataQuery query){
        if (log.isDebugEnabled() && isDebugMode){
            log.debug("Going next with Query: " + query);
        }
        // Clearing the flag first ensures that a cancel issued during an earlier call does not
        // stop this one.
        isCancel = false;
        // The result is created through the overridable factory method, so subclasses can return
        // their own result type.
        LinearRecordsResult result = createLinearRecordsResult();
        try {
            // The start reference is taken before reading forward and the end reference after it,
            // so together they span the records just read.
            initStartResult(result);
            result.setRecords(getNextRecordsList(query));
            initEndResult(result);
        } catch (Exception e){
            log.error("Failed to get next records", e);
        }
        // A cancelled read sets the query's operation status to 3; otherwise the status is left
        // untouched.
        if (isCancel){
            query.setOperationStatus(3);
        }
        return result;
    }

    /**
     * Gets previous records set.
     *
     * @param query given query.
     * @return previous records set.
     */
    public RecordsResult getPrevRecords(LinearDataQuery query){
        if (log.isDebugEnabled() && isDebugMode){
            log.debug("Going prev with Query: " + query);
        }
        isCancel = false;
        LinearRecordsResult result = createLinearRecordsResult();
        try {
            // Reading goes backward, so the current position is the end of the page and is
            // recorded first, while the position reached after reading becomes its start.
            initEndResult(result);
            result.setRecords(getPrevRecordsList(query));
            initStartResult(result);
        } catch (Exception e){
            log.error("Failed to get prev records", e);
        }
        if (isCancel){
            query.setOperationStatus(3);
        }
        return result;
    }



    /**
     * Gets the next records from linear data source.
     *
     * @param query data query to generate records.
     * @return list to next records from linear data source.
     */
    protected List getNextRecordsList(LinearDataQuery query){
        // Passes the stored bound, so a limit set with setLimitRef applies to every page until it
        // is cleared.
        return getNextRecordsList(query, getLimitRef());
    }

    /**
     * Detects and returns true when record should be ignore.
     *
     * @param rec record.
     * @return true when record should be ignore.
     */
    protected boolean isRecordShouldBeIgnore(Record rec){
        // special type 2: unparsed record
        if (isIgnoreUnParsedRecords() && rec.isSpecialType(2)){
            return true;
        }
        return false;
    }

    /**
     * True only when the showTimeFilter property is on, the query uses a filter, more than one
     * record is requested, and the filter is a TimeEventsFilter or a FilterManager whose active
     * collection holds at least one entry named TimeEventsFilter.
     */
    protected boolean isUseTimeFilter(LinearDataQuery query){
        if (!showTimeFilter) return false;
        boolean result = false;
        if (query.isUsingFilter() && query.getRecordsNumber() > 1){
            RecordFilter filter = query.getFilter();
            if (filter instanceof TimeEventsFilter){
                result = true;
            }
            else if (filter instanceof FilterManager){
                FilterManager fman = (FilterManager)filter;
                // If the active filter id has no collection, the check stays false.
                FilterCollection col = fman.getFilterCollectionById(fman.getActiveFilterId());
                if (col != null){
                   List list = col.getByName("TimeEventsFilter");
                   if (list != null && list.size() > 0){
                        result = true;
                   }
                }
            }
        }
        return result;
    }

    /**
     * Gets the next records from linear data source.
     *
     * @param query data query.
     * @param limitRef limit reference for data source accessing.
     * @return list to next records from given linear data source.
     */
    protected List getNextRecordsList(LinearDataQuery query, DataReference limitRef){
        // The method runs in phases: fetch ascending text hits, push the filter into the data
        // source, optionally jump to a date window, position at the first hit range, then loop
        // building records until the page count is reached. Each phase can move the data source,
        // so their order matters.
        DataReference startRef = null;
        DataReference endRef = null;
        DataReference[] refs = null;
        boolean usingTextSearch = false;
        DataReference startTimeRef = null;
        DataReference endTimeRef = null;
        // Starts as two nulls so that the loop's checks on maxIndexRef work when no search info
        // replaces it.
        DataReference[] maxIndexRef = new DataReference[2];
        // Becomes true once reading has moved past the known hit ranges; from then on records are
        // filtered normally instead of being bounded by hit ranges.
        boolean inUnindexedBlock = false;

        LogSearchResults searchResults = null;
        // Text search runs only when the query marks the source as text indexed, uses a filter,
        // and the filter itself uses indexing.
        if (query.isTextIndexed() && query.isUsingFilter() && query.filterIsUsingIndexing()){
            searchResults = getTextSearchResults(query, true);
        }

        // The filter, or null when none is used, is handed to the source before any record is
        // read, including the reads done by the date search below.
        this.getLinearDataSource().filterDataSource(query.isUsingFilter() ? query.getFilter() : null);

        // Search-engine-only mode needs the global property and a request from either the query or
        // its filter; in that mode, data past the hit ranges is not scanned.
        boolean useSearchEngineResultsOnly = USE_SEARCH_ENGINE_RESULTS_ONLY && query.isUsingFilter() &&
                (query.isUseSearchEngineResultsOnly() || (query.getFilter() != null && query.getFilter().isSearchEngineResultsOnly()));



        // The quick date jump is attempted only when the query asks for fast dates, the source
        // supports it, and a DateFilter can be found inside the query's filter.
        if (query.isUsingFilter() && query.isUseFastDate() && getLinearDataSource().isSupportQuickDate()){
            DateFilter dateFilter = getDateFilter(query.getFilter());
            if (dateFilter != null){
                try {
                    // The query source is used as the search id; a source that is not a String
                    // fails the cast, which the catch below logs.
                    String lbmId = (String)query.getSource();
                    DataReference[] timeRefs = null;
                    if (searcher == null){
                        searcher = SearchEngineManager.getInstance().getDefaultSearchAdapter();
                    }
                    // The search adapter's date lookup is used when the query is date indexed and
                    // the adapter supports date search for this id; otherwise a binary search over
                    // the data finds the references.
                    if (query.isDateIndexed() && searcher.dateSearchSupported(lbmId)){
                        timeRefs = getReferencesFromIndexByTime(lbmId, recordBuilder.getCurrentReference(), null, dateFilter, true);
                    } else {
                        timeRefs = getReferencesByTime(recordBuilder.getCurrentReference(), null, dateFilter, true);
                    }
                    // The first reference becomes the starting point of the jump, and the second
                    // becomes the upper time bound checked against each record in the loop.
                    startTimeRef = timeRefs[0];
                    endTimeRef = timeRefs[1];
                    // The jump is skipped when the search was cancelled or found no start, so
                    // reading then begins at the current position.
                    if (!isCancel && startTimeRef != null){
                        //get new reference
                        recordBuilder.getLinearDataSource().goToByRef(startTimeRef);
                    }
                } catch (Exception e){
                    log.error("Failed to get next records List", e);
                }
            }
        }


        // Records whether this call attached a CPU limitation to the source, so the finally block
        // removes only a limitation created here.
        boolean dsCpuLimitSet = false;

        if (searchResults != null){
            //get new reference
            try {
               // Without search info for this source, the hits are ignored and usingTextSearch
               // stays false, so the loop reads with plain filtering.
               LogSearchInfo info = searchResults.getLogSearchInfo((String)query.getSource());
               if (info != null){
                   // The pair reported by info.getEndRefs, used to position the source when the
                   // hit ranges run out.
                   maxIndexRef = info.getEndRefs();
                   // Finds the first hit range that starts at or after the current position or
                   // contains it; the cursor field position advances to that range.
                   refs = getNextSearchResult(searchResults);
                   usingTextSearch = true;
                   // The builder is reset before moving so that it does not continue from its old
                   // position; endRef then marks where this range stops.
                   if (refs != null && refs.length == 2){
                       startRef = refs[0];
                       endRef = refs[1];
                       //change start position
                       recordBuilder.reset();
                       recordBuilder.getLinearDataSource().goToByRef(startRef);
                   } else {
                        // With no hit left but both end references known, reading switches to the
                        // unindexed block, jumping first to element 0 and then to element 1 only
                        // when element 1 lies beyond the current position.
                        if (maxIndexRef != null && maxIndexRef[0] != null && maxIndexRef[1] != null){
                            inUnindexedBlock = true;
                            if (isRefBiggerThanCurrent(maxIndexRef[1])){
                               recordBuilder.reset();
                               recordBuilder.getLinearDataSource().goToByRef(maxIndexRef[0]);
                               recordBuilder.getLinearDataSource().goToByRef(maxIndexRef[1]);
                            }
                            //if only search engine results should be returned - skip the procedure           
                            if (useSearchEngineResultsOnly){
                                return new LinkedList();
                            }                            
                        } else {
                            // With no end references either, the unindexed block is still entered,
                            // so the loop continues with ordinary filtering from the current
                            // position.
                            inUnindexedBlock = true;
                        }
                    }
               }
            }catch (Exception e){
                 // Errors here are logged, and reading continues from wherever the source was
                 // left.
                 log.error("error going to text serch result data reference", e);
            }
        }

        // setup record builder for integral records view
        recordBuilder.setAddOrigDataToResult(query.isAddingOriginalDataToResult());

        // setup record builder for masking data
        recordBuilder.setMaskData(query.isMaskData());

        // A count of zero or less returns an empty list, but only after the filter and any jumps
        // above have already been applied to the source.
        int number = query.getRecordsNumber();
        LinkedList records = new LinkedList();
        if (number <= 0){
            return records;
        }
        Record rec = null;

        Record lastRec = null;

        // A limitation already attached to the source, for example by an enclosing call, is reused
        // and left in place afterwards.
        CPULimitation cpuLimit = recordBuilder.getLinearDataSource().getCpuLimit();
        if (cpuLimit == null) {
            cpuLimit = createCpuLimitation();
            cpuLimit.setGlobalKey(CPU_LINEAR_GLOBAL_ID);
            recordBuilder.getLinearDataSource().setCpuLimit(cpuLimit);
            dsCpuLimitSet = true;
        }
        try {
            DataReference lastRef = null;
            boolean consolidation = query.isConsolidation();
            // Consolidation reads one record past the page so that it can tell whether the next
            // record belongs to the last group; for example, 50 requested gives num 51.
            int num = consolidation && (number > 0)? number + 1 : number;
            boolean isUseTimeEventsFilter = isUseTimeFilter(query);
            Comparator dsComp = getLinearDataSource().getDataRefComparator();
            // With the time events filter on, an odd num above 20 is raised by one: 21 becomes 22
            // and 51 becomes 52, while 19 stays 19.
            if (isUseTimeEventsFilter && num > 20 && num % 2 == 1)
                num = num + 1;
            // i grows only when records are added, so rejected or merged records do not count
            // toward the page; the loop also ends on cancel.
            for (int i = 0; i < num && !isCancel; ) {

                if (consolidation){
                   try {
                       // Taken before the build so that it points at the start of the record about
                       // to be built, which is where the builder is rewound to if that record ends
                       // the page.
                       lastRef = recordBuilder.getCurrentReference();
                   } catch (Exception e){
                      log.error("Failed to get current reference", e);
                   }
                }

                // Build next record.
                rec = recordBuilder.buildNextRecord();

                // return if record is null all records was reaaded.
                if (rec == null){
                    // A null record means the data is exhausted, and whatever was collected is
                    // returned.
                    break;
                }
                else if (usingTextSearch && refs == null && !inUnindexedBlock){
                    break;
                }
                else if (endRef != null && !isRecordSmallerThanLimit(dsComp, rec, endRef) && !inUnindexedBlock){
                    try {
                        refs = getNextSearchResult(searchResults);
                        if (refs != null && refs.length == 2){
                            startRef = refs[0];
                            endRef = refs[1];
                            //change start position
                            recordBuilder.reset();
                            recordBuilder.getLinearDataSource().goToByRef(startRef);
                        } else {
                            // When the ranges run out, reading continues in the unindexed block if
                            // both end references are known, and stops otherwise.
                            if (maxIndexRef[0] != null && maxIndexRef[1] != null){
                                inUnindexedBlock = true;
                                if (isRefBiggerThanCurrent(maxIndexRef[1])){
                                    recordBuilder.getLinearDataSource().goToByRef(maxIndexRef[0]);
                                    recordBuilder.getLinearDataSource().goToByRef(maxIndexRef[1]);
                                }
                                //if only search engine results should be returned - skip the procedure
                                if (useSearchEngineResultsOnly){
                                    break;
                                }
                            } else {
                                break;
                            }
                        }
                    }catch (Exception e){
                         log.error("error going to text serch result data reference", e);
                    }
                }

                // A multi-record is split only when the query allows it and the record's type is
                // exactly "MultiLogRecord"; such records skip the whole-record filter test, and
                // each part is filtered on its own.
                boolean isMulti = !query.isIgnoreSplitRecords() && rec.getType() != null && rec.getType().equals("MultiLogRecord");
                // Records within both the limit reference and the date window take this branch and
                // the loop continues; a record beyond either bound takes the else branch, which
                // handles it once and then ends the loop.
                if((limitRef == null || !isRecordBiggerThanLimit(rec, limitRef)) &&
                   (endTimeRef == null || !isRecordBiggerThanLimit(rec, endTimeRef))){
                    if (!isRecordShouldBeIgnore(rec)){
                        if (!query.isUsingFilter() || isMulti || query.getFilter().isRecordAccepted(rec)){
                            // With consolidation on, a record similar to the previous kept record
                            // is attached to it and does not count toward the page.
                            if (lastRec != null && consolidation){
                                if (isSimiliarRecord(lastRec, rec)){
                                    lastRec.addSimilarRecord(rec);
                                }
                                else {
                                    // The page is full and this record starts a new group, so the
                                    // builder is rewound to the record's start and the loop ends,
                                    // letting the next page begin with it.
                                    if (i >= number){
                                        if (lastRef != null){
                                            try {
                                                recordBuilder.reset();
                                                recordBuilder.getLinearDataSource().goToByRef(lastRef);
                                            } catch(Exception e){
                                                log.error("Failed to reset last ref in consolidation", e);
                                            }
                                        }
                                        break;
                                    }

                                    // Split multi records into single records.
                                    if (isMulti){
                                        // Each accepted part is added and advances i, but the read
                                        // counter grows only while i stays within number. For
                                        // example, with number 10, i at 9 and three accepted
                                        // parts, all three are added, i reaches 12, and the
                                        // counter grows by one.
                                        Record[] recs = ((MultiLogRecord)rec).getRecords();
                                        for (int ri = 0; ri < recs.length; ri++){
                                            if (!query.isUsingFilter() || query.getFilter().isRecordAccepted(recs[ri])){
                                                records.addLast(recs[ri]);
                                                if(++i <= number){
                                                    query.getQueryStatus().addRecordsReaded();
                                                }
                                            }
                                        }
                                    } else {
                                        records.addLast(rec);
                                        i = i + 1;
                                        query.getQueryStatus().addRecordsReaded();
                                    }

                                    // The whole multi-record, not its last part, becomes the
                                    // reference for the next similarity check.
                                    lastRec = rec;
                                }
                            }
                            else {

                                // Split multi records into single records.
                                if (isMulti){
                                    Record[] recs = ((MultiLogRecord)rec).getRecords();
                                    for (int ri = 0; ri < recs.length; ri++){
                                        if (!query.isUsingFilter() || query.getFilter().isRecordAccepted(recs[ri])){
                                            records.addLast(recs[ri]);
                                            if(++i <= number){
                                               query.getQueryStatus().addRecordsReaded();
                                            }
                                        }
                                    }
                                } else {
                                    // Without consolidation, every accepted record is added and
                                    // counted.
                                    records.addLast(rec);
                                    i = i + 1;
                                    query.getQueryStatus().addRecordsReaded();
                                }

                                lastRec = rec;
                            }
                        }
                    }
                } else {
                    if (!isRecordShouldBeIgnore(rec)){
                        if (!query.isUsingFilter() || isMulti || query.getFilter().isRecordAccepted(rec)){
                            if (lastRec != null && consolidation){
                                if (isSimiliarRecord(lastRec, rec)){
                                    // Even past the limit, a similar record is still merged into
                                    // the last group before the loop ends.
                                    lastRec.addSimilarRecord(rec);
                                }
                                else if (i >= number) {
                                    if (lastRef != null){
                                        try {
                                                recordBuilder.reset();
                                                recordBuilder.getLinearDataSource().goToByRef(lastRef);
                                        } catch(Exception e){
                                        log.error("Failed to reset last ref in consolidation", e);
                                        }
                                    }
                                    break;
                                } else {

                                    // Split multi records into single records.
                                    if (isMulti){
                                        Record[] recs = ((MultiLogRecord)rec).getRecords();
                                        for (int ri = 0; ri < recs.length; ri++){
                                            if (!query.isUsingFilter() || query.getFilter().isRecordAccepted(recs[ri])){
                                                records.addLast(recs[ri]);
                                                if(++i <= number){
                                                    query.getQueryStatus().addRecordsReaded();
                                                }
                                            }
                                        }
                                        // After splitting a multi-record found beyond the limit,
                                        // the outer loop ends at once.
                                        break;
                                    } else {
                                        records.addLast(rec);
                                        i = i + 1;
                                        query.getQueryStatus().addRecordsReaded();
                                    }
                                }
                            }
                            else {

                                // Split multi records into single records.
                                if (isMulti){
                                    Record[] recs = ((MultiLogRecord)rec).getRecords();
                                    for (int ri = 0; ri < recs.length; ri++){
                                        if (!query.isUsingFilter() || query.getFilter().isRecordAccepted(recs[ri])){
                                            records.addLast(recs[ri]);
                                            if(++i <= number){
                                                query.getQueryStatus().addRecordsReaded();
                                            }
                                        }
                                    }
                                    break;
                                } else {
                                    records.addLast(rec);
                                    i = i + 1;
                                    query.getQueryStatus().addRecordsReaded();
                                }
                            }

                        }
                    }
                    // Only one record beyond the limit is considered; reading stops here whether
                    // or not it was added.
                    break;
                }

                // When the count reaches num exactly, the filter's list-level pass runs; if it
                // returns a different list, the records are replaced and i drops to the new size,
                // so the loop reads more. For example, num 22 with 15 kept sets i to 15.
                if (isUseTimeEventsFilter && query.isUsingFilter() && i == num){
                    List list = query.getFilter().filter(records);
                    if (list != records){
                        records.clear();
                        records.addAll(list);
                        i = records.size();
                        query.getQueryStatus().setRecordsReaded(i);
                    }

                }
            }

            // A final list-level pass runs over everything collected, and the read counter is set
            // to the resulting size when the list changes.
            if (isUseTimeEventsFilter && query.isUsingFilter()){
                List list = query.getFilter().filter(records);
                if (list != records){
                    records.clear();
                    records.addAll(list);
                    query.getQueryStatus().setRecordsReaded(records.size());
                }
            }
        } finally {
            // Only a limitation created by this call is detached and disposed, even when reading
            // threw an exception.
            if (dsCpuLimitSet){
                recordBuilder.getLinearDataSource().clearCpuLimit();
                cpuLimit.dispose();
            }
        }
        return records;
    }

    /**
     * Two records count as similar when they share a non-null source id and have field arrays of
     * equal length in which every pair is the same object, or both are non-null and equal, or
     * either is a Date. For example, [t1, "ERR", 5] and [t2, "ERR", 5] are similar, while [t1,
     * "ERR", null] and [t1, "ERR", 5] are not.
     */
    protected boolean isSimiliarRecord(Record rec1, Record rec2){
        boolean result = false;
        if (rec1 != null && rec2 != null &&
            rec1.getSourceID() != null && rec2.getSourceID() != null &&
            rec1.getSourceID().equals(rec2.getSourceID())){
            Object[] fields1 = rec1.getAllFields();
            Object[] fields2 = rec2.getAllFields();
            if (fields1 != null && fields2 != null &&
                fields1.length == fields2.length){
                result = true;
                for (int i = 0; i < fields1.length; i++){
                    // Comparing references first lets identical objects and pairs of nulls pass
                    // without calling equals.
                    if (fields1[i] != fields2[i]){
                        if (fields1[i] == null || fields2[i] == null){
                            result = false;
                            break;
                        }
                        else if (!fields1[i].equals(fields2[i]) &&
                           !(fields1[i] instanceof Date) &&
                           !(fields2[i] instanceof Date)){
                           result = false;
                           break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Gets the prev record list from linear data source.
     *
     * @param query data query.
     * @return prev records list, empty if there are no more records in the given linear data source.
     */
    protected List getPrevRecordsList(LinearDataQuery query){
        // Uses the stored bound, as getNextRecordsList does for forward reads.
        return getPrevRecordsList(query, getLimitRef());
    }

    /**
     * Gets the prev record list from linear data source.
     *
     * @param query data query.
     * @param limitRef limit reference for data source accessing
     * @return prev records list, empty if there are no more records in the given linear data source.
     */
    protected List getPrevRecordsList(LinearDataQuery query, DataReference limitRef){
        // Backward counterpart of getNextRecordsList, with the date jump done before the text
        // search. Records are collected newest first in an ArrayList and reversed at the end, so
        // callers receive them in forward order.
        DataReference startRef = null;
        DataReference endRef = null;
        DataReference[] refs = null;
        boolean usingTextSearch = false;
        DataReference startTimeRef = null;
        DataReference endTimeRef = null;
        DataReference[] maxIndexRef = new DataReference[2];
        boolean inUnindexedBlock = false;
        Comparator dsComp = getLinearDataSource().getDataRefComparator();

        // Same rule as in the forward direction; here it decides whether to start in the unindexed
        // block instead of at the previous hit.
        boolean useSearchEngineResultsOnly = USE_SEARCH_ENGINE_RESULTS_ONLY && query.isUsingFilter() &&
                (query.isUseSearchEngineResultsOnly() || (query.getFilter() != null && query.getFilter().isSearchEngineResultsOnly()));

        // The filter is handed to the source before the date search, which reads records itself.
        this.getLinearDataSource().filterDataSource(query.isUsingFilter() ? query.getFilter() : null);

        // The date window is searched between the start of the data and the current position, and
        // the source then moves to the window's end so that backward reading starts there.
        if (query.isUsingFilter() && query.isUseFastDate() && getLinearDataSource().isSupportQuickDate()){
            DateFilter dateFilter = getDateFilter(query.getFilter());
            if (dateFilter != null){
                try {
                    DataReference[] timeRefs = null;
                    String lbmId = (String)query.getSource();
                    if (searcher == null){
                        searcher = SearchEngineManager.getInstance().getDefaultSearchAdapter();
                    }
                    if (query.isDateIndexed() && searcher.dateSearchSupported(lbmId)){
                        timeRefs = getReferencesFromIndexByTime(lbmId, null, recordBuilder.getCurrentReference(), dateFilter, false);
                    } else {
                        timeRefs = getReferencesByTime(null, recordBuilder.getCurrentReference(), dateFilter, false);
                    }
                    startTimeRef = timeRefs[0];
                    endTimeRef = timeRefs[1];

                    // The end of the window is where backward reading begins; the start of the
                    // window is checked in the loop below.
                    if (!isCancel && endTimeRef != null){
                        //get new reference
                        recordBuilder.getLinearDataSource().goToByRef(endTimeRef);
                    }
                } catch (Exception e){
                    log.error("Failed to get prev records list", e);
                }
            }
        }


        boolean dsCpuLimitSet = false;
        LogSearchResults searchResults = null;
        // Descending text hits are used only under the same three conditions as in the forward
        // direction.
        if (query.isTextIndexed() && query.isUsingFilter() && query.filterIsUsingIndexing()){

                try {
                    searchResults = getTextSearchResults(query, false);
                    if (searchResults != null){
                       LogSearchInfo info = searchResults.getLogSearchInfo((String)query.getSource());
                       if (info != null){
                           maxIndexRef = info.getEndRefs();
                           // When element 1 of the end references lies before the current position
                           // and search-engine-only mode is off, reading starts in the unindexed
                           // block, with that reference as the point where hit ranges take over
                           // again.
                           if (maxIndexRef != null && maxIndexRef[0] != null && maxIndexRef[1] != null &&
                               isRefSmallerThanCurrent(maxIndexRef[1]) && !useSearchEngineResultsOnly){
                                inUnindexedBlock = true;
                                startRef = maxIndexRef[1];
                           } else {
                                // Otherwise the source moves to the hit range at or before the
                                // current position, going to its start and then to its end so that
                                // backward reading begins at the range's end.
                                refs = getPrevSearchResult(searchResults);
                                usingTextSearch = true;
                                if (refs != null && refs.length == 2){
                                    startRef = refs[0];
                                    endRef = refs[1];
                                    //change start position
                                    recordBuilder.reset();
                                    recordBuilder.getLinearDataSource().goToByRef(startRef);
                                    recordBuilder.getLinearDataSource().goToByRef(endRef);
                                } else {
                                    // With no earlier hit, the source is moved to the start and an
                                    // empty list is returned.
                                    recordBuilder.reset();
                                    recordBuilder.getLinearDataSource().goStart();
                                    return new LinkedList();
                                }
                            }
                       }
                    }
                } catch (Exception e){
                    // Search errors are logged, and reading continues from the position reached so
                    // far.
                    log.error("error going to text serch result data reference", e);
                }
        }

        // setup record builder for integral records view
        recordBuilder.setAddOrigDataToResult(query.isAddingOriginalDataToResult());

        // setup record builder for masking data
        recordBuilder.setMaskData(query.isMaskData());
        // Records are held in reading order, newest first, until the reversal at the end.
        ArrayList records = new ArrayList();
        Record rec = null;
        int number = query.getRecordsNumber();
        Record lastRec = null;

        // As in the forward direction, an existing limitation is reused and only one created here
        // is removed afterwards.
        CPULimitation cpuLimit = recordBuilder.getLinearDataSource().getCpuLimit();
        if (cpuLimit == null) {
            cpuLimit = createCpuLimitation();
            cpuLimit.setGlobalKey(CPU_LINEAR_GLOBAL_ID);
            recordBuilder.getLinearDataSource().setCpuLimit(cpuLimit);
            dsCpuLimitSet = true;
        }
        try {
            DataReference lastRef = null;
            boolean consolidation = query.isConsolidation();
            // One extra record is read under consolidation, and the time events filter adjustment
            // below rounds num the same way as in the forward direction.
            int num = consolidation && (number > 0)? number + 1 : number;
            boolean isUseTimeEventsFilter = isUseTimeFilter(query);
            if (isUseTimeEventsFilter && num > 20 && num % 2 == 1)
                    num = num + 1;
            for (int i = 0; i < num && !isCancel; ) {

                if (consolidation){
                    try {
                       // The start of the record about to be built, used to rewind if that record
                       // ends a full page.
                       lastRef = recordBuilder.getCurrentReference();
                    } catch (Exception e){
                       log.error("Failed to get current reference", e);
                    }
                }

                // Build prev record.
                rec = recordBuilder.buildPrevRecord();
                // Reaching the start of the data ends the page.
                if (rec == null){
                    break;
                }
                else if (usingTextSearch && refs == null && !inUnindexedBlock){
                    break;
                }
                // The record lies before the current hit range, so the previous range is fetched
                // and reading moves to its end; when no range remains, the source goes to the
                // start and reading stops.
                if (startRef != null && isRecordSmallerThanLimit(dsComp, rec, startRef) && !inUnindexedBlock){
                    try {
                        refs  = getPrevSearchResult(searchResults);
                        if (refs != null && refs.length == 2){
                            startRef = refs[0];
                            endRef = refs[1];
                            //change start position
                            recordBuilder.reset();
                            recordBuilder.getLinearDataSource().goToByRef(endRef);
                        } else {
                            recordBuilder.getLinearDataSource().goStart();
                            break;
                        }
                    }catch (Exception e){
                         log.error("error going to text serch result data reference", e);
                    }
                }
                // Records below the limit reference or the window start end the loop without being
                // added, unlike the forward direction, which handles one record past its bound.
                if ((limitRef != null && isRecordSmallerThanLimit(dsComp, rec, limitRef)) ||
                         (startTimeRef != null && isRecordSmallerThanLimit(dsComp, rec, startTimeRef))){
                        break;
                }
                // Once element 1 of the end references is no longer before the current position,
                // reading has re-entered the hit ranges and the range checks apply again.
                if (maxIndexRef != null && maxIndexRef[1] != null && !isRefSmallerThanCurrent(maxIndexRef[1])){
                    inUnindexedBlock = false;
                }

                boolean isMulti = !query.isIgnoreSplitRecords() && rec.getType() != null && rec.getType().equals("MultiLogRecord");
                if (!isRecordShouldBeIgnore(rec)){
                    if (!query.isUsingFilter() || isMulti || query.getFilter().isRecordAccepted(rec)){
                        // Same grouping as in the forward direction, but groups grow toward older
                        // records and are reordered at the end.
                        if (lastRec != null && consolidation){
                            if (isSimiliarRecord(lastRec, rec)){
                                    lastRec.addSimilarRecord(rec);
                            }
                            else {

                                // Page full and a new group: rewind to the record's start so that
                                // the next backward page begins with it.
                                if (i >= number){
                                    if (lastRef != null){
                                        try {
                                            recordBuilder.reset();
                                            recordBuilder.getLinearDataSource().goToByRef(lastRef);
                                        } catch(Exception e){
                                           log.error("Failed to reset last ref in consolidation", e);
                                        }
                                    }
                                    break;
                                }

                                // Do not use MultiLogRecord's. For consistency will add it by one.
                                if (isMulti){
                                    Record[] recs = ((MultiLogRecord)rec).getRecords();
                                    // Parts are added last to first so that, after the final
                                    // reversal, they appear in their original order.
                                    for (int ri = recs.length -1; ri >= 0; ri--){
                                        if (!query.isUsingFilter() || query.getFilter().isRecordAccepted(recs[ri])){
                                            records.add(recs[ri]);
                                            if (++i <= number){
                                                query.getQueryStatus().addRecordsReaded();
                                            }
                                        }
                                    }
                                } else {
                                    records.add(rec);
                                    i = i + 1;
                                    query.getQueryStatus().addRecordsReaded();
                                }
                                lastRec = rec;
                            }
                        }
                        else {
                            // Do not use MultiLogRecord's. For consistency will add it by one.
                            if (isMulti){
                                Record[] recs = ((MultiLogRecord)rec).getRecords();
                                for (int ri = recs.length -1; ri >= 0; ri--){
                                    if (!query.isUsingFilter() || query.getFilter().isRecordAccepted(recs[ri])){
                                        records.add(recs[ri]);
                                        if (++i <= number){
                                            query.getQueryStatus().addRecordsReaded();
                                        }
                                    }
                                }
                            } else {
                                records.add(rec);
                                i = i + 1;
                                query.getQueryStatus().addRecordsReaded();
                            }
                            lastRec = rec;
                        }
                    }
                }

                // The filter's list-level pass must see records oldest first, so the list is
                // reversed, filtered, and reversed back; the first filter call only detects
                // whether filtering changes the list.
                if (isUseTimeEventsFilter && query.isUsingFilter() && i == num){
                    List list = query.getFilter().filter(records);
                    if (list != records){
                        // reverse queue
                        ArrayList tmp = new ArrayList();
                        int length = records.size();
                        for (int j = 0 ; j < length ; j++)
                            tmp.add(records.get(length - 1 - j));
                        list = query.getFilter().filter(tmp);
                        records.clear();
                        for (int j = list.size() - 1 ; j >= 0 ; j--)
                            records.add(list.get(j));
                        i = records.size();
                        query.getQueryStatus().setRecordsReaded(i);
                    }
                }
            }
            // Records are copied in reverse, turning the newest-first list into forward order.
            LinkedList result = new LinkedList();
            int length = records.size();
            for (int i = 0; i < length; i++){
                Object obj = records.get(length -1 - i);
                if (consolidation){
                    rec = (Record)obj;
                    // A group built backward has its newest record as head and older records in
                    // its similar list. The oldest becomes the new head and the rest are added in
                    // forward order; for example, head r with similar [s1, s2, s3] becomes s3 with
                    // [s2, s1, r].
                    if (rec.getSimilarSize() > 0){
                       List list = rec.getSimilarRecords();
                       Record newRec =  (Record)list.get(list.size() - 1);
                       int j = list.size() - 1;
                       while(--j >= 0){
                            Record simRec = (Record)list.get(j);
                            newRec.addSimilarRecord(simRec);
                       }
                       newRec.addSimilarRecord(rec);
                       // The old head gives up its list, so the moved records are held only by the
                       // new head.
                       rec.clearSimilarRecords();
                       obj = newRec;
                    }
                }
                result.add(obj);
            }
            // A final list-level pass runs over the forward-ordered page, and the read counter is
            // updated when the list changes.
            if (isUseTimeEventsFilter && query.isUsingFilter()){
                List list = query.getFilter().filter(result);
                if (list != result){
                   result.clear();
                   result.addAll(list);
                   query.getQueryStatus().setRecordsReaded(result.size());
                }
            }

            return result;

        } finally {
            // Even when returning early from the try, only a limitation created by this call is
            // removed.
            if (dsCpuLimitSet){
                recordBuilder.getLinearDataSource().clearCpuLimit();
                cpuLimit.dispose();
            }
        }
    }

    /**
     * Generates and returns log search results for given query in specified direction.
     *
     * @param query appropriate data query.
     * @param isAscend flag showing the scan direction: true for ascending; false for descending.
     * @return given log search results or null if search can not be performed.
     */
    protected LogSearchResults getTextSearchResults(LinearDataQuery query, boolean isAscend){
        // Builds a one-source query from the filter's search term and returns null when the filter
        // has neither a term nor any entry text. A search that repeats the last query in the same
        // direction returns the cached results and keeps the cursor.
        String[] lbms = {(String)query.getSource()};
        RecordFilter filt = query.getFilter();
        String searchStrings = filt.getFilterEntries();
        SearchTerm searchTerm = filt.getFilterEntriesAsSearchTerm();
        if (searchTerm == null && searchStrings.equals("")){
            return null;
        }
        LogSearchQuery searchQuery = new LogSearchQuery(lbms, "", searchTerm, isAscend, false, false);
        // Search options set on every query; equality with the cached query decides whether a new
        // search runs.
        searchQuery.setUpdateSearchBlock(true);
        searchQuery.setGetOverTimeResults(false);
        DataReference ref = null;
        // A non-empty source id gets the data source registered on the query, and the current
        // position is saved because searching may move the source.
        if (lbms[0] != null && lbms[0].length() > 0){
            searchQuery.addExtDataSource(lbms[0], recordBuilder.getLinearDataSource());
            try {
                ref = getCurrentReference();
            } catch (Exception e){
                log.error("Failed ot get current reference in get text search results", e);
            }
        }
        if (searcher == null){
            searcher = SearchEngineManager.getInstance().getDefaultSearchAdapter();
        }
        LogSearchQuery lastQuery = isAscend ? lastAscendQuery : lastDescendQuery;
        LogSearchResults lastResults = isAscend ? lastAscendResults : lastDescendResults;
        // The cache hit depends on LogSearchQuery.equals; on a hit, position is kept, so paging
        // continues through the same hit list.
        if (lastQuery != null && lastResults != null && lastQuery.equals(searchQuery)){
            return lastResults;
        } else {
            LogSearchResults results = (LogSearchResults)searcher.search(searchQuery);
            // A fresh search restarts the cursor at the first hit.
            position = 0;

            boolean useSearchEngineResultsOnly = USE_SEARCH_ENGINE_RESULTS_ONLY && query.isUsingFilter() &&
                    (query.isUseSearchEngineResultsOnly() || (query.getFilter() != null && query.getFilter().isSearchEngineResultsOnly()));

            // Error results are turned into null unless search-engine-only mode is on and errors
            // are not ignored; callers treat null as having no hits and fall back to ordinary
            // reading.
            if (results != null && results.isError() && (IGNORE_SEARCH_ENGINE_ERRORS || !useSearchEngineResultsOnly)){
                results = null;
            }

            // A cancelled search is not cached, so the next call searches again.
            if (!isCancel){
                if (isAscend){
                    lastAscendResults = results;
                    lastAscendQuery = searchQuery;
                } else {
                    lastDescendResults = results;
                    lastDescendQuery = searchQuery;
                }
            }

            // The source is returned to the saved position; a failure is only logged, leaving the
            // source wherever the search left it.
            if (ref != null){
                try {
                    recordBuilder.reset();
                    recordBuilder.getLinearDataSource().goToByRef(ref);
                } catch (Exception e){
                   log.error("Failed to return to the original reference in text search results", e);
                }
            }
            return results;
        }
    }

    /**
     * Scans the hit list from the cursor for the first range that starts at or after the current
     * position, or that contains it. The containment test checks for comparator results of exactly
     * 1. Returns null when the list is null or exhausted, or on any exception.
     */
    protected DataReference[] getNextSearchResult(LogSearchResults searchResults){
        DataReference[] result = new DataReference[2];
        if (searchResults == null) return null;
        try {
            DataReference currRef = getCurrentReference();
            DataReference startRef = null;
            DataReference endRef = null;
            Comparator refComp = getLinearDataSource().getDataRefComparator();
            LogSearchResult sResult = null;
            int i = position; // position is the last used
            for (; i < searchResults.length(); i++){
                sResult = (LogSearchResult)searchResults.getResult(i);
                startRef = sResult.getStartRef();
                endRef = sResult.getEndRef();
                if (refComp.compare(currRef, startRef) <= 0 ||
                    (refComp.compare(currRef, startRef) ==  1 &&
                     refComp.compare(endRef, currRef) == 1)){
                    // With references ordered like offsets, current 500 and ranges [100,200] and
                    // [450,600], the first range is skipped and the second is chosen.
                    break;
                }
            }
            if (i >= searchResults.length()){
                return null;
            }
            // A range that began before the current position is clipped to it, so the example
            // above yields [500,600] and leaves the cursor at 1.
            if (refComp.compare(startRef, currRef) < 0){
                startRef = currRef;
            }
            result[0] = startRef;
            result[1] = endRef;
            // Storing the index lets the next call resume here instead of rescanning earlier
            // ranges.
            position = i;
            return result;
        } catch (Exception e){
            return null;
        }
    }

    /**
     * Scans from the cursor for the first range ending at or before the current position, or
     * containing it, then clips the end to the current position. With current 500 and ranges
     * [700,800] and [450,600], the first fails and the second yields [450,500].
     */
    protected DataReference[] getPrevSearchResult(LogSearchResults searchResults){
        DataReference[] result = new DataReference[2];
        if (searchResults == null) return null;
        try {
            DataReference currRef = getCurrentReference();
            DataReference startRef = null;
            DataReference endRef = null;
            Comparator refComp = getLinearDataSource().getDataRefComparator();
            LogSearchResult sResult = null;
            int i = position; // position is the last used
            for (; i < searchResults.length(); i++){
                sResult = (LogSearchResult)searchResults.getResult(i);
                startRef = sResult.getStartRef();
                endRef = sResult.getEndRef();
                if (refComp.compare(currRef, endRef) >= 0 ||
                    (refComp.compare(currRef, endRef) ==  -1 &&
                     refComp.compare(currRef, startRef) >= 0)){
                    break;
                }
            }
            if (i >= searchResults.length()){
                return null;
            }
            if (refComp.compare(currRef, endRef) < 0){
                endRef = currRef;
            }
            result[0] = startRef;
            result[1] = endRef;
            // The cursor is shared with getNextSearchResult and advanced here too, so both
            // directions step through the same index.
            position = i;
            return result;
        } catch (Exception e){
            return null;
        }
    }

    /**
     * Creates empty linear records result.
     *
     * @return linear records result object.
     */
    public LinearRecordsResult createLinearRecordsResult(){
        // Called by getNextRecords and getPrevRecords for every page; overriding it changes the
        // result type they return.
        return new LinearRecordsResult();
    }

    /**
     * Inits start of given records result.
     *
     * @param result linear records result to init.
     */
    protected void initStartResult(LinearRecordsResult result)throws Exception {
        // Called after a backward read or before a forward read, so it captures the lower edge of
        // the page.
        result.setStartDataRef(recordBuilder.getLinearDataSource().getRef());
    }

    /**
     * Inits end of given records result.
     *
     * @param result linear records result to init.
     */
    protected void initEndResult(LinearRecordsResult result)throws Exception {
        // Called before a backward read or after a forward read, capturing the upper edge of the
        // page.
        result.setEndDataRef(recordBuilder.getLinearDataSource().getRef());
    }

    /**
     * Returns true if given record position is smaller than the reference otherwise false.
     *
     * @param dsComp link to data source refenrece comparator.
     * @param rec log record.
     * @param limitRef linear reference to compare.
     * @return true if given record position is smaller than the reference otherwise false.
     */
    protected boolean isRecordSmallerThanLimit(Comparator dsComp, Record rec, DataReference limitRef){
        // The record is cast to LinearRecord, and the result is true only when the comparator
        // returns exactly 1 for the limit against the record's reference.
        LinearRecord linRec = (LinearRecord)rec;
        if (dsComp.compare(limitRef, linRec.getDataReference()) == 1){
            return true;
        }
        return false;
    }

    /**
     * Returns true if record position follows the reference otherwise false.
     *
     * @param rec log record.
     * @param limitRef linear reference to compare.
     * @return true if record position follows the reference otherwise false.
     */
    protected boolean isRecordBiggerThanLimit(Record rec, DataReference limitRef){
        // True only when the record's reference compares exactly 1 against the limit; an equal
        // reference counts as within the limit.
        LinearRecord linRec = (LinearRecord)rec;
        if (getLinearDataSource().getDataRefComparator().compare(linRec.getDataReference(), limitRef) == 1){
            return true;
        }
        return false;
    }

    /**
     * Returns true if reference is smaller than current position otherwise false.
     *
     * @param ref linear reference to compare.
     * @return true if reference is smaller than current position or the current position can not be read,
     *         otherwise false.
     */
    protected boolean isRefSmallerThanCurrent(DataReference ref){
		// True when the current position compares exactly 1 against the reference; if the current
		// position cannot be read, true is returned.
		try {
			DataReference currRef = recordBuilder.getCurrentReference();
			if (getLinearDataSource().getDataRefComparator().compare(currRef, ref) == 1){
				return true;
			}
			return false;
		}
		catch (Exception e) {
			// Treating an unreadable position as past the reference makes the backward text search
			// start in the unindexed block.
			return true;
		}
    }

    /**
     * True only when the reference compares exactly 1 against the current position; read failures
     * give false, so no jump is made.
     */
    protected boolean isRefBiggerThanCurrent(DataReference ref){
		try {
			DataReference currRef = recordBuilder.getCurrentReference();
			if (getLinearDataSource().getDataRefComparator().compare(ref, currRef) == 1){
				return true;
			}
			return false;
		}
		catch (Exception e) {
			return false;
		}
    }

    /**
     * Gets date filter from layered filter object.
     * @param filter given filter.
     * @return date filter object of null if filter has not date filter inside.
     */
    protected DateFilter getDateFilter(RecordFilter filter){
        // Delegates to FilterHelper, which looks inside the filter for a DateFilter; null disables
        // the quick date jump.
        return FilterHelper.getDateFilter(filter);
    }

    /**
     * Gets references to next records set in given date filter.
     *
     * @param from start position in data source for searching references.
     * @param to end position in data source for searching references.
     * @param filter date filter with min/max date values.
     * @param forward set true if builder goes forward.
     * @return log file references with counted by filter dates.
     * @exception Exception when error occurred while restoring the data source position.
     */
    public DataReference[] getReferencesByTime(DataReference from, DataReference to,
                                               DateFilter filter, boolean forward)throws Exception {

        // Returns [start, end], where element 0 is a position at the first record with a date at
        // or after minDate and element 1 is one at the last record with a date at or before
        // maxDate. Either may be null. One dated record is read next to the current position, a
        // binary search runs only toward a bound lying in the direction of travel, and the view
        // mode and position are restored afterwards.
        DataReference[] result = new DataReference[2];
        // Called before the bounds are read so that the dates compared below are the filter's
        // current ones.
        filter.updateMinTime();
        Date minDate = filter.getMinDate();
        Date maxDate = filter.getMaxDate();

        // Created lazily and kept between calls; reset discards it in live mode.
        if (lastTimeSearchResult == null){
            lastTimeSearchResult = new QuickTimeSearchResult();
        }

        int mode = recordBuilder.getLinearDataSource().getDataViewMode();
        // live mode: reuse the last result
        if (mode == 6){
             // In live mode, once an earlier live search stored either date, only the cached end
             // is returned, with no new search and a null start.
             if (lastTimeSearchResult.mode == 6 &&
                 (lastTimeSearchResult.minDate != null || lastTimeSearchResult.maxDate != null)){
                 result[1] = lastTimeSearchResult.to;
                 return result;
            }
        }
        // The mode is recorded so that the next call can tell whether the cache came from a
        // live-mode search.
        lastTimeSearchResult.mode = mode;

        DataReference ref = recordBuilder.getCurrentReference();
        // The view mode is switched to 2 while scanning and the saved mode is restored after the
        // finally block.
        recordBuilder.getLinearDataSource().setDataViewMode(2);
        boolean dsCpuLimitSet = false;
        CPULimitation cpuLimit = recordBuilder.getLinearDataSource().getCpuLimit();
        if (cpuLimit == null) {
            cpuLimit = createCpuLimitation();
            cpuLimit.setGlobalKey(CPU_LINEAR_GLOBAL_ID);
            recordBuilder.getLinearDataSource().setCpuLimit(cpuLimit);
            dsCpuLimitSet = true;
        }
        try {
            LinearRecord rec = null;
            Date date = null;
            if (forward){
                // Reads forward for up to 100000 records to find the first one that is parsed and
                // dated; its date tells whether each bound lies ahead.
                rec = getParsedRecord(100000, true, filter, cpuLimit);
                date = filter.getDateFromRecord(rec);
                if (date != null){
                    if (minDate != null){
                        // minDate later than that record means the start is ahead; an earlier
                        // search for the same millisecond value is reused, otherwise a binary
                        // search finds it.
                        if(minDate.compareTo(date) > 0){
                            if (lastTimeSearchResult.minDate != null &&
                                minDate.getTime() == lastTimeSearchResult.minDate.getTime()){
                                result[0] = lastTimeSearchResult.from;
                            } else {
                                result[0] = getReferenceByTime(from, null, filter, minDate, true, 0, cpuLimit);
                                // Cancelled searches are not cached, since getReferenceByTime
                                // returns null when cancelled.
                                if (!isCancel){
                                    lastTimeSearchResult.from = result[0];
                                    lastTimeSearchResult.minDate = minDate;
                                }
                            }
                        }
                        else if ( mode == 6){
                            lastTimeSearchResult.from = null;
                            lastTimeSearchResult.minDate =  minDate;
                        }
                    }
                    if (maxDate != null){
                        // maxDate at or after the record's date means the end lies ahead;
                        // otherwise every record ahead is too late, so the start is set to the end
                        // of the data and a forward read finds nothing.
                        if (maxDate.compareTo(date) >= 0){
                            if (lastTimeSearchResult.maxDate != null &&
                                maxDate.getTime() == lastTimeSearchResult.maxDate.getTime()) {
                                result[1] = lastTimeSearchResult.to;
                            } else {
                                result[1] = getReferenceByTime(from, null, filter, maxDate, false, 0, cpuLimit);
                                if (!isCancel){
                                    lastTimeSearchResult.to = result[1];
                                    lastTimeSearchResult.maxDate = maxDate;
                                }
                            }
                        } else {
                            recordBuilder.getLinearDataSource().goEnd();
                            result[0] = recordBuilder.getLinearDataSource().getRef();
                        }
                    }
                }
            } else {
                // The backward case reads one dated record behind the current position and
                // searches only between the start of the data and the given to reference.
                rec = getParsedRecord(100000, false, filter, cpuLimit);
                date = filter.getDateFromRecord(rec);
                if (date != null){
                    if (maxDate != null){
                        // maxDate earlier than that record means the end of the window lies behind
                        // and must be searched for.
                        if (maxDate.compareTo(date) < 0){
                            if (lastTimeSearchResult.maxDate != null &&
                                maxDate.getTime() == lastTimeSearchResult.maxDate.getTime()){
                                result[1] = lastTimeSearchResult.to;
                            } else {
                                result[1] = getReferenceByTime(null, to, filter, maxDate, false, 0, cpuLimit);
                                if (!isCancel){
                                    lastTimeSearchResult.to = result[1];
                                    lastTimeSearchResult.maxDate = maxDate;
                                }
                            }
                        }
                    }
                    if (minDate != null){
                        // minDate at or before that record means the start lies behind; otherwise
                        // all earlier data is too old, so the end is set to the start of the data.
                        if (minDate.compareTo(date) <= 0){
                            if (lastTimeSearchResult.minDate != null &&
                                minDate.getTime() == lastTimeSearchResult.minDate.getTime()){
                                result[0] = lastTimeSearchResult.from;
                            } else {
                                result[0] = getReferenceByTime(null, to, filter, minDate, true, 0, cpuLimit);
                                if (!isCancel){
                                    lastTimeSearchResult.from = result[0];
                                    lastTimeSearchResult.minDate = minDate;
                                }
                            }
                        } else {
                            recordBuilder.getLinearDataSource().goStart();
                            result[1] = recordBuilder.getLinearDataSource().getRef();
                        }
                    }
                }
            }
        } catch (Throwable e){
           // Any Throwable is logged, and the references found so far are returned.
           log.error("Failed to get reference by time", e);
        } finally {
            if (dsCpuLimitSet){
                recordBuilder.getLinearDataSource().clearCpuLimit();
                cpuLimit.dispose();
            }
        }
        // The builder is reset before the source is restored, so the next build starts cleanly
        // from the saved position.
        recordBuilder.reset();
        recordBuilder.getLinearDataSource().setDataViewMode(mode);
        if (ref != null){
            recordBuilder.getLinearDataSource().goToByRef(ref);
        }
        return result;
    }

    /**
     * Same contract as getReferencesByTime, but the positions come from the search adapter's
     * getMinMaxRefsByTime, fetched at most once per call. In the backward direction, the adapter's
     * end time and maximum reference stand in for reading a record; a record is read only when the
     * current position differs from that maximum reference.
     */
    public DataReference[] getReferencesFromIndexByTime(String lbmId, DataReference from, DataReference to,
                                               DateFilter filter, boolean forward) throws Exception {

        DataReference[] result = new DataReference[2];
        if (searcher == null){
            searcher = SearchEngineManager.getInstance().getDefaultSearchAdapter();
        }

        filter.updateMinTime();
        Date minDate = filter.getMinDate();
        Date maxDate = filter.getMaxDate();
        // Guards against asking the adapter twice, since one call returns both the minimum and
        // maximum references.
        boolean tmpRefsFetched = false;
        DataReference[] tmpRefs = null;

        if (lastTimeSearchResult == null){
            lastTimeSearchResult = new QuickTimeSearchResult();
        }

        int mode = recordBuilder.getLinearDataSource().getDataViewMode();
        // live mode: reuse the last result
        if (mode == 6){
             if (lastTimeSearchResult.mode == 6 &&
                 (lastTimeSearchResult.minDate != null || lastTimeSearchResult.maxDate != null)){
                 result[1] = lastTimeSearchResult.to;
                 return result;
            }
        }
        lastTimeSearchResult.mode = mode;

        DataReference ref = recordBuilder.getCurrentReference();
        recordBuilder.getLinearDataSource().setDataViewMode(2);
        // A new limitation is created each time and is not attached to the source; the finally
        // block disposes it.
        CPULimitation cpuLimit = createCpuLimitation();
        cpuLimit.setGlobalKey(CPU_LINEAR_GLOBAL_ID);
        try {
            LinearRecord rec = null;
            Date date = null;

            if (forward){
                rec = getParsedRecord(100000, true, filter, cpuLimit);
                date = filter.getDateFromRecord(rec);
                if (date != null){
                    if (minDate != null){
                       if(minDate.compareTo(date) > 0){
                            if (lastTimeSearchResult.minDate != null &&
                                minDate.getTime() == lastTimeSearchResult.minDate.getTime()){
                                result[0] = lastTimeSearchResult.from;
                            } else {
                                // Both references come back together; element 1 is kept for the
                                // maxDate branch below.
                                tmpRefs = searcher.getMinMaxRefsByTime(lbmId, getLinearDataSource(), minDate, maxDate, forward);
                                tmpRefsFetched = true;
                                result[0] = tmpRefs[0];
                                if (!isCancel){
                                    lastTimeSearchResult.from = result[0];
                                    lastTimeSearchResult.minDate = minDate;
                                }
                            }
                        }
                    }
                    if (maxDate != null){
                        if (maxDate.compareTo(date) >= 0){
                            if (lastTimeSearchResult.maxDate != null &&
                                maxDate.getTime() == lastTimeSearchResult.maxDate.getTime()) {
                                result[1] = lastTimeSearchResult.to;
                            } else {
                                if (!tmpRefsFetched){
                                    tmpRefs = searcher.getMinMaxRefsByTime(lbmId, getLinearDataSource(), minDate, maxDate, forward);
                                    tmpRefsFetched = true;
                                }
                                result[1] = tmpRefs[1];
                                if (!isCancel){
                                    lastTimeSearchResult.to = result[1];
                                    lastTimeSearchResult.maxDate = maxDate;
                                }
                            }
                        } else {
                            recordBuilder.getLinearDataSource().goEnd();
                            result[0] = recordBuilder.getLinearDataSource().getRef();
                        }
                    }
                }
            } else {

                // An end time of zero or less skips every backward computation, leaving both
                // results null.
                long time = searcher.getEndTime(lbmId);
                // The maximum reference is element 1 of the adapter's pair when that element is
                // present.
                DataReference[] refs = searcher.getMaxDataRefFromFile(lbmId);
                DataReference maxRef = (refs != null && refs.length > 1 && refs[1] != null) ?
                                        refs[1] : null;
                Date realDate = null;
                if (time > 0){
                    date = new Date(time);
                    boolean equalsRefs = false;
                    if (maxRef != null && ref != null){
                        // Keys are compared without regard to case; when they match, the current
                        // position is the adapter's maximum, so its end time already describes the
                        // current record and no record is read.
                        equalsRefs = maxRef.getKey().equalsIgnoreCase(ref.getKey());
                    }

                    if (maxDate != null){
                        // maxDate before the adapter's end time means the window ends behind the
                        // current position.
                        if (maxDate.compareTo(date) < 0){
                            if (lastTimeSearchResult.maxDate != null &&
                                maxDate.getTime() == lastTimeSearchResult.maxDate.getTime()){
                                result[1] = lastTimeSearchResult.to;
                            } else {
                                if (!tmpRefsFetched){
                                    tmpRefs = searcher.getMinMaxRefsByTime(lbmId, getLinearDataSource(), minDate, maxDate, forward);
                                    tmpRefsFetched = true;
                                }
                                result[1] = tmpRefs[1];
                                if (!isCancel){
                                    lastTimeSearchResult.to = result[1];
                                    lastTimeSearchResult.maxDate = maxDate;
                                }
                            }
                        }
                        else if (!equalsRefs) {
                            // Otherwise, if the current position differs from the adapter's
                            // maximum, the real date of the record behind it decides whether an
                            // end must still be looked up.
                            rec = getParsedRecord(100000, false, filter, cpuLimit);
                            realDate = filter.getDateFromRecord(rec);

                            if (realDate != null){
                                if (maxDate.compareTo(realDate) < 0){
                                    if (lastTimeSearchResult.maxDate != null &&
                                        maxDate.getTime() == lastTimeSearchResult.maxDate.getTime()){
                                        result[1] = lastTimeSearchResult.to;
                                    } else {
                                        if (!tmpRefsFetched){
                                            tmpRefs = searcher.getMinMaxRefsByTime(lbmId, getLinearDataSource(), minDate, maxDate, forward);
                                            tmpRefsFetched = true;
                                        }
                                        result[1] = tmpRefs[1];
                                        if (!isCancel){
                                            lastTimeSearchResult.to = result[1];
                                            lastTimeSearchResult.maxDate = maxDate;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (minDate != null){
                        // minDate at or before the adapter's end time means the window starts
                        // behind the current position.
                        if (minDate.compareTo(date) <= 0){
                            if (lastTimeSearchResult.minDate != null &&
                                minDate.getTime() == lastTimeSearchResult.minDate.getTime()){
                                result[0] = lastTimeSearchResult.from;
                            } else {
                                if (!tmpRefsFetched){
                                    tmpRefs = searcher.getMinMaxRefsByTime(lbmId, getLinearDataSource(), minDate, maxDate, forward);
                                    tmpRefsFetched = true;
                                }
                                result[0] = tmpRefs[0];
                                if (!isCancel){
                                    lastTimeSearchResult.from = result[0];
                                    lastTimeSearchResult.minDate = minDate;
                                }
                            }
                        }
                        else {
                            // minDate is after the adapter's end time: the real date of the
                            // nearest record is checked, reusing one already read in the maxDate
                            // branch.
                            if (!equalsRefs){
                               if (rec == null){
                                  rec = getParsedRecord(100000, false, filter, cpuLimit);
                                  realDate = filter.getDateFromRecord(rec);
                               }
                               if (realDate != null){
                                  if (minDate.compareTo(realDate) <= 0) {
                                        if (lastTimeSearchResult.minDate != null &&
                                            minDate.getTime() == lastTimeSearchResult.minDate.getTime()){
                                            result[0] = lastTimeSearchResult.from;
                                        } else {
                                            if (!tmpRefsFetched){
                                                tmpRefs = searcher.getMinMaxRefsByTime(lbmId, getLinearDataSource(), minDate, maxDate, forward);
                                                tmpRefsFetched = true;
                                            }
                                            result[0] = tmpRefs[0];
                                            if (!isCancel){
                                                lastTimeSearchResult.from = result[0];
                                                lastTimeSearchResult.minDate = minDate;
                                            }
                                        }
                                  } else {
                                       // minDate lies after the nearest record, so no matching
                                       // data is behind the position; the end is set to the start
                                       // of the data.
                                       recordBuilder.getLinearDataSource().goStart();
                                       result[1] = recordBuilder.getLinearDataSource().getRef();
                                  }
                               }
                               else {
                                 recordBuilder.getLinearDataSource().goStart();
                                 result[1] = recordBuilder.getLinearDataSource().getRef();
                               }
                            } else {
                                // The current position is the adapter's maximum and minDate is
                                // later than its end time, so the window holds nothing behind; the
                                // start of the data becomes the end.
                                recordBuilder.getLinearDataSource().goStart();
                                result[1] = recordBuilder.getLinearDataSource().getRef();
                            }
                        }
                    }
                }
            }
        } catch (Throwable e){
           log.error("Failed to get reference by time", e);
        } finally {
            // The limitation is disposed unconditionally; it is non-null here because it was
            // created above.
            if (cpuLimit != null){
                cpuLimit.dispose();
            }
        }
        // Restores a clean builder, the saved view mode and the saved position, so callers see the
        // source as it was.
        recordBuilder.reset();
        recordBuilder.getLinearDataSource().setDataViewMode(mode);
        if (ref != null){
            recordBuilder.getLinearDataSource().goToByRef(ref);
        }
        return result;
    }

    /**
     * A recursive binary search between from and to, where null means an open end. Each step moves
     * to the median, reads the first dated record forward, and keeps the half containing the
     * boundary. It returns from when checkForBigger is true and to otherwise, or null on cancel,
     * when no median is available, or after MAX_QUICK_DATE_SEARCH levels.
     */
    protected DataReference getReferenceByTime(DataReference from, DataReference to,
                                               DateFilter filter, Date refDate, boolean checkForBigger,
                                               int count, CPULimitation cpuLimit)throws Exception {
        if (isCancel) return null;
        if (from != null && to != null){
            Comparator comp = getLinearDataSource().getDataRefComparator();
            // An empty or inverted interval ends the search at from.
            if (comp.compare(from, to) >= 0){
                return from;
            }
        }
        DataReference medianRef = recordBuilder.getLinearDataSource().getMedianRef(from, to);
        // A source that cannot give a median ends the search with null.
        if (medianRef == null){
            return null;
        }
        // If the median is not past from, the interval cannot shrink any further, so the bound
        // matching the search direction is returned.
        if (from != null && getLinearDataSource().getDataRefComparator().compare(from, medianRef) >= 0){
            return checkForBigger ? from : to;
        }
        recordBuilder.reset();
        recordBuilder.getLinearDataSource().goToByRef(medianRef);
        LinearRecord rec = null;
        Date date = null;
        rec = getParsedRecord(100000, true, filter, cpuLimit);
        // No dated record after the median within the limit means the boundary cannot be placed,
        // so from is returned.
        if (rec == null){
            return from;
        }
        // The median is moved to the record actually read, which can lie after it when records are
        // skipped for being unparsed or undated.
        medianRef = rec.getDataReference();
        // A record at or past to leaves nothing between the bounds to search.
        if (to != null && getLinearDataSource().getDataRefComparator().compare(to, medianRef) <= 0){
            return checkForBigger ? from : to;
        }
        date = filter.getDateFromRecord(rec);
        if (date == null){
            return checkForBigger ? from : to;
        }
        // After 500 levels, the bounds and date are logged with a stack trace and null is returned
        // instead of recursing further.
        if (count >= MAX_QUICK_DATE_SEARCH){
            String error = "";
            error += "from " + from + "\n";
            error += "to " + to + "\n";
            error += "medianRef " + medianRef + "\n";
            error += "date " + date + "\n";
            log.error("Failed to make quick search:\n" + error, new Throwable());
            return null;
        }
        // Equal dates go left when looking for a start and right when looking for an end. For
        // example, with refDate 10:00 and a median record at 10:00, checkForBigger true searches
        // lower and false searches higher, so the range includes every 10:00 record.
        boolean isSmaller = checkForBigger ? (refDate.compareTo(date) > 0) :
                                             (refDate.compareTo(date) >= 0);
        if (isSmaller){
            // Go to bigger dates.
            return getReferenceByTime(medianRef, to, filter, refDate, checkForBigger, count + 1, cpuLimit);
        } else {
            // GO to smaller dates.
            return getReferenceByTime(from, medianRef, filter, refDate, checkForBigger, count + 1, cpuLimit);
        }
    }

    /**
     * Generates or reads and returns a log record in already parsed form to extract its date for further usage.
     * @param limit limit of number of parsed records to read
     * @param forward true is current <b>recordBuilder</b> is going forward; false otherwise
     * @param filter instance of <b>DateFilter</b> used for event date extraction
     * @return parsed form of a log record or null if no not-empty record can be build
     */
    protected LinearRecord getParsedRecord(int limit, boolean forward, DateFilter filter, CPULimitation cpuLimit){
        // Builds records in the given direction until one is parsed and dated, trying at most
        // limit times, or without limit when limit is -1. It returns null at the end of the data,
        // on cancel, when the attempts run out, or when interrupted.
        LinearRecord rec = null;
        int count = 0;
        boolean cpuCreated = false;
        // Without a supplied limitation, one is created here and disposed in finally; a supplied
        // one is left to the caller.
        if (cpuLimit == null) {
            cpuLimit = createCpuLimitation();
            cpuLimit.setGlobalKey(CPU_LINEAR_GLOBAL_ID);
            cpuCreated = true;
        }
        try {
            while (!isCancel && rec == null &&
                 (limit == -1 || count++ < limit)){
                if (forward){
                    rec = (LinearRecord)recordBuilder.buildNextRecord();
                }
                else {
                    rec = (LinearRecord)recordBuilder.buildPrevRecord();
                }
                // A null build means the end of the data, so the method returns at once without
                // touching the CPU limitation.
                if (rec == null) return rec;
                // skip unparsed records (special type 2) and records without date
                if (rec != null &&
                   (rec.isSpecialType(2) ||
                    filter.getDateFromRecord(rec) == null)){
                        rec = null;
                }

                // CPU
                try {
                    // The limitation gets a turn after every build; an interruption while it is
                    // acting ends the scan with null.
                    cpuLimit.processCPU();
                } catch(InterruptedException ie) {
                   return null;
                }
            }
            return rec;
        } finally {
            if (cpuCreated){
                cpuLimit.dispose();
            }
        }
    }

    /**
     * Helper class for that storing results for last time query.
     */
    protected class QuickTimeSearchResult {
        /**
         * Date of the cached start search; a later call with the same millisecond value reuses
         * from.
         */
        protected Date minDate;
        /**
         * Start reference found for minDate; it stays null when the search was cancelled or
         * failed.
         */
        protected DataReference from;
        /**
         * Date of the cached end search; a matching later request reuses to.
         */
        protected Date maxDate;
        /**
         * End reference found for maxDate; in live mode it is the only value returned from the
         * cache.
         */
        protected DataReference to;
        /**
         * Starts at -1 so that a fresh cache never passes the live-mode check on its first use.
         */
        protected int mode = -1;
    }

	/**
	 * Gets the maximum expected CPU limit
	 */
	public double getCpuLimit() {
		// Defaults to the linearRecords.cpuLimit property (-1.0), replaced by a positive cpuLimit
		// attribute from the XML.
		return cpuLimit;
	}

	/**
	 * Sets the maximum expected CPU limit
	 */
	public void setCpuLimit(double cpuLimit) {
		// Affects only limitations created after the change; limitations already attached to a
		// source keep their values.
		this.cpuLimit = cpuLimit;
	}

    /**
	 * Gets the minimum number of calls within .minTime/ before suspending the process
	 */
	public long getMinCalls() {
		// Passed to each new CPULimitation together with the limit and minTime.
		return minCalls;
	}

	/**
	 * Sets the minimum number of calls within .minTime/ before suspending the process
	 */
	public void setMinCalls(long minCalls) {
		// Overrides the linearRecords.minCalls property value (default 10) for limitations created
		// afterwards.
		this.minCalls = minCalls;
	}

	/**
	 * Gets the minimum observation time within that .minCalls/ calls will be performed
	 */
	public long getMinTime() {
		// Defaults to the linearRecords.minTime property, 0 when the property is unset.
		return minTime;
	}

	/**
	 * Sets the minimum observation time within that .minCalls/ calls will be performed
	 */
	public void setMinTime(long minTime) {
		// Like the other limitation setters, it changes only limitations created after the call.
		this.minTime = minTime;
	}

	/**
	 * Gets the maximum CPU limit configured in XML file for log
	 */
	public double getLogCpuLimit() {
		// Holds only the value from the XML attribute, or -1 when none was given; getConfiguration
		// writes it only when positive.
		return logCpuLimit;
	}

	/**
	 * Sets the maximum CPU limit configured in XML file for log
	 */
	public void setLogCpuLimit(double logCpuLimit) {
		// Changes what getConfiguration writes but not cpuLimit, so it has no effect on reading
		// until setConfiguration runs again.
		this.logCpuLimit = logCpuLimit;
	}

}
