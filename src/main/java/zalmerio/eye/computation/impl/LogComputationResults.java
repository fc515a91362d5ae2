/*
 * Aggregates log computation results along two axes: time buckets (the over-time results) and
 * member results, each itself a ComputationResults. updateTotal sums counts from the time buckets
 * when there are any, and otherwise from the members, with the updateProblemsFromMembers flag
 * deciding whether members contribute more than the problem count. updateDateOverTime and
 * getResultsOverTime(step) both attach each member's time buckets to the parent bucket with a
 * matching "start-end" key, so parent buckets end up holding per-member slices. getResultsByTime
 * narrows a deep clone and its members recursively to a time window. mergeResults lets the
 * superclass do the basic merge, then merges data results, buckets, totals and top results before
 * one data update, and saveData0 writes this object followed by each member into one
 * gzip-compressed XML file.
 */
package zalmerio.eye.computation.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.computation.ComputationResult;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.MultiComputationResults;
import zalmerio.eye.computation.TopComputationResult;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.XMLUtil;

public class LogComputationResults extends MultiComputationResults {

    static final long serialVersionUID = 2021289689109015036L;

    public static final String ALL_COMP_RESULT_ELE = "AllCompResult";
    public static final String ALL_FILTERS_COMP_RESULT_ELE = "AllFiltersCompResult";
    public static final String ALL_KNOWLEDGE_COMP_RESULT_ELE = "AllKnowledgeCompResult";
    public static final String ALL_ANALYTICS_COMP_RESULT_ELE = "AllAnalyticsCompResult";
    public static final String ALL_ANOMALY_COMP_RESULT_ELE = "AllAnomalyCompResult";
    /**
     * Identifier returned by getClassKey for this results class.
     */
    public static final String LOG_COMPUTATION_RESULTS_CLASS_KEY = "3";

    /**
     * Transient, so not serialized; when true, updateTotal's member fallback also sums filtered,
     * knowledge, analytics and anomaly counts, not just problems. updateDateOverTime sets it on
     * child buckets only while their updateData runs.
     */
    protected transient boolean updateProblemsFromMembers = false;

    /**
     * Clears the aggregated result, data results, top results, all counters and the fixed-data
     * mark; resetAll is not read, so every call does the same full reset.
     */
    public void resetData(boolean resetAll) {
        allResult = null;
        results.clear();

        total = 0;
        totalFiltered = 0;
        totalKnowledgeEvents = 0;
        totalAnalyticsEvents = 0;
        totalAnomalyEvents = 0;

        totalProblems = 0;

        isFixedData = false;

        topResults.clear();
    }

    /**
     * Buckets take precedence: if any time bucket exists, members are ignored entirely. Without
     * buckets, total itself is never recomputed from members and keeps its current value.
     */
    protected void updateTotal() {
        long total = 0;
        long totalFiltered = 0;
        long totalKnowledgeEvents = 0;
        long totalAnalyticsEvents = 0;
        long totalAnomalyEvents = 0;

        long totalProblems = 0;

        ComputationResults[] results = getResultsOverTime();
        if (results != null && results.length > 0) {
            for (int i = 0; i < results.length; i++) {
                total += results[i].getTotal();
                totalFiltered += results[i].getTotalFiltered();
                totalKnowledgeEvents += results[i].getTotalKnowledgeEvents();
                totalAnalyticsEvents += results[i].getTotalAnalyticsEvents();
                totalAnomalyEvents += results[i].getTotalAnomalyEvents();

                totalProblems += results[i].getTotalProblems();
            }

            setTotal(total);
            setTotalFiltered(totalFiltered);
            setTotalKnowledgeEvents(totalKnowledgeEvents);
            setTotalAnalyticsEvents(totalAnalyticsEvents);
            setTotalAnomalyEvents(totalAnomalyEvents);

            setTotalProblems(totalProblems);
        } else {
            // No buckets: members always feed totalProblems, while the other four counters are
            // summed and written only when the flag is set and otherwise keep their current
            // values.
            ComputationResults[] members = getMembersResults();
            if (members != null) {
                for (int i = 0; i < members.length; i++) {
                    totalProblems += members[i].getTotalProblems();
                    if (isUpdateProblemsFromMembers()) {
                        totalKnowledgeEvents += members[i].getTotalKnowledgeEvents();
                        totalFiltered += members[i].getTotalFiltered();
                        totalAnalyticsEvents += members[i].getTotalAnalyticsEvents();
                        totalAnomalyEvents += members[i].getTotalAnomalyEvents();
                    }
                }
            }
            setTotalProblems(totalProblems);
            if (isUpdateProblemsFromMembers()) {
                setTotalKnowledgeEvents(totalKnowledgeEvents);
                setTotalFiltered(totalFiltered);
                setTotalAnomalyEvents(totalAnomalyEvents);
                setTotalAnalyticsEvents(totalAnalyticsEvents);
            }
        }
    }

