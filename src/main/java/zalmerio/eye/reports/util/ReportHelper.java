/*
 * Helpers for running reports. They load a log browsing manager from the XML file named by a
 * report's log id, point its file-based data source at another root directory, and build a runtime
 * query. The query carries an optional date-range filter and, if asked, a bucket step size.
 * getSteps splits a time range into about twelve slots and rounds the slot length up to the next
 * entry of a fixed ascending table of durations. getStepsName gives a unit name for six exact step
 * values.
 */
package zalmerio.eye.reports.util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.xml.XMLElementDataSource;
import zalmerio.eye.reports.DataReport;
import zalmerio.eye.reports.ReportRuntimeQuery;
import zalmerio.eye.util.DateUtil;

public class ReportHelper {
	protected static final long MIN = 1000L * 60L;
	protected static final long HOUR = 1000L * 60L * 60L;
	protected static final long DAY = 1000L * 60L * 60L * 24L;
	protected static final long WEEK = 1000L * 60L * 60L * 24L * 7;
	/**
	 * MONTH and YEAR are fixed lengths of 30 and 365 days, so getStepsName matches only those
	 * exact millisecond counts.
	 */
	protected static final long MONTH = 1000L * 60L * 60L * 24L * 30;
	protected static final long YEAR = 1000L * 60L * 60L * 24L * 365L;

	protected static final int NUMBER_OF_SLOTS = 12;
	
	/**
	 * Must stay in ascending order, because getSteps returns the first entry that is not smaller
	 * than the computed slot length.
	 */
	static long [] slotsArray = {
		1000L * 60L * 5L,					// 5 minutes
		1000L * 60L * 10L,					// 10 minutes
		1000L * 60L * 15L,					// 15 minutes
		1000L * 60L * 20L,					// 20 minutes
		1000L * 60L * 30L,					// 30 minutes
		1000L * 60L * 60L,					// 1 hour
		1000L * 60L * 60L * 2,				// 2 hours
		1000L * 60L * 60L * 3,				// 3 hours
		1000L * 60L * 60L * 4,				// 4 hours
		1000L * 60L * 60L * 6,				// 6 hours
		1000L * 60L * 60L * 8,				// 8 hours
		1000L * 60L * 60L * 12,				// 12 hours
		1000L * 60L * 60L * 24,				// 1 day
		1000L * 60L * 60L * 24 * 2,			// 2 days
		1000L * 60L * 60L * 24 * 3,			// 3 days
		1000L * 60L * 60L * 24 * 5,			// 5 days
		1000L * 60L * 60L * 24 * 7,			// 1 week
		1000L * 60L * 60L * 24 * 7 * 2,		// 2 weeks
		1000L * 60L * 60L * 24 * 30,		// 1 month
		1000L * 60L * 60L * 24 * 60,		// 2 month
		1000L * 60L * 60L * 24 * 90,		// 3 month
		1000L * 60L * 60L * 24 * 180,		// 6 month
		1000L * 60L * 60L * 24 * 365,		// 1 year
	};
	
	/**
	 * Reads the file "<logId>.xml" under baseDir and makes the report's filter id the active
	 * filter.
	 */
	public static LogBrowsingManager createLbm(DataReport dataReport, File baseDir) throws Exception {
		SiteManagment mgr = SiteManagment.getInstance();
		LogBrowsingManager lbm = mgr.getLogBrowserFromFile(new File(baseDir, dataReport.getLogId() + ".xml"));
		lbm.getFilterManager().setActiveFilterId(dataReport.getFilterId());
		
		return lbm;
	}
	
	/**
	 * Finds the multi-file source either directly or inside an XML element source; with any other
	 * source type, nothing is changed.
	 */
	public static void updateLogBrowsingManagerRoot(LogBrowsingManager lbm, File rootDir) throws Exception {
		LinearDataSource lds = lbm.getDefaultLinearDataBuilder().getLinearDataSource();
		
		MultiFilesDataSource ds = null;
		
		if (lds instanceof MultiFilesDataSource) {
			ds = (MultiFilesDataSource) lds;
		} else if (lds instanceof XMLElementDataSource) {
			ds = ((XMLElementDataSource) lds).getDataSource();
		}
		
		if (ds == null) {
			return;
		}
		
		ds.setRootDirectory(rootDir);
	}

