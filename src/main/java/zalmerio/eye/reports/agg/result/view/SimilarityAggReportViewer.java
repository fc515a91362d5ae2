/*
 * Renders aggregated similarity results as a grid table for screen, print or mail output, and for
 * compare reports. init loads the rows from the held AggSimilarityResult. In print mode it sorts
 * them, and for mail it also caps them per source unit. getTableViewer picks a compare or a simple
 * table. initColumns fixes a column order that initFilters and initData then address by position,
 * so the three must change together. For compare reports, initNewData, initOldData and
 * initBothCompareData split rows by their unit's compared flag and match them by a
 * source-plus-name key before handing the survivors to initData.
 */
package zalmerio.eye.reports.agg.result.view;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.config.Configuration;
import zalmerio.eye.data.util.similarity.result.SimilarityResultsBucket;
import zalmerio.eye.reports.ReportRuntimeUnit;
import zalmerio.eye.reports.ReportSourceInfo;
import zalmerio.eye.reports.agg.admin.AggReportCompare;
import zalmerio.eye.reports.agg.admin.LogSimilarityAggCaseTask;
import zalmerio.eye.reports.agg.result.AggSimilarityData;
import zalmerio.eye.reports.agg.result.AggSimilarityResult;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridValue;

public class SimilarityAggReportViewer extends AggCaseResultViewer
{
	/**
	 * Must be set through setResult before init or any init* table method; initColumns,
	 * initFilters and initData dereference it without a null check.
	 */
	protected AggSimilarityResult result = null;
	/**
	 * Rows for the non-compare table, filled by init; the two-argument initData reads this field,
	 * so init must run first.
	 */
	protected AggSimilarityData[] similarityDataResults = null;

	/**
	 * Runs only the base initialization and leaves similarityDataResults unset.
	 */
	public void initBasic()
	{
		if (result != null)
		{
			initAggCaseResult(result);
		}
	}

	public void init()
	{
		if (result != null)
		{
			initAggCaseResult(result);
			similarityDataResults = result.getSimilarityResults();

			if (isPrint())
			{
				similarityDataResults = getPrintDataResults(similarityDataResults);
			}

			// In compare mode the row count is not set here, since the shown rows depend on which
			// compare variant filters them.
			if (!isCompare())
			{
				setTotalOfResults(similarityDataResults.length);
			}
		}
	}

	/**
	 * Sorts the rows for print, and in mail mode keeps at most reports.mail.maxResultsPerLog rows
	 * per run of adjacent rows from the same source unit.
	 */
	protected AggSimilarityData[] getPrintDataResults(AggSimilarityData[] similarityDataResults)
	{
		if (similarityDataResults.length > 1)
		{
			// Arrays.sort reorders the passed array in place, so the caller's array is changed as
			// well.
			Arrays.sort(similarityDataResults, LogSimilarityAggCaseTask.similarityPrintCompare);
		}

		if (isMail())
		{
			List similarityDataResultsList = new ArrayList();

			ReportRuntimeUnit currentSourceUnit = null;
			int count = 0;
			int maxResultsPerLog = Configuration.getInstance().getPropertiesManager()
					.getPropertyAsInt("reports.mail.maxResultsPerLog", 10);
			// A value of zero or less disables the cap and the sorted array is returned unchanged.
			if (maxResultsPerLog > 0)
			{
				for (int i = 0; i < similarityDataResults.length; i++)
				{
					ReportRuntimeUnit sourceUnit = similarityDataResults[i].getSourceUnit();

					// A row whose unit is null also takes this branch, so it is always kept and
					// does not reset the count.
					if (currentSourceUnit == null)
					{
						currentSourceUnit = sourceUnit;
						count++;
					}
					else
					{
						// Units are compared by identity, not equals, so two distinct unit objects
						// start separate runs.
						if (currentSourceUnit == sourceUnit)
						{
							count++;
						}
						else
						{
							currentSourceUnit = sourceUnit;
							count = 1;
						}

						// With the default 10 and twelve adjacent rows of unit A, rows 1 to 10 are
						// kept and rows 11 and 12 are skipped; the first row of the next unit
						// resets count to 1.
						if (count > maxResultsPerLog)
						{
							continue;
						}
					}

					similarityDataResultsList.add(similarityDataResults[i]);
				}

				return (AggSimilarityData[]) similarityDataResultsList.toArray(new AggSimilarityData[similarityDataResultsList.size()]);
			}
		}

		return similarityDataResults;
	}

