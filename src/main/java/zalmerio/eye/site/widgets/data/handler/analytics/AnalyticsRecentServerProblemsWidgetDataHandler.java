/*
 * Builds a two-column table widget that lists servers from a health view model. Each row shows the
 * server name, three status images for CPU, memory and disk space, and a zoom link into the
 * analytics dashboard for that host. createWidgetUIData gets a loaded model from the base class
 * and takes its sorted host results. It passes them, with a fixed column meta, to getTableRows,
 * which builds one row per host. The model is disposed whenever it is non-null, after the rows
 * have been read from it.
 */
package zalmerio.eye.site.widgets.data.handler.analytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.computation.impl.MultiHostComputationResults;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.reports.health.ui.HealthViewModel;
import zalmerio.eye.reports.health.ui.HealthViewModelHelper;
import zalmerio.eye.reports.health.ui.HealthViewResult;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.impl.table.SearchDataModelTableMeta;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.search.ui.model.result.UISearchTableDataResult;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.hosts.measurements.computation.HostMeasurementTotals;

public class AnalyticsRecentServerProblemsWidgetDataHandler extends AnalyticsWidgetDataHandler {

	/**
	 * Create WidgetDataHandlerRequest
	 */
	public WidgetDataHandlerRequest createWidgetDataHandlerRequest(WidgetDataRequest widgetDataRequest){
		
		WidgetDataHandlerRequest widgetDataHandlerRequest = new WidgetDataHandlerRequest(widgetDataRequest);
		
		// not use cache IMPORTANT!
		widgetDataHandlerRequest.setUseCache(false);
		
		//update basic params	
		updateBasicWidgetDataHandlerRequest(widgetDataRequest,widgetDataHandlerRequest);
		
		return widgetDataHandlerRequest;
	}	
	
