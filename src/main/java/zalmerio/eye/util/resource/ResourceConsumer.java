package zalmerio.eye.util.resource;

/**
 * A piece of work that runs when the resource it waits for (threads...) is given to it.
 */
public interface ResourceConsumer
{
	/**
	 * Does the work.
	 * @param info consumption information shared by the consumers of one utilization
	 */
	public void run(ResourceConsumptionInfo info) throws Exception;

	/**
	 * Stops the work while it runs.
	 */
	public void stop();

	/**
	 * Releases what the consumer holds; called once it ran (or will not run).
	 */
	public void dispose();
}
