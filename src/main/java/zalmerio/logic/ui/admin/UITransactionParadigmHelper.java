/*
 * Writes an edited transaction graph into storage and into XML. Saving runs in a fixed order: the
 * transaction first, so that it has an id; then each routine with its atomic paradigm and data
 * source; then the routines' function edges and the graph edges; and last the in-memory repository
 * update and the transaction builder's save. Temporary or empty ids are cleared before each store
 * so the builders assign stored ones. The XML side gathers actions, rules, atomics, data sources,
 * routines, functions, edges and filters into one transaction element, writing each shared object
 * once.
 */
package zalmerio.logic.ui.admin;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.alert.engine.AlertAction;
import zalmerio.logic.alert.engine.actions.MediaAlertAction;
import zalmerio.logic.alert.engine.actions.SystemOutAlertAction;
import zalmerio.logic.alert.engine.actions.TaskAlertAction;
import zalmerio.logic.atomic.admin.AtomicConfigurationBuilder;
import zalmerio.logic.atomic.admin.xml.XMLAtomicConfigurationBuilder;
import zalmerio.logic.atomic.data.AtomicConfigurationManager;
import zalmerio.logic.atomic.data.ZalmeRioAtomicParadigm;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.admin.xml.actions.XMLActionBuilder;
import zalmerio.logic.brain.admin.xml.actions.XMLActionsBuilder;
import zalmerio.logic.brain.admin.xml.actions.XMLMediaActionBuilder;
import zalmerio.logic.brain.admin.xml.actions.XMLSystemOutActionBuilder;
import zalmerio.logic.brain.admin.xml.actions.XMLTaskActionBuilder;
import zalmerio.logic.brain.admin.xml.edge.XMLEdgesParadigmBuilder;
import zalmerio.logic.brain.admin.xml.filters.XMLDataFiltersBuilder;
import zalmerio.logic.brain.admin.xml.functions.XMLFunctionBuilder;
import zalmerio.logic.brain.admin.xml.functions.XMLFunctionsBuilder;
import zalmerio.logic.brain.admin.xml.functions.XMLTableModelTransformFunctionBuilder;
import zalmerio.logic.brain.admin.xml.functions.XMLTransactionTableModelTransformFunctionBuilder;
import zalmerio.logic.brain.admin.xml.routine.XMLAtomicRoutineParadigmBuilder;
import zalmerio.logic.brain.admin.xml.routine.XMLRoutinesParadigmBuilder;
import zalmerio.logic.brain.admin.xml.rules.XMLLifeCycleRuleBuilder;
import zalmerio.logic.brain.admin.xml.rules.XMLRuleBuilder;
import zalmerio.logic.brain.admin.xml.rules.XMLRulesBuilder;
import zalmerio.logic.brain.admin.xml.transaction.XMLTransactionParadigmBuilder;
import zalmerio.logic.brain.configRepository.BrainEdgeConfigBuilder;
import zalmerio.logic.brain.configRepository.BrainRoutineConfigBuilder;
import zalmerio.logic.brain.configRepository.BrainTransactionConfigBuilder;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.edge.InnerEdgeParadigm;
import zalmerio.logic.edge.NodesEdgeParadigm;
import zalmerio.logic.edge.StartEdgeParadigm;
import zalmerio.logic.functions.Function;
import zalmerio.logic.functions.NodeFunctionEdge;
import zalmerio.logic.functions.RoutineFunctionEdge;
import zalmerio.logic.functions.op.EqualsOP;
import zalmerio.logic.functions.op.NullOP;
import zalmerio.logic.functions.op.OP;
import zalmerio.logic.functions.transform.TableCellComputation;
import zalmerio.logic.functions.transform.TableModelTransformFunction;
import zalmerio.logic.functions.transform.TransactionTableModelTransformFunction;
import zalmerio.logic.routine.data.AtomicRoutineParadigm;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.rules.AbstractRule;
import zalmerio.logic.rules.LifeCycleRule;
import zalmerio.logic.rules.TransactionRule;
import zalmerio.logic.transaction.data.TransactionParadigm;

/**
 * Saves the transaction paradigm a builder edits (with its routines, their atomic paradigms and
 * data sources, functions and edges) through the configured brain and atomic builders into the
 * repository, and writes it as the XML descriptor the XML transactions builder reads back.
 */
