/*
 * Turns scheduler form parameters from an HTTP request into XpoScheduledOperation objects,
 * recording every validation or build problem in the caller's ErrorModel and returning null
 * whenever that model holds any error. getScheduledOperation reads and checks the fields itself
 * and fills an ActionJobBuilder directly. The other public entry points first call
 * getScheduledOpInfo, which collects the form into an XpoScheduledOpInfo. They then pass it
 * through updateBuilderFromInfo into a report, verifier, collection or action builder. When the
 * form lists more than one daily execution time, one operation is built per time and the results
 * are wrapped in a MultiScheduledOperation.
 */
package zalmerio.eye.scheduler.ui;

import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.logcollection.admin.builders.CollectionUnitJobBuilder;
import zalmerio.eye.reports.ReportJobBuilder;
import zalmerio.eye.scheduler.MultiScheduledOperation;
import zalmerio.eye.scheduler.XpoScheduledOperation;

public class SchedulerHelper {

	/**
	 * Passes isAction as true, so a missing actionId is reported as an error.
	 */
	public static XpoScheduledOperation getScheduledOperation(HttpServletRequest request, String suffix, ErrorModel errmodel) {
		return getScheduledOperation(request, suffix, errmodel, true);
	}
	
	/**
	 * Each form field is read under its base name plus suffix, so one page can carry several
	 * schedules side by side. All checks run before anything is built, so the caller gets every
	 * message at once. Errors already in errmodel before the call also make this return null.
	 */
	public static XpoScheduledOperation getScheduledOperation(HttpServletRequest request, String suffix, ErrorModel errmodel, boolean isAction) {
		// A null suffix becomes empty, so the plain names such as "Name" and "trigType" are read.
		if (suffix == null) 
			suffix = "";

		String name = request.getParameter("Name" + suffix);
		String description = request.getParameter("Description" + suffix);
		String id = request.getParameter("Id" + suffix);
		String actionId = request.getParameter("actionId" + suffix);
		String startDate = request.getParameter("startDate" + suffix);
		String endDate = request.getParameter("endDate" + suffix);
		String intervalTimeUnit = request.getParameter("intervalTimeUnit" + suffix);
		String iterNumber = request.getParameter("iterationNumber" + suffix);
		String interTime = request.getParameter("intervalTime" + suffix);
		String daywarr[] = request.getParameterValues("dayw" + suffix);
		String montharr[] = request.getParameterValues("Month" + suffix);
		String dayInMonarr[] = request.getParameterValues("DayInMonth" + suffix);
		String hours = request.getParameter("Hours" + suffix);
		String minutTens = request.getParameter("minutesTens" + suffix);
		String minutUnit = request.getParameter("minutesUnit" + suffix);
		String secTen =  request.getParameter("secondTen" + suffix);
		String secUnit =  request.getParameter("secondUnit" + suffix);
		String trigType = request.getParameter("trigType" + suffix);
		String typeDay = request.getParameter("typeDay" + suffix);
		String state = request.getParameter("State" + suffix);
		String hoursInterval = request.getParameter("hoursInterval" + suffix);
		String minutesInterval = request.getParameter("minutesInterval" + suffix);

		// None of these checks returns early; each one only appends a message, so several problems
		// can be reported together.
		if ((name == null) || ((name != null) && name.equals(""))) {
			errmodel.addError("No Name was supplied.");
		}

		if ((trigType == null) || ((trigType != null) && trigType.equals(""))) {
			errmodel.addError("Please specify scheduling method");
		}

		if (isAction) {
			if ((actionId == null) || ((actionId != null) && actionId.equals(""))) {
				errmodel.addError("Please create Tasks first.");
			}
		}

		if ((trigType != null) && trigType.equals("simple")) {
			if ((interTime == null) || ((interTime != null) && interTime.equals(""))) {
				errmodel.addError("Please specify interval period");
			}

			// An empty or missing interval reaches parseInt too and fails there as well, so such
			// input records both the missing and the invalid message.
			try {
				int i = Integer.parseInt(interTime);
				if (i <= 0) {
					errmodel.addError("Please specify a positive interval period");
				}

			} catch (Exception ie) {
				errmodel.addError("Interval period must be a valid positive number");
			}
		}

		if ((trigType != null) && trigType.equals("cron")) {
			if ((typeDay == null) || ((typeDay != null) && typeDay.equals(""))) {
				errmodel.addError("Please specify schedule details");
			} else {
				// Only the two known day modes are checked for selections; any other non-empty
				// typeDay passes this block.
				if (typeDay.equals("dayOWeek") && ((daywarr == null) || (daywarr.length == 0))) {
					errmodel.addError("Please specify days in week");
				} else if (typeDay.equals("dayOMon") && ((dayInMonarr == null) || (dayInMonarr.length == 0) || (montharr == null) || (montharr.length == 0))) {
					errmodel.addError("Please specify months and days");
				}
			}
		}

		// Because an empty trigType adds an error, every path past this return has a non-null
		// trigType for the equals calls below.
		if (errmodel.getErrorCount() != 0) {
			return null;
		}

		// Parsing Done
		ActionJobBuilder builder = new ActionJobBuilder();
		
		builder.setId(id);
		builder.setName(name);
		builder.setDescription(description);
		builder.setActionId(actionId);
		builder.setState(state);
		builder.setStartDate(startDate);
		builder.setEndDate(endDate);
	
		if (trigType.equals("simple")) {
			builder.setSimple(true);
			builder.setIntervalTime(interTime);
			builder.setIntervalTimeUnit(intervalTimeUnit);
			builder.setIterationNumber(iterNumber);			
		} else if (trigType.equals("cron")) {
			builder.setCron(true);
			if (typeDay.equals("dayOWeek")) {
				// Weekday mode is passed to the builder as "dayw", while the day-of-month mode
				// below uses "dayt".
				builder.setDayType("dayw");
				Integer[] darr = new Integer[daywarr.length];
				for (int i = 0; i < darr.length; i++) {
					darr[i] = new Integer(daywarr[i]);
				}

				builder.setDays(darr);
			} else if (typeDay.equals("dayOMon")) {
				builder.setDayType("dayt");
				Integer[] darr = new Integer[dayInMonarr.length];
				for (int i = 0; i < darr.length; i++) {
					// If The User Selected "All Entries" ignore OtherEntries
					if (dayInMonarr[i].equals("all")) {
						builder.setAllDayInMonth(true);
						darr = new Integer[0];
						break;
					}
					darr[i] = new Integer(dayInMonarr[i]);
				}

				builder.setDayInMonth(darr);

				// Months follow the same "all" rule as days, independently, so either list can be
				// "all" while the other stays explicit.
				Integer[] marr = new Integer[montharr.length];
				for (int i = 0; i < marr.length; i++) {
					if (montharr[i].equals("all")) {
						builder.setAllMonth(true);
						marr = new Integer[0];
						break;
					}
					marr[i] = new Integer(montharr[i]);
				}

				builder.setMonth(marr);
			}

			builder.setHours(hours);
			builder.setMinutesTen(minutTens);
			builder.setMinuteUnit(minutUnit);
			builder.setSecondTen(secTen);
			builder.setSecondUnit(secUnit);
			builder.setMinutesInterval(minutesInterval);
			builder.setHoursInterval(hoursInterval);
			// The every-minute flag needs minute digits "0" and "0" with a minute interval of "1".
			// The every-hour flag needs hour "0" with an hour interval of "1".
			if (minutTens.equals("0") && minutUnit.equals("0") && minutesInterval.equals("1"))
				builder.setEveryMinute(true); 
			if (hours.equals("0") && hoursInterval.equals("1"))
				builder.setEveryHour(true); 
		}
		
		XpoScheduledOperation ops = null;
		
		// An IllegalArgumentException from the builder passes its own message to the user; any
		// other exception is reported as an invalid time rule.
		try
		{
			ops = builder.buildXpoSchedOp();
		}
		catch (IllegalArgumentException e)
		{
			errmodel.addError(e.getMessage());
		}
		catch (Exception e)
		{
			errmodel.addError("Invalid time rule. Please make sure the time rule is valid and try again");
		}
		if (errmodel.getErrorCount() != 0) {
			return null;
		}
		
		return ops;
	}

