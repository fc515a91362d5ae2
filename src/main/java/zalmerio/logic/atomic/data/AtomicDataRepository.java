/*
 * Stores and loads atomic records for data sessions through SQL statements looked up by name in
 * the "atomic" module, one repository per session key. getRepository creates and caches each
 * instance, and most methods then follow the same steps: getMedia picks a database, a statement is
 * prepared, bound and run, and the media is closed in a finally block. New ids come from two
 * static counters (online sessions, other sessions) or from an instance counter. Each counter is
 * seeded once from the database. Loaded rows are rebuilt into AtomicModel objects by the paradigm
 * registered for their paradigm id.
 */
package zalmerio.logic.atomic.data;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.atomic.model.AtomicModel;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.sources.xplg.XplgDataSource;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.util.LogicMediaManager;

public class AtomicDataRepository {
	protected static final String		ATOMIC_SQL_MODULE					= "atomic";
	
	/**
	 * Maps a session key to its repository. getRepository fills it and never removes entries.
	 */
	public static HashMap				 currentRepositories	= new HashMap();

	
	/**
	 * Static, so the insert plus last-id query in createNewAtomic is serialized across every
	 * repository instance, not just within one.
	 */
	protected static Object 			atomicLock = new Object();
	protected static Logger 			globalLog = Logger.getLogger(AtomicDataRepository.class);
	protected Logger					log = Logger.getLogger(getClass());
	private AtomicConfigurationManager 	confManager;
	/**
	 * Per-instance fallback counter used only by createAtomicId when no media is available to
	 * insert into.
	 */
	private long       					atomicCounter = 0;
	private static long       			generalAtomicCounter = 0;
	private static long       			generalOnlineAtomicCounter = 0;
	public DataSessionRuntime dataSesRuntime = null;
	/**
	 * When false, inserts store an empty data column and loads rebuild atomics from their data
	 * reference instead of the stored data.
	 */
	protected boolean					saveAtomicData = true;
	/**
	 * True by default: ids come from the static general counters and are bound into the insert,
	 * instead of being generated by the database.
	 */
	protected boolean					localId = true;
	protected boolean 					isOnlineSession = false;
	/**
	 * Column metadata for the atomicruntime table, fetched once lazily and cached for the life of
	 * the instance.
	 */
	protected String[][] 				tableDescription = null;
	
	
	/**
	 * Private, so instances exist only through getRepository. The session counts as online when
	 * its id is "0". An empty or missing property value leaves saveAtomicData at true.
	 */
	private AtomicDataRepository(DataSessionRuntime _dsr){
		dataSesRuntime = _dsr;
		isOnlineSession = _dsr == null || _dsr.getId().equals("0");
		String str = Configuration.getInstance().getPropertiesManager().getProperty("logic.atomicParaigm.saveAtomicData", "true");
		if (str != null && str.length() > 0){
			saveAtomicData = str.equalsIgnoreCase("true");
		}
	}
	
	/**
	 * Synchronized so two callers can't build two repositories for the same key. With create false
	 * a missing entry yields null. Only the session whose id is "0" gets a configuration manager
	 * here; any other session needs setConfManager before getMedia can resolve its account.
	 */
	public static synchronized AtomicDataRepository getRepository(DataSessionRuntime _dsr, boolean create){
		AtomicDataRepository adt = (AtomicDataRepository) currentRepositories.get(_dsr.getKey());
		if (adt == null){
			if (!create){
				return null;
			}
			adt = new AtomicDataRepository(_dsr);
			if (_dsr.getId().equalsIgnoreCase("0")){
				adt.setConfManager(ConfigMgr.getInstance().getAtomicConfigManager());
			}
			currentRepositories.put(_dsr.getKey(), adt);
		}
		return adt;
	}
	
	/**
	 * Seeds the counters if needed, then pre-increments the one for the session type. For example,
	 * if the online database's query returns 41, the first online id handed out is 42.
	 */
	protected static synchronized long createGeneralAtomicId(boolean isOnlineSession){
		updateAtomicId();
		if (isOnlineSession){
			return ++generalOnlineAtomicCounter;
		}
		return ++generalAtomicCounter;
	}
	
