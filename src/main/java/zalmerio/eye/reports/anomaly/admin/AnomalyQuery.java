/*
 * Carries the parameters of an anomaly computation from the caller to the computation logic, which
 * may replace the logics it holds.
 */
package zalmerio.eye.reports.anomaly.admin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the anomalies of one object (a log, a module, ...): its id, name and type, the time
 * range, the anomaly logics to apply and the statistics directories to read.
 */
public class AnomalyQuery
{
	protected String id;
	protected String name;
	protected String type;
	/**
	 * Both times start at -1 until they are set.
	 */
	protected long startTime = -1;
	protected long endTime = -1;
	/**
	 * Null until set; MinAnomalyTimeUnitResultLogic.computeAnomaly replaces it with an array
	 * holding only itself.
	 */
	protected AnomalyComputationLogic[] logics;
	protected List statisticsDirs = new ArrayList();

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

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public AnomalyComputationLogic[] getLogics()
	{
		return logics;
	}

	public void setLogics(AnomalyComputationLogic[] logics)
	{
		this.logics = logics;
	}

	public List getStatisticsDirs()
	{
		return statisticsDirs;
	}

	public void setStatisticsDirs(List statisticsDirs)
	{
		// A null list becomes an empty one, so getStatisticsDirsArr always has a list to iterate.
		this.statisticsDirs = (statisticsDirs == null) ? new ArrayList() : statisticsDirs;
	}

	/**
	 * The statistics directories as files (a list entry may be a File or a path).
	 */
	public File[] getStatisticsDirsArr()
	{
		File[] result = new File[statisticsDirs.size()];
		for (int i = 0; i < result.length; i++)
		{
			Object o = statisticsDirs.get(i);
			// Entries that are not File objects are turned into a path with String.valueOf, so the
			// path "stats/app" becomes new File("stats/app"). A new array is built on each call.
			result[i] = (o instanceof File) ? (File)o : new File(String.valueOf(o));
		}
		return result;
	}
}
