/*
 * Describes the edge from a transaction paradigm to one of its first nodes and creates the
 * matching runtime StartLogicEdge. The source is kept in its own typed field, and the generic
 * source accessors map onto it, accepting only transaction paradigms. set copies another
 * paradigm's settings and then notifies listeners with a clone taken before the change. setInfo
 * alone updates without notifying anyone.
 */
package zalmerio.logic.edge;

import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.functions.Function;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionParadigm;

/**
 * The paradigm of the edge from a transaction paradigm to one of its first nodes (a routine
 * paradigm, or a sub transaction paradigm for type "tranToSubTran").
 */
public class StartEdgeParadigm extends NodesEdgeParadigm {

	private static final long serialVersionUID = 4632406128093914745L;

	/**
	 * The only place the source is stored; getSourceParadigm and setSourceParadigm both go through
	 * it.
	 */
	protected TransactionParadigm sourcetransactionParadigm;
	/**
	 * Target of the edge; TranToRoutineEdgeParadigm limits it to routine paradigms through its
	 * setter.
	 */
	protected NodeModelParadigm targetParadigm;

	public StartEdgeParadigm() {
		// The no-argument form defaults to "tranToSubTran"; subclasses that want another type set
		// it after this runs.
		setType("tranToSubTran");
	}

	public StartEdgeParadigm(String type) {
		super(type);
	}

	public TransactionParadigm getSourcetransactionParadigm() {
		return sourcetransactionParadigm;
	}

	public void setSourcetransactionParadigm(TransactionParadigm sourcetransactionParadigm) {
		this.sourcetransactionParadigm = sourcetransactionParadigm;
	}

	public NodeModelParadigm getSourceParadigm() {
		return sourcetransactionParadigm;
	}

	/**
	 * Only a transaction paradigm can be the source; any other paradigm is ignored.
	 */
	public void setSourceParadigm(NodeModelParadigm sourceParadigm) {
		// Passing null clears the source, but a non-transaction paradigm leaves the current source
		// unchanged instead of failing.
		if (sourceParadigm == null || sourceParadigm instanceof TransactionParadigm) {
			setSourcetransactionParadigm((TransactionParadigm) sourceParadigm);
		}
	}

	public NodeModelParadigm getTargetParadigm() {
		return targetParadigm;
	}

	public void setTargetParadigm(NodeModelParadigm targetParadigm) {
		this.targetParadigm = targetParadigm;
	}

	public String getTransactionParadigmId() {
		return sourcetransactionParadigm == null ? null : sourcetransactionParadigm.getId();
	}

	/**
	 * Start edges carry no function.
	 */
	public Function getFunction() {
		return null;
	}

	/**
	 * Creates the runtime edge from the transaction to the node and registers it with the session's
	 * edge handler.
	 */
	public StartLogicEdge createEdge(Transaction transaction, NodeRuntimeInstance target,
			BrainSessionDataRepository dataRep) {
		StartLogicEdge result;
		// A Routine target always gets a TranToRoutineLogicEdge, whatever this paradigm's type.
		// Other targets keep the paradigm's type, or "tranToSubTran" when it has none.
		if (target instanceof Routine) {
			result = new TranToRoutineLogicEdge(transaction, (Routine) target, getId());
		} else {
			result = new StartLogicEdge(getType() == null ? "tranToSubTran" : getType(), transaction, target, getId());
		}
		// Without a repository or edge handler, the edge is still returned but is not registered.
		if (dataRep != null && dataRep.getEdgeHandler() != null) {
			dataRep.getEdgeHandler().createNewEdge(result);
		}
		return result;
	}

	public void set(StartEdgeParadigm paradigm) {
		// The clone must be taken before setInfo so that listeners receive the state as it was.
		StartEdgeParadigm oldParadigm = (StartEdgeParadigm) clone();
		setInfo(paradigm);
		fireParadigmChanged(oldParadigm);
	}

	public void setInfo(StartEdgeParadigm paradigm) {
		super.setInfo(paradigm);
		// Fields are copied directly, so setting targetParadigm here does not go through any
		// subclass override of setTargetParadigm or its checks.
		type = paradigm.getType();
		systemState = paradigm.getSystemState();
		logicType = paradigm.getLogicType();
		sourcetransactionParadigm = paradigm.getSourcetransactionParadigm();
		targetParadigm = paradigm.getTargetParadigm();
	}
}
