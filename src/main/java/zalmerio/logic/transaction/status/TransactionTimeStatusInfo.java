/*
 * Info type whose TIME_INFO entries record the rule's life cycle and the transaction's age when a
 * time rule fired.
 */
package zalmerio.logic.transaction.status;

/**
 * Time status information: how long the transaction lived against its life cycle ("TIME_INFO").
 */
public class TransactionTimeStatusInfo extends TransactionStatusInfo {

	private static final long serialVersionUID = -1850924271391716563L;

	public static final String TIME_INFO = "TIME_INFO";
}
