/*
 * Computes health results for one host and one measurement type by reading measurement records
 * from a log browsing manager and turning the reader's alert map into HostComputationResults.
 * _compute splits the requested range into daily intervals, asks which runtimes are still missing,
 * and runs compute0 for each missing piece, which locates the log, installs a date and host
 * filter, and runs a HostMeasurementsLogReader. createCompuationResultsFromTimeSlot converts one
 * aggregation time slot into results, clears dirty executions, and saves the slot split into a
 * clean and a dirty part at the last clean execution time. Column indexes and the filter id found
 * while locating the log are shared fields that later feed the reader request and the filter;
 * reset disposes the reader between intervals.
 */
package zalmerio.eye.computation.impl;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.SystemAuditEvent;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.computation.ComputationExecutionManager;
import zalmerio.eye.computation.ComputationExecutionQuery;
import zalmerio.eye.computation.ComputationInfo;
import zalmerio.eye.computation.ComputationQuery;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.LogicDefData;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.aggregate.AggregationDataQuery;
import zalmerio.eye.data.aggregate.AggregationDataTimeSlot;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterField;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.ZalmeRioDataSourceWrapper;
import zalmerio.eye.reports.ExecutionInfo;
import zalmerio.eye.reports.ExecutionResult;
import zalmerio.eye.reports.health.ui.DashboardDataManager;
import zalmerio.eye.reports.health.ui.DashboardUpdateCacheQuery;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.system.ZalmeRioSystemMnager;
import zalmerio.eye.system.ZalmeRioSystemProcessInfo;
import zalmerio.eye.util.CPULimitation;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.util.hosts.measurements.HostMeasurementConfiguration;
import zalmerio.eye.util.hosts.measurements.HostMeasurementLogLocationInfo;
import zalmerio.eye.util.hosts.measurements.HostMeasurementsFileWriter;
import zalmerio.eye.util.hosts.measurements.HostMeasurementsLogReader;
import zalmerio.eye.util.hosts.measurements.HostMeasurementsLogReaderRequest;
import zalmerio.eye.util.hosts.measurements.computation.HostComputationHelper;
import zalmerio.eye.util.hosts.measurements.computation.HostMeasurementComputationLogic;
import zalmerio.eye.util.hosts.measurements.computation.HostMeasurementComputationQuery;
import zalmerio.eye.util.hosts.measurements.computation.HostMeasurementInfo;
import zalmerio.eye.util.hosts.measurements.computation.HostMeasurementTotals;
import zalmerio.eye.util.hosts.measurements.execution.MeasurementExecutionStatus;
import zalmerio.eye.util.resource.ResourceConsumer;

/**
 * Works on one host and measurement type pair, names itself as the aggregation data consumer in
 * each reader request, and registers a system process entry through addProcessInfo.
 */
public class HostComputationUnit extends LogComputationUnit implements ResourceConsumer {
    protected String host;
    /**
     * Reassigned from each alert's type in updateHostComputationResultsFromAlerts, so
     * getFullObjectId reflects the last alert processed.
     */
    protected String measurementType;
    /**
     * Filter collection id taken from the external location info; null for internal logs or when
     * no filter is configured.
     */
    protected String lbmFilterId;


    /**
     * Indexes stay -1 for internal logs; they are set only by the external-log column scan in
     * getMeasurementLbm, and a host index of -1 skips the host filter.
     */
    protected int dateColumnIndex = -1;
    protected int hostColumnIndex = -1;
    protected int measurementValueColumnIndex = -1;
    protected int measurementIdColumnIndex = -1;

    /**
     * Replaced by updateReader for every compute0 run and disposed by reset.
     */
    protected HostMeasurementsLogReader reader = null;
    protected HostMeasurementComputationLogic logic = null;

    protected static final Logger log = Logger.getLogger(HostComputationUnit.class);

