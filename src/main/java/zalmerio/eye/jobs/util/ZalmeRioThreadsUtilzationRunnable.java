/*
 * A Runnable with a dispose method, so whoever started its thread can ask that work to end.
 */
package zalmerio.eye.jobs.util;

/**
 * The work of one thread of a ZalmeRioJobThreadsUtilization; dispose asks it to end
 */
public interface ZalmeRioThreadsUtilzationRunnable extends Runnable
{
	public void dispose();
}
