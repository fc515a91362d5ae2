/*
 * Describes one log: its id, display name, file name, size, last-update time and number of files,
 * plus an exists flag inherited from SupportInfo. getAsXml emits an element whose detail
 * attributes appear only when the log exists, while toString gives a one-line summary; both format
 * timestamps with the inherited dateFormat. ZalmerioLogResultData gathers these objects keyed by
 * log id.
 */
package zalmerio.support.basic;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.support.SupportHelper;
import zalmerio.support.SupportInfo;

public class ZalmerioLogInfo 	extends SupportInfo{

	private static final long serialVersionUID = -14223504591680817L;

	public static final String ZALMERIO_LOG_TAG = "ZalmerioLog";
	public static final String LOG_ID_ATT = "logId";
	public static final String LOG_NAME_ATT = "logName";
	public static final String FILE_NAME_ATT = "fileName";
    public static final String SIZE_ATT = "size";
    public static final String LAST_UPDATED_ATT = "lastUpdated";
    public static final String NUM_OF_FILES_ATT = "numOfFiles";
    public static final String FORMATED_SIZE_ATT = "formatedSize";
    
	/**
	 * Sentinel for lastUpdated meaning no known time; getAsXml writes N/A in its place.
	 */
	protected static final int EMPTY_VALUE = -1;
	
    protected String logId;
    protected String logName;
    protected String fileName;
    protected long size;
    protected long lastUpdated;
    protected long parentName;
    protected int numOfLogFiles;
    
	public ZalmerioLogInfo() {
		super();
	}
	
	/**
	 * @param logId
	 * @param fileName
	 * @param size
	 * @param lastUpdated
	 */
	public ZalmerioLogInfo(String logId, String logName, String fileName, long size, long lastUpdated, boolean exists, int numOfLogFiles) {
		super();
		this.logId = logId;
		this.logName = logName;
		this.fileName = fileName;
		this.size = size;
		this.lastUpdated = lastUpdated;
		this.exists = exists;
		this.numOfLogFiles = numOfLogFiles;
	}
	/**
	 * @return the fileName
	 */
	public String getFileName() {
		return fileName;
	}
	/**
	 * @param fileName the fileName to set
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	/**
	 * @return the lastUpdated
	 */
	public long getLastUpdated() {
		return lastUpdated;
	}
	/**
	 * @param lastUpdated the lastUpdated to set
	 */
	public void setLastUpdated(long lastUpdated) {
		this.lastUpdated = lastUpdated;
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

	/**
	 * @return the size
	 */
	public long getSize() {
		return size;
	}
	/**
	 * @param size the size to set
	 */
	public void setSize(long size) {
		this.size = size;
	}
	
    public Element getAsXml(Document doc) {
        Element elem = doc.createElement(ZALMERIO_LOG_TAG);
        // Id and name are written whenever set, even for a log that does not exist.
        if (logId != null) elem.setAttribute(LOG_ID_ATT, logId);
        if (logName != null) elem.setAttribute(LOG_NAME_ATT, logName);
        if (exists) {
	        if (fileName != null) elem.setAttribute(FILE_NAME_ATT, fileName);
	        // A size of 0 omits both size attributes; a size of 2048 yields size=2048 plus a
	        // human-readable formatedSize from SupportHelper.convertSize.
	        if (size != 0) {
	        	elem.setAttribute(SIZE_ATT, String.valueOf(size));
	        	elem.setAttribute(FORMATED_SIZE_ATT, SupportHelper.convertSize(size));
	        }
	        if (lastUpdated != EMPTY_VALUE) {
	        	elem.setAttribute(LAST_UPDATED_ATT, String.valueOf(lastUpdated));
	        	// The pattern attribute is a fixed string describing formatedDate and is not read
	        	// from dateFormat, so the two have to be kept in step by hand.
	        	elem.setAttribute("dateFormat", "MM/dd/yyyy HH:mm:ss");
	        	elem.setAttribute("formatedDate", dateFormat.format(new Date(lastUpdated)));
	        }
	        else elem.setAttribute(LAST_UPDATED_ATT, "N/A");
	        // The file count is written even when zero, unlike size.
	        elem.setAttribute(NUM_OF_FILES_ATT, String.valueOf(numOfLogFiles));
        }
        // exists is written on every element, so a reader can tell a missing log from one that
        // simply lacks optional attributes.
        elem.setAttribute("exists", String.valueOf(exists));
    	return elem;
    }
    
    public String toString() {
    	
    	StringBuffer sb = new StringBuffer();
    	sb.append("logId: "+logId);
    	
    	if (exists) {
    		
    		sb.append(", fileName: "+((fileName == null)?"N/A":fileName));
    		// Size and date are printed as stored here, without the size-0 and N/A handling that
    		// getAsXml applies.
    		String date = dateFormat.format(new Date(lastUpdated));
    		sb.append(", size: "+size+", last updated: "+date);
    	}
    	else sb.append(" DOES NOT EXIST");
    	return sb.toString();
    }
    
	/**
	 * Matches the element name that getAsXml creates.
	 */
	@Override
	public String getTagName() {
		return ZALMERIO_LOG_TAG;
	}

	/**
	 * @return the numOfLogFiles
	 */
	public int getNumOfLogFiles() {
		return numOfLogFiles;
	}

	/**
	 * @param numOfLogFiles the numOfLogFiles to set
	 */
	public void setNumOfLogFiles(int numOfLogFiles) {
		this.numOfLogFiles = numOfLogFiles;
	}

}
