/*
 * Moves jobs from a unit's input queue into the unit. run loops while the input queue exists and
 * is open, blocks on next() and passes each non-null job to the unit's add. An interrupt while
 * waiting or adding ends the loop; any other failure is logged and the loop continues.
 */
package zalmerio.eye.jobs.managment;

import org.apache.log4j.Logger;

import zalmerio.eye.jobs.core.ZalmeRioJobsQueue;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.util.ZalmeRioThreadsUtilzationRunnable;

public class ZalmeRioJobManagmentRunnable implements ZalmeRioThreadsUtilzationRunnable {

	protected Logger log = Logger.getLogger(getClass());

	protected ZalmeRioJobManagmentUnit unit = null;

	public ZalmeRioJobManagmentRunnable(ZalmeRioJobManagmentUnit unit) {
		this.unit = unit;
	}

	public void dispose() {

	}

	public void run() {
		if (unit == null)
			return;

		ZalmeRioJobsQueue input = unit.getInputQueue();
		ZalmeRioQueueJob job = null;

		while (input != null && !input.isClosed()) {
			job = null;
			try {
				job = input.next();
			} catch (InterruptedException ie) {
				return;
			} catch (Exception e) {
				log.error("Failed to get next managed input job", e);
			}

			if (job == null)
				continue;
			try {
				unit.add(job);
			} catch (InterruptedException ie) {
				break;
			} catch (Exception e) {
				log.error("Failed to get add managed job " + job, e);
			}
		}
	}

}
