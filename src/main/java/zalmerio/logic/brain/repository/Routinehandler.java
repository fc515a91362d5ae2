/*
 * Keeps the in-memory index of routines for a repository, while subclasses supply the storage side
 * through the abstract methods. Routines are held by id in routinesMap and, for lookup by key, in
 * tranParadigmToRoutinesMap. That map takes a transaction paradigm id to an inner map from key to
 * either one routine or an ArrayList of routines sharing that key. Keys are registered through
 * addRoutineKey, which turns a single entry into a list when a second distinct routine arrives,
 * and removed through removeDummyRoutine, which drops the key once its list is empty. Delete and
 * unused calls first persist the new state through updateRoutineState, then clean the key index.
 * Methods marked synchronized lock the handler instance, while the key-index methods themselves
 * are not synchronized.
 */
package zalmerio.logic.brain.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.routine.data.DummyRoutine;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.routine.data.RoutineStatus;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

public abstract class Routinehandler extends RepositoryHandler {

	protected static Object routineLock = new Object();

	/**
	 * The key is the paradigm id
	 */
	protected HashMap tranParadigmToRoutinesMap = new HashMap();
	/**
	 * Routines by their id, filled by addRoutine and emptied by removeRoutine or clear; it is
	 * separate from the key index, so removing keys leaves entries here untouched.
	 */
	protected HashMap routinesMap = new HashMap();
	/**
	 * Pending routines handed out by getUnInitRoutinesList; this class only copies and clears it.
	 */
	protected ArrayList unInitRoutinesList = new ArrayList();
	/**
	 * When true, every key registration in addRoutineKey is printed to standard output.
	 */
	protected boolean writeToConsole = false;

	public Routinehandler(DataSessionRuntime dataSessionRuntime) {
		super(dataSessionRuntime);
	}

	public Routinehandler(DataSessionRuntime dataSessionRuntime,
			BrainSessionConfigurationRepository sessionConfigRep) {
		super(dataSessionRuntime, sessionConfigRep);
	}

	/**
	 * Empties the id map, the key index and the pending list under the instance lock; none of the
	 * abstract storage methods is called.
	 */
	public synchronized void clear() {
		tranParadigmToRoutinesMap.clear();
		routinesMap.clear();
		unInitRoutinesList.clear();
	}

	public abstract int deleteUnusedRoutines();

	public abstract void createNewRoutine(Routine routine);

	public abstract void updateRoutine(Routine routine,
			String transactionParadigmId);

	public abstract String getTransactionIdByRoutineKey(String routineParadigmId);

	public abstract void updateRoutineStatus(Routine routine,
			String transactionParadigmId, RoutineStatus status, boolean append);

	public abstract void updateRoutineState(Routine routine, int state);

	public abstract void loadRepository();

	public abstract Routine getRoutineFromRepositoryById(Transaction tran,
			String id);

	public abstract Routine getRoutineFromRepositoryByParadigmId(
			Transaction tran, String routineParadigmStringId);

	public abstract DummyRoutine getDummyRoutineFromRepositoryById(
			Transaction tran, String transactionId, String routineGenerationId);

	/**
	 * Returns a snapshot array, and with clearList true empties the list after copying; since the
	 * method is synchronized, no other synchronized method of this handler can run between the
	 * copy and the clear. An empty list gives a zero-length array.
	 */
	public synchronized Routine[] getUnInitRoutinesList(boolean clearList) {
		Routine[] result = (Routine[]) unInitRoutinesList
				.toArray(new Routine[unInitRoutinesList.size()]);
		if (clearList) {
			unInitRoutinesList.clear();
		}

		return result;
	}

	protected void addRoutine(Routine routine) {
		routinesMap.put(routine.getId(), routine);
	}

	protected void removeRoutine(String routineId) {
		routinesMap.remove(routineId);
	}

	public Routine getRoutine(String routineId) {
		return (Routine) routinesMap.get(routineId);
	}

