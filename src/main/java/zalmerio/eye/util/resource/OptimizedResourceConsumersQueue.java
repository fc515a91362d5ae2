/*
 * Keeps consumers in named groups and hands them out one at a time, always from the group with the
 * most waiting consumers. When the queue has a parent resource, each hand-out first asks
 * ResourceManager for a child resource for that group's key, registers it under the parent, and
 * returns its id together with the consumer so the running thread can release it afterwards. A
 * group whose resource is unusable is skipped for that call only. Groups are dropped once empty.
 * Both push and next synchronize on the queue.
 */
package zalmerio.eye.util.resource;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Represents a separate (of the pool) queue of consumers that use a specific resource
 */
public class OptimizedResourceConsumersQueue extends ResourceConsumersQueue {


    /**
     * Group used when push receives a null group.
     */
    public static final String DEFAULT_GROUP = "DEFAULT";
    /**
     * Maps each group name to its ResourcesConsumersList.
     */
    protected HashMap consumersMap = new HashMap();
    protected ResourceRequest resourceRequest;
    /**
     * Copied into every request that next builds.
     */
    protected boolean forceResourceCreation = true;

    /**
     * Returns next cosnumer wrapper to be executed from the queue
     */
    public synchronized ResourceConsumerWrapper next() {
        // A fresh ignore set is used for each call, so a group skipped as unusable is tried again
        // on the next call.
        return next(new HashSet());
    }

    /**
     * Actual implementation of getting the next consumer wrapper from the queue
     */
    protected synchronized ResourceConsumerWrapper next(HashSet keysToIgnore) {

        ResourceManager resourceMgr = ResourceManager.getInstance();
        ResourcesConsumersList consumersList = null;
        ResourcesConsumersList listToUse = null;
        String key = null;

        Set hosts = this.consumersMap.keySet();

        // True once every live group has been skipped. With an empty map and an empty ignore set
        // the two sets are also equal, so an empty queue returns null here.
        boolean allKeysExhausted = hosts!=null && hosts.equals(keysToIgnore);

        if (allKeysExhausted)
            return null;

        Iterator it = hosts.iterator();

        Resource acquired = null;

        // pick the group with the most waiting consumers
        while (it.hasNext()) {
            String currentKey = (String) it.next();

            if (keysToIgnore.contains(currentKey))
                continue;

            consumersList = (ResourcesConsumersList) this.consumersMap.get(currentKey);

            // The strict less-than keeps the first of equal-sized groups in map iteration order:
            // with sizes 2, 5 and 5, the first group of size 5 met is chosen.
            if (listToUse==null || listToUse.size()<consumersList.size()) {
                listToUse = consumersList;
                key = currentKey;
            }
        }

        if (listToUse!=null) {

            if (getResource()!=null) {
                String resourceType = getResource().getResourceType();
                String consumerType = getResource().getConsumerType();

                // The group key goes into the request alongside the parent's resource and consumer
                // types.
                ResourceRequest resourceRequest = ResourceManager.createDefaultResourceRequest(resourceType, consumerType, key);
                resourceRequest.setForceResourceCreation(this.isForceResourceCreation());

                // we get the resource from the queue's resource
                acquired = resourceMgr.getResource(resourceRequest, getResource());

                // The group is added to the ignore set and the selection is repeated; each
                // repetition ignores one more group, so the recursion stops once all groups are
                // ignored.
                if (acquired.isUsable()==false) {
                    keysToIgnore.add(key);
                    // the resource is not usable at this moment - lets try the next group
                    return next(keysToIgnore);
                }

                // Registered under the parent by its id so that the consumer thread can remove it
                // by that id and release it.
                getResource().addChildResource(acquired);
            }

            ResourceConsumer consumerToReturn = listToUse.next();

            // Empty groups are removed, so they are never picked again and the exhausted check
            // compares only groups that still hold consumers.
            if (listToUse.size()==0)
                this.consumersMap.remove(key);

            // Without a parent resource the id is null, and the consumer thread then skips the
            // release step.
            String resourceId = (acquired != null) ? acquired.getId() : null;
            return new ResourceConsumerWrapper(resourceId, consumerToReturn);
        }

        return null;
    }

    /**
     * @see zalmerio.eye.util.resource.ResourceConsumersQueue#push(ResourceConsumer)
     */
    public synchronized void push(ResourceConsumer consumer) {
        push(consumer, null);
    }


    /**
     * A group's list is created the first time a consumer is pushed to that group.
     */
    public synchronized void push(ResourceConsumer consumer, String group) {

        if (group==null)
            group = DEFAULT_GROUP;

        ResourcesConsumersList consumersList = (ResourcesConsumersList) this.consumersMap.get(group);

        if (consumersList==null) {
            consumersList = new ResourcesConsumersList();
            this.consumersMap.put(group, consumersList);
        }

        consumersList.add(consumer);

    }

    /**
     * next builds its own request and does not read this field.
     */
    public ResourceRequest getResourceRequest() {
        return resourceRequest;
    }

    public void setResourceRequest(ResourceRequest resourceRequest) {
        this.resourceRequest = resourceRequest;
    }


    public boolean isForceResourceCreation() {
        return forceResourceCreation;
    }

    public void setForceResourceCreation(boolean forceResourceCreation) {
        this.forceResourceCreation = forceResourceCreation;
    }

}
