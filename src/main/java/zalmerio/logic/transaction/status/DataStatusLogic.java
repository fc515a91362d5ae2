/*
 * Derives a transaction's data status from the data status of each of its real routines. Every
 * routine's value is recorded per routine paradigm id, and any routine in the routine error state
 * puts the whole transaction in ERROR. The collected info is stored under the data status type
 * before setStatus stores the result and notifies listeners.
 */
package zalmerio.logic.transaction.status;

import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.routine.data.RoutineStatus;
import zalmerio.logic.routine.status.RoutineDataStatusLogic;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionStatus;

/**
 * The data status of a transaction: in error as soon as one of its routines has a data error.
 */
public class DataStatusLogic extends TransactionStatusLogic {

	public static final TransactionStatus OK_DATA_STATUS = new TransactionStatus(1);
	public static final TransactionStatus ERROR_DATA_STATUS = new TransactionStatus(2);

	public String getStatusType() {
		return DATA_STATUS_TYPE;
	}

	public void updateTransactionStatus(Transaction tran, BrainSessionDataRepository dataRep,
			BrainSessionConfigurationRepository sessionConfigRep) {
		if (tran == null || dataRep == null) {
			return;
		}
		TransactionDataStatusInfo info = new TransactionDataStatusInfo();
		boolean error = false;
		Routine[] routines = dataRep.getRoutinesForTransaction(tran);
		for (int i = 0; routines != null && i < routines.length; i++) {
			Routine routine = routines[i];
			// Dummy routines and routines without a data status are not counted; when none are
			// left, the transaction is OK.
			if (routine == null || routine.isDummy()) {
				continue;
			}
			RoutineStatus status = routine.getStatusByType(RoutineDataStatusLogic.DATA_STATUS_TYPE);
			if (status == null) {
				continue;
			}
			// The paradigm name labels the error entry, falling back to the paradigm id when the
			// paradigm is not loaded.
			String name = routine.getRoutineParadigm() == null ? routine.getRoutineParadigmId()
					: routine.getRoutineParadigm().getName();
			// Routines that share a paradigm overwrite one another here, so the last one read
			// wins; error entries with the same name also overwrite one another.
			info.getStatusInfoMap().put(routine.getRoutineParadigmId(), new Integer(status.getStatus()));
			if (status.getStatus() == RoutineDataStatusLogic.ERROR_DATA_STATUS.getStatus()) {
				error = true;
				info.addErrorInfo(TransactionDataStatusInfo.DATA_INFO, name, routine.getId());
			}
		}
		tran.getStatusInfoMap().put(getStatusType(), info);
		setStatus(tran, error ? ERROR_DATA_STATUS : OK_DATA_STATUS, dataRep, null);
	}
}
