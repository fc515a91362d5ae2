package zalmerio.eye.util.resource;

/**
 * Represents the queue consumers use a specific resource
 */
public abstract class ResourceConsumersQueue {

    /**
     * When null, OptimizedResourceConsumersQueue hands out consumers without acquiring any
     * resource.
     */
    protected Resource resource;

    protected boolean waitForAvailableResource = false;

    public ResourceConsumersQueue() {
        super();
    }

    public ResourceConsumersQueue(Resource resource) {
        super();
        this.resource = resource;
    }

    public Resource getResource() {
        return this.resource;
    }

    public void setResource(Resource resource) {
        this.resource = resource;
    }
    
    /**
     * Returns next consumer in the queue.
     * If there are no more consumers returns null
     */
    public abstract ResourceConsumerWrapper next();

    /**
     * Adds consumer to the end of the queue
     * @param consumer
     */
    public abstract void push(ResourceConsumer consumer);


    /**
     * In OptimizedResourceConsumersQueue a null group means the default group.
     */
    public abstract void push(ResourceConsumer consumer, String group);

    public boolean isWaitForAvailableResource() {
        return waitForAvailableResource;
    }

    public void setWaitForAvailableResource(boolean waitForAvailableResource) {
        this.waitForAvailableResource = waitForAvailableResource;
    }

}
