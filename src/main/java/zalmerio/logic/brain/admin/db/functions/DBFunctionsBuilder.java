package zalmerio.logic.brain.admin.db.functions;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.admin.db.DBConfigurationBuilder;
import zalmerio.logic.brain.admin.xml.functions.XMLFunctionBuilder;
import zalmerio.logic.brain.admin.xml.functions.XMLTableModelTransformFunctionBuilder;
import zalmerio.logic.brain.admin.xml.functions.XMLTransactionTableModelTransformFunctionBuilder;
import zalmerio.logic.functions.Function;
import zalmerio.logic.functions.FunctionEdge;
import zalmerio.logic.functions.NodeFunctionEdge;
import zalmerio.logic.util.LogicDBUtil;

/**
 * <p><b>Title:</b><br>
 * Builder to load functions configuration from DB
 * </p>
 */
public class DBFunctionsBuilder extends DBConfigurationBuilder {
	
	/**
	 * One of the SQL modules for loading configuration
	 */
	protected final static String GENERAL_CONFIG_SQL_MODULE = "generalConfiguration";
	
	/**
	 * Static methods log here, since the instance logger is not reachable from a static context.
	 */
	private static Logger staticLog = Logger.getLogger(DBFunctionsBuilder.class);
	
	/**
	 * Next counter, which is used for loading function edges configuration.
	 * Counter is used to load only "new" function edges
	 */
	protected int funtionEdgeCounter = 0;
	
	/**
	 * Default function edge name column size.
	 * Used when the column size can't be read from the DB
	 */
	protected final static int DEFAULT_FUNCTION_EDGE_NAME_COLUMN_SIZE = Configuration.getInstance().
			getPropertiesManager().getPropertyAsInt("logic.functionEdgeNameColumnSize", 50);
	
	/**
	 * Database table description
	 */
	protected static String[][] tableDescription = null;
	
	/**
	 * Functions edge name column index
	 */
	protected final static int FUNCTION_EDGE_NAME_COLUMN_INDEX = 1;
	
	/**
	 * Functions edge name column size.
	 */
	protected static int FUNCTION_EDGE_NAME_COLUMN_SIZE = -1;
	
	/* (non-Javadoc)
	 * @see zalmerio.logic.brain.admin.db.DBConfigurationBuilder#loadConfiguration(zalmerio.eye.media.db.DBMedia)
	 */
	public void loadConfiguration(DBMedia db) {
		// Functions must load before edges, because attaching a function to an edge looks it up in
		// the repository by id; loading edges first would leave them without their function.
		this.loadFunctionConfiguration(db);
		this.loadFunctionEdgeConfiguration(db);
		// This must run before any edge is saved, since the name truncation relies on
		// FUNCTION_EDGE_NAME_COLUMN_SIZE being set from its initial -1.
		this.updateFunctionEdgeNameSize(db);
	}

	/* (non-Javadoc)
	 * @see zalmerio.logic.brain.admin.db.DBConfigurationBuilder#saveConfiguration(zalmerio.eye.media.db.DBMedia)
	 */
	public void saveConfiguration(DBMedia db) {
		
		
	}
	
	/**
	 * Loading functions configuration to Logic Analyzer
	 * 
	 * @param db DB connection
	 */
	public void loadFunctionConfiguration(DBMedia db) {
		Function[] functions = this.createFunctions(db);
		if(functions != null) {
			BrainConfigurationRepository repository = BrainConfigurationRepository.getRepository();
			for(int i = 0; i < functions.length; i++) {
				// A system state of 1 marks a deleted row, so the function is removed by id
				// instead of added.
				if(functions[i].getSystemState() != 1) {
					repository.addFunction(functions[i]);
				} else {
					repository.removeFunction(functions[i].getId());
				}
			}
		}
	}
	
