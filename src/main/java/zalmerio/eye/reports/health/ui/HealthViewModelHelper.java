package zalmerio.eye.reports.health.ui;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.computation.ComputationExecutionManager;
import zalmerio.eye.computation.ComputationExecutionQuery;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.MultiComputationResults;
import zalmerio.eye.computation.TopComputationResult;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.computation.impl.HostExecutionHelper;
import zalmerio.eye.computation.impl.MultiHostComputationResults;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.reports.ExecutionInfo;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.ModuleMembersUtil;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.util.hosts.measurements.computation.HostMeasurementTotals;

/**
 * Helper class for health view model.
 *  
 */
public class HealthViewModelHelper {

	protected final static Logger log = Logger
			.getLogger(HealthViewModelHelper.class);

	/**
	 * Fixed palette of eleven colors used by getColorByIndex.
	 */
	private static Color[] colors = null;
	static {
		try {
			colors = new Color[] { Color.decode("#92b2d2"),
					Color.decode("#ffb636"), Color.decode("#9bc27d"),
					Color.decode("#ca9dd2"), Color.decode("#cdc780"),
					Color.decode("#d5948d"), Color.decode("#9cc2b5"),
					Color.decode("#fcd736"), Color.decode("#a792d3"),
					Color.decode("#7acb93"), Color.decode("#d4d2b7") };
		} catch (Throwable t) {
			
		}

	}
	
	public final static HealthViewResultElementsTotalEventsComparator totalEventsComparator = new HealthViewResultElementsTotalEventsComparator();

	public final static HealthViewResultElementsTotalProblemsComparator totalProblemsComparator = new HealthViewResultElementsTotalProblemsComparator();

	public final static HealthViewResultElementsMaxWeightComparator maxWeightComparator = new HealthViewResultElementsMaxWeightComparator();

	public final static TopResultsTotalEventsComparator topTotalComparator = new TopResultsTotalEventsComparator();

	public final static TopResultsMaxWeightComparator topMaxWeightComparator = new TopResultsMaxWeightComparator();

	public final static ProblemsTooltipMaxWeightComparator problemsTooltipMaxWeightComparator = new ProblemsTooltipMaxWeightComparator();

	/**
	 * Two instances of the same comparator class, configured for cpu and memory by the static
	 * block below.
	 */
	public final static MetricsTooltipMaxWeightComparator cpuMetricsTooltipMaxWeightComparator = new MetricsTooltipMaxWeightComparator();
	public final static MetricsTooltipMaxWeightComparator memoryMetricsTooltipMaxWeightComparator = new MetricsTooltipMaxWeightComparator();
	static {
		cpuMetricsTooltipMaxWeightComparator
				.setHostMeasurementType("cpu");
		memoryMetricsTooltipMaxWeightComparator
				.setHostMeasurementType("memory");
	}

	/**
	 * The index wraps around the eleven-color palette. For example, 13 maps to position 2. A
	 * negative index gives a negative remainder and the array access throws.
	 */
	public static Color getColorByIndex(int index) {
		int colorIndex = index % colors.length;
		return colors[colorIndex];
	}

	/**
	 * Returns computation results for health view tree current node.
	 * 
	 * @param query
	 *            query object
	 * @return computation results for health view tree current node
	 */
	public static HealthViewModelResponse getCurrentComputationResults(
			HealthViewModelQuery query) {
		HealthViewModelResponse response = new HealthViewModelResponse();
		ComputationResults results = null;
		Set logIds = new HashSet();
		String viewBy = query.getViewBy();
		HealthViewNode currentNode = query.getCurrentNode();

		// return computation results for all folders and logs
		if (currentNode.getId().equals("rootNode")) {
			String viewHierarchyType = query.getViewHierarchyType();
			if (viewHierarchyType
					.equals("hierarchic")) {
				if (viewBy.equals("folders")) {
					results = getRootModulesComputationResults(query);
				} else if (viewBy
						.equals("applications")) {
					results = getAllApplicationsComputationResults(query);
				} else if (viewBy.equals("servers")) {
					results = getAllServersComputationResults(query);
				}
			} else if (viewHierarchyType
					.equals("flat")) {
				results = getRootFlatComputationResults(query);
			}

			logIds.addAll(query.getLogsToResults().keySet());
		} else {
			// return computation results for the current (non root) node
			results = getCurrentNodeComputationResults(query, logIds);
		}

		response.setComputationResults(results);
		response.setLogIds(logIds);
		return response;
	}

	/**
	 * Returns computation results for root modules.
	 * 
	 * @param query
	 *            query object
	 * @return computation results for root modules
	 */
	public static ComputationResults getRootModulesComputationResults(
			HealthViewModelQuery query) {
		MultiComputationResults rootModulesResults = new MultiComputationResults();
		rootModulesResults.setId("rootNode");
		rootModulesResults.setName("Root Node");
		rootModulesResults.setType("ROOT");
		rootModulesResults.setFixedAfterUpdate(true);

		Module[] roots = SiteManagment.getInstance().getRoots();
		Module root = null;
		ComputationResults currentRootResults = null;
		ComputationResults[] currentRootResultsMembers = null;
		List logIds = null;
		// log -> top parent module map
		HashMap logsToModules = null;
		for (int i = 0; i < roots.length; i++) {
			root = roots[i];
			logIds = getLogIdsByModuleId(root.getId(),
					query.getUserContext());
			// A fresh map per root, so logs of one root are never attributed to another root's
			// children.
			logsToModules = new HashMap();
			updateLogsTopParents(logIds, root.getId(), logsToModules,
					query.getApplicationNode() == null ? null : query
							.getApplicationNode().getId(), query
							.getUserContext());
			currentRootResults = getCurrentNodeComputationResults(root.getId(),
					logsToModules, query.getViewHierarchyType(), query
							.getLogsToResults(), query);

			// Only the member results of each root are added, so the root level lists the children
			// of every root module rather than the roots themselves.
			if (currentRootResults instanceof MultiComputationResults) {
				currentRootResultsMembers = ((MultiComputationResults) currentRootResults)
						.getMembersResults();
				for (int j = 0; j < currentRootResultsMembers.length; j++) {
					rootModulesResults.addMemeberResult(
							currentRootResultsMembers[j], true, true);
				}
			}
		}

		// Host metric results are added alongside folder results only when the query asks for
		// metrics problems.
		if (query.isAddMetricsProblems()) {
			HashMap map = query.getHostsToResults();
			if (map != null) {
				for (Object comp : map.values()) {
					rootModulesResults
							.addMemeberResult((ComputationResults) comp, true,
									true);
				}
			}
		}

		// A non-empty computation execution id caps the number of top results at the email problem
		// limit. The same rule is applied by every root builder in this class.
		if (query.getComputationExecutionId() != null && query.getComputationExecutionId().length() > 0) {
			rootModulesResults.setMaxNumberOfTopResults(DashboardAlertsManager.MAX_PROBLEMS_IN_EMAIL);
		}
			
		// Top-result parents are switched off before updateData so that it computes the aggregate
		// without reparenting top results. Unlike the other builders, no truncate call follows
		// here.
		rootModulesResults.setSetTopResultsParent(false);
		rootModulesResults.updateData();
		return rootModulesResults;
	}

	/**
	 * Returns computations results for all top level applications.
	 * 
	 * @param query
	 *            query object
	 * @return computation results for all applications
	 */
	public static ComputationResults getAllApplicationsComputationResults(
			HealthViewModelQuery query) {
		Set set = null;
		MultiComputationResults allApplicationsResults = new MultiComputationResults();
		allApplicationsResults.setId("rootNode");
		allApplicationsResults.setName("Root Node");
		allApplicationsResults.setType("ROOT");

		HealthViewContextFilter contextFilter = query.getContextFilter();

		MetaDataManager metaDataMgr = SiteManagment.getInstance()
				.getMetaDataMgr();
		MetaData[] metaDatas = metaDataMgr.getAllSystemMetaDatas(query
				.getUserContext());
		MetaData metaData = null;
		List logIds = null;
		ComputationResults applicationResults = null;
		HashSet parents = null;
		for (int i = 0; i < metaDatas.length; i++) {
			metaData = metaDatas[i];
			// Only accepted top-level applications are listed. Applications with a parent appear
			// under that parent instead.
			if (contextFilter.isApplicationAccepted(metaData.getId())) {
				// include only applications with no parents
				parents = metaDataMgr.getMetaDataParents(metaData.getId(),
						true, false, query.getUserContext());
				if (parents == null || parents.isEmpty()) {
					logIds = getApplicationLogIds(query.getUserContext(),
							metaData);

					if (set != null && logIds != null && logIds.size() > 0) {
						// only member from filtered members set should be included
						logIds.retainAll(set);
					}

					if (logIds != null && logIds.size() > 0) {
						applicationResults = getNodeComputaionResults(
								metaData.getId(), metaData.getName(),
								"MetaData", logIds, query.getLogsToResults());
						// An application whose logs have no data in the interval is still listed,
						// using an empty entry for the query's time range.
						if (applicationResults.getResultsOverTime().length > 0) {
							allApplicationsResults.addMemeberResult(
									applicationResults, true, true);
						} else {
							applicationResults = ComputationResults
									.getEmptyComputationResults("MetaData",
											metaData.getId(), metaData.getName(), query.getStartTime(),
											query.getEndTime());

							if (applicationResults != null) {
								allApplicationsResults.addMemeberResult(
										applicationResults, true, true);
							}

						}
					}
				}
			}
		}

		if (query.getComputationExecutionId() != null && query.getComputationExecutionId().length() > 0) {
			allApplicationsResults.setMaxNumberOfTopResults(DashboardAlertsManager.MAX_PROBLEMS_IN_EMAIL);
		}
			
		allApplicationsResults.setSetTopResultsParent(false);
		allApplicationsResults.updateData();
		allApplicationsResults.truncate(2);
		return allApplicationsResults;
	}