    /**
     * Clears this object's results through the superclass and then each member's, so one call
     * clears the whole member level.
     */
    public void clearResults() {
        super.clearResults();

        ComputationResults[] results = getMembersResults();
        for (int i = 0; results != null && i < results.length; i++) {
            results[i].clearResults();
        }
    }

    /**
     * When own data results exist, each is updated directly and the superclass path is skipped;
     * updateDataOverTime is used only in the fallback.
     */
    protected void updateDataResults(boolean updateDataOverTime) {
        ComputationResult[] results = getResults();
        if (results != null && results.length > 0) {
            for (int i = 0; i < results.length; i++) {
                results[i].updateData();
            }
        } else {
            super.updateDataResults(updateDataOverTime);
        }
    }

    /**
     * Rebuilds the member slices of this object's time buckets from the members' own buckets.
     * Buckets are cast to LogComputationResults, so a bucket of any other type raises
     * ClassCastException.
     */
    public void updateDateOverTime() {
        HashMap overTimesMap = new HashMap();

        ComputationResults[] overTime = getResultsOverTime();
        String time = null;
        if (overTime != null) {
            for (int i = 0; i < overTime.length; i++) {
                // The key is "start-end", e.g. a bucket from 1000 to 2000 gets "1000-2000"; the
                // bucket is then emptied of members and results so it can be refilled below.
                time = overTime[i].getStartTime() + "-" + overTime[i].getEndTime();
                overTimesMap.put(time, overTime[i]);

                ((LogComputationResults) overTime[i]).clearMembers();
                ((LogComputationResults) overTime[i]).clearResults();

            }
        }

        ComputationResults[] members = getMembersResults();
        for (int i = 0; i < members.length; i++) {
            ComputationResults[] memberOverTime = members[i].getResultsOverTime();
            if (memberOverTime != null && memberOverTime.length > 0) {
                for (int j = 0; j < memberOverTime.length; j++) {
                    time = memberOverTime[j].getStartTime() + "-" + memberOverTime[j].getEndTime();
                    LogComputationResults logOverTimeResults = (LogComputationResults) overTimesMap.get(time);

                    // The second lookup tolerates a member bucket ending one past the parent's
                    // end: member 1000-2000 matches parent key "1000-1999".
                    if (logOverTimeResults == null) {
                        String t = memberOverTime[j].getStartTime() + "-" + (memberOverTime[j].getEndTime() - 1);
                        logOverTimeResults = (LogComputationResults) overTimesMap.get(t);
                    }

                    // As a last resort, the member bucket goes to the first parent bucket that
                    // fully contains it; a member bucket contained in none is dropped.
                    if (logOverTimeResults == null) {
                        for (int j2 = 0; j2 < overTime.length; j2++) {
                            LogComputationResults computationResults = (LogComputationResults) overTime[j2];
                            if (memberOverTime[j].getStartTime() >= computationResults.getStartTime() && memberOverTime[j].getEndTime() <= computationResults.getEndTime()) {
                                computationResults.addMemeberResult(memberOverTime[j]);
                                break;
                            }
                        }
                    } else {
                        logOverTimeResults.addMemeberResult(memberOverTime[j]);
                    }
                }
            }
        }

        // Each bucket is recomputed from its new members. The flag is copied down only while
        // updateData runs, so the bucket sums all counters from its members and then reverts to
        // counting problems only.
        if (overTime != null) {
            for (int i = 0; i < overTime.length; i++) {
                if (isUpdateProblemsFromMembers() && overTime[i] instanceof LogComputationResults) {
                    ((LogComputationResults) overTime[i]).setUpdateProblemsFromMembers(true);
                }
                overTime[i].updateData();
                if (isUpdateProblemsFromMembers() && overTime[i] instanceof LogComputationResults) {
                    ((LogComputationResults) overTime[i]).setUpdateProblemsFromMembers(false);
                }
            }
        }
    }

