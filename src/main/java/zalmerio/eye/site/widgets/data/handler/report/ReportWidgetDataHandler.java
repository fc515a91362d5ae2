/*
 * Supplies dashboard widget data taken from the last run of an aggregated report.
 * createWidgetDataHandlerRequest reads the report id and an encoded case id from the widget
 * request and stores them in a ReportCaseWrapper under REPORT_CASE_WRAPPER_KEY. createWidgetUIData
 * takes that wrapper back, splits the case id into case type, response type and inner case id, and
 * opens the report's last runtime through an AggReportViewer. It then builds pie-chart, over-time
 * chart or table data, or an error result. It also writes the viewer id into the wrapper, and
 * populateResultLinks reads that id, so links rely on createWidgetUIData having run first for the
 * same request.
 */
package zalmerio.eye.site.widgets.data.handler.report;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.agg.result.AggReportHelper;
import zalmerio.eye.reports.agg.result.AggReportRuntime;
import zalmerio.eye.reports.agg.result.FunctionResult;
import zalmerio.eye.reports.agg.result.view.AggCaseResultViewer;
import zalmerio.eye.reports.agg.result.view.AggCaseTableModel;
import zalmerio.eye.reports.agg.result.view.AggReportViewer;
import zalmerio.eye.reports.agg.result.view.AggResultViewerGraph;
import zalmerio.eye.reports.agg.result.view.AggResultViewerTable;
import zalmerio.eye.reports.agg.result.view.FunctionsAggReportViewer;
import zalmerio.eye.reports.ui.model.result.UIReportDataResult;
import zalmerio.eye.reports.ui.model.result.UIReportOverTimeChartDataResult;
import zalmerio.eye.reports.ui.model.result.UIReportPieChartDataResult;
import zalmerio.eye.reports.ui.model.result.UIReportTableDataResult;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChart;
import zalmerio.eye.site.ui.charts.view.data.PieChartDataSet;
import zalmerio.eye.site.ui.charts.view.types.PieChart;
import zalmerio.eye.site.ui.charts.view.types.XYChart;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandler;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;

public class ReportWidgetDataHandler extends WidgetDataHandler
{
	/**
	 * Separators inside the combined case id; ReportCaseWrapper splits on the first two, and the
	 * logFunctionAgg branch splits on the third.
	 */
	public static final String CASE_TYPE_SEPARATOR="#xplg_case_type#";
	public static final String RESPONSE_TYPE_SEPARATOR="#xplg_response_type#";
	public static final String FUNCTION_KEY_SEPARATOR="#xplg_function_key#";
	
	//Report available gadgets types
	public static final String REPORT_GADGET_PIE_CHART="pieChart";
	/**
	 * The three response types are compared with the response-type part of the case id, both when
	 * building data and when choosing the numeric response type.
	 */
	public static final String REPORT_GADGET_OVER_TIME_GRAPH="overTimeGraph";
	public static final String REPORT_GADGET_TABLE="table";
	
	/**
	 * Parameter names read from the incoming widget request; the report id is copied into the
	 * handler request, where getDataLogs reads it again.
	 */
	public static final String PARAM_XPLG_REPORT_ID="xplg_reportId";
	public static final String PARAM_XPLG_CASE_ID="xplg_caseId";
	
	/**
	 * Key under which the ReportCaseWrapper travels in the handler request's extension data
	 * between the methods below.
	 */
	public static final String REPORT_CASE_WRAPPER_KEY="caseWrapper";

	@Override
	public WidgetDataHandlerRequest createWidgetDataHandlerRequest(WidgetDataRequest widgetDataRequest) {
		WidgetDataHandlerRequest widgetDataHandlerRequest = new WidgetDataHandlerRequest(widgetDataRequest);
		widgetDataHandlerRequest.setUseCache(false);
		updateBasicWidgetDataHandlerRequest(widgetDataRequest, widgetDataHandlerRequest);
		String xplgReportId = widgetDataRequest.getParam(PARAM_XPLG_REPORT_ID);
		// Both the report id and the case id must be non-null and non-empty; otherwise the method
		// returns null and no handler request is built.
		if ((xplgReportId!=null)&&(xplgReportId.length()>0))
		{
			widgetDataHandlerRequest.addParam(PARAM_XPLG_REPORT_ID,xplgReportId,true);
			String xplgCaseId = widgetDataRequest.getParam(PARAM_XPLG_CASE_ID);
			if ((xplgCaseId!=null)&&(xplgCaseId.length()>0))
			{
				widgetDataHandlerRequest.addParam(PARAM_XPLG_CASE_ID,xplgCaseId,true);
				// The wrapper keeps the case id still encoded; the getters of ReportCaseWrapper
				// parse it each time they are called.
				ReportCaseWrapper wrapper = new ReportCaseWrapper();
				wrapper.reportId=xplgReportId;
				wrapper.caseId=xplgCaseId;
				widgetDataHandlerRequest.addExtData(REPORT_CASE_WRAPPER_KEY, wrapper);
				return widgetDataHandlerRequest;
			}
		}
		
		return null;
	}
	
