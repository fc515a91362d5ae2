/*
 * Turns a host measurement log into step-bucketed alerts. next() pulls rows from the
 * LogBrowsingManager in batches of 1000 and turns each row into a HostMeasurement. computeAlerts
 * groups measurements by step start time and feeds them into multi-computation infos, one per key.
 * When a key's step ends, it records the riskiest "problems" alert or the latest "totals" alert
 * into measurementsAlerts, a map from alert id to a list. Collected alerts go to the aggregation
 * consumer before each measurement and once after the loop, and init() must run before
 * computeAlerts because it supplies logic, endTime and the query and consumer.
 */
package zalmerio.eye.util.hosts.measurements;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.aggregate.AbstractLogAggregator;
import zalmerio.eye.data.aggregate.AggregationDataConsumer;
import zalmerio.eye.data.aggregate.AggregationDataQuery;
import zalmerio.eye.data.aggregate.AggregationDataResponse;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.util.CPULimitation;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.hosts.measurements.computation.HostMeasurementComputationInfo;
import zalmerio.eye.util.hosts.measurements.computation.HostMeasurementComputationLogic;
import zalmerio.eye.util.hosts.measurements.computation.HostMeasurementInfo;
import zalmerio.eye.util.hosts.measurements.computation.HostMeasurementsMultiComputationInfo;

