package zalmerio.eye.util.resource;

/**
 *  Request for resource
 *
 */
public abstract class ResourceRequest {

    protected String consumerType;
    protected String host;
    protected String context;
    protected Object resourceValue;

    /**
     * if true, default resource limitation is used when none exists for this resource type
     */
    protected boolean useDefault = true;

	/**
	 *  Force resource creation when number of resources has been exceeded.
	 */
	protected boolean forceResourceCreation = true;

	/**
	 * if true, all requested resources are allocated instead of falling back to a single one
	 */
	protected boolean allocateAllResources = false;


	/**
	 * All strings and the value stay null here. The flags keep their field defaults: useDefault
	 * true, forceResourceCreation true, allocateAllResources false.
	 */
	public ResourceRequest() {
    }


    public ResourceRequest(String consumerType, String host, String context, Object resourceValue) {
        this.consumerType = consumerType;
        this.host = host;
        this.context = context;
        this.resourceValue = resourceValue;
    }

    /**
     * Get type of resource
     * @return
     */
    public abstract String getResourceType();

    /**
     * Get value of resource
     * @return
     */
    public Object getResourceValue() {
        return resourceValue;
    }

    public void setResourceValue(Object resourceValue) {
        this.resourceValue = resourceValue;
    }

    /**
     * if true, default resource limitation is used when none exists for this resource type
     */
    public boolean isUseDefault() {
        return useDefault;
    }

    /**
     * if true, default resource limitation is used when none exists for this resource type,
     * if false, resource limitation is used only when exists.i.e. resource for this type is not bounded
     *
     * @param useDefault
     */
    public void setUseDefault(boolean useDefault) {
        this.useDefault = useDefault;
    }

	/**
	 * If true Force resource creation when number of resources has been exceeded.
	 * @return
	 */
	public boolean isForceResourceCreation() {
		return forceResourceCreation;
	}

	public void setForceResourceCreation(boolean forceResourceCreation) {
		this.forceResourceCreation = forceResourceCreation;
	}

	 /**
	  * If true, force map all resource 
	  * @return
	  */
	public boolean isAllocateAllResources() {
		return allocateAllResources;
	}

	/**
	 * Force map all resource 
	 * @param allocateAllResources
	 */
	public void setAllocateAllResources(boolean allocateAllResources) {
		this.allocateAllResources = allocateAllResources;
	}

	/**
     * Get  unique key for this request
     * @return
     */
    public String getKey() {
        // The key is the resource type and the consumer type joined by "*;*", with either part
        // left out when null. For example, "THREADS" and "X" give "THREADS*;*X", and both null
        // give an empty key. ThreadsUtilization.getMaxNumberOfThreads builds the same string by
        // hand, so the separator must stay the same in both places.
        StringBuffer sb = new StringBuffer();
        // getResourceType is abstract and is called twice, so it should return the same value each
        // time.
        if (this.getResourceType() != null) {
            sb.append(this.getResourceType());
        }
        if (this.getConsumerType() != null) {
            if (sb.length() > 0) {
                sb.append("*;*");
            }
            sb.append(this.getConsumerType());
        }
        return sb.toString();
    }


    /**
     * Get type of object that consumes this resource
     * @return
     */
    public String getConsumerType() {
        return consumerType;
    }

    public void setConsumerType(String consumerType) {
        this.consumerType = consumerType;
    }

    /**
     * Get context where resource is needed
     * @return
     */
    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    /**
     * Get host, where resource is needed
     * @return
     */
    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

}