	@Override
	protected UIDataResult createWidgetUIData(WidgetDataHandlerRequest widgetDataHandlerRequest)
	{
		UIReportDataResult dataResult = null;
		// With no wrapper the method falls through and returns null instead of an error result.
		ReportCaseWrapper wrapper = (ReportCaseWrapper)widgetDataHandlerRequest.getExtData(REPORT_CASE_WRAPPER_KEY);
		if (wrapper!=null)
		{
			String reportId = wrapper.reportId;
			String caseType = wrapper.getCaseType();
			String caseId = wrapper.getCaseId();
			String responseType = wrapper.getResponseType();
			ReportsManager reportMgr = ReportsManager.getInstance();
			Report report = reportMgr.getReportById(reportId);
			if (report!=null)
			{
				ReportRuntime reportRuntime = report.getLastReportRuntime();
				
				// Only an aggregated runtime can be viewed here; a missing runtime or any other
				// runtime type leads to the "does not have results" error below.
				if ((reportRuntime!=null)&&(reportRuntime instanceof AggReportRuntime))
				{
					AggReportRuntime aggReportRuntime = (AggReportRuntime)reportRuntime;
					AggReportViewer viewer = new AggReportViewer();
					viewer.setReport(report);
					viewer.setReportRuntime(aggReportRuntime);
					viewer.setBaseDirectory(widgetDataHandlerRequest.getBaseDirectory());
					viewer.setUserContext(widgetDataHandlerRequest.getUserContext());
					// init is called after report, runtime, base directory and user context are
					// set, so it sees all of them.
					viewer.init();
					AggCaseResultViewer result = null;
					// For this case type the inner id may carry a function key, e.g.
					// "c1#xplg_function_key#f9" gives case id "c1" and function id "f9"; without
					// the separator the whole id is the case id and the function id stays empty.
					if(caseType.equals("logFunctionAgg"))				
					{		
						String tmpCaseId = caseId;
						String tmpFunctionId="";
						int index=tmpCaseId.indexOf(FUNCTION_KEY_SEPARATOR);
						if (index!=-1)
						{
							tmpCaseId=caseId.substring(0,index);
							tmpFunctionId=caseId.substring(index+FUNCTION_KEY_SEPARATOR.length());
						}	
						result = viewer.getReportResult(caseType, tmpCaseId);
						// The else branch covers both a missing result and an empty function id,
						// so a logFunctionAgg case without a function key always gets the
						// no-results error.
						if ((result!=null)&&(tmpFunctionId.length()>0))
						{
							//Load function result
							wrapper.viewerId=result.getId();
							// The cast relies on a logFunctionAgg result being a
							// FunctionsAggReportViewer.
							FunctionsAggReportViewer functionViewer = (FunctionsAggReportViewer)result;
							// Other functions are removed before init, so the viewer is
							// initialised for the chosen function only.
							functionViewer.removeOther(tmpFunctionId);
							functionViewer.init();
							FunctionResult functionResult = functionViewer.getFunctionResult(tmpFunctionId);
							if (functionResult!=null)
							{
								// Only over-time graph and table are handled for function cases; a
								// pie-chart response type leaves dataResult null.
								if (responseType.equals(REPORT_GADGET_OVER_TIME_GRAPH))
								{
									dataResult = createReportOverTimeChartUIData(result);
									if (dataResult!=null)
									{
										// The data is stamped with the runtime's running time, and
										// the flag tells callers not to replace that stamp.
										dataResult.setResultTimestamp(reportRuntime.getRunningTime());
										dataResult.setNeedToUpdateResultTimestamp(false);
									}
								}
								else
								if (responseType.equals(REPORT_GADGET_TABLE))
								{
									// The table comes from this function's own table viewer, not
									// from the first table of the whole result.
									AggResultViewerTable viewerTable = functionViewer.getTableFunctionViewer(functionResult);
									if (viewerTable!=null)
									{
										dataResult = createReportTableUIData(viewerTable.getTableModel());
										if (dataResult!=null)
										{
											dataResult.setResultTimestamp(reportRuntime.getRunningTime());
											dataResult.setNeedToUpdateResultTimestamp(false);
										}
									}
								}
							}	
						}
						else
						{
							dataResult = new UIReportDataResult();
							dataResult.setErrorTitle("[Report Result Error]");
							dataResult.setErrorMessage("Selected report case does not have results");
							StringBuffer buffer = new StringBuffer();
							buffer.append("<br>Possible reasons:");
							buffer.append("<br>Report case was never generated");
							buffer.append("<br>Permissions problem");
							dataResult.setErrorQuery(buffer.toString());
						}
					}
					else
					{
						// Other case types look up the result with the full inner case id, with no
						// function-key split.
						result = viewer.getReportResult(caseType, caseId);
						if (result!=null)
						{
							// The viewer id is kept so populateResultLinks can point the link at
							// this exact viewer.
							wrapper.viewerId=result.getId();
							result.init();
							// A response type matching none of the three branches leaves
							// dataResult null.
							if (responseType.equals(REPORT_GADGET_PIE_CHART))
							{
								dataResult = createReportPieChartUIData(result);
								if (dataResult!=null)
								{
									dataResult.setResultTimestamp(reportRuntime.getRunningTime());
									dataResult.setNeedToUpdateResultTimestamp(false);
								}
							}
							else
							if (responseType.equals(REPORT_GADGET_OVER_TIME_GRAPH))
							{
								dataResult = createReportOverTimeChartUIData(result);
								if (dataResult!=null)
								{
									dataResult.setResultTimestamp(reportRuntime.getRunningTime());
									dataResult.setNeedToUpdateResultTimestamp(false);
								}
							}
							else
							if (responseType.equals(REPORT_GADGET_TABLE))
							{
								dataResult = createReportTableUIData(result);
								if (dataResult!=null)
								{
									dataResult.setResultTimestamp(reportRuntime.getRunningTime());
									dataResult.setNeedToUpdateResultTimestamp(false);
								}
							}
						}
						else
						{
							dataResult = new UIReportDataResult();
							dataResult.setErrorTitle("[Report Result Error]");
							dataResult.setErrorMessage("Selected report case does not have results");
							StringBuffer buffer = new StringBuffer();
							buffer.append("<br>Possible reasons:");
							buffer.append("<br>Report case was never generated");
							buffer.append("<br>Permissions problem");
							dataResult.setErrorQuery(buffer.toString());
						}
					}
				}
				else
				{
					// Reached when the report exists but its last runtime is missing or not
					// aggregated.
					dataResult = new UIReportDataResult();
					dataResult.setErrorTitle("[Report Result Error]");
					dataResult.setErrorMessage("Selected report does not have results");
					StringBuffer buffer = new StringBuffer();
					buffer.append("<br>Possible reasons:");
					buffer.append("<br>Report was never generated");
					buffer.append("<br>Permissions problem");
					dataResult.setErrorQuery(buffer.toString());
				}	
			}
			else
			{
				// Reached when no report has the given id.
				dataResult = new UIReportDataResult();
				dataResult.setErrorTitle("[Sources Error]");
				dataResult.setErrorMessage("Selected report was not found");
				StringBuffer buffer = new StringBuffer();
				buffer.append("<br>Possible reasons:");
				buffer.append("<br>Report does not exist");
				buffer.append("<br>Permissions problem");
				dataResult.setErrorQuery(buffer.toString());
			}
		}
		
		// Null when there was no wrapper, when a builder found no matching chart or table, or when
		// the response type was not handled.
		return dataResult;
	}
	