	public static ReportRuntimeQuery createReportRuntimeQuery(
		long startTime, long endTime,
		boolean updateSteps) {
		
		FilterCollection col = null;
		// A date filter is built only when either bound is positive; with 0 and 5000, the minimum
		// is the epoch and the maximum is 5000 ms. Otherwise the query's filter collection is
		// null.
		if (startTime > 0 || endTime > 0) {
			col = new FilterCollection();
			col.setId("timeFilterFc");
			col.setName("Date Filter");
			
			DateFilter dateFilter = new DateFilter();
			dateFilter.setMinDate(new Date(startTime));
			dateFilter.setMaxDate(new Date(endTime));

			col.addFilter(dateFilter);
		}

		ReportRuntimeQuery query = new ReportRuntimeQuery();
		query.setFc(col);
		
		if (updateSteps) {
			long steps = getSteps(startTime, endTime);
			query.setSteps(steps);
		}
		
		return query;
	}
	
	public static long getSteps(long startTime, long endTime) {
		return getSteps(startTime, endTime, -1, -1);
	}
	
	/**
	 * minStep and maxStep have no effect here. For a 30-day range, 2592000000 / 12 = 216000000 ms
	 * (60 hours); the first table entry at least that large is 3 days. Ranges above about 12 years
	 * are capped at 1 year, and a negative range gives 5 minutes.
	 */
	public static long getSteps(long startTime, long endTime,
		long minStep, long maxStep) {
		
		// Both bounds must be -1 to get -1; a single -1 is used as a plain time value.
		if (startTime == -1 && endTime == -1) {
			return -1;
		}
		
		long calStep = 0;
		
		long diff = (endTime - startTime);
		
		calStep = diff / NUMBER_OF_SLOTS;

		for (int i=0; i<slotsArray.length; i++) {
			if (calStep <= slotsArray[i]) {
				return slotsArray[i];
			}
		}
		
		return slotsArray[slotsArray.length - 1];
	}
	
	/**
	 * Picks a step from range thresholds, then clamps it to minStep and maxStep where they are not
	 * -1. For example, a 2-day range gives 1 DAY, and a minStep of one week raises that to WEEK.
	 */
	public static long getSteps0(long startTime, long endTime,
		long minStep, long maxStep) {
		
		if (startTime == -1 && endTime == -1) {
			return -1;
		}
		
		long calStep = 0;
		
		long diff = (endTime - startTime);
		if (diff <= 1 * HOUR) {
			calStep = 5 * MIN;
		} else if (diff <= 1 * DAY) {
			calStep = 1 * HOUR;
		} else if (diff <= 70 * DAY) {
			calStep = 1 * DAY;
		} else if (diff <= 365 * DAY) {
			calStep = 1 * WEEK;
		} else if (diff <= 1825 * DAY) {
			calStep = 1 * MONTH;
		} else {
			calStep = 1 * YEAR;
		}
		
		if (minStep != -1) {
			calStep = Math.max(minStep, calStep);
		}
		if (maxStep != -1) {
			calStep = Math.min(maxStep, calStep);
		}
		
		return calStep;
	}

	/**
	 * Returns null for any other value, so most table steps from getSteps, such as 3 days, have no
	 * name.
	 */
	public static String getStepsName(long calStep) {
		if (calStep == 5 * MIN) {
			return "minutes";
		}
		if (calStep == 1 * HOUR) {
			return "hours";
		}
		if (calStep == 1 * DAY) {
			return "days";
		}
		if (calStep == 1 * WEEK) {
			return "weeks";
		}
		if (calStep == 1 * MONTH) {
			return "months";
		}
		if (calStep == 1 * YEAR) {
			return "years";
		}
		
		return null;
	}
	
	public static void main(String [] args) throws Exception {
		SimpleDateFormat sdf =
			new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		// Covers a 30-day span, which the slot rule above turns into a 3-day step.
		Date start = sdf.parse("15/06/2009 00:00:00");
		Date end = sdf.parse("15/07/2009 00:00:00");
		
		long step = getSteps(start.getTime(), end.getTime());
		System.out.println("step = " + step + ", " + DateUtil.formatTime(step));
	}
}
