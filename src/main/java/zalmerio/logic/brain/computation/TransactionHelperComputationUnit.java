/*
 * Finds, builds and re-keys runtime transactions in a session graph held by the data repository,
 * following the configured paradigm graph. The scan methods walk function edges backward and then
 * forward from a paradigm. At each step they derive the neighbour's data and key, then look up an
 * already registered runtime node under that key to reach the transaction it belongs to. The build
 * methods fill out a sub-transaction around a node: they replace a registered dummy with the real
 * node or create new keyed dummies, then wire function edges and inner edges between them. The
 * compute-keys methods later walk the runtime edges, recompute keys from data and register the
 * nodes again under the new keys. Recursive walks share a visited map or set keyed by paradigm
 * type and id, and the computeKeys and isLinear flags switch parts of the walks off.
 */
package zalmerio.logic.brain.computation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import zalmerio.logic.atomic.model.AtomicDataModel;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.brain.CleanerManager;
import zalmerio.logic.common.DataModel;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.edge.EdgeParadigm;
import zalmerio.logic.edge.InnerEdgeParadigm;
import zalmerio.logic.edge.NodesEdgeParadigm;
import zalmerio.logic.edge.SimpleLogicEdge;
import zalmerio.logic.edge.StartEdgeParadigm;
import zalmerio.logic.functions.Function;
import zalmerio.logic.functions.NodeFunctionEdge;
import zalmerio.logic.functions.NodeFunctionLogicEdge;
import zalmerio.logic.functions.transform.TransactionTableModelTransformFunction;
import zalmerio.logic.routine.data.DummyRoutine;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.transaction.data.DefaultTransactionDataModel;
import zalmerio.logic.transaction.data.DefaultTransactionModel;
import zalmerio.logic.transaction.data.DummyTransaction;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionParadigm;

public class TransactionHelperComputationUnit {

	/**
	 * Session graph and node registry. Every lookup, vertex and edge goes through it, so most
	 * methods need the four-argument constructor to have run.
	 */
	protected BrainSessionDataRepository dataRepository = null;
	/**
	 * Derives data along function edges, looks up dummy routines by key and swaps dummies for real
	 * routines.
	 */
	protected RoutineHelperComputationUnit routineUnit;
	/**
	 * Computes keys from data and default dummy keys. Its key handler, when present, expands one
	 * key into several candidate keys.
	 */
	protected KeysComputationUnit keysUnit;
	/**
	 * Receives the transactions handed over by removeOldTransaction.
	 */
	protected CleanerManager cleaner;
	/**
	 * When false, buildSubTransaction adds no vertices and explores no function edges, and
	 * computeKeysForNodeRuntimeInstance only marks the node as visited.
	 */
	protected boolean computeKeys = true;
	/**
	 * Taken from the data repository in the constructor; supplies the paradigm graph's edges and
	 * function edges. Stays null with the no-argument constructor.
	 */
	protected BrainSessionConfigurationRepository sessionConfigRep = null;
	/**
	 * Global configuration, read only by getTransactionByRoutineKey to resolve a transaction
	 * paradigm by id.
	 */
	protected BrainConfigurationRepository configRep = BrainConfigurationRepository.getRepository();
	/**
	 * Turns on progress messages on standard output in the methods that check it. The failure
	 * message in updateTransactionModel prints regardless.
	 */
	protected boolean writeToConsole = false;
	/**
	 * When true, scans never go forward from a paradigm and key computation never goes backward.
	 */
	protected boolean isLinear = false;

	/**
	 * Leaves the repository, units and session configuration null, so the methods that use them
	 * cannot run until those fields are set.
	 */
	public TransactionHelperComputationUnit() {
	}

	/**
	 * Reads the session configuration from dataRepository at once, so a null repository fails
	 * here.
	 */
	public TransactionHelperComputationUnit(BrainSessionDataRepository dataRepository,
			RoutineHelperComputationUnit routineUnit, KeysComputationUnit keysUnit, CleanerManager cleaner) {
		this.dataRepository = dataRepository;
		sessionConfigRep = dataRepository.getSessionConfigRep();
		this.routineUnit = routineUnit;
		this.keysUnit = keysUnit;
		this.cleaner = cleaner;
	}
	
	public boolean isLinear() {
		return isLinear;
	}

	public void setLinear(boolean isLinear) {
		this.isLinear = isLinear;
	}

	/**
	 * Collects the transactions reachable from a paradigm through keyed neighbours, using a fresh
	 * result list and a fresh map of transaction data models. idsSet belongs to the caller and
	 * receives the key of every paradigm visited, so reusing it across calls skips paradigms
	 * already seen. The parent paradigm's id sets the level to which every found transaction is
	 * raised. Returns null rather than an empty array when nothing survives removeUsedNode.
	 */
	public Transaction[] scanForTransaction(final NodeModelParadigm nodeModelParadigm,
			final TransactionParadigm parentTransactionParadigm, final DataModel data, final Set idsSet,
			boolean scanAll) {
		ArrayList transactions = new ArrayList();
		HashMap tranDataModels = new HashMap();
		scanForTransaction(nodeModelParadigm, parentTransactionParadigm, data, idsSet, transactions, scanAll,
				parentTransactionParadigm.getId(), null, tranDataModels);
		transactions = removeUsedNode(transactions, nodeModelParadigm);
		return transactions.size() == 0 ? null : (Transaction[]) transactions
				.toArray(new Transaction[transactions.size()]);
	}

	/**
	 * Keeps only the scanned transactions that the paradigm's node can still join. For a
	 * single-logic paradigm, a transaction is dropped if it already holds a runtime node with a
	 * non-null id for that paradigm. For any paradigm, it is also dropped when a linear inner edge
	 * leads to a target that already has such a node in the transaction. Example: paradigm R with
	 * a linear edge to S; a transaction already holding S with an id is removed, and one whose S
	 * has a null id is kept.
	 */
	protected ArrayList removeUsedNode(ArrayList transactions, NodeModelParadigm nodeModelParadigm) {
		ArrayList list = new ArrayList();
		// for single nodes, keep only transactions in which the node is not already used
		boolean isSingle = nodeModelParadigm.isLogicFromType(NodeModelParadigm.SINGLE_LOGIC_TYPE);
		for (int i = 0; i < transactions.size(); i++) {
			Transaction tran = (Transaction) transactions.get(i);

			boolean addNode = false;
			if (isSingle) {
				NodeRuntimeInstance routine = dataRepository.getNodeForTransaction(tran,
						nodeModelParadigm.getNodeType(), nodeModelParadigm.getId());
				// A node with a null id counts the same as no node, so the transaction stays
				// eligible.
				if ((routine == null) || (routine.getId() == null)) {
					addNode = true;
				}

			} else {
				addNode = true;
			}

			// The paradigm's outgoing edges are read again for each transaction, and the inner
			// loop runs only while the transaction is still eligible.
			List outgoingEdges = sessionConfigRep.outgoingEdgesOf(nodeModelParadigm);
			NodesEdgeParadigm nodeEdge = null;
			for (int j = 0; (addNode) && (j < outgoingEdges.size()); j++) {
				nodeEdge = (NodesEdgeParadigm) outgoingEdges.get(j);
				if ((nodeEdge instanceof InnerEdgeParadigm)) {
					InnerEdgeParadigm edge = (InnerEdgeParadigm) nodeEdge;
					// Only linear inner edges take part; other edge kinds never exclude a
					// transaction.
					if (edge.isLogicFromType(EdgeParadigm.LINEAR_LOGIC_TYPE)) {
						NodeModelParadigm target = edge.getTargetParadigm();
						NodeRuntimeInstance node = dataRepository.getNodeForTransaction(tran, target.getNodeType(),
								target.getId());
						if ((node != null) && (node.getId() != null)) {
							addNode = false;
							break;
						}
					}
				}
			}
			if (addNode) {
				list.add(tran);
			}
		}

		return list;
	}

	/**
	 * Recursive step shared by both scan directions. The visited key is the node type, an
	 * underscore and the id; for example, type routineParadigm with id 7 gives routineParadigm_7.
	 * A paradigm already in idsSet is skipped, so cycles in the paradigm graph end.
	 */
	protected void scanForTransaction(NodeModelParadigm nodeModelParadigm,
			TransactionParadigm parentTransactionParadigm, DataModel data, Set idsSet, ArrayList transactions,
			boolean scanAll, String parentTransactionParadigmId, DataModel parentDataModel,
			HashMap tranDataModels) {
		if (idsSet.contains(nodeModelParadigm.getNodeType() + "_" + nodeModelParadigm.getId())) {
			return;
		}

		// Remembers a transaction data model passed in for a transaction paradigm, so the forward
		// and backward steps reuse it instead of creating a second one for the same paradigm id.
		if ((nodeModelParadigm.getNodeType().equals("TransactionParadigm"))
				&& ((data instanceof DefaultTransactionDataModel))) {
			tranDataModels.put(nodeModelParadigm.getId(), data);
		}

		// Marked before recursing, so neighbours that lead back here stop at the check above.
		idsSet.add(nodeModelParadigm.getNodeType() + "_" + nodeModelParadigm.getId());

		scanTransactionBackward(nodeModelParadigm, parentTransactionParadigm, data, idsSet, transactions, scanAll,
				parentTransactionParadigmId, parentDataModel, tranDataModels);

		// The forward scan runs only if the backward scan found nothing or all results are wanted,
		// and never in linear mode. Example: with scanAll false and one transaction already found
		// backward, the forward step is skipped.
		if (((scanAll) || (transactions.size() == 0)) && !isLinear) {
			scanTransactionForward(nodeModelParadigm, parentTransactionParadigm, data, idsSet, transactions, scanAll,
					parentTransactionParadigmId, parentDataModel, tranDataModels);
		}
	}