    /**
     * Clones the query so that moving its start and end per missing interval leaves the caller's
     * query untouched, then computes only the runtimes not yet covered inside each day.
     */
    public ComputationResults _compute(ComputationQuery query,
                                       JobStatus jobStatus, ExecutionInfo info) throws Exception {
        HostMeasurementComputationQuery q = (HostMeasurementComputationQuery)query.clone();
        setQuery(q);
        // init stores the original query again; compute0 later puts the clone back. Returns null
        // when the query is not a host measurement query, has no logic, or no log can be found.
        if (init(query) == false)
            return null;

        ComputationResults compResults = null;
        ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
        long[] day = null;
        // Each element is a long[] holding the start and end of one day within the query range.
        List daysIntervals = compExecMgr.splitTimeIntervals(query.getStartTime(), query.getEndTime(), "daily");
        // Keyed only by type "Host" and the host id; unlike createComputationExecutionQuery it
        // sets no measurement group.
        ComputationExecutionQuery compExecQuery =  new ComputationExecutionQuery(1, "Host", getHost(), null);
        if (daysIntervals != null && daysIntervals.size() > 0){
            for (int i=0;i<daysIntervals.size();i++){
                day = (long[])daysIntervals.get(i);
                // Returns the sub-intervals of this day that have no recorded execution yet, as
                // long[] start/end pairs.
                List list = ComputationExecutionManager.getMissingRuntimes(day[0], day[1], compExecQuery, 1);
                if (list != null && list.size() > 0){
                    for (int j=0;j<list.size();j++){
                        long interval[] = (long[])list.get(j);
                        //apply missing interval for computation only if it's is more than 1 second
                        if (interval[1]-interval[0] > 1){
                            // Clips the missing interval to the query range; for a query of
                            // 10:00-14:00 and a missing interval of 00:00-12:00 the run covers
                            // 10:00-12:00.
                            long startTime = query.getStartTime() > interval[0]? query.getStartTime() : interval[0];
                            long endTime = query.getEndTime() < interval[1]? query.getEndTime() : interval[1];
                            Calendar cal = Calendar.getInstance();
                            cal.setTimeInMillis(System.currentTimeMillis());
                            q.setStartTime(startTime);
                            q.setEndTime(endTime);
                            // compResults is overwritten on each run, so only the last computed
                            // interval's merged results are returned, and null if nothing was
                            // missing.
                            compResults = compute0(q, jobStatus, info);
                            // Disposes the reader so the next interval builds a fresh one with its
                            // own request.
                            reset();
                        }
                    }
                }
            }
        }
        // The job is marked finished even when no interval needed computing.
        if (jobStatus != null) {
            jobStatus.setFinish(true);
        }
        return compResults;
    }

    @Override
    protected boolean init(ComputationQuery query) {
        if (query != null && query instanceof HostMeasurementComputationQuery){
            setQuery(query);
            HostMeasurementComputationLogic l = ((HostMeasurementComputationQuery)query).getHostMeasurementComputationLogic();
            if (l != null){
                setLogic(l);
                // Success now depends only on finding the measurement log.
                return initLbm();
            }
        }
        return false;
    }

    @Override
    protected boolean hasData() {
        // Reports data only when the wrapper built in initLbm exists and holds at least one
        // record.
        if (dsWrapper != null && dsWrapper.getTotalSize() > 0){
            return true;
        }
        return false;
    }

    protected ComputationResults compute0(HostMeasurementComputationQuery query,
                                          JobStatus jobStatus, ExecutionInfo info) throws Exception {
        // Clears earlier slot results so the merge holds only the slots of this interval.
        slotsResults.clear();
        compute0(createAggregationDataQuery(query), query, jobStatus);
        return mergeSlotsResults();
    }

