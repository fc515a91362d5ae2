/*
 * A ModelSampler that produces no data: buildNextDataObj, getId, getJobStatus and getDataRules all
 * return null, and rule setup does nothing. Its only state is the monitor-mode flag and the
 * running flag, which close clears.
 */
package zalmerio.logic.sources.mq;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.logic.sources.DataObj;
import zalmerio.logic.sources.ModelSampler;



public class MQueueSampler implements ModelSampler{

    protected boolean modeMonitoringLinger = false;
    protected boolean isRunning = true;
    
    public FilterCollection getDataRules() {
        return null;
    }

    public void initSamplerWithRules() {
        
    }

    public void close() {
        isRunning = false;
    }

    public void setDataRules(FilterCollection flc) {
    }

    public DataObj buildNextDataObj() {
        return null;
    }

    public String getId() {
        return null;
    }

    public JobStatus getJobStatus(){
        return null;
    }

    
    public void setModeMonitoringLinger(boolean _modeMon) {
        modeMonitoringLinger = _modeMon;
    }
    
    public boolean isModeMonitor() {
        return modeMonitoringLinger;
    }
    
    public boolean isRunning(){
        return isRunning;
    }    
}