	/**
	 * Returns null when no model is built or the model has no current result. It returns a table
	 * result when sorted hosts exist, and otherwise a plain result carrying the "No servers
	 * metrics exist" error.
	 */
	protected UIDataResult createWidgetUIData(WidgetDataHandlerRequest widgetDataHandlerRequest){
		UISearchDataResult dataResult = null;
		HealthViewModel model = createHealthViewModel(widgetDataHandlerRequest);
		if(model != null){
			HealthViewResult currentResult = model.getCurrentResult();
			if(currentResult != null){
				MultiHostComputationResults[] topServers = model.getSortedHostsComputationResults();
				if(topServers != null && topServers.length > 0){
					//create table data result
					dataResult = new UISearchTableDataResult();
					
					//create meta
					SearchDataModelTableMeta tableMeta = createTableMeta();
					// The same meta instance is also set on every row in getTableRows, so the
					// result and its rows share one column layout.
					dataResult.setSearchDataModelMeta(tableMeta);
					
					//create table records
					List tableRows = getTableRows(widgetDataHandlerRequest,model,topServers,tableMeta);
					dataResult.addSearchResultEvents(tableRows);
				}else{
					//no data
					dataResult = new UISearchDataResult();
					dataResult.setErrorMessage("No servers metrics exist");
				}
			}
			// Disposal comes after getTableRows because the rows read the model's time filter
			// while being built.
			model.dispose();
		}
		return dataResult;
	}
	
	
	/**
	 * Both columns are strings: Server holds the name and Metrics holds the image wrapper. The
	 * link column is enabled because every row gets its own link wrapper.
	 */
	private SearchDataModelTableMeta createTableMeta(){
		SearchDataModelTableMeta tableMeta = new SearchDataModelTableMeta();
		SearchDataMetaColumnInfo [] columns = new SearchDataMetaColumnInfo[2];
		columns[0] = new SearchDataMetaColumnInfo("Server","string","");
		columns[1] = new SearchDataMetaColumnInfo("Metrics","string","");
		tableMeta.setColumns(columns);
		tableMeta.setIncludeLinkColumn(true);
		return tableMeta;
	}
	
	
	/**
	 * Rows keep the order of topServers, which arrives already sorted from the model. Each row
	 * gets the shared meta, a two-cell data array and a separate link wrapper.
	 */
	private List getTableRows(WidgetDataHandlerRequest widgetDataHandlerRequest,HealthViewModel model,MultiHostComputationResults[] topServers,SearchDataModelTableMeta tableMeta){
		List tableRows = new ArrayList();
		
		MultiHostComputationResults topResults = null;
		SearchResultTableDataRow tableRow = null;
		
		for(int i=0;i<topServers.length;i++){
			topResults = topServers[i];
			tableRow = new SearchResultTableDataRow();
			tableRow.setMeta(tableMeta);
			
			// Server
			String name = topResults.getName();
			name = ZalmerioUtil.updateAsHtmlString(name);
			
			
			//Metrics
			String cpuRiskBgSuffix = "0";
			String memoryRiskBgSuffix = "0";
			String diskSpaceRiskBgSuffix = "0";
					
			boolean cpuIsDisabled = true;
			boolean memoryIsDisabled = true;
			boolean diskSpaceIsDisabled = true;

			//cpu
			HostMeasurementTotals hostMeasurementTotals = topResults.getHostMeasurementTotals("cpu");
			// A metric counts as available only when the host has measurement totals for that
			// group; the weight alone does not decide this.
			if(hostMeasurementTotals != null){
				cpuIsDisabled = false;
			}
			
			double cpuRisk = topResults.getWeightByGroupType("cpu");
			// A negative weight falls back to suffix "0"; any weight of zero or more is mapped by
			// HealthViewModelHelper.
			if(cpuRisk >= 0){
				cpuRiskBgSuffix = String.valueOf(HealthViewModelHelper.getRiskClassNameSuffix(cpuRisk));
			}else{
				cpuRiskBgSuffix = "0";
			}
			// Missing data takes precedence over risk. When data exists, a weight of 3.0 or more
			// gives "CPU Problem", while 2.9 stays "CPU OK". The memory and disk blocks below
			// follow the same rules.
			String cpuTitle = "CPU OK";
			if(cpuIsDisabled){
				cpuTitle = "No CPU data is available";
			}else if(cpuRisk >= 3.0){
				cpuTitle = "CPU Problem";
			}
			
			//memory
			hostMeasurementTotals = topResults.getHostMeasurementTotals("memory");
			if(hostMeasurementTotals != null){
				memoryIsDisabled = false;
			}
			
			double memoryRisk = topResults.getWeightByGroupType("memory");
			if(memoryRisk >= 0){
				memoryRiskBgSuffix = String.valueOf(HealthViewModelHelper.getRiskClassNameSuffix(memoryRisk));
			}else{
				memoryRiskBgSuffix = "0";
			}
			String memoryTitle = "Memory OK";
			if(memoryIsDisabled){
				memoryTitle = "No Memory data is available";
			}else if(memoryRisk >= 3.0){
				memoryTitle = "Memory Problem";
			}

			
			//disk space
			hostMeasurementTotals = topResults.getHostMeasurementTotals("diskSpace");
			if(hostMeasurementTotals != null){
				diskSpaceIsDisabled = false;
			}
			
			double diskSpaceRisk = topResults.getWeightByGroupType("diskSpace");
			if(diskSpaceRisk >= 0){
				diskSpaceRiskBgSuffix = String.valueOf(HealthViewModelHelper.getRiskClassNameSuffix(diskSpaceRisk));
			}else{
				diskSpaceRiskBgSuffix = "0";
			}
			String diskSpaceTitle = "Disk Space OK";
			if(diskSpaceIsDisabled){
				diskSpaceTitle = "No Disk Space data is available";
			}else if(diskSpaceRisk >= 3.0){
				diskSpaceTitle = "Disk Space Problem";
			}
			
			
			// Index 0 is CPU, 1 is memory and 2 is disk space in both the tooltip and image
			// arrays, so the two arrays must stay aligned.
			int numberOfImages = 3;

			String [] links = null;
			String [] tooltips = new String[numberOfImages];
			String [] imagePaths = new String[numberOfImages];

			
			//cpu
			tooltips[0] = cpuTitle;
			// The path is the metric prefix plus either "Disabled" or the risk suffix, then
			// ".gif". For example, available CPU data with suffix "0" gives
			// ".../mainTable/cpu0.gif", and missing data gives ".../mainTable/cpuDisabled.gif".
			imagePaths[0] = new StringBuilder("[BASE_DIRECTORY]images/dashboard/mainTable/cpu").
								append(cpuIsDisabled ? "Disabled" : cpuRiskBgSuffix).append(".gif").
								toString();

			//memory
			tooltips[1] = memoryTitle;
			imagePaths[1] = new StringBuilder("[BASE_DIRECTORY]images/dashboard/mainTable/memory").
								append(memoryIsDisabled ? "Disabled" : memoryRiskBgSuffix).append(".gif").
								toString();
			
			//disk space
			tooltips[2] = diskSpaceTitle;
			imagePaths[2] = new StringBuilder("[BASE_DIRECTORY]images/dashboard/mainTable/disk").
								append(diskSpaceIsDisabled ? "Disabled" : diskSpaceRiskBgSuffix).append(".gif").
								toString();
			
			// links is still null here. New arrays are allocated just below instead of reusing
			// these, so the metric wrapper's tooltip and image arrays are not overwritten by the
			// link wrapper's values.
			GridValueWrapper metricsWrapper = GridValueWrapper.createImageLinkGridValueWrapper(links, tooltips, imagePaths);

			//link wrapper
			int numberOfLinks = 1;
			links = new String[numberOfLinks];
			tooltips = new String[numberOfLinks];
			imagePaths = new String[numberOfLinks];
			
			//open analytics
			String analyticsCompId = "Analytics";
			
			String id = topResults.getId();
			
			// Relies on the model having a time filter, which createHealthViewModel sets from the
			// configuration.
			DateFilter dateFilter = model.getTimeFilter();
			Date minDate = dateFilter.getMinDate();
			Date maxDate = dateFilter.getMaxDate();
			
			// The forward target carries "%253F", a "?" percent-encoded twice, so it matches the
			// doubly encoded query string appended below.
			String link = new StringBuilder("[BASE_DIRECTORY]componentAction.jsp?selectedCompId=").
			         	append(analyticsCompId).
			         	append("&forward=root.jsp?mainPage=dashboard/view/loadObjectDashboardModel.jsp%253F").toString();
			
			StringBuffer buffer = new StringBuffer();
			// startTime and endTime are epoch milliseconds, or -1 when the filter has no lower or
			// upper bound.
			buffer.append("objectType=").
			append("Host").
			append("&objectId=").
			append(id).
			append("&startTime=").
			append(minDate == null ? -1 : minDate.getTime()).
			append("&endTime=").
			append(maxDate == null ? -1 : maxDate.getTime());
			
			
			// The order of the two replacements matters. First "&" becomes "%26", then every "%",
			// including those just produced, becomes "%25". So "Host&objectId=7" ends as
			// "Host%2526objectId=7", which is double-encoded like the "%253F" prefix.
			String queryString = buffer.toString();
			
			// encode & 
			queryString = ZalmerioUtil.replaceAll(queryString, "&", "%26");
			// encode % 
			queryString = ZalmerioUtil.replaceAll(queryString, "%", "%25");
			
			link = new StringBuilder(link).append(queryString).toString();
			
			links[0] = link;
			
			String analyticsCompName = Configuration.getInstance().getString("analyticsHeaderDisplayName");
			
			tooltips[0] = new StringBuilder("View server in ").append(analyticsCompName).toString();
	
			imagePaths[0] = "[BASE_DIRECTORY]images/widgets/dashboard/gadget/tableRowZoom.gif";
			
			GridValueWrapper linkWrapper = GridValueWrapper.createImageLinkGridValueWrapper(links, tooltips, imagePaths);
			
			// Cell order must match createTableMeta: the name goes under Server and the image
			// wrapper under Metrics. The zoom link goes into the link column through
			// setLinkWrapper rather than into the data array.
			Object [] data = new Object[2];
			data[0] = name;
			data[1] = metricsWrapper;
			
			tableRow.setData(data);
			tableRow.setLinkWrapper(linkWrapper);
			tableRows.add(tableRow);
		}	
		
	
		
		return tableRows;
	}
	
	
	/**
	 * The response type is fixed for every request, regardless of the request's parameters.
	 */
	protected int getWidgetDataResponseType(WidgetDataHandlerRequest widgetDataHandlerRequest){
		return 2;
	}
	
}