	/**
	 * Builds report jobs from the shared info object. A null info means no frequency was chosen or
	 * errors were already recorded; both end here with null.
	 */
	public static XpoScheduledOperation getReportScheduledOperation(HttpServletRequest request, String suffix, ErrorModel errmodel) {
		XpoScheduledOpInfo schedOpInfo = getScheduledOpInfo(request, suffix, errmodel);
		if ((schedOpInfo == null) || (errmodel.getErrorCount() != 0)) {
			return null;
		}

		List dailyExecutions = schedOpInfo.dailyExecutionInfos;
		// A single execution time, or none, takes the plain path; only two or more produce a
		// composite operation.
		boolean isMulti = (dailyExecutions != null) && (dailyExecutions.size() > 1);
		List schedOps = new LinkedList();
		ReportJobBuilder builder = null;
		XpoScheduledOperation ops = null;
		// create Jobs for each execution.
		if (isMulti) {
			for (int i = 0; i < dailyExecutions.size(); i++) {
				builder = new ReportJobBuilder();
				// Position i selects that execution's time and gives the job the id info.id
				// followed by i, so the sibling jobs get distinct ids.
				updateBuilderFromInfo(builder, schedOpInfo, i);

				try {
					ops = builder.buildXpoSchedOp(true);
					schedOps.add(ops);
				} catch (IllegalArgumentException e) {
					errmodel.addError(e.getMessage());
				} catch (Exception e) {
					errmodel.addError("Invalid time rule. Please make sure the time rule is valid and try again");
				}

				// The first failing execution stops the loop and the jobs already built are
				// discarded, so no partial composite is returned.
				if (errmodel.getErrorCount() != 0) {
					return null;
				}

			}
		} else {
			builder = new ReportJobBuilder();
			// Position -1 makes the builder use the time fields held directly on the info object.
			updateBuilderFromInfo(builder, schedOpInfo);

			try {
				ops = builder.buildXpoSchedOp(true);

			} catch (IllegalArgumentException e) {
				errmodel.addError(e.getMessage());
			} catch (Exception e) {
				errmodel.addError("Invalid time rule. Please make sure the time rule is valid and try again");
			}

			if (errmodel.getErrorCount() != 0) {
				return null;
			}

		}
		// The separate operations are wrapped only in the multi case; otherwise ops is the single
		// built operation.
		if (isMulti) {
			ops = new MultiScheduledOperation(schedOps);
		}
		
		return ops;
	}
	
