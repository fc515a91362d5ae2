/*
 * Keeps the state of a health dashboard view and turns user actions into the result that the view
 * shows. Setters first copy the part of `context` they change into `previousContext`. updateModel
 * then compares the two contexts to decide between reusing the cached log results, re-filtered to
 * the current time window, and fetching fresh data through DashboardDataManager.
 * updateCurrentResult either asks HealthViewModelHelper for the results at the current node or,
 * below a log node, loads that log or finds a subject inside it. It wraps them in a
 * HealthViewResult that is sorted, paged and given visibility flags from visibleResultElements,
 * and the processing flag is raised while these updates run.
 */
package zalmerio.eye.reports.health.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.MultiComputationResults;
import zalmerio.eye.computation.impl.HostComputationResults;
import zalmerio.eye.computation.impl.LogComputationResults;
import zalmerio.eye.computation.impl.MultiHostComputationResults;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterField;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.reports.health.admin.HealthReport;
import zalmerio.eye.reports.health.admin.HealthReportRuntimeQuery;
import zalmerio.eye.reports.health.result.ComputationResultsHelper;
import zalmerio.eye.reports.util.ReportHelper;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;

public class HealthViewModel {

	protected static final Logger log = Logger.getLogger(HealthViewModel.class);
	
	/**
	 * Action names passed as the action argument of updateModel and updateCurrentResult. Within
	 * this class only ACTION_ZOOM_INTO_ELEMENT changes behaviour: it enables the automatic zoom
	 * into a result that has a single member.
	 */
	public static final String ACTION_LOAD_DATA = "loadData";
	public static final String ACTION_REFRESH_DATA = "refreshData";
	public static final String ACTION_CHANGE_VIEW_BY = "changeViewBy";
	public static final String ACTION_SET_CURRENT_NODE = "setCurrentNode";
	public static final String ACTION_ZOOM_IN_CALENDAR = "zoomInCalendar";
	public static final String ACTION_ZOOM_OUT_CALENDAR = "zoomOutCalendar";
	public static final String ACTION_CHANGE_FIXED_INTERVAL = "changeFixedInterval";
	public static final String ACTION_CHANGE_CALENDAR = "changeCalendar";
	public static final String ACTION_CHANGE_VIEW_TYPE = "changeViewType";
	public static final String ACTION_CHANGE_VIEW_GROUP_TYPE = "changeViewGroupType";
	public static final String ACTION_CHANGE_SHOW_METRICS = "changeShowMetrics";
	
	public static final String ACTION_ZOOM_IN_GRAPH = "zoomInGraph";
	public static final String ACTION_ZOOM_OUT_GRAPH = "zoomOutGraph";

	public static final String ACTION_PREVIOUS_GRAPH_TIME = "previousGraphTime";
	public static final String ACTION_NEXT_GRAPH_TIME = "nextGraphTime";

	public static final String ACTION_CHANGE_VIEW_HIERARCHY_TYPE = "changeViewHierarchyType";
	
	public static final String ACTION_SELECT_MAIN_TABLE_NODE = "selectMainTableNode";
	public static final String ACTION_UNSELECT_MAIN_TABLE_NODE = "unselectMainTableNode";
		
	public static final String ACTION_ZOOM_INTO_ELEMENT = "zoomIntoElement";
	public static final String ACTION_ZOOM_OUT_OF_ELEMENT = "zoomOutOfElement";
		
	public static final String ACTION_SEARCH = "search";
	
	public static final String ACTION_SHOW_PREV_RESULTS = "showPrevResults";
	public static final String ACTION_SHOW_NEXT_RESULTS = "showNextResults";

	public static final String ACTION_ACTIVATE_FILTER_BY = "activateFilterBy";
	public static final String ACTION_CLEAR_FILTER_BY = "clearFilterBy";
		
	public static final String REPORT_NAME = "HealthSummary";
	
	/**
	 * Shared by every instance of the class and advanced only inside the synchronized getCounter.
	 */
	private static int COUNTER = 0;
	
	protected static final String SEP = ";";
	
	/**
	 * Read from the configuration when the model is built, defaulting to true. When it is true, a
	 * zoom-into-element action whose result has exactly one member descends one more level on its
	 * own.
	 */
	public boolean zoomIntoSingleResult = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("dashboard.UI.zoomIntoSingleResult", true);

	/**
	 * context holds the view state in use. previousContext receives each value just before a
	 * setter replaces it, so the change checks can compare old and new settings.
	 */
	protected HealthViewContext context = new HealthViewContext();
	protected HealthViewContext previousContext = new HealthViewContext();

	/**
	 * Per-log results from the last load. Null means nothing is loaded, and the next updateModel
	 * is then forced to fetch data.
	 */
	protected List allLogsComputationResults;
	/**
	 * Host results keyed by the id of each MultiHostComputationResults. The map is replaced whole
	 * only when a load returns a non-null host list, and reset leaves it in place.
	 */
	protected HashMap allHostsComputationResults;
	
	/**
	 * currentResult is what the view shows. currentLogResult caches the result built for the log
	 * node, so it can be reused while that log stays current and no reload is needed; subject
	 * lookups also search inside it.
	 */
	protected HealthViewResult currentResult;
	protected HealthViewResult currentLogResult;
	
	/**
	 * currentResultsPage is a zero-based page index that is passed with resultsPerPage to
	 * updateCurrentPageResults. The navigation, filter and time setters put it back to 0.
	 */
	protected int resultsPerPage = 10;
	protected int currentResultsPage = 0;
	
	/**
	 * Elements the user has made visible, keyed by element id only. The map survives the
	 * rebuilding of results, so updateVisibleResultElements can reapply visibility to new elements
	 * that carry the same ids.
	 */
	protected HashMap visibleResultElements = new HashMap();
	
	/**
	 * Set at the start of each updateCurrentResult run and copied onto the result that run builds.
	 */
	protected long modelUpdateTime;
	
	protected JobStatus jobStatus;
		
	protected HealthReport report;
	
	/**
	 * Raised by updateModel and updateCurrentResult. Because updateModel calls
	 * updateCurrentResult, the inner call clears the flag shortly before the outer call clears it
	 * again.
	 */
	protected boolean processing = false;

	/**
	 * Joined with "|" by getRunnerIdsString.
	 */
	protected List runnerIds = new ArrayList();
	
	/**
	 * When this is non-empty, results are never truncated and a log's results come from the
	 * already loaded list instead of a per-log load.
	 */
	protected String computationExecutionId;
	
	/**
	 * Controls whether createHealthViewResult looks up missing executions for the log and host ids
	 * it receives.
	 */
	protected boolean checkMissingExecutions = true;
	
	/**
	 * Both timestamps start at -1 until a caller sets them; this class only stores them.
	 */
	protected long lastUserActionTimestamp = -1;
	protected long lastDataGenerationActionTimestamp = -1;
	
	protected boolean missingDataReady = false;
	
	public HealthViewModel() {
		// init is an empty hook that runs at construction, before any subclass constructor body.
		init();
	}
	
	protected void init() {
		
	}
	
	/**
	 * Moves the shared counter forward modulo 1000, so the first call returns 1, the 999th returns
	 * 999 and the 1000th returns 0. Synchronizing on the class gives concurrent callers distinct
	 * consecutive values.
	 */
	public static synchronized long getCounter() {
		
		COUNTER = (COUNTER+1)%1000;
		
		return COUNTER;
		
	}
	
	/**
	 * Clears the view state and the cached log list, so the next updateModel fetches again. Host
	 * results, runner ids, the execution id and the job status are kept.
	 */
	public void reset() {
		
		context.reset();
		previousContext.reset();
		
		allLogsComputationResults = null;

		currentResult = null;
		currentLogResult = null;
		
		currentResultsPage = 0;
		visibleResultElements = new HashMap();
		
	}
	
