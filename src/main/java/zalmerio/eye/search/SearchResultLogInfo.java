/*
 * Bundles what one matched log needs for display and follow-up processing: identity, host, the
 * applications it belongs to, the search string and related manager, filter and knowledge objects.
 * Application ids and names are kept as parallel lists that addApplication fills together.
 */
package zalmerio.eye.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import zalmerio.eye.CustomizationManager;
import zalmerio.eye.SearchManager;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.knowledge.common.KnowledgeDataProcessing;
import zalmerio.eye.knowledge.common.KnowledgeDataRequest;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.util.ZalmerioUtil;

public class SearchResultLogInfo {

	protected String logId;
	
	protected String logName;
	
	protected RecordMask recordMask;
	
	protected CustomizationManager customizationManager;
	
	protected String hostId;
	
	protected String hostName;
	
	/**
	 * Parallel to applicationNames: addApplication appends to both at the same position.
	 */
	protected List applicationIds=new ArrayList();
	
	protected List applicationNames=new ArrayList();
	
	protected String searchString;
	
	protected SearchManager searchManager;
	
	protected FilterManager filterManager;

	protected KnowledgeDataProcessing knowledgeProcess=null;
	
	protected KnowledgeDataRequest knowledgeRequest=null;
	
	protected FilterCollection[] riskFilters=null;
	
	protected boolean dashboardEnabled;
	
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

	public RecordMask getRecordMask() {
		return recordMask;
	}

	public void setRecordMask(RecordMask recordMask) {
		this.recordMask = recordMask;
	}

	public CustomizationManager getCustomizationManager() {
		return customizationManager;
	}

	public void setCustomizationManager(CustomizationManager customizationManager) {
		this.customizationManager = customizationManager;
	}

	public String getHostId() {
		return hostId;
	}

	public void setHostId(String hostId) {
		this.hostId = hostId;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
	
	/**
	 * Null metadata and ids already present are ignored, so each id appears once. A repeated name
	 * under a different id is still added.
	 */
	public void addApplication(MetaData metaData) {
		if(metaData!=null&&!applicationIds.contains(metaData.getId())) {
			applicationIds.add(metaData.getId());
			applicationNames.add(metaData.getName());
		}
	}

	public List getApplicationIds() {
		return applicationIds;
	}

	/**
	 * Replaces only the id list, so the caller must keep applicationNames aligned with it.
	 */
	public void setApplicationIds(List applicationIds) {
		this.applicationIds = applicationIds;
	}

	public List getApplicationNames() {
		return applicationNames;
	}
	
	/**
	 * Sorts applicationNames in place when there are several. This changes the list returned by
	 * getApplicationNames and breaks its positional match with applicationIds. Names "web", "Api"
	 * and "db" give "Api, db, web"; an empty list gives an empty string.
	 */
	public String getApplicationNamesStr() {
		String applicationNamesStr="";
		if(applicationNames.size()>1) // multiple applications - ascending, case-insensitive sort
			Collections.sort(applicationNames,ZalmerioUtil.CASE_INSENSITIVE_STRING_COMPARATOR);
		for(int i=0;i<applicationNames.size();i++) {
			if(i>0)
				applicationNamesStr+=", ";
			applicationNamesStr+=(String)applicationNames.get(i);
		}
		return applicationNamesStr;
	}

	public void setApplicationNames(List applicationNames) {
		this.applicationNames = applicationNames;
	}

	public String getSearchString() {
		return searchString;
	}

	public void setSearchString(String searchString) {
		this.searchString = searchString;
	}

	public SearchManager getSearchManager() {
		return searchManager;
	}

	public void setSearchManager(SearchManager searchManager) {
		this.searchManager = searchManager;
	}

	public FilterManager getFilterManager() {
		return filterManager;
	}

	public void setFilterManager(FilterManager filterManager) {
		this.filterManager = filterManager;
	}

	public KnowledgeDataProcessing getKnowledgeProcess() {
		return knowledgeProcess;
	}

	public void setKnowledgeProcess(KnowledgeDataProcessing knowledgeProcess) {
		this.knowledgeProcess = knowledgeProcess;
	}

	public KnowledgeDataRequest getKnowledgeRequest() {
		return knowledgeRequest;
	}

	public void setKnowledgeRequest(KnowledgeDataRequest knowledgeRequest) {
		this.knowledgeRequest = knowledgeRequest;
	}

	public FilterCollection[] getRiskFilters() {
		return riskFilters;
	}

	public void setRiskFilters(FilterCollection[] riskFilters) {
		this.riskFilters = riskFilters;
	}

	public boolean isDashboardEnabled() {
		return dashboardEnabled;
	}

	public void setDashboardEnabled(boolean dashboardEnabled) {
		this.dashboardEnabled = dashboardEnabled;
	}
	
}
