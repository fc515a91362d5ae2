/*
 * Builds the "Filters Summary" view of aggregated filter results. Callers add AggCaseResult
 * entries with addFilterResult; init then counts them and builds pie and over-time charts, and the
 * table hooks overridden from AggCaseResultViewer set up columns, client filters and rows. Every
 * row builder ends in initData, which turns a list of results into a GridValue matrix whose cell
 * order must match initColumns and initFilters. In comparisons the list order carries meaning:
 * entries before the first source unit flagged as compared form the first run, and the rest form
 * the compared run. initNewData, initOldData and initBothCompareData split the list at that
 * boundary and match entries by a key made of report name, host and filter name.
 */
package zalmerio.eye.reports.agg.result.view;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportRuntimeUnit;
import zalmerio.eye.reports.agg.admin.AggReportCompare;
import zalmerio.eye.reports.agg.result.AggCaseResult;
import zalmerio.eye.reports.agg.result.AggReportHelper;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.transaction.data.TransactionParadigm;

public class FilterAggReportViewer extends AggCaseResultViewer
{
    /**
     * Raw list of AggCaseResult shared by every init method. Its order matters: the first element
     * supplies the id group, and the comparison methods expect first-run entries to come before
     * compared ones.
     */
    protected ArrayList filtersResults = new ArrayList();

    public void initBasic()
    {
        setName("Filters Summary");
        // The id depends on the list contents at call time. With no results it stays "Filters";
        // otherwise the first result's group is appended, so group "G1" gives "FiltersG1".
        if (filtersResults.size() > 0)
        {
            AggCaseResult filtersResult = (AggCaseResult) filtersResults.get(0);
            setId("Filters" + filtersResult.getGroup());
        } else
            setId("Filters");
    }

    public void init()
    {
        // initGraphs reads this total to choose its titles, so it must be set before the graphs
        // are built.
        setTotalOfResults(filtersResults.size());
        initGraphs();
    }

    protected void initGraphs()
    {
        // The chart helper returns a relative image path, and the base directory is prefixed only
        // when a path came back. A null pie result suppresses both graphs, including the line
        // chart.
        String filterChart = AggReportHelper.genCasesPie(getReportRuntime(), getSubReportRuntime(), Color.decode("#FFFFFF"), pieColors, 250, 200);
        if (filterChart != null)
            filterChart = getBaseDirectory() + filterChart;
        // More than ten results mark both titles as Top 10; for example, 12 results give "Summary
        // (Top 10)".
        String lineChartTitle = getTotalOfResults() > 10 ? "Distribution Over time (Top 10)" : "Distribution Over time";
        String pieTitle = getTotalOfResults() > 10 ? "Summary (Top 10)" : "Summary";
        if (filterChart != null)
        {
            if (isShowPie())
            {
                AggReportHelper.PieChartInfo fpci = AggReportHelper.genCasesPieChartInfo(getReportRuntime(), getSubReportRuntime(), 250, 200);
                graphsList.add(new AggResultViewerGraph(pieTitle, filterChart, fpci));
            }
            if (isOverTime())
            {
                AggReportHelper.OverTimeChartInfo fotci = AggReportHelper.genCasesXYChartInfo(getReportRuntime(), getSubReportRuntime(), 250, 200);
                // When the pie is shown beside it, the line chart gets half the configured width,
                // so a width of 800 becomes 400.
                String filterLineChart = getBaseDirectory() + AggReportHelper.genCasesLineGraph(getReportRuntime(), getSubReportRuntime(), Color.decode("#FFFFFF"), pieColors, isShowPie() ? getLineGraphWidth() / 2 : getLineGraphWidth(), getLineGraphHeight());
                graphsList.add(new AggResultViewerGraph(lineChartTitle, filterLineChart, fotci));
            }
        }
    }

    public void addFilterResult(AggCaseResult filterResult)
    {
        filtersResults.add(filterResult);
    }

    /**
     * Comparison reports get the compare table set and all others get the simple one; both are
     * built with an empty string argument.
     */
    public AggResultViewerTable[] getTableViewer()
    {
        if (getReport() instanceof AggReportCompare)
            return createCompareResultViewerTable("");
        else
            return createSimpleResultViewerTable("");
    }

