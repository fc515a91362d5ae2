package zalmerio.eye.site.widgets.data.handler.log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.DefaultAllFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.MultiFilter;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelOperationRequest;
import zalmerio.eye.search.data.SearchDataModelOperationResponse;
import zalmerio.eye.search.data.SearchObjectIdentityWrapper;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.overtime.SearchResultOverTimeDataModel;
import zalmerio.eye.search.data.impl.records.SearchResultRecordsModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.ext.ExtComputationUnit;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.search.ui.model.result.UISearchOverTimeDataResult;
import zalmerio.eye.search.ui.model.result.UISearchRecordsDataResult;
import zalmerio.eye.search.ui.model.result.UISearchTableDataResult;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandler;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;
import zalmerio.eye.util.DateUtil;

/**
 * Abstract class which represents class that will generate data for all gadgets related to Log (like SearchResultOverTime gadget)
 */
public abstract class LogWidgetDataHandler extends WidgetDataHandler {
    /**
     * WidgetDataHandlerRequest custom param name, identifies to which log will this widget be synced
     */
    public static final String PARAM_XPLG_LOG_ID = "xplg_logId";

    /**
     * WidgetDataHandlerRequest custom param name, identifies which filters are selected
     */
    public static final String PARAM_XPLG_FILTER_IDS = "xplg_filterIds";

    /**
     * WidgetDataHandlerRequest custom param name, identifies max number of records to display in the gadget
     */
    public static final String PARAM_XPLG_MAX_NUM_OF_RECORDS = "xplg_maxNumOfRecords";

    /**
     * Default number of records to display in the gadget
     */
    public static final int DEFAULT_MAX_NUM_OF_RECORDS = 100;

    /**
     * WidgetDataHandlerRequest custom data key, identifies FP Filters data
     */
    protected static final String FILTERS_KEY = "FILTERS";

    /**
     * WidgetDataHandlerRequest custom data key, identifies Filter Collection that is constructed during getFilterCollection method
     * execution
     */
    protected static final String FILTER_COLLECTION_KEY = "FILTER_COLLECTION";

    /**
     * Max number of filters that can be selected in the gadget
     */
    public static final int MAX_NUMBER_OF_FILTERS = Configuration.getInstance().getPropertiesManager().getPropertyAsInt(
            "widgets.log.maxNumberOfFilters", 10);

    /**
     * Update Log id from the WidgetDataRequest to WidgetDataHandlerRequest
     * 
     * @param widgetDataRequest
     *            widget data request
     * @param widgetDataHandlerRequest
     *            widget data handler request
     * @return true if operation was successful
     */
    protected boolean updateLogId(WidgetDataRequest widgetDataRequest, WidgetDataHandlerRequest widgetDataHandlerRequest) {
        String xplgLogId = widgetDataRequest.getParam(PARAM_XPLG_LOG_ID);
        // An empty log id counts as absent, and false is returned so the caller can reject the
        // request.
        if (xplgLogId != null && xplgLogId.length() > 0) {
            // Passing true makes the log id part of the cache key.
            widgetDataHandlerRequest.addParam(PARAM_XPLG_LOG_ID, xplgLogId, true);
            return true;
        }

        return false;
    }

    /**
     * Add cache flag to WidgetDataHandlerRequest custom data
     * 
     * @param widgetDataHandlerRequest
     *            widget data handler request
     */
    protected void addRequestCacheExecution(WidgetDataHandlerRequest widgetDataHandlerRequest) {
        widgetDataHandlerRequest.addExtData("CacheExecutionFrequencyKey", new Long(-1));
    }

    /**
     * Update Filters Ids from the WidgetDataRequest to WidgetDataHandlerRequest
     * 
     * @param widgetDataRequest
     *            widget data request
     * @param widgetDataHandlerRequest
     *            widget data handler request
     * @return true if operation was successful
     */
    protected boolean updateFilterIds(WidgetDataRequest widgetDataRequest, WidgetDataHandlerRequest widgetDataHandlerRequest) {
        String xplgFilterIds = widgetDataRequest.getParam(PARAM_XPLG_FILTER_IDS);

        // Filter ids are optional, so this always succeeds. When they are absent, the param stays
        // unset and only the time filter applies.
        if (xplgFilterIds != null && xplgFilterIds.length() > 0) {
            widgetDataHandlerRequest.addParam(PARAM_XPLG_FILTER_IDS, xplgFilterIds, true);
        }

        return true;
    }

