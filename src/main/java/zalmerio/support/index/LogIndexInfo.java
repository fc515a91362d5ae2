/*
 * Holds one log's index state: values copied from an IndexInformation at construction, plus the
 * usingIndex flag and the inherited exists flag. getAsXml writes the state as attributes of an
 * LgIndexInfo element. toString gives one text line, and getStatus gives a display label. getAsXml
 * and toString derive the status with the same precedence. getStatus uses another order that
 * checks usingIndex first. The dateFormat used for times also comes from SupportInfo.
 */
package zalmerio.support.index;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.index.adapters.IndexInformation;
import zalmerio.eye.support.SupportHelper;
import zalmerio.support.SupportInfo;

public class LogIndexInfo extends SupportInfo{
	
	public static final String LOG_INDEX_INFO_TAG = "LgIndexInfo";
	public static final String LOG_ID_ATT = "logId";
	public static final String LOG_NAME_ATT = "logName";
	public static final String PARENT_NAME_ATT = "parentName";
	public static final String STATUS_ATT = "status";
	public static final String LAST_INDEXED_ATT = "lastIndexed";
	public static final String INDEX_SIZE_ATT = "indexSize";
	public static final String USE_INDEX_ATT = "useIndex";
	public static final String FORMATED_SIZE_ATT = "formatedSize";
	public static final String DS_START_TIME_ATT = "dsStartTime";
	public static final String FORMATTED_DS_START_TIME_ATT = "formattedDsStartTime";
	public static final String DS_END_TIME_ATT = "dsEndTime";
	public static final String FORMATTED_DS_END_TIME_ATT = "formattedDsEndTime";	
	
	public static final String DS_SIZE_ATT = "dsSize";
	public static final String FORMATED_DS_SIZE_ATT = "formatedDsSize";
	
	/**
	 * Marks an unset time in getAsXml; sizes use 0 instead to mean "absent".
	 */
	protected static final int EMPTY_VALUE = -1;
	
	
	
	
	private static final long serialVersionUID = 7197698223903330838L;
	
	
	protected String logId;
	protected String logName;
	protected String parentName;
	protected boolean isIndexed;
	protected boolean inProgress;
	protected boolean interrupted;
	protected long lastIndexed;
	protected long indexSize;
	protected boolean usingIndex;
	
	protected long dsStartTime;
	protected long dsEndTime;
	protected long dsSize;
	
