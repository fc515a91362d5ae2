/*
 * Holds one user's search state: a drill-down path of nodes, view and chart settings, a free-text
 * term, and a time window kept by the inner SearchTimeContext. Each change to the node path
 * re-derives the current index and the server, application and log nodes from the types of the
 * nodes in the path. Time calls on the outer class go to the inner context. That context holds a
 * DateFilter and its start, end and steps numbers, which are refreshed together whenever the
 * filter changes. It also keeps a stack of earlier filters so graph zooms can be undone. The view
 * settings and the named interval can be saved to and loaded from an XML element.
 */
package zalmerio.eye.search;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.config.XmlCofingFile;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.search.ui.SearchNode;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.XMLUtil;

/**
 * Field initializers run before the constructor, so timeContext already exists when reset() calls
 * timeContext.reset().
 */
public class SearchContext implements XmlCofingFile {

	protected static final Logger log = Logger.getLogger(SearchContext.class);
		
	public final static String SEARCH_CONTEXT_TAG = "SearchContext";
	
	public final static String VIEW_BY_ATT = "viewBy";
	public final static String VIEW_TYPE_ATT = "viewType";	
	public final static String TIME_INTERVAL_ATT = "timeInterval";
	
	public final static String VIEW_BY_FOLDERS = "folders";
	public final static String VIEW_BY_APPLICATIONS = "applications";
	public final static String VIEW_BY_SERVERS = "servers";
	
	public final static String VIEW_TYPE_LINE = "line";
	public final static String VIEW_TYPE_BAR = "bar";
	
	public final static String VIEW_GROUP_TYPE_SUMMARY = "summary";
	public final static String VIEW_GROUP_TYPE_SPLIT = "split";

	public final static String ROOT_NODE_ID = "rootNode";
	public final static String ROOT_NODE_NAME = "Root Node";
	public final static String ROOT_NODE_TYPE = "ROOT";
	

	protected String viewBy;	
	protected String viewType;
	protected String viewGroupType;
	protected boolean dashboardAnalysisActive = true;
	protected boolean eventsCollapsed = true;
	protected SearchTimeContext timeContext = new SearchTimeContext();
	/**
	 * Path from the root node down to the selected node; the last entry is the current node.
	 */
	protected List nodesList;
	/**
	 * Always set to the last position in nodesList by updateCurrentNodeIndex, so it is -1 only if
	 * the list is empty.
	 */
	protected int currentNodeIndex = 0;
	/**
	 * Derived from nodesList by updateCurrentNodes; not meant to be set on its own.
	 */
	protected SearchNode serverNode;
	protected List applicationNodes = new ArrayList();
	protected SearchNode logNode;
	protected SearchContextFilter contextFilter = new SearchContextFilter();
	protected String searchTerm;
	protected UserContext userContext;
	
	
	/**
	 * After reset() the path holds only the root node, and the time filter is null until an
	 * interval or filter is set.
	 */
	public SearchContext() {

		reset();
	}
	
	public void reset() {
		
		viewBy = null;
		viewType = null;
		timeContext.reset();
		resetNodesList();
		contextFilter.reset();
		searchTerm = null;
	}
	
	/**
	 * A null element applies fixed defaults and builds a time filter for "last7Days". A missing
	 * viewBy or viewType attribute is stored as null, and the getters then return their defaults.
	 */
	public void setConfiguration(Element elem) {

		if ( elem == null ) {
			setViewBy(VIEW_BY_FOLDERS);
			setViewType(SearchContext.VIEW_TYPE_BAR);
			setFixedInterval("last7Days", true);
		} else {
			setViewBy(XMLUtil.getAttribute(elem, VIEW_BY_ATT, null));
			setViewType(XMLUtil.getAttribute(elem, VIEW_TYPE_ATT, null));
			setFixedInterval(XMLUtil.getAttribute(elem, TIME_INTERVAL_ATT, 
				"last7Days"), true);
		}
	}	

	
	/**
	 * Each attribute value comes from a getter that falls back to a default, so a context that was
	 * never configured still writes a view-by and view-type value.
	 */
	public Element getConfiguration(Document doc) {
		
		Element elem = doc.createElement(SEARCH_CONTEXT_TAG);
		
		elem.setAttribute(VIEW_BY_ATT, getViewBy());
		elem.setAttribute(VIEW_TYPE_ATT, getViewType());
		elem.setAttribute(TIME_INTERVAL_ATT, getFixedInterval());
		
		return elem;
	}
	