	public AggSimilarityResult getResult()
	{
		return result;
	}

	public void setResult(AggSimilarityResult result)
	{
		this.result = result;
	}

	/**
	 * A compare report gets the compare table layout; any other report gets the simple one.
	 */
	public AggResultViewerTable[] getTableViewer()
	{
		if (getReport() instanceof AggReportCompare)
		{
			return createCompareResultViewerTable("");
		}
		else
		{
			return createSimpleResultViewerTable("");
		}
	}

	/**
	 * Column order is path (only with showSource and showPath), source, main column plus "Other
	 * Columns" or just "Message", Total, then "Previous Total" when comparing. With all options on
	 * and a main column name, that gives six columns with "Other Columns" at index 3.
	 */
	protected void initColumns(AggCaseTableModel model, InitInfo initInfo)
	{
		ArrayList list = new ArrayList();
		int otherPos = -1;

		if (initInfo.showSource)
		{
			if (initInfo.showPath)
			{
				if (isPrint())
				{
					list.add(GridTableHelper.createGridColumn(1, "&nbsp;", 10));
				}
				else
				{
					list.add(GridTableHelper.createGridColumn(6, "&nbsp;", 30));
				}
			}
			list.add(GridTableHelper.createGridColumn(1, getSourceDispayName(), 150));
		}
		if (result.getMainColumnName() != null && result.getMainColumnName().length() > 0)
		{
			list.add(GridTableHelper.createGridColumn(3,
					result.getMainColumnName(), -1));
			// Records the index of "Other Columns" before adding it, so it can be marked HTML once
			// the model holds the columns.
			otherPos = list.size();
			list.add(GridTableHelper.createGridColumn(1, "Other Columns", -1));
		}
		else
		{
			list.add(GridTableHelper.createGridColumn(3, "Message", -1));
		}

		list.add(GridTableHelper.createGridColumn(2, "Total", 50));
		if (initInfo.showCompareColumn)
		{
			list.add(GridTableHelper.createGridColumn(2, "Previous Total",
					100));
		}

		model.setColumns((GridColumn[]) list.toArray(new GridColumn[list.size()]));
		// That column holds formatRestDescription output, which contains span markup.
		if (otherPos >= 0)
		{
			model.getColumnAt(otherPos).setHTML(true);
		}

		// Only in print mode is the path cell rendered as HTML.
		if (initInfo.showSource && initInfo.showPath)
		{
			if (isPrint())
			{
				model.getColumnAt(0).setHTML(true);
			}
		}
	}

