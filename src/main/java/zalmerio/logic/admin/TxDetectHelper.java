/*
 * Static helpers the detection wizard uses to persist its output through the CtrlMgr singleton.
 * The workspace is stored first, then its data session keyed by the workspace id, then each
 * transaction paradigm with its graph. A transaction's id can then be linked to the session
 * paradigm.
 */
package zalmerio.logic.admin;

import java.util.HashMap;
import java.util.Iterator;

import zalmerio.logic.atomic.data.ZalmeRioAtomicParadigm;
import zalmerio.logic.brain.model.LogicDirectedGraph;
import zalmerio.logic.routine.data.AtomicRoutineParadigm;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.admin.UITransactionParadigmBuilder;
import zalmerio.logic.ui.admin.UITransactionParadigmHelper;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.ctrl.DataSession;
import zalmerio.logic.ui.ctrl.Workspace;

/**
 * Stores what the detection wizard made: the workspace, the data session and the transaction
 * paradigms with their graphs.
 */
public class TxDetectHelper {

	/**
	 * @return the id of the stored workspace
	 */
	public static String saveWorkSpace(Workspace ws) {
		return CtrlMgr.getInstance().addWorkspace(ws);
	}

	public static String saveDataSession(DataSession ds, Workspace ws) {
		// The id is taken from the workspace, so a null workspace throws NullPointerException;
		// storing it first with saveWorkSpace gives it the id used here.
		return CtrlMgr.getInstance().addDataSession(ds, ws.getId());
	}

	public static boolean addTransactionToSessionParadigm(String sessionId, String tranId) {
		// A null transaction id is rejected here and never reaches the manager.
		if (tranId == null) {
			return false;
		}
		return CtrlMgr.getInstance().addTransactionToSessionParadigm(sessionId, tranId);
	}

	/**
	 * Stores the transaction with the graph of its routines and edges.
	 * 
	 * @param atomId atomic paradigm id to the atomic paradigm each routine reads
	 * @return the id of the stored transaction
	 */
	public static String save(final HashMap atomId, final TransactionParadigm paradigm, final LogicDirectedGraph tgraph) {
		// The anonymous subclass fills the builder's protected fields in an instance initializer,
		// which runs after the UITransactionParadigmBuilder constructor.
		UITransactionParadigmBuilder builder = new UITransactionParadigmBuilder() {
			{
				this.tran = paradigm;
				this.transactionGraph = tgraph;
				for (Iterator iter = tgraph.vertexSet().iterator(); iter.hasNext();) {
					Object v = iter.next();
					// Only routine vertices are mapped, and a routine whose atomic paradigm id is
					// not a key of atomId is left out. Example: routine r1 reading atomic "a7",
					// with atomId holding "a7", is mapped from r1's id to that paradigm.
					if (v instanceof AtomicRoutineParadigm) {
						AtomicRoutineParadigm routine = (AtomicRoutineParadigm) v;
						ZalmeRioAtomicParadigm atomic = (ZalmeRioAtomicParadigm) atomId.get(routine.getAtomicParadigmID());
						if (atomic != null) {
							routineAtomics.put(routine.getId(), atomic);
						}
					}
				}
			}
		};
		UITransactionParadigmHelper.save(builder);
		// The id is read after the save, so it is whatever id the paradigm holds once stored.
		return paradigm.getId();
	}
}