	public String getViewBy() {

		return (viewBy == null) ? VIEW_BY_FOLDERS : viewBy;
	}
	
	public void setViewBy(String viewBy) {
		
		this.viewBy = viewBy;
	}

	public String getViewType() {
		
		return (viewType == null) ? VIEW_TYPE_BAR : viewType;
	}
	
	public void setViewType(String viewType) {
		
		this.viewType = viewType;
	}
	
	public String getViewGroupType() {
		
		return (viewGroupType == null) ? VIEW_GROUP_TYPE_SUMMARY : viewGroupType;
	}
	
	public void setViewGroupType(String viewGroupType) {
		
		this.viewGroupType = viewGroupType;
	}

	public boolean isDashboardAnalysisActive() {
		return dashboardAnalysisActive;
	}
	public void setDashboardAnalysisActive(boolean dashboardAnalysisActive) {
		this.dashboardAnalysisActive = dashboardAnalysisActive;
	}
	
	public boolean isEventsCollapsed() {
		return eventsCollapsed;
	}
	
	public void setEventsCollapsed(boolean eventsCollapsed) {
		this.eventsCollapsed = eventsCollapsed;
	}

	public List getNodesList() {
		
		return nodesList;
	}

	/**
	 * Each node is cloned, so later changes to the caller's nodes do not reach this path. The
	 * current index and the server, application and log nodes keep their earlier values until a
	 * later call updates the index.
	 */
	public void setNodesList(List nodesList) {

		List newNodesList = new ArrayList();
		
		SearchNode node = null;
		
		
		for ( int i = 0; i < nodesList.size(); i++ ) {
			
			node = (SearchNode)nodesList.get(i);
			newNodesList.add(node.clone());
		}
		
		this.nodesList = newNodesList;
	}
	
	/**
	 * Returns null, rather than throwing, for an empty list or an index outside 0..size-1.
	 */
	public SearchNode getCurrentNode() {
		
		if ( nodesList == null || nodesList.size() == 0 
				|| currentNodeIndex < 0 
				|| currentNodeIndex > nodesList.size() - 1 ) {
			
			return null;
		}
		
		return (SearchNode)nodesList.get(currentNodeIndex);
	}
	
	/**
	 * Compares by id only, so any node whose id equals ROOT_NODE_ID counts as the root.
	 */
	public boolean isRootNode() {
		return getCurrentNode().getId().equals(ROOT_NODE_ID);
	}
	
	/**
	 * For the root, the shown name depends on the view-by mode rather than on ROOT_NODE_NAME.
	 */
	public String getCurrentNodeName() {
		
		String currentNodeName = getCurrentNode().getName();
		boolean isRootNode = isRootNode();
		
		if ( isRootNode ) {
			return SearchModelHelper.getCurrentRootNodeName(getViewBy());
		}
		
		return currentNodeName;
	}
	
	/**
	 * Ids of every "MetaData" node in the path, with duplicates merged by the set; nodes with a
	 * null type are skipped.
	 */
	public Set getAppIds() {
			
		Set appIds = new HashSet();
		
		SearchNode node = null;
		
		for ( int i = 0; i < nodesList.size(); i++ ) {
			
			node = (SearchNode)nodesList.get(i);			
			if ( node.getType() != null && node.getType().equals("MetaData") ) {
				appIds.add(node.getId());
			}
		}
		
		return appIds;
	}
	
	/**
	 * Appending makes the new node current and recomputes the derived nodes.
	 */
	public void addNode(SearchNode node) {

		nodesList.add(node);
		updateCurrentNodeIndex();
	}

	/**
	 * Acts like a breadcrumb click: keeps the path up to and including the first node with this id
	 * and drops the rest. Example: path root, A, B, C and id "A" leaves root, A with A current. An
	 * unknown, null or empty id leaves the path unchanged.
	 */
	public void setCurrentNode(String nodeId) {
		
		if ( nodeId == null || nodeId.length() == 0 ) {
			return;
		}
		
		SearchNode node = null;

		int index = -1;
		
		for ( int i = 0; i < nodesList.size(); i++ ) {
			
			node = (SearchNode)nodesList.get(i);			
			if ( node.getId().equals(nodeId) ) {
				index = i;
				break;
			}
		}
		
		if ( index != -1 ) {
						
			List newNodesList = new ArrayList();			
			for ( int i = 0; i <= index; i++ ) {
				newNodesList.add(nodesList.get(i));
			}
			
			nodesList = newNodesList;
			updateCurrentNodeIndex();
		}
	}
	
