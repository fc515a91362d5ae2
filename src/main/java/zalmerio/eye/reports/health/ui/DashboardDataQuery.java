package zalmerio.eye.reports.health.ui;

import java.util.HashSet;

import zalmerio.eye.site.UserContext;

/**
 * Parameters for one dashboard data request. The times and steps start at -1 until they are set.
 */
public class DashboardDataQuery {
	protected long startTime = -1;
	protected long endTime = -1;
	protected long steps = -1;
	
	protected String currentId = null;
	protected String currentType = null;
	protected String viewBy;
	protected String viewHierarchyType;
	/**
	 * Null means no member filter; setMembers turns an empty set into null.
	 */
	protected HashSet members = null; 
	protected String searchTerm = null;
	protected UserContext userContext;
	
	protected String computationExecutionId;
	
	/**
	 * @return the startTime
	 */
	public long getStartTime() {
		return startTime;
	}
	/**
	 * @param startTime the startTime to set
	 */
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	/**
	 * @return the endTime
	 */
	public long getEndTime() {
		return endTime;
	}
	/**
	 * @param endTime the endTime to set
	 */
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	/**
	 * @return the steps
	 */
	public long getSteps() {
		return steps;
	}
	/**
	 * @param steps the steps to set
	 */
	public void setSteps(long steps) {
		this.steps = steps;
	}
	/**
	 * @return the currentId
	 */
	public String getCurrentId() {
		return currentId;
	}
	/**
	 * @param currentId the currentId to set
	 */
	public void setCurrentId(String currentId) {
		this.currentId = currentId;
	}
	/**
	 * @return the currentType
	 */
	public String getCurrentType() {
		return currentType;
	}
	/**
	 * @param currentType the currentType to set
	 */
	public void setCurrentType(String currentType) {
		this.currentType = currentType;
	}
	/**
	 * @return the viewBy
	 */
	public String getViewBy() {
		return viewBy;
	}
	/**
	 * @param viewBy the viewBy to set
	 */
	public void setViewBy(String viewBy) {
		this.viewBy = viewBy;
	}
	/**
	 * @return the viewHierarchyType
	 */
	public String getViewHierarchyType() {
		return viewHierarchyType;
	}
	/**
	 * @param viewHierarchyType the viewHierarchyType to set
	 */
	public void setViewHierarchyType(String viewHierarchyType) {
		this.viewHierarchyType = viewHierarchyType;
	}
	/**
	 * @return the userContext
	 */
	public UserContext getUserContext() {
		return userContext;
	}
	/**
	 * @param userContext the userContext to set
	 */
	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}
	/**
	 * @return the computationExecutionId
	 */
	public String getComputationExecutionId() {
		return computationExecutionId;
	}
	/**
	 * @param computationExecutionId the computationExecutionId to set
	 */
	public void setComputationExecutionId(String computationExecutionId) {
		this.computationExecutionId = computationExecutionId;
	}
	/**
	 * @return the members
	 */
	public HashSet getMembers() {
		return members;
	}
	/**
	 * @param members the members to set
	 */
	public void setMembers(HashSet members) {
		this.members = members;
		
		if((members!=null)&&(members.size()==0))
			this.members = null;
	}
	
	/**
	 * Accepts every id when there is no member filter. Otherwise it accepts an id listed bare or
	 * as "type-id". For example, type "log" and id "42" match either "42" or "log-42".
	 */
	public boolean isUseMember(String type, String id){
		
		if((members!=null) && (!members.contains(id))	&& (!members.contains(type+"-"+id))	)
			return false;
		
		return true;
	}
	/**
	 * @return the searchTerm
	 */
	public String getSearchTerm() {
		return searchTerm;
	}
	/**
	 * @param searchTerm the searchTerm to set
	 */
	public void setSearchTerm(String searchTerm) {
		this.searchTerm = searchTerm;
	}

}