	/**
	 * For each outgoing function edge, derives the target's data from this paradigm's data,
	 * computes the target key and looks up the runtime node already registered under it. A found
	 * node contributes its parent transaction, raised to the paradigm named by
	 * parentTransactionParadigmId. When no node is found, the scan recurses into the target. With
	 * scanAll false it returns as soon as one transaction is in the list.
	 */
	public void scanTransactionForward(NodeModelParadigm nodeModelParadigm, TransactionParadigm transactionParadigm,
			DataModel data, Set idsSet, ArrayList transactions, boolean scanAll, String parentTransactionParadigmId,
			DataModel parentDataModel, HashMap tranDataModels) {
		Transaction result = null;
		NodeFunctionEdge[] edges = nodeModelParadigm.getOutgoingRoutineFunctionEdge();
		DataModel targetData = null;
		String targetKey = null;
		for (int i = 0; i < edges.length; i++) {
			NodeModelParadigm target = edges[i].getTargetParadigm();
			String targetType = target.getNodeType();
			targetData = routineUnit.getDataForTarget(edges[i], data);
			// An edge whose target data cannot be derived is passed over entirely, with no
			// recursion through it.
			if (targetData != null) {
				if (targetType.equals("TransactionParadigm")) {
					NodeFunctionEdge edge = sessionConfigRep.getFunctionEdge(edges[i].getId());
					Function f = edge.getFunction();
					// A table-transform edge into a transaction paradigm feeds one routine inside
					// that transaction. The target data is stored in the transaction's data model
					// under the target routine paradigm id, and the scan continues from that
					// routine with the transaction paradigm as the enclosing paradigm.
					if ((f instanceof TransactionTableModelTransformFunction)) {
						TransactionParadigm t = (TransactionParadigm) target;
						DefaultTransactionDataModel transactionDataModel = (DefaultTransactionDataModel) tranDataModels
								.get(t.getId());
						// One data model per transaction paradigm id per scan, shared through
						// tranDataModels, so several edges into the same transaction fill a single
						// model.
						if (transactionDataModel == null) {
							transactionDataModel = new DefaultTransactionDataModel(dataRepository, sessionConfigRep,
									routineUnit, keysUnit);
							tranDataModels.put(t.getId(), transactionDataModel);
						}

						TransactionTableModelTransformFunction func = (TransactionTableModelTransformFunction) f;
						String targetRoutineParadigmId = func.getTargetRoutineParadigmId();
						if (targetRoutineParadigmId != null) {
							transactionDataModel.addRoutineNode(targetRoutineParadigmId, targetData);
							NodeModelParadigm routineParadigm = sessionConfigRep
									.getNodeModelParadigmByTypeAndId("routineParadigm", targetRoutineParadigmId);
							scanForTransaction(routineParadigm, t, targetData, idsSet, transactions, scanAll,
									parentTransactionParadigmId, transactionDataModel, tranDataModels);
						}
						// From here on, the transaction's data model, not the raw edge data,
						// stands for the target when its key is computed.
						targetData = transactionDataModel;
					}
				}
				// With a key handler, the edge-specific key is used. Without one, the target is
				// keyed as a routine from atomic data, so on that path the target is expected to
				// be a RoutineParadigm and the data an AtomicDataModel.
				targetKey = keysUnit.getKeyHandler() != null ? keysUnit.getKeyForTarget(edges[i], targetData,
						target.getId()) : keysUnit.getKeyForRoutine((RoutineParadigm) target,
						(AtomicDataModel) targetData, sessionConfigRep);
				NodeRuntimeInstance tmpNode = null;
				if (targetKey != null) {
					// Paradigm type names here are TransactionParadigm and routineParadigm. With a
					// key handler, the key is expanded into candidate keys, and for transactions
					// the first candidate with a registered match wins.
					if (target.getNodeType().equals("TransactionParadigm")) {
						if (keysUnit.getKeyHandler() == null) {
							tmpNode = getDummyTransaction(targetKey, transactionParadigm);
						} else {
							tmpNode = getDummyTransaction(keysUnit.getKeyHandler().createKeysFromKey(targetKey),
									transactionParadigm);
						}
					} else if (target.getNodeType().equals("routineParadigm")) {
						if (keysUnit.getKeyHandler() == null) {
							tmpNode = routineUnit.getDummyRoutine(targetKey, transactionParadigm);
						} else {
							tmpNode = routineUnit.getDummyRoutine(
									keysUnit.getKeyHandler().createKeysFromKey(targetKey), transactionParadigm);
						}
					}
					if (tmpNode != null) {
						// The found node's parent transaction is climbed to the ancestor whose
						// paradigm id equals parentTransactionParadigmId, so results are always at
						// the level the caller asked for.
						result = tmpNode.getParentTransaction();
						if (result != null) {
							result = getParentTransactionByParadigmId(result, parentTransactionParadigmId);
						}
						// A node whose ancestry lacks that paradigm, a transaction no longer in
						// the graph, or a duplicate is passed over. The continue also skips
						// recursing into this target.
						if ((result == null) || (!this.dataRepository.containsVertex(result))
								|| (transactions.contains(result))) {
							continue;
						}
						transactions.add(result);
						if (!scanAll) {
							return;
						}
					}
				}
				// Reached when the key was null or no node is registered under it; the scan then
				// looks further through the target.
				if (tmpNode == null) {
					// During a transaction table scan, data passed from a routine to a neighbour
					// is also recorded in the enclosing transaction data model under the
					// neighbour's paradigm id.
					if ((parentDataModel != null) && ((parentDataModel instanceof DefaultTransactionDataModel))) {
						DefaultTransactionDataModel m = (DefaultTransactionDataModel) parentDataModel;
						if (nodeModelParadigm.getNodeType().equals("routineParadigm")) {
							m.addRoutineNode(target.getId(), targetData);
						}
					}

					scanForTransaction(target, transactionParadigm, targetData, idsSet, transactions, scanAll,
							parentTransactionParadigmId, parentDataModel, tranDataModels);
					if ((!scanAll) && (transactions.size() > 0))
						return;
				}
			}
		}
	}

