/*
 * Base for working units. It holds the input queue that feeds the unit, the working queue that
 * serves as its output, and per-level counts of waiting and working threads. Threads are
 * registered as waiting, moved to working when they take a job, and moved back when the job ends,
 * with the job tracked by id in between. init creates the working queue, so add has no effect
 * until init runs; the subclasses here call it first and then build their own pools.
 */
package zalmerio.eye.jobs.workers;

import java.util.HashMap;

import zalmerio.config.Configuration;
import zalmerio.eye.jobs.core.ZalmeRioJobUnit;
import zalmerio.eye.jobs.core.ZalmeRioJobsQueue;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;

/**
 * A base job working unit that contains jobs queues, and resources
 *
 */
public abstract class ZalmeRioJobWorkingUnit extends ZalmeRioJobUnit {
    protected ZalmeRioJobWorkingQueue workingQueue = null;
    protected ZalmeRioJobsQueue inputQueue = null;
    /**
     * Key under which ZalmeRioJobWorkers stores the unit; a unit without one is not registered.
     */
    protected String id = null;

    /**
     * Null until a subclass creates or sets it; the counter updates in this class are skipped
     * while it is null.
     */
    protected ZalmeRioWorkingResources workingResources = null;
    /**
     * A monitor separate from workingResources, used by subclasses to guard their job buffers and
     * the swapping of the resource object.
     */
    protected Object resourcesLock = new Object();
    /**
     * Number of job levels, read from the jobs.levelsCount property with a default of 3, so levels
     * run from 0 to 2 unless configured otherwise.
     */
    protected int jobsLevelCount = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("jobs.levelsCount", 3);

    /**
     * Jobs currently being worked on, keyed by job id and kept in step with the thread counts.
     */
    protected HashMap workingJobsMap = new HashMap();

    /**
     * Init the working queue
     *
     * @throws Exception
     */
    public void init() throws Exception {
        workingQueue = new ZalmeRioJobWorkingQueue();
        workingQueue.init();
    }

    /**
     * Starts all the working threads
     *
     * @throws Exception
     */
    public void start() throws Exception {
    }

    /**
     * Disposes the working queue
     */
    public void dispose() {
        if (workingQueue != null) {
            try {
                workingQueue.dispose();
            } catch (Exception e) {
                log.error(new StringBuilder("Failed to dispose working queue ").append(getId()).toString(), e);
            }
        }
    }

    /**
     * @return the inputQueue
     */
    public ZalmeRioJobsQueue getInputQueue() {
        return inputQueue;
    }

    /**
     * @param inputQueue the inputQueue to set
     */
    public void setInputQueue(ZalmeRioJobsQueue inputQueue) {
        this.inputQueue = inputQueue;
    }

    /**
     * @return the workingQueue
     */
    public ZalmeRioJobWorkingQueue getWorkingQueue() {
        return workingQueue;
    }

    /**
     * @param workingQueue the workingQueue to set
     */
    public void setWorkingQueue(ZalmeRioJobWorkingQueue workingQueue) {
        this.workingQueue = workingQueue;
    }

    /**
     * The unit's output is its working queue, the same object that getWorkingQueue returns.
     */
    public ZalmeRioJobsQueue getOuputQueue() {
        return workingQueue;
    }

    /**
     * Ignored when init has not created the working queue.
     */
    public void add(ZalmeRioQueueJob job) throws Exception {
        if (workingQueue != null) {
            workingQueue.add(job);
        }
    }

    /**
     * @return the workingResources
     */
    public ZalmeRioWorkingResources getWorkingResources() {
        return workingResources;
    }

    /**
     * @param workingResources the workingResources to set
     */
    public void setWorkingResources(ZalmeRioWorkingResources workingResources) {
        this.workingResources = workingResources;
    }

    protected int getJobsLevelCount() {
        return jobsLevelCount;
    }

    protected void setJobsLevelCount(int jobsLevelCount) {
        this.jobsLevelCount = jobsLevelCount;
    }

    /**
     * Adds one waiting thread to the level.
     */
    public void initWaitingThread(int level) {
        if (workingResources != null) {
            synchronized (workingResources) {
                workingResources.updateWaitingThreads(level, workingResources.getWaitingThreads(level) + 1);
            }
        }
    }

    /**
     * Example: level 1 with 3 waiting and 0 working becomes 2 waiting and 1 working, and the job
     * is recorded by its id; a null job or missing resources change nothing.
     */
    public void updateWorkingThread(ZalmeRioQueueJob job, int level) {
        if (workingResources != null && job != null) {
            synchronized (workingResources) {
                workingResources.updateWorkingThreads(level, workingResources.getWorkingThreads(level) + 1);
                workingResources.updateWaitingThreads(level, workingResources.getWaitingThreads(level) - 1);
                workingJobsMap.put(job.getJobId(), job);
            }
        }
    }

    /**
     * Exact inverse of updateWorkingThread, so each job start must be paired with one call here to
     * keep the counts from drifting.
     */
    public void updateWaitingThread(ZalmeRioQueueJob job, int level) {
        if (workingResources != null && job != null) {
            synchronized (workingResources) {
                workingResources.updateWorkingThreads(level, workingResources.getWorkingThreads(level) - 1);
                workingResources.updateWaitingThreads(level, workingResources.getWaitingThreads(level) + 1);
                workingJobsMap.remove(job.getJobId());
            }
        }
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(String id) {
        this.id = id;
    }

}
