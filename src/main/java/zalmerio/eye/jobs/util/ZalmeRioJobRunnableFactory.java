package zalmerio.eye.jobs.util;

/**
 * Creates the runnables of the threads a ZalmeRioJobThreadsUtilization starts
 */
public interface ZalmeRioJobRunnableFactory
{
	/**
	 * @return a new runnable, or null when no more threads should be made
	 */
	public ZalmeRioThreadsUtilzationRunnable createNewRunnable();
}