    /**
     * Returns a deep clone narrowed to [startTime, endTime): buckets overlapping the window are
     * kept (all of them when endTime is not positive) and members are narrowed recursively.
     */
    public ComputationResults getResultsByTime(long startTime, long endTime, boolean updateDataOverTime) {
        // Works on a deep clone, so the narrowing leaves this object's own member list unchanged.
        LogComputationResults result = (LogComputationResults) this.deepClone();
        ComputationResults[] results = getResultsOverTime();
        // When endTime is not positive, the filter is skipped and every bucket is kept.
        if (endTime > 0 && results != null && results.length > 0) {
            ArrayList list = new ArrayList();
            for (int i = 0; i < results.length; i++) {
                // Overlap test with exclusive bounds: bucket 1000-2000 against window 1500-3000 is
                // kept (1000 < 3000 and 2000 > 1500), while a bucket ending exactly at 1500 is
                // not.
                if (((results[i].getStartTime() < endTime) && (results[i].getEndTime() > startTime))) {
                    list.add(results[i].deepClone());
                }
            }
            results = (ComputationResults[]) list.toArray(new ComputationResults[list.size()]);
        }

        ComputationResults[] resArr = result.getMembersResults();
        // The clone's members are removed and replaced by each member narrowed recursively to the
        // same window; a member that returns null is omitted.
        result.members.clear();

        for (int i = 0; i < resArr.length; i++) {
            ComputationResults r = resArr[i].getResultsByTime(startTime, endTime, updateDataOverTime);
            if (r != null) {
                result.addMemeberResult(r);
            }
        }
        // The clone is reset and its buckets cleared before the filtered buckets are attached, so
        // updateData recomputes totals from them alone.
        result.resetData();
        result.setStartTime(startTime);
        result.setEndTime(endTime);
        result.clearOverTimeResults();
        if (results != null) {
            for (int i = 0; i < results.length; i++) {
                result.addComutationResultsOverTime(results[i]);
            }
        }
        result.updateData(updateDataOverTime);

        return result;
    }

