/*
 * Runs on the client thread. It keeps asking the working unit to send its next message and sleeps
 * for the delay that comes back. The loop ends when the unit is cancelled, when the unit returns
 * -1, or when the thread is interrupted.
 */
package zalmerio.eye.jobs.workers.com.client;

import org.apache.log4j.Logger;

import zalmerio.eye.jobs.util.ZalmeRioThreadsUtilzationRunnable;

public class ZalmeRioJobClientWorkingRunnable implements ZalmeRioThreadsUtilzationRunnable
{
	protected Logger log = Logger.getLogger(getClass());

	protected ZalmeRioJobClientWorkingUnit unit = null;

	public ZalmeRioJobClientWorkingRunnable(ZalmeRioJobClientWorkingUnit workingUnit)
	{
		unit = workingUnit;
	}
	 
	@Override
	public void dispose() 
	{
		// nothing to dispose 
		
	}

	@Override
	public void run() 
	{
		// A runnable built without a unit exits at once.
		if (unit == null)
		{
			return;
		}

		try 
		{
			while (!unit.isCancel())
			{

				long sleepTime = unit.sendNextWorkingMessage();
				// A return of 0 goes straight to the next cycle without sleeping; an interrupt
				// during sleep lands in the catch and ends run.
				if (sleepTime > 0L)
				{
					Thread.sleep(sleepTime);
				}
				else if (sleepTime == -1L)
				{
					break; // no need to continue working
				}
			}
		}
		catch (InterruptedException ex)
		{

		}
		
		
	}

}
