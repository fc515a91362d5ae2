/*
 * Persists logic edges through a DBMedia connection, using SQL text looked up by name under the
 * "edge" module, and registers each created or loaded edge in the in-memory handler through
 * setEdge. New edge ids come from the database (generated keys or a follow-up last-id query), or,
 * when isLocalId() is true, from static counters seeded from the maximum stored id of the online
 * and regular data accounts. With no media available, create calls fall back to a per-instance
 * counter so callers still receive an id. Loading reads the current session's
 * transaction-to-routine and routine-to-routine edges and resolves their endpoints through the
 * session data repository, falling back to dummy routines. It then deletes rows whose endpoints
 * still cannot be resolved. Most methods open a media, run their statements, close it, and catch
 * and log failures instead of throwing.
 */
package zalmerio.logic.brain.repository.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.BrainDataRepository;
import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.brain.repository.Edgehandler;
import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.edge.InnerEdgeParadigm;
import zalmerio.logic.edge.InnerLogicEdge;
import zalmerio.logic.edge.LogicEdge;
import zalmerio.logic.edge.LogicEdgeStatus;
import zalmerio.logic.edge.NodeLogicEdge;
import zalmerio.logic.edge.RoutineEdgeParadigm;
import zalmerio.logic.edge.RoutineLogicEdge;
import zalmerio.logic.edge.StartLogicEdge;
import zalmerio.logic.edge.TranToRoutineEdgeParadigm;
import zalmerio.logic.edge.TranToRoutineLogicEdge;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.util.LogicMediaManager;

/**
 * Database-backed edge handler: every write also updates the edge object itself, so in-memory
 * state changes even when no media is available or the SQL fails.
 */
public class EdgeDBHandler extends Edgehandler {
	
	/**
	 * Module name passed to SQLManager for every statement lookup in this class.
	 */
	protected static final String EDGE_SQL_MODULE = "edge";
	
	/**
	 * Per-instance sequence used only for fake ids when getMedia() returns null, so two handlers
	 * can both hand out "1".
	 */
	private long edgeCounter = 0l;	
	
	//Used as id for edge for db
	private static long generalEdgeCounter = 0l;
	/**
	 * Separate id sequence for online sessions, seeded from the online data account rather than
	 * the regular one.
	 */
	private static long generalOnlineEdgeCounter = 0l;

	public EdgeDBHandler(DataSessionRuntime _dataSessionRuntime) {
		super(_dataSessionRuntime);
	}

	public EdgeDBHandler(DataSessionRuntime _dataSessionRuntime,
			BrainSessionConfigurationRepository sessionConfigRep) {
		super(_dataSessionRuntime, sessionConfigRep);
	}
	
	/**
	 * Zeroing both counters makes the next updateEdgeId call reread the maximum ids from both
	 * databases.
	 */
	public static synchronized void resetCounters() {
		generalEdgeCounter = 0l;
		generalOnlineEdgeCounter = 0l;
	}
	
	public static synchronized void updateEdgeId() {
		// Seeding happens only while both counters are non-positive; once either is above zero,
		// ids advance in memory only. Example: online max 0 and regular max 40 leave
		// generalEdgeCounter at 40, and later calls skip the queries.
		if ((generalEdgeCounter <= 0) && (generalOnlineEdgeCounter <= 0)) {
			// The online account is read first; each media is closed right after its max id is
			// read.
			DBMedia db = LogicMediaManager.getInstance().createNewDBMedia(
					BrainConfigurationRepository.getRepository().getDbOnlioneDataAccount());
			if (db != null) {
				generalOnlineEdgeCounter = getMaxId(db, EDGE_SQL_MODULE);
				db.close();
			}
			db = LogicMediaManager.getInstance().createNewDBMedia(
					BrainConfigurationRepository.getRepository().getDbDataAccount());
			if (db != null) {
				generalEdgeCounter = getMaxId(db, EDGE_SQL_MODULE);
				db.close();
			}
		}
	}
	