    /**
     * Regroups the time buckets into coarser windows of length step, replaces each member's
     * buckets with that member's own regrouping, and attaches those to the matching new windows.
     * The members of this object are modified in place.
     */
    public ComputationResults[] getResultsOverTime(long step) {
        ArrayList list = new ArrayList();
        HashMap map = new HashMap();

        ComputationResults[] results = getResultsOverTime();

        // Returns an empty array when there are no buckets, when the current step is already
        // larger than the requested one, or when the first start or the last end is zero.
        if ((results == null) || (results.length == 0) || (getSteps() > step)) {
            return new ComputationResults[0];
        }

        //lets check data
        if ((results[0].getStartTime() == 0l) || (results[results.length - 1].getEndTime() == 0l)) {
            return new ComputationResults[0];
        }

        long currStart = getStartTime();
        long startTimeByStep = DateUtil.getStartTimeByStep(getStartTime(), step);
        long currEnd = 0;

        int i = 0;

        LogComputationResults r = null;
        boolean firstStep = true;
        // Buckets are consumed in array order, so they must be sorted by start time. Because i
        // carries over between windows, each bucket lands in at most one window. The loop stops at
        // the endTime field or when the buckets run out.
        for (; currStart < endTime && i < results.length; currStart = currEnd) {
            // Only the first window is aligned. If the step-aligned start comes before the start
            // time, the first window ends at the next step boundary: aligned start 3600000, start
            // 3900000 and step 3600000 give a first window of 3900000-7200000. Later windows are
            // plain step lengths.
            if (firstStep) {
                if (startTimeByStep < getStartTime()) {
                    currEnd = startTimeByStep + step;
                } else {
                    currEnd = currStart + step;
                }
                firstStep = false;
            } else {
                currEnd = currStart + step;
            }

            ArrayList timeList = new ArrayList();
            long start = -1;
            long end = -1;

            // Takes every remaining bucket that starts before the window end, tracking the
            // earliest start and latest end among them.
            for (; i < results.length && results[i].getStartTime() < currEnd; i++) {
                timeList.add(results[i]);
                if (start == -1 || results[i].getStartTime() < start) {
                    start = results[i].getStartTime();
                }
                if (results[i].getEndTime() > end) {
                    end = results[i].getEndTime();
                }
            }

            ComputationResults[] timeResults = (ComputationResults[]) timeList.toArray(new ComputationResults[timeList.size()]);
            String time = null;
            // A window with no buckets produces no entry.
            if (timeResults.length > 0) {
                // A single bucket is just cloned. Several are merged into a clone of the first,
                // which is spanned and reset beforehand so the merge starts from empty counters.
                r = (LogComputationResults) timeResults[0].clone();
                if (timeResults.length > 1) {
                    r.setStartTime(start);
                    r.setEndTime(end);
                    r.resetData();
                    r.resetExtraData();
                    r = (LogComputationResults) r.mergeResults(timeResults);
                }
                r.updateData();

                // The window's own start replaces the buckets' start, and the end is capped at
                // this object's end time.
                r.setStartTime(currStart);

                long resultEndTime = currEnd < getEndTime() ? currEnd : getEndTime();
                // an end time ending in ...999 is rounded up to the full second
                if (resultEndTime % 1000 == 999) {
                    resultEndTime += 1;
                }
                r.setEndTime(resultEndTime);

                // Members carried over from the cloned bucket are dropped; members are reattached
                // below from the members' regrouped buckets, found through map by the same
                // start-end key.
                r.clearMembers();
                list.add(r);

                time = r.getStartTime() + "-" + r.getEndTime();
                map.put(time, r);
            }
        }

        ComputationResults[] logOverTimeResults = (ComputationResults[]) list.toArray(new ComputationResults[list.size()]);

        ComputationResults[] resArr = getMembersResults();

        // Each member is regrouped recursively at the same step, its buckets are replaced and its
        // step is set, and then its new buckets are attached as members of the matching windows.
        for (int j = 0; j < resArr.length; j++) {
            ComputationResults[] overTimeResults = resArr[j].getResultsOverTime(step);
            resArr[j].clearOverTimeResults();
            resArr[j].setSteps(step);
            for (int k = 0; k < overTimeResults.length; k++) {
                overTimeResults[k].updateData();
                resArr[j].addComutationResultsOverTime(overTimeResults[k]);
            }
            updateLogResultsOverTime(map, resArr[j].getResultsOverTime());
        }

        // A final pass recomputes each window now that its member slices are attached.
        for (int j = 0; j < logOverTimeResults.length; j++) {
            logOverTimeResults[j].updateData();
        }

        return logOverTimeResults;
    }

    /**
     * Attaches each member bucket to the window keyed "start-end" or, failing that,
     * "start-(end-1)". Unlike updateDateOverTime there is no containment fallback, so unmatched
     * buckets are dropped.
     */
    protected void updateLogResultsOverTime(HashMap overTimesMap, ComputationResults[] overTimeResults) {
        LogComputationResults lotResults;
        String time = null;
        if (overTimeResults != null && overTimeResults.length > 0) {
            for (int i = 0; i < overTimeResults.length; i++) {
                time = overTimeResults[i].getStartTime() + "-" + overTimeResults[i].getEndTime();
                lotResults = (LogComputationResults) overTimesMap.get(time);
                if (lotResults == null) {
                    String t = overTimeResults[i].getStartTime() + "-" + (overTimeResults[i].getEndTime() - 1);
                    lotResults = (LogComputationResults) overTimesMap.get(t);
                }
                if (lotResults != null) {
                    lotResults.addMemeberResult(overTimeResults[i]);
                }
            }
        }
    }

