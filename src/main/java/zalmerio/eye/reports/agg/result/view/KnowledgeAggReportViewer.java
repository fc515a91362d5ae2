/*
 * Builds the grid table for aggregated knowledge-rule results: optional path and source columns,
 * then problem name, subjects, an HTML summary, risk, total, and an optional previous total. It
 * can render for screen, print or mail. init loads the rows from the result set through setResult;
 * for print it also sorts them and, for mail, caps them. The compare builders key each row by
 * source name, host and rule name, split rows by whether their source unit is compared, and pass
 * the surviving rows to initData. initColumns, initFilters and initData each assume the same
 * column order, so a column added in one must be added in the others.
 */
package zalmerio.eye.reports.agg.result.view;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import zalmerio.config.Configuration;
import zalmerio.eye.knowledge.common.KnowledgeResult;
import zalmerio.eye.reports.ReportRuntimeUnit;
import zalmerio.eye.reports.ReportSourceInfo;
import zalmerio.eye.reports.agg.admin.AggReportCompare;
import zalmerio.eye.reports.agg.admin.LogKnowledgeAggCaseTask;
import zalmerio.eye.reports.agg.result.AggKnowledgeData;
import zalmerio.eye.reports.agg.result.AggKnowledgeResult;
import zalmerio.eye.reports.health.ui.HealthViewRiskModel;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridValue;

public class KnowledgeAggReportViewer extends AggCaseResultViewer
{
	/**
	 * Aggregated result supplied through setResult; init and initBasic do nothing while it is
	 * null, and the three compare builders read it without a check, so it must be set before any
	 * of them run.
	 */
	protected AggKnowledgeResult result = null;
	/**
	 * Rows filled by init and used by initData(model, initInfo); in print mode this holds the
	 * sorted and, for mail, capped array rather than the raw result.
	 */
	protected AggKnowledgeData[] knowledgeDataResults = null;

	public KnowledgeAggReportViewer()
	{
		super();
	}

	
	/**
	 * Initializes only the shared aggregate-case state from the result, without loading rows or
	 * setting the total.
	 */
	@Override
	public void initBasic()
	{
		if (result != null)
		{
			initAggCaseResult(result);			
		}
	}
	
	/**
	 * initAggCaseResult runs before the rows are read. In compare mode the total is left unset
	 * here, because the compare builders derive their own filtered arrays.
	 */
	public void init()
	{
		if (result != null)
		{
			initAggCaseResult(result);
			knowledgeDataResults = result.getKnowledgeResults();
			if (isPrint())
			{
				knowledgeDataResults = getPrintDataResults(knowledgeDataResults);
			}
			if (!isCompare())
			{
				setTotalOfResults(knowledgeDataResults.length);				
			}
		}
	}
	
	/**
	 * Sorts the given array in place with knowledgePrintCompare, then for mail keeps at most a
	 * configured number of consecutive rows per source unit; outside mail the sorted array itself
	 * is returned.
	 */
	protected AggKnowledgeData[] getPrintDataResults(AggKnowledgeData[] knowledgeDataResults)
	{
		//sort results for printing
		if (knowledgeDataResults.length > 1)
		{
			Arrays.sort(knowledgeDataResults, LogKnowledgeAggCaseTask.knowledgePrintCompare);
		}

		//see if we don't print too many results for each log per mail
		if (isMail())
		{
			// The counter restarts whenever the source unit changes, so the cap applies to each
			// run of adjacent rows. With a cap of 2 and units A,A,A,B,A, the rows kept are
			// A,A,B,A: the third A is dropped, B resets the count to 1, and the last A resets it
			// again.
			List knowledgeDataResultsList = new ArrayList();
			ReportRuntimeUnit currentSourceUnit = null;
			int count = 0;
			// Defaults to 10 when the property is absent.
			int maxResultsPerLog = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("reports.mail.maxResultsPerLog", 10); 
			// Zero or a negative value turns the cap off and returns the sorted array unchanged.
			if (maxResultsPerLog <= 0)
			{
				return knowledgeDataResults;
			}
			for (int i=0; i<knowledgeDataResults.length; i++)
			{
				ReportRuntimeUnit sourceUnit = knowledgeDataResults[i].getSourceUnit();					
				// While the current unit is null the cap check is skipped, so leading rows with a
				// null source unit are always kept.
				if (currentSourceUnit == null)
				{
					currentSourceUnit = sourceUnit;
					count++;
				}
				else
				{
					// Units are matched by identity, so two distinct objects describing the same
					// log count as separate runs.
					if (currentSourceUnit == sourceUnit)
					{
						count++;
					}
					else
					{
						currentSourceUnit = sourceUnit;
						count = 1;
					}
					
					if (count >  maxResultsPerLog)
					{
						continue;
					}
				}

				knowledgeDataResultsList.add(knowledgeDataResults[i]);
			}
			knowledgeDataResults = (AggKnowledgeData[])knowledgeDataResultsList.toArray(new AggKnowledgeData[knowledgeDataResultsList.size()]);
		}
		return knowledgeDataResults;
	}
	
