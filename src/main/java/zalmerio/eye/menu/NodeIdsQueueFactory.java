/*
 * Maps a component type name to a queue class name and creates a new instance through its
 * no-argument constructor on each call. Two types share one class; an unknown type or a class that
 * fails to load or instantiate gives null.
 */
package zalmerio.eye.menu;

import java.util.HashMap;

public class NodeIdsQueueFactory {
	private static HashMap classMap = new HashMap();
	
	public static final String ZALMERIO_COMPONENT_TYPE = "ZalmeRio";
	public static final String SEARCH_ENGINE_COMPONENT_TYPE = "SearchEngine";
	public static final String TRANSACTIONEXPO_COMPONENT_TYPE = "TransactionExpo";
	
	
	static{
		classMap.put(ZALMERIO_COMPONENT_TYPE, "zalmerio.eye.util.ModuleIdsQueue");
		classMap.put(SEARCH_ENGINE_COMPONENT_TYPE, "zalmerio.eye.util.ModuleIdsQueue");
		classMap.put(TRANSACTIONEXPO_COMPONENT_TYPE, "zalmerio.logic.util.ProjectIdsQueue");
	}
		
	public static NodeIdsQueue getNodeIdsQueueByType(String type){
		// A null or empty type falls back to ZalmeRio.
		if(type == null || type.length() == 0){
			type = ZALMERIO_COMPONENT_TYPE;
		}
		String className = (String)classMap.get(type);
		if(className == null){
			return null;
		}
		try{
			// Any reflection failure, including a missing class or one that is not a NodeIdsQueue,
			// is caught and turned into null.
			return (NodeIdsQueue)Class.forName(className).newInstance();
		}catch(Exception e){
			return null;
		}
	}
}
