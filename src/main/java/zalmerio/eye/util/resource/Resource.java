package zalmerio.eye.util.resource;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Defines a resource (for example remote host connection, DB connection, file, etc)
 * Each resource has a specific consumerType and host
 */
public abstract class Resource implements Cloneable {

    // internal unique id of this resource
    protected String id;

    // the type of consumers that can use this resource
    // for example sending email while a connection to a remote host
    protected String consumerType;

    // host for which the resource is
    protected String host;

    /**
     * Compared with equals in resourcesEqual.
     */
    protected Object resourceValue;

    // child resources like remote processes that are using the remote connection
    protected HashMap childResources = new HashMap();

    protected static Logger log = Logger.getLogger(Resource.class);	


    /**
     * Creates a new Resource object.
     *
     */
    public Resource() {
        super();
    }


    /**
     * Creates a new Resource object.
     *
     * @param consumerType
     * @param host
     */
    public Resource(String consumerType, String host) {
        // Id and resourceValue stay null until set.
        super();
        setConsumerType(consumerType);
        setHost(host);
    }

    /**
     * Initializes the resource anew
     */
    public void init(ResourceRequest request) {
        // Overwrites the consumer type and host only. The id, value and children are kept.
        this.setConsumerType(request.getConsumerType());
        this.setHost(request.getHost());
    }

    /**
     * Updates the resourceValue if necessary according to the requested resource.
     */
    protected abstract void update(ResourceManager resourceManager, ResourceRequest resourceRequest);


    protected abstract void update(ResourceManager resourceManager, ResourceRequest resourceRequest, Resource requestParent);

    /**
     * Returns type of this (e.g. connection) resource
     */
    public abstract String getResourceType();


    /**
     * Returns true if the resource is usable (e.g. we can create at least one connection to host)
     */
    public abstract boolean isUsable();


    /**
     * Forces the (wrapped) resource to be freed
     */
    public abstract void freeResourceValue(Resource parentResource);

    /**
     * Returns the unique key of the resource taking into account the resourceType and consumerType
     */
    public String getKey() {
        // Never returns null. A type of "conn" and consumer "mail" give "conn*;*mail". The
        // separator is added only when both are set, and with neither set the result is "".
        StringBuffer buffer = new StringBuffer();

        if (getResourceType()!=null)
            buffer.append(getResourceType());

        if (getConsumerType()!=null) {
            if (buffer.length()>0)
                buffer.append("*;*");

            buffer.append(getConsumerType());
        }

        return buffer.toString();
    }


    /**
     * Adds a child resource of this resource
     *
     * @param childResource
     */
    public synchronized void addChildResource(Resource childResource) {
        // The id is the map key, so a child without an id is ignored. A child with an existing id
        // replaces the earlier one.
        if (childResource == null || childResource.getId() == null)
            return;

        this.childResources.put(childResource.getId(), childResource);
    }


    /**
     * Retrieves a child resource of this resource with given id
     */
    public synchronized Resource getChildResource(String id) {
        return (Resource) this.childResources.get(id);
    }


    /**
     * Removes and returns the child resource with given id
     */
    public synchronized Resource removeChildResource(String id) {
        // Returns null when no child has that id.
        return (Resource) this.childResources.remove(id);
    }


    /**
     * Returns all child resources currently in use
     */
    public Resource[] getAllChildResources() {
        // Returns a snapshot array. Later adds and removes do not change it.
        return (Resource[]) this.childResources.values().toArray(new Resource[this.childResources.size()]);
    }


    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getConsumerType() {
        return consumerType;
    }

    public void setConsumerType(String consumerType) {
        this.consumerType = consumerType;
    }

    public Object getResourceValue() {
        return resourceValue;
    }

    public void setResourceValue(Object resource) {
        this.resourceValue = resource;
    }


    /**
     * @see java.lang.Object#clone()
     */
    public Object clone() {
        Resource cloned = null;
        try {
            // Cannot fail since the class implements Cloneable. If it did, null would be returned
            // after logging.
            cloned = (Resource) super.clone();
        }
        catch(CloneNotSupportedException e) {
            log.error("Failed to clone resource with key " + getKey(), e);
        }
        return cloned;
    }


    /**
     * @return Returns the id.
     */
    public String getId() {
        return this.id;
    }

    /**
     * @param id The id to set.
     */
    public void setId(String id) {
        this.id = id;
    }


    /**
     * Release the resource to be used by other consumers
     */
    public void release() {
        ResourceManager.getInstance().releaseResource(this);
    }


    /**
     * Equal when both are null, or when both values are null or equal and the keys match. Host, id
     * and children are not compared.
     */
    public static boolean resourcesEqual(Resource res1, Resource res2) {
        if (res1==null && res2==null)
            return true;

        if (res1==null || res2==null)
            return false;

        Object resourceValue1 = res1.getResourceValue();
        Object resourceValue2 = res2.getResourceValue();

        String key1 = res1.getKey();
        String key2 = res2.getKey();

        boolean equals = false;

        if (resourceValue1==null && resourceValue2==null)
            equals = true;
        else if (resourceValue1!=null && resourceValue2!=null)
            equals = resourceValue1.equals(resourceValue2);

        if (equals)
            equals = key1.equals(key2);

        return equals;
    }
}
