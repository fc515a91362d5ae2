/*
 * Filters transactions by how many routines of given routine paradigms they hold, optionally also
 * by creation date. Each routine paradigm id maps to one operation (exists, not exists, at least
 * n, at most n), and a transaction passes only if the DateFilter, when set, accepts its creation
 * time and every operation accepts it. Each operation loads the transaction's routines through the
 * enclosing filter's getRoutines and counts those of its paradigm. The map and the date filter are
 * saved as FilterOperation child elements plus a date-filter element, and setConfiguration reads
 * them back.
 */
package zalmerio.logic.filters;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.data.DbRoutineHandler;

/**
 * The <code>EventFilter</code>
 */
public class EventFilter extends TransactionFilter {
    private static final long serialVersionUID = -1161150232910556343L;
    public static final String EVENT_FILTER_TYPE = "EventFilter";
    public static final String FILTER_OP_TAG = "FilterOperation";
    public static final String ROUTINE_PARADIGM_ID_ATT = "routineParadigmId";
    public static final String OPERATION_ATT = "operation";
    public static final String VALUE_ATT = "value";
    /**
     * Operation codes written to and read from the operation attribute; createFilterOperation
     * builds an operation only for EXISTS through HAS_MAX, so UNDEFINED and any other code add
     * nothing.
     */
    public static int UNDEFINED = -1;
    public static int EXISTS = 1;
    public static int NOT_EXISTS = 2;
    public static int HAS_MIN = 3;
    public static int HAS_MAX = 4;

    /**
     * Routine paradigm id to FilterOperation, one operation per paradigm id.
     */
    private HashMap rpToFilterOp;
    private DateFilter dateFilter;
    static Logger log = Logger.getLogger(EventFilter.class);


    public EventFilter() {
        rpToFilterOp = new HashMap();
    }

    /**
     * Codes without an operation are ignored, as is a null rpId; a second call for the same rpId
     * replaces the earlier operation. For HAS_MIN and HAS_MAX the value is parsed with
     * Integer.parseInt, so a null or non-numeric value throws NumberFormatException from here.
     */
    public void addEvent(String rpId, int op, String value) {
        FilterOperation fop = createFilterOperation(op, value);
        if (rpId != null && fop != null) {
            rpToFilterOp.put(rpId, fop);
        }
    }