	/**
	 * Mirror of scanTransactionForward over incoming function edges, using the source routine
	 * paradigm id of table-transform functions. Unlike the forward step, the key is computed
	 * before a transaction source's data is replaced by its transaction data model, so the key
	 * comes from the raw edge data.
	 */
	public void scanTransactionBackward(NodeModelParadigm nodeModelParadigm, TransactionParadigm transactionParadigm,
			DataModel data, Set idsSet, ArrayList transactions, boolean scanAll, String parentTransactionParadigmId,
			DataModel parentDataModel, HashMap tranDataModels) {
		Transaction result = null;
		NodeFunctionEdge[] edges = nodeModelParadigm.getIncomingRoutineFunctionEdge();
		DataModel sourceData = null;
		String sourceKey = null;
		for (int i = 0; i < edges.length; i++) {
			NodeModelParadigm source = edges[i].getSourceParadigm();
			String sourceType = source.getNodeType();
			sourceData = routineUnit.getDataForSource(edges[i], data);
			if (sourceData != null) {
				sourceKey = keysUnit.getKeyHandler() != null ? keysUnit.getKeyForSource(edges[i], sourceData,
						source.getId()) : keysUnit.getKeyForRoutine((RoutineParadigm) source,
						(AtomicDataModel) sourceData, sessionConfigRep);
				NodeRuntimeInstance tmpNode = null;
				// The table-transform handling sits inside this check. A transaction source with
				// no key is therefore not filled into a transaction data model and is scanned
				// further with its raw data.
				if (sourceKey != null) {
					if (sourceType.equals("TransactionParadigm")) {
						NodeFunctionEdge edge = sessionConfigRep.getFunctionEdge(edges[i].getId());
						Function f = edge.getFunction();
						if ((f instanceof TransactionTableModelTransformFunction)) {
							TransactionParadigm t = (TransactionParadigm) source;
							DefaultTransactionDataModel transactionDataModel = (DefaultTransactionDataModel) tranDataModels
									.get(t.getId());
							if (transactionDataModel == null) {
								transactionDataModel = new DefaultTransactionDataModel(dataRepository, sessionConfigRep,
										routineUnit, keysUnit);
								tranDataModels.put(t.getId(), transactionDataModel);
							}

							TransactionTableModelTransformFunction func = (TransactionTableModelTransformFunction) f;
							String sourceRoutineParadigmId = func.getSourceRoutineParadigmId();
							if (sourceRoutineParadigmId != null) {
								transactionDataModel.addRoutineNode(sourceRoutineParadigmId, sourceData);
								NodeModelParadigm routineParadigm = sessionConfigRep
										.getNodeModelParadigmByTypeAndId("routineParadigm", sourceRoutineParadigmId);
								scanForTransaction(routineParadigm, t, sourceData, idsSet, transactions, scanAll,
										parentTransactionParadigmId, transactionDataModel, tranDataModels);
							}
							sourceData = transactionDataModel;
						}
					}
					if (source.getNodeType().equals("TransactionParadigm")) {
						if (keysUnit.getKeyHandler() == null) {
							tmpNode = getDummyTransaction(sourceKey, transactionParadigm);
						} else {
							tmpNode = getDummyTransaction(keysUnit.getKeyHandler().createKeysFromKey(sourceKey),
									transactionParadigm);
						}
					} else if (source.getNodeType().equals("routineParadigm")) {
						if (keysUnit.getKeyHandler() == null) {
							tmpNode = routineUnit.getDummyRoutine(sourceKey, transactionParadigm);
						} else {
							tmpNode = routineUnit.getDummyRoutine(
									keysUnit.getKeyHandler().createKeysFromKey(sourceKey), transactionParadigm);
						}
					}
					if (tmpNode != null) {
						result = tmpNode.getParentTransaction();
						if (result != null) {
							result = getParentTransactionByParadigmId(result, parentTransactionParadigmId);
						}
						if ((result == null) || (!this.dataRepository.containsVertex(result))
								|| (transactions.contains(result))) {
							continue;
						}
						transactions.add(result);
						if (!scanAll) {
							return;
						}
					}
				}
				if (tmpNode == null) {
					if ((parentDataModel != null) && ((parentDataModel instanceof DefaultTransactionDataModel))) {
						DefaultTransactionDataModel m = (DefaultTransactionDataModel) parentDataModel;
						if (nodeModelParadigm.getNodeType().equals("routineParadigm")) {
							m.addRoutineNode(source.getId(), sourceData);
						}
					}

					scanForTransaction(source, transactionParadigm, sourceData, idsSet, transactions, scanAll,
							parentTransactionParadigmId, parentDataModel, tranDataModels);
					if ((!scanAll) && (transactions.size() > 0))
						return;
				}
			}
		}
	}

	/**
	 * Walks up the parent chain, starting with tran itself, and returns the first transaction
	 * whose paradigm id matches, or null when the chain ends. Example: tran of paradigm B whose
	 * parent is of paradigm A; asking for A returns the parent, and asking for C returns null.
	 */
	protected Transaction getParentTransactionByParadigmId(Transaction tran, String parentTransactionParadigmId) {
		if (tran == null)
			return null;
		if (tran.getTransactionParadigmID().equals(parentTransactionParadigmId)) {
			return tran;
		}
		Transaction parentTransaction = tran.getParentTransaction();
		return getParentTransactionByParadigmId(parentTransaction, parentTransactionParadigmId);
	}

	/**
	 * Scans from every entry node of a transaction paradigm, meaning the targets of its start
	 * edges. Each scan gets its own fresh data model map but shares idsSet and the result list.
	 * Stops after the first start edge that yields a result when scanAll is false.
	 */
	public void scanTransactionNodes(TransactionParadigm transactionParadigm,
			TransactionParadigm parentTransactionParadigm, DataModel data, Set idsSet, ArrayList transactions,
			boolean scanAll, String parentTransactionParadigmId) {
		List outgoingEdges = sessionConfigRep.outgoingEdgesOf(transactionParadigm);
		NodesEdgeParadigm nodeEdge = null;
		for (int i = 0; i < outgoingEdges.size(); i++) {
			nodeEdge = (NodesEdgeParadigm) outgoingEdges.get(i);
			if ((nodeEdge instanceof StartEdgeParadigm)) {
				StartEdgeParadigm edge = (StartEdgeParadigm) nodeEdge;
				NodeModelParadigm target = edge.getTargetParadigm();
				scanForTransaction(target, transactionParadigm, data, idsSet, transactions, scanAll,
						parentTransactionParadigmId, null, new HashMap());
				if ((!scanAll) && (transactions.size() > 0))
					return;
			}
		}
	}

	/**
	 * Adds every routine of the given routine's parent transaction, keyed by routine id. Null
	 * entries are skipped, and a missing array adds nothing.
	 */
	public void addRoutinesFromTransaction(Routine routine, HashMap routines) {
		Routine[] routinesArr = dataRepository.getRoutinesForTransaction(routine.getParentTransaction());
		if (routinesArr == null) {
			return;
		}
		for (int i = 0; i < routinesArr.length; i++)
			if (routinesArr[i] != null)
				routines.put(routinesArr[i].getId(), routinesArr[i]);
	}

	/**
	 * Keys use each runtime instance's paradigm type and paradigm id. Later entries with the same
	 * key overwrite earlier ones.
	 */
	public void addNodesFromTransaction(NodeRuntimeInstance node, HashMap nodes) {
		// Routines of the node's own parent transaction go in first, then that transaction's child
		// transactions. A missing routine array does not stop the child transactions from being
		// added.
		Routine[] routinesArr = dataRepository.getRoutinesForTransaction(node.getParentTransaction());
		if (routinesArr != null) {
			for (int i = 0; i < routinesArr.length; i++) {
				if (routinesArr[i] == null)
					continue;
				nodes.put(routinesArr[i].getParadigm().getNodeType() + "_" + routinesArr[i].getParadigm().getId(),
						routinesArr[i]);
			}
		}

		Transaction[] transactionsArr = dataRepository.getTransactionsForParentTransaction(node.getParentTransaction());
		if (transactionsArr == null) {
			return;
		}
		for (int i = 0; i < transactionsArr.length; i++) {
			if (transactionsArr[i] == null)
				continue;
			nodes.put(transactionsArr[i].getParadigm().getNodeType() + "_" + transactionsArr[i].getParadigm().getId(),
					transactionsArr[i]);
		}
	}

	/**
	 * Linear search returning the first non-null routine whose routine paradigm id matches.
	 * Returns null if none matches or the repository has no routines for the transaction.
	 */
	public Routine getFirstRoutineFromTransaction(Transaction tran, String routineParadigmId) {
		Routine[] routinesArr = dataRepository.getRoutinesForTransaction(tran);
		if (routinesArr == null) {
			return null;
		}
		for (int i = 0; i < routinesArr.length; i++) {
			if ((routinesArr[i] == null)
					|| (!routinesArr[i].getRoutineParadigm().getId().equals(routineParadigmId))) {
				continue;
			}
			return routinesArr[i];
		}

		return null;
	}

	/**
	 * Same search over the child transactions of parentTransaction, matching on paradigm id.
	 */
	public Transaction getFirstTransactionFromParentTransaction(Transaction parentTransaction, String tranParadigmId) {
		Transaction[] transactionsArr = dataRepository.getTransactionsForParentTransaction(parentTransaction);
		if (transactionsArr == null) {
			return null;
		}
		for (int i = 0; i < transactionsArr.length; i++) {
			if ((transactionsArr[i] == null)
					|| (!transactionsArr[i].getParadigm().getId().equals(tranParadigmId))) {
				continue;
			}
			return transactionsArr[i];
		}

		return null;
	}

	/**
	 * Convenience entry that passes no existing-node map, so the map is built from the node's
	 * parent transaction.
	 */
	public void buildSubTransaction(NodeRuntimeInstance node, NodeModelParadigm nodeModelParadigm,
			TransactionParadigm parentTransactionParadigm, Transaction parentTransaction, DataModel data, HashMap nodes) {
		buildSubTransaction(node, nodeModelParadigm, parentTransactionParadigm, parentTransaction, data, nodes, null);
	}

