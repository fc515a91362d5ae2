/*
 * Builds a table of the top problems found by the health view model for the requesting user:
 * source, problem name and severity. Rows whose type is "Filter" or "knowledge" also get a
 * JavaScript link that opens the matching log. createWidgetUIData builds the model, reads the top
 * computation results of its current result's root node, and turns each one into a row. The model
 * is disposed once the rows are built. The result is null when there is no model or no current
 * result, and it is a message-only result when there are no top results.
 */
package zalmerio.eye.site.widgets.data.handler.analytics;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.computation.TopComputationResult;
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

public class AnalyticsRecentLogProblemsWidgetDataHandler extends AnalyticsWidgetDataHandler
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
		
		HealthViewModel model = null;
		
		model = createHealthViewModel(widgetDataHandlerRequest);
		if(model != null)
		{
			HealthViewResult currentResult = model.getCurrentResult();
			// get the health results
			
			if(currentResult != null)
			{
				
				
				
				// The root node element and its computation results must be non-null whenever a
				// current result exists.
				TopComputationResult[] topResultsElements = currentResult.getRootNodeResultElement().getComputationResults().getTopResults();
				if(topResultsElements != null && topResultsElements.length > 0)
				{
					dataResult = new UISearchTableDataResult();
					
					// The first column's header depends on the model's view-by setting.
					SearchDataModelTableMeta tableMeta = createTableMeta(model.getViewBy());
					dataResult.setSearchDataModelMeta(tableMeta);
					
					List tableRows = getTableRows(widgetDataHandlerRequest, topResultsElements, tableMeta);
					
					dataResult.addSearchResultEvents(tableRows);
					
				}
				else
				{
					dataResult = new UISearchDataResult();
					dataResult.setErrorMessage("No problems were found");
				}
					
				
			}			
				
			// Disposed only after the rows have been built, because the row builder reads the
			// model's result elements. The method returns null if the model or its current result
			// is missing.
			model.dispose();
		}
		
		
		return dataResult;
		
	}
	private SearchDataModelTableMeta createTableMeta(String viewBy)
	{
		SearchDataModelTableMeta tableMeta = new SearchDataModelTableMeta();
		
		
		SearchDataMetaColumnInfo[] columns = new SearchDataMetaColumnInfo[3];
		String sourceText = "";
		// viewBy must be non-null. Any value other than the three listed leaves the first header
		// as an empty string.
		if(viewBy.equals("folders"))
			sourceText = "Folder/Log";	
		else if(viewBy.equals("applications"))
			sourceText = "Application";
		else if(viewBy.equals("servers"))
			sourceText = "Server";
		columns[0] =  new SearchDataMetaColumnInfo(sourceText, "string", "");
		columns[1] =  new SearchDataMetaColumnInfo("Problem", "string", "");
		columns[2] =  new SearchDataMetaColumnInfo("Severity", "string", "");
		
		tableMeta.setColumns(columns);
		tableMeta.setIncludeLinkColumn(true);
		return tableMeta;
	}
	private List getTableRows(WidgetDataHandlerRequest widgetDataHandlerRequest, TopComputationResult[] topResultsElements, SearchDataModelTableMeta tableMeta)
	{
		List tableRows = new ArrayList();
		
		TopComputationResult topResults = null;
		SearchResultTableDataRow tableRow = null;		
		
		for(int i=0;i<topResultsElements.length;i++)
		{
			topResults = topResultsElements[i];
			
			tableRow = new SearchResultTableDataRow();
			tableRow.setMeta(tableMeta);
			
			// A result with no parent is shown with the source "N/A".
			String sourceName = topResults.getParent() == null ? "N/A" : topResults.getParent().getName();
			sourceName = ZalmerioUtil.updateAsHtmlString(sourceName);
			
			
			
			String name = topResults.getName();
			name = ZalmerioUtil.updateAsHtmlString(name);
			
			// The result's weight is used as the risk value for the severity colour and text.
			double risk = topResults.getWeight();
			String riskColor = HealthViewModelHelper.getRiskColor(risk);
			String formattedRisk = HealthViewModelHelper.getFormattedRisk(risk);
			
			GridValueWrapper riskWrapper = new GridValueWrapper();
			riskWrapper.setValue(formattedRisk);
			riskWrapper.addStyle("color", riskColor);
			riskWrapper.addStyle("font-weight", "bold");
			
			
			GridValueWrapper linkWrapper = null;
			String type = topResults.getType();
			// type must be non-null. Rows of any other type keep a null link wrapper and so have
			// no link.
			if(type.equals("Filter") || type.equals("knowledge"))
			{
				// link to log
				
				boolean isKnowledge = type.equals("knowledge");
				
				
				
				
				String sourceId = topResults.getSourcesStr(",");
				String id = topResults.getId();
				
				
				// escape the id for use inside a JavaScript string literal
				String idForJavaScript = id;
				// The values go into single-quoted JavaScript arguments, so after the HTML update
				// any single quote left is backslash-escaped. For example, a'b becomes a\'b and
				// does not end the string early.
				idForJavaScript = ZalmerioUtil.updateAsHtmlString(idForJavaScript);
				idForJavaScript = ZalmerioUtil.replaceAll(idForJavaScript, "'", "\\\'");
				String sourceIdForJavaScript = sourceId;
				sourceIdForJavaScript = ZalmerioUtil.updateAsHtmlString(sourceIdForJavaScript);
				sourceIdForJavaScript = ZalmerioUtil.replaceAll(sourceIdForJavaScript, "'", "\\\'");
				int numberOfLinks = 1;
				String[] links = new String[numberOfLinks];
				String[] tooltips = new String[numberOfLinks];
				String[] imagePaths = new String[numberOfLinks];
				
				
				// isKnowledge is joined into the call as the string 'true' or 'false'. The source
				// ids are passed as one comma-separated string.
				links[0] = "javascript:openLogFromDashboard0('[BASE_DIRECTORY]','" + sourceIdForJavaScript + "', '" + idForJavaScript + "', '" + isKnowledge + "', '', '', 'false',null,false,'HomePageHealthViewModel')";
				tooltips[0] = "View in log"; 
				imagePaths[0] = "[BASE_DIRECTORY]images/widgets/dashboard/gadget/tableRowZoom.gif";
				
				linkWrapper = GridValueWrapper.createImageLinkGridValueWrapper(links, tooltips, imagePaths);
				linkWrapper.setTarget("");
			}
			
			// The order here matches the columns: source, problem, severity.
			Object[] data = new Object[3];
			data[0] = sourceName;
			data[1] = name; 
			data[2] = riskWrapper; 
			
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