	/**
	 * Returns computations results for all servers.
	 * 
	 * @param query
	 *            query object
	 * @return computation results for all servers
	 */
	public static ComputationResults getAllServersComputationResults(
			HealthViewModelQuery query) {
		Set set = null;
		MultiComputationResults allServersResults = new MultiComputationResults();
		allServersResults.setId("rootNode");
		allServersResults.setName("Root Node");
		allServersResults.setType("ROOT");

		HealthViewContextFilter contextFilter = query.getContextFilter();

		Set hosts = HostsManager.getInstance().getHostsByLogs(true);
		Iterator it = hosts.iterator();
		HostInfo host = null;
		List logIds = null;
		ComputationResults serverResults = null;
		MultiComputationResults nodeResults = null;
		while (it.hasNext()) {
			host = (HostInfo) it.next();
			if (contextFilter.isServerAccepted(host.getHost())) {

				logIds = host.getLogIds();
				// apply filtered logs
				if (set != null && (logIds == null || logIds.size() == 0)) {
					// remove filtered out logs
					logIds.retainAll(set);
				}

				if (logIds != null && logIds.size() != 0) {
					// getNodeComputaionResults always builds a MultiComputationResults, which
					// makes this cast hold.
					nodeResults = (MultiComputationResults) getNodeComputaionResults(
							host.getHost(), host.getName(), "Host", logIds,
							query.getLogsToResults());
					// A host whose logs produced no results is listed as an empty entry only if it
					// is used in the dashboard, no context filter is active, and the host has
					// metric results (or no metric map is given).
					if (nodeResults.getMembersCount() == 0) {
						if (HostsManager.getInstance().isUseInDashboard(host)) {
							// include only non filtered servers && use in
							// dashboard
							if ((!contextFilter.isFilterActive())
									&& (query.getHostsToResults() == null || query
											.getHostsToResults().containsKey(
													host.getHost()))) {
								serverResults = ComputationResults
										.getEmptyComputationResults(
												"Host", host.getHost(),
												host.getName(), query.getStartTime(),
												query.getEndTime());

								// An empty-results factory may return null, in which case the host
								// is left out.
								if (serverResults != null) {
									allServersResults.addMemeberResult(
											serverResults, true, true);
								}
							}
						}

					} else {
						// check if there is a data at current time interval
						serverResults = nodeResults;
						// A host with members but no data points in the interval is replaced by an
						// empty entry so it still appears in the list.
						if (serverResults.getResultsOverTime().length > 0) {
							allServersResults.addMemeberResult(serverResults,
									true, true);
						} else {
							serverResults = ComputationResults
									.getEmptyComputationResults("Host",
											host.getHost(), host.getName(), query.getStartTime(),
											query.getEndTime());

							if (serverResults != null) {
								allServersResults.addMemeberResult(
										serverResults, true, true);
							}

						}
					}

				} else {
					// A host without logs is listed as an empty entry when it is used in the
					// dashboard and has metric results or no metric map is given. The context
					// filter is not consulted here.
					if (HostsManager.getInstance().isUseInDashboard(host)
							&& (query.getHostsToResults() == null || query
									.getHostsToResults().containsKey(
											host.getHost()))) {
						// include only non filtered servers && use in dashboard
						serverResults = ComputationResults
								.getEmptyComputationResults("Host", host
										.getHost(), host.getName(), query.getStartTime(), query.getEndTime());

						if (serverResults != null) {
							allServersResults.addMemeberResult(serverResults,
									true, true);
						}
					}
				}
			}
		}

		if (query.getComputationExecutionId() != null && query.getComputationExecutionId().length() > 0) {
			allServersResults.setMaxNumberOfTopResults(DashboardAlertsManager.MAX_PROBLEMS_IN_EMAIL);
		}
			
		allServersResults.setSetTopResultsParent(false);
		allServersResults.updateData();
		allServersResults.truncate(2);
		return allServersResults;
	}

	/**
	 * Returns computation results for health view model current node.
	 * 
	 * @param query
	 *            query object
	 * @param logs
	 *            log id list for which computation results were applied
	 * @return computation results for health view model current node
	 */
	public static ComputationResults getCurrentNodeComputationResults(
			HealthViewModelQuery query, Set logs) {
		HealthViewNode currentNode = query.getCurrentNode();
		List logIds = getLogIds(query);
		ComputationResults result = null;
		// Module node: logs are grouped under the module's direct children and the log set is
		// extended without a null check, so logs must be non-null on this path.
		if (currentNode.getType().equals("Module")) {
			// return results for selected module
			String moduleId = currentNode.getId();
			// log -> top parent module map
			HashMap logsToModules = new HashMap();
			updateLogsTopParents(logIds, moduleId,
					logsToModules, query.getApplicationNode() == null ? null
							: query.getApplicationNode().getId(), query
							.getUserContext());
			logs.addAll(logsToModules.keySet());
			result = getCurrentNodeComputationResults(moduleId, logsToModules,
					query.getViewHierarchyType(), query.getLogsToResults(),
					query);
		} else {
			MultiComputationResults results = new MultiComputationResults();
			// A Host node with no known logs gets a host container seeded with its metric results.
			// Any other non-module node gets a placeholder container.
			if (currentNode.getType().equals("Host")
					&& (logs == null || logs.isEmpty())) {
				// return results for selected host
				results.setId(currentNode.getId());
				results.setName(currentNode.getName());
				results.setType("Host");

				Map map = query.getHostsToResults();
				if (query.isAddMetricsProblems() && map != null
						&& map.containsKey(currentNode.getId())) {
					results.addMemeberResult((ComputationResults) map
							.get(currentNode.getId()), true, true);
				}
			} else {
				// placeholder container for the results of both root modules
				results.setId("dummy");
				results.setName("Dummy");
				results.setType("Module");
			}

			// Results from both root trees, regular and storage, are merged as members of the same
			// container. The log set grows with the logs mapped in each.
			HashMap logsToModules = new HashMap();
			updateLogsTopParents(logIds, "rootModule",
					logsToModules, query.getApplicationNode() == null ? null
							: query.getApplicationNode().getId(), query
							.getUserContext());
			if (logs != null) {
				logs.addAll(logsToModules.keySet());
			}
			ComputationResults tmp = getCurrentNodeComputationResults(
					"rootModule", logsToModules, query
							.getViewHierarchyType(), query.getLogsToResults(),
					query);

			if (tmp instanceof MultiComputationResults) {
				ComputationResults[] membersResults = ((MultiComputationResults) tmp)
						.getMembersResults();
				for (int i = 0; i < membersResults.length; i++) {
					results.addMemeberResult(membersResults[i], true, true);
				}
			}

			logsToModules = new HashMap();
			updateLogsTopParents(logIds,
					"rootModule_STORAGE", logsToModules, query
							.getApplicationNode() == null ? null : query
							.getApplicationNode().getId(), query
							.getUserContext());
			if (logs != null) {
				logs.addAll(logsToModules.keySet());
			}
			tmp = getCurrentNodeComputationResults("rootModule_STORAGE",
					logsToModules, query.getViewHierarchyType(),
					query.getLogsToResults(), query);

			if (tmp instanceof MultiComputationResults) {
				ComputationResults[] membersResults = ((MultiComputationResults) tmp)
						.getMembersResults();
				for (int i = 0; i < membersResults.length; i++) {
					results.addMemeberResult(membersResults[i], true, true);
				}
			}

			if (query.getComputationExecutionId() != null && query.getComputationExecutionId().length() > 0) {
				results.setMaxNumberOfTopResults(DashboardAlertsManager.MAX_PROBLEMS_IN_EMAIL);
			}
				
			results.setSetTopResultsParent(false);
			results.updateData();
			results.truncate(2);
			result = results;
		}
		return result;
	}

	/**
	 * Returns computation results for module with specified module id.
	 * 
	 * @param moduleId
	 *            module id
	 * @param logsToModules
	 *            map with logs and their top parent modules
	 * @param viewHierarchyType
	 *            view hierarchy type
	 * @param logsToResults
	 *            logs to computation results
	 * @return computation results for module with specified module id
	 */
	public static ComputationResults getCurrentNodeComputationResults(
			String moduleId, HashMap logsToModules, String viewHierarchyType,
			HashMap logsToResults, HealthViewModelQuery query) {
		ModuleMember mod = null;
		SiteManagment siteManagment = SiteManagment.getInstance();
		// Returns null when the module cannot be loaded or does not exist. Callers check the
		// result type before unwrapping members.
		try {
			mod = siteManagment.getModuleMember(moduleId);
		} catch (IOException e2) {
			return null;
		}

		if (mod == null) {
			return null;
		}

		MultiComputationResults topModuleResults = new MultiComputationResults();
		topModuleResults.setId(mod.getId());
		String name = mod.getName();
		// The regular root module is shown under a fixed display name instead of its own.
		if (mod.getId().equals("rootModule")) {
			name = "Folders and Logs";
		}
		topModuleResults.setName(name);
		topModuleResults.setType("Module");
		topModuleResults.setFixedAfterUpdate(true);

		// An unknown hierarchy type yields a container with no members.
		if (viewHierarchyType.equals("hierarchic")) {
			updateModuleResults(mod, topModuleResults, logsToModules,
					logsToResults, query);
		} else if (viewHierarchyType.equals("flat")) {
			updateModuleFlatResults(mod, topModuleResults, logsToModules,
					logsToResults, query);
		}
		
		// query may be null here, in which case the top-result cap is not applied.
		if (query != null && query.getComputationExecutionId() != null && query.getComputationExecutionId().length() > 0) {
			topModuleResults.setMaxNumberOfTopResults(DashboardAlertsManager.MAX_PROBLEMS_IN_EMAIL);
		}
			
		topModuleResults.setSetTopResultsParent(false);
		topModuleResults.updateData();
		topModuleResults.truncate(2);
		return topModuleResults;
	}

	/**
	 * Returns log ids for currently selected nodes for current
	 * viewBy. For example, if current viewBy is "folders" and
	 * user has drilled down to a Windows Folder, then log id list, consisting of
	 * all logs, that are descendants of the Windows Folder, will be returned.
	 * If current viewBy is "applications" and user has drilled down to a specific 
	 * application and specific server, then log id list, consisting of all 
	 * application logs that are on this specific server, will be returned. The same 
	 * logic is applied to logs in specific folder.
	 * 
	 * @return list with log ids
	 */
	public static List getLogIds(HealthViewModelQuery query) {
		// apply member filters
		List logIds = new ArrayList();
		// Starts from the logs of every root when at the root node or when no module is selected.
		// Otherwise it starts from the selected module's logs only. Logs shared by several roots
		// may appear more than once.
		if (query.getCurrentNode().getId().equals("rootNode")
				|| query.getModuleNode() == null) {
			Module[] roots = SiteManagment.getInstance().getRoots();
			Module root = null;
			for (int i = 0; i < roots.length; i++) {
				root = roots[i];
				logIds.addAll(getLogIdsByModuleId(root.getId(), query
						.getUserContext()));
			}
		} else {
			logIds.addAll(getLogIdsByModuleId(query.getModuleNode().getId(),
					query.getUserContext()));
		}

		if (query.getServerNode() != null) {
			Set serverLogIdsSet = HostsManager.getInstance().getHostLogs(
					query.getServerNode().getId());
			// A selected server with no logs empties the list, so nothing matches.
			if (serverLogIdsSet != null && serverLogIdsSet.size() > 0) {
				logIds.retainAll(serverLogIdsSet);
			} else {
				logIds.clear();
			}
		}

		if (query.getApplicationNode() != null) {
			List applicationLogIdsList = getApplicationLogIds(query
					.getUserContext(), query.getApplicationNode().getId());
			// A selected application narrows the list only when it has logs. An unknown
			// application or one with no logs leaves the list unchanged.
			if (applicationLogIdsList != null
					&& applicationLogIdsList.size() > 0) {
				logIds.retainAll(applicationLogIdsList);
			}
		}

		return logIds;
	}

	public static List getApplicationLogIds(UserContext userContext,
			String applicationId) {
		MetaDataManager metaDataMgr = SiteManagment.getInstance()
				.getMetaDataMgr();
		// Returns null when the application id does not resolve.
		MetaData metaData = metaDataMgr.getMetaData(applicationId);
		if (metaData != null) {
			return getApplicationLogIds(userContext, metaData);
		}
		return null;
	}

