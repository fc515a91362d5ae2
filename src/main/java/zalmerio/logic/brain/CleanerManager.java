/*
 * Cleans a transaction in a fixed order. First it writes the transaction, then removes the
 * routines and sub transactions it collected, then removes the transaction from the handler and
 * the graph, and last drops its time rule entries. doClean does this only when the topology status
 * allows it; removeOldTransaction always does it. cleanTransaction recurses into sub transactions
 * by following start and inner edges. The public cleaning methods synchronize on this object, and
 * all the state they change lives in the shared session data repository.
 */
package zalmerio.logic.brain;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.logic.brain.repository.writers.TransactionWriter;
import zalmerio.logic.brain.timer.LifeCycleMgr;
import zalmerio.logic.com.CommunicationMessage;
import zalmerio.logic.com.Publisher;
import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.edge.InnerLogicEdge;
import zalmerio.logic.edge.StartLogicEdge;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionStatus;
import zalmerio.logic.transaction.status.DataStatusLogic;
import zalmerio.logic.transaction.status.TopologyStatusLogic;
import zalmerio.logic.transaction.status.TransactionStatusLogic;
import zalmerio.logic.transaction.status.TransactionTimeStatusLogic;

/**
 * Takes finished transactions out of a session's memory: a closed transaction is handed to the
 * transaction writers (through the writers' bus, or to a writer directly) and then its nodes, keys
 * and time rule entries are dropped.
 */
public class CleanerManager {

	protected Logger log = Logger.getLogger(getClass());

	protected BrainSessionDataRepository dataRep;
	protected LifeCycleMgr lifeCycleMgr;
	/**
	 * When a publisher is set, transactions go over the bus and the writer is not used; the writer
	 * is only the fallback.
	 */
	protected Publisher publisher;
	protected TransactionWriter writer;

	public CleanerManager(BrainSessionDataRepository dataRep) {
		this.dataRep = dataRep;
	}

	/**
	 * Writes and drops the transaction once it is closed; a partly closed one only when
	 * cleanPartial is set.
	 */
	public synchronized void doClean(Transaction tran, boolean cleanPartial) {
		// Dummy transactions and transactions without an id are never written or cleaned here.
		if (tran == null || tran.isDummy() || tran.getId() == null) {
			return;
		}
		// Only the topology status decides whether the transaction is closed. A transaction
		// without one stays in memory.
		TransactionStatus status = tran.getStatusByType(TransactionStatusLogic.TOPOLOGY_STATUS_TYPE);
		if (status == null) {
			return;
		}
		// With CLOSE the transaction is always cleaned. With PARTIAL_CLOSE it is cleaned only when
		// cleanPartial is true. Any other status returns with nothing changed.
		boolean done = status.getStatus() == TopologyStatusLogic.CLOSE_STATUS.getStatus()
				|| (cleanPartial && status.getStatus() == TopologyStatusLogic.PARTIAL_CLOSE_STATUS.getStatus());
		if (!done) {
			return;
		}
		// the system state the reports count: finished (1), or failed (3) when it closed partly,
		// late or with a data error
		tran.setSystemState(status.getStatus() == TopologyStatusLogic.CLOSE_STATUS.getStatus()
				&& !TransactionTimeStatusLogic.FAILED_STATUS.equals(tran.getStatusByType(TransactionStatusLogic.TIME_STATUS_TYPE))
				&& !DataStatusLogic.ERROR_DATA_STATUS.equals(tran.getStatusByType(TransactionStatusLogic.DATA_STATUS_TYPE)) ? 1 : 3);
		// Writing comes before any removal, so the wrapper is built while the transaction's nodes
		// are still in the repository.
		writeTransaction(tran);
		// false means the routines are dropped from memory but are not marked deleted in the
		// repository.
		cleanTransaction(tran, false);
		deleteTransactionOnly(tran);
		cleanTransactionLifeCycle(tran);
	}

	/**
	 * An old transaction that a new one replaces is written as it is and dropped.
	 */
	public synchronized void removeOldTransaction(Transaction tran) {
		if (tran == null) {
			return;
		}
		// Unlike doClean, this checks no status and sets no system state; the transaction is
		// written in whatever state it is in.
		writeTransaction(tran);
		cleanTransaction(tran, false);
		deleteTransactionOnly(tran);
		cleanTransactionLifeCycle(tran);
	}

	/**
	 * Hands the transaction, with all it holds, to the writers.
	 */
	public void writeTransaction(Transaction tran) {
		if (tran == null || tran.getId() == null || tran.isDummy()) {
			return;
		}
		TransactionWrapper wrapper = new TransactionWrapper(tran, dataRep);
		// If neither a publisher nor a writer is set, the transaction is not written, but the
		// callers still drop it.
		if (publisher != null) {
			publisher.publish(new CommunicationMessage(CommunicationMessage.DATA_TYPE, wrapper));
		} else if (writer != null) {
			writer.writeTransaction(wrapper);
		}
	}