    /**
     * Update Max Num Of Records from the WidgetDataRequest to WidgetDataHandlerRequest
     * 
     * @param widgetDataRequest
     *            widget data request
     * @param widgetDataHandlerRequest
     *            widget data handler request
     * @param useParamForKey
     *            if true caching key is calculated using requests parameters found
     * @return true if operation was successful
     */
    protected boolean updateMaxNumOfRecords(WidgetDataRequest widgetDataRequest, WidgetDataHandlerRequest widgetDataHandlerRequest,
            boolean useParamForKey) {
        String xplgMaxNumOfRecordsStr = widgetDataRequest.getParam(PARAM_XPLG_MAX_NUM_OF_RECORDS);

        int xplgMaxNumOfRecords = DEFAULT_MAX_NUM_OF_RECORDS;
        // An empty or unparsable value falls back to 100 and is logged. Any parsed int, including
        // zero or a negative number, is passed on unchanged.
        if (xplgMaxNumOfRecordsStr != null && xplgMaxNumOfRecordsStr.length() > 0) {
            try {
                xplgMaxNumOfRecords = Integer.parseInt(xplgMaxNumOfRecordsStr);
            } catch (Exception e) {
                log.error("Failed to parse max num of records in SearchResultOverTime gadget (" + xplgMaxNumOfRecordsStr + ")", e);
            }
        }

        // The value is always stored, so later reads find a number. useParamForKey decides whether
        // it takes part in the cache key.
        widgetDataHandlerRequest.addParam(PARAM_XPLG_MAX_NUM_OF_RECORDS, xplgMaxNumOfRecords, useParamForKey);

        return true;
    }

    /**
     * Created filter collection from date filter and all selected filters on the gadget
     * 
     * @param widgetDataHandlerRequest
     *            widget data handler request
     * @return filter collection
     */
    protected FilterCollection getFilterCollection(WidgetDataHandlerRequest widgetDataHandlerRequest) {
        // initialize filter collection
        FilterCollection fc = null;

        // get filters
        Filters filters = getFilters(widgetDataHandlerRequest);
        if (filters != null) {
            // get time filter
            DateFilter timeFilter = widgetDataHandlerRequest.getTimeFilter();
            if (timeFilter != null) {
                // Indexing is filled in only when the time filter has none, so indexing set
                // earlier is kept. The date column index is set only when a record mask exists.
                if (timeFilter.getIndexing() == null) {
                    timeFilter.setIndexing(filters.recordMask);
                    if (filters.recordMask != null) {
                        timeFilter.setColInd(filters.recordMask.getDateColumnIndex());
                    }
                }
            }

            // get selected filter collections
            List filterCollections = filters.filterCollections;

            // initialize current filter collection
            FilterCollection currentFilterCollection = null;

            if (filterCollections.size() > 0) {
                // initialize filter collection
                fc = new FilterCollection();

                // check if one or more filters were selected (if more than one filter was selected multifilter needs to be used to use
                // all of the filters)
                if (filterCollections.size() == 1) {
                    // get actual filter collection
                    currentFilterCollection = (FilterCollection) filterCollections.get(0);

                    // add time filter
                    if (timeFilter != null) {
                        // With a single selection, the time filter is added straight to that
                        // collection, and it becomes the result. This collection is a clone, or a
                        // new "all" collection, so the log's stored filters are not changed. The
                        // FilterCollection created just above is discarded.
                        currentFilterCollection.addFilter(timeFilter);
                    }

                    // set filter collection
                    fc = currentFilterCollection;
                } else {
                    // initialize multi filter
                    MultiFilter multiFilter = new MultiFilter();
                    // With several selections, a MultiFilter combines them. It references
                    // collections by id through the cloned filter manager, so that manager must be
                    // set on it.
                    multiFilter.setKey("LogAndFilterGadgetMultiFilterKey");
                    multiFilter.setFman(filters.filterManager);

                    // iterate over filters
                    for (int i = 0; i < filterCollections.size(); i++) {
                        // get actual filter collection
                        currentFilterCollection = (FilterCollection) filterCollections.get(i);

                        // add time filter
                        if (timeFilter != null) {
                            currentFilterCollection.addFilter(timeFilter);
                            // The collection now carrying the time filter is handed to the cloned
                            // manager that the multi filter resolves ids against.
                            filters.filterManager.addFilterCollection(currentFilterCollection);
                        }

                        multiFilter.addFilteCollection(currentFilterCollection.getId());
                    }

                    // add multifilter to filter collection
                    fc.addFilter(multiFilter);
                }

                // mark it as transient filter
                fc.setTransientFilter(true);
            }
        } else {
            // get time filter
            DateFilter timeFilter = widgetDataHandlerRequest.getTimeFilter();
            if (timeFilter != null) {
                if (timeFilter.getIndexing() == null) {
                    // When no filters are selected, the record mask is fetched directly for the
                    // synced log. If it cannot be obtained, the time filter is used without
                    // indexing.
                    RecordMask recordMask = this.getRecordMask(widgetDataHandlerRequest.getParam(PARAM_XPLG_LOG_ID));
                    if (recordMask != null) {
                        timeFilter.setIndexing(recordMask);
                        timeFilter.setColInd(recordMask.getDateColumnIndex());
                    }
                }

                fc = new FilterCollection();
                fc.addFilter(timeFilter);
                fc.setTransientFilter(true);
            }
        }

        // The built collection is stored under FILTER_COLLECTION_KEY only when one exists. When
        // there are no selected filters and no time filter, null is returned and nothing is
        // stored.
        if (fc != null) {
            // add constructed filter to data handler request
            widgetDataHandlerRequest.addExtData(FILTER_COLLECTION_KEY, fc);
        }

        return fc;
    }

