/*
 * Carries the parameters of one computation run as plain settable values and copies itself with
 * clone. By default every part runs (computation, statistics, knowledge, analytics), with no
 * merging; the flags for monitor and task runs start false. Nothing is checked or derived here:
 * times, steps and member sets pass on as set.
 */
package zalmerio.eye.computation;

/**
 * What a computation unit computes: the time range and slot size (steps), the execution it belongs
 * to, which members/hosts, which parts (computation, statistics, knowledge, analytics) and whether
 * the hour/day results are merged.
 */
public class ComputationQuery implements java.io.Serializable, Cloneable {

	static final long serialVersionUID = 1L;

	/**
	 * Both times start at 0 and stay as set; nothing here checks that start comes before end.
	 */
	protected long startTime = 0;
	protected long endTime = 0;
	protected long steps = 0;
	protected String computationExecutionId;
	protected double cpuLimit = -1;
	/**
	 * Raw sets, null until set; their element type is not fixed here.
	 */
	protected java.util.Set membersOnly;
	protected java.util.Set hostsOnly;
	protected java.util.Set hostsIds;
	/**
	 * Starts at 0 and is not derived from membersOnly or hostsOnly.
	 */
	protected int numMembers = 0;
	protected java.io.File baseFile;
	protected String group;
	protected boolean runComputation = true;
	protected boolean runStatistics = true;
	protected boolean runKnowledge = true;
	protected boolean runAnalytics = true;
	protected boolean runFromMonitor = false;
	protected boolean runFromTask = false;
	protected boolean mergeHourResults = false;
	protected boolean mergeDayResults = false;

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getSteps() {
		return steps;
	}

	public void setSteps(long steps) {
		this.steps = steps;
	}

	public String getComputationExecutionId() {
		return computationExecutionId;
	}

	public void setComputationExecutionId(String computationExecutionId) {
		this.computationExecutionId = computationExecutionId;
	}

	public double getCpuLimit() {
		return cpuLimit;
	}

	public void setCpuLimit(double cpuLimit) {
		this.cpuLimit = cpuLimit;
	}

	public java.util.Set getMembersOnly() {
		return membersOnly;
	}

	public void setMembersOnly(java.util.Set membersOnly) {
		this.membersOnly = membersOnly;
	}

	public java.util.Set getHostsOnly() {
		return hostsOnly;
	}

	public void setHostsOnly(java.util.Set hostsOnly) {
		this.hostsOnly = hostsOnly;
	}

	public java.util.Set getHostsIds() {
		return hostsIds;
	}

	public void setHostsIds(java.util.Set hostsIds) {
		this.hostsIds = hostsIds;
	}

	public int getNumMembers() {
		return numMembers;
	}

	public void setNumMembers(int numMembers) {
		this.numMembers = numMembers;
	}

	public java.io.File getBaseFile() {
		return baseFile;
	}

	public void setBaseFile(java.io.File baseFile) {
		this.baseFile = baseFile;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public boolean isRunComputation() {
		return runComputation;
	}

	public void setRunComputation(boolean runComputation) {
		this.runComputation = runComputation;
	}

	public boolean isRunStatistics() {
		return runStatistics;
	}

	public void setRunStatistics(boolean runStatistics) {
		this.runStatistics = runStatistics;
	}

	public boolean isRunKnowledge() {
		return runKnowledge;
	}

	public void setRunKnowledge(boolean runKnowledge) {
		this.runKnowledge = runKnowledge;
	}

	public boolean isRunAnalytics() {
		return runAnalytics;
	}

	public void setRunAnalytics(boolean runAnalytics) {
		this.runAnalytics = runAnalytics;
	}

	public boolean isRunFromMonitor() {
		return runFromMonitor;
	}

	public void setRunFromMonitor(boolean runFromMonitor) {
		this.runFromMonitor = runFromMonitor;
	}

	public boolean isRunFromTask() {
		return runFromTask;
	}

	public void setRunFromTask(boolean runFromTask) {
		this.runFromTask = runFromTask;
	}

	public boolean isMergeHourResults() {
		return mergeHourResults;
	}

	public void setMergeHourResults(boolean mergeHourResults) {
		this.mergeHourResults = mergeHourResults;
	}

	public boolean isMergeDayResults() {
		return mergeDayResults;
	}

	public void setMergeDayResults(boolean mergeDayResults) {
		this.mergeDayResults = mergeDayResults;
	}

	/**
	 * A shallow copy: the member and host sets and the base file are shared with the original, so
	 * changing a set through one query changes it for both. The catch cannot be reached, since the
	 * class implements Cloneable and its superclass is Object.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	public String toString() {
		// Only the times, steps and execution id are shown; member sets and flags are left out.
		return "ComputationQuery[" + startTime + "-" + endTime + ", steps=" + steps + ", execution=" + computationExecutionId + "]";
	}
}
