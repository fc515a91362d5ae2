package zalmerio.eye.scheduler;

/**
 * Gives the one scheduling manager of the server, a Quartz one (XpoQuartzSchedMgr), built on first
 * use: it loads the schedules of conf/automation and starts the scheduler.
 */
public class ZalmeRioScheduleFactory
{
	protected static SchedulingMgr schedulingMgr = null;

	private ZalmeRioScheduleFactory()
	{
	}

	public static synchronized SchedulingMgr getSchdulingManager()
	{
		if (schedulingMgr == null)
		{
			schedulingMgr = new XpoQuartzSchedMgr();
		}
		return schedulingMgr;
	}
}