    /**
     * Generates data for Records model that will be used to generate search result gadgets
     * 
     * @param widgetDataHandlerRequest
     *            WidgetDataHandlerRequest
     * @param query
     *            parameters of the query to execute over log
     * @return UISearchDataResult
     */
    protected UIDataResult generateWidgetUIData(WidgetDataHandlerRequest widgetDataHandlerRequest, GenerateLogUIDataQuery query) {
        // declare data result
        UISearchDataResult dataResult = null;

        try {
            // get selected log
            ModuleMember moduleMember = SiteManagment.getInstance().getModuleMember(query.logId);
            // A missing log returns an error result at once. An exception during this lookup is
            // only logged, and the search still runs.
            if (moduleMember == null) {
                dataResult = new UISearchDataResult();

                dataResult.setErrorTitle("[Sources Error]");
                dataResult.setErrorMessage("Selected log was not found");

                // The error query text uses HTML line breaks because it is rendered as markup.
                StringBuffer buffer = new StringBuffer();
                buffer.append("<br>Possible reasons:");
                buffer.append("<br>Log does not exist");
                buffer.append("<br>Permissions problem");

                dataResult.setErrorQuery(buffer.toString());

                return dataResult;
            }
        } catch (Exception e) {
            log.error("Failed to check if log " + query.logId + " exists", e);
        }

        // initialize search result records model
        SearchResultRecordsModel recordsModel = new SearchResultRecordsModel();

        // set log identifier
        String[] logIds = { query.logId };
        recordsModel.setLogIds(logIds);
        recordsModel.addLogIdToFilterCollection(query.logId, query.filterCollection);

        // initialize result model
        SearchResultDataModel resultModel = null;

        // initialize extended computation unit
        ExtComputationUnit computationUnit = new ExtComputationUnit(query.complexQuery, recordsModel);

        // get start and end time
        long[] startEndTimes = this.getStartEndTimes(widgetDataHandlerRequest.getTimeFilter());

        // set computation unit start, end and step times
        computationUnit.setStartTime(startEndTimes[0]);
        // getStartEndTimes returns {start, end, step} in that order.
        computationUnit.setEndTime(startEndTimes[1]);
        computationUnit.setStep(startEndTimes[2]);

        // set computation unit request
        SearchDataRequest request = new SearchDataRequest();
        // The request is attached to the unit before the cache settings are applied to it, so
        // execute runs with those settings.
        computationUnit.setRequest(request);

        // update cache repository
        this.updateCacheRepository(request, widgetDataHandlerRequest);

        try {
            computationUnit.execute();

            // If execute throws, resultModel stays null. No records are read, and doFinal is still
            // called with a null model and a null data result, so overrides must accept nulls.
            resultModel = computationUnit.getOutputModel();
        } catch (Exception e) {
            log.error("Failed to execute ext computation unit, complexQuery=" + query.complexQuery + ", logIds=[" + logIds + "]", e);
        }

        // retrieve records
        if (resultModel != null) {
            // get max num of records
            int numOfEvents = query.maxNumOfEvents;
            // A value of -1 means the caller set no limit. The request param is then used, or 100
            // when the param is absent or not a number.
            if (numOfEvents == -1) {
                numOfEvents = DEFAULT_MAX_NUM_OF_RECORDS;
                String numOfEventsStr = widgetDataHandlerRequest.getParam(PARAM_XPLG_MAX_NUM_OF_RECORDS);

                if (numOfEventsStr != null && numOfEventsStr.length() > 0) {
                    try {
                        numOfEvents = Integer.parseInt(numOfEventsStr);
                    } catch (Exception e) {
                        log.error("Failed to parse max number of records " + numOfEventsStr);
                    }
                }
            } 

            if (resultModel instanceof SearchResultOverTimeDataModel) {
                dataResult = new UISearchOverTimeDataResult();
                
                // An over-time model with no caller limit reads every event, ignoring the request
                // param.
                if (query.maxNumOfEvents == -1){
                    numOfEvents = Integer.MAX_VALUE;
                }
            } else if (resultModel instanceof SearchResultRecordsModel) {
                dataResult = new UISearchRecordsDataResult();
            } else if (resultModel instanceof SearchResultTableDataModel) {
                dataResult = new UISearchTableDataResult();
            }

            // set total number of events
            dataResult.setTotalEvent(resultModel.getTotalEvent());

            // set current model position
            if (query.forward) {
                // The start position is paired with next and the end position with prev. Changing
                // one without the other reads nothing or reads in the wrong direction.
                resultModel.goStart();
            } else {
                resultModel.goEnd();
            }

            // intialize data model operation request
            SearchDataModelOperationRequest opRequest = new SearchDataModelOperationRequest();

            // set number of events
            opRequest.setNumberOfEvents(numOfEvents);

            // retrieve events in result model
            SearchDataModelOperationResponse response = query.forward ? resultModel.next(opRequest) : resultModel.prev(opRequest);

            SearchDataModelEvent[] dataEvents = response.getDataEvents();

            // add events to UI result
            if (dataEvents != null && dataEvents.length > 0) {
                dataResult.addSearchResultEvents(dataEvents);
            }

            // dispose result model
            resultModel.dispose();

            // set meta data
            dataResult.setSearchDataModelMeta(resultModel.getMetaData());
        }

        this.doFinal(widgetDataHandlerRequest, resultModel, dataResult);

        return dataResult;
    }

