/*
 * Wraps one mutable HashMap. getCacheData returns it directly, so every holder reads and changes
 * the same entries, with no synchronization.
 */
package zalmerio.eye.knowledge;

import java.util.HashMap;
import java.util.Map;

/**
 * Scratch data shared by all the adapters and handlers of one knowledge request
 * (compiled patterns, flags such as "isAccess" or "OnlyHandlers").
 */
public class KnowledgeSharedData {

	protected Map cacheData = new HashMap();

	public Map getCacheData() {
		return cacheData;
	}
}
