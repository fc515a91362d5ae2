/*
 * Persists routines and their per-type statuses through SQL statements that SQLManager looks up by
 * name in the routine module, and rebuilds routine objects from the result rows. Ids come from the
 * database, either as generated keys or through a follow-up query under routineLock. When
 * isLocalId() is true they come instead from static counters, seeded once from the highest routine
 * ids of the online and offline accounts. Most public methods get a DBMedia from getMedia(), do
 * their work and close it, while the overloads that take a DBMedia run on the caller's media.
 * loadRepository clears unused dummy routines, loads routines, then loads dummy routines whose
 * transactions are already known.
 */
package zalmerio.logic.brain.repository.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;
import zalmerio.logic.atomic.data.AtomicDataRepository;
import zalmerio.logic.atomic.model.AtomicModel;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.BrainDataRepository;
import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.brain.repository.Routinehandler;
import zalmerio.logic.routine.data.AtomicRoutine;
import zalmerio.logic.routine.data.DummyRoutine;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.routine.data.RoutineStatus;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.util.LogicMediaManager;

/**
 * Every SQL text used here is fetched from SQLManager by ROUTINE_SQL_MODULE plus a statement name,
 * so the column and parameter positions below must match those named statements.
 */
public class RoutineDBHandler extends Routinehandler {

	/**
	 * Module key passed to SQLManager and also to getMaxId and getLastId0 when ids are read back.
	 */
	protected static final String ROUTINE_SQL_MODULE = "routine";

	/**
	 * Per-instance fallback counter, used only by createNewRoutine when no DBMedia is available;
	 * starting at 0, the first such id is "1".
	 */
	private long routineCounter = 0;
	/**
	 * Static, so it is shared by every handler in the JVM; only touched inside static synchronized
	 * methods. Offline-session ids are drawn from this one.
	 */
	private static long generalRoutineCounter = 0;
	/**
	 * Online-session ids are drawn from this counter, kept apart from the offline one because each
	 * is seeded from a different account.
	 */
	private static long generalOnlineRoutineCounter = 0;

	public RoutineDBHandler(DataSessionRuntime _dataSessionRuntime) {
		super(_dataSessionRuntime);
	}

	public RoutineDBHandler(DataSessionRuntime _dataSessionRuntime, BrainSessionConfigurationRepository sessionConfigRep) {
		super(_dataSessionRuntime, sessionConfigRep);
	}

	/**
	 * Zeroing both counters makes the next updateRoutineId call re-read the maximum ids from the
	 * databases.
	 */
	public static synchronized void resetCounters() {
		generalRoutineCounter = 0;
		generalOnlineRoutineCounter = 0;
	}
	
	/**
	 * Seeds only while both counters are still at or below 0; once either is positive the
	 * databases are not read again. Example: online max 40, offline max 0 gives counters 40 and 0,
	 * and later calls skip seeding. If a media cannot be created its counter stays 0 and numbering
	 * for it starts at 1.
	 */
	public static synchronized void updateRoutineId() {
		//initialize both counters from the max routine ids stored in the online and offline databases
		if (generalRoutineCounter <= 0 && generalOnlineRoutineCounter <= 0) {
			DBMedia db = LogicMediaManager.getInstance().createNewDBMedia(BrainConfigurationRepository.getRepository().getDbOnlioneDataAccount());
			if (db != null) {
				generalOnlineRoutineCounter = getMaxId(db, ROUTINE_SQL_MODULE);
				db.close();
			}
			db = LogicMediaManager.getInstance().createNewDBMedia(BrainConfigurationRepository.getRepository().getDbDataAccount());
			if (db != null) {
				generalRoutineCounter = getMaxId(db, ROUTINE_SQL_MODULE);
				db.close();
			}
		}
	}
	
	/**
	 * Runs updateRoutineId first so the counters are seeded before use, then pre-increments; a
	 * counter seeded at 57 returns 58. Being static synchronized, two handlers in this JVM cannot
	 * receive the same value.
	 */
	protected static synchronized long createGeneralRoutineId(boolean isOnlineSession) {
		updateRoutineId();
		
		if (isOnlineSession) {
			return ++generalOnlineRoutineCounter;
		}
		else {
			return ++generalRoutineCounter;
		}
	}

	/**
	 * Synchronized on the instance so concurrent callers of one handler get distinct ids.
	 */
	private synchronized String createRoutineId() {
		routineCounter++;
		return String.valueOf(routineCounter);
	}