	public static List getApplicationLogIds(UserContext userContext,
			MetaData metaData) {
		List logIds = new ArrayList();
		String[] members = null;
		String member = null;
		String type = null;
		String id = null;

		SiteManagment siteManagment = SiteManagment.getInstance();
		MetaDataManager metaDataMgr = SiteManagment.getInstance()
				.getMetaDataMgr();
		// Members are strings of the form type-id, split at the first hyphen. For example,
		// "Log-abc-1" yields type "Log" and id "abc-1". Members without a hyphen are skipped.
		members = metaDataMgr.getXplgObjectsByMetaData(metaData.getId());

		if (members != null && members.length > 0) {
			members = ModuleMembersUtil.updateModuleMembers(members);
			logIds = new ArrayList();
			for (int j = 0; j < members.length; j++) {
				member = members[j];
				int index = member.indexOf("-");
				if (index != -1) {
					type = member.substring(0, index);
					id = member.substring(index + 1);
					if (type.equals("Log")) {
						ModuleMember logMember = null;
						try {
							logMember = siteManagment.getModuleMember(id);
						} catch (IOException ioe) {
							// A lookup failure on any single log discards the whole list and
							// returns null. Callers must accept a null result.
							return null;
						}
						// Directly listed logs are included only if marked for dashboard use. Logs
						// reached through a listed module are added without that check.
						if (logMember != null && logMember.isUseInDashboard()) {
							logIds.add(id);
						}
					} else if (type.equals("Module")) {
						List tmp = getLogIdsByModuleId(id, userContext);
						logIds.addAll(tmp);
					}
				}
			}

			return logIds;
		} else {
			// No members yields an empty list, not null.
			return logIds;
		}
	}

	/**
	 * Return all log ids for specified module id.
	 * 
	 * @param moduleId
	 *            module id
	 * @param userContext
	 *            user context
	 * @return all log ids for specified module id
	 */
	public static List getLogIdsByModuleId(String moduleId,
			UserContext userContext) {
		Module mod = null;
		try {

			// Never returns null. A missing module or a lookup failure yields an empty list. The
			// list comes from a set, so it has no duplicates and no defined order.
			mod = SiteManagment.getInstance().getModuleFromId(moduleId);
			if (mod != null) {

				HashSet logIdsSet = mod.getAllChildren(userContext, true,
						false, true);
				List logIds = new ArrayList();
				logIds.addAll(logIdsSet);
				return logIds;
			}
		} catch (IOException e) {

		}

		return new ArrayList();
	}

	/**
	 * Updates map with log ids and their top parent modules.
	 * 
	 * @param logIds
	 *            all log ids that are descendants of top module. Top module
	 *            will be replaced with one of its child as top parent
	 *            depending on its relation to this log id
	 * @param topModuleId
	 *            top module id
	 * @param logsToTopParents
	 *            map with log ids and their top parents
	 * @param applicationId
	 *            application meta data id, that restricts logs to be returned.
	 *            If null, all log top parents are returned.
	 * @param userContext
	 *            user context
	 */
	public static void updateLogsTopParents(List logIds, String topModuleId,
			HashMap logsToTopParents, String applicationId,
			UserContext userContext) {
		// Returns without touching the map when there are no log ids, no top module id, or the top
		// module cannot be resolved. Existing entries for a log id are overwritten.
		if (logIds == null || topModuleId == null) {
			return;
		}

		Module topModule = null;
		try {
			topModule = SiteManagment.getInstance().getModuleFromId(
					topModuleId);
		} catch (IOException e) {
			log.error("Failed to update logs top parents of top module "
					+ topModuleId, e);
			return;
		}
		if (topModule == null) {
			return;
		}

		HashMap topChildren = getTopChildren(topModule, applicationId,
				userContext);

		// getTopChildren always puts both the "Module" and "Log" sets, so these casts never yield
		// null.
		HashSet modulesSet = (HashSet) topChildren.get("Module");
		HashSet logsSet = (HashSet) topChildren.get("Log");

		String id = null;
		Module module = null;
		String logId = null;
		for (int i = 0; i < logIds.size(); i++) {
			logId = (String) logIds.get(i);
			// Logs that sit directly under the top module map to the top module itself. Any other
			// log maps to the first top-level child module that contains it. Logs contained by no
			// child are left out of the map.
			if (logsSet.contains(logId)) {
				// log is child of current top module
				logsToTopParents.put(logId, topModuleId);
			} else {
				try {
					// Iteration is over a HashSet, so when several child modules contain the same
					// log, which one it maps to is not fixed.
					for (Iterator it = modulesSet.iterator(); it.hasNext();) {
						id = (String) it.next();
						module = SiteManagment.getInstance().getModuleFromId(id);
						if (module != null) {
							if (module.isDescendant(logId)) {
								// assign log to the first top child module containing it
								logsToTopParents.put(logId, module
										.getId());
								break;
							}
						}
					}
				} catch (Exception e) {
					log.error("Failed to update log top parents of log "
							+ logId + ", module " + id, e);
				}
			}
		}
	}

	/**
	 * Returns top children map for given top module. If application id is not
	 * specified, all direct module and log children of the top module are
	 * returned; otherwise only the application's modules and logs.
	 * 
	 * @param topModule
	 *            top module
	 * @param applicationId
	 *            application id
	 * @param userContext
	 *            user context
	 * @return top children map for given top module
	 */
	protected static HashMap getTopChildren(Module topModule,
			String applicationId, UserContext userContext) {
		HashMap topChildren = new HashMap();
		HashSet modulesSet = new HashSet();
		HashSet logsSet = new HashSet();
		topChildren.put("Module", modulesSet);
		topChildren.put("Log", logsSet);

		List moduleMembers = topModule.getModuleMembers(userContext);

		// With no application, every direct module and log child of the top module qualifies,
		// without a visibility check.
		if (applicationId == null || applicationId.length() == 0) {
			// no application id
			ModuleMember moduleMember = null;
			for (int i = 0; i < moduleMembers.size(); i++) {
				moduleMember = (ModuleMember) moduleMembers.get(i);
				if (moduleMember.getType().equals("Module")) {
					modulesSet.add(moduleMember.getId());
				} else if (moduleMember.getType().equals("Log")) {
					logsSet.add(moduleMember.getId());
				}
			}

			return topChildren;
		} else {
			// having application id, check only descendant modules / logs
			MetaDataManager metaDataMgr = SiteManagment.getInstance()
					.getMetaDataMgr();

			// get all applications modules
			String[] modules = metaDataMgr
					.getXplgObjectIdsByMetaDataAndType(applicationId, "Module");
			modules = ModuleMembersUtil.updateModules(modules, true);

			Module module = null;
			for (int i = 0; modules != null && i < modules.length; i++) {
				try {
					// An application module below the top module is added when the user may see
					// it. A null user context means no visibility filtering.
					if (topModule.isDescendant(modules[i])) {
						if (userContext == null
								|| userContext
										.isModuleMemberVisible(modules[i])) {
							modulesSet.add(modules[i]);
						}
					} else {
						module = SiteManagment.getInstance().getModuleFromId(
								modules[i]);
						// An application module that is the top module or one of its ancestors
						// covers the whole subtree. All direct children of the top module are then
						// added.
						if (module.getId().equals(topModule.getId())
								|| module.isDescendant(topModule.getId())) {
							// included modules must be dropped down
							ModuleMember moduleMember = null;
							for (int j = 0; j < moduleMembers.size(); j++) {
								moduleMember = (ModuleMember) moduleMembers
										.get(j);
								if (moduleMember.getType().equals("Module")) {
									modulesSet.add(moduleMember.getId());
								} else if (moduleMember.getType().equals("Log")) {
									logsSet.add(moduleMember.getId());
								}
							}
						}
					}
				} catch (Exception e) {
					log.error("Failed to check if " + modules[i]
							+ " is descendant of " + topModule.getId(), e);
				}
			}

			// get all applications logs
			String[] logs = metaDataMgr.getXplgObjectIdsByMetaDataAndType(
					applicationId, "Log");
			// Application logs are resolved against the already-updated module list. Only those
			// below the top module and visible to the user are kept.
			logs = ModuleMembersUtil.updateLogs(modules, logs, true);

			for (int i = 0; logs != null && i < logs.length; i++) {
				try {
					if (topModule.isDescendant(logs[i])) {
						if (userContext == null
								|| userContext.isModuleMemberVisible(logs[i])) {
							logsSet.add(logs[i]);
						}
					}
				} catch (Exception e) {
					log.error("Failed to check if " + logs[i]
							+ " is descendant of " + topModule.getId(), e);
				}
			}

			return topChildren;
		}
	}

	/**
	 * Updates module results by creating module hierarchy.
	 * 
	 * This method is used when view hierarchy type equals "hierarchic"
	 * 
	 * @param mod
	 *            module object
	 * @param topModuleResults
	 *            module computation results
	 * @param logsToModules
	 *            logs to modules map
	 * @param logsToResults
	 *            map with logs and computation results
	 * @param query
	 *            query object
	 */
	public static void updateModuleResults(ModuleMember mod,
			MultiComputationResults topModuleResults, HashMap logsToModules,
			HashMap logsToResults, HealthViewModelQuery query) {
		SiteManagment siteManagment = SiteManagment.getInstance();
		Map.Entry entry = null;
		String logId = null;
		String currentModuleId = null;
		ComputationResults logResults = null;
		Iterator it = logsToModules.entrySet().iterator();
		HashMap modulesResults = new HashMap();
		MultiComputationResults moduleResults = null;
		boolean addModuleResults = false;
		String name = null;
		while (it.hasNext()) {
			entry = (Map.Entry) it.next();
			logId = (String) entry.getKey();
			currentModuleId = (String) entry.getValue();

			logResults = (ComputationResults) logsToResults.get(logId);
			// Logs without computation results are skipped and create no module container.
			if (logResults == null) {
				continue;
			}

			// Logs mapped to the top module attach directly to it. Other logs are grouped into one
			// container per child module.
			if (currentModuleId.equals(topModuleResults.getId())) {
				topModuleResults.addMemeberResult(logResults, true, true);
			} else {
				moduleResults = (MultiComputationResults) modulesResults
						.get(currentModuleId);

				// The container is added to the top results only when first created. Logs found
				// later for the same module are added to that same container object afterwards.
				addModuleResults = moduleResults == null;
				if (moduleResults == null) {
					moduleResults = new MultiComputationResults();
					moduleResults.setFixedAfterUpdate(true);

					try {
						mod = siteManagment.getModuleMember(currentModuleId);
					} catch (IOException ioe) {
						// If the module cannot be resolved, the log is skipped and no container is
						// cached. The next log of the same module tries again.
						continue;
					}
					if (mod == null) {
						continue;
					}
					moduleResults.setId(mod.getId());
					name = mod.getName();
					// Storage modules get a suffix so they can be told apart from regular modules
					// with the same name.
					if (mod.getId().endsWith("_STORAGE")) {
						name += " (Storage)";
					}

					moduleResults.setName(name);
					moduleResults.setType("Module");

					modulesResults.put(currentModuleId, moduleResults);
				}

				moduleResults.addMemeberResult(logResults, true, true);
				if (addModuleResults) {
					topModuleResults.addMemeberResult(moduleResults, true, true);
				}
			}
		}

	}

