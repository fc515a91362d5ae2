/*
 * Keeps one statistics object per job key and uses it to give each job a level based on its
 * average running time. updateStatistics records a finished job, creating a
 * ZalmeRioJobManagmentSimpleStatistics the first time a key appears. updateJobFromStatistics maps
 * that key's average onto timeLevels, so init must run first to load the thresholds.
 */
package zalmerio.eye.jobs.managment;

import java.util.HashMap;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;

public class ZalmeRioJobStatisticsManager {

    protected Logger log = Logger.getLogger(getClass());
    protected HashMap jobsStatistics = new HashMap();
    protected int levelCount = -1;
    protected double[] timeLevels = null;
    
    public ZalmeRioJobStatisticsManager(int levelCount) {
        this.levelCount = levelCount;
    }
    
    public void init() {
        timeLevels = new double[levelCount];
        
        // Thresholds run from slowest to fastest and are read in that order; a parse failure is
        // logged, and the entries from that point on stay 0.
        String timeStr = Configuration.getInstance().getPropertiesManager().getProperty("jobs.statistics.timeLevels", "60000,10000,0");
        if (timeStr != null && timeStr.length() > 0) {
            try {
                String[] times = timeStr.split(",");
                for (int i=0;i<times.length;i++) timeLevels[i] = Double.parseDouble(times[i]);
            } catch (Exception e) {
                log.error("Failed to update times levels in statistics manager for " + timeStr, e);
            }
        } 
    }
    
    public void updateJobFromStatistics(ZalmeRioQueueJob job) {
        int jobLevel = job.getJobLevel();
        ZalmeRioJobManagmentStatistics statistics = (ZalmeRioJobManagmentStatistics)jobsStatistics.get(job.getJobKey());
        if (statistics != null && timeLevels != null) {
            double avg = statistics.getJobTime();
            if (avg >= 0) {
                int level = 0;
                // Takes the first threshold the average reaches: with the defaults 60000,10000,0,
                // an average of 25000 gives level 1 and 70000 gives level 0, so slower jobs get
                // lower levels.
                for (level = 0;level<timeLevels.length;level++) {
                    if (avg >=timeLevels[level]) break;
                }
                if (level >= 0) {
                    jobLevel = level;
                    job.setJobLevel(jobLevel);
                }
            }
        }
        
        // Reached only when the job had level -1 and no average was applied; with 3 or more levels
        // it falls back to levelCount minus 2 (level 1 for 3), otherwise to the last level.
        if (jobLevel == -1) {
            if (levelCount > 2)  {
                job.setJobLevel(levelCount - 2);
            } else {
                job.setJobLevel(levelCount - 1);
            }
        }
    }
    
    public void updateStatistics(ZalmeRioQueueJob job) {
        ZalmeRioJobManagmentStatistics statistics = (ZalmeRioJobManagmentStatistics)jobsStatistics.get(job.getJobKey());
        if (statistics == null) {
            statistics = new ZalmeRioJobManagmentSimpleStatistics(job.getJobKey());
            jobsStatistics.put(job.getJobKey(), statistics);
        }
        statistics.addJobSampling(job);
    }
}
