/*
 * Builds the bracketed-key properties that describe an alert's edge, transaction and routine data,
 * and turns stored ids back into objects. The calls form one chain: updateProperiesWithEdge writes
 * edge keys and calls updateProperiesWithTransaction. That method writes transaction keys and
 * calls the Transaction overload of updateProperiesWithAtomicData, which finds the matching
 * routine and passes its atomic model to the AtomicModel overload. getTransaction and getEdge
 * first ask the session handlers and then fall back to a repository lookup. The two id key
 * constants let alert classes save and restore the entity they point at.
 */
package zalmerio.logic.alert.types;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.data.RecordMask;
import zalmerio.logic.alert.AlertFormatter;
import zalmerio.logic.atomic.data.AtomicDataRepository;
import zalmerio.logic.atomic.data.ZalmeRioAtomicParadigm;
import zalmerio.logic.atomic.model.AtomicModel;
import zalmerio.logic.atomic.model.AtomicTableDataModel;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.edge.InnerEdgeParadigm;
import zalmerio.logic.edge.RoutineLogicEdge;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

public class AlertHelper {
	/**
	 * Failures in the atomic-data chain are logged here instead of being thrown to the caller.
	 */
	protected static Logger log = Logger.getLogger(AlertHelper.class);

	/**
	 * Data key under which transaction alerts save their transaction id in addData and read it
	 * back in initDataFromProperties.
	 */
	public static final String TRANSACTION_ID_DATA = "transactionId";

	public static final String EDGE_ID_DATA = "edgeId";

	/**
	 * Unlike getTransaction, this asks only the transaction handler, with no repository fallback.
	 * A null or unknown id leaves prop unchanged because the next overload returns on a null
	 * transaction.
	 */
	public static void updateProperiesWithAtomicData(Properties prop,
			String tranId, BrainSessionDataRepository _brainDataSesRepository) {
		if (tranId == null)
			return;

		Transaction tran = _brainDataSesRepository.getTransactionHandler()
				.getTransactionById(tranId);

		updateProperiesWithAtomicData(prop, tran, _brainDataSesRepository);
	}

	public static void updateProperiesWithAtomicData(Properties prop,
			Transaction tran,
			BrainSessionDataRepository _brainDataSesRepository) {
		// Any exception along the lookup chain is caught and logged, so the caller only loses the
		// atomic keys. Keys already written before the failure stay in prop.
		try {
			if (tran == null)
				return;

			TransactionParadigm paradigm = tran.getTransactionParadigm();
			if (paradigm == null)
				return;

			String atomicId = paradigm.getApplicationNameAtomicId();
			if (atomicId == null)
				return;

			// The first routine paradigm for this atomic id whose transaction paradigm id equals
			// this transaction's paradigm id is used. Later matches are ignored.
			RoutineParadigm[] routines = BrainConfigurationRepository
					.getRepository().getRoutineParadigmsByAtomicId(atomicId);

			RoutineParadigm routineParadigm = null;
			for (int i = 0; i < routines.length; i++) {
				if (routines[i].getTransactionParadigmId().equals(
						paradigm.getId())) {
					routineParadigm = routines[i];
					break;
				}
			}

			if (routineParadigm == null)
				return;

			Routine routine = null;
			// A transaction present as a vertex in the session graph gets its routine from the
			// graph node. Otherwise the routine is loaded through the routine handler's repository
			// lookup.
			if (_brainDataSesRepository.containsVertex(tran))
				routine = (Routine) _brainDataSesRepository
						.getNodeForTransaction(tran,
								routineParadigm.getNodeType(),
								routineParadigm.getId());
			else
				routine = _brainDataSesRepository.getRoutineHandler()
						.getRoutineFromRepositoryById(tran,
								routineParadigm.getId());

			if (routine != null && routine.getAtomic() != null) {
				updateProperiesWithAtomicData(prop, routine.getAtomic(),
						_brainDataSesRepository.getDataSessionRuntime());
			}

		} catch (Exception e) {
			log.error("Failed to updateProperiesWithAtomicData", e);
		}

	}

