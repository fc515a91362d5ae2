/*
 * Base for filters that judge transactions rather than log records. A caller wraps a transaction
 * with its session runtime in a TransactionWrapper. accept routes wrappers to the subclass's
 * transWrapperAccepted and lets every other object through. Settings persist as a Filter element:
 * getConfiguration writes every flag, and setConfiguration reads them back, keeping the current
 * value for any attribute that is absent.
 */
package zalmerio.logic.filters;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.filters.AbstractFilter;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

/**
 * A filter on the transactions of one transaction paradigm. A status filter sets the data status
 * of what it accepts to error; a display filter is offered on the transactions screens; a system
 * filter was made by the system rather than by a user. A filter judges a transaction given with
 * its session (a TransactionWrapper).
 */
public abstract class TransactionFilter extends AbstractFilter {

	private static final long serialVersionUID = -2560183773700913811L;

	/**
	 * The element and attribute names shared by setConfiguration and getConfiguration; changing
	 * one breaks reading elements already stored.
	 */
	public static final String FILTER_TAG = "Filter";
	/**
	 * getConfiguration writes the runtime class name here, so the element records which concrete
	 * filter it came from.
	 */
	public static final String CLASS_ATT = "class";
	public static final String TRANSACTION_PARADIGM_ID_ATT = "transactionParadigmId";
	public static final String STATUS_FILTER_ATT = "statusFilter";
	public static final String DISPLAY_FILTER_ATT = "displayFilter";
	public static final String SYSTEM_STATE_ATT = "systemState";
	public static final String ID_ATT = "id";

	/**
	 * The system state of a filter the system made
	 */
	public static final int SYSTEM_FILTER_STATE = 2;

	protected static Logger log = Logger.getLogger(TransactionFilter.class);

	protected String id;
	protected String transactionParadigmId;
	protected boolean statusFilter = false;
	/**
	 * Public as well as reachable through its accessors, and true by default, so a new filter
	 * shows on the screens unless configured otherwise.
	 */
	public boolean isDisplayFilter = true;
	protected int systemState = 0;

	/**
	 * A transaction to be judged, with the session runtime it belongs to.
	 */
	public static class TransactionWrapper implements Serializable {

		private static final long serialVersionUID = -3049153811906733014L;

		protected Transaction transaction;
		protected DataSessionRuntime dsr;

		public TransactionWrapper(Transaction transaction, DataSessionRuntime dsr) {
			this.transaction = transaction;
			this.dsr = dsr;
		}

		public Transaction getTransaction() {
			return transaction;
		}

		public DataSessionRuntime getDsr() {
			return dsr;
		}
	}

	public abstract String getType();

	/**
	 * @return whether the transaction passes the filter
	 */
	public abstract boolean transWrapperAccepted(TransactionWrapper transWrapper);

	/**
	 * Transactions are judged with transWrapperAccepted; other objects pass.
	 */
	public boolean accept(Object obj) {
		// A bare Transaction, not wrapped, is among the objects that pass without being judged.
		if (obj instanceof TransactionWrapper) {
			return transWrapperAccepted((TransactionWrapper) obj);
		}
		return true;
	}

	/**
	 * Log records are not what a transaction filter judges, so they pass.
	 */
	public boolean isRecordAccepted(Record rec) {
		return true;
	}

	public String[] forMaskType() {
		// Lists no mask types.
		return new String[0];
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTransactionParadigmId() {
		return transactionParadigmId;
	}

	public void setTransactionParadigmId(String transactionParadigmId) {
		this.transactionParadigmId = transactionParadigmId;
	}

	public boolean isStatusFilter() {
		return statusFilter;
	}

	public void setStatusFilter(boolean statusFilter) {
		this.statusFilter = statusFilter;
	}

	public boolean isDisplayFilter() {
		return isDisplayFilter;
	}

	public void setDisplayFilter(boolean displayFilter) {
		this.isDisplayFilter = displayFilter;
	}

	public int getSystemState() {
		return systemState;
	}

	public void setSystemState(int systemState) {
		this.systemState = systemState;
	}

	public boolean isSystemFilter() {
		return systemState == SYSTEM_FILTER_STATE;
	}

	public void setConfiguration(Element elem, Indexing indexing, FilterManager fman) {
		// Indexing is set before the attributes are read.
		setIndexing(indexing);
		// Each attribute falls back to the current value. An element with only statusFilter="true"
		// changes that flag and keeps the id, the paradigm, display true and state 0.
		id = XMLUtil.getAttribute(elem, ID_ATT, id);
		String tranId = XMLUtil.getAttribute(elem, TRANSACTION_PARADIGM_ID_ATT, null);
		// A missing or empty paradigm id keeps the current one, so an element cannot clear it.
		if (tranId != null && tranId.length() > 0) {
			transactionParadigmId = tranId;
		}
		statusFilter = XMLUtil.getAttribute(elem, STATUS_FILTER_ATT, statusFilter);
		isDisplayFilter = XMLUtil.getAttribute(elem, DISPLAY_FILTER_ATT, isDisplayFilter);
		systemState = XMLUtil.getAttribute(elem, SYSTEM_STATE_ATT, systemState);
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(FILTER_TAG);
		elem.setAttribute(CLASS_ATT, getClass().getName());
		// The id and paradigm are left out when null, while the three flags are always written.
		if (id != null) {
			elem.setAttribute(ID_ATT, id);
		}
		if (transactionParadigmId != null) {
			elem.setAttribute(TRANSACTION_PARADIGM_ID_ATT, transactionParadigmId);
		}
		elem.setAttribute(STATUS_FILTER_ATT, String.valueOf(statusFilter));
		elem.setAttribute(DISPLAY_FILTER_ATT, String.valueOf(isDisplayFilter));
		elem.setAttribute(SYSTEM_STATE_ATT, String.valueOf(systemState));
		return elem;
	}
}