	/**
	 * Returns computation results of a node, aggregated from the results of
	 * the given logs.
	 * 
	 * @param nodeId
	 *            node id
	 * @param nodeName
	 *            node name
	 * @param nodeType
	 *            node type
	 * @param logIds
	 *            log ids of the node
	 * @param logsToResults
	 *            map with logs and computation results
	 * @return node computation results
	 */
	public static ComputationResults getNodeComputaionResults(String nodeId,
			String nodeName, String nodeType, List logIds, HashMap logsToResults) {
		MultiComputationResults nodeComputaionResults = new MultiComputationResults();
		nodeComputaionResults.setId(nodeId);
		nodeComputaionResults.setName(nodeName);
		nodeComputaionResults.setType(nodeType);

		String logId = null;
		ComputationResults logResults = null;
		// Log ids without an entry in logsToResults are skipped. An empty list yields a container
		// with no members.
		for (int i = 0; i < logIds.size(); i++) {
			logId = (String) logIds.get(i);
			logResults = (ComputationResults) logsToResults.get(logId);
			if (logResults != null) {
				nodeComputaionResults.addMemeberResult(logResults, true, true);
			}
		}
		nodeComputaionResults.updateData();
		nodeComputaionResults.truncate(2);
		return nodeComputaionResults;
	}

	/**
	 * Returns flat computation results for root modules.
	 * 
	 * @param query
	 *            query object
	 * @return computation results for root modules
	 */
	public static ComputationResults getRootFlatComputationResults(
			HealthViewModelQuery query) {
		MultiComputationResults rootFlatResults = new MultiComputationResults();
		rootFlatResults.setId("rootNode");
		rootFlatResults.setName("Root Node");
		rootFlatResults.setType("ROOT");

		// Flat root: every log result becomes a direct child of the root.
		Iterator it = query.getLogsToResults().values().iterator();
		ComputationResults logResults = null;
		while (it.hasNext()) {
			logResults = (ComputationResults) it.next();
			rootFlatResults.addMemeberResult(logResults, true, true);
		}

		if (query.getComputationExecutionId() != null && query.getComputationExecutionId().length() > 0) {
			rootFlatResults.setMaxNumberOfTopResults(DashboardAlertsManager.MAX_PROBLEMS_IN_EMAIL);
		}
			
		rootFlatResults.setSetTopResultsParent(false);
		rootFlatResults.updateData();
		rootFlatResults.truncate(2);
		return rootFlatResults;
	}

	/**
	 * This method is used when view hierarchy type equals "flat"
	 * (i.e. only logs for current module should be returned as children,
	 * separate (nested) folders of current module should not be included).
	 */
	public static void updateModuleFlatResults(ModuleMember mod,
			MultiComputationResults topModuleResults, HashMap logsToModules,
			HashMap logsToResults, HealthViewModelQuery query) {
		// Flat view: every mapped log attaches directly to the top module, whichever child module
		// it was mapped to.
		Iterator it = logsToModules.keySet().iterator();
		String logId = null;
		ComputationResults logResults = null;
		while (it.hasNext()) {
			logId = (String) it.next();
			logResults = (ComputationResults) logsToResults.get(logId);
			if (logResults != null) {
				topModuleResults.addMemeberResult(logResults, true, true);
			}
		}

		if (query != null && query.getComputationExecutionId() != null && query.getComputationExecutionId().length() > 0) {
			topModuleResults.setMaxNumberOfTopResults(DashboardAlertsManager.MAX_PROBLEMS_IN_EMAIL);
		}
			
		topModuleResults.setSetTopResultsParent(false);
		topModuleResults.updateData();
		topModuleResults.truncate(2);

	}

	/**
	 * Returns formatted (human-readable) problem type.
	 * 
	 * @param type
	 *            problem type
	 * @return formatted (human-readable) problem type
	 */
	public static String getFormattedProblemType(String type) {
		// Unknown types are returned unchanged. A null type throws.
		if (type.equals("Filter")) {
			return "Predefined";
		} else if (type.equals("knowledge")) {
			return "Autodetected";
		} else if (type.equals("Anomaly")) {
			return "Statistical";
		} else if (type.equals("HostMeasurement")) {
			return "Metrics";
		}

		return type;
	}

	/**
	 * Returns formatted risk string label for risk.
	 * 
	 * @param risk
	 *            risk
	 * @return formatted risk string label for risk
	 */
	public static String getFormattedRisk(double risk) {
		return HealthViewRiskModel.getInstance().getRiskName(risk);
	}

	/**
	 * Returns risk color for given source risk value. Corresponding color
	 * depends on risk thresholds.
	 */
	public static String getRiskColor(double risk) {
		return HealthViewRiskModel.getInstance().getRiskColor(risk);
	}

	public static int getRiskClassNameSuffix(double risk) {
		return HealthViewRiskModel.getInstance().getRiskClassNameSuffix(risk);
	}

	public static String getHexColorString(Color color) {
		int red = color.getRed();
		int green = color.getGreen();
		int blue = color.getBlue();
		// Two lowercase hex digits per channel. For example, RGB(10, 200, 255) gives "#0ac8ff".
		// Alpha is ignored.
		String hexColorString = "#" + String.format("%02x", red)
				+ String.format("%02x", green) + String.format("%02x", blue);
		return hexColorString;
	}

	// TOOLTIPS

	/**
	 * Returns health view graph tooltip.
	 * 
	 * @param tooltipQuery
	 *            health view graph tooltip query
	 * 
	 * @return health view graph tooltip
	 */
	public static HealthViewGraphTooltip getGraphTooltip(
			HealthViewGraphTooltipQuery tooltipQuery) {
		// Graph types other than 0, 1 and 2 produce no tooltip.
		int graphType = tooltipQuery.getGraphType();
		// 0 - problems, 1 - cpu metrics, 2 - memory metrics
		if (graphType == 0) {
			return getProblemsGraphTooltip(tooltipQuery);
		} else if (graphType == 1
				|| graphType == 2) {
			return getMetricsGraphTooltip(tooltipQuery);
		} else {
			return null;
		}
	}

	/**
	 * Returns health view problems graph tooltip.
	 * 
	 * @param tooltipQuery
	 *            health view graph tooltip query
	 * 
	 * @return health view problems graph tooltip
	 */
	public static HealthViewGraphTooltip getProblemsGraphTooltip(
			HealthViewGraphTooltipQuery tooltipQuery) {
		HealthViewGraphTooltip graphTooltip = new HealthViewGraphTooltip();

		HealthViewResult healthViewResult = tooltipQuery.getHealthViewResult();
		ComputationResults rootNodeComputationResults = healthViewResult
				.getRootNodeResultElement().getComputationResults();

		MultiComputationResults tooltipComputationResults = new MultiComputationResults();
		tooltipComputationResults.setId(rootNodeComputationResults.getId());
		tooltipComputationResults.setName(rootNodeComputationResults.getName());
		tooltipComputationResults.setType(rootNodeComputationResults.getType());

		HashSet elementIds = tooltipQuery.getElementIds();
		List resultElements = healthViewResult.getCurrentPageResultElements();
		HealthViewResultElement resultElement = null;
		String id = null;
		ComputationResults resultElementComputationResults = null;
		ComputationResults timeResults = null;
		List timeResultsToAdd = new ArrayList();
		for (int i = 0; i < resultElements.size(); i++) {
			resultElement = (HealthViewResultElement) resultElements.get(i);
			id = resultElement.getId();
			// An empty id set selects every element on the current page.
			if (elementIds.isEmpty() || elementIds.contains(id)) {
				resultElementComputationResults = (ComputationResults) resultElement
						.getComputationResults().deepClone();

				// apply time only to clone
				ComputationResults compResults = new ComputationResults();
				compResults
						.updateFromComputationResults(resultElementComputationResults);
				resultElementComputationResults = compResults;

				timeResults = resultElementComputationResults.getResultsByTime(
						tooltipQuery.getStartTimestamp(), tooltipQuery
								.getEndTimestamp());
				// Only elements with at least one event inside the tooltip time range are shown.
				if (timeResults != null && timeResults.getTotal() > 0) {
					timeResultsToAdd.add(timeResults);
				}
			}
		}

		Collections.sort(timeResultsToAdd,
				problemsTooltipMaxWeightComparator);

		// do not truncate results
		for (int i = 0; i < timeResultsToAdd.size(); i++) {
			timeResults = (ComputationResults) timeResultsToAdd.get(i);
			tooltipComputationResults.addMemeberResult(timeResults, true, true);
		}
		
		tooltipComputationResults.updateData();
		graphTooltip.setComputationResults(tooltipComputationResults);

		timeResults = rootNodeComputationResults.getResultsByTime(tooltipQuery
				.getStartTimestamp(), tooltipQuery.getEndTimestamp());
		// The root total is set only when the root has a slice for the range. Otherwise the
		// tooltip keeps its default total.
		if (timeResults != null) {
			timeResults.updateData();
			long rootTotalEvents = timeResults.getTotal();
			graphTooltip.setRootTotalEvents(rootTotalEvents);
		}

		return graphTooltip;
	}

	/**
	 * Returns health view metrics graph tooltip.
	 * 
	 * @param tooltipQuery
	 *            health view graph tooltip query
	 * 
	 * @return health view metrics graph tooltip
	 */
	public static HealthViewGraphTooltip getMetricsGraphTooltip(
			HealthViewGraphTooltipQuery tooltipQuery) {
		HealthViewGraphTooltip graphTooltip = new HealthViewGraphTooltip();

		HealthViewResult healthViewResult = tooltipQuery.getHealthViewResult();
		ComputationResults rootHostComputationResults = healthViewResult
				.getRootHostResultElement().getComputationResults();

		MultiHostComputationResults tooltipComputationResults = new MultiHostComputationResults();
		tooltipComputationResults.setId(rootHostComputationResults.getId());
		tooltipComputationResults.setName(rootHostComputationResults.getName());
		tooltipComputationResults.setType(rootHostComputationResults.getType());

		HashSet elementIds = tooltipQuery.getElementIds();
		int graphType = tooltipQuery.getGraphType();
		List resultElements = healthViewResult.getHostsResultElements();
		HealthViewResultElement resultElement = null;
		String id = null;
		ComputationResults resultElementComputationResults = null;
		ComputationResults timeResults = null;
		List timeResultsToAdd = new ArrayList();
		MultiHostComputationResults tmp = null;
		HostMeasurementTotals totals = null;
		for (int i = 0; i < resultElements.size(); i++) {
			resultElement = (HealthViewResultElement) resultElements.get(i);
			id = resultElement.getId();
			if (elementIds.isEmpty() || elementIds.contains(id)) {
				resultElementComputationResults = (ComputationResults) resultElement.getComputationResults().deepClone();
				timeResults = resultElementComputationResults.getResultsByTime(tooltipQuery.getStartTimestamp(), tooltipQuery.getEndTimestamp());
				// Only host results with totals for the selected metric, cpu for type 1 and memory
				// for type 2, are kept.
				if (timeResults != null
						&& timeResults instanceof MultiHostComputationResults) {
					tmp = (MultiHostComputationResults) timeResults;
					totals = null;
					if (graphType == 1) {
						totals = tmp.getHostMeasurementTotals("cpu");
						if (totals != null) {
							timeResultsToAdd.add(timeResults);
						}

					} else if (graphType == 2) {
						totals = tmp
								.getHostMeasurementTotals("memory");
						if (totals != null) {
							timeResultsToAdd.add(timeResults);
						}
					}
				}
			}
		}

		if (graphType == 1) {
			Collections.sort(timeResultsToAdd,
					cpuMetricsTooltipMaxWeightComparator);
		} else if (graphType == 2) {
			Collections.sort(timeResultsToAdd,
					memoryMetricsTooltipMaxWeightComparator);
		}

		// Sorting happens before this cut, so the tooltip shows the ten highest-ranked hosts.
		if (timeResultsToAdd.size() > 10) {
			List tmp1 = new ArrayList();
			for (int i = 0; i < 10; i++) {
				tmp1.add(timeResultsToAdd.get(i));
			}
			timeResultsToAdd = tmp1;
		}

		for (int i = 0; i < timeResultsToAdd.size(); i++) {
			timeResults = (ComputationResults) timeResultsToAdd.get(i);
			tooltipComputationResults.addMemeberResult(timeResults, true, true);
		}
		
		tooltipComputationResults.updateData();
		graphTooltip.setComputationResults(tooltipComputationResults);

		return graphTooltip;
	}