	/**
	 * Follows the same path as getReportScheduledOperation but fills VerifierJobBuilder instances.
	 */
	public static XpoScheduledOperation getVerifierScheduledOperation(HttpServletRequest request, String suffix, ErrorModel errmodel) {
		XpoScheduledOpInfo schedOpInfo = getScheduledOpInfo(request, suffix, errmodel);
		if ((schedOpInfo == null) || (errmodel.getErrorCount() != 0)) {
			return null;
		}

		List dailyExecutions = schedOpInfo.dailyExecutionInfos;
		boolean isMulti = (dailyExecutions != null) && (dailyExecutions.size() > 1);
		List schedOps = new LinkedList();
		VerifierJobBuilder builder = null;
		XpoScheduledOperation ops = null;
		// create Jobs for each execution.
		if (isMulti) {
			for (int i = 0; i < dailyExecutions.size(); i++) {
				builder = new VerifierJobBuilder();
				updateBuilderFromInfo(builder, schedOpInfo, i);

				try {
					ops = builder.buildXpoSchedOp(true);
					schedOps.add(ops);
				} catch (IllegalArgumentException e) {
					errmodel.addError(e.getMessage());
				} catch (Exception e) {
					errmodel.addError("Invalid time rule. Please make sure the time rule is valid and try again");
				}

				if (errmodel.getErrorCount() != 0) {
					return null;
				}

			}
		} else {
			builder = new VerifierJobBuilder();
			updateBuilderFromInfo(builder, schedOpInfo);

			try {
				ops = builder.buildXpoSchedOp(true);

			} catch (IllegalArgumentException e) {
				errmodel.addError(e.getMessage());
			} catch (Exception e) {
				errmodel.addError("Invalid time rule. Please make sure the time rule is valid and try again");
			}

			if (errmodel.getErrorCount() != 0) {
				return null;
			}

		}
		if (isMulti) {
			ops = new MultiScheduledOperation(schedOps);
		}
		
		return ops;
	}

	/**
	 * Collection jobs are always built as one operation; the execution-time list is not consulted,
	 * because position -1 is always used.
	 */
	public static XpoScheduledOperation getCollectionScheduledOperation(HttpServletRequest request, String suffix, ErrorModel errmodel) {
		XpoScheduledOpInfo schedOpInfo = getScheduledOpInfo(request, suffix, errmodel);
		if ((schedOpInfo == null) || (errmodel.getErrorCount() != 0)) {
			return null;
		}

		CollectionUnitJobBuilder builder = new CollectionUnitJobBuilder();
		updateBuilderFromInfo(builder, schedOpInfo);

		XpoScheduledOperation ops = null;

		try {
			ops = builder.buildXpoSchedOp(true);

		} catch (IllegalArgumentException e) {
			errmodel.addError(e.getMessage());
		} catch (Exception e) {
			errmodel.addError("Invalid time rule. Please make sure the time rule is valid and try again");
		}

		if (errmodel.getErrorCount() != 0) {
			return null;
		}

		return ops;
	}
	
	/**
	 * Action variant of the report path. Its external flag is forwarded to buildXpoSchedOp, where
	 * the other builders pass true.
	 */
	public static XpoScheduledOperation createScheduledOperation(HttpServletRequest request, String suffix, ErrorModel errmodel, boolean external) {
		XpoScheduledOpInfo schedOpInfo = getScheduledOpInfo(request, suffix, errmodel);
		if ((schedOpInfo == null) || (errmodel.getErrorCount() != 0)) {
			return null;
		}

		List dailyExecutions = schedOpInfo.dailyExecutionInfos;
		boolean isMulti = (dailyExecutions != null) && (dailyExecutions.size() > 1);
		List schedOps = new LinkedList();
		ActionJobBuilder builder = null;
		XpoScheduledOperation ops = null;
		// create Jobs for each execution.
		if (isMulti) {
			for (int i = 0; i < dailyExecutions.size(); i++) {
				builder = new ActionJobBuilder();
				updateBuilderFromInfo(builder, schedOpInfo, i);
				// updateBuilderFromInfo does not copy actionId, so it is read again from the
				// request for each job.
				String actionId = request.getParameter("actionId" + suffix);
				builder.setActionId(actionId);

				try {
					ops = builder.buildXpoSchedOp(external);
					schedOps.add(ops);
				} catch (IllegalArgumentException e) {
					errmodel.addError(e.getMessage());
				} catch (Exception e) {
					errmodel.addError("Invalid time rule. Please make sure the time rule is valid and try again");
				}

				if (errmodel.getErrorCount() != 0) {
					return null;
				}

			}
		} else {
			builder = new ActionJobBuilder();
			updateBuilderFromInfo(builder, schedOpInfo);
			String actionId = request.getParameter("actionId" + suffix);
			builder.setActionId(actionId);

			try {
				ops = builder.buildXpoSchedOp(external);

			} catch (IllegalArgumentException e) {
				errmodel.addError(e.getMessage());
			} catch (Exception e) {
				errmodel.addError("Invalid time rule. Please make sure the time rule is valid and try again");
			}

			if (errmodel.getErrorCount() != 0) {
				return null;
			}

		}
		if (isMulti) {
			ops = new MultiScheduledOperation(schedOps);
		}
		
		return ops;
	}
	