    /**
     * The superclass merge runs with updateData false, so data is recomputed at most once, after
     * data results, buckets, totals and top results have all been merged.
     */
    public ComputationResults mergeResults(ComputationResults[] results, boolean aggregateTotals, boolean updateData) {
        ComputationResults result = super.mergeResults(results, aggregateTotals, false);
        updateBasicResultData(result, results);

        mergeDataResults(result, results);

        mergeOvertimeResults(result, results, aggregateTotals);

        mergeTotals(result, results);

        mergeTopResults(result, results);

        if (updateData) {
            result.updateData();
        }

        return result;
    }

    /**
     * For each type, keeps the data result with the highest weight seen across the inputs; a later
     * result of equal weight is not added, so ties favour the earlier input.
     */
    protected void mergeDataResults(ComputationResults result, ComputationResults[] results) {
        int i;

        for (i = 0; i < results.length; i++) {
            ComputationResult[] dataResults = results[i].getResults();

            for (int j = 0; j < dataResults.length; j++) {
                ComputationResult currResult = result.getResultByType(dataResults[j].getType());
                if (currResult == null || currResult.getWeight() < dataResults[j].getWeight()) {
                    result.addComputationResult(dataResults[j]);
                }
            }
        }
    }

    public Element getConfiguration(Document doc) {
        return super.getConfiguration(doc);
    }

    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);
    }

    public void write(OutputStream os, Document doc, String parentId, String parentType, boolean isOverTimeResult) throws Exception {
        super.write(os, doc, parentId, parentType, isOverTimeResult);
    }

    /**
     * Writes this object, then every member tagged with this object's id and type, into one
     * Document and one gzip stream at baseFile/computationResults.gz. If the directory can't be
     * created, the save is abandoned.
     */
    protected void saveData0(File baseFile) {
        if (!baseFile.getAbsoluteFile().exists()) {
            if (!baseFile.mkdirs()) {
                log.error("Failed to save log computation results " + getName());
                return;
            }
        }

        File resultFile = new File(baseFile, "computationResults.gz");

        GZIPOutputStream fos = null;
        try {
            Document doc = XMLUtil.buildXml();

            fos = new GZIPOutputStream(new FileOutputStream(resultFile));
            write(fos, doc);

            ComputationResults[] results = getMembersResults();
            for (int i = 0; i < results.length; i++) {
                results[i].write(fos, doc, getId(), getType(), false);
            }
        } catch (Exception e) {
            log.error("Failed to save statistics totals for " + getName());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    log.error("Failed to save computation results for " + id, e);
                }
            }
        }
    }

    public String toString() {
        return getClass() + " [total = " + total + "]";
    }

    /**
     * Hook called on merged windows in getResultsOverTime(step); nothing extra is reset here.
     */
    public void resetExtraData() {
    }

    /**
     * Accepts any member set.
     */
    protected boolean checkMembers(MultiComputationResults mresult) {
        return true;
    }

    public String getClassKey() {
        return LOG_COMPUTATION_RESULTS_CLASS_KEY;
    }

    /**
     * Performs the same full reset as resetData.
     */
    public void resetDate() {
        resetData(true);
    }

    /**
     * Marks a top result as coming from this object by adding its id as a source.
     */
    protected void updateTopResult(TopComputationResult topResult) {
        topResult.addSource(getId());
    }

    /**
     * After a restore the flag goes back to false, so the member fallback counts problems only
     * until a caller sets it.
     */
    public void postReadSerializableBasic() {
        super.postReadSerializableBasic();
        setUpdateProblemsFromMembers(false);
    }

    public boolean isUpdateProblemsFromMembers() {
        return updateProblemsFromMembers;
    }

    public void setUpdateProblemsFromMembers(boolean updateProblemsFromMembers) {
        this.updateProblemsFromMembers = updateProblemsFromMembers;
    }
}
