/*
 * Feeds the unit's working jobs from its input queue. On each pass it asks the unit which level
 * has an idle thread, fetches a batch for that request, and hands every job in the batch to the
 * unit under the requested level. The loop stops when the queue closes or when the fetch is
 * interrupted.
 */
package zalmerio.eye.jobs.workers;

import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.jobs.core.ZalmeRioJobsQueue;
import zalmerio.eye.jobs.core.ZalmeRioJobsQueueRequest;
import zalmerio.eye.jobs.core.ZalmeRioJobsQueueResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;

/**
 * Handle the input queue request for waiting jobs and push the received jobs to
 * the working unit
 *
 */
public class ZalmeRioJobMasterWorkingRunnable implements Runnable {
    protected Logger log = Logger.getLogger(getClass());
    protected ZalmeRioJobMasterWorkingUnit unit = null;

    public ZalmeRioJobMasterWorkingRunnable(ZalmeRioJobMasterWorkingUnit unit) {
        this.unit = unit;
    }

    public void run() {
        if (unit == null)
            return;
        ZalmeRioJobsQueue input = unit.getInputQueue();
        ZalmeRioJobsQueueResponse response = null;
        ZalmeRioJobsQueueRequest request = null;
        while (input != null && !input.isClosed()) {
            response = null;
            // A fresh request is built on each pass, because the waiting counts change as jobs are
            // added.
            request = unit.getNextResuest();
            try {
                response = input.next(request);
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                log.error("Failed to get next working input job", e);
            }
            // A failed fetch leaves response null, and the loop simply asks again.
            if (response != null && !response.isEmpty()) {
                List list = response.getJobs();
                for (int i = 0; i < list.size(); i++) {
                    try {
                        ZalmeRioQueueJob job = (ZalmeRioQueueJob) list.get(i);
                        // An interrupt while adding drops the rest of this batch but does not end
                        // the thread; any other failure skips only that job.
                        unit.addWorkingJob(job, request.getJobLevel());
                    } catch (InterruptedException e) {
                        break;
                    } catch (Exception e) {
                        log.error(new StringBuilder("Failed to get add working job ").append(list.get(i)).toString(), e);
                    }
                }
            }
        }
    }
}
