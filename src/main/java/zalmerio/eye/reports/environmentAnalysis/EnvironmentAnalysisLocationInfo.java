/*
 * Holds the settings of one scanned location in three forms: the fields, an XML element written by
 * getConfiguration and read by setConfiguration, and a Properties set applied by
 * updateFromProperties. XML attributes and property keys share the same names. The defaults in
 * setConfiguration match the field initialisers, so a missing attribute gives the same value as a
 * new object. Only accountId and dir are left null by default, and getConfiguration omits their
 * attributes then, which reads back as null again.
 */
package zalmerio.eye.reports.environmentAnalysis;

import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * One location an environment analysis scans: the directory (local, a share or on a remote host
 * through an account), the file name patterns to include and exclude, how deep to scan and
 * whether logs without dates are kept.
 */
public class EnvironmentAnalysisLocationInfo
{
	public static final String LOCATION_INFO_TAG = "EnvironmentAnalysisLocationInfo";
	public static final String ID_ATT = "id";
	public static final String LOCATION_TYPE_ATT = "locationType";
	public static final String ACCOUNT_ID_ATT = "accountId";
	public static final String DIR_ATT = "dir";
	public static final String FILES_TO_INCLUDE_ATT = "filesToInclude";
	public static final String FILES_TO_EXCLUDE_ATT = "filesToExclude";
	public static final String SUBDIRS_SCAN_LEVEL_ATT = "subdirsScanLevel";
	public static final String FILE_MODIFICATION_FILTER_TYPE_ATT = "fileModificationFilterType";
	public static final String INCLUDE_DATELESS_LOGS_ATT = "includeDatelessLogs";

	protected String id = "";
	protected String locationType = "";
	protected String accountId = null;
	protected String dir = null;
	protected String filesToInclude = "";
	protected String filesToExclude = "";
	/**
	 * -1 is the default both here and when the attribute is missing. What each level means is
	 * decided by the code that does the scanning.
	 */
	protected int subdirsScanLevel = -1;
	protected int fileModificationFilterType = 0;
	protected boolean includeDatelessLogs = false;

	public void setConfiguration(Element elem)
	{
		if (elem == null)
			return;
		setId(XMLUtil.getAttribute(elem, ID_ATT, ""));
		setLocationType(XMLUtil.getAttribute(elem, LOCATION_TYPE_ATT, ""));
		setAccountId(XMLUtil.getAttribute(elem, ACCOUNT_ID_ATT, null));
		setDir(XMLUtil.getAttribute(elem, DIR_ATT, null));
		setFilesToInclude(XMLUtil.getAttribute(elem, FILES_TO_INCLUDE_ATT, ""));
		setFilesToExclude(XMLUtil.getAttribute(elem, FILES_TO_EXCLUDE_ATT, ""));
		setSubdirsScanLevel(XMLUtil.getAttribute(elem, SUBDIRS_SCAN_LEVEL_ATT, -1));
		setFileModificationFilterType(XMLUtil.getAttribute(elem, FILE_MODIFICATION_FILTER_TYPE_ATT, 0));
		setIncludeDatelessLogs(XMLUtil.getAttribute(elem, INCLUDE_DATELESS_LOGS_ATT, false));
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(LOCATION_INFO_TAG);
		elem.setAttribute(ID_ATT, getId());
		elem.setAttribute(LOCATION_TYPE_ATT, getLocationType());
		// accountId and dir are left out when null instead of being written as text, which keeps
		// null apart from an empty string across a save and reload.
		if (getAccountId() != null)
			elem.setAttribute(ACCOUNT_ID_ATT, getAccountId());
		if (getDir() != null)
			elem.setAttribute(DIR_ATT, getDir());
		elem.setAttribute(FILES_TO_INCLUDE_ATT, getFilesToInclude());
		elem.setAttribute(FILES_TO_EXCLUDE_ATT, getFilesToExclude());
		// The numbers and the flag are written as decimal text and "true"/"false", the forms that
		// setConfiguration and updateFromProperties parse back.
		elem.setAttribute(SUBDIRS_SCAN_LEVEL_ATT, String.valueOf(getSubdirsScanLevel()));
		elem.setAttribute(FILE_MODIFICATION_FILTER_TYPE_ATT, String.valueOf(getFileModificationFilterType()));
		elem.setAttribute(INCLUDE_DATELESS_LOGS_ATT, String.valueOf(isIncludeDatelessLogs()));
		return elem;
	}

	/**
	 * Takes the keys present (the attribute names above); the others keep their values.
	 */
	public void updateFromProperties(Properties prop)
	{
		if (prop == null)
			return;
		// Each getProperty falls back to the current value. A key that is present with an empty
		// string does overwrite the field, for example clearing filesToInclude.
		setId(prop.getProperty(ID_ATT, getId()));
		setLocationType(prop.getProperty(LOCATION_TYPE_ATT, getLocationType()));
		setAccountId(prop.getProperty(ACCOUNT_ID_ATT, getAccountId()));
		setDir(prop.getProperty(DIR_ATT, getDir()));
		setFilesToInclude(prop.getProperty(FILES_TO_INCLUDE_ATT, getFilesToInclude()));
		setFilesToExclude(prop.getProperty(FILES_TO_EXCLUDE_ATT, getFilesToExclude()));
		// Integer.parseInt throws NumberFormatException on a present but non-numeric value.
		// Because the fields are set in order, the ones above have already changed when it throws.
		setSubdirsScanLevel(Integer.parseInt(prop.getProperty(SUBDIRS_SCAN_LEVEL_ATT, String.valueOf(getSubdirsScanLevel()))));
		setFileModificationFilterType(Integer.parseInt(prop.getProperty(FILE_MODIFICATION_FILTER_TYPE_ATT, String.valueOf(getFileModificationFilterType()))));
		// Boolean.valueOf gives true only for "true" in any letter case. Any other present value,
		// such as "yes", sets the flag to false.
		setIncludeDatelessLogs(Boolean.valueOf(prop.getProperty(INCLUDE_DATELESS_LOGS_ATT, String.valueOf(isIncludeDatelessLogs()))).booleanValue());
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getLocationType()
	{
		return locationType;
	}

	public void setLocationType(String locationType)
	{
		this.locationType = locationType;
	}

	public String getAccountId()
	{
		return accountId;
	}

	public void setAccountId(String accountId)
	{
		this.accountId = accountId;
	}

	public String getDir()
	{
		return dir;
	}

	public void setDir(String dir)
	{
		this.dir = dir;
	}

	public String getFilesToInclude()
	{
		return filesToInclude;
	}

	public void setFilesToInclude(String filesToInclude)
	{
		this.filesToInclude = filesToInclude;
	}

	public String getFilesToExclude()
	{
		return filesToExclude;
	}

	public void setFilesToExclude(String filesToExclude)
	{
		this.filesToExclude = filesToExclude;
	}

	public int getSubdirsScanLevel()
	{
		return subdirsScanLevel;
	}

	public void setSubdirsScanLevel(int subdirsScanLevel)
	{
		this.subdirsScanLevel = subdirsScanLevel;
	}

	public int getFileModificationFilterType()
	{
		return fileModificationFilterType;
	}

	public void setFileModificationFilterType(int fileModificationFilterType)
	{
		this.fileModificationFilterType = fileModificationFilterType;
	}

	public boolean isIncludeDatelessLogs()
	{
		return includeDatelessLogs;
	}

	public void setIncludeDatelessLogs(boolean includeDatelessLogs)
	{
		this.includeDatelessLogs = includeDatelessLogs;
	}
}