    /**
     * Post processing of search result gadget data
     * 
     * @param widgetDataHandlerRequest
     *            widget data handler request
     * @param resultModel
     *            search result data model for search output
     * @param dataResult
     *            search result data
     */
    protected void doFinal(WidgetDataHandlerRequest widgetDataHandlerRequest, SearchResultDataModel resultModel,
            UISearchDataResult dataResult) {
    }

    /**
     * Adds rows with zero count for selected filters that have no data in the result
     * 
     * @param widgetDataHandlerRequest
     *            widget data handler request
     * @param resultModel
     *            search result data model for search output
     * @param dataResult
     *            search result data
     */
    protected void doFinalTable(WidgetDataHandlerRequest widgetDataHandlerRequest, SearchResultDataModel resultModel,
            UISearchDataResult dataResult) {
        // get filters
        Filters filters = getFilters(widgetDataHandlerRequest);
        if (filters != null) {
            // get selected filter collections
            List filterCollections = filters.filterCollections;

            // The table is padded with zero-count rows for selected filters that are missing from
            // the result, up to the max number of records. For example, with max 10, 7 rows
            // present and 5 filters missing, only 3 rows are added. When rows already reach or
            // exceed the max, nothing is added.
            if (filterCollections.size() > 0) {
                // declare num of events
                int maxNumOfEvents = DEFAULT_MAX_NUM_OF_RECORDS;
                String maxNumOfEventsStr = widgetDataHandlerRequest.getParam(PARAM_XPLG_MAX_NUM_OF_RECORDS);

                if (maxNumOfEventsStr != null && maxNumOfEventsStr.length() > 0) {
                    try {
                        maxNumOfEvents = Integer.parseInt(maxNumOfEventsStr);
                    } catch (Exception e) {
                        log.error("Failed to parse max number of records " + maxNumOfEventsStr);
                    }
                }

                // data result will be populated so that it has maxNumOfEvents (if possible)
                int numberOfEventsToComplete = maxNumOfEvents;

                // initialize present filter names set
                HashSet presentFilterNames = new HashSet();

                List events = dataResult.getSearchResultEvents();
                if (events != null) {
                    numberOfEventsToComplete = numberOfEventsToComplete - events.size();

                    for (int i = 0; i < events.size(); i++) {
                        if (events.get(i) instanceof SearchResultTableDataRow) {
                            SearchResultTableDataRow currentRow = (SearchResultTableDataRow) events.get(i);

                            // Column 0 of a table row identifies the filter. A
                            // SearchObjectIdentityWrapper there is reduced to its id before the
                            // comparison below.
                            Object obj = currentRow.getValueAt(0);

                            if (obj instanceof SearchObjectIdentityWrapper) {
                                presentFilterNames.add(((SearchObjectIdentityWrapper) obj).getId());
                            } else {
                                presentFilterNames.add(obj);
                            }
                        }
                    }
                }

                // initilize current filter collection in iteration
                FilterCollection currentFilterCollection = null;
                String currentFilterId = null;
                String currentFilterName = null;

                // initialize filter collections that have no data in the model
                List emptyFilterRows = new ArrayList();

                for (int i = 0; i < filterCollections.size() && emptyFilterRows.size() < numberOfEventsToComplete; i++) {
                    currentFilterCollection = (FilterCollection) filterCollections.get(i);
                    currentFilterId = currentFilterCollection.getId();
                    currentFilterName = currentFilterCollection.getName();

                    if (!presentFilterNames.contains(currentFilterId)) {
                        // filter collection has no records in the model => add row manualy (set 0 as number of records)
                        SearchResultTableDataRow emptyFilterRow = new SearchResultTableDataRow();

                        // Padding rows reuse the result's metadata and carry two columns: the
                        // filter name and a count of 0.
                        emptyFilterRow.setMeta(resultModel.getMetaData());
                        Object[] data = new Object[2];
                        data[0] = currentFilterName;
                        data[1] = new Long(0);

                        emptyFilterRow.setData(data);

                        emptyFilterRows.add(emptyFilterRow);
                    }
                }

                // add empty filter rows to filter collection
                dataResult.addSearchResultEvents(emptyFilterRows);
            }
        }
    }

