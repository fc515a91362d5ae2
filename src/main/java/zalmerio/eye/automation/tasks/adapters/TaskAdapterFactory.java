/*
 * Chooses a task adapter class by task type, falling back to DefaultTaskAdapter.
 */
package zalmerio.eye.automation.tasks.adapters;

import java.util.HashMap;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.automation.tasks.XpoTask;

public class TaskAdapterFactory {
	
	protected static HashMap map = new HashMap();
	
	static {
		map.put("email", "zalmerio.eye.automation.tasks.adapters.MailTaskAdapter");
	}
	
	
	/**
	 * An unmapped type, or a creation exception (which is swallowed), returns DefaultTaskAdapter;
	 * only "email" is mapped.
	 */
	public static TaskAdapter createVerifierAdapterForTask( XpoTask task) {
		String cls = (String)map.get(task.getType());
		
		if (cls == null || cls.equals("")) {
			return new DefaultTaskAdapter();
		}
		
		TaskAdapter adapter = null;
		
		try {
			adapter = (TaskAdapter) ClassResourceManager.createObject(cls);
		} catch (Exception e) {
		}
		
		if (adapter == null) {
			adapter = new DefaultTaskAdapter();
		}
		
		return adapter;
		
	}
}
