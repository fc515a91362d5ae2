/*
 * Holds the settings and alert-timing state for one run of a collection adapter: the adapter, its
 * data source, filter manager, the chId, and the times of the last successful run and last alert.
 * Alert thresholds start from two configuration properties and can be changed per request.
 */
package com.zalmerio.logcollection.collection;

import com.zalmerio.logcollection.data.filters.FilterManager;

import zalmerio.config.Configuration;

public class AdapterCollectionRequest
{
	/**
	 * Read once when the class loads, with -1 used when collection.sendFirstAlertAfter is absent.
	 * These statics are not final, so reassigning them affects only requests created afterwards.
	 */
	public static long SEND_COLLECTION_FIRST_ALERT_AFTER = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("collection.sendFirstAlertAfter", -1);
	/**
	 * The default 1000*60*15 is 900000, which in milliseconds is fifteen minutes.
	 */
	public static long SEND_COLLECTION_SUCCESSIVE_ALERTS_AFTER = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("collection.sendSuccessiveAlertsAfter", 1000*60*15); 

	protected CollectionAdapter adapter;
	protected CollectionDataSource ds;
	protected boolean collectAllData = false;
	protected FilterManager filterMgr; 
	protected double cpuLimit = -1;
	protected String chId;
	protected long lastSuccessfulRun;
	
	/**
	 * Each request copies the static thresholds when it is constructed, so the setters below
	 * change only this request.
	 */
	protected long minTimeForFirstAlert = SEND_COLLECTION_FIRST_ALERT_AFTER;
	protected long minTimeForSuccessiveAlerts = SEND_COLLECTION_SUCCESSIVE_ALERTS_AFTER;
	/**
	 * Stays -1 unless a caller supplies an earlier alert time, as CollectionAdapterTask.run does
	 * from a stored result.
	 */
	protected long lastAlertSent = -1;

	public CollectionAdapter getAdapter() {
		return adapter;
	}

	public void setCollectionAdapter(CollectionAdapter adapter) {
		this.adapter = adapter;
	}

	public CollectionDataSource getDs() {
		return ds;
	}

	public void setDs(CollectionDataSource ds) {
		this.ds = ds;
		// Links the data source back to this request; a null source is stored without any
		// back-link.
		if(ds != null)
			ds.setRequest(this);
	}

	public boolean isCollectAllData() {
		return collectAllData;
	}

	public void setCollectAllData(boolean collectAllData) {
		this.collectAllData = collectAllData;
	}

	public FilterManager getFilterMgr() {
		return filterMgr;
	}

	public void setFilterMgr(FilterManager filterMgr) {
		this.filterMgr = filterMgr;
	}

	public double getCpuLimit() {
		return cpuLimit;
	}

	public void setCpuLimit(double cpuLimit) {
		this.cpuLimit = cpuLimit;
	}

	public String getChId() {
		return chId;
	}

	public void setChId(String chId) {
		this.chId = chId;
	}

	public long getLastSuccessfulRun() {
		return lastSuccessfulRun;
	}

	public void setLastSuccessfulRun(long lastSuccessfulRun) {
		this.lastSuccessfulRun = lastSuccessfulRun;
	}

	public long getMinTimeForFirstAlert() {
		return minTimeForFirstAlert;
	}

	public void setMinTimeForFirstAlert(long minTimeForFirstAlert) {
		this.minTimeForFirstAlert = minTimeForFirstAlert;
	}

	public long getMinTimeForSuccessiveAlerts() {
		return minTimeForSuccessiveAlerts;
	}

	public void setMinTimeForSuccessiveAlerts(long minTimeForSuccessiveAlerts) {
		this.minTimeForSuccessiveAlerts = minTimeForSuccessiveAlerts;
	}

	public long getLastAlertSent() {
		return lastAlertSent;
	}

	public void setLastAlertSent(long lastAlertSent) {
		this.lastAlertSent = lastAlertSent;
	}

}
