/*
 * Tracks the health monitor's run state and works out when its scheduled job next fires. One
 * shared instance holds an IDLE, RUNNING or INTERRUPTED status, the last execution time and the
 * job's hour and minute intervals. getTimeToNextExecution rereads those intervals from the
 * scheduler when the operation's change time is later than lastSchedOpUpdateTime, then computes
 * the wait from the current clock. updateDateFilter moves a filter's window so that it ends at the
 * last execution time.
 */
package zalmerio.eye.computation.conf.monitoring;

import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;
import zalmerio.eye.scheduler.XpoQuartzSchedMgr;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.scheduler.ui.JobBuilder;
import zalmerio.eye.util.DateUtil;

public class ComputationMonitorExecutionManager {

	public static final int IDLE        = 0;
	public static final int RUNNING     = 1;
	public static final int INTERRUPTED = 2;
	
	/**
	 * Created lazily by the synchronized getInstance; the instance fields themselves are not
	 * guarded by any lock.
	 */
	private static ComputationMonitorExecutionManager current = null;
	
	protected static Logger log = Logger.getLogger(ComputationMonitorExecutionManager.class);

	protected int status = 0;
	
	protected long lastExecutionTime;
	
	protected long lastSchedOpUpdateTime = -1;

	/**
	 * Intervals parsed from the job definition; 0 means that unit adds no wait.
	 */
	protected int hoursInterval = 0;
	protected int minsInterval = 0;

	protected boolean active = false;

	
	public static synchronized ComputationMonitorExecutionManager getInstance() {
		if (current == null) {
			current = new ComputationMonitorExecutionManager();
		}
		return current;
	}
	
	/**
	 * Constructor
	 */
	private ComputationMonitorExecutionManager() {
	} 
	
	public void setIdle() {
		setStatus(IDLE);
	}
	
	public boolean isIdle() {
		if (getStatus() == IDLE) {
			return true;
		}
		return false;
	}
	
	public void setRunning() {
		setStatus(RUNNING);
	}
	
	public boolean isRunning() {
		if (getStatus() == RUNNING) {
			return true;
		}
		return false;
	}
	
	public void setInterrupted() {
		setStatus(INTERRUPTED);
	}
	
	public boolean isInterrupted() {
		if (getStatus() == INTERRUPTED) {
			return true;
		}
		return false;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getNextExecutionTime() {
		String jobId = ComputationConfiguration.getInstance().getHealthReportJobId();
		if (jobId == null) {
			return -1;
		}
		// Assumes the scheduling manager is an XpoQuartzSchedMgr; -1 means there is no job id or
		// no scheduled next time.
		Date d = ((XpoQuartzSchedMgr)ZalmeRioScheduleFactory.getSchdulingManager()).getSchedOpNextOperationTime(jobId);
		if (d == null) {
			return -1;
		}
		return d.getTime();
	}

	public long getTimeToNextExecution() {
		String jobId = ComputationConfiguration.getInstance().getHealthReportJobId();
		if (jobId == null) {
			return -1;
		}
		XpoScheduledOperation op = ((XpoQuartzSchedMgr)ZalmeRioScheduleFactory.getSchdulingManager()).getScheduedOp(jobId);
		if (op == null) {
			return -1;
		}
		if (lastSchedOpUpdateTime < op.getLastChanged()) {
			// Caching the intervals
			setActive(op.isActive());
			JobBuilder builder = new JobBuilder(op);
			builder.updateFromOp();
			String hoursIntervalStr = builder.getHoursInterval();
			String minsIntervalStr = builder.getMinutesInterval();
			
			// Missing or empty interval strings count as 0; other text must parse as an integer or
			// parseInt throws.
			this.hoursInterval = (hoursIntervalStr != null) && (hoursIntervalStr.length() > 0) ? 
					      Integer.parseInt(hoursIntervalStr) : 0;
			this.minsInterval = (minsIntervalStr != null) && (minsIntervalStr.length() > 0) ? 
					     Integer.parseInt(minsIntervalStr) : 0;
		}
		
		return calculateTimeToNextExecution();
	}

	/**
	 * Example at 10:07:30.000 with a 2-hour and 15-minute interval: the hour becomes 11, 11 % 2 =
	 * 1 gives 1 hour to go, the minute becomes 8 and 8 % 15 = 8 gives 7 minutes, so the result is
	 * (3600 + 420 + 30) * 1000 = 4,050,000 ms.
	 */
	protected long calculateTimeToNextExecution() {
		Calendar cal = Calendar.getInstance();
		// Gets the current time as maximum time
		int calHours = cal.get(Calendar.HOUR_OF_DAY);
		int calMins = cal.get(Calendar.MINUTE);
		int calSec = cal.get(Calendar.SECOND);
		int calMs = cal.get(Calendar.MILLISECOND);
		
		int hoursToGo = 0;
		int minsToGo = 0;
		
		// Any time past the exact hour counts the current hour as begun, so the next whole hour is
		// the base.
		int hourRounding = (calMins + calSec + calMs) > 0 ? 1 : 0;  
		calHours += hourRounding;
		
		// An hour interval of 0 or 1 adds no hours to the wait.
		if (hoursInterval > 1) {
			int d = (calHours) % hoursInterval;
			if (d != 0) {
				hoursToGo = (hoursInterval - d);
			}
		}
		
		// Likewise, any seconds or milliseconds move the base to the next whole minute.
		int minRounding = (calSec + calMs) > 0 ? 1 : 0;
		calMins += minRounding;
		
		if (minsInterval > 0) {
			int d = (calMins) % minsInterval;
			if (d != 0) {
				minsToGo = (minsInterval - d);
			}
		}
		
		// Returns the number of seconds in ms
		return (hoursToGo * 60 * 60 + minsToGo * 60 + (60 - calSec)) * 1000;
	}
	
	/**
	 * Update the time filter during execution time
	 */
	public DateFilter updateDateFilter(DateFilter df) {
		// Returns df itself when it is null or lacks a min or max date; otherwise it returns a
		// clone whose window keeps the original width but ends at the last execution time.
		DateFilter result = null;
		if (df != null) {
			result = (DateFilter)df.clone();
			result.updateMinTime();
			
			// Fixing the max date
			if ((df.getMinDate() != null) &&
				(df.getMaxDate() != null)) {
				// The width is taken from the original df, not from the clone after updateMinTime.
				long diff = df.getMaxDate().getTime() - df.getMinDate().getTime();
				// A zero-width window is widened to DateUtil.HOUR_UNIT.
				if (diff == 0) {
					diff = DateUtil.HOUR_UNIT;
				}
				
				long max = getLastExecutionTime();
				if (max == 0) {
					// First execution - take the current time rounded down to 30 seconds as max time
					Date curr = new Date();
					// For example, 12:00:47.250 becomes 12:00:30.000, and a 10-minute width then
					// gives a window from 11:50:30 to 12:00:30.
					max = curr.getTime() - curr.getTime() % (30 * 1000);
				}
				long min = max - (diff);
				result.setMaxDate(new Date(max));
				result.setMinDate(new Date(min));
				result.setTimeOpType(1);
			}
			else {
				return df;
			}
		}
		else {
			return df;
		}
		
		return result;
	}
	
	public long getLastExecutionTime() {
		return lastExecutionTime;
	}
	public void setLastExecutionTime(long lastExecutionTime) {
		this.lastExecutionTime = lastExecutionTime;
	}
	public boolean isActive() {
		return active;
	}
	public void setActive(boolean active) {
		this.active = active;
	}
	
	
	
}
