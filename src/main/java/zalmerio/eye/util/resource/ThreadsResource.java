/*
 * Tracks and grants thread counts for a consumer type, optionally on one host, against
 * ThreadsResourceLimitation values held by ResourceManager. update finds the applicable limitation
 * and reads the manager's running totals for the key and the host. It then computes how many
 * threads fit and adds them to the stored total, or registers a clone as the first total, and
 * records the granted count on this resource. freeResourceValue subtracts a released count from a
 * total, and isUsable reports whether any thread was granted.
 */
package zalmerio.eye.util.resource;

import zalmerio.eye.util.CPULimitation;

public class ThreadsResource extends Resource {

    protected CPULimitation cpuLimitation;

    public String getResourceType() {
        // Matches the type ThreadsResourceLimitation sets for itself in its constructor.
        return "THREADS";
    }

    public ThreadsResource() {
    }

	/**
	 *
	 * @param consumerType
	 * @param host  If null resource is used at system level
	 */
    public ThreadsResource(String consumerType, String host) {
        super(consumerType, host);
    }


    public int getNumberOfThreads() {

        // An unset value reads as -1, which isUsable treats as not usable.
        if (getResourceValue() == null) {
            return -1;
        }
        Integer numThreads = (Integer)getResourceValue();
        return numThreads.intValue();
    }


    public void setNumberOfThreads(int numberOfThreads) {
        setResourceValue(new Integer(numberOfThreads));
    }

    /**
     * Update allocated resources
     * Try to allocate new number of threads
     */
    public void update(ResourceManager resourceMgr, ResourceRequest request) {
        update(resourceMgr, request, null);
    }
	
    public void update(ResourceManager resourceMgr, ResourceRequest request, Resource parentResource) {

        if (request == null) {
            return;
        }

        // The cast requires a ThreadsResourceRequest; any other request type throws
        // ClassCastException.
        ThreadsResourceRequest threadsRequest = (ThreadsResourceRequest)request;
        int numThreads = threadsRequest.getNumberOfThreads();
        
        String key = getKey();
        ThreadsResourceLimitation lim = null;

        // A host-specific limitation takes precedence, and the general one is the fallback.
        // useDefault decides whether a default limitation stands in when none is configured for
        // the key.
        if (getHost() != null)
        {
		    lim = (ThreadsResourceLimitation)resourceMgr.getResourceLimitationForHost(key, getHost());
		    if (lim == null)
		    	lim = (ThreadsResourceLimitation)resourceMgr.getResourceLimitation(key, request.isUseDefault());
        }
        else {
		    lim = (ThreadsResourceLimitation)resourceMgr.getResourceLimitation(key, request.isUseDefault());
	    }

        // Without any limitation, both limits become 1. A host on the general limitation is capped
        // by its per-host maximum.
        int maxNumberOfThreads = lim != null?(getHost() != null && lim.getHost() == null?lim.getMaxNumberOfThreadsPerHost():lim.getMaxNumberOfThreads()):1;

        // A per-process cap of zero or less, such as the limitation default of -1, disables the
        // per-process checks below.
        int maxNumberOfThreadsPerProcess = lim != null?lim.getMaxNumberOfThreadsPerProcess():1;

        // r and hr are the manager's running totals for this key, system-wide and on this host; a
        // missing total counts as 0.
        ThreadsResource r = (ThreadsResource)resourceMgr.getResourceByKey(key);
        int currThreads = r != null?r.getNumberOfThreads():0;

        ThreadsResource hr = (ThreadsResource)resourceMgr.getHostResourceByKey(getHost(), key);
        int currHostThreads = hr != null?hr.getNumberOfThreads():0;

        int numThreadsToAllocate = 0;

        if (getHost() != null) {


            // Grant the full request if it fits, otherwise whatever room is left, otherwise 0.
            // Example: per-host max 4, 3 in use, request 5: 5 <= 1 is false and 3 < 4, so 1
            // thread.
            if (numThreads <= maxNumberOfThreads - currHostThreads) {
                numThreadsToAllocate = numThreads;
            } else {
                if (currHostThreads < maxNumberOfThreads) {
                    numThreadsToAllocate = maxNumberOfThreads - currHostThreads;
                }
            }

			if (maxNumberOfThreadsPerProcess > 0 && numThreadsToAllocate > maxNumberOfThreadsPerProcess)
            {
                numThreadsToAllocate = maxNumberOfThreadsPerProcess;
            }

            // Only on this host path can the grant still be 0 here; forceResourceCreation raises
            // it to 1 even when no room is left.
            if (numThreadsToAllocate == 0 && request.isForceResourceCreation()) {
                numThreadsToAllocate = 1;
            }

	        // set max available number of threads
            if (hr != null)
	        {
		        hr.setResourceValue(new Integer(currHostThreads + numThreadsToAllocate));
	        }
	        else {
                setResourceValue(new Integer(numThreadsToAllocate));
		        // The first grant on a host registers a clone carrying the granted count as the
		        // host total.
		        resourceMgr.addResourceForHost((ThreadsResource)this.clone(), getHost());
	        }		
			
	        if (parentResource != null)
	        	parentResource.addChildResource(this);

        }
        else {

            // Starting at 1 means that with no room left this path still grants one thread,
            // whatever forceResourceCreation says. Example: max 4, 4 in use, request 2: neither
            // branch applies, so 1 thread is granted and the total becomes 5.
            numThreadsToAllocate = 1;

            if (numThreads <= maxNumberOfThreads - currThreads) {
                numThreadsToAllocate = numThreads;
            } else {
                if (currThreads < maxNumberOfThreads) {
                    numThreadsToAllocate = maxNumberOfThreads - currThreads;
                }
            }

			if (maxNumberOfThreadsPerProcess > 0 && numThreadsToAllocate > maxNumberOfThreadsPerProcess)
            {
                numThreadsToAllocate = maxNumberOfThreadsPerProcess;
            }
            
            // if resource exists - just update it
	        if (r != null)
	        {
		        r.setResourceValue(new Integer(currThreads + numThreadsToAllocate));
	        }
	        else {
                setResourceValue(new Integer(numThreadsToAllocate));
                resourceMgr.addResource((ThreadsResource)this.clone());
	        }
        }
        
        // set number of actually allocated threads to this resource
        setNumberOfThreads(numThreadsToAllocate);
    }

 
    public boolean isUsable() {

        if (getNumberOfThreads() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Release the threads held by the given resource.
     */
    public void freeResourceValue(Resource resource) {

        if (resource instanceof ThreadsResource) {
            ThreadsResource r = (ThreadsResource)resource;
            int numThreads = r.getNumberOfThreads();
            // Subtracts the released count from this total, and resources of other types are
            // ignored. Example: total 6, releasing 2 leaves 4.
            setNumberOfThreads(this.getNumberOfThreads() - numThreads);
        }
    }


    public CPULimitation getCpuLimitation() {
        return cpuLimitation;
    }

    public void setCpuLimitation(CPULimitation cpuLimitation) {
        this.cpuLimitation = cpuLimitation;
    }
}