	/**
	 * Shared by all instances and synchronized on the class, so ids are unique within this JVM per
	 * sequence. Example: with generalEdgeCounter at 40, a non-online call stores and returns 41.
	 */
	protected static synchronized long createGeneralEdgeId(boolean isOnlineSession) {
		updateEdgeId();
		if (isOnlineSession) {
			generalOnlineEdgeCounter = generalOnlineEdgeCounter + 1;
			return generalOnlineEdgeCounter;
		}
		generalEdgeCounter = generalEdgeCounter + 1;
		return generalEdgeCounter;
	}
	
	/**
	 * Returns the incremented counter as a string, e.g. "1", then "2", for edges created without a
	 * database.
	 */
	private synchronized String createEdgeId() {
		edgeCounter = edgeCounter + 1;
		return String.valueOf(edgeCounter);
	}

	@Override
	public synchronized void updateEdgeStatus(InnerLogicEdge edge, String type, LogicEdgeStatus status, boolean createNew) {
		triggerTimeStamp("updateEdgeStatus", true);
		edge.setStatusForType(type, status);
		
		DBMedia db = getMedia();
		if (db != null) {
			if (createNew) {
				createNewEdgeStatus(db, edge, type, status);
			}
			else {
				updateEdgeStatus(db, edge, type, status);
			}
		}
		triggerTimeStamp("updateEdgeStatus", false);
	}
	
	/**
	 * Binds edge id, numeric type and status code in that order; type must parse as an int. Closes
	 * the media it is given, so the caller must not reuse it afterwards.
	 */
	public void createNewEdgeStatus(DBMedia db, InnerLogicEdge edge, String type, LogicEdgeStatus status) {
		triggerTimeStamp("createNewEdgeStatus", true);
		try {
			PreparedStatement stat = createPreparedStatment(db, SQLManager.getInstance().getSql(db, 
					EDGE_SQL_MODULE, "createNewEdgeStatus"), false);
			stat.setLong(1, Long.parseLong(edge.getId()));
			stat.setInt(2, Integer.parseInt(type));
			stat.setInt(3, status.getStatus());
			stat.executeUpdate();
			stat.close();
		}
		catch (Exception e) {
			log.error("Failed to create new status " + status.getStatus() + " for edge " + edge, e);
		}
		db.close();
		triggerTimeStamp("createNewEdgeStatus", false);
	}
	
	/**
	 * Same values as the insert but in a different order: status first, then edge id and type,
	 * matching the "updateEdgeStatus" statement.
	 */
	protected void updateEdgeStatus(DBMedia db, InnerLogicEdge edge, String type, LogicEdgeStatus status) {
		triggerTimeStamp("updateEdgeStatus", true);
		try {
			PreparedStatement stat = createPreparedStatment(db, SQLManager.getInstance().getSql(db, 
					EDGE_SQL_MODULE, "updateEdgeStatus"), false);
			stat.setInt(1, status.getStatus());
			stat.setLong(2, Long.parseLong(edge.getId()));
			stat.setInt(3, Integer.parseInt(type));
			stat.executeUpdate();
			stat.close();
		}
		catch (Exception e) {
			log.error("Failed to update status " + status.getStatus() + " for edge " + edge, e);
		}
		db.close();
		triggerTimeStamp("updateEdgeStatus", false);
	}
	
	@Override
	public void addEdgeCount(LogicEdge edge) {
		triggerTimeStamp("addEdgeCount", true);
		// The count is raised in memory first and the new total is written, e.g. a count of 3
		// becomes 4 and 4 is stored for the edge id.
		edge.setEdgeCount(edge.getEdgeCount() + 1);
		DBMedia db = getMedia();
		if (db != null) {
			try {
				PreparedStatement stat = createPreparedStatment(db, SQLManager.getInstance().getSql(db, 
						EDGE_SQL_MODULE, "addEdgeCount"), false);
				stat.setInt(1, edge.getEdgeCount());
				stat.setLong(2, Long.parseLong(edge.getId()));
				stat.executeUpdate();
				stat.close();
			}
			catch (Exception e) {
				log.error("Failed to update edge count for edge " + edge, e);
			}
			db.close();
		}
		triggerTimeStamp("addEdgeCount", false);
	}

