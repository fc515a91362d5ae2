/*
 * Builds a HealthViewModel, narrows it to the query's time filter and module members, loads its
 * data and wraps it in a ProblemSystemHealthResult. Progress is reported only once, as a status
 * message before loading.
 */
package zalmerio.eye.site.problem.genarators;

import java.util.HashSet;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.reports.health.ui.HealthViewModel;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.problem.ProblemViewGenerator;
import zalmerio.eye.site.problem.ProblemViewQuery;
import zalmerio.eye.site.problem.ProblemViewResult;
import zalmerio.eye.site.problem.results.ProblemSystemHealthResult;

/**
 * Loads the system health (dashboard) data of the query's time and members for the user
 * (ProblemViewModel's "systemHealth" type, loaded by name).
 */
public class ProblemSystemHealthGenerator extends ProblemViewGenerator {

	public ProblemViewResult generate(UserContext userContext, ProblemViewQuery query, JobStatus status) {
		status.setCurrentStatus("System health processing");
		HealthViewModel model = new HealthViewModel();
		// Without a query filter, the model's time filter is left as it was when the model was
		// created.
		if (query.getTimeFilter() != null) {
			model.setTimeFilter(query.getTimeFilter());
		}
		HashSet members = query.getModuleMembers();
		// A null or empty member set is passed as null, in line with the query's rule that an
		// empty set means all members.
		model.updateModel("loadData", userContext, (members == null || members.size() == 0) ? null : members, true, false);
		return new ProblemSystemHealthResult(model);
	}
}