    @Override
    protected void compute0(AggregationDataQuery aggDataQuery, ComputationQuery query, JobStatus jobStatus) throws Exception {
        setQuery(query);
        // Clears any earlier cancel flag before a new run.
        isCanceled = false;
        HostMeasurementsLogReaderRequest request = createReaderRequest(query, aggDataQuery);
        // Also installs the date and host filter on the log before the reader is created; its
        // boolean result is not checked here.
        updateReader(request);
        if (jobStatus != null) {
            jobStatus.setCurrentStatus("Computing health status for host " + getHost() + "'s " + getMeasurementType());
        }
        long startTime = query.getStartTime();
        long endTime = query.getEndTime();

        String computationExecutionId = query.getComputationExecutionId();
        // A run without an execution id is treated as manual and tagged so in the audit messages
        // and saved results.
        String manual = (computationExecutionId == null || computationExecutionId.length() == 0) ? " (manual)" : "";
        auditWrite("start computing host " + getHost() + " " + getMeasurementType() + " " + new Date(startTime) + " - " + new Date(endTime) + manual);

        // Keeps the linear data source from being used in the background while the reader works on
        // it.
        lbm.getLinearDataBuilder().getLinearDataSource().setAllowUseInBackground(false);
        reader.init();
        reader.run();
        auditWrite("finished computing host " + getHost() + " " + getMeasurementType() + " " + new Date(startTime) + " - " + new Date(endTime) + manual);
    }

    protected HostMeasurementsLogReaderRequest createReaderRequest (ComputationQuery query, AggregationDataQuery aggDataQuery) {
        HostMeasurementsLogReaderRequest request = new HostMeasurementsLogReaderRequest();
        request.setAggDataQuery(aggDataQuery);
        // This unit receives the aggregation data produced for the request.
        request.setAggDataConsumer(this);
        long startTime = query.getStartTime();
        long endTime = query.getEndTime();
        long endTimeForExecution = endTime;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(endTime);
        // An end time that falls exactly on a whole second is pulled back by one millisecond, so
        // 12:00:00.000 becomes 11:59:59.999 and the next second's records are left out.
        if (cal.get(Calendar.MILLISECOND) == 0){
            endTimeForExecution = endTime - 1;
        }

        request.setStartTime(startTime);
        request.setEndTime(endTimeForExecution);
        request.setStep(query.getSteps());
        request.setLogic(logic);
        // All four indexes come from getMeasurementLbm and are -1 when the internal log layout is
        // used.
        request.setDateColIndex(dateColumnIndex);
        request.setHostColIndex(hostColumnIndex);
        request.setValueColIndex(measurementValueColumnIndex);
        request.setIdColIndex(measurementIdColumnIndex);
        return request;
    }