	/**
	 * The node before the removed one becomes current. Removing the root leaves an empty path, and
	 * getCurrentNode then returns null.
	 */
	public SearchNode removeLastNode() {
		
		if ( nodesList == null || nodesList.size() == 0 ) {
			return null;
		}
		
		SearchNode lastNode = (SearchNode)nodesList.remove(nodesList.size() - 1);
		
		updateCurrentNodeIndex();
		
		return lastNode;
	}
	
	/**
	 * A fresh list is built, so lists handed out earlier by getNodesList are no longer the live
	 * path.
	 */
	public void resetNodesList() {
		
        nodesList = new ArrayList();
        
        SearchNode rootNode = createRootNode();
        
        nodesList.add(rootNode);
        updateCurrentNodeIndex();
	}
	
	protected void updateCurrentNodeIndex() {
		
		currentNodeIndex = nodesList.size() - 1;
		updateCurrentNodes();
	}
	
	/**
	 * Walks the path from root down. A later "Host" or "Log" node replaces an earlier one, so the
	 * deepest of each type wins. Every "MetaData" node is collected in path order. Node types are
	 * compared without a null check, so each node in the path needs a type.
	 */
	protected void updateCurrentNodes() {
		
		resetApplicationNodes();
		
		boolean foundServerNode = false;
		boolean foundLogNode = false;
		
		SearchNode node = null;
		String type = null;
		
		for ( int i = 0; i < nodesList.size(); i++ ) {
			
			node = (SearchNode)nodesList.get(i);
			type = node.getType();
			
			if ( type.equals("Host") ) {
				setServerNode(node);
				foundServerNode = true;
			} else if ( type.equals("MetaData") ) {
				addApplicationNode(node);
			} else if ( type.equals("Log") ) {
				setLogNode(node);
				foundLogNode = true;
			}
		}
		
		// Clears server and log nodes that are no longer in the path, for example after
		// removeLastNode drops the "Host" node.
		if ( ! foundServerNode ) {
			setServerNode(null);
		}
		
		if ( ! foundLogNode ) {
			setLogNode(null);
		}
	}
	
	protected SearchNode createRootNode() {
		
        return new SearchNode(ROOT_NODE_ID, ROOT_NODE_NAME, ROOT_NODE_TYPE);
	}
	
	/**
	 * Searches from the end of the path, so the deepest "Module" node is returned, or null if
	 * there is none.
	 */
	protected SearchNode getCurrentModuleNode() {
		
		SearchNode currentModuleNode = null;
		SearchNode node = null;
		
		for ( int i = nodesList.size() - 1; i >= 0; i-- ) {
			
			node = (SearchNode)nodesList.get(i);			
			if ( node.getType().equals("Module") ) {
				currentModuleNode = node;
				break;
			}
		}
		
		return currentModuleNode;
	}
	
	protected SearchNode getServerNode() {
		return serverNode;
	}
	protected void setServerNode(SearchNode serverNode) {
		this.serverNode = serverNode;
	}

	protected List getApplicationNodes() {
		return applicationNodes;
	}
	
	/**
	 * Application nodes are in path order, so the last one is the deepest.
	 */
	protected SearchNode getCurrentApplicationNode() {
		
		if ( applicationNodes.size() == 0 ) {
			return null;
		}
		
		return (SearchNode)applicationNodes.get(applicationNodes.size() - 1);
	}
	
	protected void setApplicationNodes(List applicationNodes) {
		this.applicationNodes = applicationNodes;
	}
	
	protected void addApplicationNode(SearchNode applicationNode) {
		applicationNodes.add(applicationNode);
	}
	
	protected void resetApplicationNodes() {
		applicationNodes = new ArrayList();
	}
	
	protected SearchNode getLogNode() {
		return logNode;
	}
	protected void setLogNode(SearchNode logNode) {
		this.logNode = logNode;
	}
	protected SearchContextFilter getContextFilter() {
		return contextFilter;
	}
	protected void setContextFilter(SearchContextFilter contextFilter) {
		this.contextFilter = contextFilter;
	}
	public String getSearchTerm() {
		return searchTerm;
	}
	public void setSearchTerm(String searchTerm) {
		this.searchTerm = searchTerm;
	}
	
