/*
 * Holds the display and navigation state of a health view. It records which grouping, view type
 * and hierarchy mode to show, the drill-down path of nodes, a context filter, and a time range
 * kept by the inner HealthViewTimeContext. setConfiguration and getConfiguration move the six
 * persisted settings to and from an XML element, and the getters substitute defaults for unset
 * values. The node path is a list that starts at a root node; the path-changing methods make its
 * last node current and rescan the path to derive the server, log and application nodes. All time
 * changes go through HealthViewTimeContext, which keeps a DateFilter, the start, end and steps
 * derived from it, a named fixed interval, and a stack of earlier filters used for graph zoom-out.
 */
package zalmerio.eye.reports.health.ui;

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

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.reports.util.ReportHelper;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.XMLUtil;

/**
 * Persisted through setConfiguration and getConfiguration. The search term, the online flag and
 * addMetricsProblems stay outside the XML.
 */
public class HealthViewContext  implements XmlCofingFile {

	protected static final Logger log = Logger.getLogger(HealthViewContext.class); 
	
	//view context as xml constants
	public static final String HEALTH_VIEW_CONTEXT_TAG = "HealthViewContext";

	public static final String VIEW_BY_ATT = "viewBy"; 
	public static final String VIEW_TYPE_ATT = "viewType"; 
	public static final String VIEW_GROUP_TYPE_ATT = "viewGroupType"; 
	public static final String SHOW_METRICS_ATT = "showMetrics"; 
	public static final String VIEW_HIERARCHY_TYPE_ATT = "viewHierarchyType"; 
	public static final String TIME_INTERVAL_ATT = "timeInterval"; 
	
	
	//view by types
	public static final String VIEW_BY_FOLDERS = "folders";
	public static final String VIEW_BY_APPLICATIONS = "applications";
	public static final String VIEW_BY_SERVERS = "servers";
	
	//view type
	public static final String VIEW_TYPE_TOTAL = "total";
	public static final String VIEW_TYPE_RISK = "risk";
	
	//view group type
	public static final String VIEW_GROUP_TYPE_SUMMARY = "summary";
	public static final String VIEW_GROUP_TYPE_SPLIT = "split";
	
	//view hierarchy
	public static final String VIEW_HIERARCHY_TYPE_HIERARCHIC = "hierarchic";
	public static final String VIEW_HIERARCHY_TYPE_FLAT = "flat";
	
	//sort
	public static final String SORT_BY_TOTAL_Events = "totalEvents";
	public static final String SORT_BY_TOTAL_PROBLEMS = "totalProblems";
	public static final String SORT_BY_MAX_WEIGHT = "maxWeight";
	
	//root node
	public static final String ROOT_NODE_ID = "rootNode";
	public static final String ROOT_NODE_NAME = "Root Node";
	public static final String ROOT_NODE_TYPE = "ROOT";
	
	//root host
	public static final String ROOT_HOST_ID = "rootHost";
	public static final String ROOT_HOST_NAME = "Root Host";
	public static final String ROOT_HOST_TYPE = "ROOT";
	
	//context state
	protected String viewBy; //default folders
	protected String viewType; //default total
	protected String viewGroupType; //default summary
	protected boolean showMetrics = true; //default true
	protected String viewHierarchyType; //default hierarchic
	protected String sortBy; //default maxWeight
	protected HealthViewTimeContext timeContext = new HealthViewTimeContext();
	/**
	 * Drill-down path that starts at the root node. addNode, setCurrentNode, removeLastNode and
	 * resetNodesList each make its last element the current node.
	 */
	protected List nodesList;
	protected int currentNodeIndex = 0; //derived from nodesList
	/**
	 * The server, application and log nodes are rebuilt by updateCurrentNodes from the node types
	 * on the path, so setting them directly is overwritten by the next path change.
	 */
	protected HealthViewNode serverNode; //derived from nodesList
	protected List applicationNodes = new ArrayList();  //derived from nodesList
	protected HealthViewNode logNode; //derived from nodesList
	protected HealthViewContextFilter contextFilter = new HealthViewContextFilter();
	