	/**
	 * Only row 0 of the table model is copied, keyed by the record mask column names. For example,
	 * mask column "AMOUNT" with value 12 at (0, i) yields "[AMOUNT]"="12". Null cells are skipped,
	 * so any earlier value for that key survives.
	 */
	public static void updateProperiesWithAtomicData(Properties prop,
			AtomicModel atomic, DataSessionRuntime dsr) {
		AtomicTableDataModel dataModel = (AtomicTableDataModel) atomic
				.getDataModel();

		ZalmeRioAtomicParadigm atomicParadigm = (ZalmeRioAtomicParadigm) AtomicDataRepository
				.getRepository(dsr, false).getConfManager().getParadigmById(
						atomic.getAtomicParadigmId());
		
		if (dataModel == null || atomicParadigm == null)
			return;

		LinearBrowsingManager lbm = atomicParadigm.getLbm();
		if (lbm == null)
			return;

		RecordMask mask = lbm.getRecordMask();

		// each column of the first row becomes a "[column name]" property
		for (int i = 0; i < mask.getCulomnsNumber(); i++) {
			Object obj = dataModel.getValueAt(0, i);
			if (obj != null) {
				prop.setProperty(
						new StringBuilder("[")
								.append(mask.getMaskColumn(i).getName())
								.append("]").toString(), obj.toString());
			}
		}
	}

	/**
	 * Returns null for a null id, or when both the session lookup and the repository fallback
	 * miss.
	 */
	public static Transaction getTransaction(String tranId,
			BrainSessionDataRepository _brainDataSesRepository) {
		if (tranId == null)
			return null;

		Transaction tran = _brainDataSesRepository.getTransactionHandler()
				.getTransactionById(tranId);

		if (tran == null)
			tran = _brainDataSesRepository.getTransactionHandler()
					.getTransactionFromRepositoryById(tranId);

		return tran;
	}

	public static void updateProperiesWithTransaction(Properties prop,
			Transaction tran,
			BrainSessionDataRepository _brainDataSesRepository) {

		if (tran == null)
			return;

		// tran.getId() must be non-null here, because Properties, being a Hashtable, rejects null
		// values. The same holds for the paradigm's id and name below.
		prop.setProperty("[TRAN_ID]", tran.getId());

		TransactionParadigm paradigm = tran.getTransactionParadigm();
		if (paradigm != null) {
			prop.setProperty("[TRAN_PARADIGM_ID]", paradigm.getId());
			prop.setProperty("[TRAN_NAME]", paradigm.getName());
		}
		if (tran.getApplicationName() != null)
			prop.setProperty("[APP_NAME]", tran.getApplicationName());

		// A timestamp of -1 means unknown and gets a fixed placeholder instead of a formatted
		// date. [TRAN_CREATED_TIMESTAMP] still receives the raw -1.
		String tranCreatedStr = (tran.getCreatedTimeStamp() == -1) ? "UNKMOWN"
				: new SimpleDateFormat(AlertFormatter.dateFormat)
						.format(new Date(tran.getCreatedTimeStamp()));

		prop.setProperty("[TRAN_CREATED]", tranCreatedStr);
		prop.setProperty("[TRAN_CREATED_TIMESTAMP]", String.valueOf(tran
				.getCreatedTimeStamp()));

		// Runs last, so atomic column keys that collide with the names above overwrite them.
		AlertHelper.updateProperiesWithAtomicData(prop, tran,
				_brainDataSesRepository);

	}

	/**
	 * The session's inner logic edge is tried first, cast to RoutineLogicEdge. Only when that
	 * yields null is the repository asked, with a null first argument.
	 */
	public static RoutineLogicEdge getEdge(String edgeId,
			BrainSessionDataRepository _brainDataSesRepository) {
		if (edgeId == null)
			return null;

		RoutineLogicEdge edge = (RoutineLogicEdge) _brainDataSesRepository
				.getEdgeHandler().getInnerLogicEdgeById(edgeId);

		if (edge == null)
			edge = _brainDataSesRepository.getEdgeHandler()
					.getRoutineToRoutineEdgeFromRepositoryById(null, edgeId);

		return edge;
	}

	public static void updateProperiesWithEdge(Properties prop,
			RoutineLogicEdge edge,
			BrainSessionDataRepository _brainDataSesRepository) {
		if (edge == null)
			return;

		prop.setProperty("[EDGE_ID]", edge.getId());

		InnerEdgeParadigm paradigm = edge.getParadigm();

		// Without a paradigm object, [EDGE_NAME] holds the raw paradigm id and [EDGE_PARADIGM_ID]
		// is not set.
		String name = (paradigm == null) ? edge.getParadigmId() : paradigm
				.getName();

		prop.setProperty("[EDGE_NAME]", name);

		if(paradigm != null){
			prop.setProperty("[EDGE_PARADIGM_ID]", paradigm.getId());
		}
		
		// A null edge transaction adds nothing more, since updateProperiesWithTransaction returns
		// at once.
		AlertHelper.updateProperiesWithTransaction(prop, edge.getTransaction(),
				_brainDataSesRepository);

	}

}
