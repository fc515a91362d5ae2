/*
 * Fills lists of ComputationResults for the dashboard and health views by running one
 * ComputationResultsBuilder per log or host against a health report query, each builder appending
 * to the same caller-owned list. Log ids come from the query or, when it names none, from a
 * recursive walk of the root modules that collects members flagged for the dashboard. Host ids
 * come from the query, from the cached hosts of the queried logs, or from all host infos. A
 * failure of one builder or of one root module is logged and skipped, so a list holds whatever
 * could be loaded. createModuleResults instead loads saved results from a directory.
 */
package zalmerio.eye.reports.health.result;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.ComputationResultsBuilder;
import zalmerio.eye.computation.ComputationsResultFilter;
import zalmerio.eye.reports.ReportRuntimeQuery;
import zalmerio.eye.reports.health.admin.HealthReportRuntimeQuery;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;

/**
 * Loads computation results for the dashboard and the health report: of every log (or the
 * queried ones) and host used in the dashboard, through ComputationResultsBuilder, and of a module
 * from a saved health report runtime.
 */
public class ComputationResultsHelper
{
	protected static final Logger log = Logger.getLogger(ComputationResultsHelper.class);

	/* the root modules under which the logs are found */
	protected static final String[] ROOT_MODULES = {Module.ROOT_MODULE_ID, Module.ROOT_MODULE_ID + "_STORAGE"};

	/**
	 * The results of the queried logs (all logs used in the dashboard when the query names none)
	 * that the user may see.
	 */
	public static List createLogsResults(UserContext userContext, HealthReportRuntimeQuery query)
	{
		List results = new ArrayList();
		// A non-null member set from the query, even an empty one, replaces the dashboard walk; an
		// empty set then gives an empty list.
		Set logIds = (query.getMembers() != null) ? query.getMembers() : getDashboardLogIds();
		for (Iterator it = logIds.iterator(); it.hasNext();)
		{
			String logId = (String)it.next();
			// A null user context skips the visibility check, so every log is loaded.
			if (userContext != null && !userContext.isModuleMemberVisible(logId))
				continue;
			runBuilder(query, logId, null, results);
		}
		return results;
	}

	/**
	 * The results of the queried hosts; without hosts, of the hosts of the queried logs; without
	 * either, of all hosts used in the dashboard. Only administrators see hosts.
	 */
	public static List createHostsResults(UserContext userContext, HealthReportRuntimeQuery query)
	{
		List results = new ArrayList();
		// Only a non-administrator is refused; a null user context goes on to load hosts.
		if (userContext != null && !userContext.isAdmin())
			return results;
		HostsManager hostsManager = HostsManager.getInstance();
		// The LinkedHashSet drops hosts shared by several logs, so each host's builder runs once,
		// in first-seen order: logs a and b both on host h1 give only h1.
		Set hostIds = new LinkedHashSet();
		if (query.getHosts() != null)
			hostIds.addAll(query.getHosts());
		else if (query.getMembers() != null)
		{
			for (Iterator it = query.getMembers().iterator(); it.hasNext();)
			{
				// A log with no cached host adds nothing.
				String host = hostsManager.getCachedHostForLog((String)it.next());
				if (host != null)
					hostIds.add(host);
			}
		}
		else
		{
			HostInfo[] hosts = hostsManager.getAllHostInfos(true);
			for (int i = 0; hosts != null && i < hosts.length; i++)
				hostIds.add(hosts[i].getId());
		}
		for (Iterator it = hostIds.iterator(); it.hasNext();)
			runBuilder(query, null, (String)it.next(), results);
		return results;
	}

	/**
	 * The results of one log, or null when it has none (and the query asks for no empty result).
	 */
	public static ComputationResults loadLogResults(HealthReportRuntimeQuery query, String logId)
	{
		List results = new ArrayList();
		runBuilder(query, logId, null, results);
		// Only the first result is returned; the builder may add none, for example after a logged
		// failure.
		return results.size() > 0 ? (ComputationResults)results.get(0) : null;
	}

	/**
	 * The results of the module saved in a health report runtime directory, limited to the query's
	 * time range when it has one.
	 */
	public static ComputationResults createModuleResults(ReportRuntimeQuery query, String moduleId, ComputationsResultFilter filter, File baseDir)
	{
		if (baseDir == null || !baseDir.exists())
			return null;
		ComputationResults results = ComputationResults.load(baseDir, filter);
		if (results == null)
			return null;
		long[] times = (query != null) ? query.getStartEndTime() : null;
		// An end time of zero or less counts as no range, and the loaded results are returned
		// uncut.
		if (times != null && times[1] > 0)
			results = results.getResultsByTime(times[0], times[1]);
		return results;
	}

	/**
	 * True for a log used in the dashboard, and for a module with such a log in it.
	 */
	public static boolean isModuleMemberUseInDashboard(ModuleMember member)
	{
		if (member == null)
			return false;
		// A plain member answers for itself; a module counts when any member at any depth does, so
		// an empty module does not.
		if (!(member instanceof Module))
			return member.isUseInDashboard();
		List members = ((Module)member).getModuleMembers();
		for (int i = 0; members != null && i < members.size(); i++)
		{
			if (isModuleMemberUseInDashboard((ModuleMember)members.get(i)))
				return true;
		}
		return false;
	}

	/**
	 * The ids of the logs used in the dashboard, under the root modules.
	 */
	protected static Set getDashboardLogIds()
	{
		Set result = new HashSet();
		for (int i = 0; i < ROOT_MODULES.length; i++)
		{
			try
			{
				// Each root module is read in its own try so that a failure in one still lets the
				// other's logs be collected.
				addDashboardLogIds(SiteManagment.getInstance().getModuleFromId(ROOT_MODULES[i]), result);
			}
			catch (Exception e)
			{
				log.error("Failed to read module " + ROOT_MODULES[i], e);
			}
		}
		return result;
	}

	protected static void addDashboardLogIds(ModuleMember member, Set result)
	{
		if (member == null)
			return;
		if (member instanceof Module)
		{
			List members = ((Module)member).getModuleMembers();
			for (int i = 0; members != null && i < members.size(); i++)
				addDashboardLogIds((ModuleMember)members.get(i), result);
		}
		else if (member.isUseInDashboard())
			result.add(member.getId());
	}

	protected static void runBuilder(ReportRuntimeQuery query, String logId, String hostId, List results)
	{
		ComputationResultsBuilder builder = new ComputationResultsBuilder();
		builder.setQuery(query);
		// A log id wins over a host id; the callers here pass exactly one of them.
		if (logId != null)
			builder.setLogId(logId);
		else
			builder.setHostId(hostId);
		builder.setResultsList(results);
		try
		{
			builder.run(null);
		}
		catch (Exception e)
		{
			log.error("Failed to load computation results of " + ((logId != null) ? "log " + logId : "host " + hostId), e);
		}
		finally
		{
			// dispose runs in finally, so each builder is released whether or not run succeeded.
			builder.dispose();
		}
	}
}
