/*
 * Builds the IP sub-report. For each case it runs a content aggregation over the source and target
 * IP columns. It sums each address's count across cases and time frames, then keeps the ten
 * busiest source addresses and the ten busiest target addresses. The per-case loop feeds two maps
 * keyed by address. After all cases, each map is sorted by total and trimmed, and both lists get
 * the same overall time span. Cases whose aggregation throws are printed and skipped, so the
 * result covers only the cases that aggregated.
 */
package zalmerio.ext.tehila.reports;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import zalmerio.eye.data.aggregate.AggregationManager;
import zalmerio.eye.data.aggregate.AggregationResultData;
import zalmerio.eye.data.aggregate.ColumnAggregationResult;
import zalmerio.eye.data.aggregate.TimeFrameAggregatorResult;
import zalmerio.eye.data.aggregate.TimeFramesAggregatorResults;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.SubReportGenerator;
import zalmerio.eye.reports.SubReportRuntime;

public class TehilaSecuirtyIPSubReportGen extends SubReportGenerator
{

    /**
     * Replaced with a fresh configuration for each case. The inner loop reads its column indexes
     * back after aggregation, so it must still hold the current case's settings at that point.
     */
    LogAggregationConf conf;

    public SubReportRuntime generateSubReport(ReportRuntime reportRuntime)
    {
        System.out.println("Start generate TehilaSecuirtyIPSubReportGen");
        TehilaSecuirtyIPSubReportRuntime tis = new TehilaSecuirtyIPSubReportRuntime();
        TehilaSecuirtyIPSubReport report = (TehilaSecuirtyIPSubReport) getSubReport();
        tis.setId(report.getId());


        TehilaSecurityReport parentReport = (TehilaSecurityReport) report.getReport();

        TehilaCase tcases[] = parentReport.getThilaCases();
        TimeFramesAggregatorResults timeFramesResults = null;
        // Maps address text to IPResult, one map for source addresses and one for target
        // addresses.
        HashMap srcIpsMap = new HashMap();
        HashMap dstIpsMap = new HashMap();
        // Zero means no frame has been seen yet. They end as the earliest frame start and the
        // latest frame end across all cases.
        long startTime = 0;
        long endTime = 0;
        for (int i = 0; i < tcases.length; i++)
        {
            conf = new LogAggregationConf();
            TehilaCase tc = tcases[i];

            // Order matters: position 0 is the source column and position 1 the target column, and
            // that position later picks the map each count goes to.
            int[] indexes = {tc.srcIPIndex, tc.targetIPIndex};

            // The time rule is cloned so each case's configuration gets its own copy of the parent
            // report's rule.
            if (parentReport.getTimeRule() != null)
                conf.setTimeRule((FilterCollection) parentReport.getTimeRule().clone());
            // A null or empty filter id leaves the data filters unset.
            if (tc.filterId != null && tc.filterId.length() > 0)
                conf.setDataFilters(new String[]{tc.filterId});
            conf.setContentIndexToAgg(indexes);
            conf.setLogId(tc.logId);
            // Only content and total aggregation are switched on; hour, day and minute breakdowns
            // and the other aggregation kinds stay off.
            conf.setHourDis(false);
            conf.setDayDis(false);
            conf.setMinDis(false);
            conf.setNumeric(false);
            conf.setFilters(false);
            conf.setContent(true);
            conf.setTotal(true);
            conf.setKnowledge(false);
            conf.setExpression(false);
            conf.setSimilarity(false);
            AggregationManager mgr = new AggregationManager(conf);
            System.out.println("TehilaSecuirtyIPSubReportGen start aggregate case " + i);
            try
            {
                mgr.aggregate();
            } catch (Exception e)
            {
                e.printStackTrace();
                // A failed case adds nothing to the maps or to the time span.
                continue;
            }
            timeFramesResults = mgr.getTaresult();

            // Only the "all" frames are read, and a null array makes the loop below run zero
            // times.
            TimeFrameAggregatorResult[] results = timeFramesResults.getTimeFrameResults("all");
            for (int t = 0; results != null && t < results.length; t++)
            {
                // Example: frames starting at 500 and 300 leave startTime at 300, and a frame
                // ending at 900 seen after one ending at 700 leaves endTime at 900.
                if (startTime == 0 || startTime > results[t].getStartTime())
                    startTime = results[t].getStartTime();
                if (endTime == 0 || endTime < results[t].getEndTime())
                    endTime = results[t].getEndTime();
                ColumnAggregationResult cresult = mgr.getCaresult(results[t]);


                int contentIndexes[] = conf.getContentIndexToAgg();
                for (int j = 0; j < contentIndexes.length; j++)
                {


                    // Results are keyed by the column index as text, so column 4 is looked up as
                    // "4". A missing entry yields an empty key list, and nothing is counted.
                    AggregationResultData resultData = cresult.getResultData(contentIndexes[j] + "");
                    List list = resultData == null ? new ArrayList() : resultData.getParameterKeys();
                    for (int k = 0; k < list.size(); k++)
                    {
                        String key = (String) list.get(k);
                        Long count = (Long) resultData.getResultParameter(key);

                        // Entries without a key or a count are skipped rather than counted as
                        // zero.
                        if (key == null || count == null)
                            continue;


                        // The same address in several cases or frames accumulates: counts of 3 and
                        // then 5 for one source address give a total of 8.
                        HashMap map = j == 0 ? srcIpsMap : dstIpsMap;

                        IPResult ipResult = (IPResult) map.get(key);

                        if (ipResult == null)
                        {
                            ipResult = new IPResult();
                            map.put(key, ipResult);
                            ipResult.setIp(key);
                            ipResult.setTotal(count.longValue());
                        } else
                        {
                            ipResult.setTotal(ipResult.getTotal() + count.longValue());

                        }
                    }

                }

            }


        }

        System.out.println("TehilaSecuirtyIPSubReportGen Finished aggregation");
        // Orders by total descending, so the busiest addresses come first; equal totals compare as
        // equal.
        Comparator comp = new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                IPResult result1 = (IPResult) o1;
                IPResult result2 = (IPResult) o2;
                long result = result1.total - result2.total;
                return result > 0 ? -1 : result == 0 ? 0 : 1;
            }
        };
        // The same fixed limit applies to both the source list and the target list.
        int topIps = 10;

        IPsResult ipsResult = new IPsResult();
        Collection col = srcIpsMap.values();
        IPResult ipResults[] = (IPResult[]) col.toArray(new IPResult[col.size()]);
        Arrays.sort(ipResults, comp);

        // With 25 addresses the sorted array is cut to its first 10. With 10 or fewer it is kept
        // whole, which may mean empty.
        if (ipResults.length > topIps)
        {
            IPResult[] tmp = new IPResult[topIps];
            System.arraycopy(ipResults, 0, tmp, 0, topIps);
            ipResults = tmp;
        }
        ipsResult.setIpsResults(ipResults);
        ipsResult.setStartTime(startTime);
        ipsResult.setEndTime(endTime);
        tis.setSrcResult(ipsResult);


        // A new result object keeps the source and target lists separate; both carry the same
        // start and end time.
        ipsResult = new IPsResult();
        col = dstIpsMap.values();
        ipResults = (IPResult[]) col.toArray(new IPResult[col.size()]);
        Arrays.sort(ipResults, comp);

        if (ipResults.length > topIps)
        {
            IPResult[] tmp = new IPResult[topIps];
            System.arraycopy(ipResults, 0, tmp, 0, topIps);
            ipResults = tmp;
        }
        ipsResult.setIpsResults(ipResults);
        ipsResult.setStartTime(startTime);
        ipsResult.setEndTime(endTime);
        tis.setDstResult(ipsResult);


        System.out.println("End generate TehilaSecuirtyIPSubReportGen");

        return tis;
    }
}
