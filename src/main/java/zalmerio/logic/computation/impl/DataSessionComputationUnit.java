/*
 * Builds a MultiComputationResults for a data session: it copies the query's time range and steps,
 * asks the session for a unit per transaction paradigm, runs each on its own copy of the query and
 * adds the non-null results as members, then calls updateData on the whole. Project and runtime
 * are set through the setters before compute is called.
 */
package zalmerio.logic.computation.impl;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.computation.ComputationQuery;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.ComputationUnit;
import zalmerio.eye.computation.MultiComputationResults;
import zalmerio.eye.reports.ExecutionInfo;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.ctrl.DataSession;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

/**
 * The health of a data session (project): each of its transaction paradigms is computed by its
 * own unit, and the session's results hold theirs as members.
 */
public class DataSessionComputationUnit implements ComputationUnit {

	public static final String PROJECT_TYPE = "project";

	protected DataSession project;

	protected DataSessionRuntime dsr;

	public void setProject(DataSession project) {
		this.project = project;
	}

	public void setDsr(DataSessionRuntime dsr) {
		this.dsr = dsr;
	}

	public ComputationResults compute(ComputationQuery query) {
		return compute(query, null, null);
	}

	public ComputationResults compute(ComputationQuery query, JobStatus status, ExecutionInfo info) {
		// Without a project or a query there is nothing to compute and null is returned.
		if (project == null || query == null) {
			return null;
		}
		MultiComputationResults result = new MultiComputationResults();
		result.setType(PROJECT_TYPE);
		result.setId(project.getId());
		result.setName(project.getName());
		result.setStartTime(query.getStartTime());
		result.setEndTime(query.getEndTime());
		result.setSteps(query.getSteps());
		String[] ids = project.getTransParadigmIds();
		BrainConfigurationRepository rep = BrainConfigurationRepository.getRepository();
		for (int i = 0; ids != null && i < ids.length; i++) {
			TransactionParadigm paradigm = rep.getTransactionParadigmById(ids[i]);
			// Ids that no longer name a paradigm in the configuration repository are skipped.
			if (paradigm == null) {
				continue;
			}
			ComputationUnit unit = project.createComputationUnit(dsr, paradigm);
			// Each member gets its own clone of the query, so changes one unit makes to it do not
			// reach the next.
			ComputationResults memberResults = unit.compute((ComputationQuery) query.clone(), status, info);
			if (memberResults != null) {
				result.addMemeberResult(memberResults);
			}
		}
		result.updateData();
		return result;
	}
}