	/**
	 * Unlike createScheduledOperation, this always returns a MultiScheduledOperation, even when
	 * only one job is built.
	 */
	public static XpoScheduledOperation createMultiScheduledOperation(HttpServletRequest request, String suffix, ErrorModel errmodel, boolean external) {
		XpoScheduledOpInfo schedOpInfo = getScheduledOpInfo(request, suffix, errmodel);
		if ((schedOpInfo == null) || (errmodel.getErrorCount() != 0)) {
			return null;
		}

		List dailyExecutions = schedOpInfo.dailyExecutionInfos;
		List schedOps = new LinkedList();
		ActionJobBuilder builder = null;
		XpoScheduledOperation ops = null;
		// A null list comes from the repeat mode of getScheduledOpInfo and yields one pass at
		// position -1. Otherwise one job is made per list entry.
		int count = (dailyExecutions == null) ? 1 : dailyExecutions.size();
		for (int i = 0; i < count; i++) {
			builder = new ActionJobBuilder();
			updateBuilderFromInfo(builder, schedOpInfo, (dailyExecutions == null) ? -1 : i);
			String actionId = request.getParameter("actionId" + suffix);
			builder.setActionId(actionId);

			try {
				ops = builder.buildXpoSchedOp(external);
				schedOps.add(ops);
			} catch (IllegalArgumentException e) {
				errmodel.addError(e.getMessage());
			} catch (Exception e) {
				errmodel.addError("Invalid time rule. Please make sure the time rule is valid and try again");
			}

			if (errmodel.getErrorCount() != 0) {
				return null;
			}

		}
		// The wrapper holds the jobs in list order, which matches the order of the execution
		// entries.
		ops = new MultiScheduledOperation(schedOps);

		return ops;
	}

	// build using creation info.
	public static void updateBuilderFromInfo(JobBuilder builder, XpoScheduledOpInfo info) {
		// Position -1 means the time comes from the info object itself and the id is used
		// unchanged.
		updateBuilderFromInfo(builder, info, -1);
	}

	/**
	 * Copies the collected info into any JobBuilder. A valid position picks one entry of
	 * dailyExecutionInfos for the start time; every other setting is shared by all positions.
	 */
	public static void updateBuilderFromInfo(JobBuilder builder, XpoScheduledOpInfo info, int executionInfoPos) {
		List executionInfos = info.dailyExecutionInfos;
		if (executionInfoPos != -1) {
			// id is a String, so this concatenates: id "12" at position 3 becomes "123".
			builder.setId(info.id + executionInfoPos);
		} else {
			builder.setId(info.id);
		}
		builder.setName(info.name);
		builder.setDescription(info.description);
		builder.setState(info.state);
		// Start and end dates from the form are not used here; every built job gets start "0" and
		// end "".
		builder.setStartDate("0");
		builder.setEndDate("");

		// getScheduledOpInfo always sets trigType to "cron", so info objects it creates take the
		// cron branch.
		if (info.trigType.equals("simple")) {
			builder.setSimple(true);
			builder.setIntervalTime(info.interTime);
			builder.setIntervalTimeUnit(info.intervalTimeUnit);
			builder.setIterationNumber(info.iterNumber);
		} else if (info.trigType.equals("cron")) {
			builder.setCron(true);
			builder.setSimple(false);
			if (info.frequency.equals("dayOWeek")) {
				builder.setDayType("dayw");
				Integer[] darr = new Integer[info.daywarr.length];
				for (int i = 0; i < darr.length; i++) {
					darr[i] = new Integer(info.daywarr[i]);
				}

				builder.setDays(darr);
			} else if (info.frequency.equals("dayOMon")) {
				builder.setDayType("dayt");
				Integer[] darr = new Integer[info.dayInMonarr.length];
				for (int i = 0; i < darr.length; i++) {
					// If The User Selected "All Entries" ignore OtherEntries
					if (info.dayInMonarr[i].equals("all")) {
						builder.setAllDayInMonth(true);
						darr = new Integer[0];
						break;
					}
					darr[i] = new Integer(info.dayInMonarr[i]);
				}

				builder.setDayInMonth(darr);

				Integer[] marr = new Integer[info.montharr.length];
				for (int i = 0; i < marr.length; i++) {
					if (info.montharr[i].equals("all")) {
						builder.setAllMonth(true);
						marr = new Integer[0];
						break;
					}
					marr[i] = new Integer(info.montharr[i]);
				}

				builder.setMonth(marr);
			} else if (info.frequency.equals("daily")) {
				builder.setDayType("dayt");
				builder.setAllDayInMonth(true);
				builder.setAllMonth(true);
			}
			// Falls back to the info's own time when there is no list, no position, or a position
			// past the end of the list.
			if ((executionInfos == null) || (executionInfoPos == -1) || (executionInfoPos >= executionInfos.size())) {
				builder.setHours(info.hours);
				builder.setMinutesTen(info.minutTens);
				builder.setMinuteUnit(info.minutUnit);
				builder.setSecondTen(info.secTen);
				builder.setSecondUnit(info.secUnit);
			} else {
				OpDailyExecutionInfo execInfo = (OpDailyExecutionInfo) executionInfos.get(executionInfoPos);
				// A null entry at a valid position leaves the start-time setters uncalled.
				if (execInfo != null) {
					builder.setHours(execInfo.hours);
					builder.setMinutesTen(execInfo.minutTens);
					builder.setMinuteUnit(execInfo.minutUnit);
					builder.setSecondTen(execInfo.secTen);
					builder.setSecondUnit(execInfo.secUnit);
				}
			}

			// The daily end time and the repeat intervals come from info whichever execution time
			// was chosen.
			builder.setHoursEnd(info.hoursEnd);
			builder.setMinutesTenEnd(info.minutTensEnd);
			builder.setMinuteUnitEnd(info.minutUnitEnd);
			builder.setSecondsInterval(info.secondsInterval);
			builder.setMinutesInterval(info.minutesInterval);
			builder.setHoursInterval(info.hoursInterval);
			builder.setHoursInDay(info.hoursInDay);
			// These flags are tested against the info's top-level minute and hour values, not
			// against the chosen entry.
			if (info.minutTens.equals("0") && info.minutUnit.equals("0") && info.minutesInterval.equals("1"))
				builder.setEveryMinute(true);
			if (info.hours.equals("0") && info.hoursInterval.equals("1"))
				builder.setEveryHour(true);
		}
	}