	/**
	 * Loading function edges configuration to Logic Analyzer
	 * 
	 * @param db DB connection
	 */
	public void loadFunctionEdgeConfiguration(DBMedia db) {
		NodeFunctionEdge[] functionsEdge = this.createRoutineFunctionsEdge(db);
		if(functionsEdge != null) {
			BrainConfigurationRepository repository = BrainConfigurationRepository.getRepository();
			for(int i = 0; i < functionsEdge.length; i++) {
				// As with functions, state 1 removes the edge; otherwise it is added and linked to
				// whichever paradigms were resolved.
				if(functionsEdge[i].getSystemState() != 1) {
					repository.addRoutineFunctionEdge(functionsEdge[i]);
					if(functionsEdge[i].getSourceParadigm() != null) {
						functionsEdge[i].getSourceParadigm().addOutgoingRoutineFunctionEdge(functionsEdge[i]);
					}
					if(functionsEdge[i].getTargetParadigm() != null) {
						functionsEdge[i].getTargetParadigm().addIncomingRoutineFunctionEdge(functionsEdge[i]);
					}
				} else {
					repository.removeFunctionEdge(functionsEdge[i].getId());
				}
			}
		}
	}
	
	/**
	 * Retrieve configuration of functions from Interrogator DB
	 */
	public Function[] createFunctions(DBMedia db) {
		ArrayList functionsList = new ArrayList();
		Function func;
		XMLFunctionBuilder builder = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		Element dataElem;
		int id;
		int newCounter;
		
		// The old value is kept for the error message, because the loop raises the counter as rows
		// are read.
		int oldCounter = counter;
		try {
			String xmlStr;
			String className;
			ps = db.getConnection().prepareStatement( SQLManager.getInstance().getSql(db, GENERAL_CONFIG_SQL_MODULE, "getFunctions") );
			ps.setLong(1, counter);
			rs = ps.executeQuery();
			while(rs.next()) {
				id = rs.getInt(1);
				
				// Updating the counter
				newCounter = rs.getInt(7);
				// The maximum is kept rather than the last value, so row order does not matter;
				// the next call passes it to the query to fetch only newer rows.
				if(newCounter > counter) {
					counter = newCounter;
				}
				
				xmlStr = rs.getString(5);
				dataElem = XMLUtil.parseString(xmlStr);
				// Rows that fail to parse are skipped after the counter has already moved past
				// them, so they are not read again.
				if(dataElem == null) {
					continue;
				}
	        	className = dataElem.getAttribute("functionBuilderKey");
	        	if(className == null) {
	        		continue;
	        	}
	        	builder = (XMLFunctionBuilder)ClassResourceManager.createObject(className);
				func = builder.createFunction(dataElem);
				if(func != null) {
					func.setId( String.valueOf(id) );
					func.setSystemState( rs.getInt(6) );
					functionsList.add(func);
				}
			}
			rs.close();
		} catch(Exception e) {
			// Functions built before the failure are still returned, and the counter stays at the
			// highest value reached.
			log.error("Failed to create functions with counter " + oldCounter, e);
		} finally {
			try { if(rs != null) rs.close(); } catch(Exception ex) {}
			try { if(ps != null) ps.close(); } catch(Exception ex) {}
		}
		
		// The result is never null; with no new rows it is an empty array.
		return (Function[])functionsList.toArray( new Function[functionsList.size()] );
	}
	
	/**
	 * Saving new function to DB
	 * 
	 * @param db DB connection
	 * @param func the function to save
	 */
	public static void saveNewFunction(DBMedia db, Function func) {
		PreparedStatement stat;
		try {
			String data = "";
			Element elem = null;
			if(func.getType().equals("tableTransform")) {
				elem = (new XMLTableModelTransformFunctionBuilder()).getElementForFunction(null, func);
			} else if(func.getType().equals("transactionTableTransform")) {
				elem = (new XMLTransactionTableModelTransformFunctionBuilder()).getElementForFunction(null, func);
			} else {
				elem = (new XMLFunctionBuilder()).getElementForFunction(null, func);
			}
			if(elem != null) {
				data = XMLUtil.getXml(elem, true);
			}
			// The new row gets the current maximum counter plus one, so the incremental load
			// treats it as newer; for example, a maximum of 41 saves the row with 42.
			int result, counter = LogicDBUtil.getMaxCounter(db, GENERAL_CONFIG_SQL_MODULE, "getMaxFunctionCounter");
			stat = db.getConnection().prepareStatement( SQLManager.getInstance().getSql(db, GENERAL_CONFIG_SQL_MODULE, "saveNewFunction") );
			stat.setString(1, "");
			stat.setString(2, "");
			stat.setString(3, func.getType());
			stat.setString(4, data);
			stat.setInt(5, ++counter);
			stat.setLong(6, System.currentTimeMillis());
			result = stat.executeUpdate();
			stat.close();
			if(result > 0) {
				// The generated id is fetched by a separate query only when the insert reported an
				// affected row.
				func.setId( LogicDBUtil.getLastId(db, GENERAL_CONFIG_SQL_MODULE, "getLastFunctionId") );
			}
		} catch(Exception e) {
			staticLog.error("Failed to save new function - " + func, e);
		}
	}
	
