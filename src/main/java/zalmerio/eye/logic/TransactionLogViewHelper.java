/*
 * Prepares a merged log view for one or more transactions. The constructors look up the routine
 * paradigms of the transactions' paradigm ids. For each paradigm that has a log browsing manager,
 * they register its mask, customization, filter manager and a palette color under the paradigm id,
 * then build a legend in the same color order. createTableModel queries each such manager, stamps
 * its records with the paradigm id as source id, merges them, and returns a date-sorted
 * multi-source table model built on those maps.
 */
package zalmerio.eye.logic;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.RecordsResult;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterField;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.data.linear.LinearDataQuery;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.logview.LogViewLegend;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.transaction.data.Transaction;

public class TransactionLogViewHelper {
    /**
     * Palette cycled by paradigm position: the paradigm at index 6 gets colors[0] again.
     */
    protected String[] colors = {"#FFFFCC", "#F2E099", "#A5D5E7", "#D6E2A9", "#ffb784", "#b7a8ff"};
    protected RoutineParadigm[] routineParadigms;
    protected HashMap maskers = new HashMap();
    protected HashMap customMgrs = new HashMap();
    protected HashMap filterMgrs = new HashMap();
    protected HashMap backgroundColors = new HashMap();
    /**
     * Routine paradigm id to LogBrowsingManager; paradigms absent here are left out of the maps
     * and of the merged records.
     */
    protected HashMap routineParadigmIdsToLbms = new HashMap();
    protected HashMap lbms;
    protected String transId;
    protected String[] transIds;
    protected LogViewLegend legend;

    public static int DATE_COLUMN_INDEX = 0;
    public static int TRANS_ID_COLUMN_INDEX = 0;
    public static int TRANS_TYPE_COLUMN_INDEX = 2;

    static Logger log = Logger.getLogger(TransactionLogViewHelper.class);
    static Class logClass;

    /**
     * Leaves routineParadigms null and the per-source maps empty.
     */
    public TransactionLogViewHelper() {

    }

    public TransactionLogViewHelper(Transaction trans, HashMap routineLogs, HashMap routineParadigmIdsToLbms) {
        transId = trans.getId();
        lbms = routineLogs;
        this.routineParadigmIdsToLbms = routineParadigmIdsToLbms;
        routineParadigms = BrainConfigurationRepository.getRepository().getRoutineParadigmsByTransactionParadigmId(trans.getTransactionParadigmID());

        // Both updateMaps and updateLegend iterate routineParadigms, so they must run after it has
        // been loaded.
        updateMaps();
        updateLegend();


    }

    public TransactionLogViewHelper(Transaction[] transactions, HashMap routineLogs, HashMap routineParadigmIdsToLbms) {
        String[] tranParadigmIds = null;
        if (transactions != null) {
            List list = new LinkedList();
            transIds = new String[transactions.length];
            // Collects each distinct transaction paradigm id once, in first-seen order; when
            // transactions is null, a null array is passed to the repository.
            for (int i = 0; i < transactions.length; i++) {
                transIds[i] = transactions[i].getId();
                String tranParadigmId = transactions[i].getTransactionParadigmID();
                if (!list.contains(tranParadigmId)) {
                    list.add(tranParadigmId);
                }
            }
            tranParadigmIds = (String[]) list.toArray(new String[list.size()]);
        }

        lbms = routineLogs;
        this.routineParadigmIdsToLbms = routineParadigmIdsToLbms;
        routineParadigms = BrainConfigurationRepository.getRepository().getRoutineParadigmsByTransactionParadigmIds(tranParadigmIds);
        updateMaps();
        updateLegend();


    }

    //Fill RecordsResult and other object from log browsing managers
    public RecordsResult mergeRecordResults() {
        RecordsResult records = new RecordsResult();

        for (int i = 0; i < routineParadigms.length; i++) {
            String rpId = routineParadigms[i].getId();
            LogBrowsingManager lbm = (LogBrowsingManager) routineParadigmIdsToLbms.get(rpId);
            if (lbm != null) {

                LinearDataQuery query = lbm.createQuery(100, 2);

                RecordsResult recs = lbm.getRecordsResult(query);
                // These source ids must equal the keys used in updateMaps, because the table model
                // finds each record's mask, customization and color by this id.
                updateRecordsSourceId(rpId, recs);

                records.append(recs);
            }
        }

        return records;

    }

