/*
 * Holds the parameters of one HostMeasurementsLogReader run: time range and step, record column
 * indexes, computation logic, a CPU limit and the aggregation query and consumer; -1 marks an
 * unset time, index or CPU limit.
 */
package zalmerio.eye.util.hosts.measurements;

import zalmerio.eye.data.aggregate.AggregationDataConsumer;
import zalmerio.eye.data.aggregate.AggregationDataQuery;
import zalmerio.eye.util.hosts.measurements.computation.HostMeasurementComputationLogic;

public class HostMeasurementsLogReaderRequest {
/**
 * The reader stops at the first measurement later than endTime and emits a past step only when its
 * start is at least startTime; step defaults to 0 and is the length of each alert's window.
 */
protected long startTime=-1,endTime=-1,step;
protected int dateColIndex =-1;
protected int hostColIndex=-1;
/**
 * The reader builds its update info only when both the date and the value index are set.
 */
protected int valueColIndex=-1;
protected int idColIndex=-1;
protected HostMeasurementComputationLogic logic;
/**
 * In the reader, -1 takes the aggregation.cpuLimit property for listed log types, 0 means no
 * limit, and any other value is used directly.
 */
protected double cpuLimit=-1;
public HostMeasurementsLogReaderRequest(){
}
public long getStartTime() { return startTime;
}
public void setStartTime(long startTime) {
this.startTime = startTime;
}
public long getEndTime() {
return endTime;
}
public void setEndTime(long endTime) {
this.endTime = endTime;
}
public long getStep() {
return step;
}
public void setStep(long step) {
this.step = step;
}
public int getDateColIndex() {
return dateColIndex;
}
public void setDateColIndex(int dateColIndex) {
this.dateColIndex = dateColIndex;
}
public int getHostColIndex() {
return hostColIndex;
}
public void setHostColIndex(int hostColIndex) {
this.hostColIndex = hostColIndex; 
}
public int getValueColIndex() { 
return valueColIndex; 
}
public void setValueColIndex(int valueColIndex) {
this.valueColIndex = valueColIndex;
}
public int getIdColIndex() {
return idColIndex;
}
public void setIdColIndex(int idColIndex) {
this.idColIndex = idColIndex;
}
public HostMeasurementComputationLogic getLogic() {
return logic;
}
public void setLogic(HostMeasurementComputationLogic logic) {
this.logic = logic;
}
public AggregationDataQuery getAggDataQuery() {
return aggDataQuery;
}
public void setAggDataQuery(AggregationDataQuery aggDataQuery) {
this.aggDataQuery = aggDataQuery;
}
public AggregationDataConsumer getAggDataConsumer() {
return aggDataConsumer;
}
public void setAggDataConsumer(AggregationDataConsumer aggDataConsumer) {
this.aggDataConsumer = aggDataConsumer;
}
public double getCpuLimit() {
return cpuLimit;
}
public void setCpuLimit(double cpuLimit) {
this.cpuLimit = cpuLimit;
}
/**
 * Transient, so Java serialization skips the query and consumer.
 */
protected transient AggregationDataQuery aggDataQuery=null;
protected transient AggregationDataConsumer aggDataConsumer=null;

}