	@Override
	public synchronized void createNewEdge(InnerLogicEdge edge) {
		triggerTimeStamp("createNewEdge(InnerLogicEdge)", true);
		DBMedia db = getMedia();
		if (db != null) {
			try {
				createNewEdge(db, edge);
			}
			catch (Exception autoCommitExc) {
				log.error("failed to run suto commit false", autoCommitExc);
			}
			db.close();
		}
		else {
			//Create fake id so will have same logic as if working from db
			edge.setId(createEdgeId());
		}
		setEdge(edge);
		triggerTimeStamp("createNewEdge(InnerLogicEdge)", false);
	}

	@Override
	public synchronized void createNewEdge(StartLogicEdge edge) {
		triggerTimeStamp("createNewEdge(StartLogicEdge)", true);
		DBMedia db = getMedia();
		if (db != null) {
			createNewEdge(db, edge);
			db.close();
		}
		else {
			//Create fake id so will have same logic as if working from db
			edge.setId(createEdgeId());
		}
		setEdge(edge);
		triggerTimeStamp("createNewEdge(StartLogicEdge)", false);
	}
	
	/**
	 * Defaults updateId to true so the stored id is read back onto the edge.
	 */
	public void createNewEdge(DBMedia db, InnerLogicEdge edge) {
		createNewEdge(db, edge, true);
	}
	
	/**
	 * Absent endpoints or transaction are passed as null ids, which the insert binds as SQL NULL.
	 */
	public void createNewEdge(DBMedia db, InnerLogicEdge edge, boolean updateId) {
		NodeRuntimeInstance source = edge.getSourceNode();
		NodeRuntimeInstance target = edge.getTargetNode();
		Transaction tran = edge.getTransaction();
		String id = createNewEdge(db, edge.getParadigmId(), edge.getType(), 
				tran == null ? null : tran.getId(), source == null ? null : source.getId(), 
						target == null ? null : target.getId(), edge.getEdgeCount(), updateId);
		edge.setId(id);
	}
	
	public void createNewEdge(DBMedia db, StartLogicEdge edge) {
		createNewEdge(db, edge, true);
	}
	
	/**
	 * A start edge has no separate transaction, so the source transaction's id fills both the
	 * transaction and source columns; any failure is logged and the edge id is left unchanged.
	 */
	public void createNewEdge(DBMedia db, StartLogicEdge edge, boolean updateId) {
		Transaction source = edge.getSourceTransaction();
		NodeRuntimeInstance target = edge.getTargetNode();
		try {
			String id = createNewEdge(db, edge.getParadigmId(), edge.getType(), 
					source.getId(), source.getId(), target.getId(), edge.getEdgeCount(), updateId);
			edge.setId(id);
		}
		catch (Exception e) {
			log.error("Failed to create new edge " + edge.getId(), e);
		}
	}
	