    @Override
    protected ComputationResults createCompuationResultsFromTimeSlot(
            AggregationDataTimeSlot aggDataTimeSlot, long lastRecordDate) {
        HostComputationResults result = new HostComputationResults();
        // Works on a clone so the slot's start and end do not change the stored query.
        HostMeasurementComputationQuery query = (HostMeasurementComputationQuery)getQuery().clone();
        long startTime = aggDataTimeSlot.getStartTime();
        long endTime = aggDataTimeSlot.getEndTime();
        endTime = updateEndTime(endTime);
        query.setStartTime(startTime);
        query.setEndTime(endTime);
        if (log.isDebugEnabled()) {
            log.debug("compute " + getHost() + "'s " + getMeasurementType() + " from aggregation data time slot " + sdf.format(new Date(startTime)) +
                    " - " + sdf.format(new Date(endTime)));
        }

        // The id combines host and measurement type, for example "web01_cpu".
        result.setId(getFullObjectId());
        result.setName(getObjectName());
        result.setStartTime(startTime);
        result.setEndTime(endTime);
        result.setSteps(query.getSteps());
        result.setType("Host");
        result.setSavedData(false);
        // Built before the alerts are applied; its times and flags are set explicitly below for
        // each part that is saved.
        ExecutionResult execResult = ExecutionResult.generateFromComputationResults(result);

        // Alerts are merged only when a reader and logic exist; otherwise an empty result is saved
        // for the slot.
        if (reader != null && logic != null) {
            HashMap alertsMap = reader.getMeasurementsAlerts();
            if (alertsMap != null) {
                updateHostComputationResults(result, alertsMap);
            }
            LogicDefData logicDef = new LogicDefData("global", "maxWeight");
            result.setLogicDef("global", logicDef);
            result.updateData();
            // Start and end are set again after updateData so the result ends with the slot
            // bounds.
            result.setStartTime(startTime);
            result.setEndTime(endTime);
        }

        ComputationExecutionQuery compExecQuery = createComputationExecutionQuery();
        getExecutionInfo(compExecQuery);
        // Removes earlier dirty executions that overlap this slot before new results are saved.
        LogComputationHelper.removeDirtyExecutions(compExecQuery, startTime, endTime, result.isEmpty(), executionInfos, false);


        // Refreshes the computation info with the last record date; its last clean execution time
        // decides how the slot is split below.
        computationInfo = updateComputationInfo(query, lastRecordDate);

        if (result != null) {
            String computationExecutionId = query.getComputationExecutionId();
            boolean manualExecution = computationExecutionId == null || computationExecutionId.length() == 0;
            long lastCleanExecution = computationInfo != null ? computationInfo.getLastCleanExecution() : -1;
            // With no known clean time (-1), or a clean time at or after the slot end, the whole
            // slot is saved once as clean.
            if (lastCleanExecution == -1 || lastCleanExecution >= endTime) {
                execResult.setStartTime(startTime);
                execResult.setEndTime(endTime);
                execResult.setManual(manualExecution);
                if (result.isEmpty())
                    execResult.setEmpty(true);
                saveAndUpdate(result, execResult, startTime, endTime, false);
            } else {
                // Saves the clean part from the slot start up to the clean time; for a slot of
                // 10:00-11:00 and a clean time of 10:40 this is 10:00 to 10:39:59.999.
                if (lastCleanExecution - startTime > 1) {
                    long cleanResultsEndTime = lastCleanExecution;
                    // A clean time on a whole second is reduced by one millisecond so the clean
                    // part does not share its end with the dirty part's start.
                    if (cleanResultsEndTime % 1000 == 0)
                        cleanResultsEndTime -= 1;
                    LogComputationResults cleanLogResults = (LogComputationResults) result.getResultsByTime(startTime, cleanResultsEndTime);
                    ExecutionResult cleanExecResult = (ExecutionResult)execResult.clone();
                    cleanExecResult.setStartTime(startTime);
                    cleanExecResult.setEndTime(cleanResultsEndTime);
                    cleanExecResult.setManual(manualExecution);
                    if (cleanLogResults.isEmpty())
                        cleanExecResult.setEmpty(true);
                    saveAndUpdate(cleanLogResults, cleanExecResult, startTime, cleanResultsEndTime, false);
                }
                // When the clean time lies before the slot start, for example 9:30 against a 10:00
                // slot, no clean part is saved and the whole slot becomes dirty.
                long dirtyStartTime = Math.max(lastCleanExecution, startTime);
                if (endTime - dirtyStartTime > 1) {
                    LogComputationResults dirtyLogResults = (LogComputationResults) result.getResultsByTime(dirtyStartTime, endTime);
                    dirtyLogResults.updateData();
                    ExecutionResult dirtyExecResult = (ExecutionResult)execResult.clone();
                    dirtyExecResult.setStartTime(dirtyStartTime);
                    dirtyExecResult.setEndTime(endTime);
                    dirtyExecResult.setDirty(true);
                    // Marks that this unit produced results which are saved flagged as dirty.
                    hasDirtyResults = true;
                    dirtyExecResult.setManual(manualExecution);
                    if (dirtyLogResults.isEmpty())
                        dirtyExecResult.setEmpty(true);
                    saveAndUpdate(dirtyLogResults, dirtyExecResult, dirtyStartTime, endTime, false);
                }
            }
        }
        // Drops statistics results of the log over the slot range after the host results are
        // saved.
        LogComputationHelper.deleteStatisticsComputationResults(lbmId, startTime, endTime);
        return result;

    }

    /**
     * Loads the measurement log if needed and wraps its default linear data source, keyed by host,
     * for hasData.
     */
    protected boolean initLbm() {
        if (lbm == null) {
            try {
                lbm = getMeasurementLbm();
            } catch (Exception e) {
                log.error("Failed to get system log for " + getMeasurementType(), e);
                return false;
            }
        }
        if (lbm == null)
            return false;
        LinearDataSource lds = lbm.getDefaultLinearDataBuilder().getLinearDataSource();
        dsWrapper = ZalmeRioDataSourceWrapper.createInstanceByDataSource(lds, getObjectId());
        return true;
    }