public class UITransactionParadigmHelper {

	protected static Logger log = Logger.getLogger(UITransactionParadigmHelper.class);

	/**
	 * Delegates through a cast, so the builder must also be a UITransactionParadigmBuilder or a
	 * ClassCastException follows.
	 */
	public static void save(XMLDescriptorTransactionParadigmBuilder builder) {
		save((UITransactionParadigmBuilder) builder);
	}

	/**
	 * Nodes with temporary ids ("new...") or none get stored ones; the repository then holds the
	 * paradigm's new graph in place of the old one.
	 */
	public static void save(UITransactionParadigmBuilder builder) {
		// Nothing is stored for a builder with no transaction loaded or created.
		TransactionParadigm tran = builder.getTransactionParadigm();
		if (tran == null) {
			return;
		}
		BrainConfigurationRepository rep = BrainConfigurationRepository.getRepository();
		BrainTransactionConfigBuilder tranBuilder = rep.getTranConfigBuilder();
		BrainRoutineConfigBuilder routineBuilder = rep.getRoutineConfigBuilder();
		BrainEdgeConfigBuilder edgeBuilder = rep.getEdgeConfigBuilder();
		// Only an unsaved transaction is created here; it must get its id before the routines and
		// edges below copy it.
		if (tran.getId() == null || tran.getId().length() == 0) {
			tranBuilder.createTransactionParadigm(tran);
		}

		List routines = builder.getRoutines();
		for (int i = 0; i < routines.size(); i++) {
			RoutineParadigm routine = (RoutineParadigm) routines.get(i);
			// Every routine, atomic or not, takes the transaction's id, which may be new since the
			// edit began.
			routine.setTransactionParadigmId(tran.getId());
			if (!(routine instanceof AtomicRoutineParadigm)) {
				continue;
			}
			AtomicRoutineParadigm atomicRoutine = (AtomicRoutineParadigm) routine;
			// The entry is taken out under the routine's old id, because saving the routine can
			// change that id. It is put back after saving under whatever id the routine then has.
			Object atomic = builder.routineAtomics.remove(routine.getId());
			// The atomic paradigm is stored before the routine, so the routine points at the
			// atomic's final id when it is saved.
			saveAtomic(atomicRoutine, (ZalmeRioAtomicParadigm) atomic);
			if (isTemporaryId(routine.getId())) {
				routine.setId("");
			}
			routineBuilder.saveRoutine(atomicRoutine);
			if (atomic != null) {
				builder.routineAtomics.put(routine.getId(), atomic);
			}
		}
		// A second pass, run after every routine has been saved in the first, so function edges
		// are written with the routines' final ids.
		for (int i = 0; i < routines.size(); i++) {
			RoutineParadigm routine = (RoutineParadigm) routines.get(i);
			NodeFunctionEdge[] funcEdges = routine.getIncomingRoutineFunctionEdge();
			for (int j = 0; funcEdges != null && j < funcEdges.length; j++) {
				if (isTemporaryId(funcEdges[j].getId())) {
					funcEdges[j].setId("");
				}
				// Functions follow the same rule: one built by updateEdgeFunction has an id
				// starting with "new_" and is cleared here.
				if (funcEdges[j].getFunction() != null && isTemporaryId(funcEdges[j].getFunction().getId())) {
					funcEdges[j].getFunction().setId("");
				}
				funcEdges[j].setTransactionParadigmId(tran.getId());
			}
			routineBuilder.saveFunctionEdges(routine);
		}
		List edges = builder.getEdges();
		for (int i = 0; i < edges.size(); i++) {
			NodesEdgeParadigm edge = (NodesEdgeParadigm) edges.get(i);
			if (isTemporaryId(edge.getId())) {
				edge.setId("");
			}
			// Only inner and start edges are stored, and only inner edges take the transaction id;
			// other edge types have their temporary ids cleared but are not saved here.
			if (edge instanceof InnerEdgeParadigm) {
				((InnerEdgeParadigm) edge).setTransactionParadigmId(tran.getId());
				edgeBuilder.save((InnerEdgeParadigm) edge);
			} else if (edge instanceof StartEdgeParadigm) {
				edgeBuilder.save((StartEdgeParadigm) edge);
			}
		}
		// The in-memory repository is updated only after every store above, so its graph holds the
		// final ids.
		updateRepository(rep, tran, routines, edges);
		tranBuilder.save(builder, tran);
	}