	/**
	 * Replaces the five HTML-special characters with entities so log text shows literally in the
	 * summary cell, which initColumns marks as HTML; for example "a<b" becomes "a&lt;b".
	 */
	private static String escapeHtml(String text)
	{
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	public AggKnowledgeResult getResult()
	{
		return result;
	}
	public void setResult(AggKnowledgeResult result)
	{
		this.result = result;
	}
	
	/**
	 * Compare reports get the compare table set and all others the simple one, both built with an
	 * empty string argument.
	 */
	public AggResultViewerTable[] getTableViewer()
	{
		if (getReport() instanceof AggReportCompare)
			return createCompareResultViewerTable("");
		
		return createSimpleResultViewerTable("");
	}
	
	/**
	 * Columns are, in order: optional path (only with source), optional source, problem, type,
	 * summary, risk, total, and previous total when the compare column is shown.
	 */
	protected void initColumns(AggCaseTableModel model, InitInfo initInfo)
	{
		ArrayList list = new ArrayList();
		if (initInfo.showSource)
		{
			if (initInfo.showPath)
			{
				if (isPrint())
					list.add(GridTableHelper.createGridColumn(1, "&nbsp;", 10));
				else
					list.add(GridTableHelper.createGridColumn(6, "&nbsp;", 30));
			}
			list.add(GridTableHelper.createGridColumn(1, getSourceDispayName(), 150));
		}
		//problem
		int type = 3;
		// The problem column is created with a different column type when printing.
		if (isPrint())
			type = 1;

		list.add(GridTableHelper.createGridColumn(type, "Problem", 200));
		//type (by rule)
		list.add(GridTableHelper.createGridColumn(1, "Type", 100));
		//description
		list.add(GridTableHelper.createGridColumn(1, "Summary", -1));
		//risk
		list.add(GridTableHelper.createGridColumn(2, "Risk", 70));
		//total
		list.add(GridTableHelper.createGridColumn(2, "Total", 50));
		//compare column
		if (initInfo.showCompareColumn)
			list.add(GridTableHelper.createGridColumn(2, "Previous Total", 100));
		model.setColumns((GridColumn[]) list.toArray(new GridColumn[list.size()]));
		
		// Finds the summary column so it renders HTML: index 2 with no source, 3 with source, and
		// 4 with source and path. For example, with both shown the order is path 0, source 1,
		// problem 2, type 3, summary 4.
		GridColumn[] columns = model.getColumns();
		//index of the summary column
		int numOfColumns = 2;
		if (initInfo.showSource)
		{
			if (initInfo.showPath)
			{
				// In print with a path column, that first column is rendered as HTML too.
				if (isPrint())
					columns[0].setHTML(true);
				numOfColumns = 4;
			}
			else
				numOfColumns = 3;
		}
		columns[numOfColumns].setHTML(true);
	}

	/**
	 * Walks the same layout as initColumns; after the optional path and source columns, i points
	 * at the problem column, and the summary at i+2 gets no filter.
	 */
	protected void initFilters(AggCaseTableModel model, InitInfo initInfo)
	{
		GridColumn[] columns = model.getColumns();
		if (columns != null)
		{
			int i = 0;
			if (initInfo.showSource)
			{
				if (initInfo.showPath)
					i++;//skip path
				columns[i++].setClientColumnFilter("select"); //source
			}
			columns[i].setClientColumnFilter("text"); //problem
			columns[i + 1].setClientColumnFilter("text"); //type, summary does not have filter 
			columns[i + 3].setClientColumnFilter("select"); //risk
			columns[i + 4].setClientColumnFilter("number"); //total
			if (initInfo.showCompareColumn)
				columns[i+5].setClientColumnFilter("number"); //previous total	 
		}
	}
	
	/**
	 * Fills the table from the rows loaded by init, with no previous totals and no per-key source
	 * info.
	 */
	protected void initData(AggCaseTableModel model, InitInfo initInfo)
	{
		initData(model, knowledgeDataResults, initInfo, null, null);
	}
	
	/**
	 * Writes one row per entry in column order matching initColumns. compareMap supplies previous
	 * totals and keyToReportSourceInfos supplies the source cell's infos; both are looked up by
	 * the row key.
	 */
	protected void initData(AggCaseTableModel model, AggKnowledgeData[] knowledgeData, InitInfo initInfo, Map compareMap, Map keyToReportSourceInfos)
	{
		HealthViewRiskModel riskModel = HealthViewRiskModel.getInstance();
		GridValue[][] data = new GridValue[knowledgeData.length][model.getColumnsCount()];
		boolean showSource = initInfo.showSource;
		
		//see if we include links
		boolean addLink = isIncludeLinksInTableModel();
		
		for (int i = 0; i < knowledgeData.length; i++)
		{
			AggKnowledgeData currentKnowledgeData = knowledgeData[i];
			KnowledgeResult knowledgeResult = currentKnowledgeData.getKnowledgeResult();
			//original name from rule
			String name = knowledgeResult.getName() == null ? "" : knowledgeResult.getName();
			//name that we will use as a key to compare results
			String key = name;			
			String sourceName = null;
			ReportRuntimeUnit sourceUnit = currentKnowledgeData.getSourceUnit();
			if (sourceUnit != null && sourceUnit.getReport() != null)
			{
				sourceName = sourceUnit.getReport().getReportName();
				//add serverName taken report source information
				if (sourceName != null)
				{
					if (sourceUnit != null && sourceUnit.getSourceInfo() != null)
					{
						String host = sourceUnit.getSourceInfo().getHostName();
						if (host != null && host.length() > 0)
							sourceName = sourceName + " (" + host + ")";
					}
					key = sourceName+"_" + key;
				}
			}
				
			
			String desc = knowledgeResult.getDescription() == null ? ";" : knowledgeResult.getDescription();
			String repId = getReport().getId();
			String repRuntimeId = getReportRuntime().getId();
			String moduleReportId = "";
			String moduleReportRuntimeId= "";
			if (currentKnowledgeData.getSourceUnit() != null)
			{
				moduleReportId = currentKnowledgeData.getSourceUnit().getReportId();
				moduleReportRuntimeId = currentKnowledgeData.getSourceUnit().getRuntimeId();
			}
			
			// Defaults to this viewer's case index, but a row with a source unit uses that unit's
			// case index.
			int caseIndex = getIndex();
			if (currentKnowledgeData.getSourceUnit() != null)
				caseIndex = currentKnowledgeData.getSourceUnit().getCaseIndex();

			// Subjects are joined with commas for the type column; {"db","net"} gives "db,net".
			String[] groups = knowledgeResult.getSubjects();
			String group = "";
			if (groups != null && groups.length > 0)
			{
				StringBuffer sb = new StringBuffer();
				for (int k = 0; k < groups.length; k++)
				{
					if (sb.length() > 0)
					{
						sb.append(",");
					}
					sb.append(groups[k]);
				}
				group = sb.toString();
			}
			
			String message = null;
			StringBuffer buffer = new StringBuffer();
			// Blank messages are dropped after trimming, and each kept message is escaped. With
			// more than one message each becomes "<li>msg<br>"; a single message is appended bare.
			List messages = knowledgeResult.getMessages();
			if (messages != null && messages.size() > 0)
			{				
				for (int k = 0; k < messages.size(); k++)
				{
					String msg = (String)messages.get(k);
					msg = msg.trim();
					if (msg.length() == 0)
						continue;
					msg = escapeHtml(msg);
					
					if (messages.size() > 1)
					{
						buffer.append("<li>").append(msg);//append bullet
						buffer.append("<br>");
					}
					else
						buffer.append(msg);
				}
				//put some space between problem summary and log data
				if (desc.length() > 0)
				{
					desc = "<b>Problem description:</b> " + desc;
					desc = desc + "<br>";
				}
				//see if we actually have some message
				if (buffer.length() > 0)
				{
					message = buffer.toString();
					//append "text from log" title
					desc = desc + "<b>Text from log:</b> ";
					if (messages.size() > 1)
						desc = desc + "<br>";						 
					desc = desc + message;
				}
			}
	
			// A risk level the risk model cannot name, or names as empty, is shown as "Unknown".
			String risk = riskModel.getRiskName(currentKnowledgeData.getKnowledgeResult().getRiskLevel());
			if (risk == null || risk.length() == 0)
				risk = "Unknown";
				
			String total = String.valueOf(currentKnowledgeData.getTotal());
			List filtersList = knowledgeResult.getFiltersList();
			//link to the log view only when not printing, or when mailing
			String link = null;			
			// A drill-down link exists only when the rule has filters and we are on screen or
			// mailing. The query names the parent report and runtime, the case, the result key and
			// type, and the child report and runtime.
			if ((!isPrint() || isMail()) && filtersList != null && filtersList.size() > 0)
			{
				link = "aggReportLogFilterAction.jsp" + 
						"?type=" + 
						"knowledge" +
						"&reportId=" + repId +
						"&reportRuntimeId=" + repRuntimeId +
						"&caseIndex="+ caseIndex +
						"&key=" + knowledgeResult.getKey() +
						"&resultType=" + knowledgeResult.getType() + 
						"&childId=" + moduleReportId + 
						"&childRuntimeId=" + moduleReportRuntimeId;

				// For mail, the link is passed through getDrillDownLink only when an application
				// root is set; otherwise the relative page link is kept.
				if (isMail())
				{
					if (getApplicationRoot() != null && getApplicationRoot().length() > 0) 
						link = getDrillDownLink(link);
				}				
			}

			// col tracks the next cell. initSourceGrid fills the source cells at col, and the path
			// column takes one extra position when shown.
			int col = 0;
			if (showSource)
			{
				List reportSourceInfos = null;
				if (keyToReportSourceInfos != null)
					reportSourceInfos = (List)keyToReportSourceInfos.get(key);
				
				initSourceGrid(currentKnowledgeData.getSourceUnit(), data, i, col, initInfo, reportSourceInfos);
				if (initInfo.showPath)
					col ++;//show path, skip
				col++;
			}
			// The problem cell becomes a link only when a link was built and links are included in
			// this model; otherwise it is plain text.
			GridValue value = (link == null || !addLink) ? new GridValue(name) : GridTableHelper.createLinkGridValue(name, name, link, "LogViewer") ;
			if (link != null && addLink)
				value.setTooltip("Click to view in ZalmeRio");
	        data[i][col++] = value;
			
			data[i][col++] = new GridValue(group);
			data[i][col++] = new GridValue(desc);
			data[i][col++] = new GridValue(risk);
			data[i][col++] = new GridValue(total);
			// Previous totals appear only when a compare map is given, which only
			// initBothCompareData does; a key absent from the map shows 0.
			if (compareMap != null && initInfo.showCompareColumn)
			{
				//check if we have previous result
				Long l = (Long)compareMap.get(key);
				long t = (l == null)?0:l.longValue();
				data[i][col++] = new GridValue(String.valueOf(t));
			}
		}
		model.setData(data);		
	}

	/**
	 * Shows results from compared source units whose key never occurs among rows from uncompared
	 * or null units, meaning results found only on the compared side.
	 */
	protected void initNewData(AggCaseTableModel model, InitInfo initInfo)
	{
		ArrayList list = new ArrayList();
		boolean addList = true;
		
		//keep map of each key -> List of Report_source_infos
		HashMap keyToReportSourceInfos = new HashMap();
		// Keys of rows from uncompared units or with no unit; compared rows carrying any of these
		// keys are excluded later.
		HashSet set = new HashSet();
		AggKnowledgeData[] knowledgeData = result.getKnowledgeResults();
		for (int i=0; i<knowledgeData.length; i++)
		{
			KnowledgeResult knowledgeResult = knowledgeData[i].getKnowledgeResult();
			ReportRuntimeUnit sourceUnit = knowledgeData[i].getSourceUnit();
			String sourceName = null;
			if (sourceUnit != null && sourceUnit.getReport() != null)
			{
				sourceName = sourceUnit.getReport().getReportName();
				//add serverName taken report source information
				if (sourceName != null)
				{
					if (sourceUnit != null && sourceUnit.getSourceInfo() != null)
					{
						String host = sourceUnit.getSourceInfo().getHostName();
						if (host != null && host.length() > 0)
							sourceName = sourceName + " (" + host + ")";
					}
				}
			}
			
			//name is what we use as a key to compare 
			String name = knowledgeResult.getName() == null ? "" : knowledgeResult.getName();
			String key = name;
			if (sourceName != null)
				key = sourceName + "_" + key;
				
			addList = (knowledgeData[i].getSourceUnit() != null && knowledgeData[i].getSourceUnit().isCompared());
			if (addList)
				list.add(knowledgeData[i]);
			else
			{
				//put to set to be consulted later
				set.add(key);
			}

			// Collects the distinct source infos for each key across every row of both sides;
			// these go to initData for the source cell. Rows without a unit add nothing, and
			// duplicates are detected with contains, which uses equals.
			List reportSourceInfos = (List)keyToReportSourceInfos.get(key);
			if (reportSourceInfos == null)
			{
				reportSourceInfos = new ArrayList();
				keyToReportSourceInfos.put(key, reportSourceInfos);
			}
			ReportSourceInfo reportSourceInfo = sourceUnit == null ? null : sourceUnit.getSourceInfo();
			if (sourceUnit != null && !reportSourceInfos.contains(reportSourceInfo))
				reportSourceInfos.add(reportSourceInfo);				
		}
		
		
		//now exclude all results that have key in set
		ArrayList newList = new ArrayList();
		// The key is rebuilt exactly as in the first pass so set lookups match.
		for (int i=0; i<list.size(); i++)
		{
			AggKnowledgeData result = (AggKnowledgeData)list.get(i);
			String key = result.getKnowledgeResult().getName() == null ? "" : result.getKnowledgeResult().getName();
			ReportRuntimeUnit sourceUnit = result.getSourceUnit();
			String sourceName = null;
			if (sourceUnit != null && sourceUnit.getReport() != null)
			{
				sourceName = sourceUnit.getReport().getReportName();
				//add serverName taken report source information
				if (sourceName != null)
				{
					if (sourceUnit != null && sourceUnit.getSourceInfo() != null)
					{
						String host = sourceUnit.getSourceInfo().getHostName();
						if (host != null && host.length() > 0)
							sourceName = sourceName + " (" + host + ")";
					}
					key = sourceName + "_" + key;
				}
			}

			if (!set.contains(key)) //we do not have such result from old source, show as new
				newList.add(result);
		}
		knowledgeData = (AggKnowledgeData[])newList.toArray(new AggKnowledgeData[newList.size()]);
		// Sorting and the mail cap run after filtering, so the cap counts only rows that will be
		// shown.
		if (isPrint())
			knowledgeData = getPrintDataResults(knowledgeData);
		initData(model, knowledgeData, initInfo, null, keyToReportSourceInfos);
	}
	
	/**
	 * Mirror of initNewData: shows rows from uncompared units whose key never occurs among
	 * compared units or rows with no unit, meaning results found only on the uncompared side.
	 */
	protected void initOldData(AggCaseTableModel model, InitInfo initInfo)
	{
		ArrayList list = new ArrayList();
		boolean addList = false;
		
		// Keys of rows from compared units or with no unit; uncompared rows carrying any of these
		// keys are excluded later.
		HashSet set = new HashSet();
		//keep map of each key -> List of Report_source_infos
		HashMap keyToReportSourceInfos = new HashMap();
		AggKnowledgeData[] knowledgeData = result.getKnowledgeResults();
		for (int i=0; i<knowledgeData.length; i++)
		{
			KnowledgeResult knowledgeResult = knowledgeData[i].getKnowledgeResult();
			ReportRuntimeUnit sourceUnit = knowledgeData[i].getSourceUnit();
			String sourceName = null;
			if (sourceUnit != null && sourceUnit.getReport() != null)
			{
				sourceName = sourceUnit.getReport().getReportName();
				//add serverName taken report source information
				if (sourceName != null)
				{
					if (sourceUnit != null && sourceUnit.getSourceInfo() != null)
					{
						String host = sourceUnit.getSourceInfo().getHostName();
						if (host != null && host.length() > 0)
							sourceName = sourceName + " (" + host + ")";
					}
				}
			}
			
			//name is what we use as a key to compare 
			String name = knowledgeResult.getName() == null ? "" : knowledgeResult.getName();
			String key = name;
			if (sourceName != null)
				key = sourceName + "_" + key;

			//get if rule/knowledge compared to one in report
			addList = (knowledgeData[i].getSourceUnit() != null && !knowledgeData[i].getSourceUnit().isCompared());
			if (addList)
				list.add(knowledgeData[i]);
			else
			{
				//put to set to be consulted later
				set.add(key);
			}

			List reportSourceInfos = (List)keyToReportSourceInfos.get(key);
			if (reportSourceInfos == null)
			{
				reportSourceInfos = new ArrayList();
				keyToReportSourceInfos.put(key, reportSourceInfos);
			}
			ReportSourceInfo reportSourceInfo = sourceUnit == null ? null : sourceUnit.getSourceInfo();
			if (sourceUnit != null && !reportSourceInfos.contains(reportSourceInfo))
				reportSourceInfos.add(reportSourceInfo);			
		}
		
		
		//now exclude all results that have key in set
		ArrayList newList = new ArrayList();
		for (int i=0; i<list.size(); i++)
		{
			AggKnowledgeData result = (AggKnowledgeData)list.get(i);
			String key = result.getKnowledgeResult().getName() == null ? "" : result.getKnowledgeResult().getName();
			ReportRuntimeUnit sourceUnit = result.getSourceUnit();
			String sourceName = null;
			if (sourceUnit != null && sourceUnit.getReport() != null)
			{
				sourceName = sourceUnit.getReport().getReportName();
				//add serverName taken report source information
				if (sourceName != null)
				{
					if (sourceUnit != null && sourceUnit.getSourceInfo() != null)
					{
						String host = sourceUnit.getSourceInfo().getHostName();
						if (host != null && host.length() > 0)
							sourceName = sourceName + " (" + host + ")";
					}
					key = sourceName + "_" + key;
				}
			}

			// Keeps an uncompared row only when no compared or unit-less row shares its key.
			if (!set.contains(key))
				newList.add(result);
		}
		knowledgeData = (AggKnowledgeData[])newList.toArray(new AggKnowledgeData[newList.size()]);
		if (isPrint())
			knowledgeData = getPrintDataResults(knowledgeData);
		initData(model, knowledgeData, initInfo, null, keyToReportSourceInfos);
	}
	
	/**
	 * Shows compared-unit rows that also exist on the other side. Their previous total is the sum
	 * of totals of uncompared or unit-less rows with the same key, and that map is also passed to
	 * initData for the previous-total column.
	 */
	protected void initBothCompareData(AggCaseTableModel model, InitInfo initInfo)
	{
		ArrayList list = new ArrayList();
		boolean addList = true;
		
		HashMap map = new HashMap();
		//keep map of each key -> List of Report_source_infos
		HashMap keyToReportSourceInfos = new HashMap();
		AggKnowledgeData[] knowledgeData = result.getKnowledgeResults();
		for (int i=0; i<knowledgeData.length; i++)
		{
			KnowledgeResult knowledgeResult = knowledgeData[i].getKnowledgeResult();
			ReportRuntimeUnit sourceUnit = knowledgeData[i].getSourceUnit();
			String sourceName = null;
			if (sourceUnit != null && sourceUnit.getReport() != null)
			{
				sourceName = sourceUnit.getReport().getReportName();
				//add serverName taken report source information
				if (sourceName != null)
				{
					if (sourceUnit != null && sourceUnit.getSourceInfo() != null)
					{
						String host = sourceUnit.getSourceInfo().getHostName();
						if (host != null && host.length() > 0)
							sourceName = sourceName + " (" + host + ")";
					}
				}
			}
			
			//name is what we use as a key to compare 
			String name = knowledgeResult.getName() == null ? "" : knowledgeResult.getName();
			String key = name;
			if (sourceName != null)
				key = sourceName + "_" + key;

			addList = (knowledgeData[i].getSourceUnit() != null && knowledgeData[i].getSourceUnit().isCompared());
			if (addList)
				list.add(knowledgeData[i]);
			else
			{
				//put to map to be consulted later
				Long total = (Long)map.get(key);
				if (total == null)
					total = new Long(knowledgeData[i].getTotal());
				else
					total = new Long(total.longValue() + knowledgeData[i].getTotal());
				map.put(key, total);				
			}

			
			List reportSourceInfos = (List)keyToReportSourceInfos.get(key);
			if (reportSourceInfos == null)
			{
				reportSourceInfos = new ArrayList();
				keyToReportSourceInfos.put(key, reportSourceInfos);
			}
			
			ReportSourceInfo reportSourceInfo = sourceUnit == null ? null : sourceUnit.getSourceInfo();
			if (sourceUnit != null && !reportSourceInfos.contains(reportSourceInfo))
				reportSourceInfos.add(reportSourceInfo);				
			
		}
		
		
		//now keep only results that have a previous total in map
		ArrayList newList = new ArrayList();
		for (int i=0; i<list.size(); i++)
		{
			AggKnowledgeData result = (AggKnowledgeData)list.get(i);
			String key = result.getKnowledgeResult().getName() == null ? "" : result.getKnowledgeResult().getName();
			ReportRuntimeUnit sourceUnit = result.getSourceUnit();
			String sourceName = null;
			if (sourceUnit != null && sourceUnit.getReport() != null)
			{
				sourceName = sourceUnit.getReport().getReportName();
				//add serverName taken report source information
				if (sourceName != null)
				{
					if (sourceUnit != null && sourceUnit.getSourceInfo() != null)
					{
						String host = sourceUnit.getSourceInfo().getHostName();
						if (host != null && host.length() > 0)
							sourceName = sourceName + " (" + host + ")";
					}
					key = sourceName + "_" + key;
				}
			}

			// A compared row is kept only if its key has a summed total and both counts are zero
			// or both are positive. Total 5 against 7 is kept and shows 7 as the previous total;
			// total 0 against 7 is dropped.
			Long l = (Long)map.get(key);
			if (l != null)
			{
				long total = result.getTotal();
				long compareTotal = l.longValue();
				//keep results with no hits in both runs or with hits in both runs
				if ((total == 0 && compareTotal == 0) ||
					(total > 0 && compareTotal > 0))
				{
					newList.add(result);
				}
			}
		}
		knowledgeData = (AggKnowledgeData[])newList.toArray(new AggKnowledgeData[newList.size()]);
		// As in the other builders, print sorting and capping follow the filter.
		if (isPrint())
			knowledgeData = getPrintDataResults(knowledgeData);
		initData(model, knowledgeData, initInfo, map, keyToReportSourceInfos);
	}	
}
