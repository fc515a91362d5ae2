package zalmerio.eye.util.resource;

import java.util.LinkedList;

/**
 *  Queue of resource consumers waiting
 *
 */
public class SimpleResourceConsumersQueue extends ResourceConsumersQueue {

    LinkedList list = new LinkedList();

    /**
     * Get next consumer from the queue
     * @return
     */
    public synchronized ResourceConsumerWrapper next() {
        // Returns null when the queue is empty instead of throwing.
        if (list == null || list.isEmpty()) {
            return null;
        }
        ResourceConsumer consumer = (ResourceConsumer)list.removeFirst();
        // The wrapper carries no group, because this queue keeps none.
        return new ResourceConsumerWrapper(null, consumer);
    }

    /**
     * add next consumer to the queue
     * @param consumer
     */
    public synchronized void push(ResourceConsumer consumer) {
        list.add(consumer);
    }

    /**
     * The group is ignored, so all consumers come out in one FIFO order.
     */
    public void push(ResourceConsumer consumer, String group)
    {
        push(consumer);
    }
}