	/**
	 * Example: null, "", "new3" and "new_r1->r2" are temporary; any other id counts as stored.
	 */
	protected static boolean isTemporaryId(String id) {
		return id == null || id.length() == 0 || id.startsWith("new");
	}

	/**
	 * Stores the routine's atomic paradigm and its data source in the atomic configuration when
	 * they are new or come from another configuration, and points the routine at it.
	 */
	protected static void saveAtomic(AtomicRoutineParadigm routine, ZalmeRioAtomicParadigm atomic) {
		if (atomic == null) {
			return;
		}
		ConfigMgr confMgr = ConfigMgr.getInstance();
		AtomicConfigurationBuilder atomicBuilder = confMgr.getAtomicConfigBuilder();
		AtomicConfigurationManager atomicMgr = confMgr.getAtomicConfigManager();
		// Without both an atomic builder and a manager, nothing is stored and the routine keeps
		// its current atomic id.
		if (atomicBuilder == null || atomicMgr == null) {
			return;
		}
		// Counts as stored only when it has a real id and is the very object the manager holds
		// under that id. A different object with the same id, or one whose id was emptied for
		// duplication, is stored again.
		boolean stored = !isTemporaryId(atomic.getId()) && atomicMgr.getParadigmById(atomic.getId()) == atomic;
		if (!stored) {
			// The data source is stored first so the atomic paradigm can take its id through
			// setDataSourceId.
			if (atomic.getDateSource() != null) {
				if (isTemporaryId(atomic.getDateSource().getId())) {
					atomic.getDateSource().setId("");
				}
				atomicMgr.addDataSource(atomic.getDateSource());
				atomic.setDataSourceId(atomic.getDateSource().getId());
			}
			if (isTemporaryId(atomic.getId())) {
				atomic.setId("");
			}
			// Stored first, then registered with the manager under whatever id saving left on it.
			atomicBuilder.saveAtomic(atomic);
			atomicMgr.setPardigm(atomic);
		}
		// Runs for stored and new atomics alike, so the routine always ends up pointing at the
		// atomic's current id.
		routine.setAtomicParadigmID(atomic.getId());
	}

	/**
	 * Replaces in the repository the stored graph of the transaction by the saved one.
	 */
	protected static void updateRepository(BrainConfigurationRepository rep, TransactionParadigm tran, List routines, List edges) {
		// old == tran when the edited transaction is the repository's own object; then nothing is
		// removed, but its entries are added again below.
		TransactionParadigm old = rep.getTransactionParadigmById(tran.getId());
		if (old != null && old != tran) {
			// Old routines are found by the transaction id and removed before the saved ones are
			// added, so routines dropped in the editor do not remain.
			RoutineParadigm[] oldRoutines = rep.getRoutineParadigmsByTransactionParadigmId(tran.getId());
			for (int i = 0; oldRoutines != null && i < oldRoutines.length; i++) {
				rep.removeRoutineParadigm(oldRoutines[i]);
			}
			rep.removeTransactionParadigm(old);
		}
		rep.addTransactionParadigm(tran);
		rep.addVertex(tran);
		for (int i = 0; i < routines.size(); i++) {
			RoutineParadigm routine = (RoutineParadigm) routines.get(i);
			rep.addRoutineParadigm(routine);
			rep.addVertex(routine);
			// Only incoming function edges are walked; updateEdgeFunction puts each edge on its
			// target's incoming list as well as on its source's outgoing one.
			NodeFunctionEdge[] funcEdges = routine.getIncomingRoutineFunctionEdge();
			for (int j = 0; funcEdges != null && j < funcEdges.length; j++) {
				if (funcEdges[j].getFunction() != null) {
					rep.addFunction(funcEdges[j].getFunction());
				}
				rep.addRoutineFunctionEdge(funcEdges[j]);
			}
		}
		for (int i = 0; i < edges.size(); i++) {
			NodesEdgeParadigm edge = (NodesEdgeParadigm) edges.get(i);
			if (edge instanceof InnerEdgeParadigm) {
				rep.addEdgeToMap((InnerEdgeParadigm) edge);
			} else if (edge instanceof StartEdgeParadigm) {
				rep.addEdgeToMap((StartEdgeParadigm) edge);
			}
			rep.addEdge(edge);
		}
		// Called last, once the transaction, the routines and the edges are all in the repository.
		rep.optimizeTransactionParadigm(tran);
	}

