package zalmerio.logic.brain.computation;

import java.util.HashMap;
import java.util.List;

import zalmerio.logic.atomic.model.AtomicDataModel;
import zalmerio.logic.atomic.model.AtomicTableDataModel;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.common.DataModel;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.edge.InnerLogicEdge;
import zalmerio.logic.edge.LogicEdge;
import zalmerio.logic.edge.NodeLogicEdge;
import zalmerio.logic.edge.StartLogicEdge;
import zalmerio.logic.edge.TranToRoutineEdgeParadigm;
import zalmerio.logic.functions.Function;
import zalmerio.logic.functions.NodeFunctionEdge;
import zalmerio.logic.functions.NodeFunctionLogicEdge;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionParadigm;

public class RoutineHelperComputationUnit {

	protected BrainConfigurationRepository confRepository = BrainConfigurationRepository.getRepository();

	protected BrainSessionDataRepository dataRepository = null;
	protected BrainSessionConfigurationRepository sessionConfigRep = null;

	/**
	 * This constructor leaves dataRepository and sessionConfigRep null, so every method that reads
	 * those fields needs the other constructor.
	 */
	public RoutineHelperComputationUnit() {
	}

	public RoutineHelperComputationUnit(BrainSessionDataRepository dataRepository) {
		super();
		this.dataRepository = dataRepository;
		// dataRepository must not be null here. The session configuration is taken from it once
		// and is not refreshed later.
		this.sessionConfigRep = dataRepository.getSessionConfigRep();
	}

	/****
	 * applies the function of the paradigm edge of the specified logic edge to the
	 * data. this method returns null if the edge has no function
	 * 
	 * @param edge
	 * @param data
	 * @return the source result of the function, or null
	 */
	public AtomicDataModel getDataForSource(NodeFunctionLogicEdge edge, DataModel data) {
		// The logic edge carries only a paradigm id. The session configuration resolves it to the
		// paradigm edge whose function is applied.
		return getDataForSource(sessionConfigRep.getFunctionEdge(edge.getParadigmId()), data);

	}

	/****
	 * applies the function of the edge to the data. this method returns null if
	 * the edge has no function
	 * 
	 * @param edge
	 * @param data
	 * @return the source result of the function, or null
	 */
	public AtomicDataModel getDataForSource(NodeFunctionEdge edge, DataModel data) {

		Function func = edge.getFunction();
		if (func != null)
			return (AtomicDataModel) func.getSourceResult(data);
		else
			return null;

	}

	/****
	 * applies the function of the paradigm edge of the specified logic edge to the
	 * data. this method returns null if the edge has no function
	 * 
	 * @param edge
	 * @param data
	 * @return the target result of the function, or null
	 */
	public DataModel getDataForTarget(NodeFunctionLogicEdge edge, DataModel data) {
		return getDataForTarget(sessionConfigRep.getFunctionEdge(edge.getParadigmId()), data);

	}

	/****
	 * applies the function of the edge to the data. this method returns null if
	 * the edge has no function
	 * 
	 * @param edge
	 * @param data
	 * @return the target result of the function, or null
	 */
	public DataModel getDataForTarget(NodeFunctionEdge edge, DataModel data) {

		Function func = edge.getFunction();
		if (func != null)
			return func.getTargetResult(data);
		else
			return null;

	}

	/**
	 * get if the {@link Routine} is the first one to start transaction (has
	 * incoming edge of type {@link TranToRoutineEdgeParadigm}). Note: can be more
	 * than one first {@link Routine}
	 * 
	 * @param routine the {@link Routine} to be checked
	 * @return true if first, false otherwise
	 */
	public boolean isFirstRoutine(Routine routine) {
		RoutineParadigm paradigm = routine.getRoutineParadigm();
		// This looks at incoming edges in the paradigm graph, not in the runtime graph.
		List list = sessionConfigRep.incomingEdgesOf(paradigm);
		for (int i = 0; i < list.size(); i++) {
			// One TranToRoutineEdgeParadigm is enough. Other edge types are ignored.
			if (list.get(i) instanceof TranToRoutineEdgeParadigm)
				return true;
		}
		return false;

	}

	/***
	 * switch all dummy node edges with specified new node ( to implement the
	 * specialization and expansion), and the dummy will be removed from the
	 * repository
	 * 
	 * @param node
	 * @param dummy
	 * @param tran
	 * @param dataRepository
	 */
	public void switchRoutineWithDummy(NodeRuntimeInstance node, NodeRuntimeInstance dummy, Transaction tran,
			BrainSessionDataRepository dataRepository) {
		switchRoutineWithDummy(node, dummy, tran, dataRepository, true);
	}