    /**
     * Returns false only when the log cannot be found; otherwise installs the filter and replaces
     * the reader without disposing the previous one.
     */
    protected boolean updateReader(HostMeasurementsLogReaderRequest request) {
        if (lbm == null) {
            try {
                lbm = getMeasurementLbm();
            } catch (Exception e) {
                log.error("Failed to get system log for " + getMeasurementType(), e);
                return false;
            }
        }
        if (lbm == null)
            return false;
        updateMeasurementLbm(lbm);
        reader = new HostMeasurementsLogReader(lbm, request);
        reader.setMeasurementType(getMeasurementType());
        return true;
    }

    /**
     * Resolves the log only when none is held; otherwise the held log is returned as is. External
     * data reads the log id, filter id and column names from location info; internal data derives
     * the log id from the measurement type and points the log at the host's measurement directory.
     * Any other data type or missing configuration leaves the id null and returns null.
     */
    protected LogBrowsingManager getMeasurementLbm() {
        HostsManager hostsMgr = HostsManager.getInstance();
        HostMeasurementLogLocationInfo locationInfo = null;
        String lbmId = null;
        String hostColName = null;
        String measurementValueColumnName = null;
        String measurementIdColumnName = null;
        if (lbm == null) {
            HostMeasurementConfiguration measurementConfiguration = hostsMgr.getHostMeasurementConfiguration(getHost(), getMeasurementType());
            boolean useDefaultLocation = false;
            if (measurementConfiguration != null) {
                String measurementDataType = measurementConfiguration.getMeasurementDataType();
                if (measurementDataType != null) {
                    if (measurementDataType.equals("external")) {
                        locationInfo = measurementConfiguration.getMeasurementLocationInfo();
                        if (locationInfo != null) {
                            lbmId = locationInfo.getLbmId();
                            lbmFilterId = locationInfo.getFilterId();
                            hostColName = locationInfo.getHostColumnName();
                            measurementValueColumnName = locationInfo.getMeasurementValueColName();
                            measurementIdColumnName = locationInfo.getMeasurementIdColumnName();
                        }
                    } else if (lbmId == null && measurementDataType.equals("internal")) {
                        lbmId = HostMeasurementsLogReader.getLbmId(getMeasurementType());
                        useDefaultLocation = true;
                    }
                }
            }
            if (lbmId != null) {
                try {
                    lbm = SiteManagment.getInstance().getLogBrowserManager(lbmId);
                } catch (Exception e) {
                    log.error("Failed to get system log for " + getMeasurementType(), e);
                    // A lookup failure returns null and leaves the lbm field unset.
                    return null;
                }
                if (lbm != null) {
                    if (!useDefaultLocation) {
                        RecordMask mask = lbm.getRecordMask();
                        MaskColumn[] columns = mask.getMaskColumns();
                        boolean hostColIndexFound = false;
                        boolean measurementValueColIndexFound = false;
                        boolean measurementIdColIndexFound = false;
                        // Each column can match only one name because of the else-if chain; a name
                        // that is null counts as found, and the scan stops once all named columns
                        // have been matched. Names never matched keep their previous index.
                        for (int i = 0; i < columns.length; i++) {
                            if ((hostColName != null) && (columns[i].getName().equals(hostColName))) {
                                hostColumnIndex = i;
                                hostColIndexFound = true;
                            } else if ((measurementValueColumnName != null) && (columns[i].getName().equals(measurementValueColumnName))) {
                                measurementValueColumnIndex = i;
                                measurementValueColIndexFound = true;
                            } else if ((measurementIdColumnName != null) && (columns[i].getName().equals(measurementIdColumnName))) {
                                measurementIdColumnIndex = i;
                                measurementIdColIndexFound = true;
                            }

                            if ((hostColName == null || hostColIndexFound) &&
                                    (measurementValueColumnName == null || measurementValueColIndexFound) &&
                                    (measurementIdColumnName == null || measurementIdColIndexFound)) {
                                break;
                            }

                        }
                        // The date column index comes from the record mask rather than from the
                        // location info.
                        dateColumnIndex = mask.getDateColumnIndex();
                    } else { //set log directory path accordingly. Path includes hostName and measurementType
                        File hostMeasurementDir = HostMeasurementsFileWriter.getHostMeasurementBaseDir(getHost(), getMeasurementType());
                        // Points the log at the directory built from host and measurement type,
                        // then reloads the data source; a reload failure is only logged and the
                        // log is still returned.
                        LogAdminHelper.updateLogDirectory(lbm, hostMeasurementDir.getAbsolutePath());
                        try {
                            lbm.getDefaultLinearDataBuilder().getLinearDataSource().update();
                        } catch (Throwable e) {
                            log.error("Failed to update log for " + getMeasurementType(), e);
                        }
                    }
                    // The log is always read directly, without a proxy.
                    lbm.setUsingProxy(false);
                }
            }
        }
        return lbm;
    }