	/**
	 * Fills out a node and, recursively, its function-edge neighbours inside parentTransaction.
	 * nodes records what this build has handled, keyed by paradigm type and id. existingNodes
	 * holds what the transaction already had; it is filled once at the top call and shared by the
	 * recursion. A registered dummy with the node's default key is replaced by the node; otherwise
	 * the node itself is added to the graph.
	 */
	public void buildSubTransaction(NodeRuntimeInstance node, NodeModelParadigm nodeModelParadigm,
			TransactionParadigm parentTransactionParadigm, Transaction parentTransaction, DataModel data, HashMap nodes,
			HashMap existingNodes) {
		if (existingNodes == null) {
			existingNodes = new HashMap();
			addNodesFromTransaction(node, existingNodes);
		}
		// Guards against cycles and repeated work: a paradigm already handled in this build is not
		// visited again, and it is recorded before any recursion.
		if (nodes.containsKey(nodeModelParadigm.getNodeType() + "_" + nodeModelParadigm.getId())) {
			return;
		}
		nodes.put(nodeModelParadigm.getNodeType() + "_" + nodeModelParadigm.getId(), node);

		NodeRuntimeInstance dummy = null;

		// Runtime type names are Routine and Transaction, unlike the paradigm type names used
		// elsewhere. Any other type finds no dummy.
		String nodeType = node.getNodeType();
		if (nodeType.equals("Routine")) {
			dummy = routineUnit.getDummyRoutine(keysUnit.createKeyDefaultDummyKey(node), parentTransactionParadigm);
		} else if (nodeType.equals("Transaction")) {
			dummy = getDummyTransaction(keysUnit.createKeyDefaultDummyKey(node), parentTransactionParadigm);
		}

		// No dummy, or the registered dummy is this very node, means the node is new to the graph.
		// With computeKeys off the method returns here, so neither a vertex nor any edges are
		// added.
		if ((dummy == null) || (node == dummy)) {
			if (!computeKeys)
				return;
			this.dataRepository.addVertex(node);
		} else {
			// replace the existing dummy with the real node
			if (nodeType.equals("Routine")) {
				// For a routine, switchRoutineWithDummy runs before the dummy is deleted; for a
				// transaction, the dummy is deleted first and then switched.
				routineUnit.switchRoutineWithDummy(node, dummy, parentTransaction, dataRepository);
				dataRepository.getRoutineHandler().deleteDummyRoutine((DummyRoutine) dummy);
			} else if (nodeType.equals("Transaction")) {
				dataRepository.getTransactionHandler().deleteDummyTransaction((DummyTransaction) dummy, dataRepository);
				routineUnit.switchRoutineWithDummy(node, dummy, parentTransaction, dataRepository);
			}

			// The dummy's entry is dropped from existingNodes so the edge step below cannot link
			// to the disposed dummy.
			existingNodes.remove(dummy.getParadigm().getNodeType() + "_" + dummy.getParadigm().getId());
			dummy.dispose();
		}

		// createEdge is true only when no dummy was found, so a node that took over a dummy gets
		// no new function or inner edges here.
		if (computeKeys) {
			buildSubTransactionBackward(node, nodeModelParadigm, parentTransactionParadigm, parentTransaction, data,
					nodes, dummy == null, existingNodes);

			buildSubTransactionForward(node, nodeModelParadigm, parentTransactionParadigm, parentTransaction, data,
					nodes, dummy == null, existingNodes);
		}

		// Runs after both function-edge walks, so neighbours they created are already in nodes and
		// can be linked.
		buildSubTransactionEdges(node, nodeModelParadigm, parentTransactionParadigm, parentTransaction, data, nodes,
				dummy == null, existingNodes);
	}

	/**
	 * Handles each outgoing function edge whose target paradigm is not yet in nodes and whose data
	 * can be derived. It finds the registered runtime node for the target's key, or creates and
	 * registers a new dummy, then links node and target with a logic edge. New dummies are filled
	 * out recursively; found nodes are only recorded.
	 */
	public void buildSubTransactionForward(NodeRuntimeInstance node, NodeModelParadigm nodeModelParadigm,
			TransactionParadigm parentTransactionParadigm, Transaction parentTransaction, DataModel data, HashMap nodes,
			boolean createEdge, HashMap existingNodes) {
		NodeFunctionEdge[] outgoingEdges = nodeModelParadigm.getOutgoingRoutineFunctionEdge();
		String targetKey = null;
		DataModel targetData = null;
		for (int i = 0; i < outgoingEdges.length; i++) {
			NodeModelParadigm target = outgoingEdges[i].getTargetParadigm();
			if (nodes.containsKey(target.getNodeType() + "_" + target.getId())) {
				continue;
			}
			targetData = routineUnit.getDataForTarget(outgoingEdges[i], data);
			if (targetData == null)
				continue;
			// The routine key decides whether the data yields a key at all. With a key handler,
			// the node is looked up by the in-routine key instead, expanded into candidate keys.
			targetKey = keysUnit.getKeyForRoutine(target, targetData, sessionConfigRep);

			String targetType = target.getNodeType();
			NodeRuntimeInstance targetNode = null;

			if (targetType.equals("routineParadigm")) {
				if (targetKey != null) {
					if (keysUnit.getKeyHandler() == null) {
						targetNode = routineUnit.getDummyRoutine(targetKey, parentTransactionParadigm);
					} else {
						String key = keysUnit.getKeyForInRoutine(target, targetData, sessionConfigRep);
						targetNode = routineUnit.getDummyRoutine(keysUnit.getKeyHandler().createKeysFromKey(key),
								parentTransactionParadigm);
					}
				} else {
					// Without a data key, the target gets the default dummy key for its paradigm
					// within parentTransaction, and the lookup finds a dummy already registered
					// under that key.
					targetKey = keysUnit.createKeyDefaultDummyKey(target, parentTransaction);
					targetNode = routineUnit.getDummyRoutine(targetKey, parentTransactionParadigm);
				}
			} else if (targetType.equals("TransactionParadigm")) {
				if (targetKey != null) {
					if (keysUnit.getKeyHandler() == null) {
						targetNode = getDummyTransaction(targetKey, parentTransactionParadigm);
					} else {
						String key = keysUnit.getKeyForInRoutine(target, targetData, sessionConfigRep);
						targetNode = getDummyTransaction(keysUnit.getKeyHandler().createKeysFromKey(key),
								parentTransactionParadigm);
					}
				} else {
					targetKey = keysUnit.createKeyDefaultDummyKey(target, parentTransaction);
					targetNode = getDummyTransaction(targetKey, parentTransactionParadigm);
				}
			}
			// Nothing is registered under the key, so a dummy of the target's kind is created. It
			// is bound to the target paradigm and parent transaction, registered with the matching
			// handler under its key, and built recursively, which also adds it to nodes. Only
			// routine and transaction paradigm targets are handled.
			if (targetNode == null) {
				NodeRuntimeInstance dummy = null;
				if (targetType.equals("routineParadigm")) {
					dummy = new DummyRoutine();
				} else if (targetType.equals("TransactionParadigm")) {
					dummy = ((TransactionParadigm) target).createDummyTransaction(dataRepository);
				}
				dummy.setParadigm(target);
				dummy.setParentTransaction(parentTransaction);
				dummy.setKey(targetKey);
				dummy.setKeyHandler(this.keysUnit.getKeyHandler());
				if (targetType.equals("routineParadigm"))
					this.dataRepository.getRoutineHandler().createNewDummyRoutine(dummy);
				else if (targetType.equals("TransactionParadigm")) {
					// Transaction dummies are registered under the parent transaction's paradigm
					// id, so parentTransaction must have one.
					this.dataRepository.getTransactionHandler().createNewDummyTransaction(dummy,
							parentTransaction.getTransactionParadigm().getId());
				}
				targetNode = dummy;
				buildSubTransaction(targetNode, target, parentTransactionParadigm, parentTransaction, targetData, nodes,
						existingNodes);
			} else {
				nodes.put(targetNode.getParadigm().getNodeType() + "_" + targetNode.getParadigm().getId(), targetNode);
			}

			// The logic edge is added to both ends, and only once per paradigm edge on this node.
			if ((createEdge) && (!node.isContainOutgoingFunctionEdge(outgoingEdges[i]))) {
				NodeFunctionLogicEdge logicEdge = outgoingEdges[i].createLogicEdge(node, targetNode, parentTransaction,
						dataRepository);

				node.addOutgoingFunctionEdge(logicEdge);
				targetNode.addIncomingFunctionEdge(logicEdge);
			}
		}
	}

