/*
 * Loads edge paradigms from a database into the shared BrainConfigurationRepository and writes
 * edits to them back. On load, createEdges reads the edge rows for the current counter and builds
 * a paradigm for each row from its type. It splits them into start edges and inner edges, and
 * attaches rules and actions to the inner edges. The two load methods then merge both arrays into
 * the repository by id. On save, the edge row is inserted or updated first, then the rule and
 * action links are rewritten. Deletion only sets system state 1 on the row, and every write raises
 * the inherited counter.
 */
package zalmerio.logic.brain.admin.db.edge;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.w3c.dom.Document;

import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;
import zalmerio.logic.alert.engine.AlertAction;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.admin.db.DBConfigurationBuilder;
import zalmerio.logic.brain.admin.db.actions.DBActionsBuilder;
import zalmerio.logic.brain.admin.db.functions.DBFunctionsBuilder;
import zalmerio.logic.brain.admin.db.rules.DBRulesBuilder;
import zalmerio.logic.brain.configRepository.BrainEdgeConfigBuilder;
import zalmerio.logic.brain.repository.Edgehandler;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.edge.EdgeParadigm;
import zalmerio.logic.edge.InnerEdgeParadigm;
import zalmerio.logic.edge.NodesEdgeParadigm;
import zalmerio.logic.edge.StartEdgeParadigm;
import zalmerio.logic.edge.rules.EdgeTimeRule;
import zalmerio.logic.functions.NodeFunctionEdge;
import zalmerio.logic.rules.AbstractRule;
import zalmerio.logic.rules.EdgeRule;
import zalmerio.logic.rules.EdgeRuleCollections;
import zalmerio.logic.util.LogicDBUtil;

/**
 * Statements are fetched by name from SQLManager under one module, and the counter, log and
 * getMedia used throughout come from DBConfigurationBuilder.
 */