	public LogIndexInfo(String logId, String logName, String parentName, IndexInformation indexInfo, 
			boolean usingIndex, boolean exists){
		this.logId = logId;
		this.logName = logName;
		this.parentName = parentName;
		// With a null indexInfo, the numbers stay 0 and the booleans false. The times are then 0,
		// not EMPTY_VALUE, so getAsXml still writes them, formatted as the epoch.
		if(indexInfo != null){
			this.isIndexed = indexInfo.isIndexed();
			this.inProgress = indexInfo.isInProgress();
			this.interrupted = indexInfo.isInterrupted();
			this.lastIndexed = indexInfo.getLastIndexed();
			this.indexSize = indexInfo.getIndexSize(); 
			this.dsStartTime = indexInfo.getDsStartTime();
			this.dsEndTime = indexInfo.getDsEndTime();
			this.dsSize = indexInfo.getDsSize();
		}
		this.usingIndex = usingIndex;
		// exists is declared in SupportInfo and decides which attributes getAsXml and toString
		// output.
		this.exists = exists;
	}

	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}

	public String getLogName() {
		return logName;
	}

	public void setLogName(String logName) {
		this.logName = logName;
	}

	public String getParentName() {
		return parentName;
	}

	public void setParentName(String parentName) {
		this.parentName = parentName;
	}


	public long getIndexSize() {
		return indexSize;
	}

	public void setIndexSize(long indexSize) {
		this.indexSize = indexSize;
	}
	
	
	public boolean isInProgress() {
		return inProgress;
	}

	public void setInProgress(boolean inProgress) {
		this.inProgress = inProgress;
	}

	public boolean isInterrupted() {
		return interrupted;
	}

	public void setInterrupted(boolean interrupted) {
		this.interrupted = interrupted;
	}

	public boolean isIndexed() {
		return isIndexed;
	}

	public void setIndexed(boolean isIndexed) {
		this.isIndexed = isIndexed;
	}

	public long getLastIndexed() {
		return lastIndexed;
	}

	public void setLastIndexed(long lastIndexed) {
		this.lastIndexed = lastIndexed;
	}

	public boolean isUsingIndex() {
		return usingIndex;
	}

	public void setUsingIndex(boolean usingIndex) {
		this.usingIndex = usingIndex;
	}

	public boolean isExists() {
		return exists;
	}

	public void setExists(boolean exists) {
		this.exists = exists;
	}

	public Element getAsXml(Document mainDoc) {
		
		Element elem  = mainDoc.createElement(LOG_INDEX_INFO_TAG);
		if(logId != null)
			elem.setAttribute(LOG_ID_ATT, this.logId);
		if(logName != null)
			elem.setAttribute(LOG_NAME_ATT, this.logName);
	
		if(exists){
			elem.setAttribute(USE_INDEX_ATT, String.valueOf(usingIndex));
			if(parentName != null)
				elem.setAttribute(PARENT_NAME_ATT, this.parentName);
			// In-progress wins over interrupted, which wins over indexed; for example, inProgress
			// and isIndexed both true yields "in progress".
			String status = "unindexed";
			if(inProgress)
				status = "in progress";
			else if(interrupted)
				status = "interrupted";
			else if(isIndexed)
				status  = "indexed";
				
			elem.setAttribute(STATUS_ATT, status);
			
			// Writes the raw millisecond value alongside a copy formatted through the inherited
			// dateFormat.
			if(lastIndexed != EMPTY_VALUE){
				elem.setAttribute(LAST_INDEXED_ATT, String.valueOf(lastIndexed));
				// Each of the three time blocks sets this attribute to the same literal;
				// setAttribute overwrites, so the element has at most one.
				elem.setAttribute("dateFormat", "MM/dd/yyyy HH:mm:ss");
				elem.setAttribute("formatedDate", dateFormat.format(new Date(lastIndexed)));
			}
			
			// A zero size leaves out both the raw and the formatted size attributes;
			// SupportHelper.convertSize builds the formatted text.
			if(indexSize != 0){
				elem.setAttribute(INDEX_SIZE_ATT, String.valueOf(indexSize));
				elem.setAttribute(FORMATED_SIZE_ATT, SupportHelper.convertSize(indexSize));
			
			}
			
			if(dsStartTime != EMPTY_VALUE){
				elem.setAttribute(DS_START_TIME_ATT, String.valueOf(dsStartTime));
				elem.setAttribute("dateFormat", "MM/dd/yyyy HH:mm:ss");
				elem.setAttribute(FORMATTED_DS_START_TIME_ATT, dateFormat.format(new Date(dsStartTime)));
			}
			
			if(dsEndTime != EMPTY_VALUE){
				elem.setAttribute(DS_END_TIME_ATT, String.valueOf(dsEndTime));
				elem.setAttribute("dateFormat", "MM/dd/yyyy HH:mm:ss");
				elem.setAttribute(FORMATTED_DS_END_TIME_ATT, dateFormat.format(new Date(dsEndTime)));
			}
			
			
			if(dsSize != 0){
				elem.setAttribute(DS_SIZE_ATT, String.valueOf(dsSize));
				elem.setAttribute(FORMATED_DS_SIZE_ATT, SupportHelper.convertSize(dsSize));
			}		
		}
		else{
			// A missing log carries only logId, logName (when non-null) and exists="false";
			// parentName, status and all times and sizes are left out.
			elem.setAttribute("exists", "false");
		}
		
		return elem;
	}
	
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("logId: "+this.logId+", logName: "+this.logName);
		if(this.exists){
			sb.append(", using index: "+usingIndex);
			String status = "unindexed";
			if(inProgress)
				status = "in progress";
			else if(interrupted)
				status = "interrupted";
			else if(isIndexed)
				status  = "indexed";
			
			// No EMPTY_VALUE check here, so a lastIndexed of -1 prints the instant one millisecond
			// before the epoch.
			String date = dateFormat.format(new Date(this.lastIndexed));
			sb.append(", status: "+status+", index size: "+indexSize+
					", date: "+date); 
			// The ds times are printed as raw milliseconds, not through dateFormat.
			sb.append(", ds start Time: "+this.dsStartTime+", ds end time: "+this.dsEndTime+", dsSize: "+this.dsSize);
		}
		else
			sb.append(" DOES NOT EXIST");
		
		return sb.toString();
	}
	
	/**
	 * exists is not consulted, and indexed outranks in-progress here. With usingIndex, isIndexed
	 * and inProgress all true, this returns "Indexed" while getAsXml writes "in progress". A false
	 * usingIndex gives "Not Active" whatever the other flags.
	 */
	public String getStatus(){
		if(!this.isUsingIndex())
			return "Not Active";
		else if(this.isIndexed())
			return "Indexed";
		else if(this.inProgress)
			return "In Progress";
		else if(this.interrupted)
			return "Interrupted";
		else
			return "Not Indexed";
	}
	
	/**
	 * Same tag name that getAsXml uses for its element.
	 */
	public String getTagName() {
		return LOG_INDEX_INFO_TAG;
	}

	public long getDsStartTime() {
		return dsStartTime;
	}

	public void setDsStartTime(long dsStartTime) {
		this.dsStartTime = dsStartTime;
	}

	public long getDsEndTime() {
		return dsEndTime;
	}

	public void setDsEndTime(long dsEndTime) {
		this.dsEndTime = dsEndTime;
	}

	public long getDsSize() {
		return dsSize;
	}

	public void setDsSize(long dsSize) {
		this.dsSize = dsSize;
	}

}