	/**
	 * Core insert that returns the new edge id as a string, or null on failure or when updateId is
	 * false outside local-id mode. Parameters bind in order: optional local id, paradigm, type,
	 * transaction, source, target, a fixed 2, edge count. Example: in local-id mode with the
	 * counter at 40, 41 is bound first, the count lands at index 9, and "41" is returned;
	 * otherwise every index shifts down by one.
	 */
	private String createNewEdge(DBMedia db, String paradigmId, String type, 
			String tranId, String sourceId, String targetId, int edgeCount, boolean updateId) {
		triggerTimeStamp("createNewEdge1", true);
		try {
			// Local-id mode needs the statement variant that accepts an explicit id column; this
			// is the only call in the class that passes true to createPreparedStatment.
			PreparedStatement stat = createPreparedStatment(db, SQLManager.getInstance().getSql(db, 
					EDGE_SQL_MODULE, (isLocalId() ? "createNewEdgeWithId" : 
							"createNewEdge")), true);
			// A null statement skips all binding and falls through to return null.
			if (stat != null) {
				int i = 1;
				long id = -1;
				if (isLocalId()) {
					// The id is drawn from the online or regular sequence according to the session
					// this handler serves.
					id = createGeneralEdgeId(isOnlineSession);
				}
				if (isLocalId()) {
					stat.setLong(i++, id);
				}
				stat.setInt(i++, Integer.parseInt(paradigmId));
				stat.setString(i++, type);
				if (tranId != null) {
					stat.setLong(i++, Long.parseLong(tranId));
				}
				else {
					stat.setNull(i++, java.sql.Types.BIGINT);
				}
				if (sourceId != null) {
					stat.setLong(i++, Long.parseLong(sourceId));
				}
				else {
					stat.setNull(i++, java.sql.Types.BIGINT);
				}
				if (targetId != null) {
					stat.setLong(i++, Long.parseLong(targetId));
				}
				else {
					stat.setNull(i++, java.sql.Types.BIGINT);
				}
				// The fixed value 2 is bound here; the same value 2 is bound as the first
				// parameter of both session load queries.
				stat.setInt(i++, 2);
				stat.setInt(i++, edgeCount);
				String result = null;
				if (!isLocalId()) {
					// When the driver supports generated keys, the new id is read from the
					// statement itself after a successful insert.
					if (updateId && db.isSupportGeneratedKeys()) {
						int rowCount = stat.executeUpdate();
						if (rowCount > 0) {
							result = getLastId(stat);
						}
						stat.close();
					}
					else {
						if (updateId) {
							// Otherwise the insert and the separate last-id query run under
							// edgeLock, so another insert guarded by the same lock cannot run
							// between them and cause the wrong id to be read.
							synchronized (edgeLock) {
								int rowCount = stat.executeUpdate();
								stat.close();
								if (rowCount > 0) {
									result = getLastId0(db, EDGE_SQL_MODULE, "getLastEdgeId");
								}
							}
						}
						else {
							// With updateId false the row is inserted but no id is read, so null
							// is returned.
							stat.executeUpdate();
							stat.close();
						}
					}
				}
				else {
					// In local-id mode the id is already known, so it is returned without querying
					// the database.
					stat.executeUpdate();
					stat.close();
					result = String.valueOf(id);
				}
				triggerTimeStamp("createNewEdge1", false);
				return result;
			}
		}
		catch (Exception e) {
			log.error("Failed to create new edge " + paradigmId, e);
		}
		return null;
	}
	
	@Override
	protected void updateEdge(String id, String sourceId, String targetId) {
		triggerTimeStamp("updateEdge", true);
		DBMedia db = getMedia();
		if (db != null) {
			try {
				PreparedStatement stat = createPreparedStatment(db, SQLManager.getInstance().getSql(db, 
						EDGE_SQL_MODULE, "updateEdge"), false);
				if (sourceId != null) {
					stat.setLong(1, Long.parseLong(sourceId));
				}
				else {
					stat.setNull(1, java.sql.Types.BIGINT);
				}
				if (targetId != null) {
					stat.setLong(2, Long.parseLong(targetId));
				}
				else {
					stat.setNull(2, java.sql.Types.BIGINT);
				}
				stat.setLong(3, Long.parseLong(id));
				stat.executeUpdate();
				stat.close();
				db.close();
			}
			catch (Exception e) {
				log.error("Failed to update edge " + id, e);
			}
		}
		triggerTimeStamp("updateEdge", false);
	}
	
	@Override
	protected void deleteEdge(String id) {
		triggerTimeStamp("deleteEdge", true);
		DBMedia db = getMedia();
		if (db != null) {
			try {
				PreparedStatement stat = createPreparedStatment(db, SQLManager.getInstance().getSql(db, 
						EDGE_SQL_MODULE, "deleteEdge"), false);
				stat.setInt(1, 1);
				stat.setLong(2, Long.parseLong(id));
				stat.executeUpdate();
				stat.close();
				db.close();
			}
			catch (Exception e) {
				log.error("Failed to delete edge " + id, e);
			}
		}
		triggerTimeStamp("deleteEdge", false);
	}
	
	@Override
	public void loadRepository() {
		triggerTimeStamp("loadRepositoryEdgeHandler**", true);
		DBMedia db = getMedia();
		if (db != null) {
			BrainSessionDataRepository rep = BrainDataRepository.getRepository(getDataSessionRuntime(), true, getSessionConfigRep());
			// Dummy routines are looked up by keys of the form transaction id, underscore, routine
			// paradigm id.
			Map dummiesMap = rep.getRoutineHandler().getDummisByTranRoutineKeys();
			loadTransactionToRoutineRepository(db, dummiesMap);
			loadRoutineToRoutineRepository(db, dummiesMap);
			db.close();	
		}
		triggerTimeStamp("loadRepositoryEdgeHandler**", false);
	}
	