	public UserContext getUserContext() {
		return userContext;
	}
	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}
	
	/**
	 * Rounding step in milliseconds used when a fixed interval builds its end date.
	 */
	public long getMsToRound() {
		return timeContext.MS_TO_ROUND;
	}

	public SearchTimeContext getTimeContext() {
		
		return timeContext;
	}
	
	/**
	 * Copies the other context's state into this context's own time context instead of replacing
	 * the object. Date filters are rebuilt or cloned, so later changes to the argument do not
	 * affect this search.
	 */
	public void setTimeContext(SearchTimeContext timeContext) {
		
		this.timeContext.updateFromSearchTimeContext(timeContext);
	}
	
	public String[] getFixedIntervals() {
		return DateUtil.FIXED_INTERVALS;
	}
	
	public String[] getFixedIntervalsNames() {
		return DateUtil.FIXED_INTERVALS_NAMES;
	}
	
	public String getFixedIntervalByIndex(int index) {
		
		if ( index < 0 || index >= DateUtil.FIXED_INTERVALS.length ) {
			return null;
		}
		
		return DateUtil.FIXED_INTERVALS[index];
	}
	
	public String getFixedIntervalName() {
		
		return timeContext.getFixedIntervalName();
	}
	
	public String getFixedInterval() {
		
		return timeContext.getFixedInterval();
	}
	
	/**
	 * roundMinTimeToZero is passed on to the inner context, which uses it when it rebuilds the
	 * filter.
	 */
	public void setFixedInterval(String fixedInterval, boolean roundMinTimeToZero) {
		
		timeContext.setFixedInterval(fixedInterval, roundMinTimeToZero);
	}
	
	public boolean allowZoomInCalendar() {
		
		return timeContext.allowZoomInCalendar();
	}
	
	public void zoomInCalendar() {
		
		timeContext.zoomInCalendar();
	}
	
	public boolean allowZoomOutCalendar() {
		
		return timeContext.allowZoomOutCalendar();
	}
	
	public void zoomOutCalendar() {
		
		timeContext.zoomOutCalendar();
	}

	public DateFilter getTimeFilter() {

		return timeContext.getTimeFilter();
	}
	
	public void setTimeFilter(DateFilter timeFilter) {
		
		timeContext.setTimeFilter(timeFilter);
	}
	
	public void updateTimeFilter(String dateFormat, String minDateStr, String maxDateStr) {
		
		updateTimeFilter(dateFormat, minDateStr, maxDateStr, false);
	}
	
	public void updateTimeFilter(String dateFormat, String minDateStr, String maxDateStr, boolean evenIfNull) {
		
		timeContext.updateTimeFilter(dateFormat, minDateStr, maxDateStr, evenIfNull);
	}
	
	/**
	 * The dates are applied first, and then the interval is marked "custom". The "custom" name
	 * skips the rebuild from a fixed interval, so the dates just set are kept.
	 */
	public void updateDefaultCustomTimeFilter(Date minDate, Date maxDate) {
		
		updateDefaultCustomTimeFilter(minDate, maxDate, false);
	}
	
	public void updateDefaultCustomTimeFilter(Date minDate, Date maxDate, boolean evenIfNull) {
		
		timeContext.updateTimeFilter(minDate, maxDate, evenIfNull);
		timeContext.setFixedInterval("custom", true);
	}
	
	/**
	 * The current filter is pushed before zooming so zoomOutGraph can restore it. With no filter,
	 * null is pushed and evenIfNull forces a new filter to be created for the zoomed range.
	 */
	public void zoomInGraph(String startTimeStr, String endTimeStr) {
		
		DateFilter df = null;
		boolean evenIfNull = false;
		
		if ( getTimeFilter() == null ) {
			evenIfNull = true;
		} else {
			df = (DateFilter)getTimeFilter().clone();
		}
		
		timeContext.addZoomInDateFilter(df);
		
		timeContext.zoomInGraph(startTimeStr, endTimeStr, evenIfNull);
	}
	
	/**
	 * Pops one zoom level. A popped null, which was pushed when there was no filter, takes the
	 * same branch as an empty stack.
	 */
	public void zoomOutGraph() {

		DateFilter df = timeContext.removeLastZoomInDateFilter();
		
		if ( df != null ) {
			setTimeFilter(df);
		} else {
			// When not found zoom in date filter, set interval to be all data
			setFixedInterval("allData", true);
		}
	}
	
	public void previousGraphTime() {
		
		timeContext.previousGraphTime();
	}

	public void nextGraphTime() {
		
		timeContext.nextGraphTime();
	}
	
	public long getStartTime() {
		
		return timeContext.getStartTime();
	}
	
	public void setStartTime(long startTime) {
		
		timeContext.setStartTime(startTime);
	}

	public long getEndTime() {
		
		return timeContext.getEndTime();
	}
	
	public void setEndTime(long endTime) {
		
		timeContext.setEndTime(endTime);
	}
	
	public long getSteps() {
		
		return timeContext.getSteps();
	}
	
	public void setSteps(long steps) {
		
		timeContext.setSteps(steps);
	}
	
	public List getZoomInDateFilters() {
		
		return timeContext.getZoomInDateFilters();
	}
	
	public DateFilter getLastZoomInDateFilter() {
		
		return timeContext.getLastZoomInDateFilter();
	}
	
	public void clearZoomInDateFilters() {
		
		timeContext.clearZoomInDateFilters();
	}



	/**
	 * Inner (non-static) class, so it shares the outer class's logger. Its start, end and steps
	 * fields mirror the current timeFilter and are recomputed by updateByTimeFilter each time the
	 * filter changes through these methods.
	 */
	public class SearchTimeContext {
		
		/**
		 * Read from the property zalmerio.eye.search.msToRound, with a default of 300000 ms (5
		 * minutes).
		 */
		public final long MS_TO_ROUND = Configuration.getInstance().getPropertiesManager().
			getPropertyAsLong("zalmerio.eye.search.msToRound", 300000L);
		
		protected String fixedInterval;
		/**
		 * Runs while fixedInterval is still null, so this initial value is always 11, and the
		 * constructor then applies the interval at that index.
		 */
		protected int fixedIntervalIndex = getFixedIntervalIndex();
		protected DateFilter timeFilter;
		protected long startTime = 0;
		protected long endTime = 0;
		protected long steps = 0;
		/**
		 * Stack of filters saved before each graph zoom-in; null entries mark "there was no
		 * filter".
		 */
		protected List zoomInDateFilters = new LinkedList();


		public SearchTimeContext() {

			setFixedInterval(DateUtil.FIXED_INTERVALS[fixedIntervalIndex], false);
		}
		
		public SearchTimeContext(SearchTimeContext other) {
			
			updateFromSearchTimeContext(other);
		}
		
		/**
		 * Takes the other context's fixed interval name without rebuilding the filter
		 * (updateTimeFilter false), so the copied dates stay as they are. The local
		 * zoomInDateFilters shadows the field; null entries are copied as null and the others are
		 * cloned.
		 */
		protected void updateFromSearchTimeContext(SearchTimeContext other) {

			DateFilter dateFilter = null;
			
			DateFilter otherFilter = other.getTimeFilter();
			if ( otherFilter != null ) {				
				dateFilter = new DateFilter();
				dateFilter.setMinDate(otherFilter.getMinDate());
				dateFilter.setMaxDate(otherFilter.getMaxDate());
				dateFilter.setRoundMilliseconds(otherFilter.getRoundMilliseconds());
				// The copy is set not to floor its max date, whatever the source filter's setting
				// was.
				dateFilter.setFloorMaxDate(false);
				dateFilter.updateMinTime();
			}
			
			setTimeFilter(dateFilter);
			setStartTime(other.getStartTime());
			setEndTime(other.getEndTime());
			setSteps(other.getSteps());
			setFixedInterval(other.getFixedInterval(), false, false);
			
			List zoomInDateFilters = other.getZoomInDateFilters();
			if ( zoomInDateFilters != null ) {
				List tmp = new ArrayList();
				for ( int i = 0; i < zoomInDateFilters.size(); i++ ) {
					dateFilter = (DateFilter)zoomInDateFilters.get(i);
					if ( dateFilter == null ) {					
						tmp.add(dateFilter);					
					} else {
						tmp.add(dateFilter.clone());
					}
				}
				zoomInDateFilters = tmp;
			}

			setZoomInDateFilters(zoomInDateFilters);
		}
		
		/**
		 * Looks up the index from the current fixedInterval before overwriting it. A name found in
		 * the table is kept, and any other name becomes the entry at index 11. The filter is
		 * cleared but not rebuilt, and the zoom stack is replaced with an empty list.
		 */
		protected void reset() {

			fixedIntervalIndex = getFixedIntervalIndex();
			fixedInterval = DateUtil.FIXED_INTERVALS[fixedIntervalIndex];
			timeFilter = null;
			startTime = 0;
			endTime = 0;
			steps = 0;
			zoomInDateFilters = new LinkedList();
		}

		/**
		 * Linear search of DateUtil.FIXED_INTERVALS. Both a null name and an unknown name give 11.
		 */
		protected int getFixedIntervalIndex() {

			if ( fixedInterval != null ) {
				for ( int i = 0; i < DateUtil.FIXED_INTERVALS.length; i++ ) {
					if ( fixedInterval.equals(DateUtil.FIXED_INTERVALS[i]) ) {
						return i;
					}
				}

				return 11;
			} else {
				return 11;
			}
		}

		protected String getFixedIntervalName() {
			return DateUtil.FIXED_INTERVALS_NAMES[fixedIntervalIndex];
		}

		protected String getFixedInterval() {
			return fixedInterval;
		}

		protected void setFixedInterval(String fixedInterval, boolean roundMinTimeToZero) {

			setFixedInterval(fixedInterval, roundMinTimeToZero, true);
		}
		
		/**
		 * An unknown name is still stored, but fixedIntervalIndex keeps its previous value, so the
		 * name and the index can disagree. "custom" never rebuilds the filter; any other name
		 * rebuilds it when updateTimeFilter is true.
		 */
		protected void setFixedInterval(String fixedInterval, boolean roundMinTimeToZero, boolean updateTimeFilter) {

			this.fixedInterval = fixedInterval;
			
			for ( int i = 0; i < DateUtil.FIXED_INTERVALS.length; i++ ) {
				if ( fixedInterval.equals(DateUtil.FIXED_INTERVALS[i]) ) {
					fixedIntervalIndex = i;
					break;
				}
			}
			
			if ( updateTimeFilter && ! fixedInterval.equals("custom") ) {
				updateTimeFilterByFixedInterval(roundMinTimeToZero);
			}
		}
		
		/**
		 * Index 0 clears the filter. Any other index takes the current time, rounded with
		 * MS_TO_ROUND, as the max date. It then moves the calendar by the field and amount tables
		 * for this index to get the min date. evenIfNull is true, so a filter is created if none
		 * exists.
		 */
		private void updateTimeFilterByFixedInterval(boolean roundMinTimeToZero) {
			
			if ( fixedIntervalIndex == 0 ) {
				
				setTimeFilter(null);
				
			} else {
				
				Calendar calendar = Calendar.getInstance();
				
				Date newMaxDate = calendar.getTime();
				DateUtil.roundDate(newMaxDate, MS_TO_ROUND, false);
				
				calendar.add(DateUtil.FIXED_INTERVALS_CALENDAR_FIELDS[fixedIntervalIndex], 
						DateUtil.FIXED_INTERVALS_AMOUNTS[fixedIntervalIndex]);
				
				Date newMinDate = calendar.getTime();
				
				// Round to MsToRound if not reset min date to 0:00:00
				if ( ! roundMinTimeToZero && fixedIntervalIndex < 1 ) {
					
					DateUtil.roundDate(newMinDate, MS_TO_ROUND);
				} else {
					
					long steps = DateUtil.getSteps(newMinDate.getTime(), newMaxDate.getTime());
					// Recomputes the min date from the number of steps in the window, using
					// DateUtil.getZeroDate.
					newMinDate = DateUtil.getZeroDate(newMinDate, steps);
				}
				
				updateTimeFilter(newMinDate, newMaxDate, true);
			}
		}
		
		protected boolean allowZoomInCalendar() {
			
			// Allow if steps is more than 5 minutes
			if ( steps > 300000 ) {
				return true;
			}
			
			return false;
		}
		
		/**
		 * Trims a quarter of the window from each end, which halves it. Example: start 0, end
		 * 400000 gives delta 100000 and a new window 100000..300000. The result is marked
		 * "custom".
		 */
		protected void zoomInCalendar() {

 			long startTime = getStartTime();
 			long endTime = getEndTime();
 			
 			long delta = (endTime - startTime) / 4;
 			
 			long startTimeDelta = delta;
 			long endTimeDelta = delta * -1;
 			
 			updateTimeFilter(startTime, startTimeDelta, endTime, endTimeDelta);
		}
		
		protected boolean allowZoomOutCalendar() {
			
			return true;
		}
		
		/**
		 * Adds half the window to each end, which doubles it. Example: 0..400000 gives delta
		 * 200000 and a new window -200000..600000.
		 */
		protected void zoomOutCalendar() {
			
 			long startTime = getStartTime();
 			long endTime = getEndTime();
 			
 			long delta = (endTime - startTime) / 2;
 			
 			long startTimeDelta = delta * -1;
 			long endTimeDelta = delta;

 			updateTimeFilter(startTime, startTimeDelta, endTime, endTimeDelta);
		}
		
		protected DateFilter getTimeFilter() {
			return timeFilter;
		}

		/**
		 * A null filter leaves startTime, endTime and steps at their old values; only a non-null
		 * filter refreshes them.
		 */
		protected void setTimeFilter(DateFilter timeFilter) {
			
			this.timeFilter = timeFilter;
			
			if ( timeFilter != null ) {				
				updateByTimeFilter();
			}
		}

		protected void updateTimeFilter(String dateFormat, String minDateStr, String maxDateStr) {
			
			updateTimeFilter(dateFormat, minDateStr, maxDateStr, false);
		}
		
		/**
		 * Both strings are parsed with the same pattern. Any failure (bad pattern, unparsable text
		 * or null input) is logged and leaves the filter and interval unchanged, since the
		 * "custom" marking happens only after a successful update.
		 */
		protected void updateTimeFilter(String dateFormat, String minDateStr, String maxDateStr, boolean evenIfNull) {
			
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
				
				Date newMinDate = sdf.parse(minDateStr);
				Date newMaxDate = sdf.parse(maxDateStr);
				
	 			long startTime = newMinDate.getTime();
	 			long endTime = newMaxDate.getTime();
	 			
	 			long startTimeDelta = 0;
	 			long endTimeDelta = 0;
	 			
	 			updateTimeFilter(startTime, startTimeDelta, endTime, endTimeDelta, evenIfNull);
				
			} catch (Exception e) {
				
				log.error("Failed to update dashboard time filter, dateFormat=" + dateFormat 
						+ ", minDateStr=" + minDateStr 
						+ ", maxDateStr=" + maxDateStr, e);
			}
		}
		
		protected void zoomInGraph(String startTimeStr, String endTimeStr) {
			
			zoomInGraph(startTimeStr, endTimeStr, false);
		}
		
		/**
		 * The strings are epoch milliseconds. A NumberFormatException is logged and nothing
		 * changes.
		 */
		protected void zoomInGraph(String startTimeStr, String endTimeStr, boolean evenIfNull) {
			
			try {
				long startTime = Long.parseLong(startTimeStr);
				long endTime = Long.parseLong(endTimeStr);
				
	 			long startTimeDelta = 0;
	 			long endTimeDelta = 0;
	 			
	 			updateTimeFilter(startTime, startTimeDelta, endTime, endTimeDelta, evenIfNull);
				
			} catch (Exception e) {
				
				log.error("Failed to zoom in dashboard graph, startTimeStr=" + startTimeStr 
						+ ", endTimeStr=" + endTimeStr, e);
			}
		}

		/**
		 * Moves the whole window back by the DateUtil.getSteps value for the current start and
		 * end, keeping its width. nextGraphTime moves it forward by the same amount.
		 */
		public void previousGraphTime() {
			
 			long startTime = getStartTime();
 			long endTime = getEndTime();
 			
 			long steps = DateUtil.getSteps(startTime, endTime);
 			
 			long startTimeDelta = steps * -1;
 			long endTimeDelta = steps * -1;

 			updateTimeFilter(startTime, startTimeDelta, endTime, endTimeDelta);
		}
		
		public void nextGraphTime() {

 			long startTime = getStartTime();
 			long endTime = getEndTime();
 			
 			long steps = DateUtil.getSteps(startTime, endTime);
 			
 			long startTimeDelta = steps;
 			long endTimeDelta = steps;

 			updateTimeFilter(startTime, startTimeDelta, endTime, endTimeDelta);
		}
		
		private void updateTimeFilter(long startTime, long startTimeDelta, long endTime, long endTimeDelta) {
			
			updateTimeFilter(startTime, startTimeDelta, endTime, endTimeDelta, false);
		}
		
		/**
		 * The interval is set to "custom" even when the filter is null and evenIfNull is false, in
		 * which case the dates are dropped. setFixedInterval with "custom" does not rebuild the
		 * filter, so the new dates survive.
		 */
		private void updateTimeFilter(long startTime, long startTimeDelta, long endTime, long endTimeDelta, boolean evenIfNull) {
			
			try {
				
				Date newMinDate = new Date(startTime + startTimeDelta);
				Date newMaxDate = new Date(endTime + endTimeDelta);
				
				updateTimeFilter(newMinDate, newMaxDate, evenIfNull);
				
				setFixedInterval("custom", false);
				
			} catch (Exception e) {
				
				log.error("Failed to update time filter", e);
			}
		}
		
		private void updateTimeFilter(Date newMinDate, Date newMaxDate) {
			
			updateTimeFilter(newMinDate, newMaxDate, false);
		}
		
		/**
		 * With no filter and evenIfNull false this does nothing. Otherwise the dates are written,
		 * updateMinTime is called on the filter, and the cached start, end and steps are
		 * refreshed.
		 */
		private void updateTimeFilter(Date newMinDate, Date newMaxDate, boolean evenIfNull) {
			
			if ( timeFilter == null && evenIfNull ) {
				timeFilter = new DateFilter();
			}
			
			if ( timeFilter != null ) {				
				
				timeFilter.setMinDate(newMinDate);
				timeFilter.setMaxDate(newMaxDate);
				timeFilter.updateMinTime();
				
				updateByTimeFilter();
			}
		}
		
		/**
		 * A missing min or max date is cached as 0, and steps are then computed from those
		 * numbers.
		 */
		private void updateByTimeFilter() {
			
			long startTime = (timeFilter.getMinDate() == null) 
				? 0 : timeFilter.getMinDate().getTime(); 
			setStartTime(startTime);
			
			long endTime = (timeFilter.getMaxDate() == null) 
				? 0 : timeFilter.getMaxDate().getTime();
			setEndTime(endTime);
			
 			long steps = DateUtil.getSteps(startTime, endTime);
 			setSteps(steps);
		}
		
		protected long getStartTime() {
			return startTime;
		}
		protected void setStartTime(long startTime) {
			this.startTime = startTime;
		}
		protected long getEndTime() {
			return endTime;
		}
		protected void setEndTime(long endTime) {
			this.endTime = endTime;
		}
		protected long getSteps() {
			return steps;
		}
		protected void setSteps(long steps) {
			this.steps = steps;
		}
		protected List getZoomInDateFilters() {
			return zoomInDateFilters;
		}
		
		protected void setZoomInDateFilters(List zoomInDateFilters) {
			this.zoomInDateFilters = zoomInDateFilters;
		}
		
		/**
		 * LinkedList by default, so adding and removing at the end keeps stack order: the last
		 * pushed is the first popped.
		 */
		protected void addZoomInDateFilter(DateFilter df) {
			zoomInDateFilters.add(df);
		}
		
		/**
		 * Returns null both for an empty stack and for a stored null entry.
		 */
		protected DateFilter removeLastZoomInDateFilter() {
			
			if ( zoomInDateFilters.size() > 0 ) {
				return (DateFilter)zoomInDateFilters.remove(zoomInDateFilters.size() - 1);
			}
			return null;
		}
		protected DateFilter getLastZoomInDateFilter() {
			
			if ( zoomInDateFilters.size() > 0 ) {
				return (DateFilter)zoomInDateFilters.get(zoomInDateFilters.size() - 1);
			}
			return null;
		}
		protected void clearZoomInDateFilters() {
			zoomInDateFilters.clear();
		}
		
		/**
		 * Shows the cached start and end as Date strings; a window never set prints the epoch for
		 * both.
		 */
		public String toString() {
			
			StringBuffer buffer = new StringBuffer();
			
			buffer.append(new Date(startTime));
			buffer.append(" - ");
			buffer.append(new Date(endTime));
			
			return buffer.toString();
		}
	}
}