	/**
	 * Turns off links in the table model, then uses only the first table viewer; returns null when
	 * there is none.
	 */
	protected UIReportTableDataResult createReportTableUIData(AggCaseResultViewer result)
	{
		result.setIncludeLinksInTableModel(false);
		AggResultViewerTable[] tableViewers = result.getTableViewer();
		if ((tableViewers!=null)&&(tableViewers.length>0))
		{
			AggCaseTableModel tableModel = tableViewers[0].getTableModel();
			return createReportTableUIData(tableModel);
		}
		return null;
	}
	
	/**
	 * Wraps the model as it is; null in, null out.
	 */
	protected UIReportTableDataResult createReportTableUIData(AggCaseTableModel tableModel)
	{
		if (tableModel!=null)
		{
			UIReportTableDataResult dataResult = new UIReportTableDataResult();
			dataResult.setTableModel(tableModel);
			return dataResult;
		}
		return null;
	}
	
	/**
	 * Scans the graphs in order and uses the first whose chart info is pie-chart info holding a
	 * PieChart; null if none matches.
	 */
	protected UIReportPieChartDataResult createReportPieChartUIData(AggCaseResultViewer result)
	{
		AggResultViewerGraph[] graphs = result.getGraphsResults();
		AggResultViewerGraph graph = null;
		Object chartInfo=null;
		ZalmeRioChart chart=null;
		for (int i=0;i<graphs.length;i++)
		{
			graph=graphs[i];
			chartInfo = graph.getChartInfo();
			if ((chartInfo!=null)&&(chartInfo instanceof AggReportHelper.PieChartInfo))
			{
				chart = ((AggReportHelper.PieChartInfo)chartInfo).getChart();
				if ((chart!=null)&&(chart instanceof PieChart))
				{
					return createReportPieChartUIData((PieChart)chart);
				}
			}
		}
		return null;
	}
	