	/**
	 * Reads rows for this session's id (parameter 2), using column 1 as edge id, 2 as paradigm, 5
	 * as source transaction, 6 as target routine and 8 as edge count.
	 */
	protected void loadTransactionToRoutineRepository(DBMedia db, Map dummiesMap) {
		try {
			String sql = SQLManager.getInstance().getSql(db, EDGE_SQL_MODULE, 
					"loadTransactionToRoutineRepositoryForSession");
			PreparedStatement stat = createPreparedStatment(
					db, sql, false);
			stat.setInt(1, 2);
			stat.setString(2, getDataSessionRuntime().getId());
			ResultSet rs = stat.executeQuery();
			if (rs == null) {
				return;
			}
			// Ids of rows that cannot be resolved are collected here and deleted only after the
			// result set is closed, so no delete runs on the connection while the result set is
			// still open.
			ArrayList deletedList = new ArrayList();
			TranToRoutineLogicEdge edge = null;
			BrainSessionDataRepository rep = BrainDataRepository.getRepository(getDataSessionRuntime(), true, getSessionConfigRep());
			BrainConfigurationRepository confRep = BrainConfigurationRepository.getRepository();
			Transaction source = null;
			Routine target = null;
			boolean more = true;
			String edgeId = null;
			TranToRoutineEdgeParadigm paradigm = null;
			while (more = rs.next()) {
				edge = new TranToRoutineLogicEdge();
				edgeId = String.valueOf(rs.getLong(1));
				edge.setId(edgeId);
				edge.setParadigmId(String.valueOf(rs.getInt(2)));
				source = rep.getTransactionHandler().getTransactionById(String.valueOf(rs.getLong(5)));
				// An edge whose source transaction no longer exists is dropped and queued for
				// deletion.
				if (source == null) {
					deletedList.add(edgeId);
					continue;
				}
				target = rep.getRoutineHandler().getRoutine(String.valueOf(rs.getLong(6)));
				if (target == null) {
					// A missing target routine is replaced by the dummy for the target paradigm of
					// this start paradigm. Example: transaction 12 with target paradigm 3 uses key
					// "12_3"; if no dummy exists, the edge is deleted.
					paradigm = (TranToRoutineEdgeParadigm)confRep.getStartEdgeParadigm(
							edge.getParadigmId());
					target = (Routine)dummiesMap.get(source.getId() + "_" + 
							paradigm.getTargetRoutineParadigm().getId());
					if (target == null) {
						deletedList.add(edgeId);
						continue;
					}
				}
				edge.setSourceTransaction(source);
				edge.setTargetNode(target);
				edge.setEdgeCount(rs.getInt(8));
				// Each resolved edge is registered both with the session repository and with this
				// handler.
				rep.addEdge(edge);
				setEdge(edge);
			}
			rs.close();
			for (int i = 0; i < deletedList.size(); i++) {
				clearEdgeFromDB(db, (String)deletedList.get(i));
			}
		}
		catch (Exception e) {
			log.error("Failed to load transaction to routine edges", e);
		}
	}
	
