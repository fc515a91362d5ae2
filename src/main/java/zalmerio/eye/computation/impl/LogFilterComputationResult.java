/*
 * Counts log records that a filter collection accepts and turns that count, plus any recorded time
 * slices, into a ComputationResults tree. Callers feed records through calculateRecord, set the
 * start and end times, add slices with addOverTime, and then call calculate. calculate builds one
 * result for the whole span plus a child result for each slice with a nonzero count. Each result
 * carries one TotalComputationResult per selected definition unit of the collection, all holding
 * the same count. copy and merge produce fresh instances that share the manager, collection and
 * health types.
 */
package zalmerio.eye.computation.impl;

import java.util.ArrayList;
import java.util.logging.LogRecord;

import org.apache.log4j.Logger;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.computation.ComputationLogic;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.LogicDefData;
import zalmerio.eye.computation.impl.logic.TotalFilterComputationLogic;
import zalmerio.eye.data.filters.FilterCollection;

public class LogFilterComputationResult {
    protected LogBrowsingManager lbm;
    protected FilterCollection col;
    protected String[] healthTypes;
    protected long startTime = 0;
    protected long endTime = 0;
    protected long total = 0;
    /**
     * Time slices added by addOverTime; read by calculate, but not carried over by copy or merge.
     */
    protected ArrayList overTimeList = new ArrayList();

    protected final static Logger log = Logger.getLogger(LogFilterComputationResult.class);


    public LogFilterComputationResult() {
    }

    public LogFilterComputationResult(LogBrowsingManager lbm, FilterCollection col, String[] healthTypes) {
        this.lbm = lbm;
        this.col = col;
        this.healthTypes = healthTypes;
    }

    /**
     * Without a filter collection, records are ignored; otherwise each accepted record adds one to
     * total, and no time is tracked here.
     */
    public void calculateRecord(LogRecord rec) {
        if (col == null) {
            return;
        }

        if (col.accept(rec)) {
            total++;
        }
    }

    /**
     * Requires col to be set, since createResults reads its id and name. Slices with a zero total
     * get no child result.
     */
    public ComputationResults calculate() {
        ComputationResults result = createResults(startTime, endTime, total);
        DataOverTime[] overTimes = getDataOverTime();

        for (int i = 0; i < overTimes.length; i++) {
            if (overTimes[i].total > 0) {
                ComputationResults overTimeResult = createResults(overTimes[i].startTime, overTimes[i].endTime, overTimes[i].total);
                result.addComutationResultsOverTime(overTimeResult);
            }
        }

        return result;
    }

    /**
     * Health types select definition units by type and skip types the collection lacks; with no
     * health types, every unit of the collection is used.
     */
    protected ComputationResults createResults(long startTime, long endTime, long total) {
        ComputationResults result = new ComputationResults();
        result.setType("Filter");
        result.setId(col.getId());
        result.setSavedData(true);
        result.setStartTime(startTime);
        result.setEndTime(endTime);
        result.setId(col.getId());
        result.setName(col.getName());

        FilterComputationDefUnit[] defUnits = null;

        if (healthTypes != null && healthTypes.length > 0) {
            ArrayList list = new ArrayList();
            FilterComputationDefUnit defUnit;
            for (int i = 0; i < healthTypes.length; i++) {
                defUnit = col.getDefUnit(healthTypes[i]);
                if (defUnit != null) {
                    list.add(defUnit);
                }
            }
            defUnits = (FilterComputationDefUnit[]) list.toArray(new FilterComputationDefUnit[list.size()]);
        } else {
            defUnits = col.getDefUnits();
        }

        if (defUnits != null && defUnits.length > 0) {
            for (int i = 0; i < defUnits.length; i++) {
                // The unit type plus "_Filter", e.g. unit type "Error" gives "Error_Filter",
                // serves as the logic key, the result type and the prefix of the result id.
                String defUnitType = defUnits[i].getType() + "_" + "Filter".intern();
                ComputationLogic logic = TotalFilterComputationLogic.createTotalFilterComputationLogic(defUnits[i]);
                LogicDefData logicDef = new LogicDefData(defUnitType, logic);

                result.setLogicDef(defUnitType, logicDef);

                TotalComputationResult defResult = new TotalComputationResult();
                defResult.setLogic(logic);
                defResult.setType(defUnitType);
                defResult.setTotal(total);
                defResult.setId(defResult.getType() + "_" + col.getId());
                defResult.setStartTime(startTime);
                defResult.setEndTime(endTime);

                result.addComputationResult(defResult);
            }
        }

        // The three totals are set after updateData, so they end up equal to the count whatever
        // updateData derived.
        result.updateData();

        result.setTotal(total);
        result.setTotalFiltered(total);
        result.setTotalProblems(total);


        return result;
    }


    /**
     * Shares the manager, collection and health types but starts with zero total and times and no
     * slices, ready for a new counting pass.
     */
    public LogFilterComputationResult copy() {
        LogFilterComputationResult result = new LogFilterComputationResult();
        result.lbm = lbm;
        result.col = col;
        result.healthTypes = healthTypes;

        return result;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public String[] getHealthTypes() {
        return healthTypes;
    }

    public void setHealthTypes(String[] healthTypes) {
        this.healthTypes = healthTypes;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void addOverTime(long startTime, long endTime, long total) {
        overTimeList.add(new DataOverTime(startTime, endTime, total));
    }

    public void clearOverTime() {
        overTimeList.clear();
    }

    public DataOverTime[] getDataOverTime() {
        return (DataOverTime[]) overTimeList.toArray(new DataOverTime[overTimeList.size()]);
    }

    public String getFilterId() {
        return col == null ? null : col.getId();
    }

    /**
     * Plain holder of one slice's span and count; its fields are package-private so calculate can
     * read them.
     */
    public static class DataOverTime {
        long startTime;
        long endTime;
        long total;

        public DataOverTime(long startTime, long endTime, long total) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.total = total;
        }
    }


    /**
     * Returns a new instance whose total is the sum of both, e.g. 5 and 3 give 8. Times and slices
     * are not carried over, and a null argument returns this object itself.
     */
    public LogFilterComputationResult merge(LogFilterComputationResult r) {
        if (r == null) {
            return this;
        }
        
        LogFilterComputationResult result = new LogFilterComputationResult();

        result.lbm = lbm;
        result.col = col;
        result.healthTypes = healthTypes;
        result.total = total;
        result.total += r.total;

        return result;
    }
}
