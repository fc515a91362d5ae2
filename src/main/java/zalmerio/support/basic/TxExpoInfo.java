/*
 * Records a project's log-result statistics: names, result-set count, an online flag, and six
 * millisecond timestamps for the first and last created runs and their start and end times.
 * getAsXml writes every field as an attribute of a "TxExpo" element, formatting timestamps through
 * the inherited dateFormat and turning a zero timestamp into "N/A". toString formats all six
 * timestamps without that check. Values arrive only through the constructor or setters, and
 * nothing is computed or checked here.
 */
package zalmerio.support.basic;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.support.SupportInfo;

public class TxExpoInfo extends SupportInfo{

	public static final String TXEXPO_TAG = "TxExpo";
	
	public static final String PROJECT_NAME_ATT = "projectName";
	public static final String WORKSPACE_NAME_ATT = "workspaceName";
	public static final String RESULTS_SETS_ATT = "resultsSetsNum";
	public static final String IS_ONLINE_ATT = "isOnline";
	public static final String FIRST_CREATED_ATT = "firstCreated";
	public static final String LAST_CREATED_ATT = "lastCreated";
	public static final String FIRST_CREATED_STASRT_TIME_ATT = "firstCreatedStartTime";
	public static final String FIRST_CREATED_END_TIME_ATT = "firstCreatedEndTime";
	public static final String LAST_CREATED_STASRT_TIME_ATT = "lastCreatedStartTime";
	public static final String LAST_CREATED_END_TIME_ATT = "lastCreatedEndTime";
	
	/**
	 * Sentinel meaning "no timestamp"; getAsXml compares each runtime field against it, so a field
	 * left at its default 0 shows as "N/A" instead of a date.
	 */
	protected final static int EMPTY_VALUE = 0;
	
	private static final long serialVersionUID = -243145585119576990L;
	
	protected String projectName;
	protected String workspaceName;
	/**
	 * Written as a plain decimal string with no range check, so any int set here is reported as
	 * given.
	 */
	protected int numOfLogResultsSets;
	protected boolean isOnline;
	/**
	 * The six runtime fields are millisecond values handed to new Date; the first and last runs
	 * each carry a run time plus its own start and end.
	 */
	protected long firstCreatedRuntime;
	protected long firstCreatedStartRuntime;
	protected long firstCreatedEndRuntime;
	protected long lastCreatedRuntime;
	protected long lastCreatedStartRuntime;
	protected long lastCreatedEndRuntime;
	
	public TxExpoInfo(){}
	
	/**
	 * Arguments map one to one onto the fields in declaration order; the default constructor
	 * instead leaves every timestamp at 0, which getAsXml shows as "N/A".
	 */
	public TxExpoInfo( String projectName, String workspaceName, int numOfLogResultsSets,
					   boolean isOnline, long firstCreatedRuntime, long firstCreatedStartRuntime, long firstCreatedEndRuntime,
					   long lastCreatedRuntime, long lastCreatedStartRuntime, long lastCreatedEndRuntime){
		this.projectName = projectName;
		this.workspaceName = workspaceName;
		this.numOfLogResultsSets = numOfLogResultsSets;
		this.isOnline = isOnline;
		this.firstCreatedRuntime = firstCreatedRuntime;
		this.firstCreatedStartRuntime = firstCreatedStartRuntime;
		this.firstCreatedEndRuntime = firstCreatedEndRuntime;
		this.lastCreatedRuntime = lastCreatedRuntime;
		this.lastCreatedStartRuntime = lastCreatedStartRuntime;
		this.lastCreatedEndRuntime = lastCreatedEndRuntime;
	}
	
	public Element getAsXml(Document doc){
		Element elem = doc.createElement(TXEXPO_TAG);
		
		// Written without a null check, unlike the optional attributes in AccountInfo and
		// PatchInfo, and this element has no exists branch, so the inherited exists flag plays no
		// part here.
		elem.setAttribute(PROJECT_NAME_ATT, projectName);
		elem.setAttribute(WORKSPACE_NAME_ATT, workspaceName);
		elem.setAttribute(RESULTS_SETS_ATT, String.valueOf(numOfLogResultsSets));
		// Online state is written as "YES"/"NO", unlike the "Yes"/"No" used by BasicInformation.
		elem.setAttribute(IS_ONLINE_ATT, isOnline ? "YES" : "NO");
		// Example: firstCreatedRuntime 0 yields firstCreated="N/A", while any nonzero value is
		// passed through dateFormat; each of the six attributes applies the same test to its own
		// field.
		elem.setAttribute(FIRST_CREATED_ATT, firstCreatedRuntime != EMPTY_VALUE ? dateFormat.format(new Date(firstCreatedRuntime)) : "N/A");
		elem.setAttribute(LAST_CREATED_ATT, lastCreatedRuntime != EMPTY_VALUE ? dateFormat.format(new Date(lastCreatedRuntime)) : "N/A");
		elem.setAttribute(FIRST_CREATED_STASRT_TIME_ATT, firstCreatedStartRuntime != EMPTY_VALUE ? dateFormat.format(new Date(firstCreatedStartRuntime)) : "N/A");
		elem.setAttribute(FIRST_CREATED_END_TIME_ATT, firstCreatedEndRuntime != EMPTY_VALUE ? dateFormat.format(new Date(firstCreatedEndRuntime)) : "N/A");
		elem.setAttribute(LAST_CREATED_STASRT_TIME_ATT, lastCreatedStartRuntime != EMPTY_VALUE ? dateFormat.format(new Date(lastCreatedStartRuntime)) : "N/A");
		elem.setAttribute(LAST_CREATED_END_TIME_ATT, lastCreatedEndRuntime != EMPTY_VALUE ? dateFormat.format(new Date(lastCreatedEndRuntime)) : "N/A");
		return elem;
	}
	
