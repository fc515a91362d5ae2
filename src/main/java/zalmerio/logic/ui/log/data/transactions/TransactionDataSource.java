/*
 * Serves a paradigm's transactions to the log viewer as records with a movable cursor. The
 * transaction list is read lazily through the view model and cached until the paradigm,
 * configuration or dispose clears it, and filterDataSource rebuilds it from rows built for every
 * transaction. next and prev move location, an index between 0 and the list length, and references
 * are file-style references whose line number is that index. setConfiguration must find the
 * session runtime for any transactions to be read.
 */
package zalmerio.logic.ui.log.data.transactions;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.log.files.FileDataReference;
import zalmerio.eye.data.log.files.FileDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataReferenceBuilder;
import zalmerio.logic.atomic.model.AtomicTableDataModel;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.common.DataModel;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.TransactionTypeViewModel;
import zalmerio.logic.ui.TransactionTypeViewModelFactory;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

/**
 * The transactions of a paradigm as the records of a log: one record a transaction, its base
 * columns (id, paradigm name, application name, created, modified, system state) followed by the
 * columns of its routines' data, at the column indexes each used routine paradigm is given.
 */
public class TransactionDataSource extends LogDataSource {

	private static final long serialVersionUID = 1866104958519946213L;

	public static final String TRANSACTION_PARADIGM_ID_ATT = "transParadigmId";

	public static final String SESSION_RUNTIME_ID_ATT = "sessionRuntimeId";

	public static final int BASE_COLUMNS = 6;

	/**
	 * Transient, so after deserialization it is null until setConfiguration rebuilds it from the
	 * session runtime id.
	 */
	protected transient TransactionTypeViewModel model;

	protected String transParadigmId;

	protected String sessionRuntimeId;

	/**
	 * Routine paradigm id to the list (Integer) of the record columns its data fills.
	 */
	protected HashMap usedRoutineParadigms = new HashMap();

	/**
	 * Null means read again on next access; cleared by setTransParadigmId, setConfiguration and
	 * dispose.
	 */
	protected transient Transaction[] transactions;

	/**
	 * Index of the transaction nextLogResult returns next.
	 */
	protected int location = 0;

	public TransactionDataSource() {
	}

	public TransactionDataSource(TransactionTypeViewModel model) {
		this.model = model;
		if (model != null && model.getDataSession() != null) {
			// Keeping the runtime id lets getConfiguration save it and setConfiguration rebuild
			// the model.
			sessionRuntimeId = model.getDataSession().getId();
		}
	}

	public String getID() {
		return "TransactionDataSource_" + transParadigmId;
	}

	public String getName() {
		TransactionParadigm tran = BrainConfigurationRepository.getRepository().getTransactionParadigmById(transParadigmId);
		// An unknown paradigm falls back to the data source id.
		return tran == null ? getID() : tran.getName();
	}

	public void setTransParadigmId(String transParadigmId) {
		this.transParadigmId = transParadigmId;
		// Drops the cached list so the next access reads the new paradigm.
		this.transactions = null;
	}

	public void setTransactionParadigmId(String transactionParadigmId) {
		setTransParadigmId(transactionParadigmId);
	}

	public void setUsedRoutineParadigms(HashMap usedRoutineParadigms) {
		// A null map becomes empty, so createRow can always iterate it.
		this.usedRoutineParadigms = usedRoutineParadigms == null ? new HashMap() : usedRoutineParadigms;
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		// A missing DOM attribute gives an empty string, not null.
		transParadigmId = elem.getAttribute(TRANSACTION_PARADIGM_ID_ATT);
		sessionRuntimeId = elem.getAttribute(SESSION_RUNTIME_ID_ATT);
		// An unknown runtime leaves the model as it was, null for a new source, and then no
		// transactions are read.
		DataSessionRuntime dsr = CtrlMgr.getInstance().getDataSessionRuntimeById(sessionRuntimeId);
		if (dsr != null) {
			model = TransactionTypeViewModelFactory.createTransactionTypeViewModel(dsr);
		}
		transactions = null;
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		if (transParadigmId != null) {
			elem.setAttribute(TRANSACTION_PARADIGM_ID_ATT, transParadigmId);
		}
		if (sessionRuntimeId != null) {
			elem.setAttribute(SESSION_RUNTIME_ID_ATT, sessionRuntimeId);
		}
		return elem;
	}

	/**
	 * Reads the transactions of the paradigm again, keeping those whose record the collection
	 * accepts (all for none), and goes to the first.
	 */
	public void filterDataSource(FilterCollection col) {
		// No model or no paradigm gives an empty list, not null.
		Transaction[] all = model == null || transParadigmId == null ? null : model.getTransactionListByParadigmId(transParadigmId);
		ArrayList list = new ArrayList();
		for (int i = 0; all != null && i < all.length; i++) {
			// Filters test the full row, routine columns included, so every transaction's routines
			// are read during filtering.
			if (col == null || col.accept(createRow(all[i]))) {
				list.add(all[i]);
			}
		}
		transactions = (Transaction[]) list.toArray(new Transaction[list.size()]);
		// Resets the cursor, since old positions no longer match the new list.
		location = 0;
	}

	protected Transaction[] getTransactions() {
		if (transactions == null) {
			filterDataSource((FilterCollection) null);
		}
		return transactions;
	}

