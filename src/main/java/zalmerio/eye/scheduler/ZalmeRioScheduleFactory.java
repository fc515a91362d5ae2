/*
 * Lazily keeps one scheduling manager in a static field and builds a new one once its Quartz
 * scheduler reports that it has shut down. The getter is synchronized, so two threads cannot each
 * build a manager.
 */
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
		// a shut down scheduler (the webapp's destroy) does not start again: a new manager
		if (schedulingMgr == null || isShutdown(((XpoQuartzSchedMgr) schedulingMgr).schdeuler))
		{
			schedulingMgr = new XpoQuartzSchedMgr();
		}
		return schedulingMgr;
	}

	private static boolean isShutdown(org.quartz.Scheduler scheduler)
	{
		try
		{
			return scheduler != null && scheduler.isShutdown();
		}
		catch (org.quartz.SchedulerException e)
		{
			// A scheduler whose state cannot be read counts as not shut down, so the current
			// manager is kept.
			return false;
		}
	}
}
