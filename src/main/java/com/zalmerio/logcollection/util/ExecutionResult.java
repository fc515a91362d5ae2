/*
 * Holds what a command run produced. A new result starts with no output, status -1 and os 1
 * (Unix), and the os-only constructor changes just the os.
 */
package com.zalmerio.logcollection.util;

import java.util.List;

/**
 * Outcome of running an executable: its output lines, its exit status and the operating system it
 * ran on (0 Windows, 1 Unix).
 */
public class ExecutionResult {

	protected List output;
	/**
	 * Stays -1 until setExecutionStatus records a status.
	 */
	protected int executionStatus = -1;
	protected int os = 1;

	public ExecutionResult() {
	}

	public ExecutionResult(int os) {
		this.os = os;
	}

	public List getOutput() {
		return output;
	}

	public void setOutput(List output) {
		this.output = output;
	}

	public int getExecutionStatus() {
		return executionStatus;
	}

	public void setExecutionStatus(int executionStatus) {
		this.executionStatus = executionStatus;
	}

	public int getOs() {
		return os;
	}

	public void setOs(int os) {
		this.os = os;
	}
}
