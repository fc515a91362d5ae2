/*
 * Base for the steps of a sub-report: a subclass supplies run, and this class keeps the id and
 * name, the generator and runtime the task works with, and a cancel flag. Configuration goes both
 * ways through a ReportTask element: getConfiguration writes the class name, id and name, while
 * setConfiguration reads back only id and name, passing the current values as the defaults. The
 * runtime is set before run, and setting it clears any earlier stop, so the same task can run
 * again.
 */
package zalmerio.eye.reports.tasks;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.reports.SubReportGenerator;
import zalmerio.eye.reports.SubReportRuntime;
import zalmerio.eye.util.XMLUtil;

/**
 * One step of a sub-report. A SubReportGenerator creates its tasks by class name from the
 * ReportTask elements of its configuration and runs them one after another on the sub-report's
 * runtime.
 */
public abstract class ReportTask implements XmlCofingFile
{
	public static final String TYPE_REPORT_TASK = "ReportTask";
	public static final String ATT_CLASS_KEY = "classKey";
	public static final String ATT_ID = "id";
	public static final String ATT_NAME = "name";

	protected static Logger log = Logger.getLogger(ReportTask.class);

	/**
	 * Id and name start empty rather than null.
	 */
	protected String id = "";
	protected String name = "";
	protected SubReportGenerator generator;
	protected SubReportRuntime subReportRuntime;
	/* set by stop(); tasks check it between their steps */
	protected volatile boolean isCanceled = false;

	/**
	 * Does the task's work on the current sub-report runtime.
	 */
	public abstract void run(JobStatus jobStatus);

	/**
	 * Asks the running task to stop at its next check.
	 */
	public void stop()
	{
		isCanceled = true;
	}

	public void setConfiguration(Element elem)
	{
		// A null element leaves the id and name unchanged.
		if (elem == null)
			return;
		setId(XMLUtil.getAttribute(elem, ATT_ID, getId()));
		setName(XMLUtil.getAttribute(elem, ATT_NAME, getName()));
	}

	/**
	 * A ReportTask element holding the class name, which SubReportGenerator reads back.
	 */
	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(TYPE_REPORT_TASK);
		// The runtime class, not ReportTask, so each subclass is written under its own name.
		elem.setAttribute(ATT_CLASS_KEY, getClass().getName());
		elem.setAttribute(ATT_ID, getId());
		elem.setAttribute(ATT_NAME, getName());
		return elem;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public SubReportGenerator getGenerator()
	{
		return generator;
	}

	public void setGenerator(SubReportGenerator generator)
	{
		this.generator = generator;
	}

	public SubReportRuntime getSubReportRuntime()
	{
		return subReportRuntime;
	}

	public void setSubReportRuntime(SubReportRuntime subReportRuntime)
	{
		this.subReportRuntime = subReportRuntime;
		// Clearing the flag here keeps a stop from an earlier run from cancelling the next run on
		// a new runtime.
		isCanceled = false;
	}
}