	/**
	 * Only the first data set's categories are used; a chart with no data sets still gives a
	 * result, just without categories.
	 */
	protected UIReportPieChartDataResult createReportPieChartUIData(PieChart chart)
	{
		if (chart!=null)
		{
			UIReportPieChartDataResult dataResult = new UIReportPieChartDataResult();
			List dataSets = chart.getDataSets();
			if ((dataSets!=null)&&(dataSets.size()>0))
			{
				PieChartDataSet dataSet = (PieChartDataSet)dataSets.get(0);
				dataResult.setPieCategories(dataSet.getDataset());
			}
			return dataResult;
		}
		return null;
	}
	
	/**
	 * Scans the graphs in order for the first over-time chart info holding an XYChart, then passes
	 * the info object itself on, not the chart.
	 */
	protected UIReportOverTimeChartDataResult createReportOverTimeChartUIData(AggCaseResultViewer result)
	{
		AggResultViewerGraph[] graphs = result.getGraphsResults();
		AggResultViewerGraph graph = null;
		Object chartInfo=null;
		ZalmeRioChart chart=null;
		for (int i=0;i<graphs.length;i++)
		{
			graph=graphs[i];
			chartInfo = graph.getChartInfo();
			if ((chartInfo!=null)&&(chartInfo instanceof AggReportHelper.OverTimeChartInfo))
			{
				chart = ((AggReportHelper.OverTimeChartInfo)chartInfo).getChart();
				if ((chart!=null)&&(chart instanceof XYChart))
				{
					return createReportOverTimeChartUIData((AggReportHelper.OverTimeChartInfo)chartInfo);
				}
			}
		}
		return null;
	}
	
	/**
	 * Wraps the chart info as it is; null in, null out.
	 */
	protected UIReportOverTimeChartDataResult createReportOverTimeChartUIData(AggReportHelper.OverTimeChartInfo chartInfo)
	{
		if (chartInfo!=null)
		{
			UIReportOverTimeChartDataResult dataResult = new UIReportOverTimeChartDataResult();
			dataResult.setChartInfo(chartInfo);
			return dataResult;
		}
		return null;
	}
	
