/*
 * Runs XpoTask objects one at a time on a single background thread that takes them from a queue.
 * The singleton is built when the class loads, and its constructor starts the thread, so tasks can
 * be queued at once through addTaskToExecution. Around each task the thread writes an audit entry
 * before and after, and it logs a failure without stopping. Pause and terminate only set a status
 * flag, which the loop checks before taking the next task.
 */
package zalmerio.eye.automation;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.BlockingQueue;

public class TasksExecutionManager {
	static Logger log = Logger.getLogger(TasksExecutionManager.class);
	
	/**
	 * Eager creation means the queue and thread exist before getInstance is first called.
	 */
	private static TasksExecutionManager current = new TasksExecutionManager();		// singleton
	
	protected BlockingQueue q = null;
	protected ExecutionThread t = null;
	
	private TasksExecutionManager() {		// Singelton is private
		startExecution();
	}
	
	/**
	 * return the single instance of the TasksExecutionManager
	 * @return
	 */
	public synchronized static TasksExecutionManager getInstance() {
		return current;
	}


	public void addTaskToExecution(XpoTask task) {
		// Null tasks are dropped here so the worker never pops a null.
		if (task == null) return;
		
		q.push(task);
	}
	
	
	/**
	 * Calling this again creates a new queue and thread. A thread started earlier keeps its own
	 * queue reference.
	 */
	public void startExecution() {
		// The queue capacity comes from the property "mail.queue.max", and is 1000 when that
		// property is not set.
		q = new BlockingQueue(Configuration.getInstance().getPropertiesManager().getPropertyAsInt("mail.queue.max", 1000));
		q.setBlockOnMax(false);
		t = new ExecutionThread(q);
		t.start();
		t.executeTasks();
	}
	
	
	public void pauseExecution() {
		t.pauseExecution();
	}
	
	public void terminateExecution() {
		t.terminateExecution();
	}
	
	
	public BlockingQueue getTasksQueue() {
		return q;
	}
	
	public class ExecutionThread extends Thread {
		public final int STATE_RUN = 1;
		public final int STATE_PAUSE = 2;
		public final int STATE_TERM = 3;
		
		public int status = STATE_RUN;
		
		BlockingQueue myq;
		
		public ExecutionThread(BlockingQueue queue) {
			myq = queue;
		}
		
		public void run() {
				try {

					XpoTask task = null;
					
					// The outer loop keeps the thread alive while the status is RUN or PAUSE. The
					// inner loop processes tasks only while it is RUN.
					while (status == STATE_RUN || status == STATE_PAUSE) {
						while(status == STATE_RUN) {
							task = (XpoTask)myq.pop();
							
							try {
								AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "execute task", "TASKS", "start executing task "+task.getName());
								task.execute();
								AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "execute task", "TASKS", "finished executing task "+task.getName());
							}
							catch(Exception ex) {
								// An InterruptedException is treated as a quiet stop of the
								// current task, so it is not logged.
								if (!(ex instanceof InterruptedException)) {
									log.error("Failed while execute task "+ (task==null ? "null" : task.getName()) , ex);
								}
							}
						}
						

						synchronized(this) {
							if (status == STATE_PAUSE) {
								// Waits on this thread object's monitor until executeTasks
								// notifies. An interrupt just returns to the status check.
								try {wait();} catch (InterruptedException e) {}
							}
						}
					}
				} catch (Exception e) {
				}
		}

		public void executeTasks() {
			// The status is set before notify, so a woken thread sees RUN when it rechecks its
			// loop.
			status = STATE_RUN;
			synchronized(this) {
				notify();
			}
		}
		
		public void pauseExecution() {
			status = STATE_PAUSE;
		}

		public void terminateExecution() {
			status = STATE_TERM;
		}
	}

}