	/**
	 * Remove function from DB
	 * 
	 * @param db DB connection
	 * @param func function to remove
	 */
	public static void removeFunction(DBMedia db, Function func) {
		PreparedStatement stat;
		try {
			stat = db.getConnection().prepareStatement( SQLManager.getInstance().getSql(db, GENERAL_CONFIG_SQL_MODULE, "removeFunction") );
			stat.setString(1, func.getId());
			stat.executeUpdate();
			stat.close();
		} catch(Exception e) {
			staticLog.error("Failed to remove function - " + func, e);
		}
	}
	
	/**
	 * Remove function edge to function connection from DB
	 * 
	 * @param db DB connection
	 * @param funcEdge function edge whose connection is removed
	 */
	public static void removeFunctionToEdge(DBMedia db, FunctionEdge funcEdge) {
		PreparedStatement stat;
		try {
			stat = db.getConnection().prepareStatement( SQLManager.getInstance().getSql(db, GENERAL_CONFIG_SQL_MODULE, "removeFunctionToEdge") );
			stat.setString(1, funcEdge.getId());
			stat.executeUpdate();
			stat.close();
		} catch(Exception e) {
			staticLog.error("Failed to remove function to edge - " + funcEdge, e);
		}
	}
	
	/**
	 * Loading functions edge configuration from Interrogator DB
	 * 
	 * @param db DB connection
	 */
	public NodeFunctionEdge[] createRoutineFunctionsEdge(DBMedia db) {
		BrainConfigurationRepository rep = BrainConfigurationRepository.getRepository();
		ArrayList functionsList = new ArrayList();
		PreparedStatement ps = null;
		ResultSet rs = null;
		int id;
		NodeFunctionEdge functionEdge = null;
		int newCounter;
		String tranId, edgeType, desc;
		
		int oldCounter = funtionEdgeCounter;
		try {
			ps = db.getConnection().prepareStatement( SQLManager.getInstance().getSql(db, GENERAL_CONFIG_SQL_MODULE, "getFunctionsEdge") );
			ps.setLong(1, funtionEdgeCounter);
			rs = ps.executeQuery();
			while(rs.next()) {
				id = rs.getInt(1);
				
				// Updating the counter
				newCounter = rs.getInt(9);
				if(newCounter > funtionEdgeCounter) {
					funtionEdgeCounter = newCounter;
				}
				tranId = String.valueOf( rs.getInt(4) );
				// Edges whose transaction paradigm is not loaded are skipped, after the counter
				// has already passed them.
				if(rep.getTransactionParadigmById(tranId) == null) {
					continue;
				}
				edgeType = rs.getString(7);
				// The type selects the edge class and is also used to resolve the source and
				// target paradigms.
				functionEdge = NodeFunctionEdge.getFunctionEdgeByType(edgeType);
				functionEdge.setId( String.valueOf(id) );
				functionEdge.setName( rs.getString(2) );
				desc = rs.getString(3);
				if(desc == null) {
					desc = "";
				}
				functionEdge.setDescription(desc);
				functionEdge.setTransactionParadigmId(tranId);
				functionEdge.setSourceParadigm(rep.getSourceParadigmByTypeAndId(edgeType, String.valueOf( rs.getString(5) )));
				functionEdge.setTargetParadigm(rep.getTargetParadigmByTypeAndId(edgeType, String.valueOf( rs.getString(6) )));
				functionEdge.setSystemState( rs.getInt(8) );
				functionsList.add(functionEdge);
			}
			rs.close();
		} catch(Exception e) {
			log.error("Failed to create functions with counter " + oldCounter, e);
		} finally {
			try { if(rs != null) rs.close(); } catch(Exception ex) {}
			try { if(ps != null) ps.close(); } catch(Exception ex) {}
		}
		
		NodeFunctionEdge[] result = (NodeFunctionEdge[])functionsList.toArray( new NodeFunctionEdge[functionsList.size()] );
		// Add function for the function edge
		for(int i = 0; i < result.length; i++) {
			// Functions are attached only after the result set is closed; each edge runs its own
			// lookup query.
			addFunction(db, result[i]);
		}
		return result;
	}
	