    /**
     * Builds the filters selected in the gadget for the synced log
     * 
     * @param widgetDataHandlerRequest
     *            widget data handler request
     * @return Filters
     */
    protected Filters getFilters(WidgetDataHandlerRequest widgetDataHandlerRequest) {
        // initialize filters
        Filters filters = (Filters) widgetDataHandlerRequest.getExtData(FILTERS_KEY);

        // The built Filters object is cached in the request ext data under FILTERS_KEY. Later
        // calls from getFilterCollection, doFinalTable and validateFilters therefore share the
        // same cloned filter manager and the same collection instances. A null result is not
        // cached, so the lookup runs again on each call.
        if (filters == null) {
            // get log id
            String logId = widgetDataHandlerRequest.getParam(PARAM_XPLG_LOG_ID);

            // get filter ids
            String filterIds = widgetDataHandlerRequest.getParam(PARAM_XPLG_FILTER_IDS);

            // Both the log id and the filter ids must be present. A missing filter ids param means
            // "no selected filters", not an error.
            if (logId != null && filterIds != null) {
                // declare log browsing manager
                LogBrowsingManager lbm = null;

                // get log browsing manager
                if (logId != null && logId.length() > 0) {
                    try {
                        // Any failure to obtain the manager is ignored, and getFilters then
                        // returns null.
                        lbm = SiteManagment.getInstance().getLogBrowserManager(logId);
                    } catch (Exception e) {
                    }
                }

                // retrieve filter manager (clone it and insert new FilterCollections and Filters into it)
                if (lbm != null) {
                    try {
                        // get filters ids
                        String[] filterIdsArr = filterIds.split(",");

                        if (filterIdsArr != null) {
                            // get filter manager
                            FilterManager filterManager = (FilterManager) lbm.getFilterManager().clone();

                            if (filterManager != null) {
                                // initialize filter collection list
                                List filterCollections = new ArrayList();

                                // initilize current filter id in iteration
                                String currentFilterId = null;
                                FilterCollection currentFilterCollection = null;

                                // populate filter collection
                                for (int i = 0; i < filterIdsArr.length; i++) {
                                    // get current filter id
                                    currentFilterId = filterIdsArr[i];

                                    // Empty entries, such as one produced by a leading comma or by
                                    // ",,", are skipped. Repeated ids are not removed, and each
                                    // occurrence adds its own clone.
                                    if (currentFilterId == null || currentFilterId.length() == 0) {
                                        continue;
                                    }

                                    // The literal id "all" produces a new transient "All Events"
                                    // collection. It is registered in the cloned manager rather
                                    // than looked up there.
                                    if (currentFilterId.equals("all")) {
                                        // create all filter
                                        DefaultAllFilter allFilter = new DefaultAllFilter();

                                        // add filter to filter collection
                                        FilterCollection fc = new FilterCollection();
                                        fc.setTransientFilter(true);
                                        fc.setName("All Events");
                                        fc.addFilter(allFilter);

                                        // add to filter collection
                                        filterCollections.add(fc);

                                        // add filter collection to filter manager
                                        filterManager.addFilterCollection(fc);
                                    } else {
                                        // get current filter collection
                                        currentFilterCollection = filterManager.getFilterCollectionById(currentFilterId);

                                        // Ids that the manager does not know are skipped without
                                        // any message.
                                        if (currentFilterCollection != null) {
                                            // get cloned filter collection because modifications are going to be made on it
                                            FilterCollection fc = (FilterCollection) currentFilterCollection.clone();

                                            // remove date filters
                                            List dateFilters = fc.getByName("DateFilter");
                                            // Stored date filters are removed here. The request's
                                            // time filter is added later in getFilterCollection.
                                            if (dateFilters != null && dateFilters.size() > 0) {
                                                DateFilter df = null;
                                                for (int j = 0; j < dateFilters.size(); j++) {
                                                    df = (DateFilter) dateFilters.get(j);
                                                    fc.removeFilter(df);
                                                }

                                                // if date filter was only filter in the filter collection do not add it into array
                                                if (fc.getFilters() != null && fc.getFilters().size() == 0) {
                                                    // A collection that held only date filters is left
                                                    // out entirely, so it does not count toward
                                                    // MAX_NUMBER_OF_FILTERS.
                                                    continue;
                                                }
                                            }

                                            filterCollections.add(fc);
                                        }
                                    }
                                }

                                // if collected size is greater than use new appeared data
                                if (filterCollections.size() > 0) {
                                    // Filters is created only when at least one collection
                                    // survives. Otherwise null is returned and callers fall back
                                    // to the time filter alone.
                                    filters = new Filters();
                                    filters.filterManager = filterManager;
                                    filters.filterCollections = filterCollections;
                                    // The record mask is read here, before the log browsing
                                    // manager is disposed in the finally block.
                                    filters.recordMask = lbm.getRecordMask();

                                    // put data into request
                                    widgetDataHandlerRequest.addExtData(FILTERS_KEY, filters);
                                }
                            }
                        }
                    } finally {
                        // dispose log browser manager
                        lbm.dispose();
                    }
                }
            }
        }

        return filters;
    }