    /**
     * Needs logic and the query already set, since it reads the longest alert duration and the
     * query start.
     */
    protected void updateMeasurementLbm(LogBrowsingManager measurementLbm) {
        if (measurementLbm != null) {
            long precedingInterval = logic.getMaxDurationFromAlertDefinitions();
            long startTime = query.getStartTime();
            FilterCollection fc = null;
            FilterManager fm = measurementLbm.getFilterManager();
            if (fm != null) {
                if (lbmFilterId != null) {
                    fc = fm.getFilterCollectionById(lbmFilterId);
                    if (fc != null) {
                        // A clone is used so that the date and host filters added below leave the
                        // configured collection unchanged.
                        fc = (FilterCollection) fc.clone();
                    }
                }

                if (fc == null)
                    fc = new FilterCollection();
                fc.setId("hostCompUnitFilter");
                // Only the last id set remains on the collection.
                fc.setId("HostComputationUnit Filter");
                DateFilter df = new DateFilter();
                RecordMask mask = measurementLbm.getRecordMask();
                int dateIndex = mask.getDateColumnIndex();
                df.setColInd(dateIndex);
                // The minimum date reaches back by the longest alert duration; with a 10:00 start
                // and a 15 minute maximum, records from 09:45 are read so alerts that began before
                // the range can be evaluated.
                df.setMinDate(new Date(startTime - precedingInterval));
                df.setIndexing(mask);
                fc.addFilter(df);
                // The host filter applies only when a host column was found, using the host's name
                // in the measurement log when one is configured and matching by containment.
                if (hostColumnIndex != -1) {
                    String host = getHost();
                    HostsManager hostsMgr = HostsManager.getInstance();
                    HostInfo hostInfo = hostsMgr.getHostInfo(getHost());
                    if (hostInfo != null && hostInfo.getNameInMeasurementLog() != null) {
                        host = hostInfo.getNameInMeasurementLog();
                    }
                    StringFilter sf = new StringFilter();
                    FilterField ff = new FilterField(host, false, false);
                    sf.setColInd(hostColumnIndex);
                    sf.addField(ff);
                    sf.setOperation("contain");
                    fc.addFilter(sf);
                }
                fc.setUseIndexing(false);
                // The filter collection is added to the log's filter manager, so it is used by the
                // reader created next in updateReader.
                fm.addFilterCollection(fc);
            }
        }
    }

