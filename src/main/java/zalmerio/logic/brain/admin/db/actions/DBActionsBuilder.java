/*
 * Reads alert actions from the "generalConfiguration" SQL module, builds each one from its stored
 * XML through a builder class named by the XML's builderKey attribute, and adds or removes it in
 * the BrainConfigurationRepository. The inherited counter is raised to the newest row read and
 * passed to the next query and to the change check. Static helpers insert a new action, with the
 * next counter and the generated id, or delete one by numeric id.
 */
package zalmerio.logic.brain.admin.db.actions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.alert.engine.AlertAction;
import zalmerio.logic.alert.engine.actions.MediaAlertAction;
import zalmerio.logic.alert.engine.actions.SystemOutAlertAction;
import zalmerio.logic.alert.engine.actions.TaskAlertAction;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.admin.db.DBConfigurationBuilder;
import zalmerio.logic.brain.admin.xml.actions.XMLActionBuilder;
import zalmerio.logic.brain.admin.xml.actions.XMLMediaActionBuilder;
import zalmerio.logic.brain.admin.xml.actions.XMLSystemOutActionBuilder;
import zalmerio.logic.brain.admin.xml.actions.XMLTaskActionBuilder;
import zalmerio.logic.util.LogicDBUtil;

public class DBActionsBuilder extends DBConfigurationBuilder {
	protected static final String GENERAL_CONFIG_SQL_MODULE = "generalConfiguration";
	/**
	 * Separate static logger because the inherited log field is per instance and the static
	 * helpers cannot use it.
	 */
	private static Logger staticLog = Logger.getLogger(DBActionsBuilder.class);

	public DBActionsBuilder() {
		super();
	}
	public void loadConfiguration(DBMedia db) {
		
		AlertAction[] actions = createActions(db);
		if (actions == null) return;
		
		BrainConfigurationRepository repository = BrainConfigurationRepository.getRepository();
		for (int i=0; i<actions.length; i++) {
			// system state 1 marks a deleted action
			if (actions[i].getSystemState() != 1) {
				// Actions with system state 1 are removed by id instead of added.
				repository.addAlertAction(actions[i]);
			} else {
				repository.removeAlertAction(actions[i].getId());
			}
		}
	}
	public void saveConfiguration(DBMedia db) {
	}

	/**
	 * Columns read: 1 id, 2 name, 3 description, 5 XML, 6 system state, 7 row counter. The counter
	 * ends as the largest one seen: starting at 5, rows with 7 and 9 leave it at 9.
	 */
	public AlertAction[] createActions(DBMedia db) {
		
		AlertAction[] ractions = null;
		
		boolean more = true;
		ArrayList list = new ArrayList();
		Element dataElem;
		String className;
		XMLActionBuilder builder = null;
		AlertAction action;
		Connection con;
		PreparedStatement ps = null;
		ResultSet rs = null;
	
		try {
			con = db.getConnection();
			ps = con.prepareStatement(SQLManager.getInstance().getSql(db, GENERAL_CONFIG_SQL_MODULE, "getActions"));
			ps.setLong(1, counter);
			rs = ps.executeQuery();
			while (more = rs.next()) {
				
				int id = rs.getInt(1);
				// The counter advances even for rows later skipped, so those rows are not read
				// again with the new counter.
				int newCounter = rs.getInt(7);
				if (newCounter > counter) {
					counter = newCounter;
				}
				String name = rs.getString(2);
				String desc = rs.getString(3);
				String type = rs.getString(4);
				String xmlStr = rs.getString(5);
				
				dataElem = XMLUtil.parseString(xmlStr);
				// Rows whose XML does not parse produce no builder and are skipped.
				className = ((dataElem == null)? null : dataElem.getAttribute("builderKey"));
				
				if (className != null) {		
					builder = (XMLActionBuilder)ClassResourceManager.createObject(className);
					action = builder.createAction(dataElem);
					// A null action from the builder leaves the row out of the result.
					if (action != null) {
						action.setId(String.valueOf(id));
						action.setName(name);
						action.setDescription(desc);
						action.setSystemState(rs.getInt(6));
						list.add(action);
					}
				}
			}
			rs.close();
			
		} catch(Exception e) {
			log.error("Failed to create actions with counter "+counter,e);
		} finally {
			try { if (rs != null) rs.close(); } catch (Exception ignore) {}
			try { if (ps != null) ps.close(); } catch (Exception ignore) {}
		}
		
		// Always returns an array; if the query fails midway, actions collected before the error
		// are still returned.
		ractions = (AlertAction[])list.toArray(new AlertAction[list.size()]);
		return ractions;
	}

	/**
	 * Serializes the action with a builder picked by class (MediaAlertAction first) or by type
	 * "sysout" or "xpotask", falling back to the generic builder. Name and description are stored
	 * empty; exceptions are logged, not thrown, leaving the action's id unchanged.
	 */
	public static void saveNewAction(DBMedia db, AlertAction action) {

		try {
			String data = "";
			Element elem = null;
			if (action instanceof MediaAlertAction) {
				elem = (new XMLMediaActionBuilder()).getElementForAction(null, (MediaAlertAction)action);
			} else if (action.getType().equals("sysout")) {
				elem = (new XMLSystemOutActionBuilder()).getElementForAction(null, (SystemOutAlertAction)action);
			} else if (action.getType().equals("xpotask")) {
				elem = (new XMLTaskActionBuilder()).getElementForAction(null, (TaskAlertAction)action);
			} else {
				elem = (new XMLActionBuilder()).getElementForAction(null, action);
			}
			
			if (elem != null) {
				data = XMLUtil.getXml(elem,true);
			}
			
			// The new row gets one more than the highest stored counter: a maximum of 12 stores
			// 13.
			int counter = LogicDBUtil.getMaxCounter(db, GENERAL_CONFIG_SQL_MODULE, "getMaxActionCounter");
		
			Connection con = db.getConnection();
			PreparedStatement stat = con.prepareStatement(SQLManager.getInstance().getSql(db, GENERAL_CONFIG_SQL_MODULE, "saveNewAction"));
			int index = 1;
			stat.setString(index++,"");
			stat.setString(index++,"");
			stat.setString(index++,action.getType());
			stat.setString(index++,data);
			counter++;
			stat.setInt(index++,counter);
			stat.setLong(index++,System.currentTimeMillis());
			int result = stat.executeUpdate();
			stat.close();
			if (result > 0) {
				// generate action id
				action.setId(LogicDBUtil.getLastId(db, GENERAL_CONFIG_SQL_MODULE, "getLastActionId"));
			}
		} catch(Exception e) {
			staticLog.error("Failed to save new Action - "+action,e);
		}
	}
	
	/**
	 * Uses the "isActionConfigurationChanged" query with the current counter.
	 */
	public boolean isConfigurationChanged(DBMedia db) {
		return isConfigurationChanged(db,GENERAL_CONFIG_SQL_MODULE,"isActionConfigurationChanged");
	}
	
	/**
	 * A null or blank id skips the delete; a non-numeric id throws NumberFormatException. Unlike
	 * saveNewAction, failures reach the caller.
	 */
	public static void deleteAction(DBMedia db, AlertAction action) throws Exception {

		if ((action.getId() != null) && (action.getId().trim().length() > 0)) {
			Connection con = db.getConnection();
			PreparedStatement stat = con.prepareStatement(SQLManager.getInstance().getSql(db, GENERAL_CONFIG_SQL_MODULE, "deleteAction"));
			int index = 1;
			stat.setInt(index++,Integer.parseInt(action.getId()));
			stat.executeUpdate();
			stat.close();
		}
	}
}