    /**
     * Get log record mask
     * 
     * @param lbmId
     *            log browser manager id
     * @return RecordMask
     */
    protected RecordMask getRecordMask(String lbmId) {
        LogBrowsingManager lbm = null;
        RecordMask recordMask = null;
        try {
            // Any exception yields a null mask. The manager is disposed whenever it was obtained.
            lbm = SiteManagment.getInstance().getLogBrowserManager(lbmId);
            if (lbm != null) {
                recordMask = lbm.getRecordMask();
            }
        } catch (Exception e) {

        } finally {
            if (lbm != null) {
                lbm.dispose();
            }
        }

        return recordMask;
    }

    /**
     * Checks if filter selection from gadget is correct
     * 
     * @param widgetDataHandlerRequest
     *            widget data handler request
     * @return List
     */
    public List validateFilters(WidgetDataHandlerRequest widgetDataHandlerRequest) {
        List validationMessages = null;

        Filters filters = this.getFilters(widgetDataHandlerRequest);
        if (filters != null) {
            // get selected filter collections
            List filterCollections = filters.filterCollections;

            // This returns null when the selection is valid, not an empty list. The count is taken
            // after unknown and date-only ids are dropped and includes an "all" entry. The limit
            // comes from widgets.log.maxNumberOfFilters, with a default of 10.
            if (filterCollections != null && filterCollections.size() > MAX_NUMBER_OF_FILTERS) {
                validationMessages = new ArrayList();
                validationMessages.add("Only " + MAX_NUMBER_OF_FILTERS + " filters can be selected");
            }
        }

        return validationMessages;
    }