	/**
	 * Returns health view server metrics column tooltip.
	 * 
	 * @param tooltipQuery
	 *            health view server metrics column tooltip query
	 * 
	 * @return health view server metrics column tooltip
	 */
	public static HealthViewServerMetricsColumnTooltip getServerMetricsColumnTooltip(
			HealthViewServerMetricsColumnTooltipQuery tooltipQuery) {
		HealthViewServerMetricsColumnTooltip serverMetricsColumnTooltip = new HealthViewServerMetricsColumnTooltip();

		MultiHostComputationResults tooltipComputationResults = new MultiHostComputationResults();
		tooltipComputationResults.setId(tooltipQuery.getId());
		tooltipComputationResults.setName(tooltipQuery.getName());
		tooltipComputationResults.setType(tooltipQuery.getType());

		HealthViewResultElement healthViewResultElement = tooltipQuery
				.getHealthViewResultElement();
		List multiHostComputationResultsList = healthViewResultElement
				.getMultiHostComputationResultsList();
		MultiHostComputationResults multiHostComputationResults = null;
		for (int i = 0; i < multiHostComputationResultsList.size(); i++) {
			multiHostComputationResults = (MultiHostComputationResults) multiHostComputationResultsList
					.get(i);
			// Null entries in the element's host list are skipped.
			if (multiHostComputationResults != null) {
				tooltipComputationResults.addMemeberResult(
						multiHostComputationResults, true, true);
			}
		}

		tooltipComputationResults.setSetTopResultsParent(false);
		tooltipComputationResults.updateData();
		serverMetricsColumnTooltip
				.setMultiHostComputationResults(tooltipComputationResults);
		
		return serverMetricsColumnTooltip;
	}

	/**
	 * Returns top results for all result elements of current health view result.
	 * 
	 * @param currentResult
	 *            current health view result
	 * @param sortBy
	 *            sort by
	 * 
	 * @return top results for all result elements of current health view result
	 */
	public static TopComputationResult[] getTopResults(
			HealthViewResult currentResult, String sortBy) {
		return getTopResults(currentResult, sortBy, false);
	}

	/**
	 * Returns top results for all result elements of current health view result.
	 * 
	 * @param currentResult
	 *            current health view result
	 * @param sortBy
	 *            sort by
	 * @param useRootResultComputationResults
	 *            true if root result computation results should be used when
	 *            result element top results array is empty
	 * 
	 * @return top results for all result elements of current health view result
	 */
	public static TopComputationResult[] getTopResults(
			HealthViewResult currentResult, String sortBy,
			boolean useRootResultComputationResults) {
		int position = 0;
		boolean hasVisible = hasVisibleResultElements(currentResult);
		List rootResultElements = currentResult.getResultElements();
		HealthViewResultElement rootResultElement = null;
		ComputationResults rootResultComputationResults = null;
		TopComputationResult[] rootResultElementTopResults = null;
		List topResultsList = new ArrayList();
		for (int i = 0; i < rootResultElements.size(); i++) {
			rootResultElement = (HealthViewResultElement) rootResultElements
					.get(position++);
			// If any element is visible, only visible elements contribute. If none are visible,
			// all of them do.
			if (!hasVisible || (hasVisible && rootResultElement.isVisible())) {
				rootResultComputationResults = rootResultElement
						.getComputationResults();
				rootResultElementTopResults = rootResultComputationResults
						.getTopResults();

				// An element with a positive total but no top results gets one synthetic top
				// result built from its own totals. This happens only when the caller asks for it.
				if (useRootResultComputationResults
						&& rootResultElementTopResults.length == 0
						&& rootResultComputationResults.getTotal() > 0) {
					// special case in which computation parameter for which
					// computation results are returned is not metric
					// (e.g. source)
					TopComputationResult[] topResults = new TopComputationResult[1];
					topResults[0] = new TopComputationResult();
					topResults[0].setId(rootResultComputationResults.getId());
					topResults[0].setName(rootResultComputationResults
							.getName());
					topResults[0]
							.setTotal(rootResultComputationResults.getTotal());
					topResults[0]
							.setStartTime(rootResultComputationResults
									.getStartTime());
					topResults[0].setType(rootResultComputationResults
							.getType());
					topResults[0].setWeight((short) (int) rootResultComputationResults
							.getWeight());

					rootResultElementTopResults = topResults;
				}

				for (int j = 0; j < rootResultElementTopResults.length; j++) {
					ComputationResults.addTopResult(
							rootResultElementTopResults[j], topResultsList,
							rootResultComputationResults);
				}
			}
		}

		// "totalEvents" and "totalProblems" both sort by total. Any other sortBy keeps collection
		// order. sortBy must be non-null when more than one result exists.
		if (topResultsList.size() > 1) {
			if (sortBy.equals("totalEvents")
					|| sortBy.equals("totalProblems")) {
				Collections.sort(topResultsList, topTotalComparator);
			} else if (sortBy.equals("maxWeight")) {
				Collections.sort(topResultsList, topMaxWeightComparator);
			}
		}
		return (TopComputationResult[]) topResultsList
				.toArray(new TopComputationResult[topResultsList.size()]);
	}

	public static boolean hasVisibleResultElements(
			HealthViewResult currentResult) {
		boolean hasVisible = false;
		int position = 0;
		List rootResultElements = currentResult.getResultElements();
		HealthViewResultElement rootResultElement = null;

		for (int i = 0; i < rootResultElements.size(); i++) {
			rootResultElement = (HealthViewResultElement) rootResultElements
					.get(position++);
			if (rootResultElement.isVisible()) {
				hasVisible = true;
				break;
			}
		}

		return hasVisible;
	}

	/**
	 * Returns current root node name
	 * 
	 * @param viewBy
	 *            view by
	 * 
	 * @return current root node name
	 */
	public static String getCurrentRootNodeName(String viewBy) {
		if (viewBy.equals("folders")) {
			return "Folders and Logs";
		} else if (viewBy.equals("applications")) {
			return "Applications";
		} else if (viewBy.equals("servers")) {
			return "Servers";
		} else {
			return "N/A";
		}
	}

	/**
	 * Returns current root node name
	 * 
	 * @param node
	 *            root node
	 * 
	 * @return current root node name
	 */
	public static String getCurrentRootNodeName(HealthViewNode node) {
		String type = node == null ? null : node.getType();
		if (type == null || type.length() == 0) {
			return "N/A";
		}

		// Modules and logs both belong to the folders view.
		if (type.equals("Module") || type.equals("Log")) {
			return "Folders and Logs";
		} else if (type.equals("MetaData")) {
			return "Applications";
		} else if (type.equals("Host")) {
			return "Servers";
		}
		return "N/A";
	}

	/**
	 * Returns object model for specified object type and object id.
	 * 
	 * @param objectType
	 *            object type
	 * @param objectId
	 *            object id
	 * @param startTime
	 *            start time
	 * @param endTime
	 *            end time
	 * @param userContext
	 *            user context
	 * 
	 * @return object model
	 */
	public static HealthViewModel getObjectModel(String objectType,
			String objectId, long startTime, long endTime,
			UserContext userContext) {
		return getObjectModel(objectType, objectId, startTime, endTime,
				userContext, false);
	}

	
	public static HealthViewModel getObjectModel(String objectType,
			String objectId, long startTime, long endTime,
			UserContext userContext, boolean showMetrics) {
		HealthViewModel model = new HealthViewModel();
		DateFilter displayDateFilter = new DateFilter();
		displayDateFilter.setMinDate(new Date(startTime));
		displayDateFilter.setMaxDate(new Date(endTime));
		// The display range is rounded to the model's rounding step and its end is not floored
		// before it becomes the default custom time filter.
		displayDateFilter.setRoundMilliseconds(model.getMsToRound());
		displayDateFilter.setFloorMaxDate(false);
		displayDateFilter.updateMinTime();

		model.updateDefaultCustomTimeFilter(displayDateFilter.getMinDate(),
				displayDateFilter.getMaxDate(), true);
		
		model.setShowMetrics(showMetrics);

		ComputationConfiguration computationConfiguration = ComputationConfiguration.getInstance();
		model.setViewType(computationConfiguration.getViewType());
		model.setViewGroupType(computationConfiguration.getViewGroupType());
		model.setViewHierarchyType(computationConfiguration.getViewHierarchyType());
		model.setShowMetrics(showMetrics || computationConfiguration.isShowMetrics());
		
		// Data is loaded before drilling down so that the zoom steps operate on a populated model.
		model.updateModel("loadData", userContext, null, true);

		// Host objects are shown in the servers view.
		if (objectType != null && objectType.equals("Host")) {
			model.setViewBy("servers");
		}
		drillDownToObject(objectType, objectId, model, null, false);
		return model;
	}

	/**
	 * Drills down to specified object specified by objectId and objectType.
	 * 
	 * @param objectType
	 *            object type
	 * @param objectId
	 *            object id
	 * @param model
	 *            existing model
	 * @param undoDrillDown
	 *            true if model state should not be modified during drill down
	 *            process i.e. all states that have been changed during the
	 *            process should be restored after the process
	 */
	public static void drillDownToObject(String objectType, String objectId,
			HealthViewModel model, List logsComputationResults,
			boolean undoDrillDown) {
		String viewBy = model.getViewBy();
		HealthViewNode currentNode = model.getCurrentNode();

		// objectType must be non-null. Types other than Module, Log, MetaData and Host change
		// nothing.
		if (objectType.equals("Module") || objectType.equals("Log")) {
			model.setViewBy("folders");
			drillDownToModuleMemberObject(objectType, objectId, model,
					logsComputationResults, true);
		} else if (objectType.equals("MetaData")) {
			model.setViewBy("applications");
			drillDownToMetaDataObject(objectId, model, logsComputationResults);
		} else if (objectType.equals("Host")) {
			model.setViewBy("servers");
			drillDownToHostObject(objectId, model, logsComputationResults);
		}

		// Restores the view and current node saved before the drill-down, leaving only side
		// effects of the node additions. The model must have a current node when this is true.
		if (undoDrillDown) {
			model.setViewBy(viewBy);
			model.setCurrentNode(currentNode.getId());
		}
	}