	@Override
	protected void populateResultLinks(WidgetDataHandlerRequest widgetDataHandlerRequest, UIDataResult result)
	{
		// Links are added only to report results that are not errors and only when the request has
		// a wrapper.
		if ((result instanceof UIReportDataResult)&&(!result.isError()))
		{
			ReportCaseWrapper wrapper = (ReportCaseWrapper)widgetDataHandlerRequest.getExtData(REPORT_CASE_WRAPPER_KEY);
			if (wrapper!=null)
			{
				int numberOfLinks=1;
				String[] links = new String[numberOfLinks];
				// The placeholder at the start is left for later replacement; reportView.jsp's
				// query is percent-encoded twice (%253F, %2526), so after two decodings it becomes
				// ?reportId=…&goLast=true&viewerId=… inside the forward parameter.
				links[0]=new StringBuilder("[BASE_DIRECTORY]componentAction.jsp?selectedCompId=ZalmeRio&forward=root.jsp?mainPage=reports/reportView.jsp%253FreportId=")
				.append(wrapper.reportId).append("%2526goLast=true%2526viewerId=").append(wrapper.viewerId)
				.toString();	
				GridValueWrapper linkWrapper = GridValueWrapper.createTextLinkGridValueWrapper("View report result", links, null);
				linkWrapper.addClassName("WIDGETS_PORTAL_GADGET_GENERAL_ZOOM_IN_LINK");
				result.setGeneralLinkWrapper(linkWrapper);
			}
		}
	}
	
	/**
	 * Maps pie chart to 6, over-time graph to 4 and table to 2; a missing wrapper, missing
	 * response type or any other value gives -1.
	 */
	@Override
	protected int getWidgetDataResponseType(WidgetDataHandlerRequest widgetDataHandlerRequest)
	{
		ReportCaseWrapper wrapper = (ReportCaseWrapper)widgetDataHandlerRequest.getExtData(REPORT_CASE_WRAPPER_KEY);
		if (wrapper!=null)
		{
			String responseType = wrapper.getResponseType();
			if (responseType!=null)
			{
				if (responseType.equals(REPORT_GADGET_PIE_CHART))
				{
					return 6;
				}
				else
				if (responseType.equals(REPORT_GADGET_OVER_TIME_GRAPH))
				{
					return 4;
				}
				else
				if (responseType.equals(REPORT_GADGET_TABLE))
				{
					return 2;
				}
			}
		}
		
		return -1;
	}
	
	/**
	 * Reads the report id copied into the handler request and returns a set holding the report's
	 * source; the set is empty when the report or its source is missing.
	 */
	@Override
	public Set getDataLogs(WidgetDataHandlerRequest widgetDataHandlerRequest)
	{
		Set dataLogs = new HashSet();
		String reportId = widgetDataHandlerRequest.getParam(PARAM_XPLG_REPORT_ID);
		Report report = ReportsManager.getInstance().getReportById(reportId);
		String lbmId = (report!=null)?report.getSourceByElement():null;
		if (lbmId!=null)
		{
			dataLogs.add(lbmId);
		}
		return dataLogs;
	}
	
	// caseId format: <caseType>#xplg_case_type#<responseType>#xplg_response_type#<caseId>
	class ReportCaseWrapper
	{
		/**
		 * reportId and caseId are set once when the request is built.
		 */
		String reportId;
		/**
		 * Combined id, e.g. "graph#xplg_case_type#pieChart#xplg_response_type#c7" gives case type
		 * "graph", response type "pieChart" and inner case id "c7".
		 */
		String caseId;
		/**
		 * Null until createWidgetUIData finds a result viewer.
		 */
		String viewerId;
		
		/**
		 * Text before the first case-type separator; null when the id or the separator is missing.
		 */
		String getCaseType()
		{
			if (caseId==null) return null;
			int index = caseId.indexOf(CASE_TYPE_SEPARATOR);
			if (index!=-1)
			{
				return caseId.substring(0,index);	
			}
			return null;
		}
		
		/**
		 * Needs both separators with the case-type separator first; the text between them is the
		 * response type, otherwise null.
		 */
		String getResponseType()
		{
			if (caseId==null) return null;
			int index1 = caseId.indexOf(CASE_TYPE_SEPARATOR);
			int index2 = caseId.indexOf(RESPONSE_TYPE_SEPARATOR);
			if ((index1!=-1)&&(index2!=-1))
			{
				return caseId.substring(index1+CASE_TYPE_SEPARATOR.length(),index2);	
			}
			return null;
		}
		
		/**
		 * Everything after the first response-type separator, which for logFunctionAgg may still
		 * hold a function key.
		 */
		String getCaseId()
		{
			if (caseId==null) return null;
			int index = caseId.indexOf(RESPONSE_TYPE_SEPARATOR);
			if (index!=-1)
			{
				return caseId.substring(index+RESPONSE_TYPE_SEPARATOR.length());	
			}
			return null;
		}

		public String getViewerId() {
			return viewerId;
		}
	}

	
}
