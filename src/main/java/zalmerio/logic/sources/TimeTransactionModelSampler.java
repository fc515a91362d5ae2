/*
 * Merges several ModelSamplers into one stream ordered by time. Each child's next DataObj is
 * buffered in a DataSampleObj slot. After every sort the slot array holds the earliest pending
 * object at index 0 and empty slots at the end. initSamplerWithRules must run before
 * buildNextDataObj, because it initialises every child and fills and sorts the slots; until then
 * buildNextDataObj returns null. In monitor mode, children with nothing pending are polled again,
 * and when onlineTimeReCheck is positive they are polled once more after a sleep of that many
 * milliseconds.
 */
package zalmerio.logic.sources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.MultiJobStatus;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.logic.sources.xplg.XplgModelSampler;

public class TimeTransactionModelSampler implements ModelSampler{
    
    
    
    
    /**
     * Shared comparator without state, used for every sort of dsObjArr.
     */
    public static final DataSampleObjComparator dataObjDateComparator = new DataSampleObjComparator();
    
    /**
     * Milliseconds to sleep before polling empty children again in monitor mode; the default -1,
     * or any value of 0 or less, skips the sleep and the retry.
     */
    protected long onlineTimeReCheck = -1;
    /**
     * Children in constructor order; DataSampleObj.samplerIndex is a position in this list, so the
     * list must not be reordered while slots exist.
     */
    protected ArrayList smaplers = null;
    protected int location = 0;
    protected String id;
    /**
     * One slot per child, re-sorted after every fetch so that the slot with the earliest timestamp
     * is at index 0.
     */
    protected DataSampleObj dsObjArr[] = null;
    protected FilterCollection dataRules;
    protected MultiJobStatus jstat;
    protected boolean isRunning;
    protected boolean modeMonitoringLinger = false;    
    protected String transactionId;
    
    public TimeTransactionModelSampler(List _samplers, String _Id){
        // The list is copied, so adding to or removing from the caller's list later does not
        // change the set of children.
        smaplers = new ArrayList(_samplers);
        transactionId = _Id;
        id = _Id;
        isRunning = true;
    }
    
    /**
     * Pulls the first object from each child into a new slot, gathers the children's job statuses
     * in list order, and sorts the slots.
     */
    private void initDsObjArr(){
        dsObjArr = new DataSampleObj[smaplers.size()];
        ArrayList jlist = new ArrayList();
        
        boolean findEmpty = false;
        for(int i=0; i < smaplers.size(); i++){
            dsObjArr[i] = new DataSampleObj();
            dsObjArr[i].samplerIndex = i;
            ModelSampler sampler = (ModelSampler)smaplers.get(i);
            dsObjArr[i].lastDataObj = sampler.buildNextDataObj(); 
            if(dsObjArr[i].lastDataObj == null){
                findEmpty = true;
            }
            jlist.add(sampler.getJobStatus());
        }
        
        // The retry runs only in monitor mode with more than one child, a positive delay and at
        // least one child that returned nothing; it sleeps once and then polls the still-empty
        // slots again.
        if(isModeMonitor() && dsObjArr.length>1 && onlineTimeReCheck > 0 && findEmpty){
            try{
                // An interrupt is swallowed, so it only shortens the wait.
                Thread.sleep(onlineTimeReCheck);
            }catch(InterruptedException e){
            }
            
            for(int i=0; i < dsObjArr.length; i++){
                if(dsObjArr[i] != null && dsObjArr[i].lastDataObj==null){
                    ModelSampler sampler = (ModelSampler)smaplers.get(dsObjArr[i].samplerIndex);
                    dsObjArr[i].lastDataObj = sampler.buildNextDataObj();
                    
                    if(dsObjArr[i].lastDataObj != null){
                        i=0;
                    }
                }
            }
        }
        
        jstat = new MultiJobStatus(jlist);
        // Example: children 0, 1 and 2 returning timestamps 30, null and 10 end up ordered as
        // children 2, 0, 1.
        Arrays.sort(dsObjArr, dataObjDateComparator);
    }
    
    
    /**
     * Time in milliseconds of the last non-null object handed out; printArray compares the head
     * against it.
     */
    long lastTime = -1;
    /**
     * Hands out the head slot's object and refills that slot from the same child before
     * re-sorting. A null result means the slots were never built, were cleared by close, or every
     * slot was empty, since empty slots sort last.
     */
    public synchronized DataObj buildNextDataObj(){
        if(dsObjArr == null || dsObjArr.length == 0 || dsObjArr[0] == null){
            return null;
        }
        
        DataObj dobj = dsObjArr[0].lastDataObj;
        if(dobj != null){
            lastTime = dobj.getDataTimestamp().getTime();
        }

        // The flag is read before the refill call below, so it reflects the child's state before
        // this fetch.
        boolean isNewData = true;
        ModelSampler sampler = (ModelSampler)smaplers.get(dsObjArr[0].samplerIndex);
        if(sampler instanceof XplgModelSampler){
            isNewData = ((XplgModelSampler)sampler).isNewData();
        }
        
        dsObjArr[0].lastDataObj = sampler.buildNextDataObj();
        if(isModeMonitor()){
            boolean findEmpty = dsObjArr[0].lastDataObj==null;
            // With one child the loop below does nothing, so the condition then only decides
            // whether the sleep-and-retry step may run for the head slot.
            if(dsObjArr.length > 1 || dobj == null || isNewData){
                for(int i=1; i < dsObjArr.length; i++){
                    if(dsObjArr[i] != null && dsObjArr[i].lastDataObj==null){
                        findEmpty = true;
                        sampler = (ModelSampler)smaplers.get(dsObjArr[i].samplerIndex);
                        dsObjArr[i].lastDataObj = sampler.buildNextDataObj();
                    }
                }
                
                // Sleeps once and then polls every slot that is still empty, index 0 included;
                // children still without data keep null and sort to the end.
                if(onlineTimeReCheck > 0 && findEmpty){
                    try{
                        Thread.sleep(onlineTimeReCheck);
                    }catch(InterruptedException e){
                    }
                    
                    for(int i=0; i < dsObjArr.length; i++){
                        if(dsObjArr[i] != null && dsObjArr[i].lastDataObj==null){
                            sampler = (ModelSampler)smaplers.get(dsObjArr[i].samplerIndex);
                            dsObjArr[i].lastDataObj = sampler.buildNextDataObj();
                        }
                    }
                }
            }
        }
        
        Arrays.sort(dsObjArr, dataObjDateComparator);
        // This is the object captured before the refill, not the one just fetched.
        return dobj;
    }
    