	/***
	 * switch all dummy node edges with specified new node ( to implement the
	 * specialization and expansion), and the dummy will be removed from the
	 * repository if removeDummy is set
	 * 
	 * @param node
	 * @param dummy
	 * @param tran
	 * @param dataRepository
	 * @param removeDummy
	 */
	public void switchRoutineWithDummy(NodeRuntimeInstance node, NodeRuntimeInstance dummy, Transaction tran,
			BrainSessionDataRepository dataRepository, boolean removeDummy) {

		// The node must be in the repository before edges that point at it are added.
		dataRepository.addVertex(node);
		
		node.setParentTransaction(tran);

		List edges = dataRepository.outgoingEdgesOf(dummy);
		InnerLogicEdge routineEdge = null, newRoutineEdge = null;
		NodeLogicEdge nodeLogicEdge = null;
		// Iterating from the end means a removal at index i leaves the indices below i unchanged.
		for (int i = edges.size(); --i >= 0;) {
			nodeLogicEdge = (NodeLogicEdge) edges.get(i);
			// Only inner edges move to the new node. Other outgoing edges stay on the dummy, and
			// are removed with it if removeDummy is set.
			if (nodeLogicEdge instanceof InnerLogicEdge) {
				routineEdge = (InnerLogicEdge) nodeLogicEdge;
				// The order is: clone and re-attach the edge, add the clone, remove the original,
				// update the edge handler, then dispose the original. This way the repository
				// never holds a disposed edge.
				newRoutineEdge = (InnerLogicEdge) routineEdge.clone();
				newRoutineEdge.setSourceNode(node);
				dataRepository.addEdge(newRoutineEdge);
				dataRepository.removeEdge(routineEdge);
				dataRepository.getEdgeHandler().updateEdge(newRoutineEdge);
				routineEdge.dispose();
			}
		}
		edges = dataRepository.incomingEdgesOf(dummy);
		StartLogicEdge tranEdge = null;
		LogicEdge edge = null;
		for (int i = edges.size(); --i >= 0;) {
			edge = (LogicEdge) edges.get(i);
			// This is an identity check. Any edge whose source is the transaction itself is
			// assumed to be a StartLogicEdge.
			if (edge.getSource() == tran) {
				tranEdge = (StartLogicEdge) edge;
				StartLogicEdge newTranEdge = (StartLogicEdge) tranEdge.clone();
				newTranEdge.setTargetNode(node);
				dataRepository.addEdge(newTranEdge);
				dataRepository.removeEdge(edge);
				dataRepository.getEdgeHandler().updateEdge(newTranEdge);
				tranEdge.dispose();
			} else {
				if (edge instanceof InnerLogicEdge) {
					routineEdge = (InnerLogicEdge) edge;
					NodeRuntimeInstance source = routineEdge.getSourceNode();
					// Inner edges from a null source, or from a node of another transaction, stay
					// on the dummy.
					if (source != null && source.getParentTransaction() == tran) {
						newRoutineEdge = (InnerLogicEdge) routineEdge.clone();
						newRoutineEdge.setTargetNode(node);
						dataRepository.addEdge(newRoutineEdge);
						dataRepository.removeEdge(routineEdge);
						dataRepository.getEdgeHandler().updateEdge(newRoutineEdge);
						routineEdge.dispose();
					}
				}
			}
		}
		// functions edges
		NodeFunctionLogicEdge[] incomingEdges = dummy.getIncomingRoutineFunctionEdge();
		// Function edges are re-targeted in place, not cloned. The dummy still lists them until
		// clearFunctions is called.
		for (int i = 0; i < incomingEdges.length; i++) {
			incomingEdges[i].setTargetNode(node);
			node.addIncomingFunctionEdge(incomingEdges[i]);
		}
		NodeFunctionLogicEdge[] outgoingEdges = dummy.getOutgoingRoutineFunctionEdge();
		for (int i = 0; i < outgoingEdges.length; i++) {
			outgoingEdges[i].setSourceNode(node);
			node.addOutgoingFunctionEdge(outgoingEdges[i]);
		}

		// When removeDummy is false, the dummy stays in the repository together with any edges
		// that were not moved.
		if (removeDummy) {
			dummy.clearFunctions();
			dataRepository.removeVertex(dummy);
		}
	}