	/**
	 * Sets on the edge between the two routines a table transform function comparing their key
	 * columns by pairs with the operation ("equals", or no comparison for any other), replacing
	 * the function edge the target had from the source.
	 * 
	 * @param func the function to set; null makes a new one from the columns
	 */
	public static void updateEdgeFunction(UITransactionParadigmBuilder builder, String operation, RoutineParadigm source,
			RoutineParadigm target, Function func, int[] sourceColumns, int[] targetColumns) {
		// With no function given, builds a one-row table transform; when either routine's record
		// mask is unknown, the column counts are left unset.
		if (func == null) {
			TableModelTransformFunction tableFunc = new TableModelTransformFunction();
			RecordMask sourceMask = getRecordMask(builder.getAtomicByRoutineId(source.getId()));
			RecordMask targetMask = getRecordMask(builder.getAtomicByRoutineId(target.getId()));
			if (sourceMask != null && targetMask != null) {
				tableFunc.setSourceCols(sourceMask.getCulomnsNumber());
				tableFunc.setSourceRows(1);
				tableFunc.setTargetCols(targetMask.getCulomnsNumber());
				tableFunc.setTargetRows(1);
			}
			// Extra entries in the longer column array are ignored. Example: source {0, 2, -1} and
			// target {1, 3} give two cells, 0 to 1 and 2 to 3, both EqualsOP when the operation is
			// "equals".
			int count = Math.min(sourceColumns.length, targetColumns.length);
			TableCellComputation[] cells = new TableCellComputation[count];
			for (int i = 0; i < count; i++) {
				// A negative column index on either side gets NullOP, even for "equals".
				OP op = "equals".equals(operation) && sourceColumns[i] >= 0 && targetColumns[i] >= 0 ? (OP) new EqualsOP() : (OP) new NullOP();
				cells[i] = new TableCellComputation();
				cells[i].setOperation(op);
				cells[i].setSourceColumnIndex(sourceColumns[i]);
				cells[i].setSourceRowIndex(0);
				cells[i].setTargetColumnIndex(targetColumns[i]);
				cells[i].setTargetRowIndex(0);
			}
			tableFunc.setCellsTransform(cells);
			// The "new_" prefix makes the saving helper treat the function id as temporary and
			// assign a stored one.
			tableFunc.setId("new_" + source.getId() + "->" + target.getId());
			func = tableFunc;
		}
		// Any earlier function edge between the same two routines is removed from both ends first,
		// so the new edge replaces it.
		target.removeIncomingRoutineFunctionEdgeFromSource(source.getId());
		source.removeOutgoingRoutineFunctionEdgeForTarget(target.getId());
		RoutineFunctionEdge edge = new RoutineFunctionEdge();
		edge.setSourceRoutineParadigm(source);
		edge.setTargetRoutineParadigm(target);
		edge.setId("new_" + source.getId() + "->" + target.getId());
		edge.setName(source.getName() + "->" + target.getName());
		edge.setDescription("");
		// Takes the target's transaction id, which is empty until the transaction is saved; saving
		// sets it again.
		edge.setTransactionParadigmId(target.getTransactionParadigmId());
		edge.setFunction(func);
		source.addOutgoingRoutineFunctionEdge(edge);
		target.addIncomingRoutineFunctionEdge(edge);
	}

	/**
	 * Null when there is no atomic, no browsing manager or no mask; the caller then leaves the
	 * table size unset.
	 */
	protected static RecordMask getRecordMask(ZalmeRioAtomicParadigm atomic) {
		LinearBrowsingManager lbm = atomic == null ? null : atomic.getLbm();
		return lbm == null ? null : lbm.getRecordMask();
	}

