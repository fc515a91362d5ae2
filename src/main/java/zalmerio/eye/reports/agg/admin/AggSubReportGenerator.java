/*
 * Lets tasks over the same log share one pass, and folds the case statuses into the sub-report
 * status. Cancellation through isCanceled is checked before each merged task and before each case
 * task.
 */
package zalmerio.eye.reports.agg.admin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.reports.SubReportRuntime;
import zalmerio.eye.reports.agg.result.AggCaseResult;
import zalmerio.eye.reports.agg.result.AggSubReportRuntime;
import zalmerio.eye.reports.tasks.ReportTask;

/**
 * Runs the case tasks of an aggregation sub-report into an AggSubReportRuntime. Tasks that share a
 * merge key (cases over the same log) first run together as one merged task, which fills the
 * results of each; each task then registers its result in the runtime, in the order of the
 * cases. The sub-report's status is taken from the statuses of the case results.
 */
public class AggSubReportGenerator extends zalmerio.eye.reports.SubReportGenerator
{
	public AggSubReportGenerator()
	{
		super();
		// An empty array lets runTasks and getMergedTasks loop without failing before any tasks
		// are set.
		reportTask = new ReportTask[0];
	}

	/**
	 * An AggSubReportRuntime unless another runtime class is configured.
	 */
	protected SubReportRuntime createEmprtySubReportRuntime()
	{
		if (runtimeClass == null)
			return new AggSubReportRuntime();
		return super.createEmprtySubReportRuntime();
	}

	protected void runTasks(SubReportRuntime subReportRuntime, JobStatus jobStatus)
	{
		if (reportTask == null)
			return;
		for (int i = 0; i < reportTask.length; i++)
		{
			// Every task gets the runtime and this generator before any task runs. The runtime
			// change clears old case results, and the generator is how a task finds its sub-report
			// and case definition.
			if (reportTask[i] != null)
			{
				reportTask[i].setSubReportRuntime(subReportRuntime);
				reportTask[i].setGenerator(this);
			}
		}
		List merged = getMergedTasks();
		for (int i = 0; !isCanceled && i < merged.size(); i++)
			runTasks(subReportRuntime, jobStatus, (ReportTask)merged.get(i));
		// Case tasks run after the merged ones, including the tasks already covered by a merge.
		for (int i = 0; !isCanceled && i < reportTask.length; i++)
			runTasks(subReportRuntime, jobStatus, reportTask[i]);
		// update runs once, after all tasks, and it runs even when the run was canceled.
		if (subReportRuntime instanceof AggSubReportRuntime)
			((AggSubReportRuntime)subReportRuntime).update();
	}

	/**
	 * The merged tasks of the groups of two or more case tasks with the same merge key.
	 */
	protected List getMergedTasks()
	{
		// LinkedHashMap keeps the groups in the order their keys first appear, so merged tasks run
		// in case order.
		LinkedHashMap groups = new LinkedHashMap();
		for (int i = 0; i < reportTask.length; i++)
		{
			if (!(reportTask[i] instanceof AggCaseTask))
				continue;
			AggCaseTask task = (AggCaseTask)reportTask[i];
			String key = task.getMergeKey();
			if (key == null)
				continue;
			List list = (List)groups.get(key);
			if (list == null)
			{
				list = new ArrayList();
				groups.put(key, list);
			}
			list.add(task);
		}
		List result = new ArrayList();
		for (java.util.Iterator it = groups.values().iterator(); it.hasNext();)
		{
			List list = (List)it.next();
			if (list.size() < 2)
				continue;
			AggCaseTask mergedTask = (AggCaseTask)list.get(0);
			for (int i = 1; i < list.size(); i++)
				mergedTask = mergedTask.mergeTasks((AggCaseTask)list.get(i));
			// A fold that returns the first task itself, as the base mergeTasks does, adds
			// nothing.
			if (mergedTask != list.get(0))
				result.add(mergedTask);
		}
		return result;
	}

	/**
	 * Rule 0: the worst status of the case results wins. Rule 1: a warning wins over an error.
	 */
	protected void updateStatus(SubReportRuntime subReportRuntime)
	{
		super.updateStatus(subReportRuntime);
		if (!(subReportRuntime instanceof AggSubReportRuntime))
			return;
		// Starts from the status the base computed, then folds in each case result.
		int status = subReportRuntime.getStatus();
		int statusType = getSubReport().getStatusRuleType();
		List list = ((AggSubReportRuntime)subReportRuntime).getReportTypeList();
		for (int i = 0; i < list.size(); i++)
		{
			int st = ((AggCaseResult)list.get(i)).getStatus();
			// With rule 0, statuses 1, 2, 0 give 2. With rule 1, statuses 2 then 1 give 1, and 1
			// then 2 also give 1, because an error only replaces 0. Any other rule type keeps the
			// base status.
			if (statusType == 0)
			{
				if (st == 2)
					status = 2;
				else if (st == 1 && status == 0)
					status = 1;
			}
			else if (statusType == 1)
			{
				if (st == 2 && status == 0)
					status = 2;
				else if (st == 1)
					status = 1;
			}
		}
		subReportRuntime.setStatus(status);
	}
}