	/**
	 * check if transaction should be started depending on transaction paradigm and
	 * routine paradigm
	 * 
	 * @param routineParadigm
	 * @param transactionParadigm
	 */
	public boolean isRoutineShouldOpenTransaction(RoutineParadigm routineParadigm,
			TransactionParadigm transactionParadigm) {
		// open if the routine is a transaction opener or the transaction is a sub
		// transaction
		if (routineParadigm.isTransactionOpener() || transactionParadigm.isSubTransaction()) {
			return true;
		}
		return false;
	}

	/**
	 * update all incoming edges repeat count of the provided routine in the running
	 * transaction repository.
	 * 
	 * @param dataRepository
	 * @param oldRoutine
	 */
	public void updateEdgeRepeatCount(BrainSessionDataRepository dataRepository, NodeRuntimeInstance oldRoutine) {
		// Each call adds one to the count of every incoming edge.
		List edges = dataRepository.incomingEdgesOf(oldRoutine);
		for (int i = 0; i < edges.size(); i++) {
			LogicEdge edge = (LogicEdge) edges.get(i);
			dataRepository.getEdgeHandler().addEdgeCount(edge);
		}

	}

	/**
	 * this method will update the application name of the {@link Transaction} of
	 * the specified routine. <br>
	 * <span style='color:red'> PREREQUISITE, the {@link Routine} running must be
	 * not null, and its transaction must be not null too </span>
	 * 
	 * @param routine the {@link Routine} running
	 */
	public void updateRoutineApplicationName(TransactionParadigm transactionParadigm, Transaction tran, Routine routine) {
		// if application name is already defined, do not update it
		if(tran.getApplicationName() != null) {
			return;
		}
		// else, get the application name
		String value = getRoutineApplicationName(transactionParadigm, routine);
		// An empty string counts as no name.
		if (value != null && value.length() > 0) {
			dataRepository.getTransactionHandler().setTransactionApplicationName(tran, value);
		}

	}

	/**
	 * this method will return the application name of the {@link Transaction} of
	 * the corresponding {@link Routine}
	 * 
	 * @param routine the {@link Routine} running
	 */
	public String getRoutineApplicationName(TransactionParadigm transactionParadigm, Routine routine) {

		String atomicId = transactionParadigm.getApplicationNameAtomicId();
		// Only a routine whose atomic paradigm id equals the configured atomic id can supply the
		// name.
		if (atomicId == null || !atomicId.equals(routine.getAtomic().getAtomicParadigmId())) {
			return null;
		}
		int index = transactionParadigm.getApplicationNameAtomicDataIndex();
		// A negative index means no column is configured.
		if (index < 0) {
			return null;
		}
		// The data model must be an AtomicTableDataModel. Only row 0 is read; for example, index 2
		// gives the value at row 0, column 2, as a string.
		AtomicTableDataModel model = (AtomicTableDataModel) routine.getAtomic().getDataModel();
		Object obj = model.getValueAt(0, index);
		if (obj != null) {
			return obj.toString();
		}
		return null;

	}
	/**
	 * returns the dummy (place holder) {@link Routine} registered for the
	 * specified routine key in the specified {@link TransactionParadigm}. the
	 * dummy node can be identified from the regular node by
	 * {@link NodeRuntimeInstance#isDummy()}.
	 * 
	 * @param routineKey
	 * @param tranParadigm
	 * @return the {@link Routine} corresponding to the specified key, or null
	 */
	public Routine getDummyRoutine(String routineKey, TransactionParadigm tranParadigm) {
		// A null paradigm is passed on as a null transaction id.
		return getDummyRoutine(routineKey, tranParadigm == null ? (String) null : tranParadigm.getId());
	}
	/**
	 * returns the first dummy (place holder) {@link Routine} found for the
	 * specified routine keys in the specified {@link TransactionParadigm}. the
	 * dummy node can be identified from the regular node by
	 * {@link NodeRuntimeInstance#isDummy()}.
	 * 
	 * @param routineId
	 * @param tranParadigm
	 * @return the {@link Routine} corresponding to one of the specified keys, or
	 *         null
	 */
	public Routine getDummyRoutine(String[] routineId, TransactionParadigm tranParadigm) {
		return getDummyRoutine(routineId, tranParadigm == null ? (String) null : tranParadigm.getId());
	}

