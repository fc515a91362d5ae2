/*
 * Abstract cursor over search results. Subclasses implement navigation (goStart, goEnd, next,
 * prev, goToRef) and lifecycle (close, dispose, cancel), while this class adds single-event
 * stepping, a lazily created resources manager and view settings. nextEvent and prevEvent send one
 * shared one-event request to next or prev and unwrap the response. View columns, sort comparator,
 * row limit and direction live in a lazily created ViewInfo, and updateViewData runs the sort,
 * limit and column hooks in a fixed order; those hooks are empty here. Transient fields, including
 * the view settings and status, are not serialized.
 */
package zalmerio.eye.search.data;

import java.io.Serializable;
import java.util.Comparator;

import org.apache.log4j.Logger;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.resources.SearchResourcesManager;
import zalmerio.eye.util.MultiComparator;

public abstract class SearchResultDataModel implements Serializable {
	private static final long serialVersionUID = -2864171661398282353L;
	protected transient Logger log = Logger.getLogger(getClass());
	
	protected boolean isCancel = false; 	
	protected transient SearchResourcesManager resourcesManager = null; 
	protected transient SearchDataResult dataResult = null;
	protected boolean reuseRef = false;	
	protected String name = null;	
	protected double cpuLimit = -1;
	protected boolean fastForward = false;
	
	protected transient ViewInfo viewInfo = null;
	
	public abstract SearchDataModelMeta getMetaData();
	public abstract long eventsCount();
	public abstract void goStart();
	public abstract void goEnd();
	public abstract SearchDataModelOperationResponse next(SearchDataModelOperationRequest request);
	public abstract SearchDataModelOperationResponse prev(SearchDataModelOperationRequest request);
	public abstract SearchDataModelRef getRef();
	public abstract boolean goToRef(SearchDataModelRef ref); 
	public abstract void close();
	public abstract void dispose();
	public abstract void cancel();
	public abstract String getType();	
	
	/**
	 * Shared across calls and created on demand. As a transient field it is null again after
	 * deserialization, which the null checks in nextEvent and prevEvent handle.
	 */
	protected transient SearchDataModelOperationRequest reuseSingleRequest = null;
	
	protected void createReuseSingleRequest() {
		if (reuseSingleRequest == null) {
			reuseSingleRequest = new SearchDataModelOperationRequest();
			reuseSingleRequest.setNumberOfEvents(1);
		}
		
	}
	
	/**
	 * Returns a single event directly and wraps two or more events in a multi-record event. A null
	 * response or a null or empty event array gives null.
	 */
	public SearchDataModelEvent nextEvent() {
		if (reuseSingleRequest == null) createReuseSingleRequest();
		SearchDataModelOperationResponse res = next(reuseSingleRequest);
		if (res != null) {
			SearchDataModelEvent[] dataEvents = res.getDataEvents();
			if (dataEvents != null && dataEvents.length > 0) {
				if (dataEvents.length == 1) return dataEvents[0];
				return SearchDataModelMultiRecordEvent.createSearchDataModelMultiRecordEvent(dataEvents);
			}			 
		}
		return null;
	}
	/**
	 * Mirrors nextEvent but moves backwards through prev, using the same shared request.
	 */
	public SearchDataModelEvent prevEvent() {
		if (reuseSingleRequest == null) createReuseSingleRequest();
		SearchDataModelOperationResponse res = prev(reuseSingleRequest);
		if (res != null) {
			SearchDataModelEvent[] dataEvents = res.getDataEvents();
			if (dataEvents != null && dataEvents.length > 0) {
				if (dataEvents.length == 1) return dataEvents[0];
				return SearchDataModelMultiRecordEvent.createSearchDataModelMultiRecordEvent(dataEvents);
			}
		}
		return null;
	}	
	public SearchDataModelEvent getTotalEvent() {
		return null;
	}
	public boolean isCancel() {
		return isCancel;
	}
	public void setCancel(boolean isCancel) {
		this.isCancel = isCancel;
	}

	/**
	 * Created and initialised on first use when none was set. This method calls init only on a
	 * manager it creates itself.
	 */
	public SearchResourcesManager getResourcesManager() {
		if (resourcesManager == null) {
			resourcesManager = new SearchResourcesManager();
			resourcesManager.init();
		}
		return resourcesManager;
	}
	public void setResourcesManager(SearchResourcesManager resourcesManager) {
		this.resourcesManager = resourcesManager;
	}
	public SearchDataResult getDataResult() {
		return dataResult;
	}
	public void setDataResult(SearchDataResult dataResult) {
		this.dataResult = dataResult;
	}
	public boolean isReuseRef() {
		return reuseRef;
	}
	public void setReuseRef(boolean reuseRef) {
		this.reuseRef = reuseRef;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}	
	/**
	 * Every view setter creates ViewInfo first, so any setting makes updateViewData do work. The
	 * getters never create it and report defaults instead.
	 */
	public void setViewColumns(SearchComputationColumnInfo[] viewColumns) {
		createViewInfo();
		viewInfo.viewColumns = viewColumns;
	}
	public void setViewOnlyColumns(SearchComputationColumnInfo[] viewColumns) {
		createViewInfo();
		viewInfo.viewOnlyColumns = viewColumns;		
	}
	public void setFormatColumns(SearchComputationColumnInfo[] formatColumns) {
		createViewInfo();
		viewInfo.formatColumns = formatColumns;		
	}
	
	
	public Comparator getViewSortComparator() {
		return viewInfo == null ? null : viewInfo.viewSortComparator;
	}
	public void setViewSortComparator(Comparator viewSortComparator) {
		createViewInfo();
		viewInfo.viewSortComparator = viewSortComparator;
	}
	/**
	 * Two or more comparators are combined into one MultiComparator built from the whole array,
	 * and a single comparator is used directly. A null or empty array leaves the current
	 * comparator unchanged.
	 */
	public void setViewSortComparators(Comparator[] viewSortComparators) {
		if (viewSortComparators != null) {
			if (viewSortComparators.length > 1) {
				MultiComparator comp = new MultiComparator(viewSortComparators);
				setViewSortComparator(comp);
			}
			else if (viewSortComparators.length == 1) {
				setViewSortComparator(viewSortComparators[0]);
			}
		}
	}
	
