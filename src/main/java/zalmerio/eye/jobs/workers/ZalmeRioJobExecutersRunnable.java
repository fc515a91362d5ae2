/*
 * Runs a worker loop that keeps pulling jobs of one fixed level from its unit's input queue and
 * runs each one through the executer that the job creates. Around every job, the unit is told when
 * this thread moves from waiting to working and back again, which keeps its per-level thread
 * counts balanced. While a job runs, this object is registered as the job's state listener, so a
 * stop state reaching stateChanged stops the current executer. Setting run to false, directly or
 * through dispose, ends the loop once the current fetch or job returns.
 */
package zalmerio.eye.jobs.workers;

import org.apache.log4j.Logger;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.jobs.core.ZalmeRioJobExecutionInformation;
import zalmerio.eye.jobs.core.ZalmeRioJobStateEvent;
import zalmerio.eye.jobs.core.ZalmeRioJobStateListener;
import zalmerio.eye.jobs.core.ZalmeRioJobStatistics;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskRequest;
import zalmerio.eye.jobs.core.ZalmeRioJobsQueue;
import zalmerio.eye.jobs.core.ZalmeRioJobsQueueRequest;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;
import zalmerio.eye.jobs.util.ZalmeRioThreadsUtilzationRunnable;

/**
 * JOB Engine Executer Thread that executes a JOB.
 *
 */
public class ZalmeRioJobExecutersRunnable implements ZalmeRioThreadsUtilzationRunnable, ZalmeRioJobStateListener {
    protected Logger log = Logger.getLogger(getClass());
    /**
     * Owning unit, which supplies the input queue and the thread bookkeeping; a null unit makes
     * run exit at once.
     */
    protected ZalmeRioJobExecutersUnit unit = null;
    /**
     * The current job executer
     */
    protected ZalmeRioQueueJobExecuter executer = null;
    /**
     * The current job level
     */
    protected int jobLevel = 0;

    /**
     * Checked before each fetch; once it is false, the loop ends after the pending nextJob call
     * returns.
     */
    protected boolean run = true;

    /**
     * Creates an ZalmeRioJobExecutersRunnable
     *
     * @param unit
     */
    public ZalmeRioJobExecutersRunnable(ZalmeRioJobExecutersUnit unit) {
        this.unit = unit;
    }

    /**
     * Retrieves new jobs of this runnable's level from the input queue and
     * executes them, updating the working resources on the way
     */
    public void run() {
        if (unit == null)
            return;
        // One request is built up front and reused for every fetch; it carries this runnable's
        // level and the unit's id.
        ZalmeRioJobsQueueRequest queueRequest = new ZalmeRioJobsQueueRequest();
        queueRequest.setJobLevel(getJobLevel());
        queueRequest.setWorkerId(unit.getId());
        ZalmeRioJobsQueue input = unit.getInputQueue();
        ZalmeRioQueueJob job = null;
        unit.initWaitingThread(this, getJobLevel());
        while (input != null && !input.isClosed() && isRun()) {
            job = null;
            // An interrupt while waiting ends the thread. Any other failure is logged and the loop
            // tries again, so one bad fetch does not kill the worker.
            try {
                job = input.nextJob(queueRequest);
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                log.error("Failed to get next working input job", e);
            }
            if (job != null)
                executeJob(job);
        }
    }

    /**
     * Skips a job that is already stopped or completed. executeJob checks this again before each
     * phase because another thread can stop the job while it is being prepared.
     */
    protected boolean isJobAllowToExecute(ZalmeRioQueueJob job) {
        if (job.isStopped() || job.isJobCompleted())
            return false;
        return true;
    }

