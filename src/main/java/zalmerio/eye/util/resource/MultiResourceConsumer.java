/*
 * Runs a list of consumers one after another as if they were a single consumer, disposing each one
 * as soon as it has run. currentPosition records the consumer in progress, so stop() can forward
 * to it and dispose() can finish off the ones not yet disposed. The cancel flag is checked only
 * before each consumer starts.
 */
package zalmerio.eye.util.resource;

import java.util.LinkedList;
import java.util.List;

public class MultiResourceConsumer implements ResourceConsumer {
    protected List consumersList = new LinkedList();

    /**
     * -1 means run has not started yet; stop() then does nothing and dispose() starts from index
     * 0.
     */
    protected int currentPosition = -1;

    protected boolean cancel = false;

    public MultiResourceConsumer() {
    }

    public void addResourceConsumer(ResourceConsumer consumer) {
        consumersList.add(consumer);
    }

    /**
     * Runs the registered consumers one after the other until all ran or the consumer is cancelled
     * @see zalmerio.eye.util.resource.ResourceConsumer#run(ResourceConsumptionInfo)
     */
    public void run(ResourceConsumptionInfo info) throws Exception {
        this.currentPosition = 0;
        // Because the flag is checked only here, cancel() alone lets the current consumer finish
        // and only prevents the next one from starting.
        while (cancel==false && this.currentPosition<this.consumersList.size()) {
            ResourceConsumer resourceConsumer = (ResourceConsumer) this.consumersList.get(this.currentPosition);
            resourceConsumer.run(info);
            // If run throws, the exception leaves the loop before this dispose, and
            // currentPosition stays on the failing consumer so that dispose() covers it later.
            resourceConsumer.dispose();
            this.currentPosition++;
        }
    }

    public void stop() {
        if (this.currentPosition!=-1 && this.currentPosition<this.consumersList.size()) {

            ResourceConsumer resourceConsumer = (ResourceConsumer) this.consumersList.get(this.currentPosition);

            // The flag is set before the current consumer is stopped, so that when its run returns
            // the loop does not start the next consumer.
            this.cancel();

            if (resourceConsumer!=null)
                resourceConsumer.stop();
        }
    }

    public boolean cancel() {
        this.cancel = true;
        return true;
    }

    /**
     * Disposes the consumers that have not been disposed yet
     * @see zalmerio.eye.util.resource.ResourceConsumer#dispose()
     */
    public void dispose() {

        // Starts at the consumer in progress: with three consumers where the second throws,
        // currentPosition is 1 and indexes 1 and 2 are disposed; after a full run it equals the
        // size, so nothing is disposed twice.
        for (int i=Math.max(this.currentPosition, 0); i<this.consumersList.size(); i++) {

            ResourceConsumer consumer = (ResourceConsumer) this.consumersList.get(i);
            this.currentPosition = i;
            consumer.dispose();
        }

        // Any later call that touches the list fails, so the instance must not be used after
        // dispose.
        this.consumersList = null;
    }
}
