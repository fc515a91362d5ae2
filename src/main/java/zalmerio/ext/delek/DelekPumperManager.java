/*
 * Merges records from several log sources in date order, groups them into transactions described
 * by an XML file, and writes per-event CSV files plus a transaction file and a per-type summary.
 * init parses transaction paradigms, each holding routine paradigms (one per log step), and every
 * routine paradigm is also added to the shared events list. startPumpingData keeps those routines
 * in an array sorted by the date of each one's current record, processes the earliest, advances it
 * and re-sorts until no dated record is left. Routines of one transaction are linked through
 * keysRoutines: a non-last routine registers keys built from its columns, and a later routine
 * looks up its reference key to join that transaction.
 */
package zalmerio.ext.delek;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class DelekPumperManager {

	public static final String TRANSACTION_ID = "TransactionId";

	public static final String SESSION_ID = "SessionId";

	/**
	 * Shared by routines and subroutines, so each written event line in one instance gets a
	 * distinct id; clear() does not reset it, and neither is tranId.
	 */
	protected long eventId = 1;

	/**
	 * Keyed by the paradigm's id attribute; a duplicate id replaces the map entry while
	 * transParadigmsList keeps both.
	 */
	protected HashMap transactionParadigm = new HashMap();

	/**
	 * Every RoutineParadigm of every transaction paradigm in configuration order, filled by
	 * TransactionParadigm.setConfiguration during init.
	 */
	protected ArrayList events = new ArrayList();

	/**
	 * Maps a key string to the open Transaction it belongs to; entries come from createKeys, are
	 * looked up with createRefKey, and are removed when the transaction's last routine arrives.
	 */
	protected HashMap keysRoutines = new HashMap();

	/**
	 * Merge cursors sorted by current record date, so index 0 always holds the routine with the
	 * earliest pending record.
	 */
	protected RoutineParadigm[] records;

	protected ArrayList transParadigmsList = new ArrayList();

	protected ArrayList transList = new ArrayList();

	protected long tranId = 1;

	/**
	 * Largest tranParamsCount over all paradigms; it fixes how many trailing parameter columns
	 * each transaction line gets, so rows of different types align.
	 */
	protected int maxTranParams = 0;

	protected JobStatus status = new JobStatus();

	protected boolean isCancel = false;

	protected boolean isFinished = false;

	public DelekPumperManager() {
		init();
	}

	/**
	 * The constructor already calls this, so a second call appends every paradigm and routine
	 * again. The root element is taken as the document's first child, and each Transaction child
	 * becomes a paradigm whose routines land in events.
	 */
	public void init() {
		Document doc = XMLUtil
				.parseXML("applications/delek/conf/RetalixTransactions.xml");
		if (doc != null) {
			Element e = (Element) doc.getFirstChild();
			List list = XMLUtil.getChildsElementsByTagName(e, "Transaction");
			for (int i = 0; i < list.size(); i++) {
				Element elem = (Element) list.get(i);
				TransactionParadigm tran = new TransactionParadigm();
				tran.setConfiguration(elem);
				transactionParadigm.put(tran.id, tran);
				transParadigmsList.add(tran);
				if (tran.tranParamsCount > maxTranParams) {
					maxTranParams = tran.tranParamsCount;
				}
			}
		}
	}

	/**
	 * Resets per-run state (transactions, keys, success and fail counts) while keeping the
	 * configured paradigms and events, so the next run starts its summary from zero.
	 */
	public void clear() {
		transList.clear();
		keysRoutines.clear();
		for (int i = 0; i < transParadigmsList.size(); i++) {
			TransactionParadigm tran = (TransactionParadigm) transParadigmsList.get(i);
			tran.successTrans = 0;
			tran.failTrans = 0;
		}
	}

	public void startPumpingData() throws Exception {
		isCancel = false;
		isFinished = false;
		// Each routine opens its output files and reads its first usable record before the first
		// sort.
		records = new RoutineParadigm[events.size()];
		status.addStatus("Extracting transactions and events");
		for (int i = 0; i < events.size(); i++) {
			RoutineParadigm routine = (RoutineParadigm) events.get(i);
			routine.init();
			routine.updateNextRecord();
			records[i] = routine;
		}
		// compareTo puts null dates after any date, so once records[0] has no record no routine
		// has a dated record left. Example: A next at 10:00, B at 09:30, so B is processed,
		// advances to 10:15, and after re-sorting A comes first.
		Arrays.sort(records);
		while (!isCancel && records[0].rec != null) {
			processRecord(records[0]);

			records[0].updateNextRecord();
			Arrays.sort(records);
		}
		// Event files are closed before the transaction and summary files are written.
		for (int i = 0; i < events.size(); i++) {
			RoutineParadigm routine = (RoutineParadigm) events.get(i);
			routine.close();
		}
		PrintWriter writer = new PrintWriter(new FileOutputStream(
				"applications/delek/db/retTran.txt"));
		for (int i = 0; !isCancel && i < transList.size(); i++) {
			Transaction tran = (Transaction) transList.get(i);
			writeTransaction(writer, tran);
			// A transaction counts as a success only if its last routine was seen; anything still
			// open at the end counts as a failure.
			if (tran.closed) {
				tran.paradigm.successTrans++;
			} else {
				tran.paradigm.failTrans++;
			}
		}
		writer.close();

		writer = new PrintWriter(new FileOutputStream(
				"applications/delek/db/transSummary.txt"));
		for (int i = 0; !isCancel && i < transParadigmsList.size(); i++) {
			TransactionParadigm tran = (TransactionParadigm) transParadigmsList
					.get(i);
			writeTransactionParadigm(writer, tran);
		}
		writer.close();
		// Set even after a cancel, since the loops above simply stop early and the files are still
		// closed.
		isFinished = true;
		status.addStatus("Finished extracting transactions and events");
		clear();
	}

	/**
	 * Writes id, name, type, start, end and a status that is 0 for closed and 1 for open, then
	 * exactly maxTranParams parameter columns. Example: with maxTranParams 3 and one value X, the
	 * line ends ",X,,".
	 */
	protected void writeTransaction(PrintWriter writer, Transaction tran) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(tran.id);
		buffer.append(",");
		buffer.append(tran.name);
		buffer.append(",");
		buffer.append(tran.paradigm.type);
		buffer.append(",");
		buffer.append(tran.startTime);
		buffer.append(",");
		buffer.append(tran.getEndTime());
		buffer.append(",");
		buffer.append(tran.closed ? "0" : "1");
		String[] extraValues = tran.getExtraValues();
		for (int i = 0; i < maxTranParams; i++) {
			buffer.append(",");
			if (extraValues != null && i < extraValues.length) {
				buffer.append(extraValues[i]);
			}
		}
		writer.println(buffer.toString());
	}

	protected void writeTransactionParadigm(PrintWriter writer,
			TransactionParadigm tran) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(tran.type);
		buffer.append(",");
		buffer.append(tran.successTrans);
		buffer.append(",");
		buffer.append(tran.failTrans);
		writer.println(buffer.toString());
	}

	/**
	 * Must run before updateNextRecord, because createRoutine copies the paradigm's current
	 * record.
	 */
	protected void processRecord(RoutineParadigm paradigm) {
		Routine routine = paradigm.createRoutine();
		routine.writeToFile();
	}

	/**
	 * Besides setting the flag, cancels the operation of the source at records[0] only.
	 */
	public void stopPumpingData() {
		isCancel = true;
		if (records != null && records.length > 0 && records[0] != null
				&& records[0].lbm != null) {
			records[0].lbm.cancelOperation();
		}
	}

	public boolean isFinished() {
		return isFinished;
	}

	protected long getNextEventId() {
		return eventId++;
	}

	public JobStatus getJobStatus() {
		return status;
	}

	/**
	 * One configured transaction type: its ordered routine steps and per-run success and fail
	 * counts.
	 */
	class TransactionParadigm {

		String id;

		String type;

		HashMap routines = new HashMap();

		/**
		 * Sum of tranParams lengths over all its routines, which matches the values a transaction
		 * collects when each routine joins it once.
		 */
		int tranParamsCount = 0;

		int failTrans = 0;

		int successTrans = 0;

		public void setConfiguration(Element elem) {
			id = elem.getAttribute("id");
			type = elem.getAttribute("type");
			List list = XMLUtil.getChildsElementsByTagName(elem, "Routine");
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				RoutineParadigm routine = new RoutineParadigm();
				routine.tranParadigm = this;
				routine.setConfiguration(e);
				routines.put(routine.id, routine);
				events.add(routine);
				// Position among the Routine children; isFirst and isLast test it, and isLast
				// compares it with routines.size(), so duplicate routine ids shrink that count.
				routine.routineIndex = i;
				if (routine.tranParams != null) {
					tranParamsCount += routine.tranParams.length;
				}
			}
		}

		/**
		 * Ids are sequential strings from tranId, and every transaction is registered in transList
		 * so it is written out even if never closed.
		 */
		public Transaction createTransaction() {
			Transaction tran = new Transaction();
			tran.paradigm = this;

			tran.id = String.valueOf(tranId++);

			transList.add(tran);
			return tran;
		}
	}

	class Transaction {

		TransactionParadigm paradigm;

		String name = "";

		ArrayList routines = new ArrayList();

		boolean closed = false;

		long startTime;

		long endTime;

		String id;

		String[] values;

		/**
		 * Snapshots the parameter values before clearing routines, because getExtraValues
		 * otherwise rebuilds them from routines; endTime has to be set before this call, as
		 * getEndTime can no longer derive it.
		 */
		public void doFinished() {
			closed = true;
			values = getExtraValues();
			routines.clear();
		}

		/**
		 * Lazily takes the date of the most recently added routine when no end time was set and
		 * caches it; stays 0 if there are no routines or no date.
		 */
		public long getEndTime() {
			if (endTime == 0 && routines.size() > 0) {
				Date d = ((Routine) routines.get(routines.size() - 1)).getDate();
				if (d != null) {
					endTime = d.getTime();
				}
			}
			return endTime;
		}

		/**
		 * Concatenates each routine's parameters in the order the routines joined. Example: A
		 * gives [a1] and B gives [b1,b2], so the result is [a1,b1,b2].
		 */
		public String[] getExtraValues() {
			String[] result = values;
			if (result == null) {
				ArrayList list = new ArrayList();
				for (int i = 0; i < routines.size(); i++) {
					Routine routine = (Routine) routines.get(i);
					String[] routineValues = routine.getTranParams();
					for (int j = 0; j < routineValues.length; j++) {
						list.add(routineValues[j]);
					}
				}
				result = (String[]) list.toArray(new String[list.size()]);
				return result;
			}
			return result;
		}

		/**
		 * Removes the keys this transaction's routines registered, so later records with the same
		 * key values start a new transaction.
		 */
		public void clearRoutinesKeys() {
			for (int i = 0; i < routines.size(); i++) {
				Routine routine = (Routine) routines.get(i);
				if (routine.keys != null) {
					for (int j = 0; j < routine.keys.length; j++) {
						keysRoutines.remove(routine.keys[j]);
					}
				}
			}
		}

	}

	/**
	 * One log source feeding a transaction step; rec is its merge cursor and writer its event
	 * file.
	 */
	class RoutineParadigm implements Comparable {

		TransactionParadigm tranParadigm;

		String id;

		String name;

		LogBrowsingManager lbm;

		String filterId;

		String eventFileName;

		int dateIndex = -1;

		int[] colsRefs;

		String routineRefId;

		int refColsKeys[];

		/**
		 * Several key sets separated by semicolons, each a comma list of columns; "1,2;3" yields
		 * [[1,2],[3]], and each set produces one key string.
		 */
		int colsKeys[][];

		int tranNameRef = -1;

		int routineIndex;

		/**
		 * When set, this filter decides whether a record ends the transaction instead of the
		 * routine's position.
		 */
		FilterCollection lastFilter = null;

		SubRoutineParadigm[] subRoutinesParadigm;
		
		int tranParams[];

		LogRecord rec;
		
		PrintWriter writer;

		public void setConfiguration(Element elem) {
			id = elem.getAttribute("id");
			name = elem.getAttribute("name");
			String lbmId = elem.getAttribute("lbmId");
			// A lookup failure is caught and printed, and configuration continues.
			try {
				lbm = SiteManagment.getInstance().getLogBrowserManager(lbmId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			filterId = elem.getAttribute("filterId");
			eventFileName = elem.getAttribute("eventFileName");
			String colsRefsStr = elem.getAttribute("colsRefs");
			colsRefs = ZalmerioUtil.parseTokensAsInt(colsRefsStr, ",");
			routineRefId = elem.getAttribute("routineRefId");
			refColsKeys = ZalmerioUtil.parseTokensAsInt(elem
					.getAttribute("refColsKeys"), ",");
			String str = elem.getAttribute("colsKeys");
			String[] keys = str == null ? new String[0] : str.split(";");
			colsKeys = new int[keys.length][];
			for (int i = 0; i < keys.length; i++) {
				colsKeys[i] = ZalmerioUtil.parseTokensAsInt(keys[i], ",");
			}
			tranNameRef = XMLUtil.getAttribute(elem, "tranNameRef", -1);
			String lastFilterStr = XMLUtil.getAttribute(elem, "lastFilter",
					null);
			if (lastFilterStr != null && lastFilterStr.length() > 0) {
				// lastFilter is resolved through this source's filter manager, so it depends on
				// lbm being found above.
				lastFilter = lbm.getFilterManager()
						.getFilterCollectionById(lastFilterStr);
			}
			tranParams = ZalmerioUtil.parseTokensAsInt(elem.getAttribute("tranParams"), ",");
			List list = XMLUtil.getChildsElementsByTagName(elem, "SubRoutine");
			subRoutinesParadigm = new SubRoutineParadigm[list.size()];
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				subRoutinesParadigm[i] = new SubRoutineParadigm();
				subRoutinesParadigm[i].setConfiguration(e);
				subRoutinesParadigm[i].routineParadigm = this;
			}
		}

		/**
		 * Must run before any record is read, because it applies the filter, fixes dateIndex and
		 * opens the event file in the source's charset or the platform default.
		 */
		public void init() throws Exception {
			lbm.setUsingProxy(false);
			lbm.getDefaultLinearDataBuilder().getLinearDataSource()
					.setTotalDataSource(events.size());
			if (filterId != null && filterId.length() > 0) {
				lbm.getFilterManager().setActiveFilterId(filterId);
			}
			dateIndex = lbm.getRecordMask().getDateColumnIndex();
			if (lbm.getCharset() != null) {
				writer = new PrintWriter(new OutputStreamWriter(
						new FileOutputStream("applications/delek/db/"
								+ eventFileName), lbm.getCharset()));
			} else {
				writer = new PrintWriter(new FileOutputStream(
						"applications/delek/db/" + eventFileName));
			}
			if (subRoutinesParadigm != null) {
				for (int i = 0; i < subRoutinesParadigm.length; i++) {
					subRoutinesParadigm[i].init();
				}
			}
		}

		/**
		 * Reads until a record that is not of special type 2 arrives or the source is exhausted,
		 * leaving rec null.
		 */
		public void updateNextRecord() {
			// Skip records of special type 2
			while ((rec = getRecord()) != null
					&& (rec == null || rec.isSpecialType(2))) {

			}
		}

		protected LogRecord getRecord() {
			RecordsMaskTableModel model = lbm.getNextEntries(1);
			if (model.getRowCount() > 0) {
				return (LogRecord) model.getRecordAt(0);
			} else {
				return null;
			}
		}

		public Date getDate() {
			if (rec != null && dateIndex != -1) {
				return (Date) rec.getFieldAt(dateIndex);
			} else {
				return null;
			}
		}

		/**
		 * Two null dates, or the same Date object, compare equal; a null date sorts after any real
		 * date.
		 */
		public int compareTo(Object o) {
			RoutineParadigm routine2 = (RoutineParadigm) o;
			Date d1 = getDate();
			Date d2 = routine2.getDate();
			if (d1 == d2) {
				return 0;
			}
			if (d1 == null) {
				return 1;
			}
			if (d2 == null) {
				return -1;
			}
			return d1.compareTo(d2);
		}

		/**
		 * The event id is taken before the subroutines are built, so a routine's id precedes those
		 * of its subroutines.
		 */
		public Routine createRoutine() {
			Routine routine = new Routine();
			routine.paradigm = this;
			routine.rec = rec;
			routine.eventId = getNextEventId();
			updateTransaction(routine);
			//Create sub routines if needed
			if(subRoutinesParadigm != null){
				routine.suboutinesList = new ArrayList();
				for(int i=0;i<subRoutinesParadigm.length;i++){
					routine.suboutinesList.add(subRoutinesParadigm[i].createSubRoutines(routine));
				}
			}
			return routine;
		}

		/**
		 * Example: Login (index 0, colsKeys "2") and Logout (index 1, routineRefId "Login",
		 * refColsKeys "4"). A Login record with S1 in column 2 has no refKey, so it opens a
		 * transaction and registers "Login_S1". A Logout record with S1 in column 4 builds
		 * "Login_S1", joins it, is last, so its keys are cleared and it is finished.
		 */
		protected void updateTransaction(Routine routine) {
			String refKey = createRefKey(routine);
			Transaction tran = refKey == null ? null
					: (Transaction) keysRoutines.get(refKey);
			if (tran == null) {
				tran = tranParadigm.createTransaction();
			}
			routine.tran = tran;
			tran.routines.add(routine);
			// A single-step paradigm skips key bookkeeping; each of its records is both first and
			// last, so it forms a whole transaction.
			if (tranParadigm.routines.size() > 1) {
				if (routine.isLast()) {
					// Clear the keys routines
					tran.clearRoutinesKeys();
				} else {
					routine.keys = createKeys(routine);
					if (routine.keys != null) {
						for (int i = 0; i < routine.keys.length; i++) {
							keysRoutines.put(routine.keys[i], tran);
						}
					}
				}
			}
			if (routine.isFirst()) {
				tran.startTime = routine.getDate().getTime();
			}
			if (routine.isLast()) {
				tran.endTime = routine.getDate().getTime();
				tran.doFinished();
			}

			// Every routine with tranNameRef set overwrites the name, so the last one to arrive
			// wins.
			if (tranNameRef >= 0) {
				Object obj = lbm.getRecordMask().getMaskColumn(tranNameRef)
						.format(rec.getFieldAt(tranNameRef));
				if (obj != null) {
					tran.name = obj.toString();
				}
			}
		}

		/**
		 * Builds routineRefId plus "_" and the formatted value for each column, with a null value
		 * giving an empty segment; null means no lookup, so a new transaction is created.
		 */
		protected String createRefKey(Routine routine) {
			if (refColsKeys.length > 0 && routineRefId != null
					&& routineRefId.length() > 0) {
				RecordMask mask = lbm.getRecordMask();
				StringBuffer buffer = new StringBuffer();
				buffer.append(routineRefId);
				for (int i = 0; i < refColsKeys.length; i++) {
					buffer.append("_");
					Object obj = mask.getMaskColumn(refColsKeys[i]).format(
							rec.getFieldAt(refColsKeys[i]));
					if (obj != null) {
						buffer.append(obj);
					}
				}
				return buffer.toString();
			}
			return null;
		}

		/**
		 * Prefixes each key with this paradigm's own id, so it matches another routine's refKey
		 * when that routine's routineRefId names this id.
		 */
		protected String[] createKeys(Routine routine) {
			if (colsKeys.length > 0) {
				String[] result = new String[colsKeys.length];
				for (int i = 0; i < result.length; i++) {
					RecordMask mask = lbm.getRecordMask();
					StringBuffer buffer = new StringBuffer();
					buffer.append(id);
					for (int j = 0; j < colsKeys[i].length; j++) {
						buffer.append("_");
						Object obj = mask.getMaskColumn(colsKeys[i][j]).format(
								rec.getFieldAt(colsKeys[i][j]));
						if (obj != null) {
							buffer.append(obj);
						}
					}
					result[i] = buffer.toString();
				}
				return result;
			} else {
				return null;
			}
		}
		
		/**
		 * Closes this routine's writer and then its subroutines' writers, so init must have run
		 * first.
		 */
		public void close(){
			writer.close();
			if(subRoutinesParadigm != null){
				for(int i=0;i<subRoutinesParadigm.length;i++){
					subRoutinesParadigm[i].close();
				}
			}
		}
	}

	class Routine {

		RoutineParadigm paradigm;

		Transaction tran;

		long eventId;

		LogRecord rec;

		String[] keys;
		
		ArrayList suboutinesList;
		
		/**
		 * Writes transaction id (or -1), event id, paradigm id and one column per colsRefs entry;
		 * -1 or a null value leaves the column empty. Subroutine lines follow in their own files.
		 */
		protected void writeToFile(){
			RecordMask mask = paradigm.lbm.getRecordMask();
			StringBuffer buffer = new StringBuffer();
			buffer.append(tran != null ? tran.id : "-1");
			buffer.append(",");
			buffer.append(eventId);
			buffer.append(",");
			buffer.append(paradigm.id);
			for (int i = 0; i < paradigm.colsRefs.length; i++) {
				buffer.append(",");
				if (paradigm.colsRefs[i] != -1) {
					Object obj = getRecordValue(mask, paradigm.colsRefs[i]);
					if (obj != null) {
						buffer.append(obj);
					}
				}
			}
			paradigm.writer.println(buffer.toString());
			if(suboutinesList != null){
				for(int i=0;i<suboutinesList.size();i++){
					SubRoutine[] subRoutines = (SubRoutine[]) suboutinesList.get(i);
					for(int j=0;j<subRoutines.length;j++){
						subRoutines[j].writeToFile();
					}
				}
			}
		}
		
		protected Object getRecordValue(RecordMask mask,int index){
			return mask.getMaskColumn(index).format(rec.getFieldAt(index));
		}

		public Date getDate() {
			if (rec != null && paradigm.dateIndex != -1) {
				return (Date) rec.getFieldAt(paradigm.dateIndex);
			} else {
				return null;
			}
		}

		/**
		 * True only for step 0 when it opened its transaction, which then holds this routine
		 * alone.
		 */
		public boolean isFirst() {
			if (paradigm.routineIndex == 0
					&& (tran == null || tran.routines.size() == 1)) {
				return true;
			} else {
				return false;
			}
		}

		public boolean isLast() {
			if (paradigm.lastFilter != null) {
				return paradigm.lastFilter.isRecordAccepted(rec);
			}
			if (paradigm.routineIndex == paradigm.tranParadigm.routines.size() - 1) {
				return true;
			} else {
				return false;
			}

		}

		/**
		 * Returns formatted values with null as "", and an empty array when the step has no
		 * parameters.
		 */
		public String[] getTranParams() {
			if(paradigm.tranParams != null){
				RecordMask mask = paradigm.lbm.getRecordMask();
				String[] result = new String[paradigm.tranParams.length];
				for(int i=0;i<result.length;i++){
					Object obj = getRecordValue(mask,paradigm.tranParams[i]);
					result[i] = obj == null ? "" : obj.toString();
				}
				return result;
			}else{
				return new String[0];
			}
		}
	}
	
	/**
	 * Splits multi-line column values of the parent routine's record into separate rows written to
	 * a file of their own.
	 */
	class SubRoutineParadigm{
		
		RoutineParadigm routineParadigm;
		
		String id;
		
		String name;
		
		String eventFileName;
		
		int colsRefs[];
		
		PrintWriter writer;

		public void setConfiguration(Element elem) {
			id = elem.getAttribute("id");
			name = elem.getAttribute("name");
			eventFileName = elem.getAttribute("eventFileName");
			String colsRefsStr = elem.getAttribute("colsRefs");
			colsRefs = ZalmerioUtil.parseTokensAsInt(colsRefsStr, ",");
		}

		public void init() throws Exception {
			if (routineParadigm.lbm.getCharset() != null) {
				writer = new PrintWriter(new OutputStreamWriter(
						new FileOutputStream("applications/delek/db/"
								+ eventFileName), routineParadigm.lbm.getCharset()));
			} else {
				writer = new PrintWriter(new FileOutputStream(
						"applications/delek/db/" + eventFileName));
			}
		}
		
		public void close(){
			writer.close();
		}
		
		/**
		 * The row count is the longest split. Example: colsRefs [5,6], column 5 "a\nb\nc" and
		 * column 6 "x" give three rows [a,x], [b,null], [c,null]; a -1 or null column adds no
		 * values.
		 */
		public SubRoutine[] createSubRoutines(Routine routine){
			RecordMask mask = routine.paradigm.lbm.getRecordMask();
			ArrayList valuesArr = new ArrayList();
			int subRoutinesCount = 0;
			for(int i=0;i<colsRefs.length;i++){
				Object obj = colsRefs[i] == -1 ? null : mask.getMaskColumn(colsRefs[i]).format(routine.rec.getFieldAt(colsRefs[i]));
				if(obj != null){
					String val = obj.toString();
					String[] values = val.split("\n");
					valuesArr.add(values);
					if(values.length > subRoutinesCount){
						subRoutinesCount = values.length;
					}
				}else{
					valuesArr.add(new String[0]);
				}
			}
			SubRoutine[] subRoutines = new SubRoutine[subRoutinesCount];
			for(int i=0;i<subRoutines.length;i++){
				subRoutines[i] = new SubRoutine();
				subRoutines[i].values = new String[colsRefs.length];
				subRoutines[i].routine = routine;
				subRoutines[i].eventId = getNextEventId();
				subRoutines[i].paradigm = this;
			}
			for(int i=0;i<valuesArr.size();i++){
				String[] values = (String[])valuesArr.get(i);
				for(int j=0;j<values.length;j++){
					subRoutines[j].values[i] = values[j];
				}
			}
			return subRoutines;
		}
	}
	
	class SubRoutine{
		SubRoutineParadigm paradigm;
		
		Routine routine;
		
		long eventId;
		
		String[] values = new String[0];
		
		/**
		 * Uses the parent routine's transaction id but its own event id and subroutine id; null
		 * values leave empty columns.
		 */
		protected void writeToFile(){
			RecordMask mask = paradigm.routineParadigm.lbm.getRecordMask();
			StringBuffer buffer = new StringBuffer();
			buffer.append(routine.tran != null ? routine.tran.id : "-1");
			buffer.append(",");
			buffer.append(eventId);
			buffer.append(",");
			buffer.append(paradigm.id);
			for (int i = 0; i < values.length; i++) {
				buffer.append(",");
				if (values[i] != null) {
					buffer.append(values[i]);
				}
			}
			paradigm.writer.println(buffer.toString());
		}
	}

	class EventInfo {
		RoutineParadigm routine;

		LogRecord rec;
	}

	/**
	 * Same ordering as RoutineParadigm.compareTo: null dates last, with identical or both-null
	 * dates equal.
	 */
	public static final class DateComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			RoutineParadigm routine1 = (RoutineParadigm) o1;
			RoutineParadigm routine2 = (RoutineParadigm) o2;
			Date d1 = routine1.getDate();
			Date d2 = routine2.getDate();
			if (d1 == d2) {
				return 0;
			}
			if (d1 == null) {
				return 1;
			}
			if (d2 == null) {
				return -1;
			}
			return d1.compareTo(d2);
		}
	}

	/**
	 * SiteManagment is initialised first because constructing the pumper looks up log browser
	 * managers through it.
	 */
	public static void main(String[] args) throws Exception {
		SiteManagment.getInstance();
		DelekPumperManager pumper = new DelekPumperManager();
		pumper.startPumpingData();
		
	}

}
