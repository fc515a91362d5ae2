/*
 * A base class that holds the Resource a utilization uses; subclasses implement run and stop, and
 * call finish to give the resource back.
 */
package zalmerio.eye.util.resource;

/**
 * The use of a resource taken from the ResourceManager: run uses it, stop ends the use early,
 * finish gives the resource back.
 */
public abstract class ResourceUtilization
{
	protected Resource resource;

	public abstract void run();

	public abstract void stop();

	/**
	 * Gives the resource back to the resource manager.
	 */
	protected synchronized void finish()
	{
		// Clearing the field after release makes a second finish do nothing, so the resource is
		// released at most once.
		if (resource != null)
		{
			resource.release();
			resource = null;
		}
	}

	public Resource getResource()
	{
		return resource;
	}

	public void setResource(Resource resource)
	{
		this.resource = resource;
	}
}
