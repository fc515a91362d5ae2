package zalmerio.eye.site;

/**
 * A part of the application told when the application shuts down, so it can stop its threads
 * and release what it holds.
 */
public interface ApplicationStatusListener {

	/**
	 * Called when the application shuts down
	 */
	public void shutdown();
}
