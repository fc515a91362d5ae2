/*
 * Static helpers that act on a collection adapter's task list. sendAlerts queues every task with
 * TasksExecutionManager, and getAddresseeList collects the recipient ids of its mail tasks.
 */
package zalmerio.eye.logcollection.adapters;

import com.zalmerio.logcollection.collection.CollectionAdapter;

import java.util.LinkedList;
import java.util.List;

import zalmerio.eye.automation.TasksExecutionManager;
import zalmerio.eye.automation.tasks.TaskData;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.mail.MailTask;
import zalmerio.eye.util.ZalmerioUtil;

public class ZalmerioDataSourceReaderHelper {
	/**
	 * Each task gets data titled with cuName and carrying message; a task is queued even when
	 * createTaskData returns null.
	 */
	public static void sendAlerts(CollectionAdapter ca, String cuName, String message){
		if (ca != null){
			List tasks = ca.getTasks();

			for (int i=0; i<tasks.size(); i++){
				XpoTask task = (XpoTask)tasks.get(i);

				TaskData data = CollectionAdapter.createTaskData(new StringBuilder().append("Error during collection of ").append(cuName).toString(), message);

				if (data != null){
					task.setTaskData(data);
				}

				TasksExecutionManager.getInstance().addTaskToExecution(task);
			}
		}
	}

	/**
	 * Returns null when ca is null or no MailTask has a recipient id.
	 */
	public static List getAddresseeList(CollectionAdapter ca){
		List list = null;

		if (ca != null){
			List tasks = ca.getTasks();

			for (int i=0; i<tasks.size(); i++){
				XpoTask task = (XpoTask)tasks.get(i);

				if (task instanceof MailTask){
					MailTask mailTask = (MailTask)task;

					String toId = mailTask.getToId();

					if (toId != null){
						String ids[] = ZalmerioUtil.split(toId, ";");

						// Each MailTask with a toId starts a new list, so only the last such
						// task's ';'-separated ids are returned.
						list = new LinkedList();

						for (int j=0; j<ids.length; j++){
							list.add(ids[j]);
						}
					}
				}
			}

			return list;
		}

		return list;
	}
}