	/**
	 * Holds everything getScheduledOpInfo reads from one form. Time values are kept as strings,
	 * with minutes and seconds split into tens and units digits as the builder setters expect.
	 */
	static class XpoScheduledOpInfo {
		String name;
		String description;
		String id;
		String actionId;
		String iterNumber;
		String intervalTimeUnit;
		String startDate;
		String endDate;
		String interTime;
		String hours;
		String minutTens;
		String minutUnit;
		/**
		 * Seconds default to zero, for forms that carry no seconds field.
		 */
		String secTen = "0";
		String secUnit = "0";

		// if hoursEnd is specified, the daily repetition runs between the start hour (hours) and hoursEnd.
		String hoursEnd = null;
		String minutTensEnd = null;
		String minutUnitEnd = null;
		String secTenEnd = null;
		String secUnitEnd = null;

		// can be 'daily' or 'dayOWeek' or 'dayOMon'
		String frequency;

		String state;
		/**
		 * "repeat" means the job repeats within a day; other values mean one or more fixed
		 * execution times.
		 */
		String dailyType;
		String trigType;
		String montharr[];
		String daywarr[];
		String dayInMonarr[];
		/**
		 * Explicit start hours for an hour-interval repeat that runs from the start hour to the
		 * end hour; null otherwise.
		 */
		Integer[] hoursInDay;
		String hoursInterval;
		String minutesInterval;
		String secondsInterval;

		/**
		 * Per-execution times of a non-repeating schedule.
		 * When they are not used, the corresponding values
		 * in the info object apply.
		 */
		List dailyExecutionInfos;
	}

	/**
	 * One fixed time of day from the indexed "Once" fields, with minutes and seconds already split
	 * into digits.
	 */
	static class OpDailyExecutionInfo {
		String hours;
		String minutTens;
		String minutUnit;
		String secTen = "0";
		String secUnit = "0";

		public OpDailyExecutionInfo(String hours, String minutTens, String minutUnit, String secTen, String secUnit) {
			this.hours = hours;
			this.minutTens = minutTens;
			this.minutUnit = minutUnit;
			this.secTen = secTen;
			this.secUnit = secUnit;
		}
	}

