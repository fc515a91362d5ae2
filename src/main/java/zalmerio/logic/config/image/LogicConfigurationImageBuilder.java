/*
 * Widens the id sets in the inherited builderIdsMap in three passes. Report ids lead to project
 * and paradigm ids, project ids lead to workspace ids and more paradigm ids, and paradigm ids lead
 * to log ids. Each pass reads the keys the earlier passes added, so the order matters: paradigms
 * reached only through a project are still scanned for their logs. Ids that cannot be resolved are
 * removed from their map and described in errorMessagesList.
 */
package zalmerio.logic.config.image;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.image.ConfigurationImageBuilder;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.agg.admin.AggCaseTask;
import zalmerio.eye.reports.agg.admin.AggReport;
import zalmerio.eye.reports.tasks.ReportTask;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.sources.xplg.XplgDataSource;
import zalmerio.logic.ui.admin.UITransactionParadigmBuilder;
import zalmerio.logic.ui.aggregators.admin.TransactionAggregationConf;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.ctrl.DataSession;

/**
 * The transaction expo part of a configuration image: adds to the shared id maps the logic items
 * the chosen items need (the projects and paradigms of the transaction aggregation reports, the
 * workspace and paradigms of each project, the logs each paradigm's routines read), which
 * LogicConfigurationImagePackingUnit packs.
 */
public class LogicConfigurationImageBuilder extends ConfigurationImageBuilder
{
	private static Logger log = Logger.getLogger(LogicConfigurationImageBuilder.class);

	/**
	 * Only fills the shared maps set by setPackingUnitIdsMap; the image itself is built by the
	 * calling builder.
	 */
	public void update()
	{
		// Reset on each call so messages from an earlier run do not carry over into this one.
		errorMessagesList = new ArrayList();
		HashMap projects = builderIdsMap.getProjectsIdsMapping();
		HashMap trans = builderIdsMap.getTransactionsIdsMapping();

		// reports: the project and paradigm of each transaction aggregation case
		Iterator it = new ArrayList(builderIdsMap.getReportsIdsMapping().keySet()).iterator();
		while (it.hasNext())
		{
			Report rep = ReportsManager.getInstance().getReportById((String) it.next());
			// Only an aggregation report that has a sub-report can hold transaction aggregation
			// cases; any other report adds nothing.
			if (!(rep instanceof AggReport) || ((AggReport) rep).getAggSubReport() == null)
			{
				continue;
			}
			ReportTask[] tasks = ((AggReport) rep).getAggSubReport().getGenerator().getReportTask();
			for (int i = 0; i < tasks.length; i++)
			{
				if (tasks[i] instanceof AggCaseTask && ((AggCaseTask) tasks[i]).getConf() instanceof TransactionAggregationConf)
				{
					TransactionAggregationConf conf = (TransactionAggregationConf) ((AggCaseTask) tasks[i]).getConf();
					addId(projects, conf.getProjectId());
					addId(trans, conf.getTransactionParaigmId());
				}
			}
		}

		// projects: their workspace and paradigms
		CtrlMgr ctrlMgr = ConfigMgr.getInstance().getCtrlMgr();
		// Iterates over a copy of the keys, so removing an unknown project inside the loop does
		// not break the iteration.
		it = new ArrayList(projects.keySet()).iterator();
		while (it.hasNext())
		{
			String dsId = (String) it.next();
			DataSession ds = ctrlMgr.getDataSessionById(dsId);
			if (ds == null)
			{
				// An unknown project is dropped so it is not packed, and its workspace and
				// paradigms are never followed.
				projects.remove(dsId);
				errorMessagesList.add("Project " + dsId + " was not found");
				continue;
			}
			addId(builderIdsMap.getWorkspacesIdsMapping(), ds.getParentWorkspaceId());
			String[] tranIds = ds.getTransParadigmIds();
			for (int i = 0; i < tranIds.length; i++)
			{
				addId(trans, tranIds[i]);
			}
		}

		// paradigms: the logs their routines read
		it = new ArrayList(trans.keySet()).iterator();
		while (it.hasNext())
		{
			String tranId = (String) it.next();
			UITransactionParadigmBuilder builder = new UITransactionParadigmBuilder();
			// Each paradigm gets a fresh builder. A null paradigm after loading means the id was
			// not found, and it is removed the same way as an unknown project.
			builder.loadTransactionGraph(tranId);
			if (builder.getTransactionParadigm() == null)
			{
				trans.remove(tranId);
				errorMessagesList.add("Transaction " + tranId + " was not found");
				continue;
			}
			List routines = builder.getRoutines();
			for (int i = 0; i < routines.size(); i++)
			{
				XplgDataSource source = builder.getDataSourceByRoutineId(((RoutineParadigm) routines.get(i)).getId());
				// A routine with no data source adds no log id.
				if (source != null)
				{
					addId(builderIdsMap.getLogIdsMapping(), source.getLbmId());
				}
			}
		}
		if (errorMessagesList.size() > 0)
		{
			log.warn("Configuration image logic items not found: " + errorMessagesList);
		}
	}

	/**
	 * Adds the id with itself as value, as the other id maps hold them; null and empty ids are skipped.
	 */
	private static void addId(HashMap map, String id)
	{
		// An id already present is left untouched. The value always equals the key, e.g. "42" maps
		// to "42".
		if (id != null && id.length() > 0 && !map.containsKey(id))
		{
			map.put(id, id);
		}
	}
}