	public String toString(){
		StringBuffer sb = new StringBuffer();	
		
		// Labels follow one another with no separator, and zero timestamps are not mapped to "N/A"
		// here, so an unset field prints as the formatted epoch date.
		sb.append("project name: " + projectName);
		sb.append("workspace name: " + workspaceName);
		sb.append("num of results sets : " + numOfLogResultsSets);
		sb.append("is online: " + isOnline);
		sb.append("first created run time: " + dateFormat.format(new Date(firstCreatedRuntime)));
		sb.append("first created start run time: " + dateFormat.format(new Date(firstCreatedStartRuntime)));
		sb.append("first created run end time: " + dateFormat.format(new Date(firstCreatedEndRuntime)));
		sb.append("last created run time: " + dateFormat.format(new Date(lastCreatedRuntime)));
		sb.append("last created start run time: " + dateFormat.format(new Date(lastCreatedStartRuntime)));
		sb.append("last created end run time: " + dateFormat.format(new Date(lastCreatedEndRuntime)));
		return sb.toString();
	}
	
	
	/**
	 * Returns the same tag name that getAsXml uses for its element.
	 */
	public String getTagName(){
		return TXEXPO_TAG;
	}
	

	
	/**
	 * @return Returns the firstCreatedEndRuntime.
	 */
	public long getFirstCreatedEndRuntime() {
		return firstCreatedEndRuntime;
	}
	/**
	 * @param firstCreatedEndRuntime The firstCreatedEndRuntime to set.
	 */
	public void setFirstCreatedEndRuntime(long firstCreatedEndRuntime) {
		// Setting 0 makes the matching XML attribute read "N/A"; the same holds for each timestamp
		// setter below.
		this.firstCreatedEndRuntime = firstCreatedEndRuntime;
	}
	/**
	 * @return Returns the firstCreatedRuntime.
	 */
	public long getFirstCreatedRuntime() {
		return firstCreatedRuntime;
	}
	/**
	 * @param firstCreatedRuntime The firstCreatedRuntime to set.
	 */
	public void setFirstCreatedRuntime(long firstCreatedRuntime) {
		this.firstCreatedRuntime = firstCreatedRuntime;
	}
	/**
	 * @return Returns the firstCreatedStartRuntime.
	 */
	public long getFirstCreatedStartRuntime() {
		return firstCreatedStartRuntime;
	}
	/**
	 * @param firstCreatedStartRuntime The firstCreatedStartRuntime to set.
	 */
	public void setFirstCreatedStartRuntime(long firstCreatedStartRuntime) {
		this.firstCreatedStartRuntime = firstCreatedStartRuntime;
	}
	/**
	 * @return Returns the isOnline.
	 */
	public boolean isOnline() {
		return isOnline;
	}
	/**
	 * @param isOnline The isOnline to set.
	 */
	public void setOnline(boolean isOnline) {
		// Affects only the isOnline attribute text; nothing else in this class branches on it.
		this.isOnline = isOnline;
	}
	/**
	 * @return Returns the lastCreatedEndRuntime.
	 */
	public long getLastCreatedEndRuntime() {
		return lastCreatedEndRuntime;
	}
	/**
	 * @param lastCreatedEndRuntime The lastCreatedEndRuntime to set.
	 */
	public void setLastCreatedEndRuntime(long lastCreatedEndRuntime) {
		this.lastCreatedEndRuntime = lastCreatedEndRuntime;
	}
	/**
	 * @return Returns the lastCreatedRuntime.
	 */
	public long getLastCreatedRuntime() {
		return lastCreatedRuntime;
	}
	/**
	 * @param lastCreatedRuntime The lastCreatedRuntime to set.
	 */
	public void setLastCreatedRuntime(long lastCreatedRuntime) {
		this.lastCreatedRuntime = lastCreatedRuntime;
	}
	/**
	 * @return Returns the lastCreatedStartRuntime.
	 */
	public long getLastCreatedStartRuntime() {
		return lastCreatedStartRuntime;
	}
	/**
	 * @param lastCreatedStartRuntime The lastCreatedStartRuntime to set.
	 */
	public void setLastCreatedStartRuntime(long lastCreatedStartRuntime) {
		this.lastCreatedStartRuntime = lastCreatedStartRuntime;
	}
	/**
	 * @return Returns the numOfLogResultsSets.
	 */
	public int getNumOfLogResultsSets() {
		return numOfLogResultsSets;
	}
	/**
	 * @param numOfLogResultsSets The numOfLogResultsSets to set.
	 */
	public void setNumOfLogResultsSets(int numOfLogResultsSets) {
		// Not tied to the timestamps; a count of 0 is still written as "0" rather than "N/A".
		this.numOfLogResultsSets = numOfLogResultsSets;
	}
	/**
	 * @return Returns the projectName.
	 */
	public String getProjectName() {
		return projectName;
	}
	/**
	 * @param projectName The projectName to set.
	 */
	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}
	/**
	 * @return Returns the workspaceName.
	 */
	public String getWorkspaceName() {
		return workspaceName;
	}
	/**
	 * @param workspaceName The workspaceName to set.
	 */
	public void setWorkspaceName(String workspaceName) {
		// Stored as given; getAsXml passes it straight to setAttribute alongside projectName.
		this.workspaceName = workspaceName;
	}
	
}