	/**
	 * Same pattern as the transaction-to-routine load, except column 4 gives the owning
	 * transaction and 5 and 6 give source and target routines; resolved edges are also collected
	 * by id for status loading.
	 */
	protected void loadRoutineToRoutineRepository(DBMedia db, Map dummiesMap) {
		HashMap edges = new HashMap();
		try {
			String sql = SQLManager.getInstance().getSql(db, EDGE_SQL_MODULE, 
					"loadRoutineToRoutineRepositoryForSession");
			PreparedStatement stat = createPreparedStatment(
					db, sql, false);
			stat.setInt(1, 2);
			stat.setString(2, getDataSessionRuntime().getId());
			ResultSet rs = stat.executeQuery();
			if (rs == null) {
				return;
			}
			ArrayList deletedList = new ArrayList();
			RoutineLogicEdge edge = null;
			BrainSessionDataRepository rep = BrainDataRepository.getRepository(getDataSessionRuntime(), true, getSessionConfigRep());
			BrainConfigurationRepository confRep = BrainConfigurationRepository.getRepository();
			Transaction tran = null;
			Routine source = null;
			Routine target = null;
			boolean more = true;
			String edgeId = null;
			RoutineEdgeParadigm paradigm = null;
			while (more = rs.next()) {
				edge = new RoutineLogicEdge();
				edgeId = String.valueOf(rs.getLong(1));
				edge.setId(edgeId);
				edge.setParadigmId(String.valueOf(rs.getInt(2)));
				tran = rep.getTransactionHandler().getTransactionById(String.valueOf(rs.getLong(4)));
				if (tran == null) {
					deletedList.add(edgeId);
					continue;
				}
				edge.setTransaction(tran);
				source = rep.getRoutineHandler().getRoutine(String.valueOf(rs.getLong(5)));
				target = rep.getRoutineHandler().getRoutine(String.valueOf(rs.getLong(6)));
				// Source and target are replaced by dummies independently, each keyed by
				// transaction id plus the matching side's paradigm id from getEdgeParadigm; either
				// unresolved side queues the edge for deletion.
				if (source == null) {
					paradigm = (RoutineEdgeParadigm)confRep.getEdgeParadigm(
							edge.getParadigmId());
					source = (Routine)dummiesMap.get(tran.getId() 
							+ "_" + paradigm.getSourceParadigm().getId());
					if (source == null) {
						deletedList.add(edgeId);
						continue;
					}
				}
				if (target == null) {
					paradigm = (RoutineEdgeParadigm)confRep.getEdgeParadigm(
							edge.getParadigmId());
					target = (Routine)dummiesMap.get(tran.getId() 
							+ "_" + paradigm.getTargetParadigm().getId());
					if (target == null) {
						deletedList.add(edgeId);
						continue;
					}
				}
				edge.setSourceRoutine(source);
				edge.setTargetRoutine(target);
				edge.setEdgeCount(rs.getInt(8));
				rep.addEdge(edge);
				setEdge(edge);
				edges.put(edge.getId(), edge);
			}
			rs.close();
			for (int i = 0; i < deletedList.size(); i++) {
				clearEdgeFromDB(db, (String)deletedList.get(i));
			}
		}
		catch (Exception e) {
			log.error("Failed to load routine to routine edges", e);
		}
		// Runs even after a load failure, applying statuses only to edges collected before it.
		loadStatusValues(db, edges, false);
	}
	
