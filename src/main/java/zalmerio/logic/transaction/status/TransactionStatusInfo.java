/*
 * Holds findings as a two-level map from info type to item to text; addErrorInfo creates the inner
 * map the first time a type is used.
 */
package zalmerio.logic.transaction.status;

import java.io.Serializable;
import java.util.HashMap;

/**
 * What a status logic found when it set a transaction's status. The error info map holds, per info
 * type (for example "FLAW_INFO"), a map of item to text; alerts print it.
 */
public class TransactionStatusInfo implements Serializable {

	private static final long serialVersionUID = -6652470322770853338L;

	protected HashMap errorInfoMap = new HashMap();

	public HashMap getErrorInfoMap() {
		return errorInfoMap;
	}

	public void setErrorInfoMap(HashMap errorInfoMap) {
		this.errorInfoMap = errorInfoMap;
	}

	public void addErrorInfo(String infoType, String key, String value) {
		// Adding the same key twice under one type replaces the earlier text.
		HashMap map = (HashMap) errorInfoMap.get(infoType);
		if (map == null) {
			map = new HashMap();
			errorInfoMap.put(infoType, map);
		}
		map.put(key, value);
	}

	/**
	 * Removes every entry of the type at once, inner map included.
	 */
	public void clearErrorInfo(String infoType) {
		errorInfoMap.remove(infoType);
	}
}
