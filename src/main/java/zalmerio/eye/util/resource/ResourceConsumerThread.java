package zalmerio.eye.util.resource;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Generic thread that gets execution data from the ResourceConsumerQueue and if there is available resource
 * it uses it to get from the queue the next thread to be executed - it finishes when no more consumers are
 * left in the queue (or when given resource cannot be used)
 */
public class ResourceConsumerThread extends Thread {

    /**
     * Kept in a field, not a local, so cancel from another thread can stop the consumer being run.
     */
    protected ResourceConsumerWrapper consumerWrapper = null;

    // orchestration data
    protected HashMap executionInfoMap = new HashMap();

    protected ThreadsUtilization threadsUtilization;

    protected boolean cancel = false;

    protected static final Logger log = Logger.getLogger(ResourceConsumerThread.class);

    public ResourceConsumerThread(ThreadsUtilization utilization) {
        threadsUtilization = utilization;
    }

    /**
     * @see java.lang.Runnable#run()
     */
    public void run() {
        // nothing to run without a queue
        if (threadsUtilization == null || threadsUtilization.getQueue() == null)
            return;

        ResourceConsumersQueue queue = threadsUtilization.getQueue();
        ResourceConsumptionInfo info = threadsUtilization.getInfo();
        String resourceId = null;

        // Cancel is checked only between consumers. A null from the queue ends the thread.
        while (!cancel && (consumerWrapper = queue.next()) != null) {

            ResourceConsumer consumer = consumerWrapper.getResourceConsumer();
            try {
                // Read before running so the finally block can release this consumer's child
                // resource.
                resourceId = consumerWrapper.getId();

                if (consumer != null) {
                    consumer.run(info);
                    // Counted only when run returns normally.
                    info.addExecutedConsumer();
                }
            } catch (Throwable e) {
                log.error("Failed to run resource consumer", e);
            } finally {
                // Dispose and release happen even when the consumer threw.
                if (consumer != null)
                    consumer.dispose();

                if (resourceId != null) {
                    // Removing the child from the thread's resource means each child is released
                    // at most once.
                    Resource childResource = getChildResource(resourceId);
                    if (childResource != null)
                        childResource.release();
                }
            }

        }// end while
    }

    protected Resource getChildResource(String resourceId) {
        if (resourceId == null)
            return null;

        Resource threadResource = threadsUtilization.getResource();
        if (threadResource != null)
            return threadResource.removeChildResource(resourceId);

        return null;
    }


    /**
     * Cancels the execution of the thread - it will stop the consumer that is being executed
     * and the thread will finish
     */
    public void cancel() {
        // The flag is set first, so the loop ends after the stopped consumer returns.
        this.cancel = true;

        if (this.consumerWrapper != null && this.consumerWrapper.getResourceConsumer() != null)
            this.consumerWrapper.getResourceConsumer().stop();
    }


    /**
     * Orchestration information currently associated with the thread
     */
    public HashMap getExecutionInfoMap() {
        return executionInfoMap;
    }


    public void setExecutionInfoMap(HashMap map) {
        executionInfoMap = map;
    }

}