    /**
     * Initilize the executer, execute it and calulate the execution statistcs
     *
     * @param job
     */
    protected void executeJob(ZalmeRioQueueJob job) {
        // Captured so the finally block can put it back, undoing the status applied from the
        // executer.
        JobStatus origStatus = job.getJobStatus();
        try {
            try {
                if (log.isDebugEnabled()) {
                    log.debug(new StringBuilder("start execute job ").append(job).toString());
                }
                // Marks this thread as working before anything can fail, so the matching
                // updateWaitingThread in finally always balances it.
                unit.updateWorkingThread(this, job, getJobLevel());
                executer = job.createZalmeRioQueueJobExecuter();
                if (executer != null) {
                    // Each early return here and below still runs the finally block, which ends
                    // the job as cancelled if it was stopped and as finished otherwise.
                    if (!isJobAllowToExecute(job))
                        return;
                    // Registered before init, so a stop that arrives during initTask or execute
                    // reaches stateChanged.
                    job.addZalmeRioJobStateListener(this);
                    ZalmeRioJobTaskRequest req = new ZalmeRioJobTaskRequest();
                    req.setJob(job);
                    ZalmeRioJobStatistics statistics = job.getStatistics();
                    // Timing example: start 1000 and initTask ending at 1250 give an initTime of
                    // 250; execute ending at 1900 gives an executeTime of 650, because execution
                    // is timed from the end of init.
                    long start = System.currentTimeMillis();
                    if (statistics != null)
                        statistics.setStartTime(start);
                    job.setJobState(ZalmeRioQueueJob.INIT_JOB_STATE);
                    if (!isJobAllowToExecute(job))
                        return;
                    executer.initTask(req);
                    long end = System.currentTimeMillis();
                    long initTime = end - start;
                    if (statistics != null)
                        statistics.setInitTime(initTime);
                    long executeStart = end;
                    JobStatus status = executer.getStatus();
                    if (status != null)
                        job.setJobStatus(status);
                    job.setJobState(ZalmeRioQueueJob.STARTED_JOB_STATE);
                    if (!isJobAllowToExecute(job))
                        return;
                    executer.execute();
                    long executeTime = System.currentTimeMillis() - executeStart;
                    if (statistics != null)
                        statistics.setExecuteTime(executeTime);
                    ZalmeRioJobExecutionInformation executionInformation = job.getExecutinInformation();
                    if (executionInformation != null) {
                        executionInformation.setResultType(ZalmeRioJobExecutionInformation.SUCCESS);
                    }
                }
            } catch (Throwable e) {
                // Any Throwable is caught, errors included, so the job is still marked as failed
                // and the thread survives; a null message leaves the failure reason unset.
                log.error(new StringBuilder("Failed to execute job ").append(job).toString(), e);
                ZalmeRioJobExecutionInformation executionInformation = job.getExecutinInformation();
                if (executionInformation != null) {
                    executionInformation.setResultType(ZalmeRioJobExecutionInformation.FAIL);
                    if (e.getMessage() != null)
                        executionInformation.setFailureReason(e.getMessage());
                }
            }
        } finally {
            // Cleanup runs on success, failure and early return alike: the listener is dropped,
            // the thread is counted as waiting again, a final state is set, the original status
            // returns and the executer is released.
            job.removeZalmeRioJobStateListener(this);
            unit.updateWaitingThread(this, job, getJobLevel());
            if (job.isStopped()) {
                job.setJobState(ZalmeRioQueueJob.CANCEL_JOB_STATE);
            } else {
                job.setJobState(ZalmeRioQueueJob.FINISH_JOB_STATE);
            }
            job.setJobStatus(origStatus);
            executer = null;
        }
    }

    /**
     * @return the executer
     */
    public ZalmeRioQueueJobExecuter getExecuter() {
        return executer;
    }

    /**
     * @param executer the executer to set
     */
    public void setExecuter(ZalmeRioQueueJobExecuter executer) {
        this.executer = executer;
    }

    /**
     * @return the jobLevel
     */
    public int getJobLevel() {
        return jobLevel;
    }

    /**
     * @param jobLevel the jobLevel to set
     */
    public void setJobLevel(int jobLevel) {
        this.jobLevel = jobLevel;
    }

    /**
     * Only the stop state is acted on; all other state changes are ignored.
     */
    public void stateChanged(ZalmeRioJobStateEvent event) {
        int newState = event.getNewState();
        if (newState == ZalmeRioQueueJob.STOP_JOB_STATE) {
            // The field is read once into a local, so the null check and the stop call use the
            // same reference even if executeJob clears the field in the meantime.
            ZalmeRioQueueJobExecuter executer = getExecuter();
            if (executer != null) {
                try {
                    executer.stop();
                } catch (Exception e) {
                    log.error("Failed to stop executer ", e);
                }
            }
        }
    }

    public boolean isRun() {
        return run;
    }

    public void setRun(boolean run) {
        this.run = run;
    }

    /**
     * Only flags the loop to stop; a thread blocked in nextJob keeps waiting until that call
     * returns or is interrupted.
     */
    public void dispose() {
        setRun(false);
    }
}