	/**
	 * Drops from memory the routines (dummies too) and sub transactions of the transaction; with
	 * deleteRoutines the real routines are also marked deleted in the repository.
	 */
	public synchronized void cleanTransaction(Transaction tran, boolean deleteRoutines) {
		// A transaction no longer in the graph is left alone. This also ends the recursion through
		// sub transactions that were already cleaned.
		if (tran == null || !dataRep.containsVertex(tran)) {
			return;
		}
		List nodes = new ArrayList();
		// All nodes are gathered before any is removed, so the graph does not change while it is
		// being walked.
		collectNodes(tran, tran, nodes, new HashSet());
		for (int i = 0; i < nodes.size(); i++) {
			NodeRuntimeInstance node = (NodeRuntimeInstance) nodes.get(i);
			if (node instanceof Routine) {
				removeRoutine((Routine) node, deleteRoutines);
			} else if (node instanceof Transaction) {
				// A sub transaction is cleaned recursively and then removed together with its time
				// rule entries. It is never written on its own.
				cleanTransaction((Transaction) node, deleteRoutines);
				deleteTransactionOnly((Transaction) node);
				cleanTransactionLifeCycle((Transaction) node);
			}
		}
	}

	/**
	 * The nodes reached from the transaction by start and inner edges that belong to it.
	 */
	protected void collectNodes(Transaction tran, NodeRuntimeInstance from, List nodes, HashSet visited) {
		// The visited set stops cycles. A node that is no longer in the graph ends that branch.
		if (!dataRep.containsVertex(from) || !visited.add(from)) {
			return;
		}
		List edges = dataRep.outgoingEdgesOf(from);
		for (int i = 0; i < edges.size(); i++) {
			Object edge = edges.get(i);
			NodeRuntimeInstance target = null;
			if (edge instanceof StartLogicEdge) {
				target = ((StartLogicEdge) edge).getTargetNode();
			} else if (edge instanceof InnerLogicEdge) {
				target = ((InnerLogicEdge) edge).getTargetNode();
			}
			if (target == null || visited.contains(target)) {
				continue;
			}
			// Nodes whose parent is another transaction are not collected; nodes with no parent
			// are.
			if (target.getParentTransaction() == tran || target.getParentTransaction() == null) {
				nodes.add(target);
				// A sub transaction is collected but not walked into here. cleanTransaction deals
				// with its nodes when it recurses.
				if (!(target instanceof Transaction)) {
					collectNodes(tran, target, nodes, visited);
				}
			}
		}
	}

	protected void removeRoutine(Routine routine, boolean delete) {
		String[] keys = routine.getKeys();
		String tranParadigmId = routine.getRoutineParadigm() == null ? null
				: routine.getRoutineParadigm().getTransactionParadigmId();
		for (int i = 0; keys != null && i < keys.length; i++) {
			// Every key of the routine is removed from the dummy routine index for its transaction
			// paradigm. A routine without a paradigm passes null as the paradigm id.
			dataRep.getRoutineHandler().removeDummyRoutine(keys[i], tranParadigmId, routine);
		}
		// A routine without an id is never deleted from the handler or the life cycle manager, but
		// it is still removed from the graph.
		if (delete && routine.getId() != null) {
			dataRep.getRoutineHandler().deleteRoutine(routine);
		}
		if (lifeCycleMgr != null && routine.getId() != null) {
			lifeCycleMgr.removeRoutine(routine);
		}
		if (dataRep.containsVertex(routine)) {
			dataRep.removeVertex(routine);
		}
	}

	/**
	 * Drops the transaction itself from the handler and the graph.
	 */
	public synchronized void deleteTransactionOnly(Transaction tran) {
		if (tran == null) {
			return;
		}
		// Deleting from the handler needs an id; removing from the graph happens either way.
		if (tran.getId() != null) {
			dataRep.getTransactionHandler().deleteTransaction(tran);
		}
		if (dataRep.containsVertex(tran)) {
			dataRep.removeVertex(tran);
		}
	}

	public void cleanTransactionLifeCycle(Transaction tran) {
		// Skipped when no life cycle manager is set. Cortex.init sets one.
		if (lifeCycleMgr != null && tran != null && tran.getId() != null) {
			lifeCycleMgr.removeTransaction(tran, true);
		}
	}

	public BrainSessionDataRepository getDataRep() {
		return dataRep;
	}

	public LifeCycleMgr getLifeCycleMgr() {
		return lifeCycleMgr;
	}

	public void setLifeCycleMgr(LifeCycleMgr lifeCycleMgr) {
		this.lifeCycleMgr = lifeCycleMgr;
	}

	public Publisher getPublisher() {
		return publisher;
	}

	public void setPublisher(Publisher publisher) {
		this.publisher = publisher;
	}

	public TransactionWriter getWriter() {
		return writer;
	}

	public void setWriter(TransactionWriter writer) {
		this.writer = writer;
	}
}