	@Override
	public int deleteUnusedRoutines() {
		triggerTimeStamp("deleteUnusedRoutines", true);
		int result = 0;
		
		DBMedia db = getMedia();
		if (db == null) {
			return -1;
		}
		
		PreparedStatement stat = null;
		try {
			stat = createPreparedStatment(db,
					SQLManager.getInstance().getSql(db, ROUTINE_SQL_MODULE, "deleteUnusedRoutines"), true);
			
			if (stat != null) {
				// Binds 2, the same system-state value the create methods store, as the
				// statement's only parameter.
				stat.setInt(1, 2);

				result = stat.executeUpdate();
			}
		}
		catch (Exception e) {
			log.error("failed to create new routine", e);
		}
		finally {
			try {
				stat.close();
			}
			catch (Exception e) {
				log.error("failed to close statement " + stat);
			}
			
			db.close();
		}
		
		triggerTimeStamp("deleteUnusedRoutines", false);
		
		return result;
	}
	
	@Override
	public synchronized void createNewRoutine(Routine routine) {
	
		DBMedia db = getMedia();
		long created = System.currentTimeMillis();
		
		if (routine.getCreatedTimeStamp() == 0) {
			routine.setCreatedTimeStamp(created);
		}
		
		if (routine.getAtomic() != null) {
			routine.getAtomic().addReference();
		}

		// Without media the routine gets an in-memory id from createRoutineId and is not written
		// anywhere.
		if (db == null) {
			routine.setId(createRoutineId());
		}
		else {
			try {
				//if routine moved then don't need to insert it in DB
				if (!routine.isMovedRoutine()) {
					// A moved routine is neither inserted nor given a new id here.
					createNewRoutine(routine, db);
				}
				// The two-argument overload leaves the media open, so it is closed here after the
				// insert.
				db.close();
			}
			catch (Exception e) {
				log.error("Failed to create new routine", e);
			}
		}
	}

	/**
	 * Writes paradigm id, atomic id, creation time and state 2 on the caller's media, which stays
	 * open. Non-numeric paradigm or atomic ids throw from parseInt/parseLong, are logged, and
	 * leave the system state unchanged.
	 */
	public void createNewRoutine(Routine routine, DBMedia db) {
		triggerTimeStamp("createNewRoutine", true);
	
		try {
			PreparedStatement stat = createPreparedStatment(db,
					SQLManager.getInstance().getSql(db, ROUTINE_SQL_MODULE, isLocalId() ? "createNewRoutineWithId" : "createNewRoutine"), true);
			if (stat != null) {
				int i = 1;
				
				// -1 is only a placeholder in the database-generated case and is never bound.
				long id = (isLocalId()) ? createGeneralRoutineId(isOnlineSession) : -1; 

				if (isLocalId()) {
					stat.setLong(i++, id);
				}
				
				stat.setInt(i++, Integer.parseInt(routine.getRoutineParadigm().getId()));
				stat.setLong(i++, Long.parseLong(routine.getAtomicId()));
				stat.setLong(i++, routine.getCreatedTimeStamp());
				stat.setInt(i++, 2);

				if (!isLocalId()) {
					// With generated-key support the new id is read back from the statement itself
					// through getLastId.
					if (db.isSupportGeneratedKeys()) {
						int rowCount = stat.executeUpdate();
						if (rowCount > 0) {
							routine.setId(getLastId(stat));
						}
						stat.close();
					}
					else {
						// Without generated keys, the insert and the last-id query run together
						// under routineLock so another insert holding the same lock cannot fall
						// between them and be read back instead.
						synchronized (routineLock) {
							int rowCount = stat.executeUpdate();
							stat.close();
							if (rowCount > 0) {
								routine.setId(getLastId0(db, ROUTINE_SQL_MODULE, "getLastRoutineId"));
							}
						}
					}
				}
				else {
					stat.executeUpdate();
					stat.close();
					routine.setId(String.valueOf(id));
				}
				
				// Marks the routine's atomic as in use in the non-shared atomic repository once
				// the row is written.
				AtomicDataRepository.getRepository(getDataSessionRuntime(), false).setAtomicInUsed(routine.getAtomic());
			}
			// Set even when no statement could be prepared, as long as nothing threw before this
			// point.
			routine.setSystemState(2);
		}
		catch (Exception e) {
			log.error("Failed to create new routine " + routine, e);
		}
		
		triggerTimeStamp("createNewRoutine", false);
	}

