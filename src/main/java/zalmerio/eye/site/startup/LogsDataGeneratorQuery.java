/*
 * Holds the options for one generator run. It says which of the reports, dashboard and indexing
 * steps run, all on by default. It also holds filter collections for reports and the dashboard,
 * each given as one shared collection or as a map keyed by log id, with flags that allow a default
 * window when neither is given.
 */
package zalmerio.eye.site.startup;

import java.util.HashMap;

import zalmerio.eye.data.filters.FilterCollection;

public class LogsDataGeneratorQuery {

	protected boolean runReports = true;
	protected boolean runDashboard = true;
	protected boolean runIndexing = true;
	
	/**
	 * When set, this wins over the per-log map in createQuickReport.
	 */
	protected FilterCollection reportsFilterCollection = null;
	/**
	 * Consulted only when neither a shared nor a per-log report collection is given.
	 */
	protected boolean useDefaultReportsFilterCollection = true;
	/**
	 * A raw map keyed by log id. Its values must be FilterCollection objects because the getter
	 * casts them.
	 */
	protected HashMap reportsFitlerCollectionsByLbmId = new HashMap();

	/**
	 * These dashboard fields work the same way as the report fields above.
	 */
	protected FilterCollection dashboardFilterCollection = null;
	protected boolean useDefaultDashboardFilterCollection = true;
	protected HashMap dashboardFitlerCollectionsByLbmId = new HashMap();
	
	public LogsDataGeneratorQuery() {
		
	}

	public LogsDataGeneratorQuery(boolean runReports, boolean runDashboard, boolean runIndexing) {
		this();
		this.runReports = runReports;
		this.runDashboard = runDashboard;
		this.runIndexing = runIndexing;
	}



	public boolean isRunReports() {
		return runReports;
	}

	public void setRunReports(boolean runReports) {
		this.runReports = runReports;
	}

	public boolean isRunDashboard() {
		return runDashboard;
	}

	public void setRunDashboard(boolean runDashboard) {
		this.runDashboard = runDashboard;
	}

	public boolean isRunIndexing() {
		return runIndexing;
	}

	public void setRunIndexing(boolean runIndexing) {
		this.runIndexing = runIndexing;
	}

	public FilterCollection getReportsFilterCollection() {
		return reportsFilterCollection;
	}

	public void setReportsFilterCollection(FilterCollection reportsFilterCollection) {
		this.reportsFilterCollection = reportsFilterCollection;
	}

	public boolean isUseDefaultReportsFilterCollection() {
		return useDefaultReportsFilterCollection;
	}

	public void setUseDefaultReportsFilterCollection(boolean useDefaultReportsFilterCollection) {
		this.useDefaultReportsFilterCollection = useDefaultReportsFilterCollection;
	}

	public HashMap getReportsFitlerCollectionsByLbmId() {
		return reportsFitlerCollectionsByLbmId;
	}

	public FilterCollection getReportsFilterCollectionByLbmId(String lbmId) {		
		// Returns null for an id with no entry.
		return (FilterCollection)reportsFitlerCollectionsByLbmId.get(lbmId);
	}

	/**
	 * Replaces the whole map, so entries added earlier are dropped.
	 */
	public void setReportsFitlerCollectionsByLbmId(HashMap reportsFitlerCollectionsByLbmId) {
		this.reportsFitlerCollectionsByLbmId = reportsFitlerCollectionsByLbmId;
	}

	/**
	 * Putting the same id again overwrites its earlier collection.
	 */
	public void addReportsFilterCollectionByLbmId(String lbmId, FilterCollection fc) {
		this.reportsFitlerCollectionsByLbmId.put(lbmId, fc);
	}

	public FilterCollection getDashboardFilterCollection() {
		return dashboardFilterCollection;
	}

	public void setDashboardFilterCollection(FilterCollection dashboardFilterCollection) {
		this.dashboardFilterCollection = dashboardFilterCollection;
	}

	public boolean isUseDefaultDashboardFilterCollection() {
		return useDefaultDashboardFilterCollection;
	}

	public void setUseDefaultDashboardFilterCollection(boolean useDefaultDashboardFilterCollection) {
		this.useDefaultDashboardFilterCollection = useDefaultDashboardFilterCollection;
	}

	public HashMap getDashboardFitlerCollectionsByLbmId() {
		return dashboardFitlerCollectionsByLbmId;
	}

	public FilterCollection getDashboardFilterCollectionByLbmId(String lbmId) {		
		return (FilterCollection)dashboardFitlerCollectionsByLbmId.get(lbmId);
	}

	public void setDashboardFitlerCollectionsByLbmId(HashMap dashboardFitlerCollectionsByLbmId) {
		this.dashboardFitlerCollectionsByLbmId = dashboardFitlerCollectionsByLbmId;
	}

	/**
	 * Putting the same id again overwrites its earlier collection.
	 */
	public void addDashboardFilterCollectionByLbmId(String lbmId, FilterCollection fc) {
		this.dashboardFitlerCollectionsByLbmId.put(lbmId, fc);		
	}
	
	
}
