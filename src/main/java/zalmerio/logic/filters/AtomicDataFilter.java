/*
 * Decides whether a transaction passes by looking at its routines of one routine paradigm. Each
 * matching routine is turned into a LogRecord and handed to a nested FilterManager, and the
 * transaction passes as soon as one record is accepted. Single routines can also be tested
 * directly through accept. The paradigm ids and the nested FilterManager's settings are written to
 * and read back from an XML element, so setConfiguration must run, or setRecordFilter be called,
 * before any filtering uses filterManager.
 */
package zalmerio.logic.filters;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.routine.data.RoutinesToLbmsConverter;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.data.DbRoutineHandler;

public class AtomicDataFilter extends TransactionFilter {
    private static final long serialVersionUID = 4242719686185325583L;
    public static final String ATOMIC_DATA_FILTER_TYPE = "AtomicDataFilter";
    public static final String ROUTINE_DATA_TAG = "RoutineData";
    public static final String ROUTINE_PARADIGM_ID_ATT = "routineParadigmId";
    public static final String ATOMIC_PARADIGM_ID_ATT = "atomicParadigmId";

    /**
     * Only routines whose paradigm id equals this value are kept by getRoutines; it is also saved
     * as the routineParadigmId attribute.
     */
    String routineParadigmId;
    /**
     * Stored and restored through XML and used by toString and by
     * DataFilterManager.getDataFiltersForAtomic to find this filter; the filtering here does not
     * read it.
     */
    String atomicParadigmId;
    Routine routine;

    /**
     * Holds the record filters applied to each routine's LogRecord; setConfiguration replaces it
     * with a freshly built manager.
     */
    protected FilterManager filterManager;

    /**
     * A routine is judged on its own record; any other object is left to the TransactionFilter
     * logic.
     */
    public boolean accept(Object obj) {
        if (obj instanceof Routine) {
            return routineAccepted((Routine) obj);
        } else {
            return super.accept(obj);
        }
    }

    public boolean transWrapperAccepted(TransactionWrapper transWrapper) {
        Routine[] routines = getRoutines(transWrapper);
        Routine r = null;
        if (routines != null) {
            // Any-match: the first routine whose record is accepted ends the search, so later
            // routines are not converted.
            for (int ir = 0; ir < routines.length; ir++) {
                r = routines[ir];
                LogRecord record = RoutinesToLbmsConverter.getLogRecordFromRoutine(r);
                if (filterManager.isRecordAccepted(record)) {
                    return true;
                }
            }
            // An empty array, meaning the transaction has no routine of this paradigm, is
            // rejected.
            return false;
        }
        return false; // this may actually be a problem!!! we don't know if there are routine data!!
    }

    public boolean routineAccepted(Routine routine) {
        LogRecord record = RoutinesToLbmsConverter.getLogRecordFromRoutine(routine);
        return filterManager.isRecordAccepted(record);
    }

    /**
     * Loads every routine of the transaction through a new DbRoutineHandler bound to the wrapper's
     * session runtime, then keeps those of routineParadigmId in their loaded order; the result can
     * be empty but is not null.
     */
    public Routine[] getRoutines(TransactionWrapper transWrapper) {
        Transaction trans = transWrapper.getTransaction();
        DataSessionRuntime dsr = transWrapper.getDsr();
        DbRoutineHandler rHandler = new DbRoutineHandler(dsr);
        Routine[] routines = rHandler.getAllRoutineFromDbForTransactoin(trans, new HashMap());

        List list = new LinkedList();
        for (int i = 0; i < routines.length; i++) {
            if (routines[i].getRoutineParadigm().getId().equals(routineParadigmId)) {
                list.add(routines[i]);
            }
        }
        return (Routine[]) list.toArray(new Routine[list.size()]);
    }

    public FilterManager getRecordFilter() {
        return filterManager;
    }

    public void setRecordFilter(FilterManager filterManager) {
        this.filterManager = filterManager;
    }

    public Routine getRoutine() {
        return routine;
    }

    public void setRoutine(Routine routine) {
        this.routine = routine;
    }


    public String getType() {
        return ATOMIC_DATA_FILTER_TYPE;
    }

    public String getRoutineParadigmId() {
        return routineParadigmId;
    }

    public void setRoutineParadigmId(String routineParadigmId) {
        this.routineParadigmId = routineParadigmId;
    }

    public String getAtomicParadigmId() {
        return atomicParadigmId;
    }

    public void setAtomicParadigmId(String atomicParadigmId) {
        this.atomicParadigmId = atomicParadigmId;
    }

    /**
     * With no document given, one is built with XMLUtil; if that fails the error is logged and
     * null is returned.
     */
    public Element getConfiguration(Document doc) {
        if (doc == null) {
            try {
                doc = XMLUtil.buildXml();
            } catch (Exception e) {
                log.error("failed to build document", e);
            }
            if (doc == null) {
                return null;
            }
        }

        Element elem = super.getConfiguration(doc);
        Element e = doc.createElement(ROUTINE_DATA_TAG);
        e.setAttribute(ROUTINE_PARADIGM_ID_ATT, routineParadigmId);
        e.setAttribute(ATOMIC_PARADIGM_ID_ATT, atomicParadigmId);
        elem.appendChild(e);

        // The nested FilterManager's element is appended as a child of this filter's element;
        // setConfiguration later hands that whole element to a new FilterManager.
        e = filterManager.getConfiguration(doc);
        elem.appendChild(e);

        return elem;
    }


    public void setConfiguration(Element elem, Indexing indexing, FilterManager _fman) {
        super.setConfiguration(elem, indexing, _fman);
        NodeList nl = elem.getElementsByTagName(ROUTINE_DATA_TAG);
        Element e;
        String rpid;
        String apid;
        if (nl != null) {
            // Only the first RoutineData element is read; attributes found on it overwrite the
            // current paradigm ids.
            e = (Element) nl.item(0);
            rpid = e.getAttribute(ROUTINE_PARADIGM_ID_ATT);
            if (rpid != null) {
                setRoutineParadigmId(rpid);
            }
            apid = e.getAttribute(ATOMIC_PARADIGM_ID_ATT);
            if (apid != null) {
                setAtomicParadigmId(apid);
            }
        }

        FilterManager filterMan = new FilterManager();
        filterMan.setConfiguration(elem, indexing);
        List list = filterMan.getFilterCollections();
        // Activates the first filter collection read; with none, no active filter id is set.
        if (!list.isEmpty()) {
            filterMan.setActiveFilterId(((FilterCollection) list.get(0)).getId());
        }
        filterManager = filterMan;
    }


    public String getName() {
        return ATOMIC_DATA_FILTER_TYPE;
    }

    public String toString() {
        // Joins atomicParadigmId and the id with a dot, e.g. "A7" and 3 give "A7.3"; a null
        // paradigm id prints as "null".
        return new StringBuilder(String.valueOf(atomicParadigmId)).append(".").append(getId()).toString();
    }
}