	/**
	 * Like createNewRoutine but also writes parent transaction id and key, with a null key stored
	 * as an empty string. A null parent transaction throws here and is logged, so the row is not
	 * written.
	 */
	public void createNewRoutineFull(Routine routine, DBMedia db, boolean updateId) {
		
		//if routine moved then don't need to insert it in DB
		if (routine.isMovedRoutine()) {
			return;
		}
		
		triggerTimeStamp("createNewRoutineFull", true);
		
		try {
			PreparedStatement stat = createPreparedStatment(db,
					SQLManager.getInstance().getSql(db, ROUTINE_SQL_MODULE, isLocalId() ? "createNewRoutineFullWithId" : "createNewRoutineFull"), true);
			if (stat != null) {
				int i = 1;
				long id = (isLocalId()) ? createGeneralRoutineId(isOnlineSession) : -1; 
				
				if (isLocalId()) {
					stat.setLong(i++, id);
				}
				
				stat.setInt(i++, Integer.parseInt(routine.getRoutineParadigm().getId()));
				stat.setLong(i++, Long.parseLong(routine.getParentTransaction().getId()));
				stat.setLong(i++, Long.parseLong(routine.getAtomicId()));
				String key = routine.getKey(); 
				stat.setString(i++, key == null ? "" : key);
				stat.setLong(i++, routine.getCreatedTimeStamp());
				stat.setInt(i++, 2);

				if (!isLocalId()) {
					// When updateId is false, the database-assigned id is not read back and the
					// routine keeps whatever id it already had.
					if (updateId && db.isSupportGeneratedKeys()) {
						int rowCount = stat.executeUpdate();
						if (rowCount > 0) {
							routine.setId(getLastId(stat));
						}
						stat.close();
					}
					else if (updateId) {
						synchronized (routineLock) {
							int rowCount = stat.executeUpdate();
							stat.close();
							if (rowCount > 0) {
								routine.setId(getLastId0(db, ROUTINE_SQL_MODULE, "getLastRoutineId"));
							}
						}
					}
					else {
						stat.executeUpdate();
						stat.close();						
					}
				}
				else {
					stat.executeUpdate();
					stat.close();
					// With local ids the routine always receives the counter value, whatever
					// updateId says.
					routine.setId(String.valueOf(id));
				}
			}
			routine.setSystemState(2);
		}
		catch (Exception e) {
			log.error("Failed to create new routine " + routine, e);
		}
		
		triggerTimeStamp("createNewRoutineFull", false);
	}

	/**
	 * Binds all routines into one batch on a single reused statement. Moved routines are skipped,
	 * and a null parent transaction is written as 0. Example with local ids and the counter at 10:
	 * three routines with the second one moved give ids 11 and 13-free numbering, that is 11 for
	 * the first and 12 for the third.
	 */
	public void createNewRoutinesFull(Routine[] routines, DBMedia db) {
 		triggerTimeStamp("createNewRoutinesFull", true);
		try {
			PreparedStatement stat = createPreparedStatment(db,
					SQLManager.getInstance().getSql(db, ROUTINE_SQL_MODULE, isLocalId() ? "createNewRoutineFullWithId" : "createNewRoutineFull"), true);
			if (stat != null) {
				for (int i = 0; i < routines.length; i++) {

    				//if routine moved then don't need to insert it in DB
					if (routines[i].isMovedRoutine()) {
						continue;
					}
					
					int j = 1;
					long id = (isLocalId()) ? createGeneralRoutineId(isOnlineSession) : -1;
					if (isLocalId()) {
						stat.setLong(j++, id);
					}

					stat.setInt(j++, Integer.parseInt(routines[i].getRoutineParadigm().getId()));
					stat.setLong(j++, (routines[i].getParentTransaction() == null) ? 0 : Long.parseLong(routines[i].getParentTransaction().getId()));
					stat.setLong(j++, Long.parseLong(routines[i].getAtomicId()));
					String key = routines[i].getKey(); 
					stat.setString(j++, key == null ? "" : key);
					stat.setLong(j++, routines[i].getCreatedTimeStamp());
					stat.setInt(j++, 2);
					
					stat.addBatch();

					if (isLocalId()) {
						// Only local ids are assigned here; with database-generated ids the
						// routines keep their current ids after the batch.
						routines[i].setId(String.valueOf(id));
					}
				}
				stat.executeBatch();
				stat.close();

				for (int i = 0; i < routines.length; i++) {

				}
			}
			// Every routine in the array, moved ones included, is marked with state 2 once the
			// batch has run.
			for (int i = 0; i < routines.length; i++) {
				routines[i].setSystemState(2);
			}
		}
		catch (Exception e) {
			log.error("Failed to create new routines ", e);
		}
		triggerTimeStamp("createNewRoutines", false);
	}
	