	/**
	 * Reads and checks the whole form and returns the info even when errors were recorded, so
	 * callers must test errmodel as well as null. The only null result is a missing, empty or
	 * "none" frequency, and that case adds no error.
	 */
	public static XpoScheduledOpInfo getScheduledOpInfo(HttpServletRequest request, String suffix, ErrorModel errmodel) {
		// Time parts default to zero and intervals to "0"; the branches below overwrite only what
		// the form supplies.
		String minutTens = "0";
		String minutUnit = "0";
		String secTen = "0";
		String secUnit = "0";
		String hoursEnd=null;
		String minutesEnd=null;
		String minutTensEnd = null;
		String minutUnitEnd = null;
		String secTenEnd = null;
		String secUnitEnd = null;
		String hoursInterval = "0";
		String minutesInterval = "0";
		String secondsInterval = "0";
		int hs, he;
		
		if (suffix == null) 
			suffix = "";

		String frequency = request.getParameter("frequency" + suffix);
		if ((frequency == null) || (frequency.length() == 0) || frequency.equals("none")) {
			return null;
		}
		
		String name = request.getParameter("Name" + suffix);
		String description = request.getParameter("Description" + suffix);
		// A missing description is stored as empty text.
		if (description == null) {
			description = "";
		}
		String id = request.getParameter("Id" + suffix);
		String actionId = request.getParameter("actionId" + suffix);
		String startDate = request.getParameter("startDate" + suffix);
		String endDate = request.getParameter("endDate" + suffix);
		String intervalTimeUnit = request.getParameter("intervalTimeUnit" + suffix);
		String iterNumber = request.getParameter("iterationNumber" + suffix);
		String interTime = request.getParameter("intervalTime" + suffix);
		String daywarr[] = request.getParameterValues("dayw" + suffix);
		frequency = request.getParameter("frequency" + suffix);
		String dailyType = request.getParameter("dailyType" + suffix);
		String montharr[] = request.getParameterValues("month" + suffix);
		String dayInMonarr[] = request.getParameterValues("DayInMonth" + suffix);
		List executionInfos = null;
		String hours;
		
		// dailyType is dereferenced directly here, so the form must always send it.
		if (dailyType.equals("repeat")) {
			hours = request.getParameter("hours" + suffix);
			
			
			String minutes = request.getParameter("minutes" + suffix);
			if (minutes != null) {
				try {
					int mins = Integer.parseInt(minutes);
					// A minutes value is split into digits: "45" gives tens "4" and unit "5", and
					// "7" gives "0" and "7".
					minutTens = String.valueOf(mins / 10);
					minutUnit = String.valueOf(mins % 10);
				} catch (Exception e) {
					errmodel.addError("Invalid minutes entry");
				}
			}

			String dailyStopStr = request.getParameter("dailyStop" + suffix);

			boolean dailyStop = ((dailyStopStr != null) && dailyStopStr.equals("true"));
			// The end hour is read only when dailyStop is exactly "true". A start hour missing at
			// that point is taken as "0", and the end must be strictly later than the start.
			if (dailyStop) {
				hoursEnd = request.getParameter("hoursEnd" + suffix);
							
				if ((hoursEnd != null) && (hoursEnd.length() > 0)) {
					if(hours==null) hours="0";
					hs = Integer.parseInt(hours);
					he = Integer.parseInt(hoursEnd);

					if (hs >= he) {
						errmodel.addError("Start time should be earlier than end time");
					}
				}

				minutesEnd = request.getParameter("minutesEnd" + suffix);

				// The end minutes are split like the start minutes, and the end seconds are fixed
				// at zero.
				if ((minutesEnd != null) && (minutesEnd.length() > 0)) {
					try {
						int mins = Integer.parseInt(minutesEnd);
						minutTensEnd = String.valueOf(mins / 10);
						minutUnitEnd = String.valueOf(mins % 10);
						secTenEnd = "0";
						secUnitEnd = "0";
					} catch (Exception e) {
						errmodel.addError("Invalid minutes entry");
					}
				}
			}
			
		} else {
			// Fixed-time mode. A parsed count picks indexed fields; no count, or one that fails to
			// parse, leaves -1 and selects the single unindexed time.
			String numOfExecutionsStr = request.getParameter("numOfExecutions" + suffix);
			int numOfExecutions=-1;
			if ((numOfExecutionsStr != null) && (numOfExecutionsStr.length() > 0)) {
				try {
					// After a parse failure the value stays -1, though the clamp below still runs
					// because the text was present.
					numOfExecutions = Integer.parseInt(numOfExecutionsStr);
				} catch (Exception e) {
				}
				// every indexed execution is submitted with its own request parameters
				numOfExecutions = Math.min(numOfExecutions, request.getParameterMap().size());
			}

			// The list is created in fixed-time mode even for the single-time path, so only repeat
			// mode leaves dailyExecutionInfos null.
			executionInfos = new LinkedList();
			// indexed execution times
			if (numOfExecutions >= 0) {

				// indexToRemove is read without the suffix; the entry at that index is skipped, so
				// a row removed on the page is not scheduled.
				String indexToRemoveStr = request.getParameter("indexToRemove");
				int indexToRemove = -1;
				if ((indexToRemoveStr != null) && (indexToRemoveStr.length() > 0)) {
					try {
						indexToRemove = Integer.parseInt(indexToRemoveStr);
					} catch (Exception e) {
					}
				}

				
				hours = "";
				// The bound is inclusive: a count of 2 reads indexes 0, 1 and 2.
				for (int i = 0; i <= numOfExecutions; i++) {
					
					if (indexToRemove != i) {
						hours = request.getParameter("hoursOnce" + i + suffix);
						String minutes = request.getParameter("minutesOnce" + i + suffix);
						if ((minutes != null)) {
							try {
								int mins = Integer.parseInt(minutes);
								minutTens = String.valueOf(mins / 10);
								minutUnit = String.valueOf(mins % 10);
							} catch (Exception e) {
								errmodel.addError("Invalid minutes entry");

							}
						}

						String seconds = request.getParameter("secondsOnce" + i + suffix);
						if ((seconds != null)) {
							try {
								int secs = Integer.parseInt(seconds);
								secTen = String.valueOf(secs / 10);
								secUnit = String.valueOf(secs % 10);
							} catch (Exception e) {
								errmodel.addError("Invalid minutes entry");

							}
						}

						// An entry is kept only when its hour, minutes and seconds are all present
						// and not "-1". Minute and second digits persist from earlier iterations,
						// so after a parse failure the previous values would be used.
						if ((hours != null) && (!hours.equals("-1")) && (minutes != null) && (!minutes.equals("-1")) && (seconds != null) && (!seconds.equals("-1"))) {
							OpDailyExecutionInfo execInfo = new OpDailyExecutionInfo(hours, minutTens, minutUnit, secTen, secUnit);
							executionInfos.add(execInfo);
						}
					}
				}

				// If every index was skipped or incomplete, the schedule has no time and an error
				// is recorded.
				if (executionInfos.size() == 0) {
					errmodel.addError("Invalid execution time");
				}

			} else {
				// handle single execution time.
				hours = request.getParameter("hoursOnce" + suffix);
				// The single time uses the same fields without an index, and the same rule that
				// all three must be present and not "-1".
				String minutes = request.getParameter("minutesOnce" + suffix);
				if ((minutes != null)) {
					try {
						int mins = Integer.parseInt(minutes);
						minutTens = String.valueOf(mins / 10);
						minutUnit = String.valueOf(mins % 10);
					} catch (Exception e) {
						errmodel.addError("Invalid minutes entry");
					}
				}
				String seconds = request.getParameter("secondsOnce" + suffix);
				if ((seconds != null)) {
					try {
						int secs = Integer.parseInt(seconds);
						secTen = String.valueOf(secs / 10);
						secUnit = String.valueOf(secs % 10);
					} catch (Exception e) {
						errmodel.addError("Invalid minutes entry");

					}
				}

				if ((hours == null) || (hours.equals("-1")) || (minutes == null) || (minutes.equals("-1")) || (seconds == null) || (seconds.equals("-1"))) {
					errmodel.addError("Invalid execution time");
				}
			}
		}

		// Every info built here is cron based, so the simple-interval checks below never apply to
		// it.
		String trigType = "cron";
		String state = request.getParameter("trigType" + suffix);

		// The state comes from whether the trigType parameter is present: any non-empty value
		// gives "1", and absence gives "2".
		if ((state == null) || (state.length() == 0)) {
			state = "2";
		} else {
			state = "1";
		}

		String dailyRepeatType = request.getParameter("dailyRepeatType" + suffix);
		String dailyRepeatValue = request.getParameter("dailyRepeatValue" + suffix);
		Integer[] hoursInDay=null;
		// Repeat mode needs a repeat type of hour, minute or second, plus a non-empty repeat
		// value.
		if (dailyType.equals("repeat")) {
			if ((dailyRepeatType != null) && dailyRepeatType.equals("hour")) {
				hoursInterval = dailyRepeatValue;
				if ((hoursInterval != null) && (hoursInterval.length() > 0)) {
					try {
						int hInterval = Integer.parseInt(hoursInterval);
						
						// Without a start and end hour, an hour interval must evenly divide the
						// full 24 hours.
						int hoursToRun = 24;
						
						// Explicit hours are built only for intervals above one and when both ends
						// are given.
						if ((hInterval > 1) && (hours != null) && (hours.length() > 0) && (hoursEnd != null) && (hoursEnd.length() > 0)) {
							
							hs = Integer.parseInt(hours);
							he = Integer.parseInt(hoursEnd);
							
							if (hs < he) {
								hoursToRun = he - hs;
								// For example, start 8, end 20 and interval 4 give 12 hours to
								// run, and the hours 8, 12, 16 and 20, both ends included. With
								// interval 5, 12 % 5 is not zero, so no list is made.
								if ((hInterval <= hoursToRun) && ((hoursToRun % hInterval) == 0)) {
									List hl = new LinkedList();
									
									for (int h = hs; h <= he; h += hInterval) {
										hl.add(new Integer(h));
									}
									hoursInDay = (Integer[]) hl.toArray(new Integer[hl.size()]);
								}
							}
						}
							
						// Zero or negative intervals skip these checks.
						if (hInterval > 0) {
							if (hInterval > 24) {
								errmodel.addError("Hours interval must be less than 24 hours");
							}
							
							else if (hInterval == 24) {
								// A 24-hour interval becomes one run a day at 00:00:00: dailyType
								// is switched to "once" and the hour interval is cleared.
								hours="0";
								hoursInterval="0";
								minutTens="0";
								minutUnit="0";
								secTen="0";
								secUnit="0";
								dailyType="once";								
							} else if ((hoursToRun % hInterval) != 0) {
								errmodel.addError("Hours interval must be a divider of " + hoursToRun);
							}
							
						}		
					} catch (Exception e) {
						errmodel.addError("Hours interval is invalid");
					}

				}

			} else if ((dailyRepeatType != null) && dailyRepeatType.equals("minute")) {
				// Minute repeats set the hour interval to 1, so the minute pattern runs in every
				// hour. A value of 60 becomes "0", and any other value must divide 60: 15 passes,
				// 7 fails.
				hoursInterval = "1";
				minutesInterval = dailyRepeatValue;
				
				if ((minutesInterval != null) && (minutesInterval.length() > 0)) {
					try {						
						int minsInterval = Integer.parseInt(minutesInterval);

						if (minsInterval > 0) {
							if (minsInterval > 60) {
								errmodel.addError("Minutes interval must be less than 60 minutes");
							}
							else if (minsInterval == 60) {
								minutesInterval="0";
							}
								
							else if ((60 % minsInterval) != 0) {
								errmodel.addError("Minutes interval must be a divider of 60");
							}
								
						}		
					} catch (Exception e) {
						errmodel.addError("Minutes interval is invalid");
					}
				}
			} else if ((dailyRepeatType != null) && dailyRepeatType.equals("second")) {
				// Second repeats set the minute and hour intervals to 1, and use the same 60 and
				// divisor rules on seconds.
				minutesInterval = "1";
				hoursInterval = "1";
				secondsInterval = dailyRepeatValue;
				
				if ((secondsInterval != null) && (secondsInterval.length() > 0)) {
					try {						
						int secsInterval = Integer.parseInt(secondsInterval);

						if (secsInterval > 0) {
							if (secsInterval > 60) {
								errmodel.addError("Seconds interval must be less than 60 seconds");
							}
							else if (secsInterval == 60) {
								secondsInterval ="0";
							}
								
							else if ((60 % secsInterval) != 0) {
								errmodel.addError("Seconds interval must be a divider of 60");
							}
								
						}		
					} catch (Exception e) {
						errmodel.addError("Seconds interval is invalid");
					}
				}
			} else {
				// An unknown or missing repeat type is an error; the empty-value check below can
				// add a second message.
				errmodel.addError("No repeat type set");
			}
			 

			if ((dailyRepeatValue == null) || (dailyRepeatValue.length() == 0)) {
				errmodel.addError("No repeat value set");
			}
		}
		
		// These checks run in every mode and only append messages, so a call can report several
		// problems together.
		if ((name == null) || ((name != null) && name.equals(""))) {
			errmodel.addError("No Name was supplied.");
		}

		if ((trigType == null) || ((trigType != null) && trigType.equals(""))) {
			errmodel.addError("Please specify scheduling method");
		}

		// An action id is required here for every caller, including the report, verifier and
		// collection paths.
		if ((actionId == null) || ((actionId != null) && actionId.equals(""))) {
			errmodel.addError("Please create Tasks first.");
		}				

		if ((trigType != null) && trigType.equals("simple")) {
			if ((interTime == null) || ((interTime != null) && interTime.equals(""))) {
				errmodel.addError("Please specify interval period");
			}

			try {
				int i = Integer.parseInt(interTime);
				if (i <= 0) {
					errmodel.addError("Please specify a positive interval period");
				}

			} catch (Exception ie) {
				errmodel.addError("Interval period must be a valid positive number");
			}
		}

		// frequency is non-null at this point because of the early return above; only the day and
		// month selections remain to be checked.
		if ((trigType != null) && trigType.equals("cron")) {
			if ((frequency == null) || ((frequency != null) && frequency.equals(""))) {
				errmodel.addError("Please specify schedule details");
			} else {
				if (frequency.equals("dayOWeek") && ((daywarr == null) || (daywarr.length == 0))) {
					errmodel.addError("Please specify days in week");
				} else if (frequency.equals("dayOMon") && ((dayInMonarr == null) || (dayInMonarr.length == 0) || (montharr == null) || (montharr.length == 0))) {
					errmodel.addError("Please specify months and days");
				}
			}
		}		
		
		// Build Info object
		XpoScheduledOpInfo info = new XpoScheduledOpInfo();
		// The info is filled even when errors were recorded; callers decide whether to use it by
		// checking errmodel.
		info.actionId = actionId;
		info.dailyType = dailyType;
		info.dayInMonarr = dayInMonarr;
		info.daywarr = daywarr;
		info.description = description;
		info.endDate = endDate;
		info.frequency = frequency;
		info.hours = hours;
		info.hoursEnd = hoursEnd;
		info.hoursInterval = hoursInterval;
		info.id = id;
		info.interTime = interTime;
		info.intervalTimeUnit = intervalTimeUnit;
		info.iterNumber = iterNumber;
		info.minutesInterval = minutesInterval;
		info.minutTens = minutTens;
		info.minutTensEnd = minutTensEnd;
		info.minutUnit = minutUnit;
		info.minutUnitEnd = minutUnitEnd;
		info.montharr = montharr;
		info.name = name;
		info.secTen = secTen;
		info.secUnit = secUnit;
		info.secTenEnd = secTenEnd;
		info.secUnitEnd = secUnitEnd;
		info.secondsInterval = secondsInterval;
		
		info.state = state;
		info.startDate = startDate;
		info.trigType = trigType;
		info.dailyExecutionInfos = executionInfos;
		info.hoursInDay = hoursInDay;

		return info;
	}
}
