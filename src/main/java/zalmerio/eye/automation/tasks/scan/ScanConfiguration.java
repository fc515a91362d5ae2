/*
 * Holds the settings of a file scan, such as include and exclude lists for files and directories,
 * subdirectory depth, thread count and log entry point, and maps them to and from a
 * ScanConfiguration XML element. setConfiguration reads the attributes and the optional nested
 * ScanFileFilter and ScanConfApplications elements, handing those to their own classes;
 * getConfiguration writes them back in the same shape. Several defaults come from the
 * application's property settings, read when each instance is created.
 */
package zalmerio.eye.automation.tasks.scan;

import java.io.FileFilter;
import java.io.FilenameFilter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.XMLUtil;

public class ScanConfiguration {
	
	public static final String SCAN_CONFIGURATION_TAG = "ScanConfiguration";
	public static final String ATT_FILES_TO_INCLUDE = "filesToInclude";
	public static final String ATT_FILES_TO_EXCLUDE = "filesToExclude";
	public static final String ATT_DIRECTORIES_TO_INCLUDE = "directoriesToInclude";
	public static final String ATT_DIRECTORIES_TO_EXCLUDE = "directoriesToExclude";
	public static final String ATT_DIRECTORIES_TO_HIDE = "directoriesToHide";
	public static final String ATT_SUBDIRS_SCAN_LEVEL = "subdirsScanLevel";
	public static final String ATT_SCAN_METHOD = "scanMethod";
	public static final String ATT_NAME_PATTERN_LOGIC = "namePatternLogic";
	public static final String TIME_INTERVAL_ATT = "timeInteval";
	public static final String TIME_INTERVAL_UNIT_ATT = "timeIntervalUnit";
	public static final String CONDENSE_LOGS_TREE_ATT = "condenseLogsTree";
	public static final String FILE_SUFFIXES_TO_IGNORE_ATT = "fileSuffixesToIgnore";
	public static final String FILE_PATTERNS_TO_KEEP_ATT =	"filePatternsToKeep";
	public static final String NUMBER_OF_THREADS_ATT = "numberOfThreads";
	public static final String REMOVE_EMPTY_NODES_ATT =	"removeEmptyNodes";
	public static final String LOG_ENTRY_POINT_ATT = "logEntryPoint";
	
	/**
	 * These defaults are instance fields read from the properties each time a ScanConfiguration is
	 * created, with fallbacks 3, true and LAST.
	 */
	public int DEFAULT_NUMBER_OF_THREADS = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.admin.wizards.scanner.defaultNumberOfThreads", 3);
	public boolean DEFAULT_REMOVE_EMPTY_NODES = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.admin.wizards.scanner.removeEmptyNodes", true);
	/**
	 * Must stay above logEntryPoint: field initializers run in textual order, so moving it below
	 * would leave logEntryPoint null.
	 */
	public String DEFAULT_LOG_ENTRY_POINT = Configuration.getInstance().getPropertiesManager().getProperty("zalmerio.eye.admin.wizards.scanner.logEntryPoint", "LAST");
	
	protected String host = null;
	protected FilenameFilter fileNameFilter = null;
	protected FileFilter fileFilter = null;
	/**
	 * The empty-string starting values apply only until setConfiguration, which passes null as the
	 * fallback for these attributes.
	 */
	protected String filesToInclude="";
	protected String filesToExclude = "";
	protected String directoriesToInclude = "";
	protected String directoriesToExclude = "";
	protected String directoriesToHide = "";
	/**
	 * Default depth of 1000 levels, matching the fallback used when reading the subdirsScanLevel
	 * attribute.
	 */
	protected int subdirsScanLevel = 1000;
	protected boolean useFilter = false;
	protected boolean useRegexForInclude = false;
	protected boolean useRegexForExclude = false;
	protected String appName = "";
	protected int scanMethod = 0;
	/**
	 * Read from the same property as in setConfiguration, with 1 as fallback in both places.
	 */
	protected int namePatternLogic = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.admin.wizards.common.scanner.namePatternLogicDefault", 1);
	protected boolean condenseTree = false;
	
	protected ScanFileFilter scanFileFilter = null;
	protected ScanConfApplications scanConfApplications = null;
	protected String fileSuffixesToIgnore = null;
	protected String filePatternsToKeep = null;
	/**
	 * -1 until setConfiguration replaces it with the attribute or DEFAULT_NUMBER_OF_THREADS.
	 */
	protected int numberOfThreadsToUse = -1;
	/**
	 * False here, unlike DEFAULT_REMOVE_EMPTY_NODES, until setConfiguration applies that default.
	 */
	protected boolean removeEmptyNodes = false;
	protected String logEntryPoint = DEFAULT_LOG_ENTRY_POINT;
	
	
	