public class HostMeasurementsLogReader {

protected static final Logger log = Logger.getLogger(HostMeasurementsLogReader.class);

/**
 * Maps a measurement type to its log browsing manager id; getLbmId returns null for any type other
 * than the three put in the static block.
 */
protected static final HashMap measurementLbmIds = new HashMap();
protected static final int leapSize= 1000;

public static String getLbmId(String measurementType){
return (String)measurementLbmIds.get(measurementType);
}
static {
measurementLbmIds.put("cpu","hostCpu");
measurementLbmIds.put("memory","hostMemory");
measurementLbmIds.put("diskSpace","hostDiskSpace");
}
protected HostMeasurementsLogReaderRequest request;
protected String measurementType;
protected LogBrowsingManager lbm;
/**
 * Current batch of up to 1000 rows; null until the first call to next(), which then takes the
 * first-batch path.
 */
protected
RecordsMaskTableModel model=null;
/**
 * Next row of model to read; reset to 0 whenever a new batch is loaded.
 */
protected int currPosition=0;
protected HostMeasurementComputationLogic logic;
protected HostMeasurementUpdateInfo measurementUpdateInfo;
/**
 * Copied from the request by init(); the first valid measurement later than this stops
 * computeAlerts.
 */
protected
long endTime = -1;
/**
 * Highest time passed to invokeConsumer so far, so the query is never asked for an earlier time
 * than before.
 */
protected long maxTime = -1;
public HostMeasurementsLogReader(){
}
public HostMeasurementsLogReader(LogBrowsingManager lbm, HostMeasurementsLogReaderRequest request){
this();
setLbm(lbm);
setRequest(request);
// Update info is built only when both the date and the value column are set; otherwise
// measurements are updated with a null info.
if (request!=null &&
request.getValueColIndex()!=-1 &&
request.getDateColIndex()!=-1){
measurementUpdateInfo = new HostMeasurementUpdateInfo();
measurementUpdateInfo.setDateColumnIndex(request.getDateColIndex());
measurementUpdateInfo.setMeasurementValueColumnIndex(request.getValueColIndex());

measurementUpdateInfo.setIdColumnIndex(request.getIdColIndex());
}
}

/**
 * Copies logic, endTime and the aggregation query and consumer from the request; with a null
 * request they stay null and computeAlerts fails on logic.
 */
public void init(){
if (request!=null){
logic = request.getLogic();
endTime = request.getEndTime();
aggDataQuery = request.getAggDataQuery();
aggDataConsumer = request.getAggDataConsumer();
}
}

public
void run(){
computeAlerts();
}

/**
 * Returns measurementsAlerts, which after any strict consumer call holds only the alerts collected
 * since that reset. An emitted alert covers one step: a stored step start of 120000 with step
 * 60000 gives start 120000 and end 180000.
 */
public HashMap computeAlerts(){
long step = request.getStep();
long startTime = request.getStartTime();
HostMeasurement measurement = null;
long timestamp = -1;
long startTimeByStep = -1 ;
long lastStartTimeByStep = -1;
String problemKey = null;
String totalsKey = null;
String key;
String type;

HostMeasurementsMultiComputationInfo multiAlertInfo;

HashMap multiAlertInfosMap = new
HashMap();
measurementsAlerts = new HashMap();
long duration;
HostMeasurementInfo lastProblem = null;
HostMeasurementInfo currProblem=null;
HostMeasurementInfo lastTotals = null;
HostMeasurementInfo currTotals=null;
HostMeasurementInfo tmpAlert;
HashMap lastProblemsMap = new HashMap( );
HashMap currProblemsMap = new HashMap();
HashMap lastTotalsMap = new HashMap ();
HashMap currTotalsMap = new HashMap();
HashMap lastStartTimesMap = new HashMap();
HashMap currStartTimesMap = new HashMap();
HostMeasurementComputationLogic.DurationWrapper[]
durationWrappers = logic.getDurationWrappersFromAlertDefinitions();
boolean isProblem=false;
boolean isTotals=false;
HashSet multiAlertInfos = null;
HashSet alertDefs;
boolean useMeasurementId = logic.isUseMeasurementDeviceId();
String alertInfoId;
while ((measurement = next()) != null){
if (!measurement.isValid()){
continue;
}
// Uses the previous measurement's timestamp, so the consumer is queried only up to times already
// read; on the first valid measurement this is -1.
invokeConsumer(timestamp,true);
timestamp = measurement.getTimestamp();
startTimeByStep = DateUtil.getStartTimeByStep(measurement.getTimestamp(), step) ;
HostMeasurementComputationInfo computationInfo = logic.createHostMeasurementComputationInfo(measurement, startTimeByStep);
currProblem=null;
type = null;
key = null;
problemKey=null;
totalsKey = null;
multiAlertInfos = new HashSet();
isProblem = false;
isTotals = false;

// Measurements past endTime are not computed; the loop breaks once the step bookkeeping below is
// done.
if (timestamp <= endTime){
for (int i=0;i<durationWrappers.length;i++){
alertInfoId = computationInfo.getId();
duration = durationWrappers[i].getDuration();
alertDefs = durationWrappers[i].getAlertDefs();
type = durationWrappers[i].getType();
isProblem = type.equals("problems");
isTotals =  type.equals("totals");
// With useMeasurementId false all devices share one problems key such as "cpu_problems", so only
// the riskiest per step survives; totals are always keyed per id.
if (isProblem){
if (useMeasurementId){
key = alertInfoId+"_"+type;
}else{
key=this.getMeasurementType()+"_"+type;
}
problemKey = key;
}else if (isTotals){
key=alertInfoId+"_"+type;
totalsKey = key;
}
multiAlertInfo = (HostMeasurementsMultiComputationInfo)multiAlertInfosMap .get(key);
if (multiAlertInfo==null){
multiAlertInfo=new HostMeasurementsMultiComputationInfo(this.getMeasurementType(), key, duration);
multiAlertInfosMap.put(key, multiAlertInfo);
}
multiAlertInfo.addComputationInfo(computationInfo);
multiAlertInfos.add(multiAlertInfo); 
// An alert is created only once the info has collected enough data.
if (multiAlertInfo.hasEnoughData()){ 
tmpAlert = multiAlertInfo.createAlert();

logic.updateAlert(tmpAlert,alertDefs);
if (isProblem){

// Among problems wrappers the highest risk weight wins; on a tie the earlier wrapper's alert is
// kept.
if (currProblem==null){
currProblem = tmpAlert;
 }else if (currProblem.getRiskWeight()<tmpAlert.getRiskWeight()){
 currProblem = tmpAlert;
 }
}else if (isTotals){
// For totals the alert of the last matching wrapper is kept.
lastTotals = currTotals;
currTotals = tmpAlert ; 
}
}

}
}

// A key's stored start time is -1 until first seen, so on its first measurement the new-step
// branch below runs only if the request startTime is -1 or lower.
if (problemKey!=null){
setStartTimeByStep(currStartTimesMap,problemKey,startTimeByStep);
lastProblem = (HostMeasurementInfo)lastProblemsMap.get(problemKey);
// The previous step start must be read before it is overwritten with the current one.
lastStartTimeByStep = getStartTimeByStep(lastStartTimesMap,problemKey);
setStartTimeByStep(lastStartTimesMap,problemKey,startTimeByStep);
if (currProblem!=null){
currProblemsMap.put(problemKey, currProblem); 
}
// compute alert
if (lastStartTimeByStep == startTimeByStep){
// still within the same step
if (currProblem!=null){ 
// replace problem
if ((lastProblem==null) || (currProblem.getRiskWeight()>lastProblem.getRiskWeight()) ||
(currProblem.getRiskWeight()==lastProblem.getRiskWeight() && currProblem.getValue()>lastProblem.getValue()) ){
// Within one step, the riskiest problem replaces the stored one; on equal risk weights, the higher value.
lastProblemsMap .put(problemKey, currProblem); 
}
}

}else if (startTimeByStep > lastStartTimeByStep && lastStartTimeByStep >= startTime){
// means that a new measurement step appears
if (lastProblem!=null && lastProblem.getRiskWeight()>0){
lastProblem.setStartTime(lastStartTimeByStep);
lastProblem.setEndTime(lastStartTimeByStep+step);
List alertsList = (LinkedList)measurementsAlerts.get(lastProblem.getAlertId());
if (alertsList==null) {
alertsList = new LinkedList();
measurementsAlerts.put(lastProblem.getAlertId(), alertsList);
}
alertsList.add(lastProblem);
lastProblemsMap.remove(problemKey);
}
if (currProblem!=null){
lastProblemsMap.put(problemKey, currProblem);
}
}
}

if (totalsKey!=null){
setStartTimeByStep(currStartTimesMap,totalsKey,startTimeByStep);
// Read before the put below, so lastTotals is the alert stored by an earlier measurement for this
// key.
lastTotals = (HostMeasurementInfo)lastTotalsMap.get(totalsKey);
lastStartTimeByStep = getStartTimeByStep(lastStartTimesMap,totalsKey);
setStartTimeByStep(lastStartTimesMap,totalsKey,startTimeByStep);
if (currTotals!=null){
currTotalsMap.put(totalsKey, currTotals);
lastTotalsMap.put(totalsKey, currTotals);
}
// compute alert

if (startTimeByStep > lastStartTimeByStep && lastStartTimeByStep >= startTime){
// means that a new measurement step appears
 if (lastTotals!=null){
// Totals are emitted without a risk weight check, over the window of the previous step.
lastTotals.setStartTime(lastStartTimeByStep);

lastTotals.setEndTime(lastStartTimeByStep+step);
List alertsList = (LinkedList)measurementsAlerts.get(lastTotals.getAlertId());
if (alertsList==null){
alertsList = new LinkedList();
measurementsAlerts.put(lastTotals.getAlertId(), alertsList);
}

alertsList.add(lastTotals);
}
}
}
if (timestamp > endTime){
break; 
}
}

// flush the alerts of the last step
Iterator it = currProblemsMap. entrySet().iterator();
Map.Entry entry;
while (it.hasNext()){
entry = (Map.Entry)it.next();
key = (String)entry.getKey();
lastStartTimeByStep = getStartTimeByStep(lastStartTimesMap,key);
startTimeByStep = getStartTimeByStep(currStartTimesMap,key);
currProblem = (HostMeasurementInfo)entry.getValue();

// Only problems with risk weight above 0 are flushed, each with the last step start seen for its
// key in currStartTimesMap.
if (currProblem!=null && currProblem.getRiskWeight()>0){
currProblem.setStartTime(startTimeByStep);
currProblem.setEndTime(startTimeByStep+step);
List alertsList = (LinkedList)measurementsAlerts.get(currProblem.getAlertId());

if (alertsList==null){
alertsList = new LinkedList();
measurementsAlerts.put(currProblem.getAlertId(), alertsList);
}
alertsList.add(currProblem);
}

}

it = currTotalsMap. entrySet().iterator();
while (it.hasNext()){
entry = (Map.Entry)it.next();
key = (String)entry.getKey();
lastStartTimeByStep = getStartTimeByStep(lastStartTimesMap,key) ;
startTimeByStep = getStartTimeByStep(currStartTimesMap,key);
currTotals = (HostMeasurementInfo)entry.getValue();
// Totals are flushed whatever their risk weight.
if (currTotals!=null){
currTotals.setStartTime(startTimeByStep);
currTotals.setEndTime(startTimeByStep+step);
List alertsList= (LinkedList)measurementsAlerts.get(currTotals.getAlertId());
if (alertsList==null){
alertsList = new LinkedList();
measurementsAlerts.put(currTotals.getAlertId(), alertsList);
}
alertsList.add(currTotals);
}
}
// Strict false makes the query get true and skips the reset, so the consumed alerts stay in the
// returned map.
invokeConsumer(timestamp,false);
return measurementsAlerts;
}
/**
* Invokes aggregation data consumer
* @param time time to which it is necessary to invoke consumer
* @param strict passed negated to the aggregation query; if true, the collected alerts are reset after the consumer got data
*/
protected void invokeConsumer(long time, boolean strict){
if (time > maxTime){
maxTime = time;
}
AggregationDataResponse resp =aggDataQuery.getAggDataResponseForConsumer(maxTime, !strict);
if (resp!=null && resp.hasTimeSlots()){
aggDataConsumer.consume(resp);
if (strict){
reset();
}
}
}

/**
* Resets the collected alerts
*/
protected void reset(){
// Replaces rather than clears the map, so a map already returned by computeAlerts or
// getMeasurementsAlerts keeps its entries.
measurementsAlerts = new HashMap();
}

/**
 * Only infos whose duration is -1 are reset and reseeded with the given computation info; others
 * are left untouched.
 */
protected void updateMultiAlertInfos(HashSet multiAlertInfos,HostMeasurementComputationInfo computationInfo){
HostMeasurementsMultiComputationInfo multiAlertInfo;
Iterator it = multiAlertInfos.iterator();
while (it.hasNext()){
multiAlertInfo = (HostMeasurementsMultiComputationInfo)it.next();
if (multiAlertInfo.getDuration() == -1){
multiAlertInfo.reset();
multiAlertInfo.addComputationInfo(computationInfo);
}
}
}
protected void setStartTimeByStep(HashMap startTimesMap, String key ,long startTime){
startTimesMap.put(key, new Long(startTime));
}

/**
 * Returns -1 when the key has no start time yet.
 */
protected long getStartTimeByStep(HashMap startTimesMap, String key){
Long startTimeByStep = (Long)startTimesMap.get( key);
if (startTimeByStep !=null){
return startTimeByStep.longValue();
}
return -1;
}
/**
 * Returns null when a fetched batch is empty; it also returns null when the type has no
 * HostMeasurement, which ends computeAlerts' loop just as end of data does.
 */
public HostMeasurement next(){
// use buffer
if (model != null){
if (currPosition < model.getRowCount()){
LogRecord record = (LogRecord)model.getRecordAt(currPosition++);
return getHostMeasurementFromRecord(record);
}else{
model = lbm.getNextEntries(1000);
if (model.getRowCount()<=0){
// no data
return null;
}
currPosition = 0;
// Recursing with currPosition 0 reads the first row of the new batch.
return next();
}
}else{
// A request value of -1 falls back to the aggregation.cpuLimit property when the manager's type,
// or "ALL", is in cpuLogsTypes; 0 means no limit; any other value is used as is.
double cpuLimitNum = request.getCpuLimit();
if (cpuLimitNum==-1){
String type = lbm.getType();
if (type!= null && (AbstractLogAggregator.cpuLogsTypes.contains(type) || AbstractLogAggregator.cpuLogsTypes.contains("ALL"))){
cpuLimitNum = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("aggregation.cpuLimit",-1.0);
}
}else {
cpuLimitNum = (cpuLimitNum==0?-1:cpuLimitNum);
}
CPULimitation cpuLimit = null;
// The limitation is set on the data source before the first batch is fetched.
if (cpuLimitNum!=-1){
cpuLimit = new CPULimitation(cpuLimitNum,1L);
lbm.getLinearDataBuilder().getLinearDataSource().setCpuLimit(cpuLimit);
}
model = lbm.getFirstEntries(1000);

if (model.getRowCount()<=0){
// no data
return null;
}
currPosition = 0;
return next();
}
}

protected HostMeasurement getHostMeasurementFromRecord(Record rec){
final HostMeasurement measurement = HostMeasurement.getHostMeasurementByType(getMeasurementType());
if (measurement!=null){
Object[] values = rec.getAllFields();

try{
// A failed update sets the timestamp to 0 and logs the record's original data; the measurement is
// still returned.
measurement.update(values,measurementUpdateInfo);
}catch (Exception e){
measurement.setTimestamp(0L);
Object orgData = rec.getOriginalData();
String orgDataStr = orgData!=null?" "+orgData.toString():"";
log.error("Failed to update host measurement from record"+orgDataStr, e);
}
}
return measurement;
}

public String getMeasurementType() {
return measurementType;
}

public void setMeasurementType(String measurementType) {
this.measurementType = measurementType;
}

public LogBrowsingManager getLbm() {
return lbm;
}

/**
 * Rewinds the manager's data source to its start before storing it; a failure is logged, not
 * thrown, and the manager is stored anyway.
 */
public void setLbm(LogBrowsingManager lbm) {
try{
lbm.getLinearDataBuilder().getLinearDataSource().goStart();
} catch (Exception e){
log.error("Failed to goto start of measurement log",e);
}
this.lbm = lbm;
}
/**
 * Later calls do nothing, since lbm is nulled after the first dispose.
 */
public void dispose(){
if (lbm!=null){
lbm.dispose();
lbm = null;
}
}

public HostMeasurementsLogReaderRequest getRequest() {
return request;
}

public void setRequest(HostMeasurementsLogReaderRequest request) {
this.request = request;
}

protected AggregationDataQuery aggDataQuery;
protected AggregationDataConsumer aggDataConsumer;

public HashMap getMeasurementsAlerts() {
return measurementsAlerts;
}

protected HashMap measurementsAlerts = new HashMap();

}
