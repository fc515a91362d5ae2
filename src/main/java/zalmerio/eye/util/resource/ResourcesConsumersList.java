package zalmerio.eye.util.resource;

import java.util.LinkedList;

public class ResourcesConsumersList {

    LinkedList list = new LinkedList();

    /**
     * Get next consumer from the list
     * @return
     */
    public ResourceConsumer next() {
        // LinkedList.removeFirst throws NoSuchElementException when the list is empty, so check
        // size() before calling this.
        return (ResourceConsumer)list.removeFirst();
    }

    /**
     * add next consumer to the list
     * @param consumer
     */
    public void add(ResourceConsumer consumer) {
        list.add(consumer);
    }

    /**
     * get number of consumers in the list
     * @return
     */
    public int size() {
        return list.size();
    }
}