	//not configuration - search term
	protected String searchTerm;
	
	//not configuration - online/offline
	protected boolean online = false;
	
	//not configuration - to add problems also for metrics
	protected boolean addMetricsProblems = false;
	
	
	/**
	 * Calling reset here clears the time filter that the timeContext initializer just built. A new
	 * context therefore has no time filter until a non-custom fixed interval is set, for example
	 * by setConfiguration.
	 */
	public HealthViewContext() {
		reset();
	}

	
	/**
	 * Restores the defaults and leaves the path holding only the root node. online and
	 * addMetricsProblems keep their values.
	 */
	public void reset() {
		viewBy = null;
		viewType = null;
		viewGroupType = null;
		showMetrics = true;
		viewHierarchyType = null;
		sortBy = null;
		timeContext.reset();
		resetNodesList();
		contextFilter.reset();
		searchTerm = null;
	}
	
	
	/**
	 * A null element applies the defaults explicitly. Otherwise missing attributes become null and
	 * fall back through the getters, and the interval defaults to last7Days. Unless the interval
	 * is custom, the time filter is then recomputed from the current clock, with the minimum
	 * turned into a zero date.
	 */
	public void setConfiguration(Element elem) {
		if (elem == null) {
			setViewBy(VIEW_BY_FOLDERS);
			setViewType(VIEW_TYPE_TOTAL);
			setViewGroupType(VIEW_GROUP_TYPE_SUMMARY);
			setShowMetrics(true);
			setViewHierarchyType(VIEW_HIERARCHY_TYPE_HIERARCHIC);
			setFixedInterval("last7Days", true);
		}
		else {
			setViewBy(XMLUtil.getAttribute(elem, VIEW_BY_ATT, null));
			setViewType(XMLUtil.getAttribute(elem, VIEW_TYPE_ATT, null));
			setViewGroupType(XMLUtil.getAttribute(elem, VIEW_GROUP_TYPE_ATT, null));
			setShowMetrics(XMLUtil.getAttribute(elem, SHOW_METRICS_ATT, true));
			setViewHierarchyType(XMLUtil.getAttribute(elem, VIEW_HIERARCHY_TYPE_ATT, null));
			setFixedInterval(XMLUtil.getAttribute(elem, TIME_INTERVAL_ATT, "last7Days"), true);
		}
	}
	
	
	/**
	 * Writes the getter values, so unset fields are saved as their defaults. The interval is
	 * stored by its key, not its display name.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(HEALTH_VIEW_CONTEXT_TAG);
		elem.setAttribute(VIEW_BY_ATT, getViewBy());
		elem.setAttribute(VIEW_TYPE_ATT, getViewType());
		elem.setAttribute(VIEW_GROUP_TYPE_ATT, getViewGroupType());
		elem.setAttribute(SHOW_METRICS_ATT, String.valueOf(isShowMetrics()));
		elem.setAttribute(VIEW_HIERARCHY_TYPE_ATT, getViewHierarchyType());
		elem.setAttribute(TIME_INTERVAL_ATT, getFixedInterval());
		return elem;
	}
	
	
	public String getViewBy() {
		return (viewBy == null)?VIEW_BY_FOLDERS:viewBy;
	}
	
	
	public void setViewBy(String viewBy) {
		this.viewBy = viewBy;
	}
	
	
	public String getViewType() {
		return (viewType == null)?VIEW_TYPE_TOTAL:viewType;
	}
	
	
	public void setViewType(String viewType) {
		this.viewType = viewType;
	}
	
	
	public String getViewGroupType() {
		return (viewGroupType == null)?VIEW_GROUP_TYPE_SUMMARY:viewGroupType;
	}
	
	
	public void setViewGroupType(String viewGroupType) {
		this.viewGroupType = viewGroupType;
	}
	
	
	public boolean isShowMetrics() {
		return showMetrics;
	}
	
	
	public void setShowMetrics(boolean showMetrics) {
		this.showMetrics = showMetrics;
	}
	
	
	public String getViewHierarchyType() {
		return (viewHierarchyType == null)?VIEW_HIERARCHY_TYPE_HIERARCHIC:viewHierarchyType;
	}
	
	
	public void setViewHierarchyType(String viewHierarchyType) {
		this.viewHierarchyType = viewHierarchyType;
	}
	
	/**
	 * Combines view type and group type into a label. Any value other than the two known ones for
	 * each field gives an empty string.
	 */
	public String getCurentViewString(){
		String currentViewString = "";
		if (getViewType().equals(VIEW_TYPE_TOTAL)){
			if (getViewGroupType().equals(VIEW_GROUP_TYPE_SUMMARY))
				currentViewString = "Total Summary";
			else if (getViewGroupType().equals(VIEW_GROUP_TYPE_SPLIT))
				currentViewString = "Total Split";			
		}else if (getViewType().equals(VIEW_TYPE_RISK)){
			if (getViewGroupType().equals(VIEW_GROUP_TYPE_SUMMARY))
				currentViewString = "Risk Summary";
			else if (getViewGroupType().equals(VIEW_GROUP_TYPE_SPLIT))
				currentViewString = "Risk Split";			
		}
		return currentViewString;
	}
	