	/**
	 * Walks the same positions initColumns laid out. With source, path and a main column: the path
	 * at 0 gets no filter, the source at 1 gets "select", the main column at 2 and "Other Columns"
	 * at 3 get "text", and Total at 4 gets "number".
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
				{
					i++;
				}
				columns[i++].setClientColumnFilter("select");
			}

			// Whichever text column comes first, the main column or "Message", gets a text filter.
			columns[i].setClientColumnFilter("text");

			if (result.getMainColumnName() != null && result.getMainColumnName().length() > 0)
			{
				i++;
				columns[i].setClientColumnFilter("text");
			}

			// Here i sits on the last text column, so i + 1 is Total and i + 2 is "Previous
			// Total".
			columns[i + 1].setClientColumnFilter("number");

			if (initInfo.showCompareColumn)
			{
				columns[i + 2].setClientColumnFilter("number");
			}
		}
	}

	protected void initData(AggCaseTableModel model, InitInfo initInfo)
	{
		initData(model, similarityDataResults, initInfo, null, null);
	}

	/**
	 * Builds one grid row per entry, filling cells in the order initColumns set up. The key built
	 * here must match the one the compare methods build, because compareMap and
	 * keyToReportSourceInfos are looked up by it.
	 */
	protected void initData(AggCaseTableModel model, AggSimilarityData[] simiData, InitInfo initInfo,
			Map compareMap, Map keyToReportSourceInfos)
	{
		GridValue[][] data = new GridValue[simiData.length][model.getColumnsCount()];

		boolean showSource = initInfo.showSource;

		for (int i = 0; i < simiData.length; i++)
		{
			AggSimilarityData currentSimiData = simiData[i];
			SimilarityResultsBucket simiResult = currentSimiData.getSimilarityResult();

			// The key is "reportName (host)_name", or "reportName_name" without a host, or just
			// the name when the unit, report or report name is missing.
			String name = simiResult.getName() == null ? "" : simiResult.getName();
			String key = name;
			String sourceName = null;
			ReportRuntimeUnit sourceUnit = currentSimiData.getSourceUnit();
			if (sourceUnit != null && sourceUnit.getReport() != null)
			{
				sourceName = sourceUnit.getReport().getReportName();
				if (sourceName != null)
				{
					if (sourceUnit != null && sourceUnit.getSourceInfo() != null)
					{
						String host = sourceUnit.getSourceInfo().getHostName();
						if (host != null && host.length() > 0)
						{
							sourceName += " (" + host + ")";
						}
					}

					key = sourceName + "_" + key;
				}
			}

			// Collapses a run of whitespace-separated <TEXT> tokens into one, so "a <TEXT>
			// <TEXT>b" becomes "a <TEXT>b".
			name = name.replaceAll("\\<TEXT\\>(\\s*\\<TEXT\\>)*", "<TEXT>");

			int maxNameChars = 500;

			// A 600-character name is cut to its first 500 characters plus "...", giving 503.
			if (name.length() > maxNameChars)
			{
				name = name.substring(0, maxNameChars) + "...";
			}

			// An empty or missing description falls back to the already cleaned and truncated
			// name.
			String desc = simiResult.getDescription();
			if (desc == null || desc.length() == 0)
			{
				desc = name;
			}

			desc = desc.replaceAll("\\<TEXT\\>(\\s*\\<TEXT\\>)*", "<TEXT>");

			if (desc.length() > maxNameChars)
			{
				desc = desc.substring(0, maxNameChars) + "...";
			}

			// restDesc is HTML-escaped and formatted only when present; otherwise it stays empty.
			String restDesc = simiResult.getRestDescription();
			if (restDesc == null)
			{
				restDesc = "";
			}
			else
			{
				restDesc = formatRestDescription(restDesc);
			}

			desc = desc.replaceAll("\\<TEXT\\>(\\s*\\<TEXT\\>)*", "<TEXT>");

			if (desc.length() > maxNameChars)
			{
				desc = desc.substring(0, maxNameChars) + "...";
			}

			String total = String.valueOf(currentSimiData.getTotal());

			String repId = getReport().getId();
			String repRuntimeId = getReportRuntime().getId();
			String childId = "";
			String childRuntimeId = "";
			if (simiData[i].getSourceUnit() != null)
			{
				childId = currentSimiData.getSourceUnit().getReportId();
				childRuntimeId = currentSimiData.getSourceUnit().getRuntimeId();
			}
			// Rows without a source unit use this viewer's own case index for the drill-down link.
			int caseIndex = currentSimiData.getSourceUnit() != null ? currentSimiData
					.getSourceUnit().getCaseIndex() : getIndex();

			List filtersList = simiResult.getFiltersList();
			String link = null;
			// A link is built only when the bucket has filters and the output is not print, or is
			// mail.
			if ((!isPrint() || isMail()) && filtersList != null && filtersList.size() > 0)
			{
				link = "aggReportLogFilterAction.jsp?type=similarity&reportId=" + repId + "&reportRuntimeId=" + repRuntimeId + "&caseIndex="
						+ caseIndex + "&key=" + simiResult.getShortKey() + "&resultType=" + simiResult.getType() + "&childId=" + childId
						+ "&childRuntimeId=" + childRuntimeId;

				// Mail needs a link that works outside the application, so it is rewritten only
				// when an application root is configured.
				if (isMail() && getApplicationRoot() != null && getApplicationRoot().length() > 0)
				{
					link = getDrillDownLink(link);
				}
			}

			// col tracks the next free cell. The source, and the path when shown, occupy the first
			// cells, which initSourceGrid fills.
			int col = 0;
			if (showSource)
			{
				List reportSourceInfos = null;
				if (keyToReportSourceInfos != null)
				{
					reportSourceInfos = (List) keyToReportSourceInfos.get(key);
				}
				initSourceGrid(currentSimiData.getSourceUnit(), data, i, col, initInfo, reportSourceInfos);
				if (initInfo.showPath)
				{
					col++;
				}
				col++;
			}

			// The description becomes a link only when a link exists and the model is set to
			// include links; otherwise it is plain text.
			GridValue value = link != null && isIncludeLinksInTableModel() ? GridTableHelper
					.createLinkGridValue(desc, desc, link, "LogViewer") : new GridValue(desc);

			if (link != null && isIncludeLinksInTableModel())
			{
				value.setTooltip("Click to view in ZalmeRio");
			}
			data[i][col++] = value;
			if (result.getMainColumnName() != null && result.getMainColumnName().length() > 0)
			{
				data[i][col++] = new GridValue(restDesc);
			}
			data[i][col++] = new GridValue(total);

			// A key absent from compareMap shows 0 as the previous total; the column is filled
			// only when a map is passed.
			if (compareMap != null && initInfo.showCompareColumn)
			{
				Long l = (Long) compareMap.get(key);
				long t = l == null ? 0 : l.longValue();
				data[i][col++] = new GridValue(String.valueOf(t));
			}
		}

		model.setData(data);
	}