public class DBEdgesParadigmBuilder extends DBConfigurationBuilder implements
		BrainEdgeConfigBuilder {
	/**
	 * Module key passed with every query name to SQLManager.getSql, so all statements here come
	 * from the same SQL module.
	 */
	protected static final String EDGE_PARADIGM_SQL_MODULE = "edgeParadigm";

	// *********************** Configuration ************************** //
	@Override
	public void loadConfiguration(DBMedia db) {
		// Loading delegates wholly to loadEdgeParadigms, which reads only rows matching the
		// current counter and merges them into the repository.
		loadEdgeParadigms(db);
	}

	@Override
	public void saveConfiguration(DBMedia db) {

	}

	// *********************** Loading ************************** //
	public void loadEdgeParadigms(DBMedia db) {
		HashMap edgesMap = createEdges(db);
		if (edgesMap == null) {
			return;
		}
		// The map keys and array types match what createEdges puts in. Start edges are merged
		// before inner edges.
		StartEdgeParadigm[] startEdges = (StartEdgeParadigm[]) edgesMap
				.get("startEdges");
		loadTranStartParadigms(startEdges);

		InnerEdgeParadigm[] innerEdges = (InnerEdgeParadigm[]) edgesMap
				.get("innerEdges");
		loadRoutineParadigms(innerEdges);
	}

	/**
	 * Merges by id: an unknown id is added to the repository map and list and fires created,
	 * whatever its state. A known id with any state but 1 copies the loaded fields into the
	 * existing object, so references held elsewhere stay valid. For example, loaded id "7" with
	 * state 0 and "7" already present calls set on the existing edge.
	 */
	public void loadRoutineParadigms(InnerEdgeParadigm[] edges) {
		if (edges != null) {
			BrainConfigurationRepository repository = BrainConfigurationRepository
					.getRepository();
			for (int i = 0; i < edges.length; i++) {
				InnerEdgeParadigm oldEdge = repository
						.getEdgeParadigm(edges[i].getId());
				if (oldEdge == null) {
					repository.addEdgeToMap(edges[i]);
					repository.addEdge(edges[i]);
					edges[i].fireParadigmCreated();
				} else if (edges[i].getSystemState() != 1) {
					oldEdge.set(edges[i]);
				} else {
					oldEdge.setSystemState(edges[i].getSystemState());
					// Deletion only flags the existing edge. The deleted event fires on the
					// existing edge.
					oldEdge.fireParadigmDeleted();
				}
			}
		}
	}

	/**
	 * Unlike inner edges, a start edge already in the repository is left untouched unless the
	 * loaded row has state 1, in which case only its state changes and deleted fires.
	 */
	public void loadTranStartParadigms(StartEdgeParadigm[] edges) {

		if (edges != null) {
			BrainConfigurationRepository repository = BrainConfigurationRepository
					.getRepository();
			for (int i = 0; i < edges.length; i++) {
				StartEdgeParadigm oldEdge = repository
						.getStartEdgeParadigm(edges[i].getId());
				if (oldEdge == null) {
					repository.addEdgeToMap(edges[i]);
					repository.addEdge(edges[i]);
					edges[i].fireParadigmCreated();
				} else if (edges[i].getSystemState() == 1) {
					oldEdge.setSystemState(edges[i].getSystemState());
					oldEdge.fireParadigmDeleted();

				}
			}
		}

	}

	/**
	 * Columns read: 1 id, 2 name, 3 description, 4 transaction id, 5 source id, 6 target id, 7
	 * type, 8 system state, 9 row counter, 11 repeat, 12 logic type. The result always holds both
	 * arrays, which may be empty.
	 */
	public HashMap createEdges(DBMedia db) {
		BrainConfigurationRepository rep = BrainConfigurationRepository
				.getRepository();
		ArrayList startEdgesList = new ArrayList();
		ArrayList innerEdgesList = new ArrayList();

		NodesEdgeParadigm paradigm = null;
		// The starting value is kept for the error message, because counter can be raised inside
		// the loop.
		int oldCounter = counter;
		try {
			PreparedStatement ps = db.getConnection().prepareStatement(
					SQLManager.getInstance().getSql(db, EDGE_PARADIGM_SQL_MODULE,
							"createEdgeParadigms"));
			// The current counter is the query's only parameter.
			ps.setLong(1, counter);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				int id = rs.getInt(1);

				int newCounter = rs.getInt(9);
				String tranId = String.valueOf(rs.getInt(4));

				// verifying existing transaction
				if (rep.getTransactionParadigmById(tranId) == null) {
					continue;
				}
				// The counter only advances for rows whose transaction is known, because unknown
				// ones were skipped above. Example: counter 10, a row with 12 and a known
				// transaction, and a row with 15 and an unknown one leave counter at 12.
				if (newCounter > counter) {
					counter = newCounter;
				}
				if (newCounter > counter) {
					counter = newCounter;
				}

				String type = rs.getString(7);
				// The type string picks the paradigm class. An unrecognised type gives null and
				// the row is dropped, though it has already advanced the counter.
				paradigm = InnerEdgeParadigm.getTranEdgeParadigmByType(type);
				if (paradigm == null) {
					continue;
				}
				paradigm.setId(String.valueOf(id));
				paradigm.setName(rs.getString(2));

				String desc = rs.getString(3);
				// A null description is stored as an empty string.
				if (desc == null) {
					desc = "";
				}
				paradigm.setDescription(desc);
				// Source and target are resolved in the repository from the type and the id
				// columns. String.valueOf turns a null column into the text "null" rather than
				// null.
				paradigm.setSourceParadigm(rep.getSourceParadigmByTypeAndId(type,
						String.valueOf(rs.getString(5))));
				paradigm.setTargetParadigm(rep.getTargetParadigmByTypeAndId(type,
						String.valueOf(rs.getString(6))));
				if (paradigm instanceof InnerEdgeParadigm) {
					InnerEdgeParadigm tranEdgeParadigm = (InnerEdgeParadigm) paradigm;
					tranEdgeParadigm.setTransactionParadigmId(tranId);
				}
				paradigm.setSystemState(rs.getInt(8));
				paradigm.setEdgeRepeat(rs.getInt(11));
				paradigm.setLogicType(rs.getLong(12));

				// Only edges that start at a transaction go to the start list. Every other
				// recognised type is an inner edge.
				if (type.equals("tranToRoutine")
						|| type.equals("tranToSubTran")) {
					startEdgesList.add(paradigm);
				} else {
					innerEdgesList.add(paradigm);
				}
			}
			rs.close();
			ps.close();
		} catch (Exception e) {
			// On any failure the rows collected so far are still returned and loaded.
			log.error("Failed to create routines edges with counter "
					+ oldCounter, e);
		}
		InnerEdgeParadigm[] innerEdgeParadigms = (InnerEdgeParadigm[]) innerEdgesList
				.toArray(new InnerEdgeParadigm[innerEdgesList.size()]);
		// Each inner edge runs two more queries, for rules and actions, after the main result set
		// is closed. Status types and adapters are only set in memory.
		for (int i = 0; i < innerEdgeParadigms.length; i++) {
			addStatusTypes(db, innerEdgeParadigms[i]);
			addStatusAdapters(db, innerEdgeParadigms[i]);
			addRules(db, innerEdgeParadigms[i]);
			addActions(db, innerEdgeParadigms[i]);
		}

		StartEdgeParadigm[] startEdgeParadigms = (StartEdgeParadigm[]) startEdgesList
				.toArray(new StartEdgeParadigm[startEdgesList.size()]);
		HashMap result = new HashMap();
		result.put("startEdges", startEdgeParadigms);
		result.put("innerEdges", innerEdgeParadigms);
		return result;
	}

	/**
	 * The source kind follows the prefix: routineTo* gives a routine, subTranTo* and tranTo* give
	 * a transaction. Example: "subTranToRoutine" looks up a transaction. A null or unknown type
	 * gives null.
	 */
	protected NodeModelParadigm getSourceParadigmByTypeAndId(
			BrainConfigurationRepository rep, String edgeType, String id) {
		if (edgeType == null) {
			return null;
		}
		if (edgeType.equals("routineToRoutine")
				|| edgeType.equals("routineToSubTran")) {
			return rep.getRoutineParadigmById(id);
		} else if (edgeType.equals("subTranToRoutine")
				|| edgeType.equals("subTranToSubTran")) {
			return rep.getTransactionParadigmById(id);
		} else if (edgeType.equals("tranToRoutine")
				|| edgeType.equals("tranToSubTran")) {
			return rep.getTransactionParadigmById(id);
		} else {
			return null;
		}
	}

	/**
	 * The target kind follows the suffix: *ToRoutine gives a routine and *ToSubTran gives a
	 * transaction. A null or unknown type gives null.
	 */
	protected NodeModelParadigm getTargetParadigmByTypeAndId(
			BrainConfigurationRepository rep, String edgeType, String id) {
		if (edgeType == null) {
			return null;
		}
		if (edgeType.equals("tranToRoutine")
				|| edgeType.equals("routineToRoutine")
				|| edgeType.equals("subTranToRoutine")) {
			return rep.getRoutineParadigmById(id);
		} else if (edgeType.equals("tranToSubTran")
				|| edgeType.equals("routineToSubTran")
				|| edgeType.equals("subTranToSubTran")) {
			return rep.getTransactionParadigmById(id);
		} else {
			return null;
		}
	}

	/**
	 * Every edge gets a new, empty set of status types.
	 */
	protected void addStatusTypes(DBMedia db, InnerEdgeParadigm paradigm) {
		Set types = new HashSet();
		paradigm.setStatusTypes(types);
	}

	/**
	 * The only status adapter type given to an edge is "TIME".
	 */
	protected void addStatusAdapters(DBMedia db, InnerEdgeParadigm paradigm) {
		String[] adapters = { "TIME" };
		paradigm.setStatusAdaptersTypes(adapters);
	}

	/**
	 * Rule ids linked to the edge are resolved in the repository. Unknown ids are skipped, and
	 * each found rule is cast to EdgeTimeRule. A failure, including a failed cast, ends the read,
	 * and the rules gathered so far are kept. A collection is always set, empty if nothing was
	 * found.
	 */
	protected void addRules(DBMedia db, InnerEdgeParadigm paradigm) {
		BrainConfigurationRepository rep = BrainConfigurationRepository
				.getRepository();
		ArrayList list = new ArrayList();
		try {
			PreparedStatement stat = db
					.getConnection()
					.prepareStatement(SQLManager.getInstance().getSql(
							db, EDGE_PARADIGM_SQL_MODULE,
							"addEdgeParadigmRules"));
			stat.setInt(1, Integer.parseInt(paradigm.getId()));
			ResultSet rs = stat.executeQuery();
			while (rs.next()) {
				int ruleId = rs.getInt(1);
				EdgeTimeRule rule = (EdgeTimeRule) rep.getRule(String.valueOf(ruleId));
				if (rule != null) {
					list.add(rule);
				}
			}
			rs.close();
			stat.close();
		} catch (Exception e) {
			log.error("Failed to add rules for edge " + paradigm, e);
		}
		EdgeRuleCollections col = new EdgeRuleCollections();
		EdgeTimeRule[] rules = (EdgeTimeRule[]) list.toArray(new EdgeTimeRule[list
				.size()]);
		col.setRules(rules);
		paradigm.setRules(col);
	}

	/**
	 * Links are grouped under the key event_from_to, built from columns 3, 4 and 5. Example: event
	 * 2 from status 0 to status 1 gives key "2_0_1". Action ids missing from the repository are
	 * skipped. updateEdgeActions splits these keys back apart.
	 */
	protected void addActions(DBMedia db, InnerEdgeParadigm paradigm) {
		BrainConfigurationRepository rep = BrainConfigurationRepository
				.getRepository();
		HashMap map = new HashMap();

		try {
			PreparedStatement stat = db
					.getConnection()
					.prepareStatement(SQLManager.getInstance().getSql(
							db, EDGE_PARADIGM_SQL_MODULE,
							"addEdgeParadigmActions"));
			stat.setInt(1, Integer.parseInt(paradigm.getId()));
			ResultSet rs = stat.executeQuery();
			while (rs.next()) {
				String actionId = String.valueOf(rs.getInt(1));
				AlertAction action = rep.getAlertAction(actionId);
				if (action == null) {
					continue;
				}
				int eventType = rs.getInt(3);

				int statusFrom = rs.getInt(4);
				int statusTo = rs.getInt(5);
				String key = String.valueOf(eventType) + "_"
						+ String.valueOf(statusFrom) + "_"
						+ String.valueOf(statusTo);
				ArrayList list = (ArrayList) map.get(key);
				if (list == null) {
					list = new ArrayList();
					map.put(key, list);
				}
				list.add(action);
			}
			rs.close();
			stat.close();
		} catch (Exception e) {
			log.error("Failed to add actions for edge " + paradigm, e);
		}

		// Each key's list becomes an array, so a map is always set, possibly empty.
		HashMap resultMap = new HashMap();
		Iterator iter = map.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();

			ArrayList list = (ArrayList) map.get(key);
			AlertAction[] actions = (AlertAction[]) list
					.toArray(new AlertAction[list.size()]);
			resultMap.put(key, actions);
		}
		paradigm.setActionsForEventsMap(resultMap);
	}

	// *********************** Creating New ************************** //
	public void save(InnerEdgeParadigm edge) {
		DBMedia db = getMedia();
		if (db != null) {
			// A null id means a new edge. Otherwise the repository copy is fetched before anything
			// is written, so its stored rules and actions can be removed next.
			InnerEdgeParadigm oldEdge = edge.getId() == null ? null
					: BrainConfigurationRepository.getRepository()
							.getEdgeParadigm(edge.getId());
			// The type comes from the kinds of source and target and is stored on the edge before
			// the row is written.
			String edgeType = Edgehandler.getInnerEdgeType(
					edge.getSourceParadigm(), edge.getTargetParadigm());
			edge.setType(edgeType);
			// The row is written first, because an insert sets the edge id that the rule and
			// action links below refer to.
			boolean isNew = saveEdge(db, edge, edge.getTransactionParadigmId(),
					edge.getSourceParadigm().getId(),
					edge.getTargetParadigm().getId(), edgeType,
					edge.getEdgeRepeat());
			// Stored actions of the repository edge are removed before the current actions are
			// written.
			if (oldEdge != null) {
				deleteEdgeActions(db, oldEdge);
			}
			// Status types and adapters are only set in memory, and only for a newly inserted
			// edge.
			if (isNew) {
				addStatusTypes(db, edge);
				addStatusAdapters(db, edge);
			}
			// Rules of the repository copy are deleted, then the current rules are saved and
			// linked.
			updateEdgeRules(db, edge, oldEdge);
			updateEdgeActions(db, edge);
			// The media from getMedia is closed here after all writes.
			db.close();
		}
	}


	public void save(StartEdgeParadigm edge) {
		DBMedia db = getMedia();
		if (db != null) {
			String edgeType = Edgehandler.getStartEdgeType(edge
					.getTargetParadigm());
			edge.setType(edgeType);
			// The source transaction id is passed as both the transaction id and the source id. No
			// rules or actions are written for start edges.
			saveEdge(db, edge, edge.getSourcetransactionParadigm().getId(),
					edge.getSourcetransactionParadigm().getId(), edge
							.getTargetParadigm().getId(), edgeType, edge
							.getEdgeRepeat());
			db.close();
		}
	}

	/**
	 * A null or blank id means an insert, returning true. Otherwise the row is updated, returning
	 * false. The result only tells which path ran, not whether the SQL succeeded.
	 */
	public boolean saveEdge(DBMedia db, EdgeParadigm edge, String tranId,
			String sourceId, String targetId, String type, int edgeRepeat) {
		String id = edge.getId();
		if (id == null || id.trim().length() <= 0) {
			createNewEdge(db, edge, tranId, sourceId, targetId, type, edgeRepeat);
			return true;
		} else {
			updateEdge(db, edge, tranId, sourceId, targetId, type, edgeRepeat);
			return false;
		}
	}

	/**
	 * Ids are parsed as ints, so a non-numeric id throws, which is caught and logged with the
	 * rest.
	 */
	protected void createNewEdge(DBMedia db, EdgeParadigm edge, String tranId,
			String sourceId, String targetId, String type, int edgeRepeat) {
		try {
			PreparedStatement stat = db
					.getConnection()
					.prepareStatement(SQLManager.getInstance().getSql(
							db, EDGE_PARADIGM_SQL_MODULE, "createNewEdgeParadigm"));
			stat.setString(1, edge.getName());
			stat.setString(2, edge.getDescription());
			stat.setInt(3, Integer.parseInt(tranId));
			stat.setInt(4, Integer.parseInt(sourceId));
			stat.setInt(5, Integer.parseInt(targetId));
			stat.setString(6, type);
			// The counter is incremented before binding, so the row gets a value above any counter
			// loaded or written so far.
			stat.setInt(7, ++counter);
			stat.setLong(8, System.currentTimeMillis());
			stat.setInt(9, edgeRepeat);
			stat.setLong(10, edge.getLogicType());
			int result = stat.executeUpdate();
			stat.close();
			// The generated id is read back only when the insert touched a row, and the edge is
			// left without an id otherwise.
			if (result > 0) {
				edge.setId(LogicDBUtil.getLastId(db, EDGE_PARADIGM_SQL_MODULE,
						"getLastEdgeParadigmId"));
			}
		} catch (Exception e) {
			log.error("Failed to create new edge " + edge, e);
		}
	}

	/**
	 * Binds the same ten parameters as an insert, with the edge id as the eleventh to select the
	 * row.
	 */
	protected void updateEdge(DBMedia db, EdgeParadigm edge, String tranId,
			String sourceId, String targetId, String type, int edgeRepeat) {
		try {
			PreparedStatement stat = db
					.getConnection()
					.prepareStatement(
							SQLManager.getInstance().getSql(db,
									EDGE_PARADIGM_SQL_MODULE, "updateEdgeParadigm"));
			stat.setString(1, edge.getName());
			stat.setString(2, edge.getDescription());
			stat.setInt(3, Integer.parseInt(tranId));
			stat.setInt(4, Integer.parseInt(sourceId));
			stat.setInt(5, Integer.parseInt(targetId));
			stat.setString(6, type);
			stat.setInt(7, ++counter);
			stat.setLong(8, System.currentTimeMillis());
			stat.setInt(9, edgeRepeat);
			stat.setLong(10, edge.getLogicType());
			stat.setInt(11, Integer.parseInt(edge.getId()));
			stat.executeUpdate();
			stat.close();
		} catch (Exception e) {
			log.error("Failed to update edge " + edge, e);
		}
	}

	/**
	 * Does nothing for a null edge or one without rules. Otherwise it first removes the link rows
	 * for the edge id, then deletes the rule records themselves.
	 */
	protected void deleteRules(DBMedia db, InnerEdgeParadigm oldEdge) {
		try {
			EdgeRule[] rules = oldEdge == null ? null : oldEdge.getRules()
					.getRules();
			if (rules != null && rules.length > 0) {
				PreparedStatement stat = db
						.getConnection()
						.prepareStatement(
								SQLManager.getInstance().getSql(
										db, EDGE_PARADIGM_SQL_MODULE,
										"deleteRulesToEdgeParadigm"));
				stat.setInt(1, Integer.parseInt(oldEdge.getId()));
				stat.executeUpdate();
				stat.close();

				String query = SQLManager.getInstance().getSql(
						db, EDGE_PARADIGM_SQL_MODULE, "deleteEdgeParadigmRules");
				// Builds one statement with one placeholder per rule: fragment ".2" for every
				// rule, with ".1" between them. Three rules give base+.2+.1+.2+.1+.2, bound with
				// rule ids at positions 1 to 3.
				for (int i = 0; i < rules.length; i++) {
					if (i > 0) {
						query = query
								+ SQLManager.getInstance().getSql(db,
										EDGE_PARADIGM_SQL_MODULE,
										"deleteEdgeParadigmRules.1");
					}
					query = query
							+ SQLManager.getInstance().getSql(db,
									EDGE_PARADIGM_SQL_MODULE,
									"deleteEdgeParadigmRules.2");
				}
				stat = db.getConnection().prepareStatement(query);
				for (int i = 0; i < rules.length; i++) {
					stat.setInt(i + 1, Integer.parseInt(rules[i].getId()));
				}
				stat.executeUpdate();
				stat.close();
			}
		} catch (Exception e) {
			log.error("Failed to delete rules for edge " + oldEdge, e);
		}
	}

	/**
	 * An exception from any rule stops the loop, so later rules are neither saved nor linked.
	 */
	protected void updateEdgeRules(DBMedia db, InnerEdgeParadigm edge,
			InnerEdgeParadigm oldEdge) {
		try {
			deleteRules(db, oldEdge);
			EdgeRule[] rules = edge.getRules().getRules();
			for (int i = 0; i < rules.length; i++) {
				// Each rule is saved as a new rule record before it is linked.
				createNewRule(db, (AbstractRule) rules[i]);
				updateEdgeRule(db, edge.getId(), rules[i].getId());
			}
		} catch (Exception e) {
			log.error("Failed to update rules for edge " + edge, e);
		}
	}

	protected void createNewRule(DBMedia db, AbstractRule rule) {
		DBRulesBuilder.saveNewRule(db, rule);
	}

	/**
	 * Binds the rule id first and the edge id second.
	 */
	protected void updateEdgeRule(DBMedia db, String paradigmId, String ruleId) {
		try {
			PreparedStatement stat = db
					.getConnection()
					.prepareStatement(
							SQLManager.getInstance().getSql(db,
									EDGE_PARADIGM_SQL_MODULE, "updateEdgeParadigmRule"));
			stat.setInt(1, Integer.parseInt(ruleId));
			stat.setInt(2, Integer.parseInt(paradigmId));
			stat.executeUpdate();
			stat.close();
		} catch (Exception e) {
			log.error("Failed to update rule for edge " + paradigmId, e);
		}
	}

	/**
	 * Empty keys are skipped. Every other key must split on "_" into three parts (event, from,
	 * to), otherwise tokenizing throws, and that is not caught here. Null actions are skipped.
	 */
	protected void updateEdgeActions(DBMedia db, InnerEdgeParadigm edge) {
		Map map = edge.getActionsForEventsMap();
		Iterator iter = map.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			if (key.length() > 0) {
				StringTokenizer tokens = new StringTokenizer(key, "_");
				String statusId = tokens.nextToken();
				String statusFrom = tokens.nextToken();
				String statusTo = tokens.nextToken();
				AlertAction[] actions = edge.getActions(key);
				for (int i = 0; i < actions.length; i++) {
					if (actions[i] != null) {
						updateEdgeAction(db, edge, actions[i], statusId, statusFrom,
								statusTo);
					}
				}
			}
		}
	}

	/**
	 * A null edge is ignored. Link rows are deleted only when the edge's map is not empty, then
	 * every action under each key is deleted through DBActionsBuilder.
	 */
	protected void deleteEdgeActions(DBMedia db, InnerEdgeParadigm edge) {
		if (edge == null) {
			return;
		}
		try {

			Map map = edge.getActionsForEventsMap();
			if (map.size() > 0) {
				PreparedStatement stat = db
						.getConnection()
						.prepareStatement(
								SQLManager.getInstance().getSql(
										db, EDGE_PARADIGM_SQL_MODULE,
										"deleteEdgeParadigmActions"));
				stat.setInt(1, Integer.parseInt(edge.getId()));
				stat.executeUpdate();
				stat.close();
			}
			Iterator iter = map.keySet().iterator();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				if (key.length() > 0) {
					AlertAction[] actions = edge.getActions(key);
					for (int i = 0; i < actions.length; i++) {
						DBActionsBuilder.deleteAction(db, actions[i]);
					}
				}
			}
		} catch (Exception e) {
			log.error("Failed to delete actions for edge " + edge, e);
		}
	}

	/**
	 * The action is saved as a new record before it is linked. A failure is logged and the caller
	 * goes on with the next action.
	 */
	protected void updateEdgeAction(DBMedia db, InnerEdgeParadigm edge,
			AlertAction action, String statusId, String statusFrom,
			String statusTo) {
		try {
			createNewAction(db, action);
			updateEdgeAction(db, edge.getId(), action.getId(), statusId,
					statusFrom, statusTo);
		} catch (Exception e) {
			log.error("Failed to update actions for edge " + edge + " and action "
					+ action, e);
		}
	}

	protected void createNewAction(DBMedia db, AlertAction action) {
		DBActionsBuilder.saveNewAction(db, action);
	}

	/**
	 * All five values are bound as ints: action, edge, event, from status, to status.
	 */
	protected void updateEdgeAction(DBMedia db, String paradigmId,
			String actionId, String statusId, String statusFrom, String statusTo) {
		try {
			PreparedStatement stat = db
					.getConnection()
					.prepareStatement(
							SQLManager.getInstance().getSql(db,
									EDGE_PARADIGM_SQL_MODULE, "updateEdgeParadigmAction"));
			stat.setInt(1, Integer.parseInt(actionId));
			stat.setInt(2, Integer.parseInt(paradigmId));
			stat.setInt(3, Integer.parseInt(statusId));
			stat.setInt(4, Integer.parseInt(statusFrom));
			stat.setInt(5, Integer.parseInt(statusTo));
			stat.executeUpdate();
			stat.close();
		} catch (Exception e) {
			log.error("Failed to update action for edge " + paradigmId
					+ " and action " + actionId, e);
		}
	}

	// ********************************deleting **********************//
	public void deleteEdgeParadigm(InnerEdgeParadigm edge) {
		// The row is flagged first, then rules and actions are removed using the in-memory edge's
		// rules and action map.
		DBMedia db = getMedia();
		if (db != null) {
			deleteEdgeParadigm(db, edge.getId());
			deleteRules(db, edge);
			deleteEdgeActions(db, edge);
			db.close();
		}
	}

	/**
	 * Start edges have only their row flagged.
	 */
	public void deleteEdgeParadigm(StartEdgeParadigm edge) {
		DBMedia db = getMedia();
		if (db != null) {
			deleteEdgeParadigm(db, edge.getId());
			db.close();
		}
	}

	protected void deleteEdgeParadigm(DBMedia db, String id) {

		try {
			PreparedStatement stat = db
					.getConnection()
					.prepareStatement(
							SQLManager.getInstance().getSql(db,
									EDGE_PARADIGM_SQL_MODULE, "deleteEdgeParadigm"));
			// system state 1 marks the edge as deleted
			stat.setInt(1, 1);
			// Deletion also raises the counter and stamps the time, like the insert and update
			// statements.
			stat.setInt(2, ++counter);
			stat.setLong(3, System.currentTimeMillis());
			stat.setInt(4, Integer.parseInt(id));
			stat.executeUpdate();
			stat.close();
		} catch (Exception e) {
			log.error("Failed to delete edge " + id, e);
		}
	}

    /**
     * Removal is delegated to DBFunctionsBuilder with this builder's media, which is closed
     * afterwards.
     */
    public void removeFunctionEdge(NodeFunctionEdge functionEdge) {
        DBMedia db = getMedia();
        if (db != null) {
            DBFunctionsBuilder.removeFunctionEdge(db, functionEdge);
            db.close();
        }
    }

    @Override
    public boolean isConfigurationChanged(DBMedia db) {
        // The change check uses the base implementation with this module and the
        // isEdgeParadigmConfigurationChanged query.
        return isConfigurationChanged(db, EDGE_PARADIGM_SQL_MODULE, "isEdgeParadigmConfigurationChanged");
    }

    public Object getInnerEdgeParadigmDescriptor(Document doc, InnerEdgeParadigm edge) {
        return null;
    }

    public Object getStartEdgeParadigmDescriptor(Document doc, StartEdgeParadigm edge) {
        return null;
    }
}