	public String getSortBy() {
		return (sortBy == null)?SORT_BY_MAX_WEIGHT:sortBy;
	}
	
	
	public void setSortBy(String sortBy) {
		this.sortBy = sortBy;
	}
	

	
	public List getNodesList() {
		return nodesList;
	}

	
	/**
	 * Stores the clone() of each given node in a new list. Unlike addNode, it does not recompute
	 * currentNodeIndex or the server, log and application nodes.
	 */
	public void setNodesList(List nodesList) {
		List newNodesList = new ArrayList();
		HealthViewNode node = null;
		for (int i = 0; i < nodesList.size(); i++) {
			node = (HealthViewNode)nodesList.get(i);
			newNodesList.add(node.clone());
		}
		this.nodesList = newNodesList;
	}
	
	
	/**
	 * Returns null for an empty path or for an index outside it, for instance after removeLastNode
	 * has removed the root.
	 */
	public HealthViewNode getCurrentNode() {
		if ((nodesList == null) || (nodesList.size() == 0) ||
			(currentNodeIndex < 0) || (currentNodeIndex > (nodesList.size() - 1))) {
			return null;
		}
		else {
			return (HealthViewNode)nodesList.get(currentNodeIndex);
		}
	}
	
	public boolean isRootNode(){
		return getCurrentNode().getId().equals(ROOT_NODE_ID);
	}
	
	/**
	 * The root node's own name is replaced by a label that HealthViewModelHelper chooses from the
	 * current viewBy.
	 */
	public String getCurrentNodeName(){
		String currentNodeName = getCurrentNode().getName(); 
		//if the current node is the root node, 
		//then use the root name matching the viewBy type
		boolean isRootNode = isRootNode();
		if (isRootNode)
			return HealthViewModelHelper.getCurrentRootNodeName(getViewBy());
		else 
			return currentNodeName;
	}
	