	/**
	 * Prepares directly on the connection, reads every status row, and applies column 3 as the
	 * status for the type in column 2 to the edge whose id is in column 1; rows for ids absent
	 * from the map are ignored.
	 */
	protected void loadStatusValues(DBMedia db, HashMap edges, boolean isHistory) {
		try {
			PreparedStatement stmt = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, EDGE_SQL_MODULE, 
					isHistory ? "loadStatusValues" : 
						"loadStatusValues"));
			ResultSet rs = stmt.executeQuery();
			if (rs == null) {
				return;
			}
			String edgeId = null;
			String type = null;
			int status;
			NodeLogicEdge edge = null;
			while (rs.next()) {
				edgeId = String.valueOf(rs.getLong(1));
				edge = (NodeLogicEdge)edges.get(edgeId);
				// Only inner edges carry per-type statuses; the int type is turned into the same
				// string form used when statuses are written.
				if ((edge != null) && (edge instanceof InnerLogicEdge)) {
					type = String.valueOf(rs.getInt(2));
					status = rs.getInt(3);
					((InnerLogicEdge)edge).setStatusForType(type, new LogicEdgeStatus(status));
				}
			}
			rs.close();
			stmt.close();
		}
		catch (Exception e) {
			log.error("Failed to load status values", e);
		}
	}
	
	/**
	 * Runs "clearEdgeFromDB" and then "clearEdgeFromDB.1" for the edge id; if the first throws,
	 * the second is skipped. The media is not closed here because the load methods keep using it.
	 */
	protected void clearEdgeFromDB(DBMedia db, String edgeId) {
		triggerTimeStamp("clearEdgeFromDB", true);
		try {
			PreparedStatement stat = createPreparedStatment(db, 
					SQLManager.getInstance().getSql(db, EDGE_SQL_MODULE, 
							"clearEdgeFromDB"), false);
			stat.setLong(1, Long.parseLong(edgeId));
			int result = stat.executeUpdate();
			stat.close();
			stat = createPreparedStatment(db, 
					SQLManager.getInstance().getSql(db, EDGE_SQL_MODULE, 
							"clearEdgeFromDB.1"), false);
			stat.setLong(1, Long.parseLong(edgeId));
			result = stat.executeUpdate();
			stat.close();
		}
		catch (Exception e) {
			log.error("Failed to clear edges from db", e);
		}
		triggerTimeStamp("clearEdgeFromDB", false);
	}
	
	@Override
	public RoutineLogicEdge getRoutineToRoutineEdgeFromRepositoryById(Transaction tran, String edgeId) {
		triggerTimeStamp("getRoutineToRoutineEdgeFromRepositoryById", true);
		DBMedia db = getMedia();
		RoutineLogicEdge edge = null;
		if (db != null) {
			try {
				PreparedStatement stat = createPreparedStatment(db, SQLManager.getInstance().getSql(db, 
						EDGE_SQL_MODULE, "getEdgeRuntimeById"), false);
				stat.setLong(1, Long.parseLong(edgeId));
				ResultSet rs = stat.executeQuery();
				edge = getRoutineToRoutineEdgeFromRepositoryById(tran, rs);
				if (edge == null) {
					stat = createPreparedStatment(db, SQLManager.getInstance().getSql(db, 
							EDGE_SQL_MODULE, "getHistoryEdgeRuntimeById"), false);
					stat.setLong(1, Long.parseLong(edgeId));
					rs = stat.executeQuery();
					edge = getRoutineToRoutineEdgeFromRepositoryById(tran, rs);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			db.close();
		}
		triggerTimeStamp("getRoutineToRoutineEdgeFromRepositoryById", false);
		return edge;
	}
	
	/**
	 * Reads only the first row. A null tran is resolved from column 4 through the repository, and
	 * the method returns null if that fails. Missing routines are replaced by dummy routines from
	 * the repository instead of being deleted.
	 */
	protected RoutineLogicEdge getRoutineToRoutineEdgeFromRepositoryById(Transaction tran, ResultSet rs) throws Exception {
		if (rs == null) {
			return null;
		}
		BrainConfigurationRepository confRep = BrainConfigurationRepository.getRepository();
		BrainSessionDataRepository rep = BrainDataRepository.getRepository(getDataSessionRuntime(), true, getSessionConfigRep());
		String tranId = null;
		RoutineLogicEdge edge = null;
		if (rs.next()) {
			edge = new RoutineLogicEdge();
			edge.setId(String.valueOf(rs.getLong(1)));
			edge.setParadigmId(String.valueOf(rs.getInt(2)));
			Routine source = null;
			Routine target = null;
			tranId = String.valueOf(rs.getLong(4));
			if (tran == null) {
				tran = rep.getTransactionHandler().getTransactionFromRepositoryById(tranId);
				if (tran == null) {
					rs.close();
					return null;
				}
			}
			edge.setTransaction(tran);
			source = rep.getRoutineHandler().getRoutineFromRepositoryById(tran, String.valueOf(rs.getLong(5)));
			target = rep.getRoutineHandler().getRoutineFromRepositoryById(tran, String.valueOf(rs.getLong(6)));
			InnerEdgeParadigm paradigm = null;
			if (source == null) {
				paradigm = confRep.getEdgeParadigm(
						edge.getParadigmId());
				source = rep.getRoutineHandler().getDummyRoutineFromRepositoryById(tran, 
						tran.getId(), paradigm.getSourceParadigm().getId());
			}
			if (target == null) {
				// The paradigm is fetched at most once and reused when both source and target need
				// dummies.
				if (paradigm == null) {
					paradigm = confRep.getEdgeParadigm(
							edge.getParadigmId());
				}
				target = rep.getRoutineHandler().getDummyRoutineFromRepositoryById(tran, 
						tran.getId(), paradigm.getTargetParadigm().getId());
			}
			edge.setSourceRoutine(source);
			edge.setTargetRoutine(target);
			edge.setEdgeCount(rs.getInt(8));
		}
		rs.close();
		return edge;
	}

}
