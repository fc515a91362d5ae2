/*
 * Keeps running transactions in the in-memory registry of TransactionHandler and reads finished
 * ones back from gzip-compressed serialized TransactionWrapper files, one folder per paradigm id
 * under the session runtime's data folder. createNewTransaction stamps, names and registers a
 * transaction and makes its paradigm folder, while the update methods only change fields of the
 * Transaction object. Lookups try memory first and then the files. The query and count methods all
 * build on getTransactionFromRepositoryByParadigmId, which merges the relinked file results with
 * the in-memory ones, so every query rereads the files from disk.
 */
package zalmerio.logic.brain.repository.files;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import zalmerio.config.Configuration;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.brain.TransactionWrapper;
import zalmerio.logic.brain.repository.TransactionHandler;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionStatus;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.log.data.transactions.TransactionQuery;

/**
 * Transaction handler of the file repository: transactions live in memory while they run, and
 * finished ones are read back from the files the file transaction writer wrote (one gzip
 * serialized wrapper per transaction under data/&lt;session runtime id&gt;/&lt;paradigm
 * id&gt;/&lt;transaction id&gt;.ser), so that each run, whose engines share its id, reads its own.
 */
public class TransactionFileHandler extends TransactionHandler {

	/**
	 * Fixed when the class is loaded and shared by every instance, so all ids made in one JVM run
	 * share this prefix.
	 */
	protected final static String globalPrefix = String.valueOf(System.currentTimeMillis());

	protected static long transactionCounter = 0;

