/*
 * Reads, per transaction, the routines the views show, then fills in their atomic data in one
 * batch. A lookup first tries the runtime statement and falls back to the history statement only
 * on an empty result, keeps one connection for both, and closes it before loading atomics. The
 * array and map variants loop over the single-transaction lookup, so each transaction costs its
 * own connection and queries.
 */
package zalmerio.logic.ui.data;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;
import zalmerio.logic.atomic.data.AtomicDataRepository;
import zalmerio.logic.atomic.model.AtomicModel;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.repository.db.RoutineDBHandler;
import zalmerio.logic.common.DataModel;
import zalmerio.logic.routine.data.AtomicRoutine;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

/**
 * Session-bound reads of the routines of transactions for the views. Routine rows have the
 * columns of the brain's handler: 1 id, 2 paradigm id, 3 transaction id, 4 atomic id, 6 created.
 */
public class DbRoutineHandler extends RoutineDBHandler {

	protected static final String APPLICATION_ROUTINE_SQL_MODULE = "applicationRoutine";

	public DbRoutineHandler(DataSessionRuntime _dataSessionRuntime) {
		super(_dataSessionRuntime);
	}

	/**
	 * @return the routines of the transaction, runtime ones first, the history ones when there are
	 *         none; only those of the routine paradigm when one is given. With loadAtomics the data
	 *         of each routine is read too.
	 */
	public Routine[] getRoutineFromDbForTransaction(Transaction tran, String routineParadigmId, boolean loadAtomics) {
		// A null transaction and a missing connection both give an empty array, never null.
		if (tran == null) {
			return new Routine[0];
		}
		ArrayList list = new ArrayList();
		DBMedia db = getMedia();
		if (db == null) {
			return new Routine[0];
		}
		try {
			addRoutines(db, list, "getRoutinesForTransaction", tran, routineParadigmId);
			// A failed runtime query also leaves the list empty, because addRoutines logs and
			// swallows errors, so it falls back to history too.
			if (list.isEmpty()) {
				addRoutines(db, list, "getHistoryRoutinesForTransaction", tran, routineParadigmId);
			}
		} finally {
			// Closed before loadAtomics, which reads through the atomic data repository, not this
			// connection.
			db.close();
		}
		Routine[] result = (Routine[]) list.toArray(new Routine[list.size()]);
		if (loadAtomics) {
			loadAtomics(result);
		}
		return result;
	}

	public Routine[] getRoutineFromDbForTransaction(Transaction tran, String routineParadigmId) {
		return getRoutineFromDbForTransaction(tran, routineParadigmId, true);
	}

	public Routine[] getRoutineFromDbForTransaction(Transaction tran) {
		return getRoutineFromDbForTransaction(tran, null, true);
	}

	public Routine[] getRoutineFromDbForTransactions(Transaction[] trans) {
		ArrayList list = new ArrayList();
		for (int i = 0; trans != null && i < trans.length; i++) {
			// Routines are concatenated in transaction order; null entries in trans are passed on
			// and come back empty.
			Routine[] routines = getRoutineFromDbForTransaction(trans[i], null, true);
			for (int j = 0; j < routines.length; j++) {
				list.add(routines[j]);
			}
		}
		return (Routine[]) list.toArray(new Routine[list.size()]);
	}

	/**
	 * The routines of the transaction, also put into the map by id.
	 */
	public Routine[] getAllRoutineFromDbForTransactoin(Transaction tran, HashMap routinesMap) {
		Routine[] routines = getRoutineFromDbForTransaction(tran, null, true);
		// A null map is allowed; with duplicate routine ids the later routine replaces the earlier
		// in the map.
		for (int i = 0; routinesMap != null && i < routines.length; i++) {
			routinesMap.put(routines[i].getId(), routines[i]);
		}
		return routines;
	}

	public Routine[] getAllRoutineFromDbForTransactions(Transaction[] trans, HashMap routinesMap) {
		ArrayList list = new ArrayList();
		for (int i = 0; trans != null && i < trans.length; i++) {
			Routine[] routines = getAllRoutineFromDbForTransactoin(trans[i], routinesMap);
			for (int j = 0; j < routines.length; j++) {
				list.add(routines[j]);
			}
		}
		return (Routine[]) list.toArray(new Routine[list.size()]);
	}

	/**
	 * @return the data message of each routine, "" for a routine without data
	 */
	public List getRoutineMessageFromDb(Routine[] routines) {
		// Loads atomics first so each routine's data model can be read below; routines already
		// holding an atomic are not read again.
		loadAtomics(routines);
		ArrayList result = new ArrayList();
		for (int i = 0; routines != null && i < routines.length; i++) {
			DataModel data = routines[i].getDataModel();
			// Keeps the list aligned with the routines array, one entry per routine.
			result.add(data == null || data.getData() == null ? "" : data.getData());
		}
		return result;
	}

	protected void addRoutines(DBMedia db, ArrayList list, String sqlKey, Transaction tran, String routineParadigmId) {
		PreparedStatement stat = null;
		try {
			stat = createPreparedStatment(db, SQLManager.getInstance().getSql(db, APPLICATION_ROUTINE_SQL_MODULE, sqlKey), false);
			// The transaction id must be numeric; a parse error is caught below, logged, and
			// leaves the list as it was.
			stat.setLong(1, Long.parseLong(tran.getId()));
			ResultSet rs = stat.executeQuery();
			BrainConfigurationRepository confRep = BrainConfigurationRepository.getRepository();
			while (rs.next()) {
				String paradigmId = String.valueOf(rs.getInt(2));
				// The paradigm filter runs on each row here, not in the statement, and compares
				// the paradigm id as the string form of an int.
				if (routineParadigmId != null && !routineParadigmId.equals(paradigmId)) {
					continue;
				}
				AtomicRoutine routine = new AtomicRoutine();
				routine.setId(String.valueOf(rs.getLong(1)));
				routine.setRoutineParadigm(confRep.getRoutineParadigmById(paradigmId));
				routine.setRoutineParadigmId(paradigmId);
				routine.setParentTransaction(tran);
				routine.setAtomicId(String.valueOf(rs.getLong(4)));
				// Column 5 is not read.
				routine.setCreatedTimeStamp(rs.getLong(6));
				list.add(routine);
			}
			rs.close();
		} catch (Exception e) {
			log.error("Failed to read the routines of transaction " + tran.getId(), e);
		} finally {
			if (stat != null) try { stat.close(); } catch (Exception e) {}
		}
	}

	/**
	 * Sets on each routine without data its atomic model, read by the routine's atomic id.
	 */
	protected void loadAtomics(Routine[] routines) {
		// Collects ids only of routines that still lack an atomic, so one batched lookup covers
		// the whole array.
		ArrayList ids = new ArrayList();
		for (int i = 0; routines != null && i < routines.length; i++) {
			if (routines[i].getAtomic() == null && routines[i].getAtomicId() != null) {
				ids.add(routines[i].getAtomicId());
			}
		}
		if (ids.isEmpty()) {
			return;
		}
		Map atomics = AtomicDataRepository.getRepository(getDataSessionRuntime(), true).getAtomicsByIds(
				(String[]) ids.toArray(new String[ids.size()]));
		for (int i = 0; i < routines.length; i++) {
			if (routines[i].getAtomic() == null && routines[i].getAtomicId() != null) {
				// An id the repository does not return sets null, so that routine stays without an
				// atomic.
				routines[i].setAtomic((AtomicModel) atomics.get(routines[i].getAtomicId()));
			}
		}
	}
}
