/*
 * Runs the local job engine. init sizes the per-level resource counts and, when job levels exist,
 * builds a main executer pool and a separate user-level pool, each fed by a runnable factory.
 * Every runnable a factory creates is counted as waiting on its level. The executer runnables then
 * report each job start and end through updateWorkingThread and updateWaitingThread. Those calls
 * go either to the user-level bookkeeping, which grows or shrinks the user pool, or to the
 * base-class counters for every other level.
 */
package zalmerio.eye.jobs.workers;

import zalmerio.eye.jobs.config.ZalmeRioJobsConfiguration;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.util.ZalmeRioJobRunnableFactory;
import zalmerio.eye.jobs.util.ZalmeRioJobThreadsUtilization;
import zalmerio.eye.jobs.util.ZalmeRioThreadsUtilzationRunnable;

/**
 * The main JOB Engine thread pool that executes all the Jobs.
 *
 */
public class ZalmeRioJobExecutersUnit extends ZalmeRioJobWorkingUnit implements ZalmeRioJobRunnableFactory {
    /**
     * Fixed id set in the constructor. ZalmeRioJobWorkers keys units by id, so two such units share
     * one entry.
     */
    public static final String LOCAL_WORKING_ID = "ZalmeRioLocalWorkingUnit";

    /**
     * Main pool, sized by the configured maximum number of jobs; created only when there is at
     * least one job level.
     */
    protected ZalmeRioJobThreadsUtilization threadsUtilization = null;
    /**
     * Separate pool for USER_JOB_LEVEL executers, started with the minimum plus the increment of
     * user threads.
     */
    protected ZalmeRioJobThreadsUtilization userThreadsUtilization = null;
    protected int executersThreads = 0;
    /**
     * Stays -1 until init reads the configuration; the user factory creates runnables only when
     * this is positive.
     */
    protected int minExecuterUserThreads = -1;
    /**
     * How many user threads are added at a time when the user level runs out of idle threads; it
     * is also part of the shrink threshold.
     */
    protected int newExecuterUserThreads = -1;

    public ZalmeRioJobExecutersUnit() {
        setId(LOCAL_WORKING_ID);
    }

    /**
     * Init the utilization thread pool
     *
     * @throws Exception
     */
    public void init() throws Exception {
        super.init();
        // Resource counts are created fresh on each init, with one slot per job level.
        int processors = Runtime.getRuntime().availableProcessors();
        workingResources = new ZalmeRioWorkingResources();
        workingResources.setProcessorsCount(processors);
        workingResources.initResourceLevels(getJobsLevelCount());
        if (getJobsLevelCount() > 0) {
            // Without job levels no pool is built, and createNewRunnable returns null because
            // executersThreads stays 0.
            executersThreads = ZalmeRioJobsConfiguration.getInstance().getMaxJobs();
            minExecuterUserThreads = ZalmeRioJobsConfiguration.getInstance().getUserThreads();
            newExecuterUserThreads = ZalmeRioJobsConfiguration.getInstance().getNewUserThreads();
            threadsUtilization = new ZalmeRioJobThreadsUtilization("ZalmeRioJobExecuters", this, executersThreads,
                    executersThreads);
            threadsUtilization.init();

            // Example: a minimum of 2 and an increment of 3 user threads start the user pool with
            // 5 threads.
            userThreadsUtilization = new ZalmeRioJobThreadsUtilization("ZalmeRioJobUserExecuters",
                    new UserZalmeRioJobRunnableFactory(), minExecuterUserThreads + newExecuterUserThreads, -1);
            userThreadsUtilization.init();
        }
    }

    public void start() throws Exception {
        super.start();
        if (threadsUtilization != null)
            threadsUtilization.start();
        if (userThreadsUtilization != null)
            userThreadsUtilization.start();
    }

    public void dispose() {
        super.dispose();
        if (threadsUtilization != null)
            threadsUtilization.dispose();

        if (userThreadsUtilization != null)
            userThreadsUtilization.dispose();
    }

    /**
     * Moves one user thread from waiting to working. When no user thread is left idle and at least
     * minimum plus increment are busy, the pool grows. Example: with minimum 2 and increment 3,
     * the fifth busy thread with none waiting adds 3 threads.
     */
    public void updateUserWorkingThread(ZalmeRioJobExecutersRunnable executer, ZalmeRioQueueJob job, int level) {
        if (workingResources != null && job != null) {
            synchronized (workingResources) {
                workingResources.updateWorkingThreads(level, workingResources.getWorkingThreads(level) + 1);
                workingResources.updateWaitingThreads(level, workingResources.getWaitingThreads(level) - 1);
                workingJobsMap.put(job.getJobId(), job);
                if (workingResources.getWaitingThreads(level) == 0
                        && workingResources.getWorkingThreads(level) >= newExecuterUserThreads + minExecuterUserThreads) {
                    userThreadsUtilization.addThreads(newExecuterUserThreads);
                }
            }
        }
    }

