/*
 * Holds the state one execution request shares between the caller and the execution thread: the id
 * and policy are fixed at construction, and the runtime arrives later.
 */
package zalmerio.logic.exe;

import zalmerio.logic.ui.ctrl.DataSessionRuntime;

/**
 * One execution request of a data session: its id, the policy it runs with and the runtime the
 * execution records.
 */
public class ExecutionHandler {

	/**
	 * Made by ExecutionManager as the current milliseconds, an underscore and a running counter.
	 */
	protected String id;

	protected LogicExecutionPolicy policy;

	/**
	 * Stays null until the execution thread has recorded the runtime and got its id; it is set
	 * from that thread.
	 */
	protected DataSessionRuntime dataSessionRuntime;

	public ExecutionHandler(String id, LogicExecutionPolicy policy) {
		this.id = id;
		this.policy = policy;
	}

	public String getId() {
		return id;
	}

	public LogicExecutionPolicy getPolicy() {
		return policy;
	}

	public DataSessionRuntime getDataSessionRuntime() {
		return dataSessionRuntime;
	}

	public void setDataSessionRuntime(DataSessionRuntime dataSessionRuntime) {
		this.dataSessionRuntime = dataSessionRuntime;
	}
}
