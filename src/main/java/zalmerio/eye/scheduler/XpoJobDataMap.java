/*
 * Adds no state or behavior to Quartz's JobDataMap; only its type and serial version differ.
 */
package zalmerio.eye.scheduler;

import org.quartz.JobDataMap;

/**
 * The data map of an XpoJobDetails: holds the job's configuration element (the JobTag) and the
 * objects a job needs at run time (listeners, error markers). It is cloned with its details.
 */
public class XpoJobDataMap extends JobDataMap
{
	/**
	 * Must stay unchanged for maps serialized earlier to be read back.
	 */
	private static final long serialVersionUID = -1393413564436291370L;

	public XpoJobDataMap()
	{
		super();
	}
}