	/**
	 * returns the dummy (place holder) {@link Routine} registered for the
	 * specified routine key in the transaction paradigm with the specified id.
	 * the dummy node can be identified from the regular node by
	 * {@link NodeRuntimeInstance#isDummy()}.
	 * 
	 * @param routineId
	 * @param transactionId
	 * @return the {@link Routine} corresponding to the specified key, or null
	 */
	public Routine getDummyRoutine(String routineId, String transactionId) {
		// A null key returns null without a repository lookup.
		if (routineId == null) {
			return null;
		}
		return dataRepository.getRoutineHandler().getRoutineByKey(routineId, transactionId);
	}

	/**
	 * returns the first dummy (place holder) {@link Routine} found for the
	 * specified routine keys in the transaction paradigm with the specified id.
	 * the dummy node can be identified from the regular node by
	 * {@link NodeRuntimeInstance#isDummy()}.
	 * 
	 * @param routineId
	 * @param transactionId
	 * @return the {@link Routine} corresponding to one of the specified keys, or
	 *         null
	 */
	public Routine getDummyRoutine(String[] routineId, String transactionId) {
		if (routineId == null) {
			return null;
		}
		Routine result = null;
		// The array order sets the priority. An empty array returns null.
		for (int i = 0; i < routineId.length; i++) {
			result = getDummyRoutine(routineId[i], transactionId);
			if (result != null) {
				return result;
			}
		}
		return result;
	}

	/**
	 * this will create all missing incoming and outgoing function edges for the
	 * specified {@link NodeRuntimeInstance}. <span style="color: red">
	 * PREREQUISITE! the {@link NodeRuntimeInstance} must be created, and its
	 * dependent dummies must be created too, in addition, both
	 * {@link BrainSessionDataRepository} and the specified {@link Transaction}
	 * must be defined.
	 * 
	 * @param node
	 * @param dummiesMap nodes mapped by "type_id"
	 * @param transaction
	 */
	public void createFunctionEdgeForNode(NodeRuntimeInstance node, HashMap dummiesMap, Transaction transaction) {
		// create the all function edges incoming
		NodeFunctionEdge[] incomingEdges = node.getParadigm().getIncomingRoutineFunctionEdge();
		NodeModelParadigm nodeModelParadigm = null;
		for (int i = 0; i < incomingEdges.length; i++) {
			// Paradigm edges that already exist on the node are skipped, so repeated calls do not
			// create duplicates.
			if (node.isContainIncomingFunctionEdge(incomingEdges[i]))
				continue;
			nodeModelParadigm = incomingEdges[i].getSourceParadigm();
			String sourceType = nodeModelParadigm.getNodeType();
			String sourceId = nodeModelParadigm.getId();
			// The map key is node type, underscore, id; for example type "routine" with id "R1"
			// gives "routine_R1".
			NodeRuntimeInstance sourceNode = (NodeRuntimeInstance) dummiesMap.get(sourceType + "_" + sourceId);
			// If the source dummy is missing, the edge is silently skipped and can be created by a
			// later call.
			if (sourceNode != null) {
				NodeFunctionLogicEdge edge = (incomingEdges[i]).createLogicEdge(sourceNode,
						node, transaction, dataRepository);
				// register the edge to the node
				node.addIncomingFunctionEdge(edge);
				// register the edge to the related node
				sourceNode.addOutgoingFunctionEdge(edge);
			}
		}
		// create the all function edges outgoing
		NodeFunctionEdge[] outgoingEdges = node.getParadigm().getOutgoingRoutineFunctionEdge();
		for (int i = 0; i < outgoingEdges.length; i++) {
			if (node.isContainOutgoingFunctionEdge(outgoingEdges[i]))
				continue;
			nodeModelParadigm = outgoingEdges[i].getTargetParadigm();
			String targetType = nodeModelParadigm.getNodeType();
			String targetId = nodeModelParadigm.getId();
			NodeRuntimeInstance targetNode = (NodeRuntimeInstance) dummiesMap.get(targetType + "_" + targetId);
			if (targetNode != null) {
				NodeFunctionLogicEdge edge = (outgoingEdges[i]).createLogicEdge(node,
						targetNode, transaction, dataRepository);
				// register the edge to the node
				node.addOutgoingFunctionEdge(edge);
				// register the edge to the related node
				targetNode.addIncomingFunctionEdge(edge);
			}
		}
	}

}
