/*
 * Loads routine paradigms from the database into the shared brain configuration repository, and
 * writes new, updated and soft-deleted routine rows together with their info key/value rows.
 * createRoutinesParadigm reads rows using the inherited counter and raises that counter to the
 * largest value it reads. It then attaches a fixed status adapter list and the info properties
 * stored for each routine. loadConfiguration merges those paradigms into the repository by id.
 * Every write first increments the counter and stamps the current time. The public writers obtain
 * a media from getMedia and close it themselves, while the protected helpers use whatever media
 * they are handed.
 */
package zalmerio.logic.brain.admin.db.routine;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import org.w3c.dom.Document;

import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.admin.db.DBConfigurationBuilder;
import zalmerio.logic.brain.admin.db.functions.DBFunctionsBuilder;
import zalmerio.logic.brain.configRepository.BrainRoutineConfigBuilder;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.functions.NodeFunctionEdge;
import zalmerio.logic.routine.data.AtomicRoutineParadigm;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.routine.data.RoutineParadigmInfo;
import zalmerio.logic.util.LogicDBUtil;

/**
 * Supplies routine paradigm configuration from SQL statements looked up under one module name,
 * sharing the counter and log inherited from DBConfigurationBuilder.
 */
public class DBRoutinesParadigmBuilder extends DBConfigurationBuilder implements BrainRoutineConfigBuilder {

	protected static final String ROUTINE_PARADIGM_SQL_MODULE = "routineParadigm";
	
	public void loadConfiguration(DBMedia db) {
		RoutineParadigm[] routines = createRoutinesParadigm(db);
		if(routines != null) {
			BrainConfigurationRepository repository = BrainConfigurationRepository.getRepository();
			for(int i=0; i<routines.length; i++) {
				// The id lookup decides between registering a new paradigm and merging into the
				// instance already held, so existing references stay valid.
				RoutineParadigm oldParadigm = repository.getRoutineParadigmById(routines[i].getId());
				if(oldParadigm == null) {
					repository.addRoutineParadigm(routines[i]);
					repository.addVertex(routines[i]);
					// Created is fired only after the paradigm is both stored in the repository
					// and added as a vertex.
					routines[i].fireParadigmCreated();
				} else {
					// system state 1 marks a deleted paradigm
					if(routines[i].getSystemState() != 1) {
						oldParadigm.set(routines[i]);
					} else {
						// For a deleted row only the state is copied, and the old paradigm stays
						// registered in the repository.
						oldParadigm.setSystemState(routines[i].getSystemState());
						oldParadigm.fireParadigmDeleted();
					}
				}
			}
		}
	}

	public void saveConfiguration(DBMedia db) {
	}

