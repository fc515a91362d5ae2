/*
 * Builds the cases sub-report. For each case it looks up display names for the case's log and
 * filter, then runs a filter aggregation with an hourly breakdown. It records the overall match
 * count and the per-hour counts in the runtime. After all cases it sorts them by overall count and
 * stores that order as the runtime's case list. Cases whose aggregation throws keep a total of
 * zero and get no results stored, but they still appear in the sorted list.
 */
package zalmerio.ext.tehila.reports;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.aggregate.AggregationManager;
import zalmerio.eye.data.aggregate.FilterAggregationResult;
import zalmerio.eye.data.aggregate.TimeFrameAggregatorResult;
import zalmerio.eye.data.aggregate.TimeFramesAggregatorResults;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.SubReportGenerator;
import zalmerio.eye.reports.SubReportRuntime;

public class TehilaSecurityCasesSubReportGen extends SubReportGenerator
{

    public SubReportRuntime generateSubReport(ReportRuntime reportRuntime)
    {
        System.out.println("Start generate TehilaSecurityCasesSubReportGen");
        TehilaSecurityCasesSubReportRuntime tis = new TehilaSecurityCasesSubReportRuntime();
        TehilaSecurityCasesSubReport report = (TehilaSecurityCasesSubReport) getSubReport();
        TehilaSecurityReport parentReport = (TehilaSecurityReport) report.getReport();
        tis.setId(report.getId());


        TehilaCase[] arr = report.getTcases();

        // Pairs each case with its original position and its overall total; these records are used
        // only for the sort at the end.
        CaseInfo cases[] = new CaseInfo[arr.length];

        for (int i = 0; i < arr.length; i++)
        {
            cases[i] = new CaseInfo();
            cases[i].index = i;
            cases[i].tcase = arr[i];
            try
            {
                // The lookup only fills display names on the case. Any failure here is printed,
                // including an unknown filter id, and aggregation still runs.
                LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(arr[i].getLogId());
                if (lbm != null)
                {
                    arr[i].setLogName(lbm.getName());
                    if (arr[i].getFilterId() != null && arr[i].getFilterId().length() > 0)
                    {
                        arr[i].setFilterName(lbm.getFilterManager().getFilterCollectionById(arr[i].getFilterId()).getName());
                    }
                }

            } catch (Exception e)
            {
                e.printStackTrace();
            }

            LogAggregationConf conf = new LogAggregationConf();

            conf.setLogId(arr[i].logId);
            if (arr[i].filterId != null && arr[i].filterId.length() > 0)
                conf.setDataFilters(new String[]{arr[i].filterId});
            conf.setFilters(new String[]{arr[i].filterId});

            if (parentReport.getTimeRule() != null)
                conf.setTimeRule((FilterCollection) parentReport.getTimeRule().clone());
            // Hour breakdown and filter aggregation are on, so both the "all" and the "hour"
            // frames carry filter match counts; content aggregation is off.
            conf.setHourDis(true);
            conf.setDayDis(false);
            conf.setMinDis(false);
            conf.setTotal(true);
            conf.setKnowledge(false);
            conf.setExpression(false);
            conf.setSimilarity(false);
            conf.setFilters(true);
            conf.setNumeric(false);
            conf.setContent(false);
            AggregationManager mgr = new AggregationManager(conf);
            System.out.println("TehilaSecurityCasesSubReportGen start aggregate case " + i);

            try
            {
                mgr.aggregate();
            } catch (Exception e)
            {
                e.printStackTrace();
                continue;
            }
            TimeFramesAggregatorResults timeFramesResults = mgr.getTaresult();

            TimeFrameAggregatorResult[] results = timeFramesResults.getTimeFrameResults("all");

            // Every "all" frame gets a result, but only the first one sets the case total and is
            // stored as the case's overall result.
            if (results != null && results.length > 0)
            {
                CaseResult[] caseResults = new CaseResult[results.length];
                for (int t = 0; t < results.length; t++)
                    caseResults[t] = createCaseResult(mgr, results[t], arr[i]);
                cases[i].total = caseResults[0].getTotal();
                tis.putCaseResult(arr[i], caseResults[0]);
            }
            // Hourly results are stored as an array in frame order, one entry per hour frame.
            results = timeFramesResults.getTimeFrameResults("hour");
            if (results != null && results.length > 0)
            {
                CaseResult[] caseResults = new CaseResult[results.length];
                for (int t = 0; t < results.length; t++)
                    caseResults[t] = createCaseResult(mgr, results[t], arr[i]);
                tis.putCaseResultHourly(arr[i], caseResults);
            }
        }
        System.out.println("TehilaSecurityCasesSubReportGen Finished aggregation");
        // Sorts ascending by total, so the case with the fewest matches comes first. On equal
        // totals, the case with the higher original index comes first: totals 5, 2, 5 at indexes
        // 0, 1, 2 give the order 1, 2, 0.
        Comparator comp = new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                CaseInfo info1 = (CaseInfo) o1;
                CaseInfo info2 = (CaseInfo) o2;
                long diff = info1.total - info2.total;
                return diff == 0 ? info1.index < info2.index ? 1 : -1 : ((diff) > 0 ? 1 : -1);
            }
        };
        Arrays.sort(cases, comp);
        ArrayList casesList = new ArrayList();
        for (int i = 0; i < cases.length; i++)
        {
            casesList.add(cases[i].tcase);
        }
        tis.setSortedCase(casesList);
        System.out.println("end generate TehilaSecurityCasesSubReportGen");
        return tis;
    }

    /**
     * Copies the frame's start and end time, then reads the "TOTAL_MATCH_LONG" parameter from the
     * case's filter result. If that parameter is absent, the total keeps CaseResult's default.
     */
    protected CaseResult createCaseResult(AggregationManager mgr, TimeFrameAggregatorResult timeResult, TehilaCase tcase)
    {
        CaseResult result = new CaseResult();
        result.setStartTime(timeResult.getStartTime());
        result.setEndTime(timeResult.getEndTime());
        FilterAggregationResult fresult = mgr.getFaresult(timeResult);

        Long matchs = (Long) fresult.getResultData(tcase.filterId, true).getResultParameter("TOTAL_MATCH_LONG");
        if (matchs != null)
        {
            result.setTotal(matchs.longValue());
        }
        return result;
    }

    /**
     * Sort record; index is the case's position in the sub-report's case array.
     */
    class CaseInfo
    {
        TehilaCase tcase;
        long total;
        int index;

    }
}
