/*
 * Info type whose FLAW_INFO entries map each missing routine paradigm name to the text "missing".
 */
package zalmerio.logic.transaction.status;

/**
 * Topology (flow) status information: the routines a transaction is missing ("FLAW_INFO").
 */
public class TransactionTopologyStatusInfo extends TransactionStatusInfo {

	private static final long serialVersionUID = 2224766108860211005L;

	public static final String FLAW_INFO = "FLAW_INFO";
}