	public void dispose() {
		
		reset();
		
	}
	
	/**
	 * True only when a log list is loaded and it has at least one entry.
	 */
	public boolean hasLogsResults() {
		
		if(allLogsComputationResults != null && allLogsComputationResults.size() > 0) return true;
		else return false;
		
	}
	
	/**
	 * Same as the five-argument form with isRefresh false, so cached results may be reused.
	 */
	public boolean updateModel(String action, UserContext userContext, HashSet members, boolean resetVisibleResultElementsByGroupType) {
		
		return updateModel(action, userContext, members, resetVisibleResultElementsByGroupType, false);
		
	}
	
	/**
	 * Picks the log list that the current result is built from: filtered clones of the cache, an
	 * empty list when the current node is a log, or a fresh load. It returns false only when a
	 * load leaves no list, for example when the data manager returns no result.
	 */
	public boolean updateModel(String action, UserContext userContext, HashSet members, boolean resetVisibleResultElementsByGroupType, boolean isRefresh) {
		
		setProcessing(true);
		
		List currentLogsResults = null;
		
		// isRefresh forces a reload even when needToLoadAllLogsComputationResults reports that
		// nothing changed.
		if(!needToLoadAllLogsComputationResults() && !isRefresh) {
			
			// Builds a new list of clones, so replacing entries with their time-filtered versions
			// leaves allLogsComputationResults unchanged.
			currentLogsResults = new ArrayList();
			
			for(int i=0;i<allLogsComputationResults.size();i++) {
				currentLogsResults.add(((ComputationResults)allLogsComputationResults.get(i)).clone());
			}
			
			updateTimeFilteredLogsComputationResults(currentLogsResults);

		}
		else {
			
			// if current node is log we don't have to load all results
			// since we need to load result only for one log
			if(context.getCurrentNode() != null && context.getCurrentNode().getType().equals("Log")) {
				
				// A log node's data is loaded on its own by updateCurrentResult, so an empty list
				// is enough here. Nulling the cache makes the next update fetch everything again.
				currentLogsResults = new ArrayList();

				allLogsComputationResults = null;
				
			}
			else {
				
				// without explicit members and with an active context filter,
				// load only the logs and servers of the context filter
				if((members == null || members.size() == 0) && context.getContextFilter().isFilterActive()) {
					
					// Member keys are a type prefix plus an id, for example log 7 becomes "Log-7"
					// and server web1 becomes "Host-web1".
					members = new HashSet();
					
					List logs = context.getContextFilter().getAllLogIds();
									
					if(logs != null) {
						for(int i=0;i<logs.size();i++) {
							members.add("Log-" + logs.get(i));
						}
					}
					
					HashSet servers = context.getContextFilter().getServers();
					
					if(servers != null) {
						Iterator it = servers.iterator();
						
						while(it.hasNext()) {
							members.add("Host-" + it.next());
						}
					}

					
				}
				
				// If the load returns nothing, allLogsComputationResults stays as it was, which is
				// null in the case of a first load.
				loadAllLogsComputationResults(userContext, members);
				
				currentLogsResults = allLogsComputationResults;
				
			}
			
		}
				
		if(currentLogsResults == null) {
			
			setProcessing(false);
			
			return false;			
		}
				
		// currentLogsResults can be empty here, as in the log-node case, and updateCurrentResult
		// then works from an empty map.
		updateCurrentResult(action, userContext, currentLogsResults, resetVisibleResultElementsByGroupType);
		
		setProcessing(false);
		
		return true;
		
	}
	
	
	/**
	 * Checks only whether anything is cached. Unlike needToLoadAllLogsComputationResults, it
	 * ignores changes to time, search or filter.
	 */
	public boolean isNeedToUpdateModel() {
		
		if(allLogsComputationResults == null) return true;
		
		return false;
		
	}
	