	@Override
	public synchronized void updateRoutine(Routine routine, String transactionId) {
		//if routine moved then don't need to update it in DB
		if (routine.isMovedRoutine()) {
			return;
		}
		
		triggerTimeStamp("updateRoutine", true);
		
		DBMedia db = getMedia();
		if (db != null) {
			try {
				PreparedStatement stat = createPreparedStatment(db,
					SQLManager.getInstance().getSql(db, ROUTINE_SQL_MODULE, "updateRoutine"), false);
				if (transactionId != null) {
					stat.setLong(1, Long.parseLong(transactionId));
				}
				else {
					stat.setNull(1, java.sql.Types.BIGINT);
				}
				stat.setString(2, routine.getKey());
				stat.setLong(3, Long.parseLong(routine.getId()));
				stat.executeUpdate();
				stat.close();
				db.close();
			}
			catch (Throwable e) {
				log.error("Failed to update routine " + routine, e);
			}
		}
		
		triggerTimeStamp("updateRoutine", false);
	}
	
	@Override
	public String getTransactionIdByRoutineKey(String key) {
		triggerTimeStamp("getTransactionIdByRoutineKey", true);
		
		String tranId = null;
		
		DBMedia db = getMedia();
		if (db != null) {
			PreparedStatement stat = null;
    		try {
    			String sql = SQLManager.getInstance().getSql(db, ROUTINE_SQL_MODULE, "getTransactionIdByRoutineKeyForSession.getRoutines");

    			stat = createPreparedStatment(db, sql, false);
    			stat.setString(1, key);
    			stat.setString(2, getDataSessionRuntime().getId());
				ResultSet rs = stat.executeQuery();
				if (rs != null && rs.next()) {
					long result = rs.getLong(3);
        			if (result > 0) {
        				tranId = String.valueOf(result);
        			}
				}
				
				stat.close();

				//if transaction id not found get it from dummy routines
    			if (tranId == null) {
    				stat = createPreparedStatment(db,
    	        			SQLManager.getInstance().getSql(db, ROUTINE_SQL_MODULE, "getTransactionIdByRoutineKeyForSession.getDummyRoutines"), false);
    				stat.setString(1, key);
        			stat.setString(2, getDataSessionRuntime().getId());
					rs = stat.executeQuery();
					if (rs != null && rs.next()) {
						long result = rs.getLong(3);
	        			if (result > 0) {
	        				tranId = String.valueOf(result);
	        			}
					}
					
					stat.close();
    			}
			}
			catch (Throwable e) {
				e.printStackTrace();
				log.error("Failed to get transaction id for key routine " + key, e);
			}
			
			db.close();
		}
		
		triggerTimeStamp("getTransactionIdByRoutineKey", false);
		
		return tranId;
	}
	
	@Override
	public synchronized void updateRoutineStatus(Routine routine, String type, RoutineStatus status, boolean createNew) {
		routine.setStatusForType(type, status);
		
		DBMedia db = getMedia();
		if (db != null) {
			if (createNew) {
				createNewRoutineStatus(db, routine, type, status);
			}
			else {
				updateRoutineStatus(db, routine, type, status);				
			}
		}
	}
	
