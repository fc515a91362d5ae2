/*
 * Reads a time window and a file-count limit from XML attributes, writes them back, and turns them
 * into a FileFilterConfiguration for scanning. A value of -1 or a null unit means unset.
 * createFileFilterConfiguration builds a DateFilter only when the unit's length in milliseconds
 * maps to a known date filter time type. It builds a configuration only when a date filter or a
 * positive file limit results.
 */
package zalmerio.eye.automation.tasks.scan;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.XMLUtil;

public class ScanFileFilter {
	public final static String SCAN_FILE_FILTER_TAG = "ScanFileFilter";
	
	public final static String TIME_INTERVAL_ATT = "timeInteval";
	public final static String TIME_INTERVAL_UNIT_ATT = "timeIntervalUnit";
	public final static String MAX_NUMBER_OF_FILES_ATT = "maxNumberOfFiles";

	/**
	 * The -1 values match the defaults used in setConfiguration, so unset fields read back as
	 * unset.
	 */
	protected int timeInterval = -1;
	protected String timeIntervalUnit = null;
	protected int maxNumberOfFiles = -1;
	
	public void setConfiguration(Element elem){
		setTimeInterval(XMLUtil.getAttribute(elem, TIME_INTERVAL_ATT, -1));
		setTimeIntervalUnit(XMLUtil.getAttribute(elem, TIME_INTERVAL_UNIT_ATT, null));
		setMaxNumberOfFiles(XMLUtil.getAttribute(elem, MAX_NUMBER_OF_FILES_ATT, -1));
		
		
	}
	
	public Element getConfiguration(Document doc){
		
		// Written when both interval and unit are set, or when a positive file limit is set.
		// The file limit goes along with them and can be -1.
		if ((timeInterval > 0 && timeIntervalUnit != null) || maxNumberOfFiles > 0){
			Element e = doc.createElement(SCAN_FILE_FILTER_TAG);
			e.setAttribute(TIME_INTERVAL_ATT, String.valueOf(timeInterval));
			if (timeIntervalUnit != null)
				e.setAttribute(TIME_INTERVAL_UNIT_ATT, timeIntervalUnit);
			e.setAttribute(MAX_NUMBER_OF_FILES_ATT, String.valueOf(maxNumberOfFiles));
			return e;
		}
		return null;
	}
	
	/**
	 * Returns null when neither a date filter nor a positive file limit applies.
	 */
	public FileFilterConfiguration createFileFilterConfiguration(){
		FileFilterConfiguration fileFilterConfiguration = null;
		
		DateFilter df = null;
		if (timeInterval > 0 && timeIntervalUnit != null){
			long timeUnit = DateUtil.getTimeUnitByDesc(timeIntervalUnit);
			// A unit whose length is not positive is ignored here, leaving df null so that only
			// the file limit can produce a configuration.
			if (timeUnit > 0){
				df = new DateFilter();
				
				df.setTimeOpType(1);
				int timeType = getDateFilterTimeType(timeIntervalUnit);
				// This returns null for the whole configuration, even when a positive file limit
				// is set.
				if (timeType == -1)
					return null;
				df.setTimeType(timeType);
				df.setTimeGap(timeInterval);
				
				// Called only after the time type and gap are set, so the minimum time is derived
				// from both.
				df.updateMinTime();
				
			}
		}
		
		// For example, interval 0 with maxNumberOfFiles 10 gives a configuration with a null date
		// filter and a limit of 10.
		if (df != null || maxNumberOfFiles > 0){
			fileFilterConfiguration = new FileFilterConfiguration();
			fileFilterConfiguration.setDateFilter(df);
			// The limit can be -1 here when only the date filter applies.
			fileFilterConfiguration.setFilesLimit(maxNumberOfFiles);
		}
		
		return fileFilterConfiguration;
	}
	
	// maps the unit's length in milliseconds to the date filter time type (day, minute, hour, week, month)
	protected int getDateFilterTimeType(String timeUnit){
		long timeUnitMs = DateUtil.getTimeUnitByDesc(timeUnit);
		// An unrecognised unit description gives -1, which the caller treats as failure.
		if (timeUnitMs == -1)
			return -1;
		
		// For example, a unit of 3600000 ms (one hour) yields type 2, and a unit of 86400000 ms
		// (one day) yields type 0.
		if (timeUnitMs == 86400000L)
			return 0;
		else if (timeUnitMs == 60000L)
			return 1;
		else if (timeUnitMs == 3600000L)
			return 2;
		else if (timeUnitMs == 604800000L)
			return 3;
		else if (timeUnitMs == 2592000000L)
			return 4;
		
		// Any other length, such as a year, has no date filter type.
		return -1;
	}

	public int getTimeInterval() {
		return timeInterval;
	}

	public void setTimeInterval(int timeInterval) {
		this.timeInterval = timeInterval;
	}

	public String getTimeIntervalUnit() {
		return timeIntervalUnit;
	}

	public void setTimeIntervalUnit(String timeIntervalUnit) {
		this.timeIntervalUnit = timeIntervalUnit;
	}

	public int getMaxNumberOfFiles() {
		return maxNumberOfFiles;
	}

	public void setMaxNumberOfFiles(int maxNumberOfFiles) {
		this.maxNumberOfFiles = maxNumberOfFiles;
	}
	
	
}
