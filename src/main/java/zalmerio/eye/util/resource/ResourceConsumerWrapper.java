/*
 * Pairs a queued consumer with the id of the resource acquired for it. Both are fixed at
 * construction, and there are no setters.
 */
package zalmerio.eye.util.resource;

/**
 * A consumer taken from a queue, with the id of the resource acquired for it (null when none).
 */
public class ResourceConsumerWrapper
{
	protected String id;
	protected ResourceConsumer resourceConsumer;

	public ResourceConsumerWrapper(String id, ResourceConsumer resourceConsumer)
	{
		this.id = id;
		this.resourceConsumer = resourceConsumer;
	}

	public String getId()
	{
		return id;
	}

	public ResourceConsumer getResourceConsumer()
	{
		return resourceConsumer;
	}
}