	/**
	 * Reads every scan setting from elem's attributes, each with a fallback. Nested filter and
	 * application settings are applied only when their child elements exist, so without them any
	 * earlier scanFileFilter or scanConfApplications is kept.
	 */
	public void setConfiguration(Element elem) {
		
		setFilesToInclude(XMLUtil.getAttribute(elem,ATT_FILES_TO_INCLUDE,null));
		setFilesToExclude(XMLUtil.getAttribute(elem,ATT_FILES_TO_EXCLUDE,null));
		
		setDirectoriesToInclude(XMLUtil.getAttribute(elem,ATT_DIRECTORIES_TO_INCLUDE,null));
		setDirectoriesToExclude(XMLUtil.getAttribute(elem,ATT_DIRECTORIES_TO_EXCLUDE,null));

		setDirectoriesToHide(XMLUtil.getAttribute(elem,ATT_DIRECTORIES_TO_HIDE,null));
		
		// Numeric and boolean attributes fall back to fixed or property-based defaults rather than
		// null.
		setSubdirsScanLevel(XMLUtil.getAttribute(elem,ATT_SUBDIRS_SCAN_LEVEL,1000));
		
		setScanMethod(XMLUtil.getAttribute(elem,ATT_SCAN_METHOD,0));
		// The property is read again here, so a property change since construction is picked up on
		// each load.
		setNamePatternLogic(XMLUtil.getAttribute(elem,ATT_NAME_PATTERN_LOGIC, Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.admin.wizards.common.scanner.namePatternLogicDefault", 1)));

		setCondenseTree(XMLUtil.getAttribute(elem,CONDENSE_LOGS_TREE_ATT,false));
		setFileSuffixesToIgnore(XMLUtil.getAttribute(elem,FILE_SUFFIXES_TO_IGNORE_ATT,null));
		setFilePatternsToKeep(XMLUtil.getAttribute(elem,FILE_PATTERNS_TO_KEEP_ATT,null));
		
		setNumberOfThreadsToUse(XMLUtil.getAttribute(elem,NUMBER_OF_THREADS_ATT,DEFAULT_NUMBER_OF_THREADS));
		setRemoveEmptyNodes(XMLUtil.getAttribute(elem,REMOVE_EMPTY_NODES_ATT,DEFAULT_REMOVE_EMPTY_NODES));
		
		setLogEntryPoint(XMLUtil.getAttribute(elem,LOG_ENTRY_POINT_ATT,DEFAULT_LOG_ENTRY_POINT));
		
		// Only the first ScanFileFilter child is used.
		Element e = XMLUtil.getFirstElementByTagName(elem,"ScanFileFilter");
		if (e != null) {
			ScanFileFilter scanFileFilter = new ScanFileFilter();
			scanFileFilter.setConfiguration(e);
			
			setScanFileFilter(scanFileFilter);
		}
		
		
		// Likewise only the first ScanConfApplications child is used, and it parses its own
		// attributes.
		e = XMLUtil.getFirstElementByTagName(elem,ScanConfApplications.SCAN_CONF_APPLICATIONS_TAG);
		if (e != null) {
			ScanConfApplications scanConfApplications = new ScanConfApplications();
			scanConfApplications.setConfiguration(e);
			
			setScanConfApplications(scanConfApplications);
		}
		
		

	}


	/**
	 * Builds an element in the shape setConfiguration reads: string settings only when non-null,
	 * numbers and booleans always as their String.valueOf text, followed by the nested filter and
	 * applications elements when present.
	 */
	public Element getConfiguration(Document doc) {

        Element elem = doc.createElement(SCAN_CONFIGURATION_TAG);

        if (getFilesToInclude() != null) 
        	elem.setAttribute(ATT_FILES_TO_INCLUDE, getFilesToInclude());
  
        if (getFilesToExclude() != null) 
        	elem.setAttribute(ATT_FILES_TO_EXCLUDE, getFilesToExclude());        

        if (getDirectoriesToInclude() != null)
        	elem.setAttribute(ATT_DIRECTORIES_TO_INCLUDE, getDirectoriesToInclude());

        if (getDirectoriesToExclude() != null)
        	elem.setAttribute(ATT_DIRECTORIES_TO_EXCLUDE, getDirectoriesToExclude());

        if (getDirectoriesToHide() != null)
        	elem.setAttribute(ATT_DIRECTORIES_TO_HIDE, getDirectoriesToHide());
          
        // For example, a depth of 1000 and scan method 0 are written as the attributes
        // subdirsScanLevel="1000" and scanMethod="0".
        elem.setAttribute(ATT_SUBDIRS_SCAN_LEVEL, String.valueOf(getSubdirsScanLevel()));        
        elem.setAttribute(ATT_SCAN_METHOD, String.valueOf(getScanMethod()));
        elem.setAttribute(ATT_NAME_PATTERN_LOGIC, String.valueOf(getNamePatternLogic()));
        
        elem.setAttribute(CONDENSE_LOGS_TREE_ATT, String.valueOf(isCondenseTree()));

        if (getFileSuffixesToIgnore() != null)
        	elem.setAttribute(FILE_SUFFIXES_TO_IGNORE_ATT, getFileSuffixesToIgnore());
        
        if (getFilePatternsToKeep() != null)
        	elem.setAttribute(FILE_PATTERNS_TO_KEEP_ATT, getFilePatternsToKeep());

        elem.setAttribute(NUMBER_OF_THREADS_ATT, String.valueOf(getNumberOfThreadsToUse()));
        elem.setAttribute(REMOVE_EMPTY_NODES_ATT, String.valueOf(isRemoveEmptyNodes()));
      
        if (getLogEntryPoint() != null)
        	elem.setAttribute(LOG_ENTRY_POINT_ATT, getLogEntryPoint());
        
        // Children are appended in a fixed order, filter first, and a child is skipped when its
        // builder returns null.
        Element e = null;
        if (scanFileFilter != null) {

        	e = scanFileFilter.getConfiguration(doc);
        	if (e != null)
        		elem.appendChild(e);
        }

        
        if (scanConfApplications != null) {

        	e = scanConfApplications.getConfiguration(doc);
        	if (e != null)
        		elem.appendChild(e);
        }
        
        return elem;

	}
	
	
	/**
	 * Delegates to the scan file filter; returns null when no ScanFileFilter element was
	 * configured or set.
	 */
	public FileFilterConfiguration getFileFilterConfiguration() {

		if (scanFileFilter != null) {

			return scanFileFilter.createFileFilterConfiguration();
		}
		
		return null;

	}
	
	// maps a time unit length in ms to a date filter time level: 0 day, 1 minute, 2 hour, 3 week, 4 month
	protected int getDateFilterTimeType(String timeUnit) {

		// The unit description is turned into a length in milliseconds; a result of -1 is passed
		// straight through.
		long timeUnitMs = DateUtil.getTimeUnitByDesc(timeUnit);

		if(timeUnitMs==-1)
			return -1;

		// Exact lengths are compared, where 86400000 is 24 hours and 2592000000 is 30 days, so a
		// unit of any other length, such as 31 days, yields -1.
		if(timeUnitMs == 86400000L)
			return 0;

		if(timeUnitMs == 60000L)
			return 1;

		if(timeUnitMs == 3600000L)
			return 2;

		if(timeUnitMs == 604800000L)
			return 3;

		if(timeUnitMs == 2592000000L)
			return 4;

		return -1;
	}
	
	
	
	/**
	 * host is not read or written by setConfiguration or getConfiguration, so it must be set
	 * directly.
	 */
	public String getHost() {
		return host;
	}
	
	
	public void setHost(String host) {
		this.host = host;
	}
	
	
	/**
	 * fileNameFilter, fileFilter, useFilter, the regex flags and appName are likewise set only
	 * through their setters, never from the XML element.
	 */
	public FilenameFilter getFileNameFilter() {
		return fileNameFilter;
	}


	public void setFileNameFilter(FilenameFilter fileNameFilter) {
		this.fileNameFilter = fileNameFilter;
	}


	public FileFilter getFileFilter() {
		return fileFilter;
	}


	public void setFileFilter(FileFilter fileFilter) {
		this.fileFilter = fileFilter;
	}


	public String getFilesToInclude() {
		return filesToInclude;
	}


	public void setFilesToInclude(String filesToInclude) {
		this.filesToInclude = filesToInclude;
	}


	public String getFilesToExclude() {
		return filesToExclude;
	}


	public void setFilesToExclude(String filesToExclude) {
		this.filesToExclude = filesToExclude;
	}


	public String getDirectoriesToInclude() {
		return directoriesToInclude;
	}


	public void setDirectoriesToInclude(String directoriesToInclude) {
		this.directoriesToInclude = directoriesToInclude;
	}


	public String getDirectoriesToExclude() {
		return directoriesToExclude;
	}


	public void setDirectoriesToExclude(String directoriesToExclude) {
		this.directoriesToExclude = directoriesToExclude;
	}


	public String getDirectoriesToHide() {
		return directoriesToHide;
	}


	public void setDirectoriesToHide(String directoriesToHide) {
		this.directoriesToHide = directoriesToHide;
	}


	/**
	 * Written to XML unconditionally as a number, so a value set here always appears in the saved
	 * element.
	 */
	public int getSubdirsScanLevel() {
		return subdirsScanLevel;
	}


	public void setSubdirsScanLevel(int subdirsScanLevel) {
		this.subdirsScanLevel = subdirsScanLevel;
	}


	public boolean isUseFilter() {
		return useFilter;
	}


	public void setUseFilter(boolean useFilter) {
		this.useFilter = useFilter;
	}


	public boolean isUseRegexForInclude() {
		return useRegexForInclude;
	}


	public void setUseRegexForInclude(boolean useRegexForInclude) {
		this.useRegexForInclude = useRegexForInclude;
	}


	public boolean isUseRegexForExclude() {
		return useRegexForExclude;
	}


	public void setUseRegexForExclude(boolean useRegexForExclude) {
		this.useRegexForExclude = useRegexForExclude;
	}


	public String getAppName() {
		return appName;
	}


	public void setAppName(String appName) {
		this.appName = appName;
	}


	/**
	 * Stored as a plain int with no range check; the value is saved and loaded as given.
	 */
	public int getScanMethod() {
		return scanMethod;
	}


	public void setScanMethod(int scanMethod) {
		this.scanMethod = scanMethod;
	}


	public int getNamePatternLogic() {
		return namePatternLogic;
	}


	public void setNamePatternLogic(int namePatternLogic) {
		this.namePatternLogic = namePatternLogic;
	}


	/**
	 * Saved under the condenseLogsTree attribute name.
	 */
	public boolean isCondenseTree() {
		return condenseTree;
	}


	public void setCondenseTree(boolean condenseTree) {
		this.condenseTree = condenseTree;
	}


	/**
	 * May be null; getFileFilterConfiguration and getConfiguration both handle the null case.
	 */
	public ScanFileFilter getScanFileFilter() {
		return scanFileFilter;
	}


	public void setScanFileFilter(ScanFileFilter scanFileFilter) {
		this.scanFileFilter = scanFileFilter;
	}
	
	public ScanConfApplications getScanConfApplications() {
		return scanConfApplications;
	}
	
	/**
	 * Replacing this changes which application and group patterns are saved with the
	 * configuration.
	 */
	public void setScanConfApplications(ScanConfApplications scanConfApplications) {
		this.scanConfApplications = scanConfApplications;
	}


	public String getFileSuffixesToIgnore() {
		return fileSuffixesToIgnore;
	}


	public void setFileSuffixesToIgnore(String fileSuffixesToIgnore) {
		this.fileSuffixesToIgnore = fileSuffixesToIgnore;
	}


	public String getFilePatternsToKeep() {
		return filePatternsToKeep;
	}


	public void setFilePatternsToKeep(String filePatternsToKeep) {
		this.filePatternsToKeep = filePatternsToKeep;
	}


	/**
	 * Returns -1 on a fresh instance until setConfiguration or the setter provides a count.
	 */
	public int getNumberOfThreadsToUse() {
		return numberOfThreadsToUse;
	}


	public void setNumberOfThreadsToUse(int numberOfThreadsToUse) {
		this.numberOfThreadsToUse = numberOfThreadsToUse;
	}


	public boolean isRemoveEmptyNodes() {
		return removeEmptyNodes;
	}


	public void setRemoveEmptyNodes(boolean removeEmptyNodes) {
		this.removeEmptyNodes = removeEmptyNodes;
	}


	/**
	 * Starts at DEFAULT_LOG_ENTRY_POINT; if set to null, it is left out of the saved element.
	 */
	public String getLogEntryPoint() {
		return logEntryPoint;
	}


	public void setLogEntryPoint(String logEntryPoint) {
		this.logEntryPoint = logEntryPoint;
	}
	

}