	/**
	 * Saving new functions edge to DB
	 * 
	 * @param db DB connection
	 * @param funcEdge function edge to save
	 */
	public static void saveNewFunctionEdge(DBMedia db, NodeFunctionEdge funcEdge) {
		PreparedStatement stat;
		try {
			
			// Saving first function
			saveNewFunction(db, funcEdge.getFunction());
			
			int result, counter = LogicDBUtil.getMaxCounter(db, GENERAL_CONFIG_SQL_MODULE, "getMaxFunctionEdgeCounter");
			stat = db.getConnection().prepareStatement( SQLManager.getInstance().getSql(db, GENERAL_CONFIG_SQL_MODULE, "saveNewFunctionEdge") );
			String functionEdgeName = getValidFunctionEdgeName(funcEdge);
			stat.setString(1, functionEdgeName);
			stat.setString(2, funcEdge.getDescription());
			// The transaction id is taken from the target paradigm; every id here must be a
			// numeric string, otherwise the parse fails and the exception is logged with nothing
			// inserted.
			stat.setInt(3, Integer.parseInt( funcEdge.getTargetParadigm().getTransactionParadigmId() ));
			stat.setInt(4, Integer.parseInt( funcEdge.getSourceParadigm().getId() )); 
			stat.setInt(5, Integer.parseInt( funcEdge.getTargetParadigm().getId() ));
			// An edge without a type is stored as "routineToRoutine".
			stat.setString(6, (funcEdge.getType() != null ? funcEdge.getType() : "routineToRoutine"));
			stat.setInt(7, ++counter);
			stat.setLong(8, System.currentTimeMillis());
			result = stat.executeUpdate();
			stat.close();
			if(result > 0) {
				funcEdge.setId( LogicDBUtil.getLastId(db, GENERAL_CONFIG_SQL_MODULE, "getLastFunctionEdgeId") );
			}
			
			// Saving function edge to function connection in DB
			updateEdgeFunction(db, funcEdge.getId(), funcEdge.getFunction().getId());
		} catch(Exception e) {
			staticLog.error("Failed to save new function edge - " + funcEdge, e);
		}
	}
	
	/**
	 * Get valid function edge name.
	 * If name length is bigger than DB column size the name is cut for Interrogator DB value
	 * 
	 * @param functionEdge function edge
	 * @return function edge name for DB
	 */
	protected static String getValidFunctionEdgeName(FunctionEdge functionEdge) {
		if(functionEdge == null) {
			return "N/A";
		}
		String functionEdgeName = functionEdge.getName();
		// With a column size of 50, a 60-character name is cut to its first 50 characters.
		if(FUNCTION_EDGE_NAME_COLUMN_SIZE < functionEdgeName.length()) {
			functionEdgeName = functionEdgeName.substring(0, FUNCTION_EDGE_NAME_COLUMN_SIZE);
		}
		// The edge keeps the truncated name, so the in-memory name matches what is stored.
		functionEdge.setName(functionEdgeName);
		return functionEdgeName;
	}
	
	/**
	 * Get the size of function edge name column in the Interrogator DB.
	 * Falls back to the default size if it can't be read
	 * 
	 * @param db DB connection
	 */
	protected synchronized void updateFunctionEdgeNameSize(DBMedia db) {
		// The description is cached in a static field, so the table is queried only until one call
		// returns a non-null description.
		if(tableDescription == null && db != null) {
			try {
				tableDescription = db.getTableDescription("functionedge", null, false, true, false);
				// Row FUNCTION_EDGE_NAME_COLUMN_INDEX + 1 (row 2), column 1 is read as the column
				// size; both bounds are checked so a short description leaves the size unchanged.
				if(tableDescription != null && tableDescription.length > FUNCTION_EDGE_NAME_COLUMN_INDEX + 1 && tableDescription[FUNCTION_EDGE_NAME_COLUMN_INDEX + 1].length > 1) {
					FUNCTION_EDGE_NAME_COLUMN_SIZE = Integer.parseInt(tableDescription[FUNCTION_EDGE_NAME_COLUMN_INDEX + 1][1]);
				}
			} catch(Exception e) {
				log.error("Failed to get metadata of functionedge table", e);
			}
		}
		// When the metadata could not be read, the "logic.functionEdgeNameColumnSize" property is
		// used, or 50 when that is unset.
		if(FUNCTION_EDGE_NAME_COLUMN_SIZE == -1) {
			FUNCTION_EDGE_NAME_COLUMN_SIZE = DEFAULT_FUNCTION_EDGE_NAME_COLUMN_SIZE;
		}
	}
	