	/**
	 * The transaction paradigm element, holding everything it needs to be loaded again: its
	 * alert actions and rules, the atomic paradigms and data sources its routines read, the
	 * routines, functions, edges and transaction filters.
	 */
	public static Element getXMLDescriptor(Document doc, UITransactionParadigmBuilder builder) {
		TransactionParadigm tran = builder.getTransactionParadigm();
		if (tran == null) {
			return null;
		}
		try {
			// The transaction builder's element is the root, and every section below is appended
			// to it; a null here ends the write with null.
			Element elem = new XMLTransactionParadigmBuilder().getTransactionParadigmDescriptor(doc, tran);
			if (elem == null) {
				return null;
			}
			BrainConfigurationRepository rep = builder.getConfigRep();
			List routines = builder.getRoutines();
			List edges = builder.getEdges();

			// Linked sets keep the first-seen order and write an action or rule shared by the
			// transaction and several edges only once.
			LinkedHashSet actions = new LinkedHashSet();
			LinkedHashSet rules = new LinkedHashSet();
			collectActions(actions, tran.getActionsForEventsMap() == null ? null : tran.getActionsForEventsMap().values());
			TransactionRule[] tranRules = tran.getRules() == null ? null : tran.getRules().getRules();
			for (int i = 0; tranRules != null && i < tranRules.length; i++) {
				rules.add(tranRules[i]);
			}
			// Only inner edges add actions and rules; start edges contribute nothing to these two
			// sections.
			for (int i = 0; i < edges.size(); i++) {
				if (edges.get(i) instanceof InnerEdgeParadigm) {
					InnerEdgeParadigm edge = (InnerEdgeParadigm) edges.get(i);
					collectActions(actions, edge.getActionsForEventsMap() == null ? null : edge.getActionsForEventsMap().values());
					Object[] edgeRules = edge.getRules() == null ? null : edge.getRules().getRules();
					for (int j = 0; edgeRules != null && j < edgeRules.length; j++) {
						rules.add(edgeRules[j]);
					}
				}
			}
			Element actionsElem = doc.createElement(XMLActionsBuilder.ACTIONS_ELE);
			for (Iterator iter = actions.iterator(); iter.hasNext();) {
				Element e = getActionElement(doc, (AlertAction) iter.next());
				if (e != null) {
					actionsElem.appendChild(e);
				}
			}
			elem.appendChild(actionsElem);
			Element rulesElem = doc.createElement(XMLRulesBuilder.RULES_ELE);
			for (Iterator iter = rules.iterator(); iter.hasNext();) {
				Object rule = iter.next();
				// Life cycle rules need their own builder; other AbstractRule objects use the
				// general one, and objects of any other type are skipped.
				if (rule instanceof AbstractRule) {
					Element e = rule instanceof LifeCycleRule ? new XMLLifeCycleRuleBuilder().getElementForRule(doc, (LifeCycleRule) rule)
							: new XMLRuleBuilder().getElementForRule(doc, (AbstractRule) rule);
					if (e != null) {
						rulesElem.appendChild(e);
					}
				}
			}
			elem.appendChild(rulesElem);

			XMLAtomicConfigurationBuilder atomicBuilder = new XMLAtomicConfigurationBuilder();
			Element routinesElem = doc.createElement(XMLRoutinesParadigmBuilder.ROUTINE_PARADIGMS_ELE);
			Element functionsElem = doc.createElement(XMLFunctionsBuilder.FUNCTIONS_ELE);
			Element funcEdgesElem = doc.createElement(XMLFunctionsBuilder.FUNCTION_EDGES_ELE);
			XMLFunctionsBuilder functionsBuilder = new XMLFunctionsBuilder();
			// A function used by several function edges is written once, while every edge is
			// written.
			HashSet functions = new HashSet();
			for (int i = 0; i < routines.size(); i++) {
				RoutineParadigm routine = (RoutineParadigm) routines.get(i);
				ZalmeRioAtomicParadigm atomic = builder.getAtomicByRoutineId(routine.getId());
				if (atomic != null) {
					// Each data source is appended just before its atomic paradigm, both directly
					// under the transaction element rather than inside a section.
					if (atomic.getDateSource() != null) {
						appendChild(elem, atomicBuilder.getDataSourceDescriptor(doc, atomic.getDateSource()));
					}
					appendChild(elem, atomicBuilder.getAtomicDescriptor(doc, atomic));
				}
				appendChild(routinesElem, new XMLAtomicRoutineParadigmBuilder().getRoutineParadigmDescriptor(doc, routine));
				NodeFunctionEdge[] funcEdges = routine.getIncomingRoutineFunctionEdge();
				for (int j = 0; funcEdges != null && j < funcEdges.length; j++) {
					Function func = funcEdges[j].getFunction();
					if (func != null && functions.add(func)) {
						appendChild(functionsElem, getFunctionBuilder(func).getElementForFunction(doc, func));
					}
					appendChild(funcEdgesElem, functionsBuilder.getFunctionEdgeElement(doc, funcEdges[j]));
				}
			}
			elem.appendChild(routinesElem);
			elem.appendChild(functionsElem);
			elem.appendChild(funcEdgesElem);

			XMLEdgesParadigmBuilder edgesBuilder = new XMLEdgesParadigmBuilder();
			Element edgesElem = doc.createElement(XMLEdgesParadigmBuilder.EDGES_ELE);
			for (int i = 0; i < edges.size(); i++) {
				Object edge = edges.get(i);
				if (edge instanceof InnerEdgeParadigm) {
					appendChild(edgesElem, edgesBuilder.getInnerEdgeParadigmDescriptor(doc, (InnerEdgeParadigm) edge));
				} else if (edge instanceof StartEdgeParadigm) {
					appendChild(edgesElem, edgesBuilder.getStartEdgeParadigmDescriptor(doc, (StartEdgeParadigm) edge));
				}
			}
			elem.appendChild(edgesElem);

			Element filtersElem = doc.createElement(XMLDataFiltersBuilder.FILTERS_ELE);
			XMLDataFiltersBuilder filtersBuilder = new XMLDataFiltersBuilder();
			// Filters come from the transaction; with no repository the section is left empty.
			HashSet filters = rep == null ? new HashSet() : tran.getAllTransactionFilters();
			for (Iterator iter = filters.iterator(); iter.hasNext();) {
				appendChild(filtersElem, filtersBuilder.getTransactionFilterDescriptor(doc, (FilterCollection) iter.next()));
			}
			elem.appendChild(filtersElem);
			return elem;
		} catch (Exception e) {
			// Any failure while building is logged and the whole descriptor is dropped, returning
			// null rather than a partial element.
			log.error("Failed to write the descriptor of transaction " + tran.getName(), e);
			return null;
		}
	}

