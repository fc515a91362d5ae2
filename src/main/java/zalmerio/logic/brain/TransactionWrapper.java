/*
 * Collects one transaction's part of the session runtime graph into maps keyed by id, so it can be
 * written out as a unit. The graph constructor takes the transaction's own outgoing edges first.
 * It then takes each routine with that routine's outgoing edges, and finally builds one wrapper
 * per sub transaction by calling itself. The result is a tree of wrappers that follows the parent
 * and child transactions. Callers share the transaction and the maps through the getters and add
 * methods, which change the maps in place.
 */
package zalmerio.logic.brain;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.edge.NodeLogicEdge;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.transaction.data.Transaction;

/**
 * A transaction with everything it holds, ready to be written: its routines and edges by id, and a
 * wrapper for each of its sub transactions.
 */
public class TransactionWrapper implements Serializable {

	private static final long serialVersionUID = 2614071845106339447L;

	protected Transaction tran;
	/**
	 * These are raw maps keyed by id. A later entry with the same id replaces the earlier one, so
	 * when ids repeat only the last object seen is kept.
	 */
	protected HashMap routines = new HashMap();
	protected HashMap edges = new HashMap();
	protected HashMap transactionWrappers = new HashMap();

	public TransactionWrapper(Transaction tran) {
		this.tran = tran;
	}

	/**
	 * Gathers from the runtime graph the routines, edges and sub transactions of the transaction.
	 */
	public TransactionWrapper(Transaction tran, BrainSessionDataRepository dataRep) {
		this(tran);
		// A null transaction, a null repository, or a transaction that is not in the graph gives a
		// wrapper holding only the transaction and empty maps.
		if (tran == null || dataRep == null || !dataRep.containsVertex(tran)) {
			return;
		}
		addEdges(dataRep, tran);
		Routine[] trRoutines = dataRep.getRoutinesForTransaction(tran);
		for (int i = 0; trRoutines != null && i < trRoutines.length; i++) {
			Routine routine = trRoutines[i];
			if (routine == null) {
				continue;
			}
			// A routine without an id is not stored, but its edges are still gathered below.
			if (routine.getId() != null) {
				routines.put(routine.getId(), routine);
			}
			addEdges(dataRep, routine);
		}
		Transaction[] subs = dataRep.getTransactionsForParentTransaction(tran);
		for (int i = 0; subs != null && i < subs.length; i++) {
			// Skipping the transaction itself keeps a repository that lists it as its own child
			// from recursing on that entry.
			if (subs[i] != null && subs[i].getId() != null && subs[i] != tran) {
				transactionWrappers.put(subs[i].getId(), new TransactionWrapper(subs[i], dataRep));
			}
		}
	}

	protected void addEdges(BrainSessionDataRepository dataRep, NodeRuntimeInstance node) {
		// Edges are only asked for on nodes that are vertices of the graph; other nodes add
		// nothing.
		if (!dataRep.containsVertex(node)) {
			return;
		}
		List list = dataRep.outgoingEdgesOf(node);
		for (int i = 0; i < list.size(); i++) {
			Object obj = list.get(i);
			// Entries that are not NodeLogicEdge, and edges without an id, are left out.
			if (obj instanceof NodeLogicEdge) {
				NodeLogicEdge edge = (NodeLogicEdge) obj;
				if (edge.getId() != null) {
					edges.put(edge.getId(), edge);
				}
			}
		}
	}

	public Transaction getTran() {
		return tran;
	}

	public Transaction getTransaction() {
		return tran;
	}

	/**
	 * Routine id to routine
	 */
	public HashMap getRoutines() {
		return routines;
	}

	/**
	 * Edge id to edge
	 */
	public HashMap getEdges() {
		return edges;
	}

	/**
	 * Sub transaction id to its wrapper
	 */
	public HashMap getTransactionWrappers() {
		return transactionWrappers;
	}

	public void addRoutine(Routine routine) {
		routines.put(routine.getId(), routine);
	}

	public void addEdge(NodeLogicEdge edge) {
		edges.put(edge.getId(), edge);
	}

	public void addTransactionWrapper(TransactionWrapper wrapper) {
		// The wrapper's transaction is keyed by its id here, so it must not be null.
		transactionWrappers.put(wrapper.getTran().getId(), wrapper);
	}
}