    /**
     * Moves one user thread back to waiting. Once waiting exceeds minimum plus increment, the
     * calling thread is removed from the user pool and taken off the waiting count. Example: with
     * a threshold of 5, a sixth idle thread removes itself, leaving 5 waiting.
     */
    public void updateUserWaitingThread(ZalmeRioJobExecutersRunnable executer, ZalmeRioQueueJob job, int level) {
        if (workingResources != null && job != null) {
            synchronized (workingResources) {
                workingResources.updateWorkingThreads(level, workingResources.getWorkingThreads(level) - 1);
                workingResources.updateWaitingThreads(level, workingResources.getWaitingThreads(level) + 1);
                workingJobsMap.remove(job.getJobId());
                if (workingResources.getWaitingThreads(level) > newExecuterUserThreads + minExecuterUserThreads) {
                    userThreadsUtilization.removeThread(Thread.currentThread());
                    workingResources.updateWaitingThreads(level, workingResources.getWaitingThreads(level) - 1);
                }
            }
        }
    }

    public void updateWorkingThread(ZalmeRioJobExecutersRunnable executer, ZalmeRioQueueJob job, int level) {
        // USER_JOB_LEVEL goes to the user-pool bookkeeping; every other level uses the plain
        // base-class counters.
        if (level == ZalmeRioQueueJob.USER_JOB_LEVEL)
            updateUserWorkingThread(executer, job, level);
        else
            super.updateWorkingThread(job, level);
    }

    public void updateWaitingThread(ZalmeRioJobExecutersRunnable executer, ZalmeRioQueueJob job, int level) {
        if (level == ZalmeRioQueueJob.USER_JOB_LEVEL)
            updateUserWaitingThread(executer, job, level);
        else
            super.updateWaitingThread(job, level);
    }

    /**
     * Does nothing here; each factory raises the waiting count when it creates a runnable.
     */
    public void initWaitingThread(ZalmeRioJobExecutersRunnable executer, int level) {
        ;
    }

    /*
     * Creates an executer assigned to the first job level that has not yet
     * reached its share of the executer threads
     */
    public ZalmeRioThreadsUtilzationRunnable createNewRunnable() {
        // Returns null when no executer threads are configured, when there are no levels, or when
        // init has not created the resource counts.
        if (executersThreads > 0 && getJobsLevelCount() > 0 && workingResources != null) {
            ZalmeRioJobExecutersRunnable executer = new ZalmeRioJobExecutersRunnable(this);
            // Each level gets an equal share of the main pool, rounded up: 10 threads over 3
            // levels give ceil(3.33) = 4 per level, so levels 0, 1 and 2 fill in order up to 4
            // threads each.
            double maxThreadsPerLevel = Math.ceil((executersThreads) / ((double) getJobsLevelCount()));
            synchronized (workingResources) {
                // If every level already holds its share, the runnable keeps its default level 0.
                for (int i = 0; i < getJobsLevelCount(); i++) {
                    int amount = workingResources.getTotalThreads(i);
                    if (amount < maxThreadsPerLevel) {
                        executer.setJobLevel(i);
                        break;
                    }
                }
                // Counted as waiting inside the same lock that chose the level.
                workingResources.updateWaitingThreads(executer.getJobLevel(),
                        workingResources.getWaitingThreads(executer.getJobLevel()) + 1);
            }
            return executer;
        }
        return null;
    }

    /**
     * Factory for the user pool; every runnable it makes is bound to USER_JOB_LEVEL instead of
     * being spread across levels.
     */
    class UserZalmeRioJobRunnableFactory implements ZalmeRioJobRunnableFactory {

        public ZalmeRioThreadsUtilzationRunnable createNewRunnable() {
            // Returns null when user threads are disabled by a minimum of zero or less, or before
            // init has created the resource counts.
            if (minExecuterUserThreads > 0 && workingResources != null) {
                ZalmeRioJobExecutersRunnable executer = new ZalmeRioJobExecutersRunnable(ZalmeRioJobExecutersUnit.this);
                executer.setJobLevel(ZalmeRioQueueJob.USER_JOB_LEVEL);
                workingResources.updateWaitingThreads(executer.getJobLevel(),
                        workingResources.getWaitingThreads(executer.getJobLevel()) + 1);
                return executer;
            }
            return null;
        }

    }

}
