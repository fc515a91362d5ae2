/*
 * Adds to the common error info a map from each routine paradigm id to that routine's data status
 * as an Integer, filled in by DataStatusLogic.
 */
package zalmerio.logic.transaction.status;

import java.util.HashMap;

/**
 * Data status information: the routines whose data failed a status filter ("DATA_INFO"), and the
 * data status of each routine paradigm.
 */
public class TransactionDataStatusInfo extends TransactionStatusInfo {

	private static final long serialVersionUID = 4180063542590416237L;

	public static final String DATA_INFO = "DATA_INFO";

	protected HashMap statusInfoMap = new HashMap();

	/**
	 * Routine paradigm id to its data status value
	 */
	public HashMap getStatusInfoMap() {
		return statusInfoMap;
	}

	public void setStatusInfoMap(HashMap statusInfoMap) {
		this.statusInfoMap = statusInfoMap;
	}
}