    /**
     * The "totals" list is processed first with global set, so the over-time results keyed by
     * "start-end" exist before each per-measurement list attaches its members to them.
     */
    public void updateHostComputationResults(HostComputationResults hostCompResults, HashMap alertsMap) {
        HashMap hostOverTimeResultsMap = new HashMap();
        List alertsList = (List) alertsMap.get("totals");
        if (alertsList != null) {
            HostMeasurementInfo[] alerts = (HostMeasurementInfo[]) alertsList.toArray(new HostMeasurementInfo[alertsList.size()]);
            updateHostComputationResultsFromAlerts(hostCompResults, alerts, hostOverTimeResultsMap, true);
        }
        Iterator it = alertsMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            String id = (String) entry.getKey();
            // Every other key is a measurement id whose alerts become a member result of the host
            // results.
            if (id != null && !id.equals("totals")) {
                alertsList = (List) alertsMap.get(id);
                if (alertsList != null) {
                    HostMeasurementInfo[] alerts = (HostMeasurementInfo[]) alertsList.toArray(new HostMeasurementInfo[alertsList.size()]);
                    updateHostComputationResultsFromAlerts(hostCompResults, alerts, hostOverTimeResultsMap, false);
                }
            }
        }
        // Recalculates the host results after all lists have been merged.
        hostCompResults.updateData();
    }

    /**
     * In global mode each distinct alert time span yields one over-time result, and later alerts
     * with the same span add their totals to it. Otherwise the call creates one member result,
     * raises its problem count for each further alert, and attaches each alert's over-time result
     * both to that member and to the matching global span if one exists.
     */
    public void updateHostComputationResultsFromAlerts(HostComputationResults hostCompResults, HostMeasurementInfo[] alerts,
                                                       HashMap hostOverTimeResultsMap, boolean global) {
        long steps = query.getSteps();
        ComputationResults hostMeasurementsResults = null;
        HostComputationResults hostCompResultsOverTime = null;
        double globalValue = 0;
        double minValue;
        double maxValue;
        double value;
        double globalMinValue = Double.NaN;
        double globalMaxValue = Double.NaN;
        for (int i = 0; i < alerts.length; i++) {
            measurementType = alerts[i].getMeasurementType();
            String measurementId = alerts[i].getId();
            long start = alerts[i].getStartTime();
            long end = alerts[i].getEndTime();
            // Key for matching spans between passes, for example "1000-2000" for an alert from
            // 1000 to 2000.
            String time = start + "-" + end;
            value = alerts[i].getValue();
            minValue = alerts[i].getMinValue();
            maxValue = alerts[i].getMaxValue();
            globalValue = globalValue + value;
            if (Double.isNaN(globalMinValue) || minValue < globalMinValue) {
                globalMinValue = minValue;
            }
            if (Double.isNaN(globalMaxValue) || maxValue > globalMaxValue) {
                globalMaxValue = maxValue;
            }
            if (global) {
                hostCompResultsOverTime = (HostComputationResults) hostOverTimeResultsMap.get(time);
                if (hostCompResultsOverTime == null) {
                    // Created with the host field and the alert's measurement id, then indexed by
                    // its time span for later alerts and for the per-measurement pass.
                    hostCompResultsOverTime = HostComputationHelper.createHostComputationResults(0, 1, getFullObjectId(), host, measurementId, alerts[i], true);
                    hostCompResults.addComutationResultsOverTime(hostCompResultsOverTime);
                    hostOverTimeResultsMap.put(time, hostCompResultsOverTime);
                } else {
                    HostMeasurementTotals hostMeasurementTotals = HostComputationHelper.createHostMeasurementTotals(alerts[i], measurementId, true);
                    hostCompResultsOverTime.addHostMeasurementTotals(hostMeasurementTotals);
                }
            } else {
                if (hostMeasurementsResults == null) {
                    hostMeasurementsResults = HostComputationHelper.createHostMeasurementsResults(steps, 1, alerts[i], false);
                    hostCompResults.addMemeberResult(hostMeasurementsResults);
                } else {
                    hostMeasurementsResults.setTotalProblems(hostMeasurementsResults.getTotalProblems() + 1);
                }
                ComputationResults overTimeResults = HostComputationHelper.createHostMeasurementsResults(0, 1, alerts[i], true);
                hostMeasurementsResults.addComutationResultsOverTime(overTimeResults);
                hostCompResultsOverTime = (HostComputationResults) hostOverTimeResultsMap.get(time);
                if (hostCompResultsOverTime != null) {
                    // An alert whose time span has no totals entry stays attached only to its
                    // member result.
                    hostCompResultsOverTime.addMemeberResult(overTimeResults);
                }
            }
        }
    }

    @Override
    protected LogComputationResults createEmptyResults() {
        return new HostComputationResults();
    }

    @Override
    protected void reset() {
        if (reader != null) {
            reader.dispose();
            reader = null;
        }
    }

    @Override
    protected ComputationExecutionQuery createComputationExecutionQuery() {
        ComputationExecutionQuery compExecQuery =  new ComputationExecutionQuery(1, "Host", getHost(), null);
        // Groups executions by measurement type, so each host and measurement pair is tracked on
        // its own.
        updateComputationExecutionQuery(compExecQuery);
        return compExecQuery;
    }

    @Override
    protected ComputationInfo createComputationInfo() {
        return new ComputationInfo("Host", host, getMeasurementType());
    }

    @Override
    protected void updateComputationExecutionQuery(ComputationExecutionQuery compExecQuery){
        compExecQuery.setGroup(getMeasurementType());
    }

    @Override
    protected String getObjectType() {
        return "Host";
    }

    @Override
    protected String getObjectId() {
        return host;
    }

    @Override
    protected String getObjectName() {
        return host;
    }

    @Override
    protected String getFullObjectId() {
        return host + "_" + measurementType;
    }

    @Override
    public void dispose() {
        super.dispose();
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getMeasurementType() {
        return measurementType;
    }

    public void setMeasurementType(String measurementType) {
        this.measurementType = measurementType;
    }

    /**
     * Runs a computation for host "localhost" and measurement "cpu" through the inherited compute
     * and exits the JVM afterwards.
     */
    public static void main(String args[]) throws Exception {
        System.out.println("start HostComputationUnit");
        HostComputationUnit compUnit = new HostComputationUnit();
        compUnit.setHost("localhost");
        compUnit.setMeasurementType("cpu");
        compUnit.compute(null);
        System.out.println("finish HostComputationUnit");
        System.exit(0);
    }

    public HostMeasurementComputationLogic getLogic() {
        return logic;
    }

    public void setLogic(HostMeasurementComputationLogic logic) {
        this.logic = logic;
    }

    @Override
    protected void updateCache(long startTime, long endTime, boolean empty) {
        // Only a non-empty host triggers a dashboard cache refresh, limited to this host and the
        // given range.
        if (host != null && host.length() > 0){
            HashSet set = new HashSet();
            set.add(host);
            DashboardUpdateCacheQuery query = new DashboardUpdateCacheQuery(startTime, endTime);
            query.setHostsIds(set);
            DashboardDataManager.getInstance().updateCache(query);
        }
    }

    @Override
    public void addProcessInfo(UserContext context, JobStatus jobStatus) {
        // A missing user context falls back to the system user context.
        if (context == null) {
            context = SystemUserConext.getSystemUserContext();
        }
        String name = host;
        CPULimitation cpuLimitation = null;
        // The CPU limit comes from the current query, so a query must be set before this is
        // called.
        cpuLimitation = new CPULimitation(query.getCpuLimit());

        String id = ZalmeRioSystemMnager.getInstance().getNextId();
        String desc = "Host computation";
        String computationExecutionId = query.getComputationExecutionId();
        // Runs without an execution id are described as manual, matching the tag used in the audit
        // messages.
        if (computationExecutionId == null || computationExecutionId.length() == 0) {
            desc = "Manual host computation";
        }
        processInfo = ZalmeRioSystemProcessInfo.createProcessInfo("COMPUTATION", id, name, desc, this, context, jobStatus,
                cpuLimitation, "Host", host, host, host);
        // The process is registered only when creating its info succeeded.
        if (processInfo != null) {
            ZalmeRioSystemMnager.getInstance().addSystemProcess(processInfo);
        }
    }

    @Override
    protected void auditWrite(String message) {
        // Each message is written at the basic audit level under the system user context, with the
        // host as object id, name and description.
        AuditManager.getInstance().write(new SystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Host computation",
                "COMPUTATION", message, "Host", host, host, host, null));
    }

    @Override
    public String getErrorMessage(long startTime, long endTime) {
        MeasurementExecutionStatus status = HostsManager.getInstance().getLastHostExecution(host, measurementType);
        if (status != null && status.measurementExecutionFailed()) {
            long time = status.getLastExecution();
            if (time < endTime || !status.isDataExists()) {
                String msg = status.getErrorMessage();
                if (msg != null && msg.length() > 0) {
                    return HostsManager.getInstance().getErrorMessageKey(msg);
                }
            }
        }
        return null;
    }
}
