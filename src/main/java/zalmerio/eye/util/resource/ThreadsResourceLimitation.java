/*
 * Holds the system-wide, per-host and per-process thread caps that ThreadsResource.update and
 * ThreadsUtilization.getMaxNumberOfThreads read. It loads and saves them as attributes on the
 * configuration element that the superclass reads and builds.
 */
package zalmerio.eye.util.resource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class ThreadsResourceLimitation extends ResourceLimitation {

    public static final String MAX_THREADS_ATT = "maxThreads";
    public static final String MAX_THREADS_PER_HOST_ATT = "maxThreadsPerHost";
	public static final String MAX_THREADS_PER_PROCESS_ATT = "maxThreadsPerProcess";


	/**
     * Max number of threads that can be used in system
     */
    protected int maxNumberOfThreads = 1;

    /**
     * Max number of threads that can be used per host
     */
    protected int maxNumberOfThreadsPerHost = 1;

    /**
     * Max number of threads that can be used in process
     */
    protected int maxNumberOfThreadsPerProcess = -1;



    public ThreadsResourceLimitation() {
        setResourceType("THREADS");
    }

    public void setConfiguration(Element elem) {


        super.setConfiguration(elem);

        // A missing attribute falls back to the same defaults as the field initializers: 1, 1 and
        // -1.
        setMaxNumberOfThreads(XMLUtil.getAttribute(elem, MAX_THREADS_ATT, 1));
        setMaxNumberOfThreadsPerHost(XMLUtil.getAttribute(elem, MAX_THREADS_PER_HOST_ATT, 1));
		setMaxNumberOfThreadsPerProcess(XMLUtil.getAttribute(elem, MAX_THREADS_PER_PROCESS_ATT, -1));

	}

    public Element getConfiguration(Document doc)
    {
        Element elem = super.getConfiguration(doc);
        if (elem != null)
        {
            // All three values are written, defaults included, but only when the superclass
            // produced an element.
            elem.setAttribute(MAX_THREADS_ATT, String.valueOf(maxNumberOfThreads));
            elem.setAttribute(MAX_THREADS_PER_HOST_ATT, String.valueOf(maxNumberOfThreadsPerHost));
            elem.setAttribute(MAX_THREADS_PER_PROCESS_ATT, String.valueOf(maxNumberOfThreadsPerProcess));

		}
        return elem;
    }

    public int getMaxNumberOfThreads() {
        return maxNumberOfThreads;
    }

    public void setMaxNumberOfThreads(int maxNumberOfThreads) {
        this.maxNumberOfThreads = maxNumberOfThreads;
    }

    public int getMaxNumberOfThreadsPerHost() {
        return maxNumberOfThreadsPerHost;
    }

    public void setMaxNumberOfThreadsPerHost(int maxNumberOfThreadsPerHost) {
        this.maxNumberOfThreadsPerHost = maxNumberOfThreadsPerHost;
    }

	public int getMaxNumberOfThreadsPerProcess() {
		return maxNumberOfThreadsPerProcess;
	}

	public void setMaxNumberOfThreadsPerProcess(int maxNumberOfThreadsPerProcess) {
		this.maxNumberOfThreadsPerProcess = maxNumberOfThreadsPerProcess;
	}

    public boolean useResource() {

        // A system maximum of 1 or less counts as not using the resource.
        if (getMaxNumberOfThreads() > 1) {
            return true;
        }
        return false;
    }

    public String getDataAsString()
    {
        String msg = "<b>Max Threads:</b> " + String.valueOf(maxNumberOfThreads);
        // The per-host maximum is shown only for the general limitation, where
        // ThreadsResource.update applies it to hosts; the per-process maximum is never shown.
        if (host == null)
			msg += ", <b>Max Threads per Host:</b> " + String.valueOf(maxNumberOfThreadsPerHost);
        return msg;
    }

    /**
     * Takes a ThreadsResourceLimitation parameter, so it is picked only when the argument's static
     * type is ThreadsResourceLimitation. Because it compares through getDataAsString, the
     * per-process maximum, and the per-host maximum of host-specific limitations, play no part.
     */
    public boolean equals(ThreadsResourceLimitation res)
    {
        if (super.equals(res))
        {
            if (this.getDataAsString().equals(res.getDataAsString()))
                return true;
            else
                return false;
        }
        else
            return false;
    }

}