    protected void initColumns(AggCaseTableModel model, InitInfo initInfo)
    {
        // The order of this list fixes the cell order that initData writes and the order in which
        // initFilters walks the columns.
        final ArrayList list = new ArrayList();

        if (initInfo.showSource)
            list.add(GridTableHelper.createGridColumn(1, getSourceDispayName(), 150));

        // In transaction mode the Filter column is created with type 3 instead of 1; this is the
        // mode in which initData may put link values in this column.
        if (isTxExpo())
            list.add(GridTableHelper.createGridColumn(3, "Filter", -1));
        else
            list.add(GridTableHelper.createGridColumn(1, "Filter", -1));

        list.add(GridTableHelper.createGridColumn(2, "Total", 50));
        if (initInfo.showCompareColumn)
            list.add(GridTableHelper.createGridColumn(2, "Previous Total", 100));

        model.setColumns((GridColumn[]) list.toArray(new GridColumn[list.size()]));
    }

    protected void initFilters(AggCaseTableModel model, InitInfo initInfo)
    {
        // The running index walks the columns in the same order initColumns added them. A column
        // added there needs a matching step here, or the client filters shift onto the wrong
        // columns.
        final GridColumn columns[] = model.getColumns();
        if (columns != null)
        {
            int i = 0;
            if (initInfo.showSource)
                columns[i++].setClientColumnFilter("select");
            columns[i++].setClientColumnFilter("text");
            columns[i++].setClientColumnFilter("number");
            if (initInfo.showCompareColumn)
                columns[i++].setClientColumnFilter("number");
        }
    }

    protected void initData(AggCaseTableModel model, InitInfo initInfo)
    {
        // Shows every result in the list. No compare map is passed, so when the Previous Total
        // column is shown its cells are left unset.
        initData(model, filtersResults, initInfo, null);
    }