	/**
	 * Zeroing both counters makes the next createGeneralAtomicId reseed them from the databases.
	 */
	public static void resetCounters(){
		generalAtomicCounter = 0;
		generalOnlineAtomicCounter = 0;
	}
	
	private static synchronized void updateAtomicId(){
		// Reseeds only while both counters are non-positive; once either is positive, neither is
		// read from the database again.
		if (generalAtomicCounter <= 0 && generalOnlineAtomicCounter <= 0){
			DBMedia db = LogicMediaManager.getInstance().createNewDBMedia(BrainConfigurationRepository.getRepository().getDbOnlioneDataAccount());
			if (db != null){
				generalOnlineAtomicCounter = getMaxAtomicId(db);
				db.close();
			}
			db = LogicMediaManager.getInstance().createNewDBMedia(BrainConfigurationRepository.getRepository().getDbDataAccount());
			if (db != null){
				generalAtomicCounter = getMaxAtomicId(db);
				db.close();
			}
		}
	}
	
	/**
	 * Returns the long in the first column of the first row of "getMaxId", or 0 when the query
	 * returns nothing or fails.
	 */
	private static synchronized long getMaxAtomicId(DBMedia db){
		long result = 0;
		if (db != null){
			try {
				String sql = SQLManager.getInstance().getSql(db, ATOMIC_SQL_MODULE, "getMaxId");
				PreparedStatement stat = db.getConnection().prepareStatement(sql);
				if (stat != null){
					ResultSet rs = stat.executeQuery();
					if (rs != null && rs.next()){
						result = rs.getLong(1);
					}
					if (rs != null) rs.close();
					stat.close();
				}
			} catch (Exception e){
				e.printStackTrace();
				globalLog.error("Failed to create create atomic id", e);
			}
		}
		return result;
	}
	
	public AtomicConfigurationManager getConfManager() {
		return confManager;
	}

	public void setConfManager(AtomicConfigurationManager confManager) {
		this.confManager = confManager;
	}

	/**
	 * Seeds the instance counter from "getMaxId" the first time (or while it is still ≤ 0). If
	 * media is unavailable it stays at 0, so the ids handed out are "1", "2" and so on.
	 */
	private synchronized String createAtomicId(){
		if (atomicCounter <= 0){
			DBMedia db = getMedia();
			if (db != null){
				PreparedStatement stat = null;
				try {
					String sql = SQLManager.getInstance().getSql(db, ATOMIC_SQL_MODULE, "getMaxId");
					stat = db.getConnection().prepareStatement(sql);
					if (stat != null){
						ResultSet rs = stat.executeQuery();
						if (rs != null && rs.next()){
							atomicCounter = rs.getLong(1);
						}
						if (rs != null) rs.close();
					}
				} catch (Exception e){
					log.error("Failed to create create atomic id", e);
				} finally {
					if (stat != null) {try { stat.close(); } catch (Exception e){;} }
					db.close();
				}
			}
		}
		return String.valueOf(++atomicCounter);
	}
	
	/**
	 * Session "0" uses the online data account; other sessions use the configuration manager's
	 * account. Any exception, including a missing manager, is logged and yields null.
	 */
	protected DBMedia getMedia(){
		try {
			if (dataSesRuntime.getId().equals("0")){
				return LogicMediaManager.getInstance().getDBMedia(BrainConfigurationRepository.getRepository().getDbOnlioneDataAccount());
			}
			return LogicMediaManager.getInstance().getDBMedia(confManager.getDbAccount());
		} catch (Exception e){
			log.error("Failed to get atomic media", e);
			return null;
		}
	}
	
	public DBAccount getDBAccount(){
		try {
			if (dataSesRuntime.getId().equals("0")){
				return BrainConfigurationRepository.getRepository().getDbOnlioneDataAccount();
			}
			return confManager.getDbAccount();
		} catch (Exception e){
			log.error("Failed to get atomic db account", e);
			return null;
		}
	}
	
