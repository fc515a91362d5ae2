/*
 * Keeps a sliding window of one job key's recent working times and derives min, max and average
 * from it, and getJobTime reports the average as the job's expected duration. Each addJobSampling
 * call turns the finished job's statistics into a sample and appends it. Once the window exceeds
 * maxSampling, the oldest entry is dropped, and all three figures are then recomputed over the
 * whole window. A figure of -1 means there are no samples yet.
 */
package zalmerio.eye.jobs.managment;

import java.util.Iterator;
import java.util.LinkedList;

import zalmerio.eye.jobs.core.JobStatisticsPolicy;
import zalmerio.eye.jobs.core.ZalmeRioJobStatistics;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;

public class ZalmeRioJobManagmentSimpleStatistics extends ZalmeRioJobManagmentStatistics {

	private static final long serialVersionUID = 8328740920114051966L;
	/**
	 * The constructor passes the key to the superclass and also stores it in this field.
	 */
	protected String jobKey = null;
    /**
     * Oldest sample first; every element must be a ZalmeRioJobManagmentSimpleSampling, because
     * updateParameters casts each one to that type.
     */
    protected LinkedList samplingList = new LinkedList(); 
    /**
     * Window size; lowering it later trims only one entry per following add, so the list shrinks
     * gradually.
     */
    protected int maxSampling = 10;
    protected long maxTimeForSampling = -1; 
    
    protected long min = -1;
    protected long max = -1;
    protected double avg = -1;
    
    /**
     * Cleared by the first addJobSampling call whatever the policy says, so the ignore-first rule
     * skips at most one sample per instance unless setFirst resets it.
     */
    protected boolean isFirst = true;
    
    public ZalmeRioJobManagmentSimpleStatistics(String jobKey) {
        super(jobKey);
        this.jobKey = jobKey;
    }
    
    public void addJobSampling(ZalmeRioQueueJob job) {
        JobStatisticsPolicy policy = job.getStatisticsPolicy();
        if (policy != null && policy.isIgnoreFirstExecution() && isFirst) {
            isFirst = false;
            return;
        }
        isFirst = false;
        ZalmeRioJobStatistics stat = job.getStatistics();
        if (stat != null) {
            long workingTime = stat.getWorkingTime();
            // Negative working times are dropped without touching the window or the figures.
            if (workingTime >= 0) {
                ZalmeRioJobManagmentSimpleSampling sampling = new ZalmeRioJobManagmentSimpleSampling(workingTime, job.getCreatedTime());
                samplingList.add(sampling);
                if (samplingList.size() > maxSampling) samplingList.removeFirst();
                
                updateParameters();
            }
        }
    }
    
    protected void updateParameters() {
        long newMin = -1;
        long newMax = -1;
        // Kept as a double so total/count divides in floating point: samples 4, 6 and 11 give min
        // 4, max 11 and avg 7.0, while samples 3 and 4 give 3.5 rather than 3.
        double count = 0;
        long total = 0;
        double newAvg = -1; 
         
        Iterator iterator = samplingList.iterator(); 
        while (iterator.hasNext()) {
            ZalmeRioJobManagmentSimpleSampling sampling = (ZalmeRioJobManagmentSimpleSampling)iterator.next();
            long value = sampling.getSamplingValue();
            if (newMin == -1 || value < newMin) newMin = value;
            if (newMax == -1 || value > newMax) newMax = value;
            total+=value;
            count++;
        }
        // An empty window yields avg -1, matching the -1 of min and max.
        newAvg = count == 0 ? -1 : total/count;
        
        avg = newAvg;
        max = newMax;
        min = newMin;
    }
    
    public String getJobKey() {
        return jobKey;
    }
    public void setJobKey(String jobKey) {
        this.jobKey = jobKey;
    }
    public LinkedList getSamplingList() {
        return samplingList;
    }
    public void setSamplingList(LinkedList samplingList) {
        this.samplingList = samplingList;
    }
    public int getMaxSampling() {
        return maxSampling;
    }
    public void setMaxSampling(int maxSampling) {
        this.maxSampling = maxSampling;
    }
    public long getMaxTimeForSampling() {
        return maxTimeForSampling;
    }
    public void setMaxTimeForSampling(long maxTimeForSampling) {
        this.maxTimeForSampling = maxTimeForSampling;
    }
    public long getMin() {
        return min;
    }
    public void setMin(long min) {
        this.min = min;
    }
    public long getMax() {
        return max;
    }
    public void setMax(long max) {
        this.max = max;
    }

    public double getAvg() {
        return avg;
    }
    public void setAvg(double avg) {
        this.avg = avg;
    }
    
    /**
     * The value the statistics manager compares against its time levels; it is the same as getAvg.
     */
    public double getJobTime() {
        return avg;
    }

    public boolean isFirst() {
        return isFirst;
    }

    public void setFirst(boolean isFirst) {
        this.isFirst = isFirst;
    }

  
}