    //match record to routine paradigm Id
    protected void updateRecordsSourceId(String sourceId, RecordsResult recs) {
        // Overwrites the source id on every record of the result; each record must be a LogRecord.
        List list = recs.getRecords();
        Iterator it = list.iterator();

        while (it.hasNext()) {
            LogRecord rec = (LogRecord) it.next();
            rec.setSourceID(sourceId);
        }

    }

    public void setTransTypeFilter(LogBrowsingManager lbm, String transType) {
        FilterManager film = lbm.getFilterManager();


        // removeTransTypeFilter removes the collection by this same id, so both methods must keep
        // the identical string.
        FilterCollection fc = new FilterCollection();
        fc.setName("transTypeFilter");
        fc.setId("transTypeFilter");

        //todo number filter or distinct filter
        StringFilter sf = new StringFilter();
        FilterField ff = null;
        //todo as a parameter
        sf.setOperation("equals");
        // Matches records whose column 2 (TRANS_TYPE_COLUMN_INDEX) equals transType, with column
        // positions resolved through the manager's record mask.
        int[] cols = {TRANS_TYPE_COLUMN_INDEX};
        sf.setForColumns(cols);
        ff = new FilterField(transType, false, false);
        sf.setIndexing(lbm.getRecordMask());
        sf.addField(ff);
        fc.addFilter(sf);
        film.addFilterCollection(fc);

    }

    public void removeTransTypeFilter(LogBrowsingManager lbm) {
        FilterManager film = lbm.getFilterManager();
        film.removeFilterCollection("transTypeFilter");
    }

    public MultiRecordsMaskTableModel createTableModel() {
        RecordsResult records = mergeRecordResults();
        MultiRecordsMaskTableModel result = new MultiRecordsMaskTableModel(records, maskers, customMgrs, filterMgrs, backgroundColors);
        // Sorting relies on the maskers map, since the comparator finds each record's date column
        // through its source's mask.
        result.sortByDate();

        return result;
    }


    protected void updateMaps() {
        for (int i = 0; i < routineParadigms.length; i++) {
            String rpId = routineParadigms[i].getId();
            LogBrowsingManager lbm = (LogBrowsingManager) routineParadigmIdsToLbms.get(rpId);
            if (lbm != null) {
                // Passes the paradigm's position in the full array rather than a count of managers
                // found. A paradigm's row color therefore matches its legend entry even when
                // earlier paradigms have no manager.
                updateMaps(rpId, lbm, i);

            }
        }
    }


    protected void updateMaps(String sourceId, LogBrowsingManager lbm, int i) {
        //todo need get also modyfied value of masker
        maskers.put(sourceId, lbm.getRecordMask());

        //todo need get also modified value of custom
        customMgrs.put(sourceId, lbm.getCustomizationManager());

        //todo need get also modyfied value of filter manager
        filterMgrs.put(sourceId, lbm.getFilterManager());


        backgroundColors.put(sourceId, colors[i % colors.length]);
    }

    public LogBrowsingManager[] getLbms() {
        Collection col = lbms.values();
        // Returns the managers from the routineLogs map given at construction, in HashMap
        // iteration order.
        return (LogBrowsingManager[]) col.toArray(new LogBrowsingManager[col.size()]);
    }

    public HashMap getRoutineParadigmIdsToLbm() {
        return routineParadigmIdsToLbms;
    }

    public void setRoutineParadigmIdsToLbm(HashMap routineParadigmIdsToLbms) {
        this.routineParadigmIdsToLbms = routineParadigmIdsToLbms;
    }

    private void updateLegend() {
        String[] names = new String[routineParadigms.length];
        String[] ids = new String[routineParadigms.length];
        String[] cols = new String[routineParadigms.length];
        for (int i = 0; i < routineParadigms.length; i++) {
            names[i] = routineParadigms[i].getName();
            // Legend colors follow the same index-modulo rule as updateMaps, which keeps legend
            // entries and row backgrounds aligned.
            cols[i] = colors[i % colors.length];
        }

        legend = new LogViewLegend(names, ids, cols, true);
    }

    public LogViewLegend getLegend() {
        return legend;
    }

    public void setLegend(LogViewLegend legend) {
        this.legend = legend;
    }
}