	/**
	 * Mirror of buildSubTransactionForward over incoming function edges. It uses the out-routine
	 * key of the source and adds each new logic edge as incoming on node and outgoing on the
	 * source.
	 */
	public void buildSubTransactionBackward(NodeRuntimeInstance node, NodeModelParadigm nodeModelParadigm,
			TransactionParadigm parentTransactionParadigm, Transaction parentTransaction, DataModel data, HashMap nodes,
			boolean createEdge, HashMap existingNodes) {
		NodeFunctionEdge[] incomingEdges = nodeModelParadigm.getIncomingRoutineFunctionEdge();
		DataModel sourceData = null;
		String sourceKey = null;
		for (int i = 0; i < incomingEdges.length; i++) {
			NodeModelParadigm source = incomingEdges[i].getSourceParadigm();
			if (nodes.containsKey(source.getNodeType() + "_" + source.getId())) {
				continue;
			}
			sourceData = routineUnit.getDataForSource(incomingEdges[i], data);
			if (sourceData == null)
				continue;
			sourceKey = keysUnit.getKeyForRoutine(source, sourceData, sessionConfigRep);

			String sourceType = source.getNodeType();
			NodeRuntimeInstance sourceNode = null;

			if (sourceType.equals("routineParadigm")) {
				if (sourceKey != null) {
					if (keysUnit.getKeyHandler() == null) {
						sourceNode = routineUnit.getDummyRoutine(sourceKey, parentTransactionParadigm);
					} else {
						String key = keysUnit.getKeyForOutRoutine(source, sourceData, sessionConfigRep);
						sourceNode = routineUnit.getDummyRoutine(keysUnit.getKeyHandler().createKeysFromKey(key),
								parentTransactionParadigm);
					}
				} else {
					sourceKey = keysUnit.createKeyDefaultDummyKey(source, parentTransaction);
					sourceNode = routineUnit.getDummyRoutine(sourceKey, parentTransactionParadigm);
				}
			} else if (sourceType.equals("TransactionParadigm")) {
				if (sourceKey != null) {
					if (keysUnit.getKeyHandler() == null) {
						sourceNode = getDummyTransaction(sourceKey, parentTransactionParadigm);
					} else {
						String key = keysUnit.getKeyForOutRoutine(source, sourceData, sessionConfigRep);
						sourceNode = getDummyTransaction(keysUnit.getKeyHandler().createKeysFromKey(key),
								parentTransactionParadigm);
					}
				} else {
					sourceKey = keysUnit.createKeyDefaultDummyKey(source, parentTransaction);
					sourceNode = getDummyTransaction(sourceKey, parentTransactionParadigm);
				}
			}
			if (sourceNode == null) {
				NodeRuntimeInstance dummy = null;
				if (sourceType.equals("routineParadigm")) {
					dummy = new DummyRoutine();
				} else if (sourceType.equals("TransactionParadigm")) {
					dummy = ((TransactionParadigm) source).createDummyTransaction(dataRepository);
				}
				dummy.setParadigm(source);
				dummy.setParentTransaction(parentTransaction);
				dummy.setKeyHandler(this.keysUnit.getKeyHandler());
				dummy.setKey(sourceKey);
				if (sourceType.equals("routineParadigm"))
					this.dataRepository.getRoutineHandler().createNewDummyRoutine(dummy);
				else if (sourceType.equals("TransactionParadigm")) {
					this.dataRepository.getTransactionHandler().createNewDummyTransaction(dummy,
							parentTransaction.getTransactionParadigm().getId());
				}

				sourceNode = dummy;
				buildSubTransaction(sourceNode, source, parentTransactionParadigm, parentTransaction, sourceData, nodes,
						existingNodes);
			} else {
				nodes.put(sourceNode.getParadigm().getNodeType() + "_" + sourceNode.getParadigm().getId(), sourceNode);
			}

			if ((createEdge) && (!node.isContainIncomingFunctionEdge(incomingEdges[i]))) {
				NodeFunctionLogicEdge logicEdge = incomingEdges[i].createLogicEdge(sourceNode, node, parentTransaction,
						dataRepository);

				node.addIncomingFunctionEdge(logicEdge);
				sourceNode.addOutgoingFunctionEdge(logicEdge);
			}
		}
	}

	/**
	 * Adds the structural inner edges of the node's paradigm, in both directions, between node and
	 * neighbours present in this build or already in the transaction. Neighbours found in neither
	 * map stay unconnected. An edge already in the graph between the two nodes is not added twice.
	 */
	public void buildSubTransactionEdges(NodeRuntimeInstance node, NodeModelParadigm nodeModelParadigm,
			TransactionParadigm parentTransactionParadigm, Transaction parentTransaction, DataModel data, HashMap nodes,
			boolean createEdge, HashMap existingNodes) {
		List outgoingEdges = sessionConfigRep.outgoingEdgesOf(nodeModelParadigm);
		NodeRuntimeInstance targetNode = null;
		NodesEdgeParadigm nodeEdge = null;
		for (int i = 0; i < outgoingEdges.size(); i++) {
			nodeEdge = (NodesEdgeParadigm) outgoingEdges.get(i);
			if ((nodeEdge instanceof InnerEdgeParadigm)) {
				InnerEdgeParadigm edge = (InnerEdgeParadigm) nodeEdge;
				NodeModelParadigm target = edge.getTargetParadigm();
				// nodes is checked before existingNodes, so a node built in this pass wins over an
				// older one of the same paradigm.
				targetNode = (NodeRuntimeInstance) nodes.get(target.getNodeType() + "_"
						+ target.getId());
				if (targetNode == null) {
					targetNode = (NodeRuntimeInstance) existingNodes.get(target.getNodeType()
							+ "_" + target.getId());
				}
				if ((targetNode != null) && (createEdge) && (!this.dataRepository.containsEdge(node, targetNode))) {
					this.dataRepository.addEdge(edge.createEdge(node, targetNode, parentTransaction, dataRepository));
				}
			}
		}

		List incomingEdges = sessionConfigRep.incomingEdgesOf(nodeModelParadigm);
		NodeRuntimeInstance sourceNode = null;
		for (int i = 0; i < incomingEdges.size(); i++) {
			nodeEdge = (NodesEdgeParadigm) incomingEdges.get(i);
			if ((nodeEdge instanceof InnerEdgeParadigm)) {
				InnerEdgeParadigm edge = (InnerEdgeParadigm) nodeEdge;
				NodeModelParadigm source = edge.getSourceParadigm();
				sourceNode = (NodeRuntimeInstance) nodes.get(source.getNodeType() + "_"
						+ source.getId());
				if (sourceNode == null) {
					sourceNode = (NodeRuntimeInstance) existingNodes.get(source.getNodeType()
							+ "_" + source.getId());
				}
				if ((sourceNode != null) && (createEdge) && (!this.dataRepository.containsEdge(sourceNode, node)))
					this.dataRepository.addEdge(edge.createEdge(sourceNode, node, parentTransaction, dataRepository));
			}
		}
	}

	/**
	 * Creates a transaction or sub-transaction for the paradigm, stamped with the node's creation
	 * time. It adds the transaction to the graph and links the paradigm to it with a simple edge.
	 * Returns null for a null paradigm; node must not be null otherwise.
	 */
	public Transaction createNewTransaction(TransactionParadigm transactionParadigm, NodeRuntimeInstance node) {
		if (transactionParadigm == null) {
			return null;
		}
		Transaction transaction = null;
		if (transactionParadigm.isSubTransaction())
			transaction = transactionParadigm.createSubTransaction(dataRepository, node.getCreatedTimeStamp());
		else {
			transaction = transactionParadigm.createTransaction(dataRepository, node.getCreatedTimeStamp());
		}
		dataRepository.addVertex(transaction);

		SimpleLogicEdge simpleEdge = new SimpleLogicEdge(transactionParadigm, transaction);
		dataRepository.addEdge(simpleEdge);

		return transaction;
	}

	/**
	 * Lays out a fresh skeleton of transaction under its paradigm's start edges, putting routine
	 * in its own slot and dummies everywhere else. The dummy map starts empty for each call and is
	 * shared by the whole recursive layout.
	 */
	public void createDummiesAndInsertNode(Transaction transaction, TransactionParadigm paradigm,
			NodeRuntimeInstance routine, NodeModelParadigm routineParadigm) {
		if (writeToConsole)
			System.out.println("start creating dummies for node " + routine + " and transaction " + transaction);
		BrainConfigurationRepository confRepository = BrainConfigurationRepository.getRepository();

		HashMap routineDummiesMap = new HashMap();
		List edges = sessionConfigRep.outgoingEdgesOf(paradigm);
		createDummiesForTransactionEdges(routineDummiesMap, edges, routine, transaction, dataRepository, confRepository);

		if (writeToConsole)
			System.out.println("finished creating dummies for node " + routine + " and transaction " + transaction);
	}

