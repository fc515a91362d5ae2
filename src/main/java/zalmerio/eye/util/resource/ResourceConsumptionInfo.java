package zalmerio.eye.util.resource;

/**
 * Information related to the consumption of the registered runned consumers
 */
public class ResourceConsumptionInfo {

    /**
     * Counts only consumers whose run returned without throwing.
     */
    protected int executedConsumers = 0;

    public ResourceConsumptionInfo() {
        super();
    }

    /**
     * Increases the number of executed consumers by 1
     */
    public synchronized void addExecutedConsumer() {
        // Synchronized because consumer threads sharing this info may increment it concurrently.
        this.executedConsumers++;
    }

    public int getExecutedConsumers() {
        return executedConsumers;
    }

    public void setExecutedConsumers(int i) {
        executedConsumers = i;
    }

}