	/**
	 * Anything that is not an Element, null included, is skipped.
	 */
	protected static void appendChild(Element parent, Object child) {
		if (child instanceof Element) {
			parent.appendChild((Element) child);
		}
	}

	/**
	 * The map values are expected to be AlertAction arrays; other values and null entries are
	 * skipped, and the set drops repeats.
	 */
	protected static void collectActions(Collection set, Collection actionArrays) {
		for (Iterator iter = actionArrays == null ? null : actionArrays.iterator(); iter != null && iter.hasNext();) {
			Object obj = iter.next();
			if (obj instanceof AlertAction[]) {
				AlertAction[] arr = (AlertAction[]) obj;
				for (int i = 0; i < arr.length; i++) {
					if (arr[i] != null) {
						set.add(arr[i]);
					}
				}
			}
		}
	}

	/**
	 * Specific action types are tested before the general builder, which takes any other action.
	 */
	protected static Element getActionElement(Document doc, AlertAction action) {
		if (action instanceof SystemOutAlertAction) {
			return new XMLSystemOutActionBuilder().getElementForAction(doc, (SystemOutAlertAction) action);
		}
		if (action instanceof MediaAlertAction) {
			return new XMLMediaActionBuilder().getElementForAction(doc, (MediaAlertAction) action);
		}
		if (action instanceof TaskAlertAction) {
			return new XMLTaskActionBuilder().getElementForAction(doc, (TaskAlertAction) action);
		}
		return new XMLActionBuilder().getElementForAction(doc, action);
	}

	/**
	 * The transaction table transform is tested before the plain table transform, so that if it is
	 * also one it still gets its own builder; anything else uses the general function builder.
	 */
	protected static XMLFunctionBuilder getFunctionBuilder(Function func) {
		if (func instanceof TransactionTableModelTransformFunction) {
			return new XMLTransactionTableModelTransformFunctionBuilder();
		}
		if (func instanceof TableModelTransformFunction) {
			return new XMLTableModelTransformFunctionBuilder();
		}
		return new XMLFunctionBuilder();
	}
}
