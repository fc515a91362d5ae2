/*
 * Runs a fixed set of ResourceConsumerThread workers, sized by the thread count ResourceManager
 * grants for the consumer type. Both constructors store the consumer type, requested count and
 * queue, then call init. init obtains a ThreadsResource from the manager, hands it to the queue,
 * and builds the threads and a fresh ResourceConsumptionInfo. run starts and joins every thread,
 * then calls finish; stop sets cancel, cancels and interrupts each thread, drops the array and
 * calls finish. getMaxNumberOfThreads separately estimates a total from configured limitations.
 */
package zalmerio.eye.util.resource;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

import zalmerio.eye.common.JobStatus;

/**
 *  Runs resource consumer threads allocated from the threads resource.
 *
 */
public class ThreadsUtilization extends ResourceUtilization {

    protected String resourceConsumerType;

    protected int numThreads;

    protected ResourceConsumersQueue queue;

    protected ResourceConsumptionInfo info;

    // array of threds
    protected ResourceConsumerThread[] threads;

    // job status where utilization results are stored.
    protected JobStatus jobStatus;

    /**
     * Volatile because stop sets it from another thread while the loops in run read it.
     */
    protected volatile boolean cancel = false;

    protected static final Logger log = Logger.getLogger(ThreadsUtilization.class);




    /**
     * Ctor
     * If num threads is less than 1 then 1 is used
     * @param resourceConsumerType
     * @param numThreads
     * @param queue
     */
    public ThreadsUtilization(String resourceConsumerType, int numThreads, ResourceConsumersQueue queue) {
        // These setters must come before init, which reads the consumer type, the count and the
        // queue.
        setResourceConsumerType(resourceConsumerType);
		if (numThreads < 1) {
            numThreads = 1;
        }
        setNumThreads(numThreads);
        setQueue(queue);
        init();
    }


    /**
     * Ctor
     * If num threads is less than 1 then 1 is used
     * @param request
     * @param queue
     */
    public ThreadsUtilization(ThreadsResourceRequest request, ResourceConsumersQueue queue) {
        setResourceConsumerType(request.getConsumerType());
        int numThreads = request.getNumberOfThreads();
		if (numThreads < 1) {
            numThreads = 1;
        }
        setNumThreads(numThreads);
        setQueue(queue);
        // Passing the request on keeps its flags, such as allocateAllResources, for init to read.
        init(request);
    }



    protected void init()
    {
         init(null);
    }

    protected void init(ThreadsResourceRequest request)
    {

		if (request == null)
		{
			request = new ThreadsResourceRequest(resourceConsumerType, numThreads);
		}

		ThreadsResource resource = (ThreadsResource)ResourceManager.getInstance().getResource(request);

		setResource(resource);

		if (queue != null)
            queue.setResource(resource);

        // A grant above 1 sets the thread count. Otherwise the count drops to 1 unless
        // allocateAllResources keeps the requested one. Example: request 8 granted 3 gives 3
        // threads; granted 1, or no resource, gives 1, or 8 with allocateAllResources.
        if (resource != null && resource.getNumberOfThreads() > 1)
        {
            this.numThreads = resource.getNumberOfThreads();
        }
        else {

			if (!request.isAllocateAllResources())
				this.numThreads = 1;
		}

        this.threads = new ResourceConsumerThread[this.numThreads];

        info = new ResourceConsumptionInfo();

        for (int i=0;i<this.threads.length;i++)
        {
            this.threads[i] = new ResourceConsumerThread(this);
        }
    }


    public void run() {

	    // Local copy, because stop may null the field while this runs; stop also nulls entries,
	    // hence the null checks.
	    ResourceConsumerThread[] threads = this.threads;
	    for (int i=0;!cancel && i < threads.length;i++)
        {
            ResourceConsumerThread thread = threads[i];
            if (thread != null)
                thread.start();
        }

        // An interrupted join is swallowed and joining moves on to the next thread. Once cancel is
        // set the loop ends and finish runs without waiting.
        for (int i=0;!cancel && i < threads.length;i++)
        {
            try {
                ResourceConsumerThread thread = threads[i];
                if (thread != null)
                    thread.join();
            }
            catch (InterruptedException ie) {}
        }

        finish();

    }


    public void stop() {

        // Set first so the start and join loops in run stop at their next check. finish may run
        // here and again when run returns.
        cancel  = true;

        if (threads != null)
        {
            for (int i=0;i<threads.length;i++)
            {
                threads[i].cancel();

                try {
                    threads[i].interrupt();
                }
                catch (Throwable t)
                {
                    log.error("Failed to interrupt thread " + threads[i], t);
                }
                threads[i] = null;
            }
            threads = null;
        }
        finish();

    }

    /**
     * Get max number of threads for a system and list of hosts.
     * Host limits are summed up and bounded by the system limit.
     *
     * @param hosts  map keyed by host name
     * @param threadsConsumerType
     * @param useDefault  should default resource limitation be used
     * @return
     */
    public static int getMaxNumberOfThreads(HashMap hosts, String threadsConsumerType, boolean useDefault){
        int numThreads = 0;

        ResourceManager resourceMgr = ResourceManager.getInstance();
        // Same key format that ResourceRequest.getKey builds: resource type, then "*;*", then
        // consumer type.
        String key = "THREADS*;*" + threadsConsumerType;


        ThreadsResourceLimitation threadsLimit = (ThreadsResourceLimitation)resourceMgr.getResourceLimitation(key, useDefault);

        // With no limitation for the key, the result is 0.
        if (threadsLimit != null)
        {
            int maxThreads = threadsLimit.getMaxNumberOfThreads();

            int maxThreadsPerHost = threadsLimit.getMaxNumberOfThreadsPerHost();

            if (hosts != null)
            {
        	    String host;
        		ThreadsResourceLimitation hostLimit;

                // Only map keys are read. Each host adds its own configured maximum or, lacking
                // one, the general per-host maximum.
                for (Iterator it = hosts.keySet().iterator();it.hasNext();)
            	{
                	host = (String)it.next();
        			hostLimit = (ThreadsResourceLimitation)resourceMgr.getResourceLimitationForHost(key, host);
                	if (hostLimit != null)
                		numThreads += hostLimit.getMaxNumberOfThreads();
                	else
                		numThreads += maxThreadsPerHost;
            	}
        	}

            // No hosts, or a sum above the system maximum, gives the system maximum. Example: max
            // 10, per-host 4, and hosts A (own limit 2), B and C sum to 10; a fourth host makes
            // 14, which is capped to 10.
            if (numThreads == 0 || numThreads > maxThreads)
                numThreads = maxThreads;
        }
        return numThreads;
    }


    public String getResourceConsumerType() {
        return resourceConsumerType;
    }

    public void setResourceConsumerType(String resourceConsumerType) {
        this.resourceConsumerType = resourceConsumerType;
    }

    public int getNumThreads() {
        return numThreads;
    }

    public void setNumThreads(int numThreads) {
        this.numThreads = numThreads;
    }

    public ResourceConsumersQueue getQueue() {
        return queue;
    }

    public void setQueue(ResourceConsumersQueue queue) {
        this.queue = queue;
    }


    public JobStatus getJobStatus() {
        return jobStatus;
    }

    public void setJobStatus(JobStatus jobStatus) {
        this.jobStatus = jobStatus;
    }

    public ResourceConsumptionInfo getInfo() {
        return info;
    }

    public void setInfo(ResourceConsumptionInfo info) {
        this.info = info;
    }


}