    /**
     * Debug dump to standard output; the ERROR banner appears when the head's timestamp is earlier
     * than lastTime, meaning the output order would go backwards.
     */
    public void printArray(){
        for(int i=0; i < dsObjArr.length; i++){
            if(dsObjArr[i] == null){
                System.out.println("Index Arr: " + i + " time: null");
            }else if(dsObjArr[i].lastDataObj==null){
                System.out.println("Index: "+dsObjArr[i].samplerIndex+" time: null");
            }else{
                if(i==0 && dsObjArr[i].lastDataObj.getDataTimestamp().getTime() < lastTime){
                    System.out.println(" ************************ ERROR *****************");
                }
                System.out.println("Index: "+i+" time: "+dsObjArr[i].lastDataObj.getDataTimestamp() +" - [[<"+dsObjArr[i].lastDataObj.getModel().getRecords()+">]]");
                
            }
        }
        System.out.println("----------------------------------------------------------------");
    }

    public String getId() {
        return id;
    }
    
    public ArrayList getSmaplers() {
        return smaplers;
    }
    public void setSmaplers(ArrayList smaplers) {
        this.smaplers = smaplers;
    }
    
    public FilterCollection getDataRules() {
        return dataRules;
    }
    
    /**
     * After this call buildNextDataObj returns null because every slot is nulled; a second call
     * closes no child again because the list is already empty.
     */
    public void close() {
        isRunning = false;
        
        if(smaplers == null){
            return;
        }
        
        for(int i=0; i < smaplers.size(); i++){
            ModelSampler sampler = (ModelSampler)smaplers.get(i);
            sampler.close();
        }
        smaplers.clear();
        
        if(dsObjArr != null){
            Arrays.fill(dsObjArr, null);
        }
        
    }
    
    
    
    /**
     * Children are initialised first because initDsObjArr immediately pulls one object from each
     * of them.
     */
    public void initSamplerWithRules() {
        for(int i=0; i < smaplers.size(); i++){
            ModelSampler sampler = (ModelSampler)smaplers.get(i);
            sampler.initSamplerWithRules();
        }
        initDsObjArr();
    }
    
    
    public void setDataRules(FilterCollection flc) {
        for(int i=0; i < smaplers.size(); i++){
            ModelSampler sampler = (ModelSampler)smaplers.get(i);
            // Each child receives its own clone, while this sampler keeps the original.
            sampler.setDataRules((FilterCollection)flc.clone());
        }
        dataRules = flc;
    }
    
    
    public JobStatus getJobStatus() {
        return jstat;
    }
    
    
    /**
     * Only children currently in the list receive the flag; a list later swapped in through
     * setSmaplers does not.
     */
    public void setModeMonitoringLinger(boolean _modeMon) {
        modeMonitoringLinger = _modeMon;
        for(int i=0; i < smaplers.size(); i++){
            ModelSampler sampler = (ModelSampler)smaplers.get(i);
            sampler.setModeMonitoringLinger(modeMonitoringLinger);
        }
    }
    
    public boolean isModeMonitor() {
        return modeMonitoringLinger;
    }    
    
    public String getTransactionId(){
        return transactionId;
    }
    
    
    /**
     * Slot for one child: samplerIndex locates the child, and lastDataObj is its pending object,
     * or null when the child had nothing.
     */
    public class DataSampleObj{
        public int samplerIndex;
        public DataObj lastDataObj;
    }
    
    
    /**
     * Orders null slots last, then slots with no pending object, those by samplerIndex; the rest
     * sort by ascending timestamp, and samplerIndex breaks ties, so equal times from children 3
     * and 1 put child 1 first.
     */
    public static class DataSampleObjComparator implements Comparator{
        public int compare(Object arg0, Object arg1) {
            if(arg0 == null && arg1 == null){
                return 0;
            }else if(arg0 == null){
                return 1;
            }else if(arg1 == null){
                return -1;
            }
            
            DataSampleObj do0 = (DataSampleObj)arg0;
            DataSampleObj do1 = (DataSampleObj)arg1;
            if(do0.lastDataObj == null && do1.lastDataObj == null){
                if(do0.samplerIndex>do1.samplerIndex){
                    return 1;
                }else if(do0.samplerIndex< do1.samplerIndex){
                    return -1;
                }
                return 0;
            }
            
            if(do0.lastDataObj == null){
                return 1;
            }else if(do1.lastDataObj == null){
                return -1;
            }

            int resp = do0.lastDataObj.getDataTimestamp().compareTo(do1.lastDataObj.getDataTimestamp());
            if(resp==0){
                resp = do0.samplerIndex - do1.samplerIndex;
            }
            return resp;
        }
    }
    
    public boolean isRunning(){
        return isRunning;
    }
}
