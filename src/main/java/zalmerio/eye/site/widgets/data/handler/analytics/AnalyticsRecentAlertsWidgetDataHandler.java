/*
 * Builds a three-column table of recent dashboard alerts for the requesting user: target, severity
 * and time, with a link per row to the alert's object dashboard. Caching is turned off for these
 * requests. createWidgetUIData fetches the alerts, builds the column metadata once, and
 * getTableRows fills one row per alert in the same column order. When no alerts come back, the
 * result holds only the message "No alerts exist".
 */
package zalmerio.eye.site.widgets.data.handler.analytics;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.reports.health.ui.DashboardAlert;
import zalmerio.eye.reports.health.ui.DashboardAlertsManager;
import zalmerio.eye.reports.health.ui.HealthViewModelHelper;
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

public class AnalyticsRecentAlertsWidgetDataHandler extends AnalyticsWidgetDataHandler
{
	public WidgetDataHandlerRequest createWidgetDataHandlerRequest(WidgetDataRequest widgetDataRequest)
	{
		WidgetDataHandlerRequest widgetDataHandlerRequest = new WidgetDataHandlerRequest(widgetDataRequest);
		
		// Caching is switched off before the shared request setup runs.
		widgetDataHandlerRequest.setUseCache(false);
		
		updateBasicWidgetDataHandlerRequest(widgetDataRequest, widgetDataHandlerRequest);
		
		return widgetDataHandlerRequest;
	}
	protected UIDataResult createWidgetUIData(WidgetDataHandlerRequest widgetDataHandlerRequest)
	{
		UISearchDataResult dataResult = null;
		
		
		// get the last alerts results
		List recentAlerts = DashboardAlertsManager.getInstance().getRecentAlerts(widgetDataHandlerRequest.getUserContext(), 10);
		
		// A null and an empty list are handled alike: a plain result with a message instead of a
		// table.
		if(recentAlerts != null && recentAlerts.size() > 0)
		{
			dataResult = new UISearchTableDataResult();
			
			SearchDataModelTableMeta tableMeta = createTableMeta();
			dataResult.setSearchDataModelMeta(tableMeta);
			
			
			List tableRows = getTableRows(widgetDataHandlerRequest, recentAlerts, tableMeta);
			
			dataResult.addSearchResultEvents(tableRows);
		}
		else
		{
			dataResult = new UISearchDataResult();
			dataResult.setErrorMessage("No alerts exist");
		}
		
		
		
		return dataResult;
		
	}
	/**
	 * The column order here must match the data array filled in getTableRows. The link column is
	 * turned on so each row's link wrapper is shown.
	 */
	private SearchDataModelTableMeta createTableMeta()
	{
		SearchDataModelTableMeta tableMeta = new SearchDataModelTableMeta();
		
		
		SearchDataMetaColumnInfo[] columns = new SearchDataMetaColumnInfo[3];
		columns[0] =  new SearchDataMetaColumnInfo("Target", "string", "");
		columns[1] =  new SearchDataMetaColumnInfo("Severity", "string", "");
		columns[2] =  new SearchDataMetaColumnInfo("Time", "string", "");
		
		tableMeta.setColumns(columns);
		tableMeta.setIncludeLinkColumn(true);
		return tableMeta;
	}
	private List getTableRows(WidgetDataHandlerRequest widgetDataHandlerRequest, List recentAlerts, SearchDataModelTableMeta tableMeta)
	{
		List tableRows = new ArrayList();
		
		DashboardAlert alert = null;
		SearchResultTableDataRow tableRow = null;		
		
		for(int i=0;i<recentAlerts.size();i++)
		{
			alert = (DashboardAlert)recentAlerts.get(i);
			
			tableRow = new SearchResultTableDataRow();
			tableRow.setMeta(tableMeta);
			
			String typeDisplay =  alert.getZalmerioObjectTypeDisplay();
			
			String name = alert.getZalmerioObjectName();
			// The name is converted with updateAsHtmlString before the empty check, so an empty
			// name is replaced afterwards by "Global" when the type display is empty or "Global".
			// Otherwise it becomes "&nbsp;", for example "Server &nbsp;", so the cell is not left
			// blank.
			name = ZalmerioUtil.updateAsHtmlString(name);
			if(name == null || name.length() == 0)
			{
				if(typeDisplay == null || typeDisplay.length() == 0 || typeDisplay.equals("Global"))
					name = "Global";
				else
					name = "&nbsp;";
			}
			
			
			
			
			double risk = alert.getRisk();
			// The same risk value gives both the colour and the displayed text, so severity cells
			// are shown in bold in the helper's colour.
			String riskColor = HealthViewModelHelper.getRiskColor(risk);
			String formattedRisk = HealthViewModelHelper.getFormattedRisk(risk);
			
			GridValueWrapper riskWrapper = new GridValueWrapper();
			riskWrapper.setValue(formattedRisk);
			riskWrapper.addStyle("color", riskColor);
			riskWrapper.addStyle("font-weight", "bold");
			
			
			String executionTimeStr = alert.getExecutionTimeStr();
			
			// add a link to view the health results via a dashboard
			
			
			String analyticsCompId = "Analytics";
			
			int numberOfLinks = 1;
			String[] links = new String[numberOfLinks];
			String[] tooltips = new String[numberOfLinks];
			String[] imagePaths = new String[numberOfLinks];
			
			
		
			
			// add a direct link to the alert using a forward to the object dashboard
			links[0] = "[BASE_DIRECTORY]componentAction.jsp?selectedCompId=" + analyticsCompId + "&forward=root.jsp?mainPage=dashboard/view/loadObjectDashboardModel.jsp%253FobjectType=" + alert.getZalmerioObjectType() + "%2526objectId=" + alert.getZalmerioObjectId() + "%2526startTime=" + alert.getStartTime() + "%2526endTime=" + alert.getEndTime(); 
			tooltips[0] = "Show alert"; 
			imagePaths[0] = "[BASE_DIRECTORY]images/widgets/dashboard/gadget/tableRowZoom.gif";
			
			GridValueWrapper linkWrapper = GridValueWrapper.createImageLinkGridValueWrapper(links, tooltips, imagePaths);
			
			// Target is the type display and name joined by a space; severity holds the styled
			// wrapper rather than a plain string.
			Object[] data = new Object[3];
			data[0] = typeDisplay + " " + name;
			data[1] = riskWrapper; 
			data[2] = executionTimeStr; 
			
			tableRow.setData(data);
			tableRow.setLinkWrapper(linkWrapper);
			
			tableRows.add(tableRow);
			
		}
		
		return tableRows;
		
	}
	protected int getWidgetDataResponseType(WidgetDataHandlerRequest widgetDataHandlerRequest)
	{
		return 2;
	}

}
