/*
 * Wraps a loaded HealthViewModel so that a problem view can show its current health result.
 */
package zalmerio.eye.site.problem.results;

import zalmerio.eye.reports.health.ui.HealthViewModel;
import zalmerio.eye.reports.health.ui.HealthViewResult;
import zalmerio.eye.site.problem.ProblemViewResult;

/**
 * The system health of the time of a problem diagnostics query: the health model loaded for it
 * and its current result
 */
public class ProblemSystemHealthResult extends ProblemViewResult {

	protected HealthViewModel model;

	public ProblemSystemHealthResult(HealthViewModel model) {
		this.model = model;
	}

	public HealthViewModel getModel() {
		return model;
	}

	public HealthViewResult getHealthResult() {
		// Asks the model on each call instead of keeping a copy; a null model gives null.
		return model == null ? null : model.getCurrentResult();
	}
}
