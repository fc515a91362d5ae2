/*
 * Carries the criteria of a transactions read as plain fields that callers fill before the read.
 * Three filter collections narrow the rows, and a map of status values per status dimension
 * narrows them further. Paging keeps two moving fields: the transaction id to read after and the
 * status dimension being read. clone gives a copy whose paging state can change apart from the
 * original's. That copy still shares the filter collections and the value sets inside the statuses
 * map.
 */
package zalmerio.logic.ui.log.data.transactions;

import java.util.HashMap;

import zalmerio.eye.data.filters.FilterCollection;

/**
 * What transactions to read: those of a transaction paradigm in a session runtime, passing the
 * selected, status and time filters, and having the status values wanted per status dimension.
 * Paging reads on from a transaction id, one status dimension at a time.
 */
public class TransactionQuery implements Cloneable {

	protected String paradigmId;

	protected String sessionRuntimeId;

	protected FilterCollection selectedFilterCollection;

	protected FilterCollection statusFilter;

	protected FilterCollection dbTimeFilter;

	/**
	 * Status dimension id to the set of status values (strings) wanted in it.
	 */
	protected HashMap statuses = new HashMap();

	protected String currentStatusDimension;

	/**
	 * Paging cursor; see getTranId.
	 */
	protected String tranId;

	public String getParadigmId() {
		return paradigmId;
	}

	public void setParadigmId(String paradigmId) {
		this.paradigmId = paradigmId;
	}

	public String getSessionRuntimeId() {
		return sessionRuntimeId;
	}

	public void setSessionRuntimeId(String sessionRuntimeId) {
		this.sessionRuntimeId = sessionRuntimeId;
	}

	public FilterCollection getSelectedFilterCollection() {
		return selectedFilterCollection;
	}

	public void setSelectedFilterCollection(FilterCollection selectedFilterCollection) {
		this.selectedFilterCollection = selectedFilterCollection;
	}

	public FilterCollection getStatusFilter() {
		return statusFilter;
	}

	public void setStatusFilter(FilterCollection statusFilter) {
		this.statusFilter = statusFilter;
	}

	public FilterCollection getDbTimeFilter() {
		return dbTimeFilter;
	}

	public void setDbTimeFilter(FilterCollection dbTimeFilter) {
		this.dbTimeFilter = dbTimeFilter;
	}

	public HashMap getStatuses() {
		return statuses;
	}

	public void setStatuses(HashMap statuses) {
		// A null argument becomes an empty map so that the field is never null after this call;
		// clone passes the map to the HashMap copy constructor, which would fail on null.
		this.statuses = statuses == null ? new HashMap() : statuses;
	}

	/**
	 * @return true when some status values are wanted
	 */
	public boolean isUsingStatuses() {
		return statuses != null && !statuses.isEmpty();
	}

	public String getCurrentStatusDimension() {
		return currentStatusDimension;
	}

	public void setCurrentStatusDimension(String currentStatusDimension) {
		this.currentStatusDimension = currentStatusDimension;
	}

	/**
	 * Null means no status dimension is current, the same state a new query starts in.
	 */
	public void resetCurrentStatusDimension() {
		this.currentStatusDimension = null;
	}

	/**
	 * @return the transaction the next page is read after, null from the start
	 */
	public String getTranId() {
		return tranId;
	}

	public void setTranId(String tranId) {
		this.tranId = tranId;
	}

	/**
	 * The copy has its own statuses map, so paging on it leaves this query as it is.
	 */
	public Object clone() throws CloneNotSupportedException {
		// Object.clone is shallow, so the copy shares every filter collection with this query.
		TransactionQuery result = (TransactionQuery) super.clone();
		// Only the map itself is copied: removing a dimension from the copy's map leaves it in
		// this one, but the value sets stored under each key are the same objects in both maps.
		result.statuses = new HashMap(statuses);
		return result;
	}
}