	/**
	 * -1 means no limit: limit() calls the limit hook only for values of 0 or more, so a limit of
	 * 0 still invokes it.
	 */
	public long getViewRowsLimit() {
		return viewInfo == null ? -1 : viewInfo.viewRowsLimit;
	}
	public void setViewRowsLimit(long viewRowsLimit) {
		createViewInfo();
		viewInfo.viewRowsLimit = viewRowsLimit;
	}
	/**
	 * Reports forward when no view settings exist.
	 */
	public boolean isViewForward() {
		return viewInfo == null ? true : viewInfo.viewForward;
	}
	public void setViewForward(boolean viewForward) {
		createViewInfo();
		viewInfo.viewForward = viewForward;
	}
	public SearchComputationColumnInfo[] getViewColumns() {
		return viewInfo == null ? null : viewInfo.viewColumns;
	}
	public SearchComputationColumnInfo[] getViewOnlyColumns() {
		return viewInfo == null ? null : viewInfo.viewOnlyColumns;
	}
	public SearchComputationColumnInfo[] getFormatColumns() {
		return viewInfo == null ? null : viewInfo.formatColumns;
	}
	protected void createViewInfo() {
		if (viewInfo == null) {
			viewInfo = new ViewInfo();
		}
	}	
	/**
	 * Does nothing until some view setting has been made. Sorting runs before limiting, and each
	 * step runs only when its own setting is present: for example, a row limit without a
	 * comparator calls only the limit hook and then the column hooks whose arrays are set.
	 */
	public void updateViewData() {
		if (viewInfo != null) {
			sort();
			limit();
			updateViewOnlyColumns();
			updateViewColumns();
			updateFormatColumns();
		}
	}
	
	public void updateViewColumns() {
		if (viewInfo != null && viewInfo.viewColumns != null) {
			updateViewColumns(viewInfo);
		}
	}

	public void updateViewOnlyColumns() {
		if (viewInfo != null && viewInfo.viewOnlyColumns != null) {
			updateViewOnlyColumns(viewInfo);
		}
	}	
	public void updateFormatColumns() {
		if (viewInfo != null && viewInfo.formatColumns != null) {
			updateFormatColumns(viewInfo);
		}
	}
	/**
	 * Subclass hook. Each of these hooks is reached only through the public method of the same
	 * name, which first checks that the matching ViewInfo field is set.
	 */
	protected void updateViewColumns(ViewInfo viewInfo) {		
	}
	protected void updateViewOnlyColumns(ViewInfo viewInfo) {		
	}
	protected void updateFormatColumns(ViewInfo viewInfo) {
	}
	
	public void sort() {
		if (viewInfo != null && viewInfo.viewSortComparator != null) {
			sort(viewInfo);
		}		

	}
	
	protected void sort(ViewInfo viewInfo) {		
	}
	
	public void limit() {
		if (viewInfo != null && viewInfo.viewRowsLimit >= 0) {
			limit(viewInfo);
		}		
	}
	protected void limit(ViewInfo viewInfo) {		
	}
	
	/**
	 * Plain holder for view settings. A row limit of -1 and the forward direction are the same
	 * defaults the getters report when no ViewInfo exists.
	 */
	public static class ViewInfo {
		public SearchComputationColumnInfo[] viewOnlyColumns = null;
		public SearchComputationColumnInfo[] viewColumns = null;	
		public SearchComputationColumnInfo[] formatColumns = null;
		public Comparator viewSortComparator = null;
		public long viewRowsLimit    = -1;
		public boolean viewForward = true;
	}
	public double getCpuLimit() {
		return cpuLimit;
	}
	public void setCpuLimit(double cpuLimit) {
		this.cpuLimit = cpuLimit;
	}
	public boolean allowCached() {
		return false;
	}
	public boolean isFastForward() {
		return fastForward;
	}
	public void setFastForward(boolean fastForward) {
		this.fastForward = fastForward;
	}
	public JobStatus getStatus() {
		return status;
	}
	public void setStatus(JobStatus status) {
		this.status = status;
	}
	/**
	 * Transient like the other runtime fields, so status is null after deserialization until it is
	 * set again.
	 */
	protected transient JobStatus status = null;
}