	public Routine[] getAllRoutines() {
		Collection col = routinesMap.values();
		return (Routine[]) col.toArray(new Routine[col.size()]);
	}

	/**
	 * Looks up the key index of one transaction paradigm; when several routines share the key the
	 * earliest registered is returned, and an unknown paradigm or key gives null.
	 */
	public Routine getRoutineByKey(String key, String tranParadigmId) {
		HashMap keysMap = (HashMap) tranParadigmToRoutinesMap
				.get(tranParadigmId);
		if (keysMap == null) {
			return null;
		}

		Object obj = keysMap.get(key);
		if (obj == null) {
			return null;
		}

		if (obj instanceof Routine) {
			// single instance - no need to check the ids
			return (Routine) obj;
		}

		List routines = (List) obj;
		return routines.size() > 0 ? (Routine) routines.get(0) : null;
	}

	/**
	 * Registers one explicit key for a routine, creating the paradigm's inner map on first use
	 * with an initial capacity of 111; a null key is ignored.
	 */
	public void addRoutineKey(String transactionParadigmId, String key,
			Routine routine) {
		if (key == null) {
			return;
		}

		HashMap keysMap = (HashMap) tranParadigmToRoutinesMap
				.get(transactionParadigmId);
		if (keysMap == null) {
			keysMap = new HashMap(111);
			tranParadigmToRoutinesMap.put(transactionParadigmId, keysMap);
		}

		addRoutineKey(key, routine, keysMap);
	}

	/**
	 * Stores the key as a single value until a second, different instance arrives, then replaces
	 * it with an ArrayList holding both; e.g. adding R1 then R2 under key k gives k -> [R1, R2],
	 * and adding R1 again changes nothing because of the identity and contains checks.
	 */
	protected void addRoutineKey(String key, NodeRuntimeInstance routine,
			HashMap keysMap) {
		if (writeToConsole) {
			System.out.println("adding key " + key + " for routine " + routine);
		}
		Object obj = keysMap.get(key);
		if (obj == null) {
			keysMap.put(key, routine);
		} else if (obj instanceof Routine) {
			if (obj != routine) {
				// adding 2 routines with the same key
				ArrayList list = new ArrayList();
				list.add(obj);
				list.add(routine);
				keysMap.put(key, list);
			}
		} else {
			// already have a list
			List routines = (List) obj;
			if (!routines.contains(routine)) {
				routines.add(routine);
			}
		}

	}

	/**
	 * Registers every key returned by getKeys, with getKey() as the gate, so an instance with a
	 * null primary key is skipped entirely, while a null getKeys() still leaves the newly created
	 * inner map in place.
	 */
	public void addRoutineKey(String tranParadigmId,
			NodeRuntimeInstance routine) {
		if (routine.getKey() == null) {
			return;
		}

		HashMap keysMap = (HashMap) tranParadigmToRoutinesMap
				.get(tranParadigmId);
		if (keysMap == null) {
			keysMap = new HashMap(111);
			tranParadigmToRoutinesMap.put(tranParadigmId, keysMap);
		}

		String[] keys = routine.getKeys();
		if (keys == null) {
			return;
		}

		for (int i = 0; i < keys.length; i++) {
			addRoutineKey(keys[i], routine, keysMap);
		}
	}

	public boolean isDummyRoutineExists(String routineKey, String tranParadigmId) {
		// Checks whether any routine is registered under this key
		HashMap keysMap = (HashMap) tranParadigmToRoutinesMap
				.get(tranParadigmId);

		if (keysMap == null) {
			return false;
		}

		// An unknown paradigm gives false; because removeDummyRoutine drops a key when its list
		// empties, a present key means at least one entry.
		return keysMap.containsKey(routineKey);
	}