    protected void initData(AggCaseTableModel model, List filtersResults, InitInfo initInfo, Map compareMap)
    {
        final boolean isTxExpo = isTxExpo();
        // One row per result, zero totals included, with as many cells as the model has columns.
        final GridValue data[][] = new GridValue[filtersResults.size()][model.getColumnsCount()];
        final boolean showSource = initInfo.showSource;

        for (int i = 0; i < filtersResults.size(); i++)
        {
            final AggCaseResult filterResult = (AggCaseResult) filtersResults.get(i);
            int col = 0;

            // An empty GridValue keeps the later cells aligned when a result has no source report.
            if (showSource)
            {
                final Report rep = (filterResult.getSourceUnit() == null) ? null : filterResult.getSourceUnit().getReport();
                if (rep != null)
                    data[i][col++] = new GridValue(rep.getReportName());
                else
                    data[i][col++] = new GridValue();
            }

            String link = null;
            if (isTxExpo())
            {
                // The value is expected in the form project@transaction. It comes from the
                // result's own report, or from the viewer's report when the result has no source
                // unit.
                final String sourceById = filterResult.getSourceUnit() == null ? report.getSourceByElement() : filterResult.getSourceUnit().getReport().getSourceByElement();
                if (sourceById != null)
                {
                    final int index = sourceById.indexOf("@");
                    // Requiring index > 0 means the project part must be non-empty. For example,
                    // "0@T7" yields project "0" and transaction "T7", while "@T7", or a value with
                    // no "@", yields no link.
                    if (index > 0)
                    {
                        final String project_id = sourceById.substring(0, index);
                        final String tran_id = sourceById.substring(index + 1);
                        final TransactionParadigm transactionParadigm = BrainConfigurationRepository.getRepository().getTransactionParadigmById(tran_id);
                        if (transactionParadigm != null)
                        {
                            // A link is built only for project "0" and only when the output is not
                            // for print or is for mail, so printed reports show plain filter
                            // names.
                            if (project_id.equals("0"))
                                if (!isPrint() || isMail())
                                {
                                    link = "../../logic/online/TransView.jsp?isFirst=true&tran_id=" + tran_id + "&resetQuery=true" +
                                            "&sessionRuntimeId=" + "0" + "&timestamp=" + System.currentTimeMillis();
                                    final String transactionFilterName = filterResult.getName();
                                    // Four built-in filter names map to fixed status parameter
                                    // sets. Any other name is passed as the filter collection id.
                                    if (transactionFilterName.equals("All transactions"))
                                        link += "&filter_collection_id=none";
                                    else
                                        if (transactionFilterName.equals("Transactions Time Error"))
                                        {
                                            link += "&status_2=2";
                                            link += "&status_4=2_0_1;3_4_0_1_2";
                                            link += "&status_5=2_0_1";
                                        } else
                                            if (transactionFilterName.equals("Transactions Flow Error"))
                                            {
                                                link += "&status_2=2_0_1";
                                                link += "&status_4=2;3_4";
                                                link += "&status_5=2_0_1";
                                            } else
                                                if (transactionFilterName.equals("Transactions Data Error"))
                                                {
                                                    link += "&status_2=2_0_1";
                                                    link += "&status_4=2_0_1;3_4_0_1_2";
                                                    link += "&status_5=2";
                                                } else
                                                    link += "&filter_collection_id=" + filterResult.getName();

                                    // Only the bounds that are set are appended. A start of 0 with
                                    // an end set produces only DateMaximum, both formatted with
                                    // formatMilliseconds.
                                    if (reportRuntime.getStartTime() > 0 || reportRuntime.getEndTime() > 0)
                                    {
                                        link += "&Dates=true&quickDateFilter=true";
                                        final SimpleDateFormat transactionSdf = new SimpleDateFormat(formatMilliseconds);
                                        if (reportRuntime.getStartTime() > 0)
                                            link += "&DateMinimum=" + transactionSdf.format(new Date(reportRuntime.getStartTime()));
                                        if (reportRuntime.getEndTime() > 0)
                                            link += "&DateMaximum=" + transactionSdf.format(new Date(reportRuntime.getEndTime()));
                                    }

                                    // For mailed reports the relative link is rewritten through
                                    // getDrillDownLink, but only when an application root is
                                    // configured.
                                    if (isMail() && getApplicationRoot() != null && getApplicationRoot().length() > 0)
                                        link = getDrillDownLink(link, "TransactionExpo");
                                }
                        }
                    }
                }
            }
            // The cell becomes a link only in transaction mode with a non-empty link; its text is
            // the filter name either way.
            if (isTxExpo && link != null && link.length() > 0)
                data[i][col++] = GridTableHelper.createLinkGridValue(filterResult.getName(), filterResult.getName(), link, "Transaction Analysis");
            else
                data[i][col++] = new GridValue(filterResult.getName());
            data[i][col++] = new GridValue(String.valueOf(filterResult.getTotal()));
            // The Previous Total lookup builds its key the same way initBothCompareData fills the
            // map: report name, " (host)" when a host is known, then "_" and the filter name, as
            // in "Nightly (h1)_Errors". Keys that are missing show 0.
            if (compareMap != null && initInfo.showCompareColumn)
            {
                String key = filterResult.getName();
                String source = null;
                final ReportRuntimeUnit sourceUnit = filterResult.getSourceUnit();
                if (sourceUnit != null && sourceUnit.getReport() != null)
                {
                    source = sourceUnit.getReport().getReportName();
                    if (source != null)
                    {
                        if (sourceUnit != null && sourceUnit.getSourceInfo() != null)
                        {
                            final String sourceHost = sourceUnit.getSourceInfo().getHostName();
                            if (sourceHost != null && sourceHost.length() > 0)
                                source += " (" + sourceHost + ")";
                        }
                        key = source + "_" + key;
                    }
                }

                final Long compResult = (Long) compareMap.get(key);
                final long compValue = compResult == null ? 0 : compResult.longValue();
                data[i][col++] = new GridValue(String.valueOf(compValue));
            }
        }

        model.setData(data);
    }

