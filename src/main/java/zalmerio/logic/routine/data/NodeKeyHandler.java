/*
 * Contract for turning a node's correlation key into the separate keys it is registered under, and
 * for rewriting the paradigm id inside a key.
 */
package zalmerio.logic.routine.data;

/**
 * Splits a node's correlation key into the keys it is registered under.
 */
public interface NodeKeyHandler {

	public String[] createKeysFromKey(String key);

	/**
	 * @return the key with the paradigm id nodeParadigmId1 replaced by nodeParadigmId2, or null
	 */
	public String updateKey(String key, String nodeParadigmId1, String nodeParadigmId2);
}