	/**
	 * Collects the ids of every MetaData node on the path. Nodes with a null type are skipped.
	 */
	public Set getAppIds(){
		//return a set of the app id in current node list
		Set appIds = new HashSet();
		HealthViewNode node = null;
		for (int i = 0; i < nodesList.size(); i++) {
			node = (HealthViewNode)nodesList.get(i);
			if (node.getType() != null && node.getType().equals("MetaData"))
				appIds.add(node.getId());
		}
		return appIds;
	}
	
	
	/**
	 * The appended node becomes current, and the derived nodes are rescanned.
	 */
	public void addNode(HealthViewNode node) {
		nodesList.add(node);
		updateCurrentNodeIndex();
	}
	
	
	/**
	 * Drills back up to an earlier node by cutting the path just after the first node with that
	 * id. For a path root, A, B, C, setCurrentNode("A") leaves root, A with index 1 and drops B
	 * and C from the derived nodes. A null, empty or unknown id changes nothing.
	 */
	public void setCurrentNode(String nodeId) {
		if ((nodeId == null) || (nodeId.length() == 0)) return;
		
		//find node index
		HealthViewNode node = null;
		int index = -1;
		for (int i = 0; i < nodesList.size(); i++) {
			node = (HealthViewNode)nodesList.get(i);
			if (node.getId().equals(nodeId)) {
				index = i;
				break;
			}
		}
		
		if (index != -1) {
			//node found => copy nodes to index and reset application nodes
			List newNodesList = new ArrayList();
			for (int i = 0; i <= index; i++) {
				newNodesList.add(nodesList.get(i));
			}
			nodesList = newNodesList;
			updateCurrentNodeIndex();
		}
	}
	
	
	/**
	 * Removing the only element, the root, leaves an empty path with currentNodeIndex at -1.
	 */
	public HealthViewNode removeLastNode() {
		if ((nodesList == null) || (nodesList.size() == 0)) {
			return null;
		}
		
		HealthViewNode lastNode = (HealthViewNode)nodesList.remove(nodesList.size() - 1);
		updateCurrentNodeIndex();
		return lastNode;
	}
	
	
	public void resetNodesList() {
		nodesList = new ArrayList();
		HealthViewNode rootNode = createRootNode();
		nodesList.add(rootNode);
		updateCurrentNodeIndex();
	}
	
	
	/**
	 * Keeps the rule that the last node is the current one, then refreshes the derived nodes.
	 */
	protected void updateCurrentNodeIndex() {
		currentNodeIndex = nodesList.size() - 1;
		updateCurrentNodes();
	}
	
	
	/**
	 * Rebuilds the derived nodes from scratch by node type. When several Host or Log nodes are on
	 * the path, the deepest one wins, while every MetaData node is collected in path order. Other
	 * types are ignored here.
	 */
	protected void updateCurrentNodes() {
		resetApplicationNodes();
		
		boolean foundServerNode = false;
		boolean foundLogNode = false;
		HealthViewNode node = null;
		String type = null;
		for (int i = 0; i < nodesList.size(); i++) {
			node = (HealthViewNode)nodesList.get(i);
			
			type = node.getType();
			if (type.equals("Host")) {
				setServerNode(node);
				foundServerNode = true;
			}
			else if (type.equals("MetaData")) {
				addApplicationNode(node);
			}
			else if (type.equals("Log")) {
				setLogNode(node);
				foundLogNode = true;
			}
		}
		
		//update nodes to null if not found in nodes list
		if (!foundServerNode) setServerNode(null);
		if (!foundLogNode) setLogNode(null);
	}

	
	protected HealthViewNode createRootNode() {
		return new HealthViewNode(ROOT_NODE_ID, ROOT_NODE_NAME, ROOT_NODE_TYPE);
	}
	
	
	/**
	 * Searches from the deepest node back toward the root and returns the nearest Module node, or
	 * null if there is none.
	 */
	protected HealthViewNode getCurrentModuleNode() {
		HealthViewNode currentModuleNode = null;
		HealthViewNode node = null;
		for (int i = nodesList.size() - 1; i >= 0; i--) {
			node = (HealthViewNode)nodesList.get(i);
			if (node.getType().equals("Module")) {
				currentModuleNode = node;
				break;
			}
		}
		
		return currentModuleNode;
	}
	
	
	protected HealthViewNode getServerNode() {
		return serverNode;
	}

	
	protected void setServerNode(HealthViewNode serverNode) {
		this.serverNode = serverNode;
	}

	
	protected List getApplicationNodes() {
		return applicationNodes;
	}
	
	/**
	 * Returns the deepest application node on the path, or null when there is none.
	 */
	protected HealthViewNode getCurrentApplicationNode(){
		if (applicationNodes.size()==0)
			return null;
		return (HealthViewNode)applicationNodes.get(applicationNodes.size()-1);
	}
	
	protected void setApplicationNodes(List applicationNodes) {
		this.applicationNodes = applicationNodes;
	}

	
	protected void addApplicationNode(HealthViewNode applicationNode) {
		applicationNodes.add(applicationNode);
	}
	
	
	protected void resetApplicationNodes() {
		applicationNodes = new ArrayList();
	}
	