    protected void initNewData(AggCaseTableModel model, InitInfo initInfo)
    {
        // Keeps filters with a nonzero total in the first run that have no nonzero entry in the
        // compared run. Zero totals are skipped on both sides, so a filter whose compared total is
        // 0 counts as absent. For example, first run A=5 and B=3 with compared run B=2 gives only
        // A.
        final ArrayList newValuesList = new ArrayList();
        boolean isFirstReport = true;
        final HashSet oldValuesMap = new HashSet();
        for (int i = 0; i < filtersResults.size(); i++)
        {
            final AggCaseResult filterResult = (AggCaseResult) filtersResults.get(i);
            if (filterResult.getTotal() == 0)
                continue;
            final ReportRuntimeUnit sourceUnit = filterResult.getSourceUnit();
            String source = null;
            if (sourceUnit != null && sourceUnit.getReport() != null)
            {
                source = sourceUnit.getReport().getReportName();
                if (source != null)
                    if (sourceUnit != null && sourceUnit.getSourceInfo() != null)
                    {
                        final String sourceHost = sourceUnit.getSourceInfo().getHostName();
                        if (sourceHost != null && sourceHost.length() > 0)
                            source += " (" + sourceHost + ")";
                    }
            }
            final String name = filterResult.getName() == null ? "" : filterResult.getName();
            String key = name;
            if (source != null)
                key = source + "_" + key;
            // The flag flips once, at the first compared unit, and never flips back, so entries
            // after it go to the old set even if their own unit is not marked compared.
            if (isFirstReport && sourceUnit != null && sourceUnit.isCompared())
                isFirstReport = false;
            if (isFirstReport)
                newValuesList.add(filterResult);
            else
                oldValuesMap.add(key);
        }

        // The key is rebuilt exactly as in the first pass. Any difference between the two builds
        // would stop matches and list every first-run filter as new.
        final ArrayList newValuesResultList = new ArrayList();
        for (int i = 0; i < newValuesList.size(); i++)
        {
            final AggCaseResult filterResult = (AggCaseResult) newValuesList.get(i);
            final String name = filterResult.getName() == null ? "" : filterResult.getName();
            final ReportRuntimeUnit sourceUnit = filterResult.getSourceUnit();
            String source = null;
            String key = name;
            if (sourceUnit != null && sourceUnit.getReport() != null)
            {
                source = sourceUnit.getReport().getReportName();
                if (source != null)
                {
                    if (sourceUnit != null && sourceUnit.getSourceInfo() != null)
                    {
                        final String sourceHost = sourceUnit.getSourceInfo().getHostName();
                        if (sourceHost != null && sourceHost.length() > 0)
                            source += " (" + sourceHost + ")";
                    }
                    key = source + "_" + key;
                }
            }
            if (!oldValuesMap.contains(key))
                newValuesResultList.add(filterResult);
        }

        // No compare map is passed, because a new filter has no previous total.
        initData(model, newValuesResultList, initInfo, null);
    }

    protected void initOldData(AggCaseTableModel model, InitInfo initInfo)
    {
        // Mirror of initNewData: keeps compared-run filters with a nonzero total that are missing
        // from the first run. For example, first run A and B with compared run B and C gives C.
        final ArrayList newValuesList = new ArrayList();
        boolean isFirstReport = false;
        final HashSet oldValuesMap = new HashSet();
        for (int i = 0; i < filtersResults.size(); i++)
        {
            final AggCaseResult filterResult = (AggCaseResult) filtersResults.get(i);
            if (filterResult.getTotal() == 0)
                continue;
            final ReportRuntimeUnit sourceUnit = filterResult.getSourceUnit();
            String source = null;
            if (sourceUnit != null && sourceUnit.getReport() != null)
            {
                source = sourceUnit.getReport().getReportName();
                if (source != null)
                    if (sourceUnit != null && sourceUnit.getSourceInfo() != null)
                    {
                        final String sourceHost = sourceUnit.getSourceInfo().getHostName();
                        if (sourceHost != null && sourceHost.length() > 0)
                            source += " (" + sourceHost + ")";
                    }
            }
            final String name = filterResult.getName() == null ? "" : filterResult.getName();
            String key = name;
            if (source != null)
                key = source + "_" + key;
            // The opposite split: entries before the first compared unit go into the key set.
            // That unit and all after it go to the candidate list. A null unit does not flip the
            // flag.
            if (!isFirstReport && sourceUnit != null && sourceUnit.isCompared())
                isFirstReport = true;
            if (isFirstReport)
                newValuesList.add(filterResult);
            else
                oldValuesMap.add(key);
        }

        // The candidates here are the compared-run entries, and the key set holds the first-run
        // keys.
        final ArrayList newValuesResultList = new ArrayList();
        for (int i = 0; i < newValuesList.size(); i++)
        {
            final AggCaseResult filterResult = (AggCaseResult) newValuesList.get(i);
            final String name = filterResult.getName() == null ? "" : filterResult.getName();
            final ReportRuntimeUnit sourceUnit = filterResult.getSourceUnit();
            String source = null;
            String key = name;
            if (sourceUnit != null && sourceUnit.getReport() != null)
            {
                source = sourceUnit.getReport().getReportName();
                if (source != null)
                {
                    if (sourceUnit != null && sourceUnit.getSourceInfo() != null)
                    {
                        final String sourceHost = sourceUnit.getSourceInfo().getHostName();
                        if (sourceHost != null && sourceHost.length() > 0)
                            source += " (" + sourceHost + ")";
                    }
                    key = source + "_" + key;
                }
            }
            if (!oldValuesMap.contains(key))
                newValuesResultList.add(filterResult);
        }

        initData(model, newValuesResultList, initInfo, null);
    }