	/**
	 * A single stored value is removed without comparing it to origRoutine; a list loses
	 * origRoutine (matched by equals) and the key is dropped once the list is empty, so no key
	 * maps to an empty list.
	 */
	public void removeDummyRoutine(String key, String tranParadigmId,
			NodeRuntimeInstance origRoutine) {
		HashMap keysMap = (HashMap) tranParadigmToRoutinesMap
				.get(tranParadigmId);

		if (keysMap == null) {
			return;
		}

		Object obj = keysMap.get(key);

		if (obj == null) {
			return;
		}

		if (obj instanceof Routine) {
			keysMap.remove(key);
		} else {
			List routineList = (List) obj;
			routineList.remove(origRoutine);
			if (routineList.size() == 0) {
				keysMap.remove(key);
			}
		}
	}

	/**
	 * With a null id, builds paradigmId:count pairs joined by semicolons, e.g. two paradigms with
	 * 3 and 1 keys give "p1:3;p2:1" in HashMap iteration order; counts are distinct keys, not
	 * routines.
	 */
	public String getRoutinesCount(String tranParadigmId) {
		if (tranParadigmId == null) {
			// iterate all
			StringBuffer buff = new StringBuffer();
			boolean first = true;
			for (Iterator iter = tranParadigmToRoutinesMap.keySet().iterator(); iter
					.hasNext();) {
				if (!first) {
					buff.append(";");
				}
				String paradigmId = (String) iter.next();

				buff.append(paradigmId).append(":").append(
						getRoutinesCount0(paradigmId));
				first = false;
			}

			return buff.toString();
		}

		return getRoutinesCount0(tranParadigmId);

	}

	protected String getRoutinesCount0(String tranParadigmId) {
		HashMap keysMap = (HashMap) tranParadigmToRoutinesMap
				.get(tranParadigmId);
		// An unknown paradigm gives an empty string rather than 0.
		return keysMap != null ? String.valueOf(keysMap.size()) : "";
	}

	/**
	 * Flattens single values and lists into one array; a routine registered under two keys appears
	 * twice, and an unknown paradigm gives an empty array.
	 */
	public Routine[] getAllRoutinesForTran(String tranParadigmId) {
		HashMap keysMap = (HashMap) tranParadigmToRoutinesMap
				.get(tranParadigmId);
		if (keysMap == null) {
			return new Routine[0];
		}

		Collection col = keysMap.values();
		ArrayList routines = new ArrayList();
		for (Iterator iter = col.iterator(); iter.hasNext();) {
			Object obj = iter.next();
			if (obj instanceof Routine) {
				// single routine
				routines.add(obj);
			} else {
				// We have a list of routines
				List rList = (List) obj;
				routines.addAll(rList);
			}

		}

		return (Routine[]) routines.toArray(new Routine[routines.size()]);
	}

	public void printInfo() {
		for (Iterator iter = tranParadigmToRoutinesMap.values().iterator(); iter
				.hasNext();) {
			HashMap element = (HashMap) iter.next();
			System.out.println("tranParadigmToRoutinesMap keys size = "
					+ element.size());
		}
	}

	/**
	 * Routines without a parent transaction are skipped; otherwise the parent transaction's id is
	 * passed to the abstract update.
	 */
	public synchronized void updateRoutine(Routine routine) {
		if (routine.getParentTransaction() == null) {
			return;
		}

		updateRoutine(routine, routine.getParentTransaction().getId());
	}

	/**
	 * Persists state 1 first, then drops every key of the routine from the index of its routine
	 * paradigm's transaction paradigm; a null keys array ends the call after the state change.
	 */
	public synchronized void deleteRoutine(Routine routine) {
		updateRoutineState(routine, 1);

		// Remove the routine keys
		String[] keys = routine.getKeys();
		if (keys == null) {
			return;
		}

		for (int i = 0; i < keys.length; i++) {
			removeDummyRoutine(keys[i], routine.getRoutineParadigm()
					.getTransactionParadigmId(), routine);
		}
	}

