/*
 * Compares the routine paradigms that have arrived for a transaction with the ordered routine list
 * of its transaction paradigm. A routine whose paradigm closes the transaction marks it closed. A
 * mandatory paradigm counts as missing when the transaction is closed or when a later expected
 * paradigm has already arrived. The four statuses combine these two flags, and the missing names
 * go into FLAW_INFO before setStatus stores the status.
 */
package zalmerio.logic.transaction.status;

import java.util.HashSet;
import java.util.List;

import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.transaction.data.TransactionStatus;

/**
 * The flow status of a transaction, from the routines that arrived against the routines its
 * paradigm expects: open while no closing routine arrived, closed once one did; partial when a
 * mandatory (not optional) routine is missing before the last routine that arrived.
 */
public class TopologyStatusLogic extends TransactionStatusLogic {

	public static final TransactionStatus OPEN_STATUS = new TransactionStatus(1);
	public static final TransactionStatus PARTIAL_STATUS = new TransactionStatus(3);
	public static final TransactionStatus CLOSE_STATUS = new TransactionStatus(2);
	public static final TransactionStatus PARTIAL_CLOSE_STATUS = new TransactionStatus(4);

	public String getStatusType() {
		return TOPOLOGY_STATUS_TYPE;
	}

	public void updateTransactionStatus(Transaction tran, BrainSessionDataRepository dataRep,
			BrainSessionConfigurationRepository sessionConfigRep) {
		if (tran == null || dataRep == null) {
			return;
		}
		// The session configuration is tried first; when it is absent or lacks the paradigm, the
		// global repository is used, and rep follows so the ordered list comes from the same place
		// as the paradigm.
		TransactionParadigm paradigm = sessionConfigRep == null ? null
				: sessionConfigRep.getTransactionParadigmById(tran.getTransactionParadigmID());
		BrainConfigurationRepository rep = sessionConfigRep;
		if (paradigm == null) {
			rep = BrainConfigurationRepository.getRepository();
			paradigm = rep.getTransactionParadigmById(tran.getTransactionParadigmID());
		}
		// With no paradigm there is nothing to compare against, so the current status is left as
		// it is.
		if (paradigm == null) {
			return;
		}
		HashSet arrived = new HashSet();
		boolean closed = false;
		Routine[] routines = dataRep.getRoutinesForTransaction(tran);
		for (int i = 0; routines != null && i < routines.length; i++) {
			Routine routine = routines[i];
			if (routine == null || routine.isDummy() || routine.getRoutineParadigm() == null) {
				continue;
			}
			arrived.add(routine.getRoutineParadigm().getId());
			if (routine.getRoutineParadigm().isTransactionCloser()) {
				closed = true;
			}
		}
		List expected = rep.getOrderRoutinePdgmForTranPdgm(paradigm);
		// lastArrived is the highest position among expected nodes that have arrived; for example,
		// expected A, B, C with A and C arrived gives 2.
		int lastArrived = -1;
		for (int i = 0; i < expected.size(); i++) {
			NodeModelParadigm node = (NodeModelParadigm) expected.get(i);
			if (arrived.contains(node.getId())) {
				lastArrived = i;
			}
		}
		TransactionTopologyStatusInfo info = new TransactionTopologyStatusInfo();
		boolean missing = false;
		for (int i = 0; i < expected.size(); i++) {
			NodeModelParadigm node = (NodeModelParadigm) expected.get(i);
			// Only routine paradigms are checked; optional ones and ones that have arrived never
			// count as missing.
			if (!(node instanceof RoutineParadigm) || arrived.contains(node.getId())
					|| node.isLogicFromType(NodeModelParadigm.OPTIONAL_LOGIC_TYPE)) {
				continue;
			}
			// Nodes tagged with another transaction paradigm's id are skipped.
			if (node.getTransactionParadigmId() != null && !node.getTransactionParadigmId().equals(paradigm.getId())) {
				continue;
			}
			// Before closing, a gap counts only behind the last arrival. With A and C arrived, B
			// at 1 < 2 is missing and the status is PARTIAL; with only A arrived, B and C are
			// merely pending and the status stays OPEN.
			if (closed || i < lastArrived) {
				missing = true;
				info.addErrorInfo(TransactionTopologyStatusInfo.FLAW_INFO, node.getName(), "missing");
			}
		}
		TransactionStatus status;
		if (closed) {
			status = missing ? PARTIAL_CLOSE_STATUS : CLOSE_STATUS;
		} else {
			status = missing ? PARTIAL_STATUS : OPEN_STATUS;
		}
		tran.getStatusInfoMap().put(getStatusType(), info);
		setStatus(tran, status, dataRep, null);
	}
}