    /**
     * Create general open in log viewer link
     * 
     * @param widgetDataHandlerRequest
     *            widget data handler request
     * @return GridValueWrapper logWrapper
     */
    protected GridValueWrapper createGeneralLinkWrapper(WidgetDataHandlerRequest widgetDataHandlerRequest) {
        return this.createGeneralLinkWrapper(widgetDataHandlerRequest, null);
    }

    /**
     * Create general open in log viewer link
     * 
     * @param widgetDataHandlerRequest
     *            widget data handler request
     * @param dataReference
     *            DataReference object
     * @return GridValueWrapper logWrapper
     */
    protected GridValueWrapper createGeneralLinkWrapper(WidgetDataHandlerRequest widgetDataHandlerRequest,
            DataReference dataReference) {
        // get time filter
        DateFilter dateFilter = widgetDataHandlerRequest.getTimeFilter();

        // declare min and max date
        Date minDate = null;
        Date maxDate = null;

        // create link
        if (dateFilter != null) {
            // Without a time filter, both dates stay null and the link carries empty date
            // arguments.
            minDate = dateFilter.getMinDate();
            maxDate = dateFilter.getMaxDate();
        }

        return this.createLinkWrapper(widgetDataHandlerRequest, minDate, maxDate, dataReference);
    }

    /**
     * Create general open in log viewer link
     * 
     * @param widgetDataHandlerRequest
     *            widget data handler request
     * @param minDate
     *            min date to include in records request
     * @param maxDate
     *            max date to include in records request
     * @param dataReference
     *            DataReference object
     * @return GridValueWrapper logWrapper
     */
    protected GridValueWrapper createLinkWrapper(WidgetDataHandlerRequest widgetDataHandlerRequest, Date minDate, Date maxDate,
            DataReference dataReference) {
        // get filter ids
        String filterIds = widgetDataHandlerRequest.getParam(PARAM_XPLG_FILTER_IDS);

        // The request's own filter ids are passed on, and the link is shown as text unless a data
        // reference is given.
        return this.createLinkWrapper(widgetDataHandlerRequest, minDate, maxDate, dataReference, filterIds, false);
    }