    public boolean transWrapperAccepted(TransactionWrapper transWrapper) {
        if (rpToFilterOp == null) {
            return true;
        }
        Transaction t = transWrapper.getTransaction();
        if (t == null) {
            return false;
        }
        // The date filter is checked first, on the transaction's creation timestamp read as
        // milliseconds by Date.
        if (dateFilter != null) {
            Date transDate = new Date(t.getCreatedTimeStamp());
            if (!dateFilter.isDateAccepted(transDate)) {
                return false;
            }
        }
        // Conditions are combined with AND: the first rejecting operation ends the loop, and an
        // empty map accepts every transaction that passes the date check.
        Iterator it = rpToFilterOp.keySet().iterator();
        boolean result = true;
        while (it.hasNext()) {
            String rpId = (String) it.next();
            FilterOperation fop = (FilterOperation) rpToFilterOp.get(rpId);
            if (!fop.accept(rpId, transWrapper)) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Returns -1, the UNDEFINED code, for a paradigm with no operation.
     */
    public int getOpForRoutineParadigm(String rpId) {
        FilterOperation fop = (FilterOperation) rpToFilterOp.get(rpId);
        if (fop == null) return -1;
        return fop.getOp();
    }

    public String getValueForRoutineParadigm(String rpId) {
        FilterOperation fop = (FilterOperation) rpToFilterOp.get(rpId);
        if (fop == null) return null;
        return fop.getValueAsString();
    }

    /**
     * Always null, since this filter covers several routine paradigms held in rpToFilterOp.
     */
    public String getRoutineParadigmId() {
        return null;
    }

    private FilterOperation createFilterOperation(int op, String value) {
        if (op == EXISTS) {
            return new ExistsOP();
        } else if (op == NOT_EXISTS) {
            return new NotExistsOP();
        } else if (op == HAS_MIN) {
            return new HasMinOP(value);
        } else if (op == HAS_MAX) {
            return new HasMaxOP(value);
        }
        return null;
    }

    public String getType() {
        return EVENT_FILTER_TYPE;
    }

    /**
     * Builds a new DbRoutineHandler on each call, so every operation reloads the transaction's
     * routines. Otherwise returns those whose paradigm id equals routineParadigmId in loaded
     * order, possibly an empty array; the operations treat null and empty alike as a count of
     * zero.
     */
    public Routine[] getRoutines(TransactionWrapper transWrapper, String routineParadigmId) {
        Transaction trans = transWrapper.getTransaction();
        DataSessionRuntime dsr = transWrapper.getDsr();
        DbRoutineHandler rHandler = new DbRoutineHandler(dsr);
        Routine[] routines = rHandler.getRoutineFromDbForTransaction(trans, null, true);

        List list = new LinkedList();
        // null when the transaction has no routines at all
        boolean routinesExist = routines != null && routines.length > 0;
        if (!routinesExist) return null;
        for (int i = 0; i < routines.length; i++) {
            if (routines[i].getRoutineParadigm().getId().equals(routineParadigmId)) {
                list.add(routines[i]);
            }
        }
        return (Routine[]) list.toArray(new Routine[list.size()]);
    }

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
        Iterator it = rpToFilterOp.keySet().iterator();
        while (it.hasNext()) {
            String rpId = (String) it.next();
            FilterOperation fop = (FilterOperation) rpToFilterOp.get(rpId);
            if (fop != null) {
                Element e = doc.createElement(FILTER_OP_TAG);
                e.setAttribute(ROUTINE_PARADIGM_ID_ATT, rpId);
                // The op is written as its decimal code; the value attribute is only written for
                // HAS_MIN and HAS_MAX, whose getValueAsString is non-null.
                int op = fop.getOp();
                e.setAttribute(OPERATION_ATT, String.valueOf(op));
                String value = fop.getValueAsString();
                if (value != null) {
                    e.setAttribute(VALUE_ATT, value);
                }
                elem.appendChild(e);
            }
        }
        // The date filter's element follows the FilterOperation elements; setConfiguration finds
        // it again by the tag name Filter.
        if (dateFilter != null) {
            Element e = dateFilter.getConfiguration(doc);
            elem.appendChild(e);
        }
        return elem;

    }

    /**
     * Entries read here are added to rpToFilterOp without clearing it first, so ones already
     * present stay unless the same paradigm id is read again.
     */
    public void setConfiguration(Element elem, Indexing indexing, FilterManager _fman) {
        super.setConfiguration(elem, indexing, _fman);
        NodeList nl = elem.getElementsByTagName(FILTER_OP_TAG);
        Element el = null;
        for (int i = 0; i < nl.getLength(); i++) {
            String rpId;
            int op = -1;
            el = (Element) nl.item(i);
            rpId = el.getAttribute(ROUTINE_PARADIGM_ID_ATT);
            String opStr = el.getAttribute(OPERATION_ATT);
            // An unparsable operation is logged and left at -1, which addEvent then ignores, so
            // one bad element does not stop the others from loading.
            try {
                op = Integer.parseInt(opStr);
            } catch (Exception e) {
                log.error(new StringBuilder("failed to parse operation ").append(opStr).toString(), e);
            }
            String valueStr = el.getAttribute(VALUE_ATT);
            addEvent(rpId, op, valueStr);
        }

        // A DateFilter is only created when such an element exists; otherwise any date filter
        // already set stays.
        el = XMLUtil.getElementByTagName(elem, "Filter");
        if (el != null) {
            dateFilter = new DateFilter();
            dateFilter.setConfiguration(el, indexing, new FilterManager());
        }
    }

    /**
     * Rekeys the map through an old-to-new id map, e.g. {r1: exists} with {r1: r9} becomes {r9:
     * exists}; operations whose old id is not among the keys are dropped.
     */
    public void updateRpToFilterOp(HashMap routineIds) {
        Iterator it = routineIds.keySet().iterator();
        HashMap map = new HashMap();
        while (it.hasNext()) {
            String oldId = (String) it.next();
            String newId = (String) routineIds.get(oldId);
            FilterOperation fop = (FilterOperation) rpToFilterOp.get(oldId);
            if (fop != null) {
                map.put(newId, fop);
            }
        }
        rpToFilterOp = map;
    }

    public String getName() {
        return EVENT_FILTER_TYPE;
    }

    public DateFilter getDateFilter() {
        return dateFilter;
    }

    public void setDateFilter(DateFilter dateFilter) {
        this.dateFilter = dateFilter;
    }

    /**
     * One condition on the number of routines of a paradigm; getOp and getValueAsString supply
     * what getConfiguration saves.
     */
    interface FilterOperation {
        boolean accept(String routineParadigmId, TransactionWrapper transWrapper);

        int getOp();

        String getValueAsString();
    }

    /**
     * Inner and non-static so that accept can call the enclosing filter's getRoutines; passes when
     * at least one routine of the paradigm is found.
     */
    class ExistsOP implements FilterOperation {
        public ExistsOP() {
        }

        public boolean accept(String routineParadigmId, TransactionWrapper transWrapper) {
            Routine[] routines = getRoutines(transWrapper, routineParadigmId);
            if (routines != null && routines.length > 0) {
                return true;
            } else {
                return false;
            }
        }

        public int getOp() {
            return EXISTS;
        }

        public String getValueAsString() {
            return null;
        }
    }

    class NotExistsOP implements FilterOperation {
        public NotExistsOP() {
        }

        /**
         * Passes when getRoutines returns null or an empty array, i.e. the transaction holds no
         * routine of this paradigm.
         */
        public boolean accept(String routineParadigmId, TransactionWrapper transWrapper) {
            Routine[] routines = getRoutines(transWrapper, routineParadigmId);
            if (routines == null || routines.length == 0) {
                return true;
            } else {
                return false;
            }
        }

        public int getOp() {
            return NOT_EXISTS;
        }

        public String getValueAsString() {
            return null;
        }
    }

    class HasMinOP implements FilterOperation {
        int min;

        public HasMinOP(String min) {
            this.min = Integer.parseInt(min);
        }

        public boolean accept(String routineParadigmId, TransactionWrapper transWrapper) {
            Routine[] routines = getRoutines(transWrapper, routineParadigmId);
            // Inclusive bound with null counted as zero: min 2 accepts three routines and rejects
            // none.
            if ((routines == null ? 0 : routines.length) >= min) {
                return true;
            } else {
                return false;
            }
        }

        public int getOp() {
            return HAS_MIN;
        }

        public String getValueAsString() {
            return String.valueOf(min);
        }
    }

    class HasMaxOP implements FilterOperation {
        int max;

        public HasMaxOP(String max) {
            this.max = Integer.parseInt(max);

        }

        public boolean accept(String routineParadigmId, TransactionWrapper transWrapper) {
            Routine[] routines = getRoutines(transWrapper, routineParadigmId);
            // Inclusive bound with null counted as zero: max 1 accepts zero or one routine and
            // rejects two.
            if ((routines == null ? 0 : routines.length) <= max) {
                return true;
            } else {
                return false;
            }
        }

        public int getOp() {
            return HAS_MAX;
        }

        public String getValueAsString() {
            return String.valueOf(max);
        }
    }
}