    protected void initBothCompareData(AggCaseTableModel model, InitInfo initInfo)
    {
        // Keeps first-run filters whose key also appears in the compared run, together with their
        // compared totals. Unlike the new and old views, zero totals are not skipped here.
        final ArrayList newValuesList = new ArrayList();
        boolean isFirstReport = true;
        final Map oldValuesMap = new HashMap();
        for (int i = 0; i < filtersResults.size(); i++)
        {
            final AggCaseResult filterResult = (AggCaseResult) filtersResults.get(i);
            final ReportRuntimeUnit sourceUnit = filterResult.getSourceUnit();
            String source = null;
            if (sourceUnit != null && sourceUnit.getReport() != null)
            {
                source = sourceUnit.getReport().getReportName();
                if (source != null)
                    if (sourceUnit != null && sourceUnit.getSourceInfo() != null)
                    {
                        final String sourceHost = sourceUnit.getSourceInfo().getHostName();
                        if (sourceHost != null && sourceHost.length() > 0)
                            source += " (" + sourceHost + ")";
                    }
            }
            final String name = filterResult.getName() == null ? "" : filterResult.getName();
            String key = name;
            if (source != null)
                key = source + "_" + key;
            // Entries before the first compared unit are treated as the first run. From that
            // unit on, every entry goes to the map, because the flag never turns back. Units that
            // are null never flip it.
            if (isFirstReport && sourceUnit != null && sourceUnit.isCompared())
                isFirstReport = false;
            if (isFirstReport)
                newValuesList.add(filterResult);
            else
            {
                // Compared-run entries that share a key have their totals summed. For example, two
                // entries with totals 2 and 1 store 3.
                Long value = (Long) oldValuesMap.get(key);
                if (value == null)
                    value = new Long(filterResult.getTotal());
                else
                    value = new Long(value.longValue() + filterResult.getTotal());
                oldValuesMap.put(key, value);
            }
        }

        final ArrayList newValuesResultList = new ArrayList();
        for (int i = 0; i < newValuesList.size(); i++)
        {
            final AggCaseResult filterResult = (AggCaseResult) newValuesList.get(i);
            final String name = filterResult.getName() == null ? "" : filterResult.getName();
            final ReportRuntimeUnit sourceUnit = filterResult.getSourceUnit();
            String source = null;
            String key = name;
            if (sourceUnit != null && sourceUnit.getReport() != null)
            {
                source = sourceUnit.getReport().getReportName();
                if (source != null)
                {
                    if (sourceUnit != null && sourceUnit.getSourceInfo() != null)
                    {
                        final String sourceHost = sourceUnit.getSourceInfo().getHostName();
                        if (sourceHost != null && sourceHost.length() > 0)
                            source += " (" + sourceHost + ")";
                    }
                    key = source + "_" + key;
                }
            }
            final Long secValue = (Long) oldValuesMap.get(key);
            if (secValue != null)
            {
                final long firstValue = filterResult.getTotal();
                final long secondValue = secValue.longValue();
                // A filter is kept when both runs are zero or both are positive. First 5 with
                // second 3 is kept, while first 0 with second 4 is dropped.
                if (firstValue == 0 && secondValue == 0 || firstValue > 0 && secondValue > 0) //exist in both runs
                    newValuesResultList.add(filterResult);
            }
        }
        // The summed map is passed on as the compare map, so the Previous Total column shows the
        // compared run's total for each kept filter.
        initData(model, newValuesResultList, initInfo, oldValuesMap);
    }

}