	/**
	 * For each start edge of a transaction paradigm, fills the start slot with the given runtime
	 * instance when its paradigm type and id match the start target, and otherwise with a new
	 * default-keyed dummy. Each start node gets its function edges, a map entry, a vertex and a
	 * start edge from the transaction, and then its inner-edge successors are laid out. A failure
	 * for one start edge is printed, and the loop carries on with the next.
	 */
	public void createDummiesForTransactionEdges(HashMap dummiesMap, List edges,
			NodeRuntimeInstance runtimeInstance, Transaction transaction,
			BrainSessionDataRepository dataRepository, BrainConfigurationRepository confRepository) {
		if ((edges == null) || (edges.size() == 0)) {
			return;
		}
		String sourceType = runtimeInstance.getParadigm().getNodeType();

		NodeRuntimeInstance targetNode = null;
		for (int i = 0; i < edges.size(); i++) {
			NodesEdgeParadigm nodesEdge = (NodesEdgeParadigm) edges.get(i);
			if ((nodesEdge instanceof StartEdgeParadigm)) {
				StartEdgeParadigm edge = (StartEdgeParadigm) nodesEdge;
				NodeModelParadigm target = edge.getTargetParadigm();
				String targetType = target.getNodeType();
				// A matching instance is moved under this transaction instead of getting a dummy.
				if ((runtimeInstance != null) && (target.getId().equals(runtimeInstance.getParadigm().getId()))
						&& (targetType.equals(sourceType))) {
					targetNode = runtimeInstance;
					targetNode.setParentTransaction(transaction);
				} else {
					NodeRuntimeInstance dummy = null;
					if (targetType.equals("routineParadigm")) {
						dummy = new DummyRoutine();
					} else if (targetType.equals("TransactionParadigm")) {
						dummy = ((TransactionParadigm) target).createDummyTransaction(dataRepository);
					}
					dummy.setParadigm(target);
					dummy.setParentTransaction(transaction);
					dummy.setKeyHandler(this.keysUnit.getKeyHandler());
					// The default key is computed from the dummy itself, after its paradigm,
					// parent transaction and key handler are set.
					dummy.setKey(keysUnit.createKeyDefaultDummyKey(dummy));
					if (targetType.equals("routineParadigm"))
						dataRepository.getRoutineHandler().createNewDummyRoutine(dummy);
					else if (targetType.equals("TransactionParadigm"))
						dataRepository.getTransactionHandler().createNewDummyTransaction(dummy,
								transaction.getTransactionParadigm().getId());
					targetNode = dummy;
				}
				try {
					// Function edges are created before the node is put into the map. The map
					// entry then stops later inner edges from creating a second node for this
					// paradigm.
					routineUnit.createFunctionEdgeForNode(targetNode, dummiesMap, transaction);
					dummiesMap.put(targetNode.getParadigm().getNodeType() + "_" + targetNode.getParadigm().getId(), targetNode);
					dataRepository.addVertex(targetNode);
					dataRepository.addEdge(edge.createEdge(transaction, targetNode, dataRepository));
					createDummiesForEdges(dummiesMap, sessionConfigRep.outgoingEdgesOf(target), targetNode, runtimeInstance,
							transaction, dataRepository, confRepository);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}

	/**
	 * Lays out the inner-edge successors of source. A target paradigm already in the map only gets
	 * an edge from source, which closes loops without duplicating nodes. Otherwise the runtime
	 * instance fills the slot when its paradigm id matches, or a default-keyed dummy is created;
	 * the node is then wired, added to the graph and laid out in turn.
	 */
	public void createDummiesForEdges(HashMap dummiesMap, List edges, NodeRuntimeInstance source,
			NodeRuntimeInstance runtimeInstance, Transaction transaction,
			BrainSessionDataRepository dataRepository, BrainConfigurationRepository confRepository) {
		if ((edges == null) || (edges.size() == 0)) {
			return;
		}
		NodeRuntimeInstance targetNode = null;
		NodesEdgeParadigm nodeEdge = null;
		for (int i = 0; i < edges.size(); i++) {
			nodeEdge = (NodesEdgeParadigm) edges.get(i);
			if ((nodeEdge instanceof InnerEdgeParadigm)) {
				InnerEdgeParadigm edge = (InnerEdgeParadigm) nodeEdge;
				NodeModelParadigm target = edge.getTargetParadigm();
				String targetType = target.getNodeType();
				targetNode = (NodeRuntimeInstance) dummiesMap.get(targetType + "_" + target.getId());
				if (targetNode == null) {
					// Only the paradigm id is compared here, not the type as it is for start
					// edges.
					if (target.getId().equals(runtimeInstance.getParadigm().getId())) {
						targetNode = runtimeInstance;
						targetNode.setParentTransaction(transaction);
					} else {
						NodeRuntimeInstance dummy = null;
						if (targetType.equals("routineParadigm")) {
							dummy = new DummyRoutine();
						} else if (targetType.equals("TransactionParadigm")) {
							dummy = ((TransactionParadigm) target).createDummyTransaction(dataRepository);
						}
						dummy.setParadigm(target);
						dummy.setParentTransaction(transaction);
						dummy.setKeyHandler(this.keysUnit.getKeyHandler());
						dummy.setKey(keysUnit.createKeyDefaultDummyKey(dummy));
						if (targetType.equals("routineParadigm")) {
							dataRepository.getRoutineHandler().createNewDummyRoutine(dummy);
						} else if (targetType.equals("TransactionParadigm"))
							dataRepository.getTransactionHandler().createNewDummyTransaction(dummy,
									transaction.getTransactionParadigm().getId());
						targetNode = dummy;
					}
					routineUnit.createFunctionEdgeForNode(targetNode, dummiesMap, transaction);
					dummiesMap.put(targetNode.getParadigm().getNodeType() + "_" + targetNode.getParadigm().getId(), targetNode);
					dataRepository.addVertex(targetNode);
					// A transaction target gets its own start-edge skeleton, with itself as
					// parent, before the inner edge from source is added.
					if (targetType.equals("TransactionParadigm"))
						createDummiesForTransactionEdges(dummiesMap, sessionConfigRep.outgoingEdgesOf(target),
								runtimeInstance, (Transaction) targetNode, dataRepository, confRepository);
					dataRepository.addEdge(edge.createEdge(source, targetNode, transaction, dataRepository));
					// Recursion continues from the new node; the map entry made above ends any
					// cycle.
					createDummiesForEdges(dummiesMap, sessionConfigRep.outgoingEdgesOf(target), targetNode, runtimeInstance,
							transaction, dataRepository, confRepository);
				} else {
					dataRepository.addEdge(edge.createEdge(source, targetNode, transaction, dataRepository));
				}
			}
		}
	}

	/**
	 * Entry point for re-keying: starts from the node's own data model with a fresh visited set.
	 */
	public void computeKeysForNodeRuntimeInstance(NodeRuntimeInstance node, Transaction parentTransaction) {
		if (writeToConsole)
			System.out.println("start computing keys for " + node + " and transaction " + parentTransaction);
		computeKeysForNodeRuntimeInstance(node, node.getDataModel(), parentTransaction, new HashSet());
		if (writeToConsole)
			System.out.println("finished computing keys for " + node + " and transaction " + parentTransaction);
	}

	/**
	 * Marks the node's paradigm as visited before walking, so edges back to it are skipped.
	 */
	public void computeKeysForNodeRuntimeInstance(NodeRuntimeInstance node, DataModel data,
			Transaction parentTransaction, Set idsSet) {
		idsSet.add(node.getParadigm().getNodeType() + "_" + node.getParadigm().getId());

		if (computeKeys) {
			if (!isLinear)
				computeBackwardsKeysForRuntimeInstance(node, data, parentTransaction, idsSet);
			computeForwardsKeysForRuntimeInstance(node, data, parentTransaction, idsSet);
		}
	}

	/**
	 * Handles each incoming logic edge whose source paradigm is unvisited and whose data can be
	 * derived. It computes the source node's key from that data, moves the node's handler
	 * registration from the old keys to the new key, records the data in the enclosing
	 * sub-transaction model and recurses from the source. A source whose key comes out null is
	 * left unchanged and not explored further.
	 */
	public void computeBackwardsKeysForRuntimeInstance(NodeRuntimeInstance node, DataModel data,
			Transaction parentTransaction, Set idsSet) {
		NodeFunctionLogicEdge[] edges = node.getIncomingRoutineFunctionEdge();
		DataModel sourceData = null;
		String sourceKey = null;
		NodeRuntimeInstance dummy = null;
		for (int i = 0; i < edges.length; i++) {
			NodeModelParadigm sourceParadigm = edges[i].getSourceNode().getParadigm();
			if (idsSet.contains(sourceParadigm.getNodeType() + "_" + sourceParadigm.getId()))
				continue;
			String sourceType = sourceParadigm.getNodeType();
			dummy = edges[i].getSourceNode();

			sourceData = routineUnit.getDataForSource(edges[i], data);
			if (sourceData == null) {
				continue;
			}

			// For a table-transform edge from a transaction, the transaction's model is ensured
			// without updating it. Its routine for the function's source routine paradigm is
			// re-keyed and explored first, with the transaction as parent. The transaction's own
			// data model then stands for the source.
			if (sourceType.equals("TransactionParadigm")) {
				NodeFunctionEdge edge = sessionConfigRep.getFunctionEdge(edges[i].getParadigmId());
				Function f = edge.getFunction();
				if ((f instanceof TransactionTableModelTransformFunction)) {
					Transaction t = (Transaction) dummy;
					updateTransactionModel(t, false);
					TransactionTableModelTransformFunction func = (TransactionTableModelTransformFunction) f;
					String sourceRoutineParadigmId = func.getSourceRoutineParadigmId();
					if (sourceRoutineParadigmId != null) {
						Routine routine = (Routine) this.dataRepository.getNodeRuntimeInstanceByTranAndParadigmId(t,
								sourceRoutineParadigmId);
						if (routine != null) {
							String tKey = this.keysUnit.getKeyForRoutine(routine.getParadigm(),
									sourceData, sessionConfigRep);
							if (tKey != null) {
								updateDummyKeys(t, routine, sourceData, tKey);
								computeKeysForNodeRuntimeInstance(routine, sourceData, t, idsSet);
							}
						}
					}
					sourceData = t.getDataModel();
				}
			}
			// The runtime type, Routine or Transaction, decides which handler holds the
			// registration.
			String dummyType = dummy.getNodeType();
			sourceKey = keysUnit.getKeyForRoutine(dummy.getParadigm(), sourceData, sessionConfigRep);
			if (sourceKey != null) {
				Routine oldRoutine = null;
				if (dummyType.equals("Routine"))
					oldRoutine = keysUnit.getKeyHandler() == null ? routineUnit.getDummyRoutine(sourceKey, parentTransaction
							.getTransactionParadigm()) : routineUnit.getDummyRoutine(keysUnit.getKeyHandler()
							.createKeysFromKey(sourceKey), parentTransaction.getTransactionParadigm());
				else if (dummyType.equals("Transaction")) {
					Transaction transaction = keysUnit.getKeyHandler() == null ? getDummyTransaction(sourceKey,
							parentTransaction.getTransactionParadigm()) : getDummyTransaction(keysUnit
							.getKeyHandler().createKeysFromKey(sourceKey), parentTransaction
							.getTransactionParadigm());
				}
				// Old registrations are removed under every key the node holds while its old key
				// is still set. The new key is then set and registered, so the handler no longer
				// finds the node under stale keys.
				if (dummy.getKey() != null) {
					String[] keys = dummy.getKeys();
					if (keys != null) {
						for (int j = 0; j < keys.length; j++) {
							if (dummyType.equals("Routine"))
								dataRepository.getRoutineHandler().removeDummyRoutine(keys[j],
										parentTransaction.getTransactionParadigmID(), (DummyRoutine) dummy);
							else if (dummyType.equals("Transaction")) {
								dataRepository.getTransactionHandler().removeDummyTransaction(keys[j],
										parentTransaction.getTransactionParadigmID(), (DummyTransaction) dummy);
							}
						}
					}
				}
				dummy.setKey(sourceKey);
				if (dummyType.equals("Routine"))
					dataRepository.getRoutineHandler().setDummyRoutineKey((DummyRoutine) dummy);
				else if (dummyType.equals("Transaction")) {
					dataRepository.getTransactionHandler().setDummyTransactionKey((DummyTransaction) dummy);
				}
				// In a sub-transaction whose model is a DefaultTransactionDataModel, the
				// recomputed data is also stored under the node's paradigm id.
				if ((parentTransaction.isSubTransaction()) && (parentTransaction.getTransactionModel() != null)) {
					DataModel transactionModel = parentTransaction.getTransactionModel().getDataModel();
					if ((transactionModel != null) && ((transactionModel instanceof DefaultTransactionDataModel))) {
						DefaultTransactionDataModel m = (DefaultTransactionDataModel) transactionModel;
						m.addRoutineNode(dummy.getParadigm().getId(), sourceData);
					}
				}
				// Recursion shares idsSet, so each paradigm is re-keyed at most once per top-level
				// call.
				computeKeysForNodeRuntimeInstance(dummy, sourceData, parentTransaction, idsSet);
			}
		}
	}

	/**
	 * Mirror of computeBackwardsKeysForRuntimeInstance over outgoing logic edges and the
	 * function's target routine paradigm id. Unlike the backward walk, it also runs in linear
	 * mode.
	 */
	public void computeForwardsKeysForRuntimeInstance(NodeRuntimeInstance node, DataModel data,
			Transaction parentTransaction, Set idsSet) {
		NodeFunctionLogicEdge[] edges = node.getOutgoingRoutineFunctionEdge();
		DataModel targetData = null;
		String targetKey = null;
		NodeRuntimeInstance dummy = null;
		for (int i = 0; i < edges.length; i++) {
			NodeModelParadigm targetParadigm = edges[i].getTargetNode().getParadigm();
			if (idsSet.contains(targetParadigm.getNodeType() + "_" + targetParadigm.getId()))
				continue;
			String targetType = targetParadigm.getNodeType();
			dummy = edges[i].getTargetNode();

			targetData = routineUnit.getDataForTarget(edges[i], data);
			if (targetData == null) {
				continue;
			}
			if (targetType.equals("TransactionParadigm")) {
				NodeFunctionEdge edge = sessionConfigRep.getFunctionEdge(edges[i].getParadigmId());
				Function f = edge.getFunction();
				if ((f instanceof TransactionTableModelTransformFunction)) {
					Transaction t = (Transaction) dummy;
					updateTransactionModel(t, false);
					TransactionTableModelTransformFunction func = (TransactionTableModelTransformFunction) f;
					String targetRoutineParadigmId = func.getTargetRoutineParadigmId();
					if (targetRoutineParadigmId != null) {
						Routine routine = (Routine) this.dataRepository.getNodeRuntimeInstanceByTranAndParadigmId(t,
								targetRoutineParadigmId);
						if (routine != null) {
							String tKey = this.keysUnit.getKeyForRoutine(routine.getParadigm(),
									targetData, sessionConfigRep);
							if (tKey != null) {
								updateDummyKeys(t, routine, targetData, tKey);
								computeKeysForNodeRuntimeInstance(routine, targetData, t, idsSet);
							}
						}
					}
					targetData = t.getDataModel();
				}
			}
			String dummyType = dummy.getNodeType();

			targetKey = keysUnit.getKeyForRoutine(dummy.getParadigm(), targetData, sessionConfigRep);
			if (targetKey != null) {
				Routine oldRoutine = null;
				if (dummyType.equals("Routine")) {
					oldRoutine = keysUnit.getKeyHandler() == null ? routineUnit.getDummyRoutine(targetKey,
							parentTransaction.getTransactionParadigm()) : routineUnit.getDummyRoutine(keysUnit
							.getKeyHandler().createKeysFromKey(targetKey), parentTransaction
							.getTransactionParadigm());

				} else if (dummyType.equals("Transaction")) {
					Transaction transaction = keysUnit.getKeyHandler() == null ? getDummyTransaction(targetKey,
							parentTransaction.getTransactionParadigm()) : getDummyTransaction(keysUnit
							.getKeyHandler().createKeysFromKey(targetKey), parentTransaction
							.getTransactionParadigm());
				}
				if (dummy.getKey() != null) {
					String[] keys = dummy.getKeys();
					if (keys != null) {
						for (int j = 0; j < keys.length; j++) {
							if (dummyType.equals("Routine")) {
								dataRepository.getRoutineHandler().removeDummyRoutine(keys[j],
										parentTransaction.getTransactionParadigmID(), dummy);
							} else if (dummyType.equals("Transaction")) {
								dataRepository.getTransactionHandler().removeDummyTransaction(keys[j],
										parentTransaction.getTransactionParadigmID(), dummy);
							}
						}
					}
				}
				dummy.setKey(targetKey);
				if (dummyType.equals("Routine")) {
					dataRepository.getRoutineHandler().setDummyRoutineKey((DummyRoutine) dummy);
				} else if (dummyType.equals("Transaction")) {
					dataRepository.getTransactionHandler().setDummyTransactionKey((DummyTransaction) dummy);
				}
				if ((parentTransaction.isSubTransaction()) && (parentTransaction.getTransactionModel() != null)) {
					DataModel transactionModel = parentTransaction.getTransactionModel().getDataModel();
					if ((transactionModel != null) && ((transactionModel instanceof DefaultTransactionDataModel))) {
						DefaultTransactionDataModel m = (DefaultTransactionDataModel) transactionModel;
						m.addRoutineNode(dummy.getParadigm().getId(), targetData);
					}
				}
				computeKeysForNodeRuntimeInstance(dummy, targetData, parentTransaction, idsSet);
			}
		}
	}

	/**
	 * Re-keys one node inside parentTransaction and does nothing for a null key. Otherwise it
	 * removes the node's registrations under its current keys and sets the new key. It then
	 * records the data in a sub-transaction's model and registers the node under the new key.
	 */
	protected void updateDummyKeys(Transaction parentTransaction, NodeRuntimeInstance dummy, DataModel targetData,
			String targetKey) {
		String dummyType = dummy.getNodeType();
		if (targetKey == null) {
			return;
		}
		Routine oldRoutine = null;
		if (dummyType.equals("Routine")) {
			oldRoutine = keysUnit.getKeyHandler() == null ? routineUnit.getDummyRoutine(targetKey, parentTransaction
					.getTransactionParadigm()) : routineUnit.getDummyRoutine(keysUnit.getKeyHandler()
					.createKeysFromKey(targetKey), parentTransaction.getTransactionParadigm());
		} else if (dummyType.equals("Transaction")) {
			Transaction transaction = keysUnit.getKeyHandler() == null ? getDummyTransaction(targetKey,
					parentTransaction.getTransactionParadigm()) : getDummyTransaction(keysUnit.getKeyHandler()
					.createKeysFromKey(targetKey), parentTransaction.getTransactionParadigm());
		}
		if (dummy.getKey() != null) {
			String[] keys = dummy.getKeys();
			if (keys != null) {
				for (int j = 0; j < keys.length; j++) {
					if (dummyType.equals("Routine")) {
						dataRepository.getRoutineHandler().removeDummyRoutine(keys[j],
								parentTransaction.getTransactionParadigmID(), dummy);
					} else if (dummyType.equals("Transaction")) {
						dataRepository.getTransactionHandler().removeDummyTransaction(keys[j],
								parentTransaction.getTransactionParadigmID(), dummy);
					}
				}
			}
		}
		dummy.setKey(targetKey);
		if ((parentTransaction.isSubTransaction()) && (parentTransaction.getTransactionModel() != null)) {
			DataModel transactionModel = parentTransaction.getTransactionModel().getDataModel();
			if ((transactionModel != null) && ((transactionModel instanceof DefaultTransactionDataModel))) {
				DefaultTransactionDataModel m = (DefaultTransactionDataModel) transactionModel;
				m.addRoutineNode(dummy.getParadigm().getId(), targetData);
			}
		}

		if (dummyType.equals("Routine"))
			dataRepository.getRoutineHandler().setDummyRoutineKey((DummyRoutine) dummy);
		else if (dummyType.equals("Transaction")) {
			dataRepository.getTransactionHandler().setDummyTransactionKey((DummyTransaction) dummy);
		}
	}

	/**
	 * Clears only the node's immediate parent transaction.
	 */
	public void removeOldTransaction(NodeRuntimeInstance oldNode) {
		removeOldTransaction(oldNode, false);
	}

	/**
	 * Hands the node's parent transaction to the cleaner, or its outermost ancestor when
	 * removeTopTransaction is true. A null node, or a node without a parent transaction, is
	 * ignored.
	 */
	public void removeOldTransaction(NodeRuntimeInstance oldNode, boolean removeTopTransaction) {
		if (oldNode != null) {
			Transaction oldTran = oldNode.getParentTransaction();
			if (oldTran != null) {
				if (removeTopTransaction) {
					oldTran = getTopTransaction(oldTran);
				}
				cleaner.removeOldTransaction(oldTran);
			}
		}
	}

	/**
	 * Follows parent links up to a transaction without a parent. Example: C inside B inside A
	 * returns A; a top-level transaction returns itself, and null returns null.
	 */
	public Transaction getTopTransaction(Transaction tran) {
		if (tran == null)
			return null;
		if (tran.getParentTransaction() == null)
			return tran;
		return getTopTransaction(tran.getParentTransaction());
	}

	public boolean isComputeKeys() {
		return computeKeys;
	}

	public void setComputeKeys(boolean computeKeys) {
		this.computeKeys = computeKeys;
	}

	/**
	 * Returns the transaction's non-null routines with a non-null id, followed by its unused
	 * routines. When the repository has no array for the transaction, the unused routines are not
	 * added either, and the result is an empty array, never null.
	 */
	public Routine[] getAllRealRoutinesFromTransaction(Transaction tran) {
		ArrayList result = new ArrayList();
		Routine[] routinesArr = dataRepository.getRoutinesForTransaction(tran);
		if (routinesArr != null) {
			for (int i = 0; i < routinesArr.length; i++) {
				if ((routinesArr[i] != null) && (routinesArr[i].getId() != null)) {
					result.add(routinesArr[i]);
				}
			}
			result.addAll(tran.getUnusedRoutines());
		}
		return (Routine[]) result.toArray(new Routine[result.size()]);
	}

	/**
	 * Same as getAllRealRoutinesFromTransaction for child transactions: entries with a non-null
	 * id, then the unused transactions, or an empty array when the repository has none.
	 */
	public Transaction[] getAllRealTransactionsFromParentTransaction(Transaction tran) {
		ArrayList result = new ArrayList();
		Transaction[] tranArr = dataRepository.getTransactionsForParentTransaction(tran);
		if (tranArr != null) {
			for (int i = 0; i < tranArr.length; i++) {
				if ((tranArr[i] != null) && (tranArr[i].getId() != null)) {
					result.add(tranArr[i]);
				}
			}
			result.addAll(tran.getUnusedTransactions());
		}
		return (Transaction[]) result.toArray(new Transaction[result.size()]);
	}

	/**
	 * True when both the transaction paradigm and the routine paradigm are openers, or whenever
	 * the parent paradigm is a sub-transaction. Example: an opener transaction with a non-opener
	 * routine under a top-level parent gives false, while any pair under a sub-transaction parent
	 * gives true.
	 */
	public boolean isTransactionShouldOpenTransaction(TransactionParadigm transactionParadigm,
			TransactionParadigm parentTransactionParadigm, RoutineParadigm routineParadigm) {
		if (((transactionParadigm.isTransactionOpener()) && (routineParadigm.isTransactionOpener()))
				|| (parentTransactionParadigm.isSubTransaction())) {
			return true;
		}
		return false;
	}

	/**
	 * Ensures tran has a transaction model with a DefaultTransactionDataModel bound to it,
	 * creating both on first use. It refreshes the data only when updateDataModel is true. A
	 * failing refresh is printed and swallowed, so the caller is not told.
	 */
	public void updateTransactionModel(Transaction tran, boolean updateDataModel) {
		if (writeToConsole)
			System.out.println("start updating transaction model for transaction " + tran);
		// An existing model must be a DefaultTransactionModel holding a
		// DefaultTransactionDataModel, or the casts fail.
		DefaultTransactionModel transactionModel = (DefaultTransactionModel) tran.getTransactionModel();
		DefaultTransactionDataModel dataModel = null;
		if (transactionModel == null) {
			transactionModel = new DefaultTransactionModel();
			dataModel = new DefaultTransactionDataModel(dataRepository, sessionConfigRep, routineUnit, keysUnit);
			dataModel.setTransaction(tran);
			transactionModel.setDataModel(dataModel);
			tran.setTransactionModel(transactionModel);
		} else {
			dataModel = (DefaultTransactionDataModel) transactionModel.getDataModel();
		}
		if (updateDataModel)
			try {
				dataModel.update();
			} catch (Exception e) {
				System.out.println("Failed to update model for transaction " + tran);
			}
		if (writeToConsole)
			System.out.println("finished updating transaction model for transaction " + tran);
	}

	/**
	 * A null paradigm becomes a null paradigm id for the lookup.
	 */
	public Transaction getDummyTransaction(String transactionKey, TransactionParadigm tranParadigm) {
		return getDummyTransaction(transactionKey, tranParadigm == null ? null : tranParadigm.getId());
	}

	public Transaction getDummyTransaction(String[] transactionKeys, TransactionParadigm tranParadigm) {
		return getDummyTransaction(transactionKeys, tranParadigm == null ? null : tranParadigm.getId());
	}

	/**
	 * A null key gives null without asking the handler.
	 */
	public Transaction getDummyTransaction(String transactionKey, String tranParadigmId) {
		if (transactionKey == null) {
			return null;
		}
		return this.dataRepository.getTransactionHandler().getTransactionByKey(transactionKey, tranParadigmId);
	}

	/**
	 * Tries each candidate key in order and returns the first transaction found. Returns null for
	 * an empty array or when no key matches.
	 */
	public Transaction getDummyTransaction(String[] transactionKeys, String tranParadigmId) {
		if (transactionKeys == null) {
			return null;
		}
		Transaction result = null;
		for (int i = 0; i < transactionKeys.length; i++) {
			result = getDummyTransaction(transactionKeys[i], tranParadigmId);
			if (result != null) {
				return result;
			}
		}
		return result;
	}

	/**
	 * Finds the transaction a routine key points to. The key handler rewrites the routine key for
	 * the transaction paradigm, and the result is looked up among transactions registered under
	 * the paradigm's parent paradigm id. Returns null when the paradigm is unknown, has no
	 * parents, or the rewritten key is null. A key handler must be set.
	 */
	public Transaction getTransactionByRoutineKey(String routineKey, String routineParadigmId,
			String transactionParadigmId) {
		String parentTransactionParadigmId = null;
		TransactionParadigm tranParadigm = this.configRep.getTransactionParadigmById(transactionParadigmId);
		if (tranParadigm != null) {
			HashSet parentTransactions = tranParadigm.getParentTransactions();
			if (parentTransactions != null) {
				// Only one parent paradigm id is used; with several, which one comes first depends
				// on HashSet iteration order.
				Iterator it = parentTransactions.iterator();
				if (it.hasNext()) {
					parentTransactionParadigmId = (String) it.next();
				}
			}
		}

		if (parentTransactionParadigmId == null) {
			return null;
		}
		String key = this.keysUnit.getKeyHandler().updateKey(routineKey, routineParadigmId, transactionParadigmId);

		if (key != null) {
			return this.dataRepository.getTransactionHandler().getTransactionByKey(key, parentTransactionParadigmId);
		}
		return null;
	}
}