	/**
	 * Adds one batch row per entry of each routine's status map, holding routine id, type parsed
	 * as an int, and status code. Routines must already have numeric ids. The caller's media is
	 * not closed.
	 */
	public void createNewRoutinesStatus(Routine[] routines, DBMedia db) {
 		triggerTimeStamp("createNewRoutinesFull", true);

 		try {
			PreparedStatement stat = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, ROUTINE_SQL_MODULE, "createNewRoutineStatus"));
			if (stat != null) {
				for (int i = 0; i < routines.length; i++) {
					Routine routine = routines[i];
					HashMap map = routine.getStatusMap();
		            Iterator iter = map.keySet().iterator();
		            while(iter.hasNext()) {
		            	String type = (String)iter.next();
		            	RoutineStatus status = (RoutineStatus)map.get(type);

						stat.setLong(1, Long.parseLong(routines[i].getId()));
						stat.setInt(2, Integer.parseInt(type));
						stat.setInt(3, status.getStatus());
						
						stat.addBatch();
		            }
				}
				stat.executeBatch();
				stat.close();
			}
		}
		catch (Exception e) {
			log.error("Failed to create new routines ", e);
		}
		triggerTimeStamp("createNewRoutineStatus", false);
	}

	/**
	 * Inserts one status row and then closes the media it was handed, on success and on failure
	 * alike, so the caller must not reuse it.
	 */
	public void createNewRoutineStatus(DBMedia db, Routine routine, String type, RoutineStatus status) {
 		triggerTimeStamp("createNewRoutineStatus", true);

 		try {
			PreparedStatement stat = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, ROUTINE_SQL_MODULE, "createNewRoutineStatus"));
			
			stat.setLong(1, Long.parseLong(routine.getId()));
			stat.setInt(2, Integer.parseInt(type));
			stat.setInt(3, status.getStatus());

			stat.executeUpdate();
			stat.close();
		}
		catch (Exception e) {
			log.error("Failed to create new status " + type + "." + status.getStatus() + " for routine " + routine, e);
		}
		db.close();
		triggerTimeStamp("createNewRoutineStatus", false);
	}

	/**
	 * Parameter order differs from the insert: status code first, then routine id, then type.
	 */
	protected void updateRoutineStatus(DBMedia db, Routine routine, String type, RoutineStatus status) {
 		triggerTimeStamp("updateRoutineStatus", true);

 		try {
			PreparedStatement stat = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, ROUTINE_SQL_MODULE, "updateRoutineStatus"));
			stat.setInt(1, status.getStatus());
			stat.setLong(2, Long.parseLong(routine.getId()));
			stat.setInt(3, Integer.parseInt(type));
			stat.executeUpdate();
			stat.close();
		}
		catch (Exception e) {
			log.error("Failed to update status " + status.getStatus() + " for routine " + routine, e);
		}
		db.close();
		triggerTimeStamp("updateRoutineStatus", false);
	}

	@Override
	public synchronized void updateRoutineState(Routine routine, int systemState) {
 		triggerTimeStamp("updateRoutineStatus1", true);
 		
 		routine.setSystemState(systemState);
 		
		DBMedia db = getMedia();
		if (db != null) {
			try {
				PreparedStatement stat = createPreparedStatment(db,
					SQLManager.getInstance().getSql(db, ROUTINE_SQL_MODULE, "updateRoutineState"), false);
				stat.setInt(1, systemState);
				stat.setLong(2, Long.parseLong(routine.getId()));
				stat.executeUpdate();
				stat.close();
				db.close();
				
				//delete the routine's atomic from the atomic repository
				routine.getAtomic();
				AtomicDataRepository.getRepository(getDataSessionRuntime(), false).deleteAtomic(routine.getAtomic());
			}
			catch (Exception e) {
				log.error("Failed to update state for routine " + routine, e);
			}
		}
		triggerTimeStamp("updateRoutineStatus1", false);
	}

	@Override
	public void loadRepository() {
		DBMedia db = getMedia();
		if (db != null) {
			//clear unused dummy routines
			clearUnusedDummyRoutine(db);
			
			loadRoutineRepository(db);
			
			//load dummy routines of loaded transactions
			loadDummyRoutineRepository(db);
			
			db.close();
		}
	}

	/**
	 * Loads the current session's routines, filtered by the value 2 and the session id. Columns
	 * read are: 1 id, 2 paradigm, 3 transaction id, 4 atomic id, 5 key, 6 creation time, 7 system
	 * state.
	 */
	protected void loadRoutineRepository(DBMedia db) {
		PreparedStatement stat = null;
		try {
			String sql = SQLManager.getInstance().getSql(db, ROUTINE_SQL_MODULE, "loadRoutineRepositoryForSession");

			stat = createPreparedStatment(db, sql, false);
			stat.setInt(1, 2);
			stat.setString(2, getDataSessionRuntime().getId());

			ResultSet rs = stat.executeQuery();
			if (rs == null) {
				return;
			}
			
			// Atomics come from the repository's already loaded map rather than a query per row; a
			// missing atomic leaves the routine with a null atomic.
			Map atomicsMap = AtomicDataRepository.getRepository(getDataSessionRuntime(), false).getAtomicsFromRepository();

	    	BrainSessionDataRepository rep = BrainDataRepository.getRepository(getDataSessionRuntime(), true, getSessionConfigRep());
	    	BrainConfigurationRepository confRep = BrainConfigurationRepository.getRepository();

			// Iterates until rs.next() returns false.
			for (boolean more = true; (more = rs.next());) {
				AtomicRoutine routine;
				routine = new AtomicRoutine();
				
				//get routine id
				String routineId = String.valueOf(rs.getLong(1));
				routine.setId(routineId);

				//get routine paradigm
				String paradigmId = String.valueOf(rs.getInt(2));
				RoutineParadigm paradigm = confRep.getRoutineParadigmById(paradigmId);
				routine.setRoutineParadigm(paradigm);

				//get parent transaction of routine
				String tranId = String.valueOf(rs.getLong(3));
				Transaction tran = rep.getTransactionHandler().getTransactionById(tranId);
				routine.setParentTransaction(tran);

				//get atomic model
				String atomicId = String.valueOf(rs.getLong(4));
				AtomicModel atomic = (AtomicModel) atomicsMap.get(atomicId);
				if (atomic != null) {
					atomic.addReference();
				}
				routine.setAtomic(atomic);
				
				//get routine's key
				routine.setKey(rs.getString(5));

				//get routine creation time stamp
				routine.setCreatedTimeStamp(rs.getLong(6));

				//get routine system state
				routine.setSystemState(rs.getInt(7));
				
				//if parent transaction is null then routine can't be added as yet
				if (tran == null) {
					// Routines whose transaction is not yet in the session repository are parked
					// in unInitRoutinesList instead of being indexed.
					unInitRoutinesList.add(routine);
				}
				else {
		        	addRoutine(routine);
		        	// The key index is grouped by the transaction paradigm id taken from the
		        	// routine paradigm, and the routine also becomes a vertex of the session
		        	// repository.
		        	addRoutineKey(routine.getRoutineParadigm().getTransactionParadigmId(), routine);
		        	rep.addVertex(routine);
				}
			}
			rs.close();
			stat.close();
		}
		catch (Exception e) {
			log.error("Failed to load routines repository", e);
		}

	}

	/**
	 * Loads the session's dummy routines, whose columns are 1 key, 2 paradigm and 3 transaction
	 * id; they carry no id, atomic or timestamp.
	 */
	protected void loadDummyRoutineRepository(DBMedia db) {
		PreparedStatement stat = null;
		try {
			String sql = SQLManager.getInstance().getSql(db, ROUTINE_SQL_MODULE, "loadDummyRoutineRepositoryForSession");
			
			stat = createPreparedStatment(db, sql, false);
			stat.setInt(1, 2);
			stat.setString(2, getDataSessionRuntime().getId());
			
			ResultSet rs = stat.executeQuery();
			if (rs == null) {
				return;
			}

			ArrayList deleteList = new ArrayList();

	    	BrainSessionDataRepository rep = BrainDataRepository.getRepository(getDataSessionRuntime(), true, getSessionConfigRep());
	    	BrainConfigurationRepository confRep = BrainConfigurationRepository.getRepository();

			for (boolean more = true; (more = rs.next());) {
				DummyRoutine dummy;
				dummy = new DummyRoutine();
				
				//get routine key
				String key = rs.getString(1);

				//get routine paradigm
				String paradigmId = String.valueOf(rs.getInt(2));
				RoutineParadigm paradigm = confRep.getRoutineParadigmById(paradigmId);
				dummy.setRoutineParadigm(paradigm);

				//get parent transaction of routine (dummy routine include the transaction id itself)
				String transactionId = String.valueOf(rs.getLong(3));
				Transaction tran = rep.getTransactionHandler().getTransactionById(transactionId);

				//if transaction not loaded
				//so this routine dummy object is not useful and is deleted
				if (tran == null) {
					// A dummy whose transaction is not loaded is removed from the database through
					// deleteDummyRoutine while the result set is still being read.
					deleteDummyRoutine(paradigmId, transactionId, key);
				}
				else {
					dummy.setParentTransaction(tran);
					dummy.setKey(key);
					
		        	// Dummies are indexed under their transaction's paradigm id, not the routine
		        	// paradigm's.
		        	addRoutineKey(tran.getTransactionParadigmID(), dummy);
		        	rep.addVertex(dummy);
				}
			}
			rs.close();
			stat.close();
		}
		catch (Exception e) {
			log.error("Failed to load dummy routines ", e);
		}
	}
	
	/**
	 * Works on the caller's media and does not close it.
	 */
	public void clearUnusedDummyRoutine(DBMedia db) {
		triggerTimeStamp("clearUnusedDummyRoutine", true);
		
		// Session id "0" runs the unparameterized statement; any other session restricts the
		// clean-up to its own id.
		if (getDataSessionRuntime().getId().equals("0")) {
			db.executeUpdate(SQLManager.getInstance().getSql(db, ROUTINE_SQL_MODULE, "clearUnusedDummyRoutine"));
		}
		else {
			try {
				PreparedStatement stat = createPreparedStatment(db,
					SQLManager.getInstance().getSql(db, ROUTINE_SQL_MODULE, "clearUnusedDummyRoutineForSession"), false);
				stat.setString(1, getDataSessionRuntime().getId());
				stat.executeUpdate();
				stat.close();
			}
			catch (Exception e)	{
				log.error(e);
			}
		}
			
		triggerTimeStamp("clearUnusedDummyRoutine", false);
	}

	@Override
	public Routine getRoutineFromRepositoryById(Transaction tran, String routineId) {
		triggerTimeStamp("getRoutineFromRepositoryById", true);

		DBMedia db = getMedia();
		Routine routine = null;
		if (db != null) {
    		PreparedStatement stat = null;
	    	try {
    			stat = createPreparedStatment(db,
	        			SQLManager.getInstance().getSql(db, ROUTINE_SQL_MODULE, "getRoutineById"), false);
    			stat.setLong(1, Long.parseLong(routineId));
				ResultSet rs = stat.executeQuery();
    			routine = getRoutineFromRepositoryById(tran, rs);
				stat.close();

    			if (routine == null) {
	    			stat = createPreparedStatment(db,
		        			SQLManager.getInstance().getSql(db, ROUTINE_SQL_MODULE, "getHistoryRoutineById"), false);
	    			stat.setLong(1, Long.parseLong(routineId));
					rs = stat.executeQuery();
	    			routine = getRoutineFromRepositoryById(tran, rs);
					stat.close();
    			}
			}
			catch (Exception e) {
				log.error("Failed to getRoutineFromRepositoryById tran " + tran + " , routine " + routineId, e);
			}
			db.close();
		}

		triggerTimeStamp("getRoutineFromRepositoryById", false);

		return routine;
	}

	/**
	 * returns null if tran == null
	 * */
	@Override
	public Routine getRoutineFromRepositoryByParadigmId(Transaction tran, String routineParadigmId) {
		triggerTimeStamp("getRoutineFromRepositoryByParadigmId", true);
		
		if (tran == null) {
			return null;
		}

		DBMedia db = getMedia();
		Routine routine = null;
		if (db != null) {
    		PreparedStatement stat = null;
	    	try {
    			// The paradigm id is parsed as an int but bound with setLong, and the routine is
    			// looked up within the given transaction's id.
    			stat = createPreparedStatment(db,
	        			SQLManager.getInstance().getSql(db, ROUTINE_SQL_MODULE, "getRoutineByParadigmId"), false);
    			stat.setLong(1, Integer.parseInt(routineParadigmId));
    			stat.setLong(2, Long.parseLong(tran.getId()));
				ResultSet rs = stat.executeQuery();
    			routine = getRoutineFromRepositoryById(tran, rs);
    			
    			// Falls back to the history statement with the same two parameters.
    			if (routine == null) {
	    			stat = createPreparedStatment(db,
		        			SQLManager.getInstance().getSql(db, ROUTINE_SQL_MODULE, "getHistoryRoutineByParadigmId"), false);
	    			stat.setLong(1, Integer.parseInt(routineParadigmId));
	    			stat.setLong(2, Long.parseLong(tran.getId()));
					rs = stat.executeQuery();
	    			routine = getRoutineFromRepositoryById(tran, rs);
    			}
			}
			catch (Exception e) {
				log.error("Failed to getRoutineFromRepositoryByParadigmId tran " + tran + " , routine pardigm " + routineParadigmId, e);
			}
			db.close();
		}

		triggerTimeStamp("getRoutineFromRepositoryByParadigmId", false);

		return routine;
	}

	/**
	 * Builds a routine from the first row only and closes rs, but not its statement, which stays
	 * with the caller. A given transaction is used as is; otherwise it is looked up by column 3,
	 * and if that fails the result is null. Column 5, the key, is not read here.
	 */
	public Routine getRoutineFromRepositoryById(Transaction tran, ResultSet rs) throws Exception {
		triggerTimeStamp("getRoutineFromRepositoryById", true);
		
		AtomicRoutine routine = null;
		
		if (rs == null) {
			return null;
		}
		
		String atomicId = null;

    	BrainSessionDataRepository rep = BrainDataRepository.getRepository(getDataSessionRuntime(), true, getSessionConfigRep());
    	BrainConfigurationRepository confRep = BrainConfigurationRepository.getRepository();

		if (rs.next()) {
			routine = new AtomicRoutine();
			
			//get routine id
			routine.setId(String.valueOf(rs.getLong(1)));

			//get routine paradigm
			String paradigmId = String.valueOf(rs.getInt(2));
			RoutineParadigm paradigm = confRep.getRoutineParadigmById(paradigmId);
			routine.setRoutineParadigm(paradigm);

			//get parent transaction of routine
			String tranId = String.valueOf(rs.getLong(3));
			if (tran == null) {
				// Example: a row naming transaction 900 with tran passed as null returns null when
				// the repository cannot find 900.
				tran = rep.getTransactionHandler().getTransactionFromRepositoryById(tranId);
				if (tran == null) {
					rs.close();
					return null;
				}
			}
			routine.setParentTransaction(tran);

			//get atomic id
			atomicId = String.valueOf(rs.getLong(4));
			
			//get routine creation time stamp
			routine.setCreatedTimeStamp(rs.getLong(6));
		}
		rs.close();

		// The atomic is fetched only after rs is closed, through getAtomicsByIds on the shared
		// atomic repository, and its reference count is raised.
		if (routine != null && atomicId != null) {
			//get atomic model
			String[] ids = new String[] { atomicId };
			Map atomicsMap = AtomicDataRepository.getRepository(getDataSessionRuntime(), true).getAtomicsByIds(ids);
			
			AtomicModel atomic = (AtomicModel) atomicsMap.get(atomicId);
			if (atomic != null) {
				atomic.addReference();
			}
			routine.setAtomic(atomic);
		}

		triggerTimeStamp("getRoutineFromRepositoryById", false);
		return routine;
	}

	@Override
	public DummyRoutine getDummyRoutineFromRepositoryById(Transaction tran, String tranId, String routineParadigmId) {
		triggerTimeStamp("getDummyRoutineFromRepositoryById", true);

		DBMedia db = getMedia();
		DummyRoutine dummy = null;
		if (db != null) {
    		PreparedStatement stat = null;
	    	try {
	    		StringBuffer buf = new StringBuffer();
	    		buf.append(SQLManager.getInstance().getSql(db, ROUTINE_SQL_MODULE, "getDummyRoutineById"));
    			stat = createPreparedStatment(db, buf.toString(), false);
    			stat.setLong(1, Long.parseLong(tranId));
    			stat.setLong(2, Long.parseLong(routineParadigmId));
		    	
    			ResultSet rs = stat.executeQuery();
    			if (rs == null) {
    				return null;
    			}
    			
    			String atomicId = null;
	
		    	BrainSessionDataRepository rep = BrainDataRepository.getRepository(getDataSessionRuntime(), true, getSessionConfigRep());
		    	BrainConfigurationRepository confRep = BrainConfigurationRepository.getRepository();
	
    			if (rs.next()) {
    				dummy = new DummyRoutine();
    				
    				//get routine key
    				String key = rs.getString(1);
	
    				//get routine paradigm
    				RoutineParadigm paradigm = confRep.getRoutineParadigmById(routineParadigmId);
    				dummy.setRoutineParadigm(paradigm);
	
    				// If no transaction was passed it is resolved from tranId. If that fails,
    				// result set, statement and media are all closed before returning null.
    				if (tran == null) {
    					tran = rep.getTransactionHandler().getTransactionFromRepositoryById(tranId);
	    				if (tran == null) {
	    					rs.close();
	    					stat.close();
	    					db.close();
		    				return null;
	    				}
    				}
					dummy.setParentTransaction(tran);
    				dummy.setKey(key);
    			}
    			rs.close();
	    	}
	    	catch (Exception e) {
	    		// Exceptions are printed rather than logged, and the dummy is returned as far as
	    		// it was built before the failure.
	    		e.printStackTrace();
			}
			
			db.close();
		}
		
 		triggerTimeStamp("getDummyRoutineFromRepositoryById", false);

		return dummy;

	}
}