	/**
	 * Persists state 4 and, when there is a parent transaction, records the routine in that
	 * transaction's unused list.
	 */
	public synchronized void setUnusedRoutine(Routine routine) {
		updateRoutineState(routine, 4);

		if (routine.getParentTransaction() != null) {
			routine.getParentTransaction().addUnusedRoutine(routine);
		}
	}

	/**
	 * Registration is bracketed by start and end timestamps, and the transaction paradigm comes
	 * from getParadigm() of the instance.
	 */
	public void createNewDummyRoutine(NodeRuntimeInstance routine) {
		triggerTimeStamp("createNewDummyRoutine", true);
		String key = routine.getKey();
		if (key != null) {
			addRoutineKey(routine.getParadigm().getTransactionParadigmId(),
					routine);
		}
		triggerTimeStamp("createNewDummyRoutine", false);

	}

	/**
	 * Registers the dummy under all its keys in the index of its routine paradigm's transaction
	 * paradigm; a null key registers nothing.
	 */
	public void setDummyRoutineKey(DummyRoutine routine) {
		// update the generation key
		triggerTimeStamp("setDummyRoutineKey", true);
		String key = routine.getKey();
		if (key == null) {
			return;
		}

		addRoutineKey(routine.getRoutineParadigm()
				.getTransactionParadigmId(), routine);
		triggerTimeStamp("setDummyRoutineKey", false);
	}

	/**
	 * The overridable storage hook runs first with the routine paradigm id, parent transaction id
	 * and primary key, so the parent transaction must be non-null; the key index is cleaned
	 * afterwards.
	 */
	public synchronized void deleteDummyRoutine(Routine routine) {
		deleteDummyRoutine(routine.getRoutineParadigm().getId(), routine
				.getParentTransaction().getId(), routine.getKey());

		// Remove the routine keys
		String[] keys = routine.getKeys();
		if (keys == null) {
			return;
		}

		for (int i = 0; i < keys.length; i++) {
			removeDummyRoutine(keys[i], routine.getRoutineParadigm()
					.getTransactionParadigmId(), routine);
		}
	}

	/**
	 * In this class the hook only records start and end timestamps.
	 */
	public void deleteDummyRoutine(String routineParadigmId,
			String transactionId, String key) {
		triggerTimeStamp("deleteDummyRoutine", true);
		// This method is inherited by child classes
		triggerTimeStamp("deleteDummyRoutine", false);
	}

	public Map getDummisByTranRoutineKeys() {
		// Collects all routines without an id, keyed by
		// "<parent transaction id>_<routine paradigm id>"
		HashMap result = new HashMap();
		for (Iterator iter = tranParadigmToRoutinesMap.values().iterator(); iter
				.hasNext();) {
			Map element = (Map) iter.next();
			addDummiesToTranRoutineKeys(element, result);
		}

		return result;

	}

	/**
	 * Only routines with a null id are collected, and each one needs a parent transaction; a later
	 * routine with the same combined key replaces the earlier one, e.g. two id-less routines of
	 * paradigm R2 under transaction T7 leave one entry at "T7_R2".
	 */
	private void addDummiesToTranRoutineKeys(Map map, Map result) {
		for (Iterator iter = map.values().iterator(); iter.hasNext();) {
			Object obj = iter.next();
			if (obj instanceof Routine) {
				Routine routine = (Routine) obj;
				if (routine.getId() == null) {
					result.put(routine
							.getParentTransaction().getId()
							+ "_" + routine.getRoutineParadigm().getId(),
							routine);
				}
			} else {
				// We have a list of routines
				List rList = (List) obj;
				for (int i = 0; i < rList.size(); i++) {
					Routine routine = (Routine) rList.get(i);
					if (routine.getId() == null) {
						result.put(routine.getParentTransaction()
								.getId()
								+ "_"
								+ routine.getRoutineParadigm().getId(),
								routine);
					}
				}
			}
		}
	}

}