	/**
	 * Inserts one atomic and sets its id. Parameters are bound in this order: optional local id,
	 * paradigm id (must parse as int), data, metadata string, data reference (null becomes "").
	 * With no media, the id comes from createAtomicId and nothing is written. On failure the error
	 * is logged and the model's id is left as it was.
	 */
	public synchronized void createNewAtomic(AtomicModel atomic){
		DBMedia db = getMedia();
		if (db != null){
			PreparedStatement stat = null;
			try {
				String sql = SQLManager.getInstance().getSql(db, ATOMIC_SQL_MODULE, isLocalId() ? "createNewAtomicWithId" : "createNewAtomic");
				boolean isGenerateKey = db.isSupportGeneratedKeys();
				stat = isGenerateKey ? db.getConnection().prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS) : db.getConnection().prepareStatement(sql);
				if (stat != null){
					int i = 1;
					long id = isLocalId() ? createGeneralAtomicId(isOnlineSession) : -1;
					if (isLocalId()) stat.setLong(i++, id);
					stat.setInt(i++, Integer.parseInt(atomic.getAtomicParadigmId()));
					if (saveAtomicData){
						String atomicData = getValidAtomicData(atomic);
						stat.setString(i++, atomicData);
					} else {
						stat.setString(i++, "");
					}
					stat.setString(i++, atomic.getMetaData().getMetaDataAsString());
					stat.setString(i++, atomic.getDataRef() == null ? "" : atomic.getDataRef());
					if (!isLocalId()){
						if (isGenerateKey){
							int rowCount = stat.executeUpdate();
							if (rowCount > 0){
								atomic.setId(getLastAtomicId(stat));
							}
							stat.close();
						} else {
							// Without generated-key support, the last id is read by a separate
							// query. Holding the shared lock keeps another insert from running
							// between this insert and that read.
							synchronized (atomicLock) {
								int rowCount = stat.executeUpdate();
								stat.close();
								if (rowCount > 0){
									atomic.setId(getLastAtomicId(db));
								}
							}
						}
					} else {
						stat.executeUpdate();
						stat.close();
						atomic.setId(String.valueOf(id));
					}
				}
				// Clearing the reference after a normal close keeps the finally block from closing
				// the statement a second time.
				stat = null;
			} catch (Exception e){
				log.error("Failed to create new Atomic " + atomic + ", data: " + atomic.getDataModel().getData(), e);
			} finally {
				if (stat != null) {try { stat.close(); } catch (Exception e){;} }
				db.close();
			}
		} else {
			atomic.setId(createAtomicId());
		}
	}
	
	/**
	 * Batch insert that always uses the general counters, whatever isLocalId says. Each model gets
	 * its id before executeBatch runs, so ids are set even if the batch then fails. Parameters 1–5
	 * match the local-id order used by createNewAtomic.
	 */
	public synchronized void createNewAtomics(AtomicModel [] atomics){
		DBMedia db = getMedia();
		if (db == null){
			for (int i=0; i<atomics.length; i++){
				atomics[i].setId(createAtomicId());
			}
			return;
		}
		long id = -1;
		PreparedStatement stat = null;
		try {
			String sql = SQLManager.getInstance().getSql(db, ATOMIC_SQL_MODULE, "createFullNewAtomic");
			stat = db.getConnection().prepareStatement(sql);
			if (stat != null){
				for (int i=0; i<atomics.length; i++){
					id = createGeneralAtomicId(isOnlineSession());
					stat.setLong(1, id);
					stat.setInt(2, Integer.parseInt(atomics[i].getAtomicParadigmId()));
					if (saveAtomicData){
						String atomicData = getValidAtomicData(atomics[i]);
						stat.setString(3, atomicData);
					} else {
						stat.setString(3, "");
					}
					stat.setString(4, atomics[i].getMetaData().getMetaDataAsString());
					stat.setString(5, atomics[i].getDataRef() == null ? "" : atomics[i].getDataRef());
					atomics[i].setId(String.valueOf(id));
					stat.addBatch();
				}
			}
			stat.executeBatch();
		} catch (Exception e){
			log.error("Failed to create new Atomics data", e);
		} finally {
			if (stat != null) {try { stat.close(); } catch (Exception e){;} }
			db.close();
		}
	}
	
	/**
	 * Truncates the data to the column size found at tableDescription[2][2]. For example, a size
	 * of 4000 and 5000 characters of data keeps the first 4000. The description is fetched only
	 * when a configuration manager is set. Any failure is logged and the data is returned
	 * untruncated.
	 */
	protected synchronized String getValidAtomicData(AtomicModel atomic){
		String atomicData = atomic.getDataModel().getData();
		if (saveAtomicData){
			try {
				if (tableDescription == null && confManager != null) {
					DBMedia db = getMedia();
					if (db != null){
						try {
							tableDescription = db.getTableDescription("atomicruntime", null, false, true, false);
						} catch (Exception e){
							log.error("Failed to get metadata of atomicruntime table", e);
						} finally {
							db.close();
						}
					}
				}
				if (tableDescription != null && tableDescription.length > 1 && tableDescription[2].length > 1){
					int columnSize = Integer.parseInt(tableDescription[2][2]);
					if (columnSize < atomicData.length()){
						atomicData = atomicData.substring(0, columnSize);
					}
				}
			} catch (Exception e){
				log.error("Failed to check if atomic data length is valid", e);
			}
		}
		return atomicData;
	}
	
	/**
	 * Reads the first generated key as a string, or null when the driver returns none.
	 */
	public String getLastAtomicId(PreparedStatement stmt){
		String result = null;
		try {
			ResultSet rs = stmt.getGeneratedKeys();
			if (rs != null && rs.next()){
				result = rs.getString(1);
			}
			rs.close();
		} catch (Exception e){
			log.error("Failed to get last atomic id", e);
		}
		return result;
	}
	
	/**
	 * Runs the "getLastAtomicId" query on the same connection as the insert and returns its first
	 * column. The caller owns and closes the media.
	 */
	private String getLastAtomicId(DBMedia db){
		String result = null;
		PreparedStatement stmt = null;
		try {
			stmt = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, ATOMIC_SQL_MODULE, "getLastAtomicId"));
			ResultSet rs = stmt.executeQuery();
			if (rs != null && rs.next()){
				result = String.valueOf(rs.getLong(1));
			}
			rs.close();
		} catch (Exception e){
			log.error("Failed to get last atomic id", e);
		}finally {
			if (stmt != null) {try { stmt.close(); } catch (Exception e){;} }
		}
		return result;
	}
	
	/**
	 * Binds 2 before the id. getAtomicsFromRepository binds the same value, so records marked here
	 * are the ones it loads. A non-numeric id fails the parse and is only logged.
	 */
	public synchronized void setAtomicInUsed(AtomicModel atomic){
		DBMedia db = getMedia();
		if (db != null){
			PreparedStatement stat = null;
			try {
				stat = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, ATOMIC_SQL_MODULE, "setAtomicInUsed"));
				stat.setInt(1, 2);
				stat.setLong(2, Long.parseLong(atomic.getId()));
				stat.executeUpdate();
			} catch (Exception e){
				log.error("Failed to set as used atomic " + atomic, e);
			} finally {
				if (stat != null) {try { stat.close(); } catch (Exception e){;} }
				db.close();
			}
		}
	}
	
	/**
	 * Drops one reference and touches the database only when none remain. For example, a count of
	 * 2 falls to 1 and the method returns without any update.
	 */
	public synchronized void deleteAtomic(AtomicModel atomic){
		if (atomic == null) return;
		
		atomic.removeReference();
		if (atomic.getNumOfRefrences() > 0){
			return;
		}
		
		DBMedia db = getMedia();
		if (db != null){
			PreparedStatement stat = null;
			try {
				stat = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, ATOMIC_SQL_MODULE, "deleteAtomic"));
				stat.setInt(1, 1);
				stat.setLong(2, Long.parseLong(atomic.getId()));
				stat.executeUpdate();
			} catch (Exception e){
				log.error("Failed to delete atomic " + atomic, e);
			} finally {
				if (stat != null) {try { stat.close(); } catch (Exception e){;} }
				db.close();
			}
		}
	}
	
	public synchronized AtomicModel[] getNotUsedAtomicsFromRepository(){
		ArrayList result = new ArrayList();
		DBMedia db = getMedia();
		if (db != null){
			PreparedStatement stmt = null;
			try {
				stmt = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, ATOMIC_SQL_MODULE, "getNotUsedAtomics"));
				ResultSet rs = stmt.executeQuery();
				boolean more = true;
				// Columns are read by position: id, paradigm id, data, reference, metadata. Rows
				// whose paradigm is unknown, or that can't be built even after one retry, are
				// skipped silently.
				while (more = rs.next()){
					String id = String.valueOf(rs.getLong(1));
					String paradigmId = String.valueOf(rs.getInt(2));
					String data = rs.getString(3);
					String ref = rs.getString(4);
					String metaData = rs.getString(5);
					AtomicModelParadigm paradigm = confManager.getParadigmById(paradigmId);
					if (paradigm != null){
						AtomicModel atomic =  saveAtomicData ? paradigm.buildAtomicFromData(data, metaData, ref) : paradigm.buildAtomicFromDataRef(ref, metaData);
						// A failed build of a ZalmeRio paradigm without a log browsing manager
						// gets a new manager and exactly one more build attempt.
						if (atomic == null && (paradigm instanceof ZalmeRioAtomicParadigm)
							&& recreateLogBrowserForAtomic((ZalmeRioAtomicParadigm)paradigm)){
							atomic = saveAtomicData ? paradigm.buildAtomicFromData(data, metaData, ref) : paradigm.buildAtomicFromDataRef(ref, metaData);
						}
						if (atomic != null){
							atomic.setId(id);
							atomic.setDataRef(ref);
							result.add(atomic);
						}
					}
				}
				rs.close();
			} catch (Exception e){
				log.error("Failed to get not used atomics from repository", e);
			} finally {
				if (stmt != null) {try { stmt.close(); } catch (Exception e){;} }
				db.close();
			}
		}
		return (AtomicModel[])result.toArray(new AtomicModel[result.size()]);
	}
	
	/**
	 * Same row handling as getNotUsedAtomicsFromRepository, but results are keyed by the id
	 * string, so a repeated id keeps only the last row.
	 */
	public synchronized Map getAtomicsFromRepository(){
		HashMap result = new HashMap();
		DBMedia db = getMedia();
		if (db != null){
			PreparedStatement stat = null;
			try {
				stat = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, ATOMIC_SQL_MODULE, "getAtomics"));
				stat.setInt(1, 2);
				ResultSet rs = stat.executeQuery();
				boolean more = true;
				while (more = rs.next()){
					String id = String.valueOf(rs.getLong(1));
					String paradigmId = String.valueOf(rs.getInt(2));
					String data = rs.getString(3);
					String ref = rs.getString(4);
					String metaData = rs.getString(5);
					AtomicModelParadigm paradigm = confManager.getParadigmById(paradigmId);
					if (paradigm != null){
						AtomicModel atomic =  saveAtomicData ? paradigm.buildAtomicFromData(data, metaData, ref) : paradigm.buildAtomicFromDataRef(ref, metaData);
						if (atomic == null && (paradigm instanceof ZalmeRioAtomicParadigm)
								&& recreateLogBrowserForAtomic((ZalmeRioAtomicParadigm)paradigm)){
							atomic = saveAtomicData ? paradigm.buildAtomicFromData(data, metaData, ref) : paradigm.buildAtomicFromDataRef(ref, metaData);
						}
						if (atomic != null){
							atomic.setId(id);
							atomic.setDataRef(ref);
							result.put(id, atomic);
						}
					}
				}
				rs.close();
			} catch (Exception e){
				log.error("Failed to get atomics from repository", e);
			} finally {
				if (stat != null) {try { stat.close(); } catch (Exception e){;} }
				db.close();
			}
		}
		return result;
	}
	
	/**
	 * An empty array returns an empty map without touching the database. History is queried only
	 * when the current query found nothing. For example, with ids {"5","9"}, if only 5 is found, 9
	 * is not looked up in history.
	 */
	public Map getAtomicsByIds(String [] ids){
		HashMap result = new HashMap();
		if (ids.length == 0) return result;
		
		DBMedia db = getMedia();
		if (db != null){
			try {
				addAtomicsByIds(db, result, ids, false);
				if (result.isEmpty()){
					addAtomicsByIds(db, result, ids, true);
				}
			} finally {
				db.close();
			}
		}
		return result;
	}
	
	/**
	 * Builds the query as the base SQL followed by one ".2" fragment per id, with ".1" between
	 * fragments. Three ids give base, .2, .1, .2, .1, .2. Every id must parse as int. The caller
	 * owns and closes the media.
	 */
	public void addAtomicsByIds(DBMedia db, HashMap result, String [] ids, boolean isHistory){
		PreparedStatement stat = null;
		if (db != null){
			try {
				StringBuffer query = new StringBuffer();
				query.append(SQLManager.getInstance().getSql(db, ATOMIC_SQL_MODULE, isHistory ? "getHistoryAtomicsByIds" : "getAtomicsByIds"));
				for (int i=0; i<ids.length; i++){
					if (i > 0) query.append(SQLManager.getInstance().getSql(db, ATOMIC_SQL_MODULE, "getAtomicsByIds.1"));
					query.append(SQLManager.getInstance().getSql(db, ATOMIC_SQL_MODULE, "getAtomicsByIds.2"));
				}
				stat = db.getConnection().prepareStatement(query.toString());
				for (int j=0; j<ids.length; j++){
					stat.setInt(j+1, Integer.parseInt(ids[j]));
				}
				ResultSet rs = stat.executeQuery();
				boolean more = true;
				while (more = rs.next()){
					String id = String.valueOf(rs.getLong(1));
					String paradigmId = String.valueOf(rs.getInt(2));
					String data = rs.getString(3);
					String ref = rs.getString(4);
					String metaData = rs.getString(5);
					AtomicModelParadigm paradigm = confManager.getParadigmById(paradigmId);
					if (paradigm != null){
						AtomicModel atomic =  saveAtomicData ? paradigm.buildAtomicFromData(data, metaData, ref) : paradigm.buildAtomicFromDataRef(ref, metaData);
						if (atomic == null && (paradigm instanceof ZalmeRioAtomicParadigm)
							&& recreateLogBrowserForAtomic((ZalmeRioAtomicParadigm)paradigm)){
							atomic = saveAtomicData ? paradigm.buildAtomicFromData(data, metaData, ref) : paradigm.buildAtomicFromDataRef(ref, metaData);
						}
						if (atomic != null){
							atomic.setId(id);
							atomic.setDataRef(ref);
							result.put(id, atomic);
						}
					}
				}
				rs.close();
			} catch (Exception e){
				log.error("Failed to get atomics by ids from repository", e);
			} finally {
				if (stat != null) {try { stat.close(); } catch (Exception e){;} }
			}
		}
	}
	
	/**
	 * Returns true only when a new manager was attached, which tells the caller that a rebuild is
	 * worth trying.
	 */
	protected boolean recreateLogBrowserForAtomic(ZalmeRioAtomicParadigm paradigm){
		if (paradigm.getLbm() != null) return false;
		
		XplgDataSource xds = getConfManager().getDataSourceById(paradigm.getDataSourceId());
		LogBrowsingManager l = xds.createLogBrowsingManager();
		if (l != null){
			paradigm.setLbm(l);
			return true;
		}
		return false;
	}
	
	/**
	 * Null or blank data returns false without a query. Otherwise the result is true when at least
	 * one row matches both the data and the paradigm id.
	 */
	public boolean isAtomicExistsFordata(AtomicModel model){
		String data = model.getDataModel().getData();
		if (data == null || data.trim().length() == 0) return false;
		
		boolean result = false;
		DBMedia db = getMedia();
		PreparedStatement stat = null;
		if (db != null){
			try {
				stat = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, ATOMIC_SQL_MODULE, "isAtomicExistsFordata"));
				stat.setString(1, data);
				stat.setInt(2, Integer.parseInt(model.getAtomicParadigmId()));
				ResultSet rs = stat.executeQuery();
				result = rs.next();
				rs.close();
			} catch (Exception e){
				log.error("Failed to check if atomic data is exists for data " + data, e);
			} finally {
				if (stat != null) {try { stat.close(); } catch (Exception e){;} }
				db.close();
			}
		}
		return result;
	}
	
	public boolean isOnlineSession() {
		return isOnlineSession;
	}

	public void setOnlineSession(boolean isOnlineSession) {
		this.isOnlineSession = isOnlineSession;
	}

	public boolean isLocalId() {
		return localId;
	}

	public void setLocalId(boolean localId) {
		this.localId = localId;
	}
	
	
}
