/*
 * Describes the computed date range for either one log (id, name, module) or one host, together
 * with an exists flag inherited from SupportInfo and a dashboard flag. getAsXml always writes the
 * identifying attributes and writes the min and max dates only for an existing entry, while
 * toString gives a one-line summary. isUseInDashboard and hasData drive the log ordering in
 * ComputationResultData, and getStatus turns the two flags into a label. Which constructor is used
 * decides whether the object is a log entry or a host entry.
 */
package zalmerio.support.computation;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.support.SupportInfo;

public class ComputationInfo extends SupportInfo{

	private static final long serialVersionUID = -14223504591680817L;
	public static final String LOG_COMPUTATION_INFO_TAG = "LogComputationInfo";
	public static final String LOG_ID_ATT = "logId";
	public static final String LOG_NAME_ATT = "logName";
	public static final String HOST_ATT = "host";
    public static final String MIN_COMPUTATION_DATE_ATT = "minComputationDate";
    public static final String MAX_COMPUTATION_DATE_ATT = "maxComputationDate";
    
	/**
	 * Sentinel for an unknown min or max date, rendered as N/A.
	 */
	protected static final int EMPTY_VALUE = -1;
	
    protected String logId;
    protected String logName;
    protected String moduleName;
    protected String host;
    protected long minComputationDate;
    protected long maxComputationDate;
    /**
     * Defaults to true, so new entries sort ahead of disabled ones and report Active or Empty
     * until switched off.
     */
    protected boolean isUseInDashboard = true;
    
	public ComputationInfo() {
		super();
	}
	
	/**
	 * @param logId
	 * @param logName
	 * @param moduleName
	 * @param minComputationDate
	 * @param maxComputationDate
	 * @param exists
	 */
	public ComputationInfo(String logId, String logName, String moduleName, long minComputationDate, long maxComputationDate, boolean exists) {
		super();
		this.logId = logId;
		this.logName = logName;
		this.moduleName = moduleName;
		this.minComputationDate = minComputationDate;
		this.maxComputationDate = maxComputationDate;
		this.exists = exists;
	}
	
	/**
	 * Host form: logId, logName and moduleName stay null, so getAsXml writes only the host
	 * attribute and toString labels the line by host.
	 */
	public ComputationInfo(String host, long minComputationDate, long maxComputationDate, boolean exists) {
		super();
		this.host = host;
		this.minComputationDate = minComputationDate;
		this.maxComputationDate = maxComputationDate;
		this.exists = exists;
	}
	/**
	 * @return the logId
	 */
	public String getLogId() {
		return logId;
	}
	/**
	 * @param logId the logId to set
	 */
	public void setLogId(String logId) {
		this.logId = logId;
	}
	
	
	/**
	 * @return the logName
	 */
	public String getLogName() {
		return logName;
	}

	/**
	 * @param logName the logName to set
	 */
	public void setLogName(String logName) {
		this.logName = logName;
	}

	
    public Element getAsXml(Document doc) {
        // Goes through getTagName instead of the constant, so a subclass overriding getTagName
        // changes the element name.
        Element elem = doc.createElement(getTagName());
        if (logId != null) elem.setAttribute(LOG_ID_ATT, logId);
        if (logName != null) elem.setAttribute(LOG_NAME_ATT, logName);
        if (host != null) elem.setAttribute(HOST_ATT, host);
        
        if (exists) {
	        
	        // Each date is written as raw milliseconds, or as N/A when it holds the -1 sentinel.
	        if (minComputationDate != EMPTY_VALUE) {
	        	elem.setAttribute(MIN_COMPUTATION_DATE_ATT, String.valueOf(minComputationDate));
	        	elem.setAttribute("dateFormat", "MM/dd/yyyy HH:mm:ss");
	        	elem.setAttribute("formatedDate", dateFormat.format(new Date(minComputationDate)));
	        }
	        else elem.setAttribute(MIN_COMPUTATION_DATE_ATT, "N/A");
	        
	        if (maxComputationDate != EMPTY_VALUE) {
	        	elem.setAttribute(MAX_COMPUTATION_DATE_ATT, String.valueOf(maxComputationDate));
	        	elem.setAttribute("dateFormat", "MM/dd/yyyy HH:mm:ss");
	        	elem.setAttribute("formatedDate", dateFormat.format(new Date(maxComputationDate)));
	        }
	        else elem.setAttribute(MAX_COMPUTATION_DATE_ATT, "N/A");
        }
        elem.setAttribute("exists", String.valueOf(exists));
    	return elem;
    }
    
    public String toString() {
    	
    	StringBuffer sb = new StringBuffer();
    	// A host entry is labelled by host; otherwise the line is labelled by logId, even when
    	// that is null.
    	if (host != null) 
    		sb.append("host: "+host);
    	else
	    	sb.append("logId: "+logId);
    	
    	if (exists) {
    		
    		// Each date is mapped to N/A on its own, so one known date can appear beside an
    		// unknown one.
    		String minDate = ((minComputationDate != EMPTY_VALUE)?dateFormat.format(new Date(minComputationDate)):"N/A");
    		String maxDate = ((maxComputationDate != EMPTY_VALUE)?dateFormat.format(new Date(maxComputationDate)):"N/A");
    		sb.append(", min compuation date: "+minDate+", max compuation date: "+maxDate);
    	}
    	else sb.append(" DOES NOT EXIST");
    	return sb.toString();
    }
    
	@Override
	public String getTagName() {
		return LOG_COMPUTATION_INFO_TAG;
	}

	/**
	 * @return the minComputationDate
	 */
	public long getMinComputationDate() {
		return minComputationDate;
	}

	/**
	 * @param minComputationDate the minComputationDate to set
	 */
	public void setMinComputationDate(long minComputationDate) {
		this.minComputationDate = minComputationDate;
	}

	/**
	 * @return the maxComputationDate
	 */
	public long getMaxComputationDate() {
		return maxComputationDate;
	}

	/**
	 * @param maxComputationDate the maxComputationDate to set
	 */
	public void setMaxComputationDate(long maxComputationDate) {
		this.maxComputationDate = maxComputationDate;
	}

	/**
	 * @return the moduleName
	 */
	public String getModuleName() {
		return moduleName;
	}

	/**
	 * @param moduleName the moduleName to set
	 */
	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	/**
	 * @return the host
	 */
	public String getHost() {
		return host;
	}

	/**
	 * @param host the host to set
	 */
	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * @return the isUseInDashboard
	 */
	public boolean isUseInDashboard() {
		return isUseInDashboard;
	}

	/**
	 * @param isUseInDashboard the isUseInDashboard to set
	 */
	public void setUseInDashboard(boolean isUseInDashboard) {
		this.isUseInDashboard = isUseInDashboard;
	}

	/**
	 * Any date above zero counts as data, whatever exists holds: min -1 with max 0 gives false,
	 * while min -1 with max 5000 gives true.
	 */
	public boolean hasData() {
		if (minComputationDate <= 0 && maxComputationDate <= 0){
			return false;
		}
		return true;
	}

	/**
	 * The dashboard flag is checked first, so a disabled entry reads Not Active whatever exists
	 * holds; otherwise exists picks Active or Empty.
	 */
	public String getStatus() {
		if (!isUseInDashboard())
			return "Not Active";

		if (isExists())
			return "Active";
		else 
			return "Empty";
	}
}
