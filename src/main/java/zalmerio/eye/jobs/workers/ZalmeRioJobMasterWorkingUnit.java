/*
 * Collects jobs for remote working clients. A request names the lowest job level that has waiting
 * threads; jobs fetched for it are buffered in waitingJobs and counted as working, and
 * getWaitingJobs drains that buffer. Clients can replace the resource counts wholesale through
 * updateClientJobs. init and start bring up a single-thread pool and, when one is set, the
 * communication server; dispose shuts both down after the working queue.
 */
package zalmerio.eye.jobs.workers;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.jobs.core.ZalmeRioJobsQueueRequest;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.util.ZalmeRioJobRunnableFactory;
import zalmerio.eye.jobs.util.ZalmeRioJobThreadsUtilization;
import zalmerio.eye.jobs.util.ZalmeRioThreadsUtilzationRunnable;
import zalmerio.eye.jobs.workers.com.server.ZalmeRioJobWorkerServer;

/**
 * Master job working unit that collects the jobs waiting for its working
 * clients.
 *
 */
public class ZalmeRioJobMasterWorkingUnit extends ZalmeRioJobWorkingUnit implements ZalmeRioJobRunnableFactory {
    protected ZalmeRioJobThreadsUtilization threadsUtilization = null;
    protected ZalmeRioJobWorkerServer commServer = null;
    /**
     * Buffer of fetched jobs, guarded by resourcesLock and emptied by each getWaitingJobs call.
     */
    protected ArrayList waitingJobs = new ArrayList();

    /**
     * Init the utilization thread pool
     *
     * @throws Exception
     */
    public void init() throws Exception {
        super.init();
        // One thread, with this unit as its factory.
        threadsUtilization = new ZalmeRioJobThreadsUtilization("ZalmeRioMasterWorkingExecuters", this, 1, 1);
        threadsUtilization.init();
        if (commServer != null)
            commServer.init();
    }

    /**
     * Starts all the working threads
     *
     * @throws Exception
     */
    public void start() throws Exception {
        super.start();
        threadsUtilization.start();
        if (commServer != null)
            commServer.start();
    }

    /**
     * Disposes all the working threads
     */
    public void dispose() {
        super.dispose();
        if (threadsUtilization != null)
            threadsUtilization.dispose();
        if (commServer != null)
            commServer.dispose();
    }

    /**
     * Returns null in every case, so this factory supplies no runnable.
     */
    public ZalmeRioThreadsUtilzationRunnable createNewRunnable() {
        return null;
    }

    /**
     * Picks the lowest-numbered level with any waiting thread, so counts [0, 2, 1] give level 1;
     * returns null when no level is waiting or there are no resources yet.
     */
    public ZalmeRioJobsQueueRequest getNextResuest() {
        if (workingResources == null)
            return null;
        synchronized (workingResources) {
            ZalmeRioJobsQueueRequest req = new ZalmeRioJobsQueueRequest();

            int[] waitingLevels = workingResources.getWaitingThreadsByLevels();
            int jobLevel = -1;
            for (int i = 0; i < waitingLevels.length; i++) {
                if (waitingLevels[i] > 0) {
                    jobLevel = i;
                    break;
                }
            }
            if (jobLevel < 0)
                return null;
            req.setJobLevel(jobLevel);
            return req;
        }
    }

    /**
     * @return the commServer
     */
    public ZalmeRioJobWorkerServer getCommServer() {
        return commServer;
    }

    /**
     * @param commServer the commServer to set
     */
    public void setCommServer(ZalmeRioJobWorkerServer commServer) {
        this.commServer = commServer;
    }

    /**
     * Buffers the job and moves one thread of its level from waiting to working, so later requests
     * move on to another level once this one has no waiting thread left.
     */
    public void addWorkingJob(ZalmeRioQueueJob job, int level) throws Exception {
        synchronized (resourcesLock) {
            waitingJobs.add(job);
            updateWorkingThread(job, level);
        }
    }

    public void updateClientJobs(ZalmeRioWorkingResources newWorkingResources, List jobs) {
        synchronized (resourcesLock) {
            // The new counts take effect for every later request and update.
            this.workingResources = newWorkingResources;
        }
    }

    public ArrayList getWaitingJobs() {
        synchronized (resourcesLock) {
            // Returns a copy and clears the buffer in one locked step, so each buffered job is
            // handed out once.
            ArrayList list = (ArrayList) waitingJobs.clone();
            waitingJobs.clear();
            return list;
        }
    }
}