	public RoutineParadigm[] createRoutinesParadigm(DBMedia db) {
		BrainConfigurationRepository rep = BrainConfigurationRepository.getRepository();
		ArrayList list = new ArrayList();
		AtomicRoutineParadigm paradigm = null;
		// The counter can change inside the loop, so the starting value is kept for the error
		// message.
		int oldCounter = counter;
		try {
			PreparedStatement ps = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, ROUTINE_PARADIGM_SQL_MODULE, "createRoutinesParadigm"));
			ps.setLong(1, counter);
			ResultSet rs = ps.executeQuery();
			while(rs.next()) {
				int id = rs.getInt(1);
				String tranId = String.valueOf(rs.getInt(5));
				// A row whose transaction paradigm is not yet in the repository is skipped before
				// its counter column is read, so it does not raise the counter.
				if(rep.getTransactionParadigmById(tranId) == null) continue;
				int newCounter = rs.getInt(7);
				// Keeps the maximum, so rows carrying 12, 15 and 14 after a start of 10 leave the
				// counter at 15.
				if(newCounter > counter) counter = newCounter;
				paradigm = new AtomicRoutineParadigm();
				paradigm.setId(String.valueOf(id));
				paradigm.setName(rs.getString(2));
				String desc = rs.getString(3);
				if(desc == null) desc = "";
				paradigm.setDescription(desc);
				paradigm.setAtomicParadigmID(String.valueOf(rs.getInt(4)));
				paradigm.setTransactionParadigmId(tranId);
				paradigm.setSystemState(rs.getInt(6));
				paradigm.setLogicType(rs.getLong(9));
				list.add(paradigm);
			}
			rs.close();
			ps.close();
		} catch(Exception e) {
			// Rows parsed before a failure are still returned, and the counter keeps any increase
			// already made.
			log.error("Failed to create routine paradigm with counter "+oldCounter, e);
		}
		// An empty result gives an empty array, not null.
		RoutineParadigm[] routines = (RoutineParadigm[]) list.toArray(new RoutineParadigm[list.size()]);
		for(int i=0; i<routines.length; i++) {
			addStatusAdapters(routines[i]);
			// One more query runs per routine to load its info properties.
			addRoutineInfo(db, routines[i]);
		}
		return routines;
	}

	public void saveRoutine(AtomicRoutineParadigm routine) {
		DBMedia db = getMedia();
		if (db != null) {
			String id = routine.getId();
			// A non-blank id means the row exists. Otherwise a row is inserted, and the status
			// adapters are added only in that case.
			if(id != null && id.trim().length() > 0)
				updateRoutine(db, routine);
			else {
				createNewRoutine(db, routine);
				addStatusAdapters(routine);
			}
			// If the insert left the id blank, parsing it in the info writes fails, and those
			// writes only log the error.
			updateRoutineInfo(db, routine);
			db.close();
		}
	}
	
	
	protected void createNewRoutine(DBMedia db, AtomicRoutineParadigm routine) {
		try {
			PreparedStatement stat = db.getConnection()
					.prepareStatement(SQLManager.getInstance()
							.getSql(db, ROUTINE_PARADIGM_SQL_MODULE, "createNewRoutineParadigm"));
			stat.setString(1, routine.getName());
			stat.setString(2, routine.getDescription());
			stat.setInt(3, Integer.parseInt(routine.getAtomicParadigmID()));
			stat.setInt(4, Integer.parseInt(routine.getTransactionParadigmId()));
			// Pre-incrementing gives the new row a counter above every value this builder has
			// loaded or written.
			stat.setInt(5, ++counter);
			stat.setLong(6, System.currentTimeMillis());
			stat.setLong(7, routine.getLogicType());
			int result = stat.executeUpdate();
			stat.close();
			// The id is taken from the last-id query only when a row was written. On any exception
			// the routine keeps its blank id.
			if(result > 0)
				routine.setId(LogicDBUtil.getLastId(db, ROUTINE_PARADIGM_SQL_MODULE, "getLastRoutineParadigmId")); 
					
		} catch(Exception e) {
			log.error("Failed to create new routine "+routine);
		}
	}
	
	protected void updateRoutine(DBMedia db, AtomicRoutineParadigm routine) {
		try {
			PreparedStatement stat = db.getConnection()
					.prepareStatement(SQLManager.getInstance()
										.getSql(db, ROUTINE_PARADIGM_SQL_MODULE, "updateRoutineParadigm"));
			stat.setString(1, routine.getName());
			stat.setString(2, routine.getDescription());
			stat.setInt(3, Integer.parseInt(routine.getAtomicParadigmID()));
			stat.setInt(4, Integer.parseInt(routine.getTransactionParadigmId()));
			// The counter advances even if the update then fails, because it is incremented before
			// executeUpdate.
			stat.setInt(5, ++counter);
			stat.setLong(6, System.currentTimeMillis());
			stat.setLong(7, routine.getLogicType());
			// The routine's own id is bound last, as the eighth parameter.
			stat.setInt(8, Integer.parseInt(routine.getId()));
			stat.executeUpdate();
			stat.close();
		} catch(Exception e) {
			log.error("Failed to update routine "+routine, e);
		}
	}

	public void deleteRoutineParadigm(AtomicRoutineParadigm routine) {
		DBMedia db = getMedia();
		if (db != null) {
			try {
				PreparedStatement stat = db.getConnection()
						.prepareStatement(SQLManager.getInstance()
											.getSql(db, ROUTINE_PARADIGM_SQL_MODULE, "deleteRoutineParadigm"));
				// system state 1 marks a deleted paradigm
				stat.setInt(1, 1);
				stat.setInt(2, ++counter);
				stat.setLong(3, System.currentTimeMillis());
				stat.setInt(4, Integer.parseInt(routine.getId()));
				stat.executeUpdate();
				stat.close();
			} catch(Exception e) {
				log.error("Failed to delete routine "+routine, e);
			}
			db.close();
		}
	}
	
	protected void addStatusAdapters(RoutineParadigm paradigm) {
		// Every paradigm gets the same single adapter type, DATA.
		String[] adapters = new String[] {"DATA"};
		paradigm.setStatusAdaptersTypes(adapters);
	}

	public boolean isConfigurationChanged(DBMedia db) {
		return isConfigurationChanged(db, ROUTINE_PARADIGM_SQL_MODULE, "isRoutineParadigmConfigurationChanged");
	}

	public void saveFunctionEdges(NodeModelParadigm node) {
		DBMedia db = getMedia();
		if (db != null) {
			try {
				NodeFunctionEdge[] funcEdges = node.getIncomingRoutineFunctionEdge();
				// Edges are saved one at a time. An exception stops the remaining edges, and the
				// connection is still closed. A stored edge (with an id) keeps its row.
				for(int i=0; i<funcEdges.length; i++) {
					if(funcEdges[i].getId() == null || funcEdges[i].getId().trim().length() == 0)
						createNewFunction(db, funcEdges[i]);
				}
			} catch(Exception e) {
				log.error("Failed to saveFunctionEdges for "+node, e);
			}
			db.close();
		}
	}
	
	/**
	 * Wraps the media-taking variant with its own getMedia and close.
	 */
	public void updateRoutineInfo(RoutineParadigm routine) {
		DBMedia db = getMedia();
		if (db != null) {
			updateRoutineInfo(db, routine);
			db.close();
		}
	}
	
	public void updateRoutineInfo(DBMedia db, RoutineParadigm routine) {
		// Stored info rows are removed first and then rewritten, so a key missing from the
		// properties disappears from the database.
		deleteRoutineInfo(db, routine);
		Properties prop = routine.getRoutineInfo().getInfoProperties();
		Iterator iter = prop.keySet().iterator();
		while(iter.hasNext()) {
			String key = (String) iter.next();
			String value = prop.getProperty(key);
			// Properties.getProperty returns null for a non-String value, and those entries are
			// not written.
			if(value != null) updateRoutineInfo(db, routine.getId(), key, value);
		}
	}
	
	protected void updateRoutineInfo(DBMedia db, String routineId, String key, String value) {
		try {
			PreparedStatement stat = db.getConnection()
					.prepareStatement(SQLManager.getInstance()
							.getSql(db, ROUTINE_PARADIGM_SQL_MODULE, "createNewRoutineParadigmInfo"));
			stat.setInt(1, Integer.parseInt(routineId));
			stat.setString(2, key);
			stat.setString(3, value);
			stat.executeUpdate();
			stat.close();
		} catch (Exception e) {
			log.error("Failed to add info parameter for routine " + routineId + " with key "+key+" and value "+value,e);
		}
	}
	
	protected void deleteRoutineInfo(DBMedia db, RoutineParadigm routine) {
		// A null routine writes nothing.
		if(routine == null) return;
		try {
			PreparedStatement stat = db.getConnection()
					.prepareStatement(SQLManager.getInstance()
							.getSql(db, ROUTINE_PARADIGM_SQL_MODULE, "deleteRoutineParadigmInfo"));
			stat.setInt(1, Integer.parseInt(routine.getId()));
			stat.executeUpdate();
			stat.close();
		} catch (Exception e) {
			log.error("Failed to delete routine info parameters for transaction "+routine,e);
		}
	}
	
	protected void addRoutineInfo(DBMedia db, RoutineParadigm routine) {
		RoutineParadigmInfo info = new RoutineParadigmInfo();
		try {
			PreparedStatement stat = db.getConnection()
					.prepareStatement(SQLManager.getInstance()
							.getSql(db, ROUTINE_PARADIGM_SQL_MODULE, "addRoutineParadigmInfo"));
			stat.setInt(1, Integer.parseInt(routine.getId()));
			ResultSet rs = stat.executeQuery();
			while(rs.next()) {
				// Both columns are read as ints and stored as decimal strings. For example, key 3
				// and value 40 become "3" and "40".
				String key = String.valueOf(rs.getInt(1));
				String value = String.valueOf(rs.getInt(2));
				info.addProperty(key,value);
			}
			rs.close();
			stat.close();
		} catch (Exception e) {
			log.error("Failed to add routine info parameters for routine "+routine,e);
		}
		// The info is set even after a failed query, so the routine always gets a non-null info,
		// which may be empty or partial.
		routine.setRoutineInfo(info);
	}
	
	protected void createNewFunction(DBMedia db, NodeFunctionEdge funcEdge) {
		DBFunctionsBuilder.saveNewFunctionEdge(db, funcEdge);
	}

	public Object getRoutineParadigmDescriptor(Document doc, AtomicRoutineParadigm routine) {
		return null;
	}
	
}