    /**
     * Create general open in log viewer link
     * 
     * @param widgetDataHandlerRequest
     *            widget data handler request
     * @param minDate
     *            min date to include in records request
     * @param maxDate
     *            max date to include in records request
     * @param dataReference
     *            DataReference object
     * @param filterIds
     *            ids of filters to use in new window
     * @param showAsImage
     *            true if link should be shown like image
     * @return GridValueWrapper logWrapper
     */
    protected GridValueWrapper createLinkWrapper(WidgetDataHandlerRequest widgetDataHandlerRequest, Date minDate, Date maxDate,
            DataReference dataReference, String filterIds, boolean showAsImage) {
        // create zoom image
        int numberOfLinks = 1;
        String[] links = new String[numberOfLinks];

        // get log id
        String logId = widgetDataHandlerRequest.getParam(PARAM_XPLG_LOG_ID);

        // declare filter ids to extract
        String ids = "";
        if (filterIds != null) {
            ids = filterIds;
        }

        // build link if min and max date are not null
        String minDateString = "";
        String maxDateString = "";
        if (minDate != null) {
            minDateString = DateUtil.transformDateToString(minDate);

            int minIndex = minDateString.indexOf(" ");
            String minTimeString = minDateString.substring(minIndex + 1);
            if (minTimeString.indexOf(":") != minTimeString.lastIndexOf(":")) {
                minTimeString = minTimeString.substring(0, minTimeString.lastIndexOf(":"));
            }
        }

        if (maxDate != null) {
            maxDateString = DateUtil.transformDateToString(maxDate);

            int maxIndex = maxDateString.indexOf(" ");
            String maxTimeString = maxDateString.substring(maxIndex + 1);
            if (maxTimeString.indexOf(":") != maxTimeString.lastIndexOf(":")) {
                maxTimeString = maxTimeString.substring(0, maxTimeString.lastIndexOf(":"));
            }
        }

        // build link
        links[0] = "javascript:openLogFromGadget('[BASE_DIRECTORY]','" + escapeJsString(logId) + "', '" + escapeJsString(ids)
                + "', 'true', null, false, '" + (dataReference == null ? "" : escapeJsString(dataReference.getKey())) + "', '"
                + minDateString + "', '" + (maxDateString) + "')";

        // build logo image wrapper
        GridValueWrapper linkWrapper = null;
        // A text link is used only when there is no data reference and no image was requested.
        // Otherwise a zoom image with a tooltip is used.
        if (dataReference == null && !showAsImage) {
            linkWrapper = GridValueWrapper.createTextLinkGridValueWrapper("View in Log Viewer", links, null);
        } else {
            String[] tooltips = new String[numberOfLinks];
            String[] imagePaths = new String[numberOfLinks];
            tooltips[0] = "View in Log Viewer";
            imagePaths[0] = "[BASE_DIRECTORY]images/widgets/dashboard/gadget/tableRowZoom.gif";

            linkWrapper = GridValueWrapper.createImageLinkGridValueWrapper(links, tooltips, imagePaths);
        }

        linkWrapper.addClassName("WIDGETS_PORTAL_GADGET_GENERAL_ZOOM_IN_LINK");
        // The target is set to an empty string.
        linkWrapper.setTarget("");

        return linkWrapper;
    }

    /**
     * Encodes a value for use inside a single quoted JavaScript string literal of a javascript: link
     * 
     * @param value
     *            value to encode
     * @return encoded value
     */
    private static String escapeJsString(String value) {
        String str = String.valueOf(value);
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            // The c < 128 test keeps non-ASCII letters out of the pass-through set, since
            // Character.isLetterOrDigit alone would accept them.
            if ((c < 128 && Character.isLetterOrDigit(c)) || "_-.,: ".indexOf(c) >= 0) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * @see zalmerio.eye.site.widgets.data.handler.WidgetDataHandler#getDataLogs(zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest)
     */
    @Override
    public Set getDataLogs(WidgetDataHandlerRequest widgetDataHandlerRequest) {
        Set dataLogs = new HashSet();

        // get log id
        String xplgLogId = widgetDataHandlerRequest.getParam(PARAM_XPLG_LOG_ID);
        // The set always holds exactly one entry, which is null when the log id param is missing.
        dataLogs.add(xplgLogId);

        return dataLogs;
    }

    /**
     * Parameters for generating data for gadget (Log and SearchData)
     * 
     */
    class GenerateLogUIDataQuery {
        FilterCollection filterCollection;
        String complexQuery;
        String logId;
        /**
         * Queries read forward from the start by default.
         */
        boolean forward = true;
        /**
         * A value of -1 means no caller limit. generateWidgetUIData then resolves the limit from
         * the request.
         */
        int maxNumOfEvents = -1;
    }

    /**
     * Data class for filters that should be used on the execute action
     */
    class Filters {
        /**
         * This is the cloned manager built in getFilters, never the log's own instance.
         */
        FilterManager filterManager;
        List filterCollections;
        RecordMask recordMask;
    }
}