	protected HealthViewNode getLogNode() {
		return logNode;
	}

	
	protected void setLogNode(HealthViewNode logNode) {
		this.logNode = logNode;
	}
	
	
	protected HealthViewContextFilter getContextFilter() {
		return contextFilter;
	}

	
	protected void setContextFilter(HealthViewContextFilter contextFilter) {
		this.contextFilter = contextFilter;
	}
	
	public String getSearchTerm() {
		return searchTerm;
	}
	
	public void setSearchTerm(String searchTerm) {
		this.searchTerm = searchTerm;
	}
	
	public boolean isOnline() {
		return online;
	}
	
	public void setOnline(boolean online) {
		this.online = online;
	}

	public boolean isAddMetricsProblems() {
		return addMetricsProblems;
	}
	
	
	public void setAddMetricsProblems(boolean addMetricsProblems) {
		this.addMetricsProblems = addMetricsProblems;
	}
	

	public long getMsToRound() {
		return HealthViewTimeContext.MS_TO_ROUND;
	}

	
	public HealthViewTimeContext getTimeContext() {
		return timeContext;
	}

	
	/**
	 * Copies the other context into the existing timeContext instead of replacing the reference,
	 * so holders of getTimeContext keep seeing the updates.
	 */
	public void setTimeContext(HealthViewTimeContext timeContext) {
		this.timeContext.updateFromHealthViewTimeContext(timeContext);
	}
	
	
	public String[] getFixedIntervals() {
		return DateUtil.FIXED_INTERVALS;
	}
	
	
	public String[] getFixedIntervalsNames() {
		return DateUtil.FIXED_INTERVALS_NAMES;
	}
	
