/*
 * Carries the switches for one data generation run as plain fields that the generating code reads;
 * it does no work itself. The four run stages and updateDateFilter start on, while the resource
 * manager and task flags start off. No user, cpu limitation or computation execution id is set
 * until a caller assigns one.
 */
package zalmerio.eye.site.statistics.admin;

import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.CPULimitation;

/**
 * What a dashboard data generation (StatisticsManager.generateData) runs: the computation,
 * statistics, knowledge and analytics, for which user, with which cpu limitation, and whether
 * its range is rounded to whole 5 minutes.
 */
public class StatisticsGenerationQuery {

	/**
	 * No default user; the query stays without one until setUserContext is called.
	 */
	protected UserContext userContext;
	protected boolean runComputation = true;
	protected boolean runStatistics = true;
	protected boolean runKnowledge = true;
	protected boolean runAnalytics = true;
	protected boolean useResourceManager = false;
	protected boolean runFromTask = false;
	protected boolean updateDateFilter = true;
	/**
	 * Null until set through setCpuLimitation or setCpuLimit; whichever of the two is called last
	 * decides the value.
	 */
	protected CPULimitation cpuLimitation = null;
	/**
	 * Null unless a caller ties the run to a computation execution; nothing in this class
	 * generates it.
	 */
	protected String computationExecutionId = null;

	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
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

	public boolean isUseResourceManager() {
		return useResourceManager;
	}

	public void setUseResourceManager(boolean useResourceManager) {
		this.useResourceManager = useResourceManager;
	}

	public boolean isRunFromTask() {
		return runFromTask;
	}

	public void setRunFromTask(boolean runFromTask) {
		this.runFromTask = runFromTask;
	}

	public boolean isUpdateDateFilter() {
		return updateDateFilter;
	}

	public void setUpdateDateFilter(boolean updateDateFilter) {
		this.updateDateFilter = updateDateFilter;
	}

	public CPULimitation getCpuLimitation() {
		return cpuLimitation;
	}

	public void setCpuLimitation(CPULimitation cpuLimitation) {
		this.cpuLimitation = cpuLimitation;
	}

	/**
	 * Limits the cpu the generation uses to the given share
	 */
	public void setCpuLimit(double cpuLimit) {
		// Each call builds a new CPULimitation and drops any limitation set before, including one
		// passed to setCpuLimitation.
		this.cpuLimitation = new CPULimitation(cpuLimit);
	}

	public String getComputationExecutionId() {
		return computationExecutionId;
	}

	public void setComputationExecutionId(String computationExecutionId) {
		this.computationExecutionId = computationExecutionId;
	}
}