	/**
	 * Field initializers run after the superclass constructor, so getDataSessionRuntime() is
	 * called once that constructor has finished; the folder itself is only created on the first
	 * getTransactionsDir call.
	 */
	protected File transactionsDir = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/logic/repository/data/"
			+ getDataSessionRuntime().getId()).getAbsoluteFile();

	public TransactionFileHandler(DataSessionRuntime dataSessionRuntime) {
		super(dataSessionRuntime);
	}

	public TransactionFileHandler(DataSessionRuntime dataSessionRuntime,
			BrainSessionConfigurationRepository sessionConfigRep) {
		super(dataSessionRuntime, sessionConfigRep);
	}

	/**
	 * Static and synchronized, so concurrent callers on any instance get distinct numbers: with
	 * prefix P, the first two calls return P_1 and P_2.
	 */
	protected static synchronized String createTransactionId() {
		transactionCounter++;
		return globalPrefix + "_" + transactionCounter;
	}

	/**
	 * @return the folder the transactions are written under, made when missing
	 */
	public File getTransactionsDir() {
		if (!transactionsDir.exists()) {
			transactionsDir.mkdirs();
		}
		return transactionsDir;
	}

	public void setTransactionsDir(File transactionsDir) {
		this.transactionsDir = transactionsDir;
	}

	/**
	 * Gives the transaction an id, registers it and makes the folder of its paradigm, so that the
	 * writer can write it there.
	 */
	public synchronized void createNewTransaction(Transaction tran, boolean commitTransaction) {
		// A creation time the caller set is kept; only a zero one is replaced by now, and
		// last-modified then starts equal to it.
		if (tran.getCreatedTimeStamp() == 0) {
			tran.setCreatedTimeStamp(System.currentTimeMillis());
		}
		tran.setLastModified(tran.getCreatedTimeStamp());
		// Any id the caller set is replaced, so the id always comes from createTransactionId.
		tran.setId(createTransactionId());
		addTransaction(tran);
		if (tran.getTransactionParadigmID() != null) {
			new File(getTransactionsDir(), tran.getTransactionParadigmID()).mkdirs();
		}
	}

	/**
	 * Only the status on the Transaction object is set; nothing is written to disk here.
	 */
	public void updateTransactionStatus(Transaction tran, String type, TransactionStatus status, boolean append) {
		tran.setStatusForType(type, status);
	}

	public void updateTarnsactionLastModified(Transaction tran, long timeStamp) {
		tran.setLastModified(timeStamp);
	}

	/**
	 * Only the last-modified time changes; the transaction's other fields are left as they are.
	 */
	public void updateTransaction(Transaction tran, String parentTransactionParadigmId) {
		tran.setLastModified(System.currentTimeMillis());
	}

	protected void setTransactionState(Transaction tran, int state) {
		tran.setSystemState(state);
	}

	public void updateTransactionState(Transaction tran, int state) {
		tran.setSystemState(state);
	}

	public void setTransactionApplicationName(Transaction tran, String applicationName) {
		tran.setApplicationName(applicationName);
	}

	/**
	 * Drops the transaction from the in-memory registry only; a file already written for it stays
	 * and is still found by the file lookups.
	 */
	public void cleanTransaction(Transaction tran) {
		removeTransaction(tran.getId());
	}

	public String getParentTransactionIdByTransactionKey(String key) {
		return null;
	}

	/**
	 * @return the written wrapper of the transaction, or null
	 */
	public TransactionWrapper getTransactionWrapper(String tranId) {
		if (tranId == null) {
			return null;
		}
		// Only the id is known, so every paradigm folder is tried in listFiles order; listFiles
		// gives null when the folder cannot be listed, which ends the loop.
		File[] dirs = getTransactionsDir().listFiles();
		for (int i = 0; dirs != null && i < dirs.length; i++) {
			File f = new File(dirs[i], tranId + ".ser");
			// The first match is returned even if reading it fails, in which case the result is
			// null.
			if (f.exists()) {
				return readWrapper(f);
			}
		}
		return null;
	}

	/**
	 * Reads a written wrapper and links its routines to their paradigms and transaction again.
	 */
	protected TransactionWrapper readWrapper(File f) {
		// Closing the outer ObjectInputStream in finally also closes the GZIP and file streams it
		// wraps.
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(f)));
			TransactionWrapper wrapper = (TransactionWrapper) in.readObject();
			// Relinking happens before the wrapper is returned, so callers get routines with
			// paradigms and parents set.
			relink(wrapper);
			return wrapper;
		} catch (Exception e) {
			// Any failure (bad gzip data, unknown class, an object that is not a
			// TransactionWrapper) is logged and turned into null, so callers skip the file instead
			// of failing.
			log.error("Failed to read transaction file " + f, e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Walks the wrapper tree depth first: the routines of this wrapper, then each sub-wrapper in
	 * turn.
	 */
	protected void relink(TransactionWrapper wrapper) {
		BrainConfigurationRepository rep = BrainConfigurationRepository.getRepository();
		Transaction tran = wrapper.getTran();
		for (Iterator it = wrapper.getRoutines().values().iterator(); it.hasNext();) {
			Routine routine = (Routine) it.next();
			// A paradigm already present is kept; a missing one is looked up by its stored id in
			// the shared configuration repository.
			if (routine.getRoutineParadigm() == null && routine.getRoutineParadigmId() != null) {
				routine.setRoutineParadigm(rep.getRoutineParadigmById(routine.getRoutineParadigmId()));
			}
			// The parent is set on every routine, whatever the file held.
			routine.setParentTransaction(tran);
		}
		for (Iterator it = wrapper.getTransactionWrappers().values().iterator(); it.hasNext();) {
			TransactionWrapper sub = (TransactionWrapper) it.next();
			relink(sub);
			// Links each sub-transaction to this wrapper's transaction, building the parent chain
			// level by level.
			sub.getTran().setParentTransaction(tran);
		}
	}

	/**
	 * @return the written wrappers of the paradigm (of every paradigm for null), oldest first
	 */
	public TransactionWrapper[] getTransactionWrappers(String tranParadigmId) {
		// With a paradigm id only its folder is read; a missing folder lists as null and gives an
		// empty result.
		ArrayList dirs = new ArrayList();
		if (tranParadigmId != null) {
			dirs.add(new File(getTransactionsDir(), tranParadigmId));
		} else {
			File[] all = getTransactionsDir().listFiles();
			for (int i = 0; all != null && i < all.length; i++) {
				if (all[i].isDirectory()) {
					dirs.add(all[i]);
				}
			}
		}
		ArrayList result = new ArrayList();
		for (int i = 0; i < dirs.size(); i++) {
			File[] files = ((File) dirs.get(i)).listFiles();
			for (int j = 0; files != null && j < files.length; j++) {
				// Only .ser files are read; other files in a paradigm folder are ignored.
				if (files[j].getName().endsWith(".ser")) {
					TransactionWrapper wrapper = readWrapper(files[j]);
					// Unreadable files and wrappers without a transaction are left out, so the
					// sort below never meets a null transaction.
					if (wrapper != null && wrapper.getTran() != null) {
						result.add(wrapper);
					}
				}
			}
		}
		TransactionWrapper[] wrappers = (TransactionWrapper[]) result.toArray(new TransactionWrapper[result.size()]);
		// Sorted by creation time ascending; Arrays.sort on objects is stable, so equal times keep
		// listFiles order.
		java.util.Arrays.sort(wrappers, new java.util.Comparator() {
			public int compare(Object o1, Object o2) {
				long t1 = ((TransactionWrapper) o1).getTran().getCreatedTimeStamp();
				long t2 = ((TransactionWrapper) o2).getTran().getCreatedTimeStamp();
				return t1 < t2 ? -1 : (t1 > t2 ? 1 : 0);
			}
		});
		return wrappers;
	}

	public Transaction getTransactionFromRepositoryById(String id) {
		// Memory is checked first, so a running transaction is returned as the live object rather
		// than one read from disk.
		Transaction tran = getTransactionById(id);
		if (tran != null) {
			return tran;
		}
		TransactionWrapper wrapper = getTransactionWrapper(id);
		return wrapper == null ? null : wrapper.getTran();
	}

	/**
	 * The written transactions of the paradigm, then those still in memory, oldest first.
	 */
	public Transaction[] getTransactionFromRepositoryByParadigmId(String tranParadigmId) {
		ArrayList list = new ArrayList();
		// Ids of the written transactions, so a transaction both on disk and in memory appears
		// once, as the file copy.
		HashSet ids = new HashSet();
		TransactionWrapper[] wrappers = getTransactionWrappers(tranParadigmId);
		for (int i = 0; i < wrappers.length; i++) {
			list.add(wrappers[i].getTran());
			ids.add(wrappers[i].getTran().getId());
		}
		Transaction[] current = getAllTransactions();
		// In-memory transactions follow the written ones in getAllTransactions order; dummy ones
		// and, when a paradigm is given, those of other paradigms are left out.
		for (int i = 0; i < current.length; i++) {
			if (!current[i].isDummy() && !ids.contains(current[i].getId())
					&& (tranParadigmId == null || tranParadigmId.equals(current[i].getTransactionParadigmID()))) {
				list.add(current[i]);
			}
		}
		return (Transaction[]) list.toArray(new Transaction[list.size()]);
	}

	/**
	 * The transactions of the queried paradigms (all for none) created after lastModified, whose
	 * statuses are among the query's statuses when the query uses statuses.
	 */
	public Transaction[] getTransactionFromRepositoryByStatus(TransactionQuery query, String startApplicationName,
			HashSet parentTransactionParadigmIds, HashSet tranParadigmIds, boolean includeSubTransactions,
			long lastModified) {
		ArrayList list = new ArrayList();
		Transaction[] all = getTransactionFromRepositoryByParadigmId(null);
		// No status filter when the query is null or does not use statuses.
		Map statuses = query == null || !query.isUsingStatuses() ? null : query.getStatuses();
		for (int i = 0; i < all.length; i++) {
			Transaction tran = all[i];
			// A null or empty id set means every paradigm.
			if (tranParadigmIds != null && !tranParadigmIds.isEmpty() && !tranParadigmIds.contains(tran.getTransactionParadigmID())) {
				continue;
			}
			if (!includeSubTransactions && tran.isSubTransaction()) {
				continue;
			}
			// Compares the creation time, not the last-modified time: with lastModified 1000, a
			// transaction created at 999 is skipped and one at 1000 kept; 0 or less turns the
			// filter off.
			if (lastModified > 0 && tran.getCreatedTimeStamp() < lastModified) {
				continue;
			}
			// Prefix match on the application name; a transaction with no name is dropped whenever
			// a prefix is given.
			if (startApplicationName != null && (tran.getApplicationName() == null
					|| !tran.getApplicationName().startsWith(startApplicationName))) {
				continue;
			}
			if (statuses != null && !matchStatuses(tran, statuses)) {
				continue;
			}
			list.add(tran);
		}
		return (Transaction[]) list.toArray(new Transaction[list.size()]);
	}

	/**
	 * statuses maps a status dimension to the set of status values (strings) wanted in it.
	 */
	protected boolean matchStatuses(Transaction tran, Map statuses) {
		for (Iterator it = statuses.keySet().iterator(); it.hasNext();) {
			Object dim = it.next();
			Object values = statuses.get(dim);
			TransactionStatus status = tran.getStatusByType(String.valueOf(dim));
			// The numeric status is turned into a string to compare with the wanted values: status
			// 3 gives "3", and a missing status counts as "0"; a match in any one dimension is
			// enough.
			String value = String.valueOf(status == null ? 0 : status.getStatus());
			if (values instanceof java.util.Collection && ((java.util.Collection) values).contains(value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return paradigm id to the number (Integer) of its transactions created in [start, end] (a
	 *         negative bound is open) having one of the status values given, by index, for the
	 *         status dimensions (every transaction when none is given)
	 */
	public Map countTransactionStatusForParadigms(String[] tranParadigmIds, String[] statusDims, int[] statusValues,
			long start, long end) {
		HashMap result = new HashMap();
		// A null id array gives an empty map; each given id gets its own entry, even with a count
		// of 0.
		for (int i = 0; tranParadigmIds != null && i < tranParadigmIds.length; i++) {
			Transaction[] trans = getTransactionFromRepositoryByParadigmId(tranParadigmIds[i]);
			int count = 0;
			for (int j = 0; j < trans.length; j++) {
				long created = trans[j].getCreatedTimeStamp();
				// Both bounds are inclusive and only a negative bound is open, so 0 still filters:
				// with start -1 and end 5000, a transaction created at 6000 is skipped and one at
				// 5000 counted.
				if ((start >= 0 && created < start) || (end >= 0 && created > end)) {
					continue;
				}
				if (statusDims == null || statusValues == null || hasStatus(trans[j], statusDims, statusValues)) {
					count++;
				}
			}
			result.put(tranParadigmIds[i], new Integer(count));
		}
		return result;
	}

	/**
	 * Widens the int bounds to long, so -1 still means an open bound.
	 */
	public Map countTransactionStatusForParadigms(String[] tranParadigmIds, String[] statusDims, int[] statusValues,
			int start, int end) {
		return countTransactionStatusForParadigms(tranParadigmIds, statusDims, statusValues, (long) start, (long) end);
	}

	protected boolean hasStatus(Transaction tran, String[] statusDims, int[] statusValues) {
		// Dimensions and values are paired by index and the shorter array sets how many pairs are
		// checked; any one pair matching is enough.
		for (int k = 0; k < statusDims.length && k < statusValues.length; k++) {
			TransactionStatus status = tran.getStatusByType(statusDims[k]);
			if (status != null && status.getStatus() == statusValues[k]) {
				return true;
			}
		}
		return false;
	}

	public List getTransactionsList(String tranParadigmId) {
		ArrayList list = new ArrayList();
		Transaction[] trans = getTransactionFromRepositoryByParadigmId(tranParadigmId);
		for (int i = 0; i < trans.length; i++) {
			list.add(trans[i]);
		}
		return list;
	}
}
