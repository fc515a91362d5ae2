/*
 * Declares how a unit computes dashboard results for a query, with optional job progress and
 * execution details.
 */
package zalmerio.eye.computation;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.reports.ExecutionInfo;

/**
 * Computes the dashboard results of one object (log, module, host) for a query.
 */
public interface ComputationUnit {

	public ComputationResults compute(ComputationQuery query);

	public ComputationResults compute(ComputationQuery query, JobStatus status, ExecutionInfo info);
}