	/**
	 * Escapes the text first, then turns each "[**name**]" marker into a styled span around
	 * "[name]". Brackets and asterisks survive escaping, so "[**host**] a<b" becomes "<span
	 * class=\"EVENTS_COL_NAME\"><nobr>[host]</nobr></span> a&lt;b".
	 */
	protected String formatRestDescription(String restDescription)
	{
		Pattern p = Pattern.compile("(\\[)(\\*\\*)([^\\[]+)(\\*\\*)(\\])");
		Matcher m = p.matcher(escapeHtml(restDescription));
		return m.replaceAll("<span class=\"EVENTS_COL_NAME\"><nobr>$1$3$5</nobr></span>");
	}

	/**
	 * Single pass over the five HTML-special characters, so an existing "&amp;" becomes
	 * "&amp;amp;".
	 */
	private static String escapeHtml(String text)
	{
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '&':
					sb.append("&amp;");
					break;
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '"':
					sb.append("&quot;");
					break;
				case '\'':
					sb.append("&#39;");
					break;
				default:
					sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Keeps rows that come only from compared units: a compared row is dropped if any non-compared
	 * or unit-less row shares its key. Each key's distinct source infos are gathered from all rows
	 * for the source cells.
	 */
	protected void initNewData(AggCaseTableModel model, InitInfo initInfo)
	{
		ArrayList list = new ArrayList();
		boolean addList = true;
		HashMap keyToReportSourceInfos = new HashMap();
		HashSet set = new HashSet();
		AggSimilarityData[] simiData = result.getSimilarityResults();

		for (int i = 0; i < simiData.length; i++)
		{
			SimilarityResultsBucket simiResult = simiData[i].getSimilarityResult();
			ReportRuntimeUnit sourceUnit = simiData[i].getSourceUnit();
			String sourceName = null;
			if (sourceUnit != null && sourceUnit.getReport() != null)
			{
				sourceName = sourceUnit.getReport().getReportName();
				if (sourceName != null)
				{
					if (sourceUnit != null && sourceUnit.getSourceInfo() != null)
					{
						String host = sourceUnit.getSourceInfo().getHostName();
						if (host != null && host.length() > 0)
						{
							sourceName += " (" + host + ")";
						}
					}
				}
			}

			String name = simiResult.getName() == null ? "" : simiResult.getName();
			String key = name;
			if (sourceName != null)
			{
				key = sourceName + "_" + key;
			}

			// Rows with a null unit count as non-compared and add their key to the exclusion set.
			addList = simiData[i].getSourceUnit() != null && simiData[i].getSourceUnit().isCompared();

			if (addList)
				list.add(simiData[i]);
			else
				set.add(key);

			List reportSourceInfos = (List) keyToReportSourceInfos.get(key);
			if (reportSourceInfos == null)
			{
				reportSourceInfos = new ArrayList();
				keyToReportSourceInfos.put(key, reportSourceInfos);
			}
			ReportSourceInfo reportSourceInfo = sourceUnit != null ? sourceUnit.getSourceInfo() : null;
			// Null units contribute nothing, but the key still gets an empty list; duplicate
			// source infos are added once.
			if (sourceUnit != null && !reportSourceInfos.contains(reportSourceInfo))
			{
				reportSourceInfos.add(reportSourceInfo);
			}
		}

		ArrayList newList = new ArrayList();
		for (int i = 0; i < list.size(); i++)
		{
			AggSimilarityData result = (AggSimilarityData) list.get(i);
			String key = result.getSimilarityResult().getName() == null ? "" : result
					.getSimilarityResult().getName();
			ReportRuntimeUnit sourceUnit = result.getSourceUnit();
			String sourceName = null;
			if (sourceUnit != null && sourceUnit.getReport() != null)
			{
				sourceName = sourceUnit.getReport().getReportName();
				if (sourceName != null)
				{
					if (sourceUnit != null && sourceUnit.getSourceInfo() != null)
					{
						String host = sourceUnit.getSourceInfo().getHostName();
						if (host != null && host.length() > 0)
						{
							sourceName += " (" + host + ")";
						}
					}

					key = sourceName + "_" + key;
				}
			}

			// The key is rebuilt the same way as in the first loop so the set lookup matches. For
			// example, key K from both a compared and a non-compared unit is dropped.
			if (!set.contains(key))
			{
				newList.add(result);
			}
		}

		AggSimilarityData[] data = (AggSimilarityData[]) newList
				.toArray(new AggSimilarityData[newList.size()]);

		// The filtered rows still get the print sort and mail cap.
		if (isPrint())
		{
			data = getPrintDataResults(data);
		}

		initData(model, data, initInfo, null, keyToReportSourceInfos);
	}

	/**
	 * Mirror of initNewData: keeps rows from non-compared units whose key no compared or unit-less
	 * row produces.
	 */
	protected void initOldData(AggCaseTableModel model, InitInfo initInfo)
	{
		ArrayList list = new ArrayList();
		boolean addList = false;
		HashMap keyToReportSourceInfos = new HashMap();
		HashSet set = new HashSet();
		AggSimilarityData[] simiData = result.getSimilarityResults();

		for (int i = 0; i < simiData.length; i++)
		{
			SimilarityResultsBucket simiResult = simiData[i].getSimilarityResult();
			ReportRuntimeUnit sourceUnit = simiData[i].getSourceUnit();
			String sourceName = null;
			if (sourceUnit != null && sourceUnit.getReport() != null)
			{
				sourceName = sourceUnit.getReport().getReportName();
				if (sourceName != null)
				{
					if (sourceUnit != null && sourceUnit.getSourceInfo() != null)
					{
						String host = sourceUnit.getSourceInfo().getHostName();
						if (host != null && host.length() > 0)
						{
							sourceName += " (" + host + ")";
						}
					}
				}
			}

			String name = simiResult.getName() == null ? "" : simiResult.getName();
			String key = name;
			if (sourceName != null)
			{
				key = sourceName + "_" + key;
			}

			// Unlike initNewData, a null unit sends the key to the exclusion set instead of the
			// kept list.
			addList = simiData[i].getSourceUnit() != null
					&& !simiData[i].getSourceUnit().isCompared();

			if (addList)
				list.add(simiData[i]);
			else
				set.add(key);

			List reportSourceInfos = (List) keyToReportSourceInfos.get(key);
			if (reportSourceInfos == null)
			{
				reportSourceInfos = new ArrayList();
				keyToReportSourceInfos.put(key, reportSourceInfos);
			}
			ReportSourceInfo reportSourceInfo = sourceUnit != null ? sourceUnit.getSourceInfo() : null;
			if (sourceUnit != null && !reportSourceInfos.contains(reportSourceInfo))
			{
				reportSourceInfos.add(reportSourceInfo);
			}
		}

		ArrayList newList = new ArrayList();
		for (int i = 0; i < list.size(); i++)
		{
			AggSimilarityData result = (AggSimilarityData) list.get(i);
			String key = result.getSimilarityResult().getName() == null ? "" : result
					.getSimilarityResult().getName();
			ReportRuntimeUnit sourceUnit = result.getSourceUnit();
			String sourceName = null;
			if (sourceUnit != null && sourceUnit.getReport() != null)
			{
				sourceName = sourceUnit.getReport().getReportName();
				if (sourceName != null)
				{
					if (sourceUnit != null && sourceUnit.getSourceInfo() != null)
					{
						String host = sourceUnit.getSourceInfo().getHostName();
						if (host != null && host.length() > 0)
						{
							sourceName += " (" + host + ")";
						}
					}

					key = sourceName + "_" + key;
				}
			}

			if (!set.contains(key))
			{
				newList.add(result);
			}
		}

		AggSimilarityData[] data = (AggSimilarityData[]) newList
				.toArray(new AggSimilarityData[newList.size()]);

		if (isPrint())
		{
			data = getPrintDataResults(data);
		}

		initData(model, data, initInfo, null, keyToReportSourceInfos);
	}

	/**
	 * Keeps compared rows whose key also appears on the other side. Totals from non-compared and
	 * unit-less rows are summed per key into map, which initData then shows as "Previous Total".
	 */
	protected void initBothCompareData(AggCaseTableModel model, InitInfo initInfo)
	{
		ArrayList list = new ArrayList();
		boolean addList = true;
		HashMap keyToReportSourceInfos = new HashMap();
		HashMap map = new HashMap();
		AggSimilarityData[] simiData = result.getSimilarityResults();

		for (int i = 0; i < simiData.length; i++)
		{
			SimilarityResultsBucket simiResult = simiData[i].getSimilarityResult();
			ReportRuntimeUnit sourceUnit = simiData[i].getSourceUnit();
			String sourceName = null;
			if (sourceUnit != null && sourceUnit.getReport() != null)
			{
				sourceName = sourceUnit.getReport().getReportName();
				if (sourceName != null)
				{
					if (sourceUnit != null && sourceUnit.getSourceInfo() != null)
					{
						String host = sourceUnit.getSourceInfo().getHostName();
						if (host != null && host.length() > 0)
						{
							sourceName += " (" + host + ")";
						}
					}
				}
			}

			String name = simiResult.getName() == null ? "" : simiResult.getName();
			String key = name;
			if (sourceName != null)
			{
				key = sourceName + "_" + key;
			}

			addList = simiData[i].getSourceUnit() != null
					&& simiData[i].getSourceUnit().isCompared();

			if (addList)
			{
				list.add(simiData[i]);
			}
			else
			{
				// Multiple non-compared rows with the same key add up; totals 3 and 4 store 7.
				Long total = (Long) map.get(key);
				if (total == null)
				{
					total = new Long(simiData[i].getTotal());
				}
				else
				{
					total = new Long(total.longValue() + simiData[i].getTotal());
				}
				map.put(key, total);
			}

			List reportSourceInfos = (List) keyToReportSourceInfos.get(key);
			if (reportSourceInfos == null)
			{
				reportSourceInfos = new ArrayList();
				keyToReportSourceInfos.put(key, reportSourceInfos);
			}
			ReportSourceInfo reportSourceInfo = sourceUnit != null ? sourceUnit.getSourceInfo() : null;
			if (sourceUnit != null && !reportSourceInfos.contains(reportSourceInfo))
			{
				reportSourceInfos.add(reportSourceInfo);
			}
		}

		ArrayList newList = new ArrayList();
		for (int i = 0; i < list.size(); i++)
		{
			AggSimilarityData result = (AggSimilarityData) list.get(i);
			String key = result.getSimilarityResult().getName() == null ? "" : result
					.getSimilarityResult().getName();
			ReportRuntimeUnit sourceUnit = result.getSourceUnit();
			String sourceName = null;
			if (sourceUnit != null && sourceUnit.getReport() != null)
			{
				sourceName = sourceUnit.getReport().getReportName();
				if (sourceName != null)
				{
					if (sourceUnit != null && sourceUnit.getSourceInfo() != null)
					{
						String host = sourceUnit.getSourceInfo().getHostName();
						if (host != null && host.length() > 0)
						{
							sourceName += " (" + host + ")";
						}
					}

					key = sourceName + "_" + key;
				}
			}

			// A compared row is kept only if its key has a previous total and both totals are zero
			// or both are positive. For example, 5 against 3 is kept, 5 against 0 is dropped, and
			// 0 against 0 is kept. A negative total on either side drops the row.
			Long l = (Long) map.get(key);
			if (l != null)
			{
				long total = result.getTotal();
				long compareTotal = l.longValue();
				if ((total == 0 && compareTotal == 0) || (total > 0 && compareTotal > 0))
				{
					newList.add(result);
				}
			}
		}

		AggSimilarityData[] data = (AggSimilarityData[]) newList
				.toArray(new AggSimilarityData[newList.size()]);

		if (isPrint())
		{
			data = getPrintDataResults(data);
		}

		// The summed map is passed so each row can show its previous total.
		initData(model, data, initInfo, map, keyToReportSourceInfos);
	}
}
