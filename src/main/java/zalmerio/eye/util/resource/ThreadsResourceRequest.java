/*
 * A resource request whose value is a thread count, stored as an Integer in the inherited resource
 * value.
 */
package zalmerio.eye.util.resource;

/**
 * A request for a number of threads.
 */
public class ThreadsResourceRequest extends ResourceRequest
{
	public static final String THREADS_RESOURCE_TYPE = "THREADS";

	/**
	 * A request for one thread; the consumer type and host are set afterwards.
	 */
	public ThreadsResourceRequest()
	{
		this(null, 1);
	}

	public ThreadsResourceRequest(String consumerType, int numberOfThreads)
	{
		// Passes null for the two middle superclass arguments and passes the thread count as the
		// resource value.
		super(consumerType, null, null, new Integer(numberOfThreads));
	}

	public String getResourceType()
	{
		return THREADS_RESOURCE_TYPE;
	}

	public int getNumberOfThreads()
	{
		Object value = getResourceValue();
		// A null or non-numeric resource value reads as one thread.
		return value instanceof Number ? ((Number) value).intValue() : 1;
	}

	public void setNumberOfThreads(int numberOfThreads)
	{
		setResourceValue(new Integer(numberOfThreads));
	}
}