	/**
	 * Only a missing cache, a changed time window, a changed search term or a changed context
	 * filter force a reload. View-by, grouping and node changes are rebuilt from the cached data.
	 */
	protected boolean needToLoadAllLogsComputationResults() {
		
		if(allLogsComputationResults == null) {
			return true;
		}

		if(timeSettingsHaveChanged()) {
			return true;
		}

		if(searchTermHasChanged()) {
			return true;
		}
		
		if(contextFilterByHasChanged()) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Together the two checks return true whenever either bound differs, for example a window
	 * moving from 1000–2000 to 1200–1800. With equal bounds, only filterStepHasChanged can make
	 * the result true.
	 */
	protected boolean timeSettingsHaveChanged() {
		
		long startTime = context.getStartTime();
		long endTime = context.getEndTime();
		
		long previousStartTime = previousContext.getStartTime();
		long previousEndTime = previousContext.getEndTime();
		
		boolean startTimeChanged = false;
		boolean endTimeChanged = false;
		
		if(previousStartTime != startTime) {
			startTimeChanged = true;
		}
		
		if(previousEndTime != endTime) {
			endTimeChanged = true;
		}
		
		if(previousStartTime > startTime || previousEndTime < endTime || filterStepHasChanged()) {
			return true;
		}
		
							
		if(startTimeChanged || endTimeChanged) return true;
					
		return false;
		
	}
	
	/**
	 * Compares the step counts that ReportHelper derives from both windows, not the steps stored
	 * in the contexts.
	 */
	private boolean filterStepHasChanged() {
		
		long startTime = context.getStartTime();
		long endTime = context.getEndTime();
		
		long steps = ReportHelper.getSteps(startTime, endTime);
		
		long previousStartTime = previousContext.getStartTime();
		long previousEndTime = previousContext.getEndTime();
		
		long previousSteps = ReportHelper.getSteps(previousStartTime, previousEndTime);
	
		if(steps != previousSteps) {
			return true;
		}
		
		return false;
		
	}

	/**
	 * A null previous term counts as no search, so an empty current term is then no change. A
	 * non-null previous term, even an empty one, makes a null or empty current term count as a
	 * change; previous "" with current null returns true.
	 */
	protected boolean searchTermHasChanged() {
		
		String searchTerm = context == null ? null : context.getSearchTerm();
		
		String previousSearchTerm = previousContext != null ? previousContext.getSearchTerm() : null;
				
		if(previousSearchTerm != null) {
			if(searchTerm == null || searchTerm.length() == 0) {
				return true;
			}
			else if(!searchTerm.equals(previousSearchTerm)) {
				return true;
			}
		}
		else if(searchTerm != null && searchTerm.length() > 0) {
			return true;
		}
		
		return false;
		
	}

	/**
	 * Relies on HealthViewContextFilter.equals. A null filter on only one side counts as a change,
	 * and null on both sides does not.
	 */
	protected boolean contextFilterByHasChanged() {
		
		HealthViewContextFilter contextFilter = context == null ? null : context.getContextFilter();
		
		HealthViewContextFilter previousContextFilter = previousContext != null ? previousContext.getContextFilter() : null;
		
		if(previousContextFilter != null) {
			
			if(contextFilter == null) {
								
				return true;
			}
			else if(!contextFilter.equals(previousContextFilter)) {
				
				return true;
			}
		}
		else if(contextFilter != null) {
			
			return true;
		}
		
		return false;
		
	}
	
	/**
	 * Synchronized with the other loading and update methods. A null result leaves both caches
	 * untouched.
	 */
	protected synchronized void loadAllLogsComputationResults(UserContext userContext, HashSet members) {
		
		DashboardDataResult result = getAllLogsComputationResults(userContext, members);
				
		if(result != null) {
		
			updateAllLogsComputationResults(result.getLogResults());
			
			updateAllHostsComputationResults(result.getHostResults());

		}

		return;
		
	}
	

	/**
	 * The query carries the current time window, search term and execution id. Members may be
	 * null, as in the log-node branch of updateCurrentResult.
	 */
	protected synchronized DashboardDataResult getAllLogsComputationResults(UserContext userContext, HashSet members) {
		
		DashboardDataQuery dataQuery = new DashboardDataQuery();
		
		dataQuery.setStartTime(context.getStartTime());
		dataQuery.setEndTime(context.getEndTime());
		
		dataQuery.setComputationExecutionId(getComputationExecutionId());
		
		dataQuery.setMembers(members);
		dataQuery.setUserContext(userContext);
		
		dataQuery.setSearchTerm(context.getSearchTerm());
		
		DashboardDataResult result = DashboardDataManager.getInstance().getDashboardData(dataQuery);
		
		return result;
		
	}
		
	/**
	 * Saves the old step count into previousContext before replacing it.
	 */
	protected void setSteps(long steps) {
		
		previousContext.setSteps(context.getSteps());
		context.setSteps(steps);
		
	}
		
	protected void updateAllLogsComputationResults(List allResults) {
		
		this.allLogsComputationResults = allResults;
		
	}

	/**
	 * A null list keeps the previous map. Each entry must be a MultiHostComputationResults, or the
	 * cast throws. When two entries share an id, the later one wins.
	 */
	protected void updateAllHostsComputationResults(List allResults) {
		
		if(allResults == null) return;
		
		allHostsComputationResults = new HashMap();
		
		MultiHostComputationResults multiHostComputationResults = null;
		
		for(int i=0;i<allResults.size();i++) {
			multiHostComputationResults = (MultiHostComputationResults)allResults.get(i);
			allHostsComputationResults.put(multiHostComputationResults.getId(), multiHostComputationResults);
		}
		
	}
	
	/**
	 * Returns an empty array when no host results are loaded, and sorts only when there are two or
	 * more entries to order.
	 */
	public MultiHostComputationResults[] getSortedHostsComputationResults() {
		
		if(allHostsComputationResults == null) {
			return new MultiHostComputationResults[0];
		}
		
		Collection col = allHostsComputationResults.values();
		MultiHostComputationResults[] arr = (MultiHostComputationResults[])col.toArray(new MultiHostComputationResults[col.size()]);
		if(arr.length > 1) {
			Arrays.sort(arr, HealthViewModelHelper.problemsTooltipMaxWeightComparator);
		}
		return arr;
		
	}
	
	/**
	 * Replaces each entry in place with its part inside the current window. When nothing falls in
	 * the window, an empty "Log" result for the same id is used. If even that cannot be built, the
	 * entry is left unfiltered.
	 */
	protected void updateTimeFilteredLogsComputationResults(List logsComputationResults) {
		
		ComputationResults result = null;
		
		if(logsComputationResults != null) {
			for(int i=logsComputationResults.size()-1;i>=0;i--) {
				result = (ComputationResults)logsComputationResults.get(i);
				String logId = result.getId();
				
				ComputationResults filteredResult = result.getResultsByTime(context.getStartTime(), context.getEndTime(), false);
				
				if(filteredResult == null) {
					filteredResult = ComputationResults.getEmptyComputationResults("Log", logId, null, context.getStartTime(), context.getEndTime());
					
					if(filteredResult != null) {
						logsComputationResults.set(i, filteredResult);
					}
				}
				else {
												
					logsComputationResults.set(i, filteredResult);
				}
				
			}
		}
		
	}
	
	/**
	 * Rebuilds from the full cached log list rather than from a time-filtered copy.
	 */
	public synchronized void updateCurrentResult(String action, UserContext userContext, boolean resetVisibleResultElementsByGroupType) {
		
		updateCurrentResult(action, userContext, allLogsComputationResults, resetVisibleResultElementsByGroupType);

	}

	public synchronized void updateCurrentResult(String action, UserContext userContext, List currentLogsResults, boolean resetVisibleResultElementsByGroupType) {
		
		updateCurrentResult(action, userContext, currentLogsResults, resetVisibleResultElementsByGroupType, false);
		
	}

	/**
	 * A null list falls back to the cache. Each non-null result is keyed by its id and stored as
	 * its deepClone(), and when ids repeat the later entry wins.
	 */
	public synchronized void updateCurrentResult(String action, UserContext userContext, List currentLogsResults, boolean resetVisibleResultElementsByGroupType, boolean zoomOutIfCurrentIsNull) {
		
		if(currentLogsResults == null) {
			currentLogsResults = allLogsComputationResults;
		}
				
		HashMap logsToResults = new HashMap();
		ComputationResults results = null;
		for(int i=0;currentLogsResults!=null && i<currentLogsResults.size();i++) {
			results = (ComputationResults)currentLogsResults.get(i);
			if(results != null) logsToResults.put(results.getId(), results.deepClone());
		}		
		
		updateCurrentResult(action, userContext, logsToResults, resetVisibleResultElementsByGroupType, zoomOutIfCurrentIsNull);
		
		
	}
	
	/**
	 * Two paths. Without a log node, HealthViewModelHelper computes the results for the current
	 * node. With a log node, the log itself or a subject inside it is resolved. Both paths then
	 * finish the result the same way.
	 */
	public synchronized void updateCurrentResult(String action, UserContext userContext, HashMap logsToResults, boolean resetVisibleResultElementsByGroupType, boolean zoomOutIfResultIsNull) {
		
		setProcessing(true);
		
		modelUpdateTime = System.currentTimeMillis();
						
		HealthViewResult result = null;
		
		HealthViewNode currentNode = context.getCurrentNode();
		
		// The context must have a current node, since its id and type are read without a null
		// check.
		String currentNodeId = currentNode.getId();
		String currentNodeType = currentNode.getType();
		
		HealthViewNode logNode = context.getLogNode();
		
		if(logNode == null) {
			
			HealthViewModelQuery query = createHealthViewModelQuery(userContext, logsToResults);
			
			HealthViewModelResponse response = HealthViewModelHelper.getCurrentComputationResults(query);	
			
			ComputationResults computationResults = response.getComputationResults();

			boolean doZoomIn = false;

			// Auto zoom needs all of the following: the setting is on, the action is
			// zoomIntoElement, and the result is a MultiComputationResults with exactly one
			// member.
			if(computationResults instanceof MultiComputationResults && zoomIntoSingleResult) {
				if(action != null && action.equals(ACTION_ZOOM_INTO_ELEMENT)) {
					
					if(((MultiComputationResults) computationResults).getMembersCount() == 1) {
						doZoomIn = true;
					}
				}
			}
			
			// When the single member is a log whose results cannot be loaded, the zoom is
			// cancelled and the current level is shown instead.
			if(doZoomIn && ((MultiComputationResults) computationResults).getMembersResults()[0].getType().equals("Log")) {
				ComputationResults tmpResults = loadLogComputationResults(((MultiComputationResults) computationResults).getMembersResults()[0].getId());
				if(tmpResults == null) {
					doZoomIn = false;
				}
			}
			
			if(doZoomIn) {
				
				MultiComputationResults multiComputationResults = (MultiComputationResults)computationResults;
				
				ComputationResults memberComputationResults = multiComputationResults.getMembersResults()[0];
				
				HealthViewNode node = new HealthViewNode(memberComputationResults.getId(), memberComputationResults.getName(), memberComputationResults.getType());
				
				// addNode pushes the member as the new current node. The recursive call then
				// repeats the whole check at that node with the same action and the same result
				// map.
				addNode(node);
				
				updateCurrentResult(action, userContext, logsToResults, resetVisibleResultElementsByGroupType, zoomOutIfResultIsNull);

			}
			else if(computationResults != null) {
							
				// Multi-level results are cut to one level below the current node. Log and subject
				// views, and views of a specific execution, keep their full depth.
				int truncateLevel = 1;
				
				if(currentNodeType.equals("Log") || currentNodeType.equals("Subject") || (computationExecutionId != null && computationExecutionId.length() > 0)) {
					truncateLevel = 0;
				}
	
							
				HashSet hostIds = null;				
				// Host ids for the missing-execution check come from one of three places. A host
				// node with no logs uses the node itself. The root viewed by servers uses its
				// Host-typed members. Anything else uses the hosts of the response's logs, as
				// looked up by HostsManager.
				if(getCurrentNode().getType().equals("Host") && (response.getLogIds() == null || response.getLogIds().size() == 0)) {
					hostIds = new HashSet();
					hostIds.add(getCurrentNode().getId());
				}
				else {
					boolean isRoot = getCurrentNode().getType().equals("ROOT");
					if(isRoot && getViewBy().equals("servers")) {
						if(computationResults instanceof MultiComputationResults) {
							MultiComputationResults multi = (MultiComputationResults)computationResults;
							ComputationResults[] members = multi.getMembersResults();
							hostIds = new HashSet();
							for(int i=0;i<members.length;i++) {
								if(members[i].getType().equals("Host")) {
									hostIds.add(members[i].getId());
								}
							}
						}
					}
					else {
						hostIds = HostsManager.getInstance().getHostIdsByLogs(response.getLogIds(), false);
					}
				}
				result = createHealthViewResult(context.getCurrentNode(), computationResults, response.getLogIds(), hostIds, truncateLevel, userContext, resetVisibleResultElementsByGroupType, null);
				
				if(result != null) {
					
					// The current result must be set before the visibility methods below run,
					// because they read it through getCurrentResult.
					setCurrentResult(result);
					
					// Sorting happens before paging, so each page follows the chosen sort order.
					sortResultElements(result);
					
					result.updateCurrentPageResults(resultsPerPage, currentResultsPage);
					
					result.setModelUpdateTime(modelUpdateTime);
					
					if(context.getLogNode() == null) {
						// Drops the cached log result once the view is outside a log, so entering
						// a log again loads it afresh.
						setCurrentLogResult(null);
					}
					
					if(resetVisibleResultElementsByGroupType) {
						resetVisibleResultElementsByGroupType();
					}
					else {
						updateVisibleResultElements();
					}
										
				}
				else if(zoomOutIfResultIsNull) {
					// if we can't find results at that level, zoom out to the last level with results
					zoomOutIfResultIsNull(action, userContext, resetVisibleResultElementsByGroupType);
				}
					
				
			}
			
		}
		else {
				
			if(currentNodeType.equals("Log")) {
				
				String logId = logNode.getId();
								
				// The cached log result is reused only when the current node is the log node
				// itself and the context change checks call for no reload. A subject below the log
				// falls through to the Subject branch instead.
				if(getCurrentLogResult() != null && logId.equals(currentNodeId) && !needToLoadAllLogsComputationResults()) {
					result = getCurrentLogResult();	
				}
				else {
					
					HashMap hostsComputationResults = null;
					
					List hostResults = null;
					
					// Fetched with null members only to collect host results keyed by id, which
					// are used for the host metrics of this log.
					DashboardDataResult dashboardDataResult = getAllLogsComputationResults(userContext, null);
					
					if(dashboardDataResult != null) {				
						hostResults = dashboardDataResult.getHostResults();
						
						if(hostResults != null && !hostResults.isEmpty()) {
							hostsComputationResults = new HashMap();
							
							ComputationResults hostComputationResults = null;
							
							for(int i=0;i<hostResults.size();i++) {
								hostComputationResults = (ComputationResults)hostResults.get(i);
								hostsComputationResults.put(hostComputationResults.getId(), hostComputationResults);							
							}
													
						}
					}
					
					// For a specific execution, the log's results are taken from the cached list,
					// or from the data fetched above when nothing is cached, instead of being
					// loaded. The loop ends with logResults null when no id matches.
					if(computationExecutionId != null && computationExecutionId.length() != 0) {
						ComputationResults logResults = null;
						
						List executionLogsResults = allLogsComputationResults;
						if(executionLogsResults == null && dashboardDataResult != null) {
							executionLogsResults = dashboardDataResult.getLogResults();
						}
						
						for(int i=0;executionLogsResults!=null && i<executionLogsResults.size();i++) {
							logResults = (ComputationResults)executionLogsResults.get(i);
							
							if(logResults.getId().equals(logId)) {
								break;
							}
							logResults = null;			
						}
						
						if(logResults != null) {
							result = createHealthViewResult(context.getLogNode(), logResults, null, null, 0, userContext, resetVisibleResultElementsByGroupType, hostsComputationResults);						
						}
					} else {
						// Without an execution id, the log is loaded on its own over the current
						// window.
						result = updateCurrentLogResult(logId, userContext, resetVisibleResultElementsByGroupType, hostsComputationResults);
					}
					
					

					// setCurrentLogResult below runs after any zoom-out, so currentLogResult ends
					// up holding this call's result, null included.
					if(result == null && zoomOutIfResultIsNull) {
						zoomOutIfResultIsNull(action, userContext, resetVisibleResultElementsByGroupType);
					}
					
					setCurrentLogResult(result);

					
				}
										
			}
			else if(currentNodeType.equals("Subject")) {
				
				String subjectId = currentNodeId;
				
				// Searches inside currentLogResult, so a log result must already be in place;
				// getSubjectResults dereferences it without a null check.
				result = updateCurrentSubjectResult(subjectId, userContext, resetVisibleResultElementsByGroupType);

				if(result == null && zoomOutIfResultIsNull) {
					zoomOutIfResultIsNull(action, userContext, resetVisibleResultElementsByGroupType);
				}
			}
												
			if(result != null) {
				setCurrentResult(result);
				sortResultElements(result);
				result.updateCurrentPageResults(resultsPerPage, currentResultsPage);
				result.setModelUpdateTime(modelUpdateTime);
				
				if(context.getLogNode() == null) {
					setCurrentLogResult(null);
				}

				if(resetVisibleResultElementsByGroupType) {
					resetVisibleResultElementsByGroupType();
				}
				else {
					updateVisibleResultElements();
				}
				
			}
			
		}
	
		setProcessing(false);
		
	}
	
	
	/**
	 * Removes the last node through the context directly, so previousContext and paging are
	 * untouched. It then rebuilds from the cached list with zoom-out turned off, so each failure
	 * moves up only one level.
	 */
	private void zoomOutIfResultIsNull(String action, UserContext userContext, boolean resetVisibleResultElementsByGroupType) {
		
		// since no result is present at this node
		// zoom out automatically
		context.removeLastNode();
		updateCurrentResult(action, userContext, resetVisibleResultElementsByGroupType);
	}
	
	protected HealthViewModelQuery createHealthViewModelQuery(UserContext userContext, HashMap logsToResults) {
		
		return createHealthViewModelQuery(userContext, logsToResults, getCurrentNode());
		
	}
	
	/**
	 * Module, application, server and log nodes are set only when present. A subject node is added
	 * only when there is a log node and the current node is a different node of type Subject.
	 */
	protected HealthViewModelQuery createHealthViewModelQuery(UserContext userContext, HashMap logsToResults, HealthViewNode currentNode) {
		
		String currentNodeId = currentNode.getId();
		String currentNodeType = currentNode.getType();
		
		HealthViewModelQuery query = new HealthViewModelQuery();
		query.setViewBy(getViewBy());
		query.setPreviousViewBy(previousContext.getViewBy());
		query.setViewHierarchyType(getViewHierarchyType());
		query.setCurrentNode(currentNode);
		HealthViewNode moduleNode = getCurrentModuleNode();
		if(moduleNode != null) query.setModuleNode(moduleNode);
		HealthViewNode applicationNode = getCurrentApplicationNode();
		if(applicationNode != null) query.setApplicationNode(applicationNode);
		HealthViewNode serverNode = getServerNode();
		if(serverNode != null) query.setServerNode(serverNode);
		HealthViewNode logNode = getLogNode();
		if(logNode != null) {
			query.setLogNode(logNode);
			if(!currentNodeId.equals(logNode.getId())) {
				if(currentNodeType.equals("Subject")) {
					// we drilled down into subject
					// so we have to set subject node
					query.setSubjectNode(currentNode);
				}				
			}
		}
		query.setLogsToResults(logsToResults);
		query.setHostsToResults(allHostsComputationResults);
		query.setContextFilter(getContextFilter());
		query.setUserContext(userContext);
		query.setStartTime(context.getStartTime());
		query.setEndTime(context.getEndTime());
		query.setComputationExecutionId(getComputationExecutionId());
		query.setAddMetricsProblems(context.isAddMetricsProblems());
		
		return query;
		
	}	
	
	/**
	 * Returns null when the log cannot be loaded. The host id comes from the host cache and is
	 * left null when the log's host is unknown, which skips the host missing-execution check.
	 */
	protected HealthViewResult updateCurrentLogResult(String logId, UserContext userContext, boolean resetVisibleResultElementsByGroupType, HashMap hostsComputationResults) {
		
		ComputationResults logResults = loadLogComputationResults(logId);
		
		if(logResults == null) return null;
		
		Set logIds = new HashSet();
		logIds.add(logId);
		
		Set hostIds = null;

		HostInfo host = HostsManager.getInstance().getLogsHostFromCache(logId);
		
		if(host != null) {
			hostIds = new HashSet();
			hostIds.add(host.getHost());
		}
		
		HealthViewResult result = createHealthViewResult(context.getLogNode(), logResults, logIds, hostIds, 0, userContext, resetVisibleResultElementsByGroupType, hostsComputationResults);
		
		return result;
		
	}
	
	protected ComputationResults loadLogComputationResults(String logId) {
				
		return loadLogComputationResults(logId, true);
	}
	
	protected ComputationResults loadLogComputationResults(String logId, boolean loadOverTimeData) {
		
		HealthReportRuntimeQuery query = createReportRuntimeQuery(context.getStartTime(), context.getEndTime(), null, context.getSearchTerm());
		
		// The context's stored steps override the steps that createReportRuntimeQuery derived from
		// the window.
		query.setSteps(context.getSteps());
				
		query.setType(1);
		query.setTruncate(false);
		query.setLoadOverTimeData(loadOverTimeData);
		
		query.setCreateEmptyResult(true);
		
		return ComputationResultsHelper.loadLogResults(query, logId);
	}
	
	/**
	 * Builds the filter collection used by log loads. A date filter is added only when either
	 * bound is above 0. A search term adds a string filter to the same collection, or to a new
	 * "stringFilterFc" collection when there is no date filter. With start 0, end 0 and term "x",
	 * only the string collection is set; with no term either, the collection is null.
	 */
	public HealthReportRuntimeQuery createReportRuntimeQuery(long startTime, long endTime, HashSet members, String searchTerm) {

		FilterCollection col = null;
		if(startTime > 0 || endTime > 0) {
			
			col = new FilterCollection();
			
			col.setId("timeFilterFc");
			col.setName("Date Filter");
			
			DateFilter dateFilter = new DateFilter();
			dateFilter.setMinDate(new Date(startTime));
			dateFilter.setMaxDate(new Date(endTime));
			
			col.addFilter(dateFilter);
		}
		
		if(searchTerm != null && searchTerm.length() > 0) {
			
			if(col == null) {
				col = new FilterCollection();
								
				col.setId("stringFilterFc");
				col.setName("String Filter");
			}
			
			StringFilter stringFilter = new StringFilter();
						
			FilterField field = new FilterField();
			field.setEntry(searchTerm);
			
			stringFilter.addField(field);
			
			int[] forColumns = new int[] {3};
			stringFilter.setForColumns(forColumns);
						
			col.addFilter(stringFilter);
			
		}

		HealthReportRuntimeQuery query = new HealthReportRuntimeQuery();
		
		query.setFc(col);
		
		long steps = ReportHelper.getSteps(startTime, endTime);
		
		query.setSteps(steps);
		
		query.setMembers(members);
		
		return query;
		
	}
	
	/**
	 * Passes no log or host ids, so no missing executions are checked for a subject, and passes
	 * truncate level 0.
	 */
	protected HealthViewResult updateCurrentSubjectResult(String subjectId, UserContext userContext, boolean resetVisibleResultElementsByGroupType) {
		
		ComputationResults subjectResults = getSubjectResults(currentLogResult, subjectId);
		
		if(subjectResults == null) return null;
		
		HealthViewResult result = createHealthViewResult(context.getCurrentNode(), subjectResults, 0, userContext, resetVisibleResultElementsByGroupType);
		
		return result;
		
	}
	
	protected ComputationResults getSubjectResults(HealthViewResult logResult, String subjectId) {
		
		ComputationResults rootNodeResults = logResult.getRootNodeResultElement().getComputationResults();
		
		return getSubjectResults(rootNodeResults, subjectId);
		
	}
	
	/**
	 * Depth-first search that checks each member's id before descending into that member. With
	 * members [A containing S, S], the S inside A is returned. Input that is not a
	 * MultiComputationResults gives null.
	 */
	protected ComputationResults getSubjectResults(ComputationResults results, String subjectId) {
		
		if(results instanceof MultiComputationResults) {
			
			ComputationResults[] membersResults = ((MultiComputationResults)results).getMembersResults();

			ComputationResults memberResults = null;
			
			for(int i=0;i<membersResults.length;i++) {
				memberResults = membersResults[i];
				if(subjectId.equals(memberResults.getId())) {
					return memberResults;
				}else {
					if(memberResults instanceof MultiComputationResults) {
						ComputationResults found = getSubjectResults(memberResults, subjectId);
						if(found != null) return found;
					}
				}
				
				
			}
					
		}

		return null;
		
	}
	
	protected HealthViewResult createHealthViewResult(HealthViewNode node, ComputationResults results, int truncateLevel, UserContext userContext, boolean resetVisibleResultElementsByGroupType) {
		
		return createHealthViewResult(node, results, null, null, truncateLevel, userContext, resetVisibleResultElementsByGroupType, null);
		
	}
	
	/**
	 * Builds a root element for results and one element per direct member. When metrics are shown,
	 * it attaches cloned host results, checks missing executions and merges host rows through
	 * HealthViewModelHelper.
	 */
	protected HealthViewResult createHealthViewResult(HealthViewNode node, ComputationResults results, Set logIds, Set hostIds, int truncateLevel, 
			UserContext userContext, boolean resetVisibleResultElementsByGroupType, HashMap hostsComputationResults) {
							
		HealthViewResult result = new HealthViewResult();
				
		result.setRootNode(node);
		
		result.setStartTime(context.getStartTime());
		result.setEndTime(context.getEndTime());
		
		result.setSteps(context.getSteps());
								
		result.setSearchTerm(context.getSearchTerm());
				
		// the hosts results are deep cloned before they are put inside the result objects
		HashMap clonedAllHostsComputationResults = null;
		
		// When no host map is passed, the cached host results are used.
		if(hostsComputationResults == null) {
			hostsComputationResults = allHostsComputationResults;
		}
		
		// Host results are cloned only when metrics are shown. Otherwise the cloned map stays null
		// and no host data is attached below.
		if(isShowMetrics() && hostsComputationResults != null) {
			clonedAllHostsComputationResults = new HashMap();
			
			Iterator it = hostsComputationResults.entrySet().iterator();
			
			Map.Entry entry = null;
			
			while(it.hasNext()) {
				entry = (Map.Entry)it.next();
				String host = (String)entry.getKey();
				HostComputationResults source = (HostComputationResults)entry.getValue();
				HostComputationResults cloned = (HostComputationResults)source.deepClone();
				clonedAllHostsComputationResults.put(host, cloned);					
			}
		}

		String parentHost = getServerNode() == null ? null : getServerNode().getId();
		
		HealthViewResultElement rootNodeResultElement  = new HealthViewResultElement();
		
		rootNodeResultElement.setComputationResults(results);
		
		result.setRootNodeResultElement(rootNodeResultElement);
		
		if(isShowMetrics()) {
			HealthViewModelHelper.updateHealthViewResultElementHosts(rootNodeResultElement, clonedAllHostsComputationResults, userContext, parentHost);
		}
		
		if(results instanceof MultiComputationResults) {
			
			MultiComputationResults multi = (MultiComputationResults)results;
			
			ComputationResults[] membersResults = multi.getMembersResults();

			for(int i=0;i<membersResults.length;i++) {
												
				HealthViewResultElement memberResultsElement  = new HealthViewResultElement();
				memberResultsElement.setComputationResults(membersResults[i]);
				
				if(isShowMetrics()) {
					
					// members of a log share the host metrics of the log
					if(rootNodeResultElement.getType().equals("Log")) {
						List list = rootNodeResultElement.getMultiHostComputationResultsList();
						memberResultsElement.setMultiHostComputationResultsList(list);
					} else {
						HealthViewModelHelper.updateHealthViewResultElementHosts(memberResultsElement, clonedAllHostsComputationResults, userContext, parentHost);							
					}
				}
				
				result.addResultElement(memberResultsElement);
				
			}
			
		}
		
		if(truncateLevel > 0) {
			// Truncation acts on results after the member elements have been created from its
			// untruncated member array.
			results.truncate(truncateLevel);
		}
		
		if(isCheckMissingExecutions() && logIds != null && logIds.size() > 0) {
			
			// no specific metric is checked for logs
			HealthViewResultMissingExecutions missingExecutions = HealthViewModelHelper.getMissingExecutions(this, logIds, "Log", null);
			
			result.setMissingLogsExecutions(missingExecutions);
			
		}
		
		if(isCheckMissingExecutions() && hostIds != null && hostIds.size() > 0) {
			
			HashSet set = new HashSet();
			HostsManager hostsMgr = HostsManager.getInstance();
			// Only hosts that HostsManager marks for dashboard use are checked.
			for(Iterator iterator = hostIds.iterator();iterator.hasNext();) {
				String host = (String)iterator.next();
				if(hostsMgr.isUseInDashboard(host)) {
					set.add(host);
				}
			}
			
			// missing executions of hosts are checked by the cpu metric
			HealthViewResultMissingExecutions missingExecutions = HealthViewModelHelper.getMissingExecutions(this, set, "Host", "cpu");
			
			result.setMissingHostsExecutions(missingExecutions);
			
		}
		
		if(isShowMetrics()) {
			
			HashMap tmp = new HashMap();
			// When resetting, the helper receives a fresh empty map. Otherwise it receives the
			// live visibleResultElements map.
			if(!resetVisibleResultElementsByGroupType) tmp = visibleResultElements;
			
			String parentType = null;
			String parentId = null;
			if(getServerNode() != null) {
				parentType = "Host";
				parentId = getServerNode().getId();
			}
			
			HealthViewModelHelper.updateHealthViewResultWithHostsResults(result, clonedAllHostsComputationResults, userContext, tmp, context.getViewBy(), parentType, parentId);
			
		}
		
		return result;
		
	}
	
	/**
	 * Sorts the result's element list in place. A sort key other than the three listed leaves the
	 * order as it is, and a null sort key throws.
	 */
	protected void sortResultElements(HealthViewResult result) {
		
		List resultElements = result.getResultElements();
		
		if(resultElements == null || resultElements.size() < 1) return;
		
		if(context.getSortBy().equals("totalEvents")) {
			Collections.sort(resultElements, HealthViewModelHelper.totalEventsComparator);
		}
		else if(context.getSortBy().equals("totalProblems")) {
			Collections.sort(resultElements, HealthViewModelHelper.totalProblemsComparator);										
		}
		else if(context.getSortBy().equals("maxWeight")) {
			Collections.sort(resultElements, HealthViewModelHelper.maxWeightComparator);
		}
		
	}
	
	public ComputationResults getComputationResultsByTypeAndId(String type, String id) {
		
		return getComputationResultsByTypeAndId(type, id, null);
		
	}
	
	public ComputationResults getComputationResultsByTypeAndId(String type, String id, String sourceId) {
		
		return getComputationResultsByTypeAndId(currentResult, type, id, sourceId);
		
	}

	/**
	 * First matches type and id against the elements of result. If none match and sourceId is
	 * given, it loads that log without over-time data and scans only its direct members. It
	 * returns null when nothing matches.
	 */
	public ComputationResults getComputationResultsByTypeAndId(HealthViewResult result, String type, String id, String sourceId) {
		
		if(result == null) return null;
		
		List resultElements = result.getResultElements();
		
		HealthViewResultElement resultElement = null;
		ComputationResults results = null;
		
		for(int i=0;i<resultElements.size();i++) {
			resultElement = (HealthViewResultElement)resultElements.get(i);	
			results = resultElement.getComputationResults();
			if(type.equals(results.getType()) && id.equals(results.getId())) {
				return results;
			}
		}
		
		if(sourceId != null) {
			
			LogComputationResults logResults = (LogComputationResults)loadLogComputationResults(sourceId, false);
			
			if(logResults != null) {
				
				ComputationResults memberResult = null;
				
				ComputationResults[] members = logResults.getMembersResults();
				
				for(int j=0;j<members.length;j++) {
					
					memberResult = members[j];
					
					if(type.equals(memberResult.getType()) && id.equals(memberResult.getId())) {
						return memberResult;
					}
					
				}
				
				return null;
				
			}		
						
		}
		
		return null;
		
	}

	public HealthViewResultElement getHealthViewResultElementByTypeAndId(String type, String id, List logsComputationResults) {
		
		HealthViewResult result = getHealthViewResultByTypeAndId(type, id, logsComputationResults);
		
		if(result != null) {
			return result.getRootNodeResultElement();
		}
		
		return null;
	}
	
	/**
	 * drillDownToObject receives this model and is expected to leave the wanted object as the
	 * current result. The result is returned only when its root node id equals id; the type is not
	 * compared. A current result must exist afterwards.
	 */
	public HealthViewResult getHealthViewResultByTypeAndId(String type, String id, List logsComputationResults) {
				
		HealthViewModelHelper.drillDownToObject(type, id, this, logsComputationResults, true);
				
		HealthViewResult result = getCurrentResult();
		
		if(result.getRootNode().getId().equals(id)) {
			return result;
		}
		
		return null;
		
	}
	
	public boolean isZoomIntoSingleResult() {
		return zoomIntoSingleResult;
	}

	public void setZoomIntoSingleResult(boolean zoomIntoSingleResult) {
		this.zoomIntoSingleResult = zoomIntoSingleResult;
	}

	public HealthViewContext getContext() {
		return context;
	}

	public void setContext(HealthViewContext context) {
		this.context = context;
	}

	/**
	 * Returns a new list, so callers cannot change which entries the cache holds. A loaded cache
	 * is required, because addAll of null throws NullPointerException.
	 */
	public List getAllLogsComputationResults() {
		List result = new ArrayList();
		result.addAll(allLogsComputationResults);
		return result;
	}

	public HealthViewResult getCurrentResult() {
		return currentResult;
	}

	public void setCurrentResult(HealthViewResult currentResult) {
		this.currentResult = currentResult;
	}

	public HealthViewResult getCurrentLogResult() {
		return currentLogResult;
	}

	public void setCurrentLogResult(HealthViewResult currentLogResult) {
		this.currentLogResult = currentLogResult;
	}

	public int getResultsPerPage() {
		return resultsPerPage;
	}

	public void setResultsPerPage(int resultsPerPage) {
		this.resultsPerPage = resultsPerPage;
	}
	
	public int getCurrentResultsPage() {
		return currentResultsPage;
	}

	public void setCurrentResultsPage(int currentResultsPage) {
		this.currentResultsPage = currentResultsPage;
	}

	public void decreaseCurrentResultsPage() {
		
		// Stops at page 0. increaseCurrentResultsPage checks no upper bound.
		if(currentResultsPage <= 0) return;
		
		currentResultsPage--;
				
	}
	
	public void increaseCurrentResultsPage() {
					
		currentResultsPage++;
				
	}
	
	protected void resetPaging() {
		
		currentResultsPage = 0;
		
	}

	public long getModelUpdateTime() {
		return modelUpdateTime;
	}

	public JobStatus getJobStatus() {
		return jobStatus;
	}

	public void setJobStatus(JobStatus jobStatus) {
		this.jobStatus = jobStatus;
	}
	
	public HealthReport getReport() {
		return report;
	}

	public void setReport(HealthReport report) {
		this.report = report;
	}

	public boolean isProcessing() {
		return processing;
	}

	public void setProcessing(boolean processing) {
		this.processing = processing;
	}

	public List getRunnerIds() {
		return runnerIds;
	}
	
	/**
	 * For ids ["a","b"] this gives "a|b", and an empty list gives "".
	 */
	public String getRunnerIdsString() {
		
		StringBuffer runnerIdsString = new StringBuffer();
		
		for(int i=0;i<runnerIds.size();i++) {
			if(i>0) runnerIdsString.append("|");
			String runnerId = (String)runnerIds.get(i);
			runnerIdsString.append(runnerId);
		}
		
		return runnerIdsString.toString();
		
	}

	public void addRunnerId(String runnerId) {
		runnerIds.add(runnerId);
	}
	
	public void removeRunnerId(String runnerId) {
		runnerIds.remove(runnerId);
	}

	public synchronized String getComputationExecutionId() {
		return computationExecutionId;
	}

	public synchronized void setComputationExecutionId(String computationExecutionId) {
		this.computationExecutionId = computationExecutionId;
	}

	public boolean isCheckMissingExecutions() {
		return checkMissingExecutions;
	}

	public void setCheckMissingExecutions(boolean checkMissingExecutions) {
		this.checkMissingExecutions = checkMissingExecutions;
	}

	public long getLastUserActionTimestamp() {
		return lastUserActionTimestamp;
	}

	public void setLastUserActionTimestamp(long lastUserActionTimestamp) {
		this.lastUserActionTimestamp = lastUserActionTimestamp;
	}

	public long getLastDataGenerationActionTimestamp() {
		return lastDataGenerationActionTimestamp;
	}

	public void setLastDataGenerationActionTimestamp(long lastDataGenerationActionTimestamp) {
		this.lastDataGenerationActionTimestamp = lastDataGenerationActionTimestamp;
	}

	public boolean isMissingDataReady() {
		return missingDataReady;
	}

	public void setMissingDataReady(boolean missingDataReady) {
		this.missingDataReady = missingDataReady;
	}

	public String getViewBy() {
		return context.getViewBy();
	}

	/**
	 * A view-by change does not force a reload; the next update rebuilds from the cached data.
	 */
	public void setViewBy(String viewBy) {
		
		previousContext.setViewBy(context.getViewBy());
				
		context.setViewBy(viewBy);
		
		resetPaging();
		
	}

	public String getViewType() {
		return context.getViewType();
	}

	public void setViewType(String viewType) {
		
		previousContext.setViewType(context.getViewType());
		
		context.setViewType(viewType);
	}

	public String getViewGroupType() {
		return context.getViewGroupType();
	}

	public void setViewGroupType(String viewGroupType) {
		
		setViewGroupType(viewGroupType, true);
		
		
	}
	
	/**
	 * Passing false keeps the current visibility map, for example when the caller restores
	 * visibility itself.
	 */
	public void setViewGroupType(String viewGroupType, boolean doResetVisibleResultElementsByGroupType) {
				
		previousContext.setViewGroupType(context.getViewGroupType());
		
		context.setViewGroupType(viewGroupType);
		
		if(doResetVisibleResultElementsByGroupType) {
			resetVisibleResultElementsByGroupType();
		}
		
	}
	
	/**
	 * The "split" group type makes every element visible and records each one in the map. Any
	 * other type hides them all and leaves the map empty. With three elements and "split", the map
	 * holds three ids.
	 */
	protected void resetVisibleResultElementsByGroupType() {
		
		visibleResultElements = new HashMap();
		
		HealthViewResult currentResult = getCurrentResult();
		
		if(currentResult == null) return;
		
		boolean isSplit = context.getViewGroupType().equals("split");
		
		HealthViewResultElement resultElement = null;
		
		List resultElements = currentResult.getResultElements();
		
		for(int i=0;i<resultElements.size();i++) {
			resultElement = (HealthViewResultElement)resultElements.get(i);
			resultElement.setVisible(isSplit);
			
			if(resultElement.isVisible()) {
				visibleResultElements.put(resultElement.getId(), resultElement);
			}

		}
		
	}
	
	/**
	 * Visibility depends only on whether the element's id is in visibleResultElements, so an
	 * element that matches by id and has a different type is shown too.
	 */
	protected void updateVisibleResultElements() {
		
		HealthViewResult currentResult = getCurrentResult();
		
		if(currentResult == null) return;
		
		HealthViewResultElement resultElement = null;
		
		List resultElements = currentResult.getResultElements();
		
		for(int i=0;i<resultElements.size();i++) {
			resultElement = (HealthViewResultElement)resultElements.get(i);
			if(visibleResultElements.containsKey(resultElement.getId())) {
				resultElement.setVisible(true);
			}
			else {
				resultElement.setVisible(false);
			}
		}
		
	}
	
	public boolean isShowMetrics() {
		return context.isShowMetrics();
	}

	public void setShowMetrics(boolean showMetrics) {
		
		previousContext.setShowMetrics(context.isShowMetrics());
		
		context.setShowMetrics(showMetrics);

	}
	
	public String getViewHierarchyType() {
		return context.getViewHierarchyType();
	}
	
	public void setViewHierarchyType(String viewHierarchyType) {
				
		previousContext.setViewHierarchyType(context.getViewHierarchyType());
		
		context.setViewHierarchyType(viewHierarchyType);

		resetPaging();
	}
	
	public String getCurentViewString() {
		return context.getCurentViewString();
	}

	public String getSortBy() {
		return context.getSortBy();
	}

	public void setSortBy(String sortBy) {
		context.setSortBy(sortBy);
	}

	public List getNodesList() {
		return context.getNodesList();
	}

	public boolean isRootNode() {
		return context.isRootNode();
	}

	public HealthViewNode getCurrentNode() {
		return context.getCurrentNode();
	}
	
	public String getCurrentNodeName() {
		return context.getCurrentNodeName();
	}
	
	/**
	 * The node-list setters save the old list into previousContext and reset paging.
	 * resetNodesList does not reset paging.
	 */
	public void addNode(HealthViewNode node) {
		
		previousContext.setNodesList(context.getNodesList());
		
		context.addNode(node);
		
		resetPaging();
		
	}
	
	public void setCurrentNode(String nodeId) {
		
		previousContext.setNodesList(context.getNodesList());
		
		context.setCurrentNode(nodeId);
		
		resetPaging();
		
	}

	public HealthViewNode removeLastNode() {
		
		previousContext.setNodesList(context.getNodesList());
		
		HealthViewNode lastNode = context.removeLastNode(); 

		resetPaging();
		
		return lastNode;
		
	}
	
	public void resetNodesList() {
		
		previousContext.setNodesList(context.getNodesList());
		
		context.resetNodesList();
		
	}
	
	public void addSelectedNode(String id, String type) {
		setNodeVisibility(id, type, true);
	}
	
	public void removeSelectedNode(String id, String type) {
		setNodeVisibility(id, type, false);
	}
	
	/**
	 * Changes only the first element that matches both id and type; when nothing matches, nothing
	 * changes. A current result is required.
	 */
	protected void setNodeVisibility(String id, String type, boolean isSelected) {
		
		List resultElements = getCurrentResult().getResultElements();

		HealthViewResultElement resultElement = null;
		
		for(int i=0;i<resultElements.size();i++) {
			resultElement = (HealthViewResultElement)resultElements.get(i);
			
			if(resultElement.getId().equals(id) && resultElement.getType().equals(type)) {
				
				resultElement.setVisible(isSelected);
				
				if(resultElement.isVisible()) {
					visibleResultElements.put(resultElement.getId(), resultElement);
				}
				else {
					visibleResultElements.remove(resultElement.getId());
				}
				break;
			}
			
		}
		
	}

	public int getNumberOfVisibleNodes() {
		
		return visibleResultElements.size();
		
	}
	
	public HealthViewNode getCurrentModuleNode() {
		return context.getCurrentModuleNode();
	}

	public HealthViewNode getServerNode() {
		return context.getServerNode();
	}

	public List getApplicationNodes() {
		return context.getApplicationNodes();
	}

	public HealthViewNode getCurrentApplicationNode() {
		return context.getCurrentApplicationNode();
	}
	
	public HealthViewNode getLogNode() {
		return context.getLogNode();
	}

	public HealthViewContextFilter getContextFilter() {
		return context.getContextFilter();
	}

	public void setContextFilter(HealthViewContextFilter contextFilter) {
		
		previousContext.setContextFilter(context.getContextFilter());
		
		context.setContextFilter(contextFilter);
		
		resetPaging();
		
	}

	public String getSearchTerm() {
		return context.getSearchTerm();
	}
	
	public void setSearchTerm(String searchTerm) {

		previousContext.setSearchTerm(context.getSearchTerm());

		context.setSearchTerm(searchTerm);
		
		resetPaging();
	}
	
	public boolean isOnline() {
		return context.isOnline();
	}

	public void setOnline(boolean online) {
		
		previousContext.setOnline(context.isOnline());

		context.setOnline(online);
		
		resetPaging();
	}

	public long getMsToRound() {
		return context.getMsToRound();
	}

	public String[] getFixedIntervals() {
		return context.getFixedIntervals();
	}

	public String[] getFixedIntervalsNames() {
		return context.getFixedIntervalsNames();
	}

	public String getFixedIntervalByIndex(int index) {
		return context.getFixedIntervalByIndex(index);
	}

	public String getFixedIntervalName() {
		return context.getFixedIntervalName();
	}

	public String getFixedInterval() {
		return context.getFixedInterval();
	}

	/**
	 * Picking a fixed interval or typing a time filter also clears the graph zoom-in filters. The
	 * calendar and graph zoom setters keep them.
	 */
	public void setFixedInterval(String fixedInterval, boolean roundMinTimeToZero) {
		
		previousContext.setTimeContext(context.getTimeContext());

		context.setFixedInterval(fixedInterval, roundMinTimeToZero);
		
		resetPaging();
		clearZoomInDateFilters();
		
	}

	public boolean allowZoomInCalendar() {
		return context.allowZoomInCalendar();
	}

	public void zoomInCalendar() {
		
		previousContext.setTimeContext(context.getTimeContext());

		context.zoomInCalendar();
		
		resetPaging();
		
	}

	public boolean allowZoomOutCalendar() {
		return context.allowZoomOutCalendar();
	}

	public void zoomOutCalendar() {
		
		previousContext.setTimeContext(context.getTimeContext());

		context.zoomOutCalendar();
		
		resetPaging();
	}

	public DateFilter getTimeFilter() {
		return context.getTimeFilter();
	}

	public void setTimeFilter(DateFilter timeFilter) {
		
		previousContext.setTimeContext(context.getTimeContext());

		context.setTimeFilter(timeFilter);
		
		resetPaging();
		
	}

	public void updateTimeFilter(String dateFormat, String minDateStr, String maxDateStr) {
		
		previousContext.setTimeContext(context.getTimeContext());

		context.updateTimeFilter(dateFormat, minDateStr, maxDateStr);
		
		resetPaging();
		clearZoomInDateFilters();
		
	}

	public void updateDefaultCustomTimeFilter(Date minDate, Date maxDate) {
		
		updateDefaultCustomTimeFilter(minDate, maxDate, false);
		
	}
	
	public void updateDefaultCustomTimeFilter(Date minDate, Date maxDate, boolean evenIfNull) {
		
		previousContext.setTimeContext(context.getTimeContext());

		context.updateDefaultCustomTimeFilter(minDate, maxDate, evenIfNull);
		
		resetPaging();
	}

	public void zoomInGraph(String startTimeStr, String endTimeStr) {
		
		previousContext.setTimeContext(context.getTimeContext());

		context.zoomInGraph(startTimeStr, endTimeStr);
		
		resetPaging();
		
	}

	public void zoomOutGraph() {
		
		previousContext.setTimeContext(context.getTimeContext());

		context.zoomOutGraph();
		
		resetPaging();
		
	}

	public List getZoomInDateFilters() {
		return context.getZoomInDateFilters();
	}
	
	public DateFilter getLastZoomInDateFilter() {
		return context.getLastZoomInDateFilter();
	}

	public void clearZoomInDateFilters() {
		context.clearZoomInDateFilters();
	}

	/**
	 * Moving the graph window saves the time context but keeps the current page.
	 */
	public void previousGraphTime() {
		
		previousContext.setTimeContext(context.getTimeContext());

		context.previousGraphTime();
		
	}

	public void nextGraphTime() {
		
		previousContext.setTimeContext(context.getTimeContext());

		context.nextGraphTime();
		
	}
	
	public void setAddMetricsProblems(boolean addMetricsProblems) {
		
		previousContext.setAddMetricsProblems(context.isAddMetricsProblems());

		context.setAddMetricsProblems(addMetricsProblems);
	}

	/**
	 * Restores the value that the last setAddMetricsProblems saved. previousContext itself is left
	 * unchanged, so a second call restores that same value.
	 */
	public void resetAddMetricsProblems() {
				
		context.setAddMetricsProblems(previousContext.isAddMetricsProblems());

	}


}
