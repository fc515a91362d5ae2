/*
 * Configures, serializes and runs one measurement type over a list of host names. setConfiguration
 * reads the id, type, writer type, comma-separated hosts and an optional schedule child from XML,
 * and getConfiguration writes them back. run looks up each host in HostsManager, queues one
 * HostMeasurementRunner per known host, and hands the queue to ThreadsUtilization under the
 * HostsMeasurement consumer type. When isDefault is set, the hosts list is left out of the saved
 * configuration.
 */
package zalmerio.eye.util.hosts.measurements;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.util.resource.SimpleResourceConsumersQueue;
import zalmerio.eye.util.resource.ThreadsUtilization;

/**
 * Runs one measurement type on a set of hosts, on schedule: a HostMeasurementRunner a host, on the
 * threads the resource manager gives to the HostsMeasurement consumers.
 */
public class HostsMeasurementRunner implements Cloneable
{
	protected static final Logger log = Logger.getLogger(HostsMeasurementRunner.class);

	public static final String HOSTS_MEASUREMENT_RUNNER_TAG = "HostsMeasurementRunner";
	public static final String ID_ATT = "id";
	public static final String MEASUREMENT_TYPE_ATT = "measurementType";
	public static final String WRITER_TYPE_ATT = "writerType";
	public static final String HOSTS_ATT = "hosts";

	/**
	 * The consumer type under which run asks ThreadsUtilization for threads.
	 */
	public static final String RESOURCE_CONSUMER_TYPE = "HostsMeasurement";

	protected String id;
	protected boolean isDefault = false;
	protected String[] hosts;
	protected String measurementType;
	/**
	 * The starting writer type, which setConfiguration also falls back to when the attribute is
	 * absent.
	 */
	protected String measurementWriterType = "file";
	protected XpoScheduledOperation schedOp;

	/**
	 * Measures every host (each with its own host info); unknown hosts are skipped.
	 */
	public void run()
	{
		// Without hosts or a measurement type there is nothing to measure, so no queue or threads
		// are created.
		if (hosts == null || hosts.length == 0 || measurementType == null)
			return;
		SimpleResourceConsumersQueue queue = new SimpleResourceConsumersQueue();
		int count = 0;
		for (int i = 0; i < hosts.length; i++)
		{
			HostInfo hostInfo = HostsManager.getInstance().getHostInfo(hosts[i]);
			if (hostInfo == null)
			{
				log.warn("No host info for " + hosts[i] + ", " + measurementType + " is not measured");
				continue;
			}
			HostMeasurementRunner runner = new HostMeasurementRunner();
			runner.setHostInfo(hostInfo);
			runner.setMeasurementType(measurementType);
			runner.setWriterType(measurementWriterType);
			queue.push(runner);
			// Counts only the runners actually queued, so skipped hosts do not raise the thread
			// request. For example, hosts a,b,c with b unknown gives a count of 2.
			count++;
		}
		// If every host was unknown, ThreadsUtilization is never created.
		if (count == 0)
			return;
		ThreadsUtilization utilization = new ThreadsUtilization(RESOURCE_CONSUMER_TYPE, count, queue);
		utilization.run();
	}

	public void setConfiguration(Element elem)
	{
		// Each call overwrites id, type, writer type and hosts. A missing id or type becomes null,
		// and a missing writer type becomes file.
		id = XMLUtil.getAttribute(elem, ID_ATT, null);
		measurementType = XMLUtil.getAttribute(elem, MEASUREMENT_TYPE_ATT, null);
		measurementWriterType = XMLUtil.getAttribute(elem, WRITER_TYPE_ATT, "file");
		String hostsStr = XMLUtil.getAttribute(elem, HOSTS_ATT, "");
		// The split does not trim, so "a, b" yields a host " b" with a leading space. An empty
		// attribute leaves hosts null, which makes run return at once.
		hosts = hostsStr.length() > 0 ? hostsStr.split(",") : null;
		// The schedule child is optional, and without one schedOp keeps whatever value it already
		// had.
		Element e = XMLUtil.getFirstElementByTagName(elem, XpoScheduledOperation.SCHEDULE_TAG);
		if (e != null)
		{
			String classKey = e.getAttribute(Configurator.CLASS_KEY_ATT);
			// A class key attribute selects an operation class created by Configurator; otherwise
			// a plain XpoScheduledOperation is used. When the created operation is null, schedOp
			// is left unchanged.
			XpoScheduledOperation op = classKey.length() > 0 ? (XpoScheduledOperation) Configurator.createInstance(e) : new XpoScheduledOperation();
			if (op != null)
			{
				op.setConfiguration(e);
				schedOp = op;
			}
		}
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(HOSTS_MEASUREMENT_RUNNER_TAG);
		// Null fields are omitted here, so setConfiguration reads them back as null, or as file in
		// the case of the writer type.
		if (id != null)
			elem.setAttribute(ID_ATT, id);
		if (measurementType != null)
			elem.setAttribute(MEASUREMENT_TYPE_ATT, measurementType);
		if (measurementWriterType != null)
			elem.setAttribute(WRITER_TYPE_ATT, measurementWriterType);
		// the hosts of a default runner are worked out from the hosts list on every load
		if (!isDefault && hosts != null && hosts.length > 0)
		{
			// Joins the hosts with commas, which is the inverse of the split in setConfiguration:
			// {a, b} becomes "a,b".
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < hosts.length; i++)
			{
				if (i > 0)
					sb.append(",");
				sb.append(hosts[i]);
			}
			elem.setAttribute(HOSTS_ATT, sb.toString());
		}
		if (schedOp != null)
			elem.appendChild(schedOp.getConfiguration(doc));
		return elem;
	}

	/**
	 * @return a copy with its own hosts array (the scheduled operation is shared)
	 */
	public Object clone()
	{
		// super.clone copies the fields shallowly. Cloning hosts lets element edits on one copy's
		// array stay out of the other copy.
		try
		{
			HostsMeasurementRunner runner = (HostsMeasurementRunner) super.clone();
			if (hosts != null)
				runner.hosts = hosts.clone();
			return runner;
		}
		catch (CloneNotSupportedException e)
		{
			// The class implements Cloneable, so Object.clone does not throw here and this branch
			// is not reached.
			return null;
		}
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public boolean isDefault()
	{
		return isDefault;
	}

	public void setDefault(boolean isDefault)
	{
		this.isDefault = isDefault;
	}

	public String[] getHosts()
	{
		// Returns the internal array itself, so changes to its elements affect this runner.
		return hosts;
	}

	public void setHosts(String[] hosts)
	{
		this.hosts = hosts;
	}

	public String getMeasurementType()
	{
		return measurementType;
	}

	public void setMeasurementType(String measurementType)
	{
		this.measurementType = measurementType;
	}

	public String getMeasurementWriterType()
	{
		return measurementWriterType;
	}

	public void setMeasurementWriterType(String measurementWriterType)
	{
		this.measurementWriterType = measurementWriterType;
	}

	public XpoScheduledOperation getSchedOp()
	{
		return schedOp;
	}

	public void setSchedOp(XpoScheduledOperation schedOp)
	{
		this.schedOp = schedOp;
	}
}