	/**
	 * The base columns of the transaction and the data of its routines.
	 */
	protected Object[] createRow(Transaction tran) {
		// Row length is 6 or the highest routine column plus one: columns {6, 7, 9} give 10.
		int length = BASE_COLUMNS;
		for (Iterator iter = usedRoutineParadigms.values().iterator(); iter.hasNext();) {
			List cols = (List) iter.next();
			for (int i = 0; i < cols.size(); i++) {
				length = Math.max(length, ((Integer) cols.get(i)).intValue() + 1);
			}
		}
		Object[] row = new Object[length];
		TransactionParadigm paradigm = BrainConfigurationRepository.getRepository().getTransactionParadigmById(tran.getTransactionParadigmID());
		row[0] = tran.getId();
		// Falls back to the paradigm id when the repository does not know it.
		row[1] = paradigm == null ? tran.getTransactionParadigmID() : paradigm.getName();
		row[2] = tran.getApplicationName() == null ? "" : tran.getApplicationName();
		row[3] = new Date(tran.getCreatedTimeStamp());
		row[4] = new Date(tran.getLastModified());
		row[5] = String.valueOf(tran.getSystemState());
		if (!usedRoutineParadigms.isEmpty() && model != null) {
			// Routines are read only when routine columns are configured and a model exists.
			Routine[] routines = model.getRealRoutines(tran, null);
			for (int i = 0; routines != null && i < routines.length; i++) {
				List cols = (List) usedRoutineParadigms.get(routines[i].getRoutineParadigmId());
				if (cols != null && !cols.isEmpty()) {
					fillRoutineColumns(row, cols, routines[i].getDataModel());
				}
			}
		}
		return row;
	}

	/**
	 * The routine's fields fill its columns from the first one it is given, e.g. columns [6,7,9]
	 * take fields 0, 1 and 3.
	 */
	protected void fillRoutineColumns(Object[] row, List cols, DataModel data) {
		Object[] fields = null;
		// A table model gives its first row; otherwise an Object[] data object is used directly.
		if (data instanceof AtomicTableDataModel && ((AtomicTableDataModel) data).getRowCount() > 0) {
			fields = ((AtomicTableDataModel) data).getRowColumns(0);
		} else if (data != null && data.getDataObject() instanceof Object[]) {
			fields = (Object[]) data.getDataObject();
		}
		if (fields == null) {
			return;
		}
		int first = ((Integer) cols.get(0)).intValue();
		for (int i = 0; i < cols.size(); i++) {
			int col = ((Integer) cols.get(i)).intValue();
			// Fields too few for a column leave it null: columns [6,7,9] with 3 fields set 6 and 7
			// but not 9.
			if (col - first < fields.length) {
				row[col] = fields[col - first];
			}
		}
	}

	public LogDataSourceResult nextLogResult() throws Exception {
		Transaction[] trans = getTransactions();
		// Location equal to the length means past the end, so null is returned.
		if (location >= trans.length) {
			return null;
		}
		LogDataSourceResult result = createResult(location);
		// Advancing after reading makes next and prev symmetrical: after next returns index 4,
		// location is 5 and prev returns 4 again.
		location++;
		return result;
	}

	public LogDataSourceResult prevLogResult() throws Exception {
		Transaction[] trans = getTransactions();
		if (location <= 0 || trans.length == 0) {
			return null;
		}
		location--;
		return createResult(location);
	}

	protected LogDataSourceResult createResult(int index) {
		LogDataSourceResult result = new LogDataSourceResult();
		result.setID(getID());
		// Reads the field directly, so getTransactions must already have filled it, as next and
		// prev do.
		result.setValue(createRow(transactions[index]));
		result.setDataReference(createDataReference(index));
		result.setLineNumber(index);
		result.setPosition(index);
		// Line, position and total position are all the index, since each transaction is one
		// record.
		result.setTotalPosition(index);
		result.setTotalLength(transactions.length);
		return result;
	}

	protected DataReference createDataReference(int index) {
		FileDataReference ref = new FileDataReference();
		ref.setLineNumber(index);
		ref.setPointer(index);
		return ref;
	}

	public void goToByRef(DataReference ref) throws Exception {
		int loc = ((FileDataReference) ref).getLineNumber();
		// Accepts the length itself, the end position, and ignores anything outside 0 to length.
		if (loc >= 0 && loc <= getTransactions().length) {
			location = loc;
		}
	}

	public DataReference getRef() throws Exception {
		return createDataReference(location);
	}

	public DataReference getMedianRef(DataReference from, DataReference to) throws Exception {
		int lineFrom = from == null ? 0 : ((FileDataReference) from).getLineNumber();
		int lineTo = to == null ? getTransactions().length : ((FileDataReference) to).getLineNumber();
		int low = Math.min(lineFrom, lineTo);
		// From 2 to 9 gives 2 + 3 = 5; reversed arguments give the same middle because low and abs
		// are used.
		int middle = low + Math.abs(lineTo - lineFrom) / 2;
		// When the range is too narrow to split, such as 4 to 5, the end reference is returned so
		// callers see no progress.
		if (middle == lineFrom) {
			return from;
		}
		if (middle == lineTo) {
			return to;
		}
		return createDataReference(middle);
	}

	public void goStart() throws Exception {
		location = 0;
	}

	public void goEnd() throws Exception {
		// The end is one past the last, so the next prevLogResult returns the last transaction.
		location = getTransactions().length;
	}

	public Comparator getDataRefComparator() {
		// References are FileDataReference, so the file source's comparator and builder apply.
		return new FileDataSource().getDataRefComparator();
	}

	public DataReferenceBuilder getDataReferenceBuilder() {
		return new FileDataSource().getDataReferenceBuilder();
	}

	public File[] getDataAsFiles() {
		return new File[0];
	}

	public JobStatus getJobStatus() {
		return null;
	}

	public long getSize() {
		// Size is counted in transactions, not bytes, and reading it loads the list.
		return getTransactions().length;
	}

	public void dispose() {
		// Only the cache is dropped; the source stays usable and reads again on next access.
		transactions = null;
	}
}