	/**
	 * Returns null instead of throwing for an index outside FIXED_INTERVALS.
	 */
	public String getFixedIntervalByIndex(int index) {
		if ((index < 0) || (index >= DateUtil.FIXED_INTERVALS.length)){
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
		timeContext.updateTimeFilter(dateFormat, minDateStr, maxDateStr);
	}
	
	
	public void updateDefaultCustomTimeFilter(Date minDate, Date maxDate) {
		updateDefaultCustomTimeFilter(minDate, maxDate, false);
	}

	
	/**
	 * With evenIfNull false and no filter yet, the dates are dropped, but the interval still
	 * becomes custom. Setting custom never recomputes the filter.
	 */
	public void updateDefaultCustomTimeFilter(Date minDate, Date maxDate, boolean evenIfNull) {
		timeContext.updateTimeFilter(minDate, maxDate, evenIfNull);
		timeContext.setFixedInterval("custom", true);
	}
	
	
	/**
	 * Pushes a clone of the current filter before changing it, so zoomOutGraph can pop it back. A
	 * clone is needed because updateTimeFilter then modifies the live filter in place.
	 */
	public void zoomInGraph(String startTimeStr, String endTimeStr) {
		DateFilter df = (DateFilter)getTimeFilter().clone();
		timeContext.addZoomInDateFilter(df);
		
		timeContext.zoomInGraph(startTimeStr, endTimeStr);
	}

	
	/**
	 * Restores the most recently pushed filter as the live one and recomputes start, end and steps
	 * from it. With an empty stack nothing changes, and the fixed interval is left as it is either
	 * way.
	 */
	public void zoomOutGraph() {
		DateFilter df = timeContext.removeLastZoomInDateFilter();
		if (df != null) {
			setTimeFilter(df);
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
	
	
	//inner helper class for time context
	public class HealthViewTimeContext {
		
		/**
		 * Rounding granularity in milliseconds (300000). It is also the steps value that must be
		 * exceeded to allow zooming the calendar in.
		 */
		public static final long MS_TO_ROUND = 300000L;
		
		protected String fixedInterval;
		/**
		 * Field initializers run before the constructor, while fixedInterval is still null, so
		 * this starts at the fallback index 11.
		 */
		protected int fixedIntervalIndex = getFixedIntervalIndex();
		protected DateFilter timeFilter;
		protected long startTime = 0;
		protected long endTime = 0;
		protected long steps = 0;
		protected List zoomInDateFilters = new LinkedList();
		
		/**
		 * Builds a filter for the fallback interval, relative to now. Because the index is 11, the
		 * minimum still goes through DateUtil.getZeroDate although roundMinTimeToZero is false.
		 */
		public HealthViewTimeContext() {
			setFixedInterval(DateUtil.FIXED_INTERVALS[fixedIntervalIndex], false);
		}
		
		public HealthViewTimeContext(HealthViewTimeContext other) {
			updateFromHealthViewTimeContext(other);
		}
		
		/**
		 * Copies another time context field by field. The filter is rebuilt rather than shared,
		 * with floorMaxDate forced to false; setting it fills start, end and steps, which the
		 * explicit copies then overwrite with the other context's values. The interval is set with
		 * updateTimeFilter false, so the copied dates are not recomputed from the clock.
		 */
		protected void updateFromHealthViewTimeContext(HealthViewTimeContext other) {
			//time filter
			DateFilter dateFilter = null;
			DateFilter otherFilter = other.getTimeFilter();
			if (otherFilter != null) {
				dateFilter = new DateFilter();
				dateFilter.setMinDate(otherFilter.getMinDate());
				dateFilter.setMaxDate(otherFilter.getMaxDate());
				dateFilter.setRoundMilliseconds(otherFilter.getRoundMilliseconds());
				dateFilter.setFloorMaxDate(false);
				dateFilter.updateMinTime();
			}
			setTimeFilter(dateFilter);
			//times + steps
			setStartTime(other.getStartTime());
			setEndTime(other.getEndTime());
			setSteps(other.getSteps());
			//fixed interval
			setFixedInterval(other.getFixedInterval(), false, false);
			//zoom in time filters
			List zoomInDateFilters = other.getZoomInDateFilters();
			// Zoom history entries are cloned into a new list, so popping entries here cannot
			// alter the other context's stack.
			if (zoomInDateFilters != null) {
				List tmp = new ArrayList();
				for (int i = 0; i < zoomInDateFilters.size(); i++) {
					dateFilter = (DateFilter)zoomInDateFilters.get(i);
					tmp.add(dateFilter.clone());
				}
				zoomInDateFilters = tmp;
			}
			setZoomInDateFilters(zoomInDateFilters);
		}
		
		/**
		 * The index lookup reads the current fixedInterval before it is overwritten. A listed
		 * interval therefore survives reset, and only a null or unlisted one falls back to index
		 * 11. Filter, times and zoom history are cleared.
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
		 * Returns the position of fixedInterval in DateUtil.FIXED_INTERVALS, or 11 when it is null
		 * or not listed.
		 */
		protected int getFixedIntervalIndex() {
			if (fixedInterval != null) {
				for (int i = 0; i < DateUtil.FIXED_INTERVALS.length; i++) {
					if (fixedInterval.equals(DateUtil.FIXED_INTERVALS[i])) {
						return i;
					}
				}
				return 11;
			}
			else {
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
		 * A name that is not listed is stored but leaves fixedIntervalIndex at its previous value,
		 * and getFixedIntervalName reads that index. The custom interval never recomputes the
		 * filter, so dates set by the caller stay in place.
		 */
		protected void setFixedInterval(String fixedInterval, boolean roundMinTimeToZero, boolean updateTimeFilter) {
			this.fixedInterval = fixedInterval;

			for (int i = 0; i < DateUtil.FIXED_INTERVALS.length; i++) {
				if (fixedInterval.equals(DateUtil.FIXED_INTERVALS[i])) {
					fixedIntervalIndex = i;
					break;
				}
			}
			
			if (updateTimeFilter) {
				if (!fixedInterval.equals("custom")) {
					updateTimeFilterByFixedInterval(roundMinTimeToZero);
				}
			}
		}
		
		/**
		 * The maximum is now, passed through DateUtil.roundDate. The minimum is the same calendar
		 * moved by the interval's field and amount taken from the DateUtil tables. Unless the
		 * index is 0 with roundMinTimeToZero false, the minimum is replaced by
		 * DateUtil.getZeroDate for the step length that ReportHelper.getSteps gives for the range.
		 * evenIfNull true creates the filter if none exists.
		 */
		private void updateTimeFilterByFixedInterval(boolean roundMinTimeToZero) {
			//max date
			Calendar calendar = Calendar.getInstance();
			Date newMaxDate = calendar.getTime();
			DateUtil.roundDate(newMaxDate, MS_TO_ROUND, false);
			
			//min date
			calendar.add(DateUtil.FIXED_INTERVALS_CALENDAR_FIELDS[fixedIntervalIndex], DateUtil.FIXED_INTERVALS_AMOUNTS[fixedIntervalIndex]);
			Date newMinDate = calendar.getTime();
			
			if (roundMinTimeToZero || (fixedIntervalIndex >= 1)) {
				long steps = ReportHelper.getSteps(newMinDate.getTime(), newMaxDate.getTime());
				newMinDate = DateUtil.getZeroDate(newMinDate, steps);
			}
			else {
				DateUtil.roundDate(newMinDate, MS_TO_ROUND);
			}
			
			//update timeFilter by min + max date
			updateTimeFilter(newMinDate, newMaxDate, true);
		}
		
		protected boolean allowZoomInCalendar() {
			if (steps > MS_TO_ROUND) return true;
			else return false;
		}
		
		/**
		 * Keeps the middle half of the range. For start 0 and end 8 hours, delta is 2 hours and
		 * the new range runs from 2 to 6 hours. The interval becomes custom.
		 */
		protected void zoomInCalendar() {
			long startTime = getStartTime();
			long endTime = getEndTime();
			long delta = (endTime - startTime)/4;
			
			long startTimeDelta = delta;
			long endTimeDelta = delta*(-1);
			
			updateTimeFilter(startTime, startTimeDelta, endTime, endTimeDelta);
		}
		
		protected boolean allowZoomOutCalendar() {
			return true;
		}
		
		/**
		 * Doubles the width around the same centre. A range from 2 to 6 hours gives delta 2 hours
		 * and a new range from 0 to 8 hours.
		 */
		protected void zoomOutCalendar() {
			long startTime = getStartTime();
			long endTime = getEndTime();
			long delta = (endTime - startTime)/2;
			
			long startTimeDelta = delta*(-1);
			long endTimeDelta = delta;
			
			updateTimeFilter(startTime, startTimeDelta, endTime, endTimeDelta);
		}
		
		protected DateFilter getTimeFilter() {
			return timeFilter;
		}
		
		/**
		 * Start, end and steps are refreshed only for a non-null filter. Setting null leaves the
		 * old values in place.
		 */
		protected void setTimeFilter(DateFilter timeFilter) {
			this.timeFilter = timeFilter;
			
			if (timeFilter != null) {
				updateByTimeFilter();
			}
		}
		
		/**
		 * Parsing happens before any change, so a bad format or date is only logged and the state
		 * stays as it was. When no filter exists yet, nothing changes either, except that the
		 * interval becomes custom.
		 */
		protected void updateTimeFilter(String dateFormat, String minDateStr, String maxDateStr) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
				Date newMinDate = sdf.parse(minDateStr);
				Date newMaxDate = sdf.parse(maxDateStr);
				
				long startTime = newMinDate.getTime();
				long endTime = newMaxDate.getTime();
				long startTimeDelta = 0;
				long endTimeDelta = 0;
				
				updateTimeFilter(startTime, startTimeDelta, endTime, endTimeDelta);
			}
			catch (Exception e) {
				log.error("Failed to update dashboard time filter, dateFormat=" + dateFormat +
						  ", minDateStr=" + minDateStr + ", maxDateStr=" + maxDateStr, e);
			}
		}
		
		/**
		 * Both strings are epoch milliseconds parsed with Long.parseLong. A non-numeric value is
		 * logged and otherwise ignored.
		 */
		protected void zoomInGraph(String startTimeStr, String endTimeStr) {
			try {
				long startTime = Long.parseLong(startTimeStr);
				long endTime = Long.parseLong(endTimeStr);
				
				long startTimeDelta = 0;
				long endTimeDelta = 0;
				
				updateTimeFilter(startTime, startTimeDelta, endTime, endTimeDelta);
			}
			catch (Exception e) {
				log.error("Failed to zoom in dashboard graph, startTimeStr=" + startTimeStr +
						  ", endTimeStr=" + endTimeStr, e);
			}
		}
		
		/**
		 * Shifts both ends back by the step length that ReportHelper.getSteps returns for the
		 * current range, which keeps the width unchanged.
		 */
		public void previousGraphTime() {
			//get graph
			long startTime = getStartTime();
			long endTime = getEndTime();
			long steps = ReportHelper.getSteps(startTime, endTime);
			
			//change time filter
			long startTimeDelta = steps*(-1);
			long endTimeDelta = steps*(-1);
			updateTimeFilter(startTime, startTimeDelta, endTime, endTimeDelta);
		}
		
		public void nextGraphTime() {
			//get graph
			long startTime = getStartTime();
			long endTime = getEndTime();
			long steps = ReportHelper.getSteps(startTime, endTime);
			
			//change time filter
			long startTimeDelta = steps;
			long endTimeDelta = steps;
			updateTimeFilter(startTime, startTimeDelta, endTime, endTimeDelta);
		}
		
		//maintain time filter + update by it
		private void updateTimeFilter(long startTime, long startTimeDelta, long endTime, long endTimeDelta) {
			try {
				Date newMinDate = new Date(startTime + startTimeDelta);
				Date newMaxDate = new Date(endTime + endTimeDelta);
				
				updateTimeFilter(newMinDate, newMaxDate);
				setFixedInterval("custom", false);
			}
			catch (Exception e) {
				log.error("Failed to update time filter", e);
			}
		}
		
		private void updateTimeFilter(Date newMinDate, Date newMaxDate) {
			updateTimeFilter(newMinDate, newMaxDate, false);
		}
		
		/**
		 * With evenIfNull false, a missing filter means the dates are dropped. updateMinTime runs
		 * only after both dates are set.
		 */
		private void updateTimeFilter(Date newMinDate, Date newMaxDate, boolean evenIfNull) {
			if ((timeFilter == null) && evenIfNull) {
				timeFilter = new DateFilter();
			}
			
			if (timeFilter != null) {
				timeFilter.setMinDate(newMinDate);
				timeFilter.setMaxDate(newMaxDate);
				timeFilter.updateMinTime();

				updateByTimeFilter();
			}
		}
		
		//update all other members by time filter
		private void updateByTimeFilter() {
			long startTime = timeFilter.getMinDate() == null ? 0 : timeFilter.getMinDate().getTime();
			setStartTime(startTime);
			
			long endTime = timeFilter.getMaxDate() == null ? 0 : timeFilter.getMaxDate().getTime();
			setEndTime(endTime);
			
			long steps = ReportHelper.getSteps(startTime, endTime);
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
		
		protected void addZoomInDateFilter(DateFilter df) {
			zoomInDateFilters.add(df);
		}
		
		protected DateFilter removeLastZoomInDateFilter() {
			if (zoomInDateFilters.size() > 0) {
				return (DateFilter)zoomInDateFilters.remove(zoomInDateFilters.size() - 1);
			}
			else {
				return null;
			}
		}
		
		protected DateFilter getLastZoomInDateFilter() {
			if (zoomInDateFilters.size() > 0) {
				return (DateFilter)zoomInDateFilters.get(zoomInDateFilters.size() - 1);
			}
			else {
				return null;
			}
		}
		
		protected void clearZoomInDateFilters() {
			zoomInDateFilters.clear();
		}
		
		@Override
		public String toString() {
			// Prints start and end as Date values, which show epoch 0 when unset.
			StringBuffer buffer = new StringBuffer();
			buffer.append(new Date(startTime));
			buffer.append(" - ");
			buffer.append(new Date(endTime));
			return buffer.toString();
		}
		
	}
	
}