	/**
	 * Remove the function edge from DB
	 * 
	 * @param db DB connection
	 * @param functionEdge function edge to remove
	 */
	public static void removeFunctionEdge(DBMedia db, NodeFunctionEdge functionEdge) {
		PreparedStatement stat;
		try {
			
			// Remove the function itself
			removeFunction(db, functionEdge.getFunction());
			
			// Remove the connection between the function and the function edge
			removeFunctionToEdge(db, functionEdge);
			
			// Removing the function edge itself
			stat = db.getConnection().prepareStatement( SQLManager.getInstance().getSql(db, GENERAL_CONFIG_SQL_MODULE, "removeFunctionEdge") );
			stat.setString(1, functionEdge.getId());
			stat.executeUpdate();
			stat.close();
		} catch(Exception e) {
			staticLog.error("Failed to remove function edge - " + functionEdge, e);
		}
	}
	
	/**
	 * Adding function to function edge with data from Interrogator DB
	 * 
	 * @param db DB connection
	 * @param paradigm the function edge to add the function to
	 */
	protected void addFunction(DBMedia db, NodeFunctionEdge paradigm) {
		PreparedStatement stat = null;
		try {
			stat = db.getConnection().prepareStatement( SQLManager.getInstance().getSql(db, GENERAL_CONFIG_SQL_MODULE, "addEdgeFunction") );
			stat.setInt(1, Integer.parseInt(paradigm.getId()));
			ResultSet rs = stat.executeQuery();
			if(rs.next()) {
				// The function id is in column 2; a value of 0 or less, including SQL NULL read by
				// getInt, means the edge has no function.
				int funcId = rs.getInt(2);
				if(funcId > 0) {
					Function func = BrainConfigurationRepository.getRepository().getFunction( String.valueOf(funcId) );
					if(func != null) {
						paradigm.setFunction(func);
					}
				}
			}
			rs.close();
		} catch(Exception e) {
			log.error("Failed to add function for function edge " + paradigm, e);
		} finally {
			try { if(stat != null) stat.close(); } catch(Exception ex) {}
		}
	}
	
	/**
	 * Updating the function of a function edge in DB
	 * 
	 * @param db DB connection
	 * @param paradigmId the id of function edge paradigm to update
	 * @param functionId the id of function to update
	 */
	protected static void updateEdgeFunction(DBMedia db, String paradigmId, String functionId) {
		PreparedStatement stat;
		try {
			stat = db.getConnection().prepareStatement( SQLManager.getInstance().getSql(db, GENERAL_CONFIG_SQL_MODULE, "updateEdgeParadigmFunction") );
			// The function id is bound first and the edge id second, the reverse of this method's
			// parameters.
			stat.setInt(1, Integer.parseInt(functionId));
			stat.setInt(2, Integer.parseInt(paradigmId));
			stat.executeUpdate();
			stat.close();
		} catch(Exception e) {
			staticLog.error("Failed to update function to function edge " + paradigmId + " and function " + functionId, e);
		}
	}
	
	/* (non-Javadoc)
	 * @see zalmerio.logic.brain.admin.db.DBConfigurationBuilder#isConfigurationChanged(zalmerio.eye.media.db.DBMedia)
	 */
	public boolean isConfigurationChanged(DBMedia db) {
		boolean result = this.isConfigurationChanged(db, GENERAL_CONFIG_SQL_MODULE, "isFunctionConfigurationChanged");
		
		// The edge query runs only when the function query reports no change.
		if(!result) result = this.isConfigurationChanged(db, GENERAL_CONFIG_SQL_MODULE, "isFunctionEdgeConfigurationChanged");
		
		return result;
	}
	
}
