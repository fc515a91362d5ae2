/*
 * Singleton registry, built once at class load, that maps both the adapter names and the status
 * type codes to one shared instance per logic. Lookups hand out clones, so each caller gets its
 * own copy rather than the registered instance.
 */
package zalmerio.logic.transaction.status;

import java.util.HashMap;

/**
 * Supplies a copy of the transaction status logic registered for a status adapter type
 * (TOPOLOGY, TIME, DATA) or status dimension ("1", "2", "5").
 */
public class TransactionStatusLogicFactory {

	private static final TransactionStatusLogicFactory current = new TransactionStatusLogicFactory();

	public static final String TOPOLOGY_LOGIC = "TOPOLOGY";
	public static final String TIME_LOGIC = "TIME";
	public static final String DATA_LOGIC = "DATA";

	private HashMap logics = new HashMap();

	private TransactionStatusLogicFactory() {
		logics.put(TOPOLOGY_LOGIC, new TopologyStatusLogic());
		logics.put(TIME_LOGIC, new TransactionTimeStatusLogic());
		logics.put(DATA_LOGIC, new DataStatusLogic());
		logics.put(TransactionStatusLogic.TOPOLOGY_STATUS_TYPE, logics.get(TOPOLOGY_LOGIC));
		// A further code also resolves to the topology logic instance.
		logics.put("4", logics.get(TOPOLOGY_LOGIC));
		logics.put(TransactionStatusLogic.TIME_STATUS_TYPE, logics.get(TIME_LOGIC));
		logics.put(TransactionStatusLogic.DATA_STATUS_TYPE, logics.get(DATA_LOGIC));
	}

	/**
	 * The instance exists from class initialisation, so the synchronization only guards a read of
	 * a final field.
	 */
	public static synchronized TransactionStatusLogicFactory getInstance() {
		return current;
	}

	/**
	 * The transaction paradigm id is not used; the logic depends on the status type only.
	 */
	public TransactionStatusLogic getTransactionStatusLogic(String transactionParadigmId, String statusType) {
		return getTransactionStatusLogic(statusType);
	}

	/**
	 * @return a clone of the registered logic, or null if none is registered for the type
	 */
	public TransactionStatusLogic getTransactionStatusLogic(String statusType) {
		TransactionStatusLogic result = (TransactionStatusLogic) logics.get(statusType);
		// An unknown or null type yields null rather than an exception.
		return result == null ? null : (TransactionStatusLogic) result.clone();
	}
}