	/**
	 * Drills down to a specified module member(folder or log) object.
	 * 
	 * @param objectType
	 *            object type
	 * @param memberId
	 *            module member id
	 * @param model
	 *            existing model
	 */
	protected static void drillDownToModuleMemberObject(String objectType,
			String memberId, HealthViewModel model,
			List logsComputationResults, boolean doUpdateCurrentResult) {
		try {
			ModuleMember member = SiteManagment.getInstance().getModuleMember(
					memberId);
			if (member != null) {
				Module parentModule = SiteManagment.getInstance()
						.getParentModule(member.getId());

				if (parentModule != null
						&& !parentModule.getId().equals("rootModule")) {
					// drill down to parent module
					drillDownToModuleMemberObject(
							"Module",
							parentModule.getId(), model,
							logsComputationResults, false);
				}

				// do not drill down to root modules
				if (!memberId.equals("rootModule")
						&& !memberId.equals("rootModule_STORAGE")) {
					HealthViewNode node = new HealthViewNode(member.getId(),
							member.getName(), member.getType());
					zoomIntoNode(model, logsComputationResults, node,
							doUpdateCurrentResult);
				}
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Drills down to a specified metadata object.
	 * 
	 * @param metaDataId
	 *            metadata id
	 * @param model
	 *            existing model
	 */
	protected static void drillDownToMetaDataObject(String metaDataId,
			HealthViewModel model, List logsComputationResults) {
		MetaDataManager metaDataManager = SiteManagment.getInstance()
				.getMetaDataMgr();
		MetaData md = metaDataManager.getMetaData(metaDataId);
		if (md != null) {
			HealthViewNode node = new HealthViewNode(metaDataId, md.getName(),
					"MetaData");
			zoomIntoNode(model, logsComputationResults, node, true);
		}
	}

	/**
	 * Drills down to a specified host object.
	 * 
	 * @param hostId
	 *            host id
	 * @param model
	 *            existing model
	 */
	protected static void drillDownToHostObject(String hostId,
			HealthViewModel model, List logsComputationResults) {
		HostsManager hostsManager = HostsManager.getInstance();

		HostInfo info = hostsManager.getHostInfo(hostId);
		if (info != null) {

			HealthViewNode node = new HealthViewNode(hostId, info.getName(),
					"Host");
			zoomIntoNode(model, logsComputationResults, node, true);
		}

	}

	/**
	 * "Zooms" into a specified tree node.
	 * 
	 * @param model
	 *            existing model
	 * @param logsComputationResults
	 *            logs computation results
	 * @param node
	 *            tree node
	 * @param doUpdateCurrentResult
	 *            true if current result should be updated
	 */
	protected static void zoomIntoNode(HealthViewModel model,
			List logsComputationResults, HealthViewNode node,
			boolean doUpdateCurrentResult) {
		// save state for zoom into single result
		boolean zoomIntoSingleResult = model.isZoomIntoSingleResult();
		// Zoom-into-single-result is switched off while the node is added and the result updated,
		// then put back. This keeps the caller's setting unchanged by the drill-down.
		model.setZoomIntoSingleResult(false);

		model.addNode(node);
		if (doUpdateCurrentResult) {
			model.updateCurrentResult(
					"zoomIntoElement", null,
					logsComputationResults, true, true);
		}

		// restore state
		model.setZoomIntoSingleResult(zoomIntoSingleResult);
	}

	/**
	 * Returns health view model missing executions data.
	 * 
	 * @param model
	 *            health view model
	 * @param ids
	 *            object ids
	 * @param objectType
	 *            object type
	 * @param group
	 *            group name; if host measurement, for example, group equals
	 *            metric name (cpu, memory)
	 * 
	 * @return health view model missing executions data
	 */
	protected static HealthViewResultMissingExecutions getMissingExecutions(
			HealthViewModel model, Set ids, String objectType, String group) {
		HealthViewResultMissingExecutions missingExecutions = new HealthViewResultMissingExecutions();
		boolean isCustomTimeInterval = model.getFixedInterval().equals(
				"custom");
		long startTime = model.getContext().getStartTime();
		long endTime = model.getContext().getEndTime();
		long now = System.currentTimeMillis();
		// The window end is clamped to the current time so that a window reaching into the future
		// does not count the not-yet-elapsed part as missing. The percentage below divides by this
		// clamped length.
		if (endTime > now) {
			// use current time as the end of the interval
			endTime = now;
		}

		if (log.isDebugEnabled()) {
			log.debug("getting missing executions between " + new Date(startTime) +  " and "  + new Date(endTime));
		}

		// Threshold percentage for flagging large missing data, read from configuration, 30 when
		// the property is absent.
		int largeMissingDataPercentage = Configuration.getInstance()
				.getPropertiesManager().getPropertyAsInt(
						"dashboard.UI.largeMissingDataPercentage", 30);
		Iterator it = ids.iterator();
		String id = null;
		ComputationExecutionQuery query = null;
		ExecutionInfo execInfo = null;
		File baseDir = null;
		File manualExecutionErrorFile = null;
		List missingRuntimes = null;
		long totalMissingExecutionTime = 0;
		long missingExecutionStartTime = 0;
		long missingExecutionEndTime = 0;
		long[] missingExecutionTimes = null;
		int missingExecutionsPercentage = 0;
		long missingExecutionDelta = 0;
		long lastDataTimestamp = -1;

		while (it.hasNext()) {
			id = (String) it.next();
			query = new ComputationExecutionQuery(
					1, objectType,
					id, null);
			query.setGroup(group);

			// Host measurement groups (such as cpu or memory) take their execution info from the
			// host execution helper. Everything else goes through the computation execution
			// manager.
			if (objectType.equals("Host") && group != null) {
				// host measurement groups use the host execution helper
				execInfo = HostExecutionHelper.getExecutionInfo(query, false);
			} else {
				execInfo = ComputationExecutionManager.getInstance()
						.getExecutionInfo(query);
			}
			baseDir = ComputationExecutionManager.getInstance().getBaseDir(
					query);
			missingRuntimes = ComputationExecutionManager.getMissingRuntimes(
					startTime, endTime, execInfo, 0);
			if (missingRuntimes.size() > 0) {
				// add missing runtimes
				if (baseDir != null && baseDir.exists()) {
					// add execution error

					manualExecutionErrorFile = new File(baseDir,
							"manual.err");
					// When a gap exists and the execution directory holds a "manual.err" file, the
					// id is reported only as an error execution. The continue skips its gap
					// accounting and large-missing check entirely.
					if (manualExecutionErrorFile.exists()) {
						// manual execution did not complete
						missingExecutions.addErrorExecution(id);
						continue;
					}
				}

				// add missing execution
				totalMissingExecutionTime = 0;

				// last valid timestamp
				lastDataTimestamp = -1;
				if (execInfo != null) {
					lastDataTimestamp = execInfo.getLastCleanExecution();
				}

				for (int i = 0; i < missingRuntimes.size(); i++) {
					missingExecutionTimes = (long[]) missingRuntimes.get(i);
					missingExecutionStartTime = missingExecutionTimes[0];
					missingExecutionEndTime = missingExecutionTimes[1];
					missingExecutionDelta = missingExecutionEndTime
							- missingExecutionStartTime;
					totalMissingExecutionTime += missingExecutionDelta;
					// Zero-length gaps add nothing to the total and are not recorded as missing
					// executions.
					if (missingExecutionDelta > 0) {
						missingExecutions.addMissingExecution(id,
								missingExecutionTimes);
						
						// log missing execution as old
						if (missingExecutionEndTime < lastDataTimestamp) {
							if (log.isDebugEnabled()) {
								log.debug("adding old missing execution for " + id + ", between " + new Date(missingExecutionStartTime) +  " and "  + new Date(missingExecutionEndTime));
							}
							
							missingExecutions.addOldMissingExecution(id,
									missingExecutionTimes);
						}

						// log missing execution as new
						if (missingExecutionEndTime > lastDataTimestamp) {
							if (log.isDebugEnabled()) {
								log.debug("adding new missing execution for " + id + ", between " + new Date(missingExecutionStartTime) +  " and "  + new Date(missingExecutionEndTime));
							}
							
							missingExecutions.addNewMissingExecution(id,
									missingExecutionTimes);
						}
					}
				}

				// log missing percentage of logs that are missing a lot of data
				if (endTime - startTime > 0) {
					// Integer percentage of the clamped window with missing data, truncated.
					// Example: a 3,600,000 ms window with gaps totalling 1,200,000 ms gives
					// 1,200,000 * 100 / 3,600,000 = 33. That meets the default threshold of 30, so
					// the id is flagged as large missing data. The guard above skips this when the
					// window is empty or starts after now.
					missingExecutionsPercentage = (int) (totalMissingExecutionTime
							* 100 / (endTime - startTime));
					if (missingExecutionsPercentage >= largeMissingDataPercentage) {
						if (log.isDebugEnabled()) {
							log.debug("missing percentage of " + id + " is " + missingExecutionsPercentage	 + " (threshold is " + largeMissingDataPercentage +")");
						}
						missingExecutions.addLargeMissingData(id);
					}
				}
			} else if (!isCustomTimeInterval) {
				// log as non missing data, if it's not a custom time interval
				missingExecutions.addNonMissingExecutions(id);
			}
		}
		
		return missingExecutions;
	}

	/**
	 * Updates health view result hosts root and children computation results,
	 * based on specified hosts computation results.
	 * 
	 * @param result
	 *            health view result
	 * @param clonedAllHostsComputationResults
	 *            all servers with their corresponding computations results
	 * @param userContext
	 *            user context
	 * @param visibleResultElements
	 *            visible result elements
	 * @param viewBy
	 *            view by
	 * @param parentType
	 *            parent type (Host, Log)
	 * @param parentId
	 *            parent name
	 */
	public static void updateHealthViewResultWithHostsResults(
			HealthViewResult result,
			HashMap clonedAllHostsComputationResults,
			UserContext userContext, HashMap visibleResultElements,
			String viewBy, String parentType, String parentId) {
		// No host results: the root host element is reset to an empty container and returns early.
		// Existing host result elements are left as they are.
		if (clonedAllHostsComputationResults == null
				|| clonedAllHostsComputationResults.size() == 0) {
			// no host results: set an empty root host element
			MultiHostComputationResults rootHostComputationResults = new MultiHostComputationResults();
			rootHostComputationResults
					.setId("rootHost");
			rootHostComputationResults.setName("Root Host");
			rootHostComputationResults.setType("ROOT");
			HealthViewResultElement rootHostResultElement = new HealthViewResultElement();
			rootHostResultElement.setComputationResults(rootHostComputationResults);
			result.setRootHostResultElement(rootHostResultElement);
			return;
		}

		HostsManager hostsManager = HostsManager.getInstance();
		Set logIds = null;
		Set hostsSet = null;

		// update host filters
		List emptyHostsToInclude = new ArrayList();
		if (visibleResultElements != null && visibleResultElements.size() > 0) {
			// apply filters
			Iterator it = visibleResultElements.values().iterator();
			HealthViewResultElement visibleResultElement = null;
			Set tmp = null;
			while (it.hasNext()) {
				visibleResultElement = (HealthViewResultElement) it.next();

				// When the root node is a Log, each visible element contributes just that log's
				// id.
				if (result.getRootNodeResultElement().getType().equals("Log")) {
					tmp = new HashSet();
					tmp.add(result.getRootNodeResultElement().getId());
				} else {
					tmp = getObjectLogIds(visibleResultElement.getType(),
							visibleResultElement.getId(), userContext,
							parentType, parentId);
				}

				if (tmp != null) {
					if (logIds == null) {
						logIds = new HashSet();
					}
					logIds.addAll(tmp);
				} else {
					// hosts without log ids are included by their own id
					if (visibleResultElement.getType().equals("Host")) {
						emptyHostsToInclude.add(visibleResultElement.getId());
					}
				}
			}

			if (logIds != null) {
				String[] logIdsArr = (String[]) logIds.toArray(new String[logIds
						.size()]);
				hostsSet = hostsManager.getHostsByLogs(logIdsArr, false);
			}

			String host = null;
			HostInfo hostInfo = null;
			for (int i = 0; i < emptyHostsToInclude.size(); i++) {
				host = (String) emptyHostsToInclude.get(i);
				hostInfo = hostsManager.getHostInfo(host);
				if (hostInfo != null) {

					if (hostsSet == null) {
						hostsSet = new HashSet();
					}
					hostsSet.add(hostInfo);
				}
			}

		} else {
			logIds = getObjectLogIds(result.getRootNode().getType(), result
					.getRootNode().getId(), userContext, parentType, parentId);
			if (logIds != null && logIds.size() > 0) {
				String[] logIdsArr = (String[]) logIds.toArray(new String[logIds
						.size()]);
				// Existing comment applies: at the root, the servers view takes all hosts instead
				// of the hosts of the logs.
				boolean isRoot = result.getRootNode().getId().equals(
						"rootNode");
				// view by servers present a special case: log might not be on
				// any host! Therefore all hosts should be returned
				if (isRoot && viewBy.equals("servers")) {
					HostInfo[] hostInfos = hostsManager.getAllHostInfos(true);
					if (hostInfos != null) {
						hostsSet = new HashSet();
						for (int i = 0; i < hostInfos.length; i++) {
							hostsSet.add(hostInfos[i]);
						}
					}
				} else {
					hostsSet = hostsManager.getHostsByLogs(logIdsArr, false);
				}
			} else if (result.getRootNode().getType().equals("Host")) {
				HostInfo hostInfo = hostsManager.getHostInfo(result
						.getRootNode().getId());
				if (hostInfo != null) {

					if (hostsSet == null) {
						hostsSet = new HashSet();
					}
					hostsSet.add(hostInfo);
				}

			}
		}

		// If no hosts were found, the result's host elements and root host element are left
		// unchanged.
		if (hostsSet != null) {
			Iterator it = hostsSet.iterator();
			MultiHostComputationResults rootHostComputationResults = new MultiHostComputationResults();
			rootHostComputationResults
					.setId("rootHost");
			rootHostComputationResults.setName("Root Host");
			rootHostComputationResults.setType("ROOT");
			HealthViewResultElement rootHostResultElement = new HealthViewResultElement();

			result
					.clearHostsResultElements();

			HostInfo hostInfo = null;
			MultiHostComputationResults multiHostComputationResults = null;
			HealthViewResultElement hostResultElement = null;

			while (it.hasNext()) {
				hostInfo = (HostInfo) it.next();
				// Hosts not used in the dashboard, or without computation results, get no element.
				if (!hostsManager.isUseInDashboard(hostInfo)) {
					continue;
				}

				multiHostComputationResults = (MultiHostComputationResults) clonedAllHostsComputationResults
						.get(hostInfo.getHost());
				if (multiHostComputationResults != null) {
					// A host with no logs is marked empty on the results object held in the passed
					// map.
					if (hostInfo.getLogIds() == null
							|| hostInfo.getLogIds().isEmpty()) {
						multiHostComputationResults.setEmpty(true);
					}

					hostResultElement = new HealthViewResultElement();
					hostResultElement
							.setComputationResults(multiHostComputationResults);
					result
							.addHostResultElement(hostResultElement);

					rootHostComputationResults.addMemeberResult(
							multiHostComputationResults, true, true);
				}
			}

			rootHostComputationResults.setSetTopResultsParent(false);
			rootHostComputationResults.updateData();

			rootHostResultElement
					.setComputationResults(rootHostComputationResults);
			result.setRootHostResultElement(rootHostResultElement);
		}
	}

	/**
	 * Updates health view result element hosts multi host computation result
	 * list.
	 * 
	 * @param healthViewResultElement
	 *            health view result element
	 * @param allHostsComputationResults
	 *            servers and their corresponding computation results
	 * @param userContext
	 *            user context
	 */
	public static void updateHealthViewResultElementHosts(
			HealthViewResultElement healthViewResultElement,
			HashMap allHostsComputationResults, UserContext userContext, String parentHost) {
		if (allHostsComputationResults == null
				|| allHostsComputationResults.size() == 0) {
			return;
		}

		String id = healthViewResultElement.getId();
		String type = healthViewResultElement.getType();
		// Hosts not used in the dashboard or without results in the map are skipped.
		Set hosts = getObjectHosts(type, id, userContext, parentHost);
		HostsManager hostsManager = HostsManager.getInstance();

		MultiHostComputationResults multiHostComputationResults = null;
		Iterator it = hosts.iterator();
		String host = null;
		while (it.hasNext()) {
			host = (String) it.next();
			if (hostsManager.isUseInDashboard(host)) {
				multiHostComputationResults = (MultiHostComputationResults) allHostsComputationResults
						.get(host);
				if (multiHostComputationResults != null) {
					healthViewResultElement
							.addMultiHostComputationResults(multiHostComputationResults);
				}
			}
		}
	}

	/**
	 * Returns host ids for given object id and object type.
	 * 
	 * @param type
	 *            object type
	 * @param id
	 *            object id
	 * @param userContext
	 *            user context
	 * @param parentHost
	 *            host to restrict the result to, or null for all hosts
	 * @return host ids for given object id and object type
	 */
	public static Set getObjectHosts(String type, String id,
			UserContext userContext, String parentHost) {
		HostsManager hostsManager = HostsManager.getInstance();
		HostInfo hostInfo = null;
		Set hosts = new HashSet();
		// A Log resolves to its cached host regardless of parentHost. Module and MetaData hosts
		// are restricted to parentHost when it is given.
		if (type.equals("Log")) {
			hostInfo = hostsManager.getLogsHostFromCache(id);
			if (hostInfo != null) {
				hosts.add(hostInfo.getHost());
			}
		} else if (type.equals("Module")) {
			List logIds = getLogIdsByModuleId(id, userContext);

			String logId = null;
			for (int i = 0; i < logIds.size(); i++) {
				logId = (String) logIds.get(i);
				hostInfo = hostsManager.getLogsHostFromCache(logId);
				if (hostInfo != null) {
					if (parentHost == null || parentHost.equals(hostInfo.getHost())) {
						hosts.add(hostInfo.getHost());
					}
				}
			}
		} else if (type.equals("MetaData")) {
			List logIds = getApplicationLogIds(userContext, id);
			String logId = null;
			for (int i = 0; logIds != null && i < logIds.size(); i++) {
				logId = (String) logIds.get(i);
				hostInfo = hostsManager.getLogsHostFromCache(logId);
				if (hostInfo != null) {
					if (parentHost == null || parentHost.equals(hostInfo.getHost())) {
						hosts.add(hostInfo.getHost());
					}
				}
			}
		} else if (type.equals("Host")) {
			// A Host id is returned as is, without checking that it exists.
			hosts.add(id);
		} else if (type.equals("ROOT")) {
			// root node -> all hosts
			HostInfo[] hostInfos = hostsManager.getAllHostInfos();
			for (int i = 0; i < hostInfos.length; i++) {
				hosts.add(hostInfos[i].getHost());
			}
		}

		// Never null. An unknown type yields an empty set.
		return hosts;
	}

	/**
	 * Returns log ids for given object id and type.
	 * 
	 * @param type
	 *            object type
	 * @param id
	 *            object id
	 * @param userContext
	 *            user context
	 * @param parentType
	 *            parent type
	 * @param parentId
	 *            parent id
	 * @return log ids for given object id and type
	 */
	public static Set getObjectLogIds(String type, String id,
			UserContext userContext, String parentType, String parentId) {
		Set logIdsSet = new HashSet();
		SiteManagment mgmt = SiteManagment.getInstance();
		if (type.equals("Log")) {
			logIdsSet.add(id);
		} else if (type.equals("Module")) {
			List logIdsList = getLogIdsByModuleId(id, userContext);
			if (logIdsList != null) {
				if (parentType != null && parentType.equals("Host")) {
					// filter only log of given parent host
					HostInfo hostInfo = HostsManager.getInstance()
							.getHostInfo(parentId);
					// An unknown parent host leaves the module's logs unfiltered.
					if (hostInfo != null) {
						String logId = null;
						// remove all logs that are not on the parent host
						for (int i = logIdsList.size() - 1; i >= 0; i--) {
							logId = (String) logIdsList.get(i);
							if (!hostInfo.containsLog(logId)) {
								logIdsList.remove(i);
							}
						}

						logIdsSet.addAll(logIdsList);
					} else {
						logIdsSet.addAll(logIdsList);
					}
				} else {
					logIdsSet.addAll(logIdsList);
				}
			}
		} else if (type.equals("MetaData")) {
			List logIdsList = getApplicationLogIds(userContext, id);
			if (logIdsList != null) {
				logIdsSet.addAll(logIdsList);
			}
		} else if (type.equals("Host")) {
			logIdsSet = HostsManager.getInstance().getHostLogs(id);
		} else if (type.equals("ROOT")) {
			// root node -> all logs
			try {
				// A failure listing all logs is logged and the root yields whatever was collected,
				// possibly nothing.
				ModuleMember[] moduleMembers = mgmt.getAllLogBrowsersIds(userContext, false);
				for (int i = 0; i < moduleMembers.length; i++) {
					logIdsSet.add(moduleMembers[i].getId());
				}
			} catch (Exception e) {
				log.error("Failed to get all log ids", e);
			}
		}
		
		// A host with no log set yields an empty result.
		if (logIdsSet == null) {
			return new HashSet();
		}

		// select only log ids used in dashboard
		Iterator it = logIdsSet.iterator();
		Set result = new HashSet();
		while (it.hasNext()) {
			String logId = (String) it.next();
			try {
				ModuleMember mm = mgmt.getModuleMember(logId);
				if (mm != null && mm.isUseInDashboard()) {
					result.add(mm.getId());
				}
			} catch (IOException e) {
			}
		}
		return result;
	}

	public static class HealthViewResultElementsTotalEventsComparator
			implements Comparator, Serializable {

		private static final long serialVersionUID = -3810197292112390263L;

		public int compare(Object first, Object second) {
			HealthViewResultElement resultElement0 = (HealthViewResultElement) first;
			HealthViewResultElement resultElement1 = (HealthViewResultElement) second;

			long totalEvents0 = resultElement0.getComputationResults()
					.getTotal();
			long totalEvents1 = resultElement1.getComputationResults()
					.getTotal();
			// Larger values sort first. For example, totals 500 and 200 compare as -1, so the 500
			// element comes first. Ties fall through to problems, then risk type, then name.
			int result = totalEvents0 < totalEvents1 ? 1
					: (totalEvents0 > totalEvents1 ? -1 : 0);

			if (result == 0) {
				long totalProblems0 = resultElement0.getComputationResults()
						.getTotalProblems();
				long totalProblems1 = resultElement1.getComputationResults()
						.getTotalProblems();
				result = totalProblems0 < totalProblems1 ? 1
						: (totalProblems0 > totalProblems1 ? -1 : 0);

				if (result == 0) {
					int riskType0 = HealthViewRiskModel.getInstance()
							.getRiskType(
									resultElement0.getComputationResults()
											.getMaxWeight());
					int riskType1 = HealthViewRiskModel.getInstance()
							.getRiskType(
									resultElement1.getComputationResults()
											.getMaxWeight());
					result = riskType0 < riskType1 ? 1
							: (riskType0 > riskType1 ? -1 : 0);

					if (result == 0) {
						String name0 = resultElement0.getComputationResults()
								.getName().toLowerCase();
						String name1 = resultElement1.getComputationResults()
								.getName().toLowerCase();
						// Names compare ascending and case-insensitively through lower-casing. A
						// null name throws.
						result = name0.compareTo(name1);
					}
				}
			}

			return result;
		}

	};

	public static class HealthViewResultElementsTotalProblemsComparator
			implements Comparator, Serializable {

		private static final long serialVersionUID = 2538184203795327508L;

		public int compare(Object first, Object second) {
			HealthViewResultElement resultElement0 = (HealthViewResultElement) first;
			HealthViewResultElement resultElement1 = (HealthViewResultElement) second;

			long totalProblems0 = resultElement0.getComputationResults()
					.getTotalProblems();
			long totalProblems1 = resultElement1.getComputationResults()
					.getTotalProblems();
			// Problems first, then risk type, then events, then name. Each numeric key sorts in
			// descending order.
			int result = totalProblems0 < totalProblems1 ? 1
					: (totalProblems0 > totalProblems1 ? -1 : 0);

			if (result == 0) {
				int riskType0 = HealthViewRiskModel.getInstance().getRiskType(
						resultElement0.getComputationResults().getMaxWeight());
				int riskType1 = HealthViewRiskModel.getInstance().getRiskType(
						resultElement1.getComputationResults().getMaxWeight());
				result = riskType0 < riskType1 ? 1
						: (riskType0 > riskType1 ? -1 : 0);

				if (result == 0) {
					long totalEvents0 = resultElement0.getComputationResults()
							.getTotal();
					long totalEvents1 = resultElement1.getComputationResults()
							.getTotal();
					result = totalEvents0 < totalEvents1 ? 1
							: (totalEvents0 > totalEvents1 ? -1 : 0);

					if (result == 0) {
						String name0 = resultElement0.getComputationResults()
								.getName().toLowerCase();
						String name1 = resultElement1.getComputationResults()
								.getName().toLowerCase();
						result = name0.compareTo(name1);
					}
				}
			}

			return result;
		}

	};

	public static class HealthViewResultElementsMaxWeightComparator
			implements Comparator, Serializable {

		private static final long serialVersionUID = 8629550754276984779L;

		public int compare(Object first, Object second) {
			HealthViewResultElement resultElement0 = (HealthViewResultElement) first;
			HealthViewResultElement resultElement1 = (HealthViewResultElement) second;

			int riskType0 = HealthViewRiskModel.getInstance().getRiskType(
					resultElement0.getComputationResults().getMaxWeight());
			int riskType1 = HealthViewRiskModel.getInstance().getRiskType(
					resultElement1.getComputationResults().getMaxWeight());
			// Risk type of the maximum weight first, then problems, then events, then name. Each
			// numeric key sorts in descending order.
			int result = riskType0 < riskType1 ? 1
					: (riskType0 > riskType1 ? -1 : 0);

			if (result == 0) {
				long totalProblems0 = resultElement0.getComputationResults()
						.getTotalProblems();
				long totalProblems1 = resultElement1.getComputationResults()
						.getTotalProblems();
				result = totalProblems0 < totalProblems1 ? 1
						: (totalProblems0 > totalProblems1 ? -1 : 0);

				if (result == 0) {
					long totalEvents0 = resultElement0.getComputationResults()
							.getTotal();
					long totalEvents1 = resultElement1.getComputationResults()
							.getTotal();
					result = totalEvents0 < totalEvents1 ? 1
							: (totalEvents0 > totalEvents1 ? -1 : 0);

					if (result == 0) {
						String name0 = resultElement0.getComputationResults()
								.getName().toLowerCase();
						String name1 = resultElement1.getComputationResults()
								.getName().toLowerCase();
						result = name0.compareTo(name1);
					}
				}
			}

			return result;
		}

	};

	public static class TopResultsTotalEventsComparator implements Comparator,
			Serializable {

		private static final long serialVersionUID = -3810197292112390263L;

		public int compare(Object first, Object second) {
			TopComputationResult resultElement0 = (TopComputationResult) first;
			TopComputationResult resultElement1 = (TopComputationResult) second;

			long totalEvents0 = resultElement0.getTotal();
			long totalEvents1 = resultElement1.getTotal();
			// Top results: total first, then risk type of the weight, then name.
			int result = totalEvents0 < totalEvents1 ? 1
					: (totalEvents0 > totalEvents1 ? -1 : 0);

			if (result == 0) {
				int riskType0 = HealthViewRiskModel.getInstance().getRiskType(
						resultElement0.getWeight());
				int riskType1 = HealthViewRiskModel.getInstance().getRiskType(
						resultElement1.getWeight());
				result = riskType0 < riskType1 ? 1
						: (riskType0 > riskType1 ? -1 : 0);

				if (result == 0) {
					String name0 = resultElement0.getName().toLowerCase();
					String name1 = resultElement1.getName().toLowerCase();
					result = name0.compareTo(name1);
				}
			}

			return result;
		}

	};

	public static class TopResultsMaxWeightComparator implements Comparator,
			Serializable {

		private static final long serialVersionUID = 8629550754276984779L;

		public int compare(Object first, Object second) {
			TopComputationResult resultElement0 = (TopComputationResult) first;
			TopComputationResult resultElement1 = (TopComputationResult) second;

			int riskType0 = HealthViewRiskModel.getInstance().getRiskType(
					resultElement0.getWeight());
			int riskType1 = HealthViewRiskModel.getInstance().getRiskType(
					resultElement1.getWeight());
			// Top results: risk type of the weight first, then total, then name.
			int result = riskType0 < riskType1 ? 1
					: (riskType0 > riskType1 ? -1 : 0);

			if (result == 0) {
				long totalEvents0 = resultElement0.getTotal();
				long totalEvents1 = resultElement1.getTotal();
				result = totalEvents0 < totalEvents1 ? 1
						: (totalEvents0 > totalEvents1 ? -1 : 0);

				if (result == 0) {
					String name0 = resultElement0.getName().toLowerCase();
					String name1 = resultElement1.getName().toLowerCase();
					result = name0.compareTo(name1);
				}
			}

			return result;
		}

	};

	public static class ProblemsTooltipMaxWeightComparator implements
			Comparator, Serializable {

		private static final long serialVersionUID = 5092256613391314123L;

		public int compare(Object first, Object second) {
			ComputationResults results0 = (ComputationResults) first;
			ComputationResults results1 = (ComputationResults) second;

			int riskType0 = HealthViewRiskModel.getInstance().getRiskType(
					results0.getMaxWeight());
			int riskType1 = HealthViewRiskModel.getInstance().getRiskType(
					results1.getMaxWeight());
			// Risk type first, then problems, then events, then name. Each numeric key sorts in
			// descending order.
			int result = riskType0 < riskType1 ? 1
					: (riskType0 > riskType1 ? -1 : 0);

			if (result == 0) {
				long totalProblems0 = results0.getTotalProblems();
				long totalProblems1 = results1.getTotalProblems();
				result = totalProblems0 < totalProblems1 ? 1
						: (totalProblems0 > totalProblems1 ? -1 : 0);

				if (result == 0) {
					long totalEvents0 = results0.getTotal();
					long totalEvents1 = results1.getTotal();
					result = totalEvents0 < totalEvents1 ? 1
							: (totalEvents0 > totalEvents1 ? -1 : 0);

					if (result == 0) {
						String name0 = results0.getName().toLowerCase();
						String name1 = results1.getName().toLowerCase();
						result = name0.compareTo(name1);
					}
				}
			}

			return result;
		}

	};

	public static class MetricsTooltipMaxWeightComparator implements
			Comparator, Serializable {

		private static final long serialVersionUID = 9090470256097046979L;

		private String hostMeasurementType;

		public int compare(Object first, Object second) {
			// Without a measurement type every pair compares equal, so sorting leaves the list
			// order unchanged.
			if (hostMeasurementType == null) {
				return 0;
			}

			MultiHostComputationResults results0 = (MultiHostComputationResults) first;
			MultiHostComputationResults results1 = (MultiHostComputationResults) second;

			// Risk and problems are taken for the configured measurement group only. The total and
			// name tie-breakers cover all groups.
			int riskType0 = HealthViewRiskModel.getInstance().getRiskType(
					results0.getWeightByGroupType(hostMeasurementType));
			int riskType1 = HealthViewRiskModel.getInstance().getRiskType(
					results1.getWeightByGroupType(hostMeasurementType));
			int result = riskType0 < riskType1 ? 1
					: (riskType0 > riskType1 ? -1 : 0);

			if (result == 0) {
				long totalProblems0 = results0
						.getProblemsByGroupType(hostMeasurementType);
				long totalProblems1 = results1
						.getProblemsByGroupType(hostMeasurementType);
				result = totalProblems0 < totalProblems1 ? 1
						: (totalProblems0 > totalProblems1 ? -1 : 0);

				if (result == 0) {
					long totalEvents0 = results0.getTotal();
					long totalEvents1 = results1.getTotal();
					result = totalEvents0 < totalEvents1 ? 1
							: (totalEvents0 > totalEvents1 ? -1 : 0);

					if (result == 0) {
						String name0 = results0.getName().toLowerCase();
						String name1 = results1.getName().toLowerCase();
						result = name0.compareTo(name1);
					}
				}
			}

			return result;
		}

		public void setHostMeasurementType(String hostMeasurementType) {
			this.hostMeasurementType = hostMeasurementType;
		}

		public String getHostMeasurementType() {
			return hostMeasurementType;
		}
	};

	
}
