/*
 * Formats durations, byte sizes and percentages as text, turns a transaction-detection result into
 * a graph image with an HTML image map and paging links, converts sets, maps and lists to and from
 * comma-separated strings, and saves a detected result as a transaction. The graph methods walk
 * the result's directed graph depth-first from its head node, adding one builder edge and routine
 * for each outgoing edge and then recursing into the target. createMappingString and createDescMap
 * read back the "detection" UI properties that getUIProperties attaches during graph building, so
 * the image map needs a graph built with addUIProperties set. The static DecimalFormat instances
 * are shared by every formatting call.
 */
package zalmerio.logic.detect;

import java.awt.Rectangle;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.util.DateUtil;
import zalmerio.logic.atomic.data.ZalmeRioAtomicParadigm;
import zalmerio.logic.brain.model.LogicDirectedGraph;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.edge.NodesEdgeParadigm;
import zalmerio.logic.edge.SimpleEdgeParadigm;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.sources.xplg.XplgDataSource;
import zalmerio.logic.ui.admin.UITransactionParadigmBuilder;
import zalmerio.logic.ui.admin.UITransactionParadigmHelper;
import zalmerio.logic.ui.conf.UIProperties;
import zalmerio.logic.ui.conf.UIProperty;
import zalmerio.logic.ui.graph.JGraphImage;
import zalmerio.logic.ui.graph.JGraphImageDescriptor;

public class TransactionDetectionHelper {

	/**
	 * Modes for populateMapFromString that choose which of key and value are converted to Integer
	 * or Long; REGULAR_MAP_MODE keeps both as strings.
	 */
	public static final int REGULAR_MAP_MODE = 0;
	public static final int INTEGER_KEY_MAP_MODE =1;
	public static final int INTEGER_VALUE_MAP_MODE =2;
	public static final int INTEGER_MAP_MODE =3;
	public static final int LONG_VALUE_MAP_MODE = 4;
	/**
	 * Codes stored in the "nodeType" UI property: LOGS_NODE when no metadata is given, LOG_NODE
	 * when metadata is given, HOSTS_NODE when nodes are grouped by host.
	 */
	public static final int LOGS_NODE = 0;
	public static final int HOSTS_NODE = 1;
	public static final int LOG_NODE = 2;
	
	
	/**
	 * Labels are picked by the same index as DateUtil.getTimeUnits(), so the two arrays must line
	 * up entry for entry, with index 0 as the fallback unit.
	 */
	public static final String[] timeUnitsStr = new String[] {"ms","sec","min","hour","day"};
	/**
	 * Limited to two fraction digits in the static block below; used for time and percentage
	 * output.
	 */
	protected static DecimalFormat decFormat = new DecimalFormat();

	public final static double KB = 1024;
	public final static double MB = KB * KB;
	public final static double GB = MB * KB;
	/**
	 * Divisors in parallel with sizesStr: index 0 is plain bytes, 3 is gigabytes.
	 */
	public static double[] sizes = new double[]{1,KB,MB,GB};
	public static String[] sizesStr = new String[] { "", "K", "M", "G" };
	protected static DecimalFormat format = new DecimalFormat();
	protected static final Logger log;
	
	
	static{
		decFormat.setMaximumFractionDigits(2);
		format.setMaximumFractionDigits(2);
		log = Logger.getLogger(TransactionDetectionHelper.class);
	}
	
	/**
	 * Scans units from the last index down and takes the first one into which the time fits at
	 * least once, or index 0 if none does. For example, with units 1, 1000 and 60000, a time of
	 * 90000 fits the 60000 unit once and prints as 1.5 followed by that unit's label. A negative
	 * time is formatted by magnitude with a leading "-".
	 */
	public static String getTimeString(long time){
		String result = (time < 0 ? "-" : "");
		time = Math.abs(time);
		long[] timeUnits = DateUtil.getTimeUnits();
		int i = timeUnits.length;
		while(--i >= 0){
			long firstUnit = time/(timeUnits[i]);
			if (firstUnit > 0 || i == 0){
				result += decFormat.format((double)time/(double)(timeUnits[i]));
				result += " ";
				result += timeUnitsStr[i];
				break;
			}
		}
		return result;
	}
	
	
	/**
	 * Uses the largest unit strictly smaller than the size: 1536 gives "1.5K", while exactly 1024
	 * is not greater than KB and prints as "1024". Zero returns "0", but 1 and negative sizes
	 * match no unit and return an empty string.
	 */
	public static String getSizeString(long size) {

		if (size == 0) {
			return "0";
		}

		String result = "";
		double dSize = size;
		double tmp;
		for (int i = sizes.length; --i >= 0;) {
			if (dSize > sizes[i])
			{
				tmp = (dSize/sizes[i]);
				if (tmp > 1) {
					result = format.format(tmp);
					result +=sizesStr[i];  
					break;
				}
			}
		}
		return result;
	}
	
	
	/**
	 * Returns the difference of source relative to target as a signed percentage string.
	 * If target is 0, returns "0".
	 */
	public static String getRelativePercentageString(long source,long target){
		String relativePercentageString = "0";
		if (target == 0){
			return relativePercentageString;
		}
		double relateivePercentage = getRelativePercentage(source, target);
		relativePercentageString = getGeneralPercentageString(relateivePercentage);
		// Only positive values get a "+"; negative ones already carry "-" from the formatter.
		// Source 150 and target 100 give "+50%", and 75 and 100 give "-25%".
		if(relateivePercentage > 0){
			relativePercentageString = "+" + relativePercentageString;
		}
		relativePercentageString += "%";
		return relativePercentageString;
	}
	
	/**
	 * Has no zero guard, so target 0 yields an infinite or NaN double; getRelativePercentageString
	 * checks for zero before calling it.
	 */
	public static double getRelativePercentage(long source,long target){
		double relativePercentage = 0;
		relativePercentage = ((double)source/(double)target)*100;
		relativePercentage -= 100;
		return relativePercentage;
	}
	
	/**
	 * A zero target returns "0" with no "%", unlike the normal path where 1 of 3 gives "33.33%".
	 */
	public static String getPercentageString(long source, long target) {
		if (target == 0){
			return "0";
		}
		double percentage = getPercentage(source, target);
		return getPercentageString(percentage);
	}
	
	public static String getPercentageString(double percentage) {
		String percentageString = "0";
		percentageString = getGeneralPercentageString(percentage);
		percentageString += "%";
		return percentageString;
	}
	
	public static double getPercentage(long source, long target) {
		if (target == 0){
			return 0;
		}
		return ((double) source / (double) target) * 100;
	}
	
	public static String getGeneralPercentageString(double percentage){
		return decFormat.format(percentage);
	}
	
	/**
	 * Starts a new editable transaction in the builder and makes the head node its first routine.
	 * Without logToHost each node is a log named by getNodeName; with it, routines are named by
	 * host. The rest of the graph is added by addGraphNodeTargetsToBuilder, and the builder then
	 * renders the image at the given size and background color.
	 */
	public static JGraphImageDescriptor getJGraphImageDescriptor(TransactionDetectionResult result, HashMap logToHost,boolean addUIProperties, TransactionDetectionResult.ResultMetaData resultMetaData,int width,int height,String bgColor){
		
		JGraphImageDescriptor descriptor = null;
		UITransactionParadigmBuilder builder = null;
		String previousHostName = null;
		TransactionDetectionNode node = null;
		NodeModelParadigm graphNode = null;
		
		builder = new UITransactionParadigmBuilder();
		builder.setEditTransaction(true);
		builder.createNewTransaction();
	
		TransactionDetectionResult.GraphWrapper wrapper = result.getParadigmWrapper();
		LogicDirectedGraph graph = wrapper.graph;
		node = wrapper.head; 
		graphNode = builder.setDummyAs("newdummy1", "routine");		
		
		if(logToHost == null){
			if(addUIProperties){
				if(resultMetaData == null){
					graphNode.setUIObject(getUIProperties(node, resultMetaData,LOGS_NODE));
				}else{
					graphNode.setUIObject(getUIProperties(node, resultMetaData,LOG_NODE));
				}
			}
			graphNode.setName(getNodeName(node,resultMetaData));
		
		}else{
			// logToHost is keyed by lbmId; a head with no entry leaves the routine name and the
			// current host null.
			previousHostName = (String)logToHost.get(node.getLbmId());
			graphNode.setName(previousHostName);
			if(addUIProperties){
				graphNode.setUIObject(getUIProperties(node, resultMetaData,HOSTS_NODE));
			}
		}
		
		addGraphNodeTargetsToBuilder(result, logToHost, previousHostName, builder, graph, node, graphNode, addUIProperties, resultMetaData);
		
		descriptor = builder.getImageForGraph(width, height, bgColor);
			
		return descriptor;
		 
	}
	
	/**
	 * Recursive, depth-first. In log mode every outgoing edge adds a routine. In host mode a
	 * routine is added only when the target's host is known and differs from the current one, and
	 * otherwise the target is merged into the current routine. For example, A and B on h1 and C on
	 * h2 with A->B->C give an h1 routine with a single child h2. A node reachable by two paths is
	 * added once per path.
	 */
	private static void addGraphNodeTargetsToBuilder(TransactionDetectionResult result, HashMap logToHost, String previousHostName,
				UITransactionParadigmBuilder builder, LogicDirectedGraph graph, TransactionDetectionNode node,
				NodeModelParadigm graphNode, boolean addUIProperties, TransactionDetectionResult.ResultMetaData resultMetaData) {
		List edges = null;
		SimpleEdgeParadigm edge = null;
		NodesEdgeParadigm newEdge = null;
		TransactionDetectionNode target = null;
		String hostName = null;
		// -1 marks an unknown edge time; the averageTime UI data is set only when a real time was
		// found.
		long averageEdgeTime = -1;
		
		edges = graph.outgoingEdgesOf(node);
		
		if(edges.size() > 0){
			for(int i = 0; i < edges.size(); i++){
				edge = (SimpleEdgeParadigm)edges.get(i);
				target = (TransactionDetectionNode)edge.getTarget(); 
				// Defaults for the merged case, so recursion continues from the current routine
				// and host.
				NodeModelParadigm targetGraphNode = graphNode;
				String targetHostName = previousHostName;
				if(logToHost == null){
					newEdge = builder.addNewEdgeToRoutines(graphNode.getId(), "routine", "new", "routine");
					if(resultMetaData == null){
						// Without metadata the time is averaged from the result; with metadata it
						// is looked up by the edge's key.
						averageEdgeTime = result.getAverageEdgeTime(node,target);
						if(addUIProperties){
							// UI properties are set on the source routine here; the target gets
							// its own when the recursion reaches it, either in this loop or in the
							// leaf branch.
							graphNode.setUIObject(getUIProperties(node, resultMetaData,LOGS_NODE));
						}	
					}else{
						averageEdgeTime = resultMetaData.getEdgeTime(result.getEdgeKey(node,target));
						if(addUIProperties){
							graphNode.setUIObject(getUIProperties(node, resultMetaData,LOG_NODE));
						}
					}
					
					//apply the edge UI properties
					if(averageEdgeTime != -1){
						newEdge.putInUIData("averageTime", Long.toString(averageEdgeTime));
					}
						
					targetGraphNode = newEdge.getTargetParadigm();
					targetGraphNode.setName(getNodeName(target,resultMetaData));
				}else{
					hostName = (String)logToHost.get(target.getLbmId());
					// A null host or the same host means no new routine is created for this
					// target.
					if(hostName != null && !hostName.equals(previousHostName)){
						newEdge = builder.addNewEdgeToRoutines(graphNode.getId(), "routine", "new", "routine");
						targetGraphNode = newEdge.getTargetParadigm();
						targetGraphNode.setName(hostName);
						targetHostName = hostName; 
						if(addUIProperties){
							targetGraphNode.setUIObject(getUIProperties(target, resultMetaData,HOSTS_NODE));
						}
					}
				}
				addGraphNodeTargetsToBuilder(result, logToHost, targetHostName, builder, graph, target, targetGraphNode, addUIProperties,resultMetaData);
			}
		}else{
			// Leaf nodes never enter the loop above, so their UI properties are set here instead.
			if(logToHost == null){
				if(resultMetaData == null){
					if(addUIProperties){
						graphNode.setUIObject(getUIProperties(node, resultMetaData,LOGS_NODE));
					}
				}else{
					if(addUIProperties){
						graphNode.setUIObject(getUIProperties(node, resultMetaData,LOG_NODE));
					}
				}
			}else{
				if(addUIProperties){
					graphNode.setUIObject(getUIProperties(node, resultMetaData,HOSTS_NODE));
				}
			}
				

		}
	}

	/**
	 * Uses the log name, plus the occurrence count in brackets when metadata is given, such as
	 * "orders (12)". A count of -1 is shown as "(N/A)".
	 */
	private static String getNodeName(TransactionDetectionNode node,TransactionDetectionResult.ResultMetaData resultMetaData) {
		StringBuffer nodeName = new StringBuffer();
		nodeName.append(node.getLbmName());
		
		if(resultMetaData != null){
			int nodeOccurences = resultMetaData.getNodeOccurences(node.getKey());
			if(nodeOccurences == -1){
				nodeName.append(" (N/A)");
			}else{
				nodeName.append(" (");
				nodeName.append(nodeOccurences);
				nodeName.append(")");
			}
		}
		return nodeName.toString();
	}

	/**
	 * Every property has type "detection". lbmId and nodeType are always added, and nodeType is
	 * stored as a decimal string. dataReferenceKey is added only with metadata and a non-null key,
	 * and createDescMap builds a link only when it is present.
	 */
	private static UIProperties getUIProperties(TransactionDetectionNode node, TransactionDetectionResult.ResultMetaData resultMetaData, int nodeType) {
		UIProperties uiProperties = new UIProperties();
		UIProperty uiProperty = null;
			
		uiProperty = new UIProperty();
		uiProperty.setType("detection");
		uiProperty.setKey("lbmId");
		uiProperty.setValue(node.getLbmId());
		uiProperties.addProperty(uiProperty);
			
		if(resultMetaData != null){
			uiProperty = new UIProperty();
			uiProperty.setType("detection");
			uiProperty.setKey("dataReferenceKey");
			String dataReferenceKey = resultMetaData.getNodeDataReferenceKey(node.getLbmId());
			if(dataReferenceKey != null){
				uiProperty.setValue(dataReferenceKey);
				uiProperties.addProperty(uiProperty);
			}
		}
		
		uiProperty = new UIProperty();
		uiProperty.setType("detection");
		uiProperty.setKey("nodeType");
		uiProperty.setValue(Integer.toString(nodeType));
		uiProperties.addProperty(uiProperty);
		return uiProperties;
	}

	/**
	 * Emits one HTML AREA per NodeModelParadigm vertex whose lbmId has a URL in the description
	 * map; vertices without a URL get no area. Each vertex's UI object must be UIProperties,
	 * because it is cast and read without a null check.
	 */
	public static String createMappingString(JGraphImage graphImg, HttpServletRequest request, String baseDirectory, boolean enableMouseActions){
		StringBuffer imageMap = new StringBuffer();
		Collection vertexes =  graphImg.getAllVertexes();
		HashMap map = createDescMap(graphImg, request, baseDirectory);
		UIProperties uiProperties = null;
		UIProperty uiProperty = null;
		String lbmId = null;
		
		Object obj = null;
		NodeModelParadigm node = null;
		
		Iterator iter = vertexes.iterator();
		
		while(iter.hasNext()) {
			obj = iter.next();
        	if (obj instanceof NodeModelParadigm) {
        		node = (NodeModelParadigm)obj;
        		uiProperties = (UIProperties)node.getUIObject();
        		uiProperty = uiProperties.getProperty("detection", "lbmId");
        		if(uiProperty != null){
        			lbmId = uiProperty.getValue();
        		}
        		String href = (String)map.get(lbmId+"_url");
        		String targetWindow = (String)map.get(lbmId+"_target");
        		if(href == null){
        			continue;
        		}
        		Rectangle rec = graphImg.getRectangleForVertex(node);
        		imageMap.append("<AREA SHAPE=\"RECT\"  COORDS=\"");
				imageMap.append((int)rec.getMinX());
				imageMap.append(",");
				imageMap.append((int)rec.getMinY());
				imageMap.append(",");
				imageMap.append((int)rec.getMaxX());
				imageMap.append(",");
				// The area extends 15 units below the vertex rectangle's bottom edge.
				imageMap.append((int)rec.getMaxY() + 15);
				imageMap.append("\" ");
				imageMap.append("href=\"" + href + "\" ");
				imageMap.append("target=\"" + targetWindow + "\" ");
				imageMap.append("onMouseOver=\"javascript:showPointer(true);\" ");
				imageMap.append("onMouseOut=\"javascript:showPointer(false);\" ");
				
				imageMap.append(">");
        	}
		}
		return imageMap.toString();
	}
	
	/**
	 * Maps "<lbmId>_url" to a log view link and "<lbmId>_target" to "_blank". Vertices sharing an
	 * lbmId overwrite each other, so the last one wins. Unlike createMappingString, every vertex
	 * is cast to NodeModelParadigm without a type check.
	 */
	protected static HashMap createDescMap(JGraphImage graphImg, HttpServletRequest request, String baseDirectory)
	{
		HashMap result=  new HashMap();
		String href = null;
		
		String targetWindow = "_blank";
	
		Iterator it = graphImg.getAllVertexes().iterator();
		NodeModelParadigm node = null;
		UIProperties uiProperties = null;		
		UIProperty uiProperty = null;
		String lbmId = null;
		String dataRefKey = null;
		 
		while(it.hasNext()) {
			// Reset for each vertex so that values from the previous vertex are not reused.
			lbmId = null;
			dataRefKey = null; 
			node = (NodeModelParadigm)it.next();
			uiProperties = (UIProperties)node.getUIObject();
    		uiProperty = uiProperties.getProperty("detection", "lbmId");
    		if(uiProperty != null){
    			lbmId = uiProperty.getValue();
    		}
    		uiProperty = uiProperties.getProperty("detection", "dataReferenceKey");
    		if(uiProperty != null){
    			dataRefKey = uiProperty.getValue();
    		}
    		
    		if(lbmId != null && dataRefKey != null){
	    		String targetUrl = baseDirectory;
	    		
		    	// The path is appended directly to baseDirectory, so baseDirectory must end with a
		    	// separator.
		    	href = targetUrl+"loggers/logview.jsp?logid="+lbmId+"&gotoMain=true&calls=-1" +
		    		"&zoomOutFromMainViewPage=true&disableZoomOut=true&opdirect=ZOOM_IN&zoomInKey="+dataRefKey;
		    	result.put(lbmId+"_url",href);
		    	result.put(lbmId+"_target",targetWindow);
	    	}
			
		}
		return result;
	}

	/**
	 * pagesList indices are 0-based, while currentPage is compared as 1-based. Taking the
	 * link-count constant as 10 with 30 pages: page 15 shows indices 9 to 19; page 2 first gets 0
	 * to 7, which is then widened to 0 to 10; page 29 first gets 23 to 30, which is then widened
	 * to 20 to 30.
	 */
	public static String getPagingControls(TransactionDetectionResultQueryResult queryResult, String baseDirectory){
		StringBuffer sb = new StringBuffer();
		String[] pagesList = queryResult.getPagesList();
		if (pagesList == null || pagesList.length == 0)
		{
			return "";
		}
		
		int currentPage = queryResult.getCurrentPageNumber(); 
		
		int firstPage = Math.max(currentPage - (TransactionDetectionResultQueryResult.NUMBER_OF_PAGE_LINKS / 2) - 1,0);
		int lastPage = Math.min(currentPage  + (TransactionDetectionResultQueryResult.NUMBER_OF_PAGE_LINKS / 2),pagesList.length);
		
		// A window cut short at one edge is widened toward the other edge and clamped to the list
		// bounds.
		if ((lastPage - firstPage) < TransactionDetectionResultQueryResult.NUMBER_OF_PAGE_LINKS)
		{
			if (firstPage == 0)
			{
				lastPage += TransactionDetectionResultQueryResult.NUMBER_OF_PAGE_LINKS - ( lastPage - firstPage);
				if (lastPage > pagesList.length)
					lastPage = pagesList.length;
			}
			else if (lastPage == pagesList.length)
			{
				firstPage -= TransactionDetectionResultQueryResult.NUMBER_OF_PAGE_LINKS - ( lastPage - firstPage);
				if (firstPage < 0)
					firstPage = 0; 
			}
		}
		
		
		// A window holding a single page produces no controls.
		if (firstPage == (lastPage - 1))
			return "";
		
		sb.append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");
		sb.append("<tr>");
		sb.append("<td align=\"center\" cellpadding=\"0\" cellspacing=\"0\">");
		sb.append("<table border=\"0\">");			
		
		sb.append("<tr>");
		if (currentPage > 1)
		{
			sb.append("<td width=\"35\" align=\"right\"><a style=\"vertical-align:top;\" class=\"PAGING_TEXT\" title=\"previous results\" href=\"javascript:doPrev()\">prev</a></td>");
			sb.append("<td width=\"10\" align=\"left\">" +
					"<a href=\"javascript:doPrev()\">");
			sb.append("<img style=\"vertical-align:middle\" title=\"previous results\" alt=\"previous results\" border=\"0\" src=\"" +
					baseDirectory + "logic/images/detection/leftArrow.gif\"></a></td>");
		}
		else
		{
			sb.append("<td width=\"45\">&nbsp;</td>");	
		}
		
		for (int i=firstPage;i<lastPage;i++)
		{
			// Each page entry must parse as an integer, or NumberFormatException is thrown.
			if(Integer.parseInt(pagesList[i]) != currentPage)
				sb.append("<td><a class=\"PAGING_UNSELECTED_PAGE\" href=\"javascript:goToPage(" +
						pagesList[i] + ")\">&nbsp;" + pagesList[i] + "&nbsp;</a></nobr></td>");
			else
				sb.append("<td><a class=\"PAGING_SELECTED_PAGE\">&nbsp;" + pagesList[i] + "&nbsp;</a></td>");
		}
		sb.append("</td>");
		if (currentPage < pagesList.length)
		{
			sb.append("<td width=\"10\" align=\"right\"><a title=\"next results\" href=\"javascript:doNext()\">");
			sb.append("<img style=\"vertical-align:middle\" title=\"next results\" alt=\"next results\" border=\"0\" src=\"" +
					baseDirectory + "logic/images/detection/rightArrow.gif\"></span></a></td>");
			sb.append("<td width=\"35\" align=\"left\"><a style=\"vertical-align:top;\" class=\"PAGING_TEXT\" title=\"next results\" href=\"javascript:doNext()\">next</a></td>");
		}	
		
		sb.append("</tr>");
		sb.append("</table>");
		sb.append("</td>");
		sb.append("</tr>");
		sb.append("</table>");
		
		return sb.toString();
	}

	/**
	 * -1 means no time. The first result is always taken, and after that only valid, smaller times
	 * replace it, so [-1, 50, 30] gives -1, then 50, then 30. No results gives -1.
	 */
	public static long getMinInstanceTime(TransactionDetectionResultQueryResult queryResult){
		long minInstanceTime = -1;
		long currentMinInstanceTime = -1;
		
		ArrayList results = queryResult.getResults();
		TransactionDetectionResult result = null;
		
		for(int i = 0; i < results.size(); i++){
			result = (TransactionDetectionResult)results.get(i);
			currentMinInstanceTime = result.getMinInstanceTime();
			if(minInstanceTime == -1 || (currentMinInstanceTime != -1 && currentMinInstanceTime < minInstanceTime)){
				minInstanceTime = currentMinInstanceTime;
			}
		}
		
		return minInstanceTime;
	}
	
	/**
	 * Any time above the -1 start replaces it, so results that have no time are ignored, and no
	 * results gives -1.
	 */
	public static long getMaxInstanceTime(TransactionDetectionResultQueryResult queryResult){
		long maxInstanceTime = -1;
		long currentMaxInstanceTime = -1;
		
		ArrayList results = queryResult.getResults();
		TransactionDetectionResult result = null;
		
		for(int i = 0; i < results.size(); i++){
			result = (TransactionDetectionResult)results.get(i);
			currentMaxInstanceTime = result.getMaxInstanceTime();
			if(currentMaxInstanceTime > maxInstanceTime){
				maxInstanceTime = currentMaxInstanceTime;
			}
		}
		
		return maxInstanceTime;
	}

	/**
	 * Joins the set in HashSet iteration order, which has no fixed order, and drops the trailing
	 * comma. Elements that contain commas come back split by populateSetFromString.
	 */
	public static String getSetAsString(HashSet set) {
		
		StringBuffer buffer = new StringBuffer();
		Iterator it = set.iterator();
		while (it.hasNext()){
			buffer.append(it.next());
			buffer.append(",");
		}
		
		if(buffer.length() > 0){
			buffer.deleteCharAt(buffer.length()-1);
		}
		
		return buffer.toString();
	}

	/**
	 * Empty tokens are skipped, so "" or ",," adds nothing.
	 */
	public static void populateSetFromString(String str, Set set) {
		String[] strArr = str.split(",");
		for(int i = 0; i < strArr.length; i++){
			if(strArr[i].equals("")){
				continue;
			}
			
			set.add(strArr[i]);
		}
	}

			
	/**
	 * Keys are cast to String, so any other key type throws ClassCastException. The output is read
	 * back by populateMapFromString.
	 */
	public static String getMapAsString(HashMap map) {
		StringBuffer buffer = new StringBuffer();
		Iterator it = map.keySet().iterator();
		String key = null; 
		while(it.hasNext()){
			key = (String)it.next();
			buffer.append(key);
			buffer.append("=");
			buffer.append(map.get(key));
			buffer.append(",");
		}
		
		if(buffer.length() > 0){
			buffer.deleteCharAt(buffer.length()-1);
		}
		
		return buffer.toString();
	}

	public static void populateMapFromString(String str, Map map){
		populateMapFromString(str, map, REGULAR_MAP_MODE);
	}
	
	/**
	 * Splits each token at its first "=", so values may contain "=" but not ",". Tokens without
	 * "=" are ignored, and an unknown mode adds nothing. "a=1,b=2" in INTEGER_VALUE_MAP_MODE gives
	 * a→1 and b→2. A non-numeric part in an integer or long mode throws NumberFormatException.
	 */
	public static void populateMapFromString(String str, Map map, int mode) {
		String[] strArr = str.split(",");
		for(int i = 0; i < strArr.length; i++){
			if(strArr[i].equals("")){
				continue;
			}
			
			int index = strArr[i].indexOf("=");
			if(index > -1){
				String key = strArr[i].substring(0,index);
				key = new String(key);
				String value = strArr[i].substring(index+1);
				value = new String(value);
				
				if (mode == REGULAR_MAP_MODE)
					map.put(key, value);
				else if (mode == INTEGER_KEY_MAP_MODE)
					map.put(Integer.valueOf(key), value);
				else if (mode == INTEGER_VALUE_MAP_MODE)
					map.put(key, Integer.valueOf(value));
				else if (mode == INTEGER_MAP_MODE)
					map.put(Integer.valueOf(key), Integer.valueOf(value));	
				else if (mode == LONG_VALUE_MAP_MODE)
					map.put(key, Long.valueOf(value));	
					
					
			}			
		}
	}
	
	
	public static String getListAsString(List list) {
		StringBuffer buffer = new StringBuffer();
		for(int i = 0; i < list.size(); i++){
			buffer.append(list.get(i));
			buffer.append(",");
		}
		
		if(buffer.length() > 0){
			buffer.deleteCharAt(buffer.length()-1);
		}
		
		return buffer.toString();
	}
	
	/**
	 * Empty tokens are skipped; elements are added as strings in input order.
	 */
	public static void populateListFromString(String str, List list) {
		String[] strArr = str.split(",");
		for(int i = 0; i < strArr.length; i++){
			if(strArr[i].equals("")){
				continue;
			}
			list.add(strArr[i]);
		}
	}

	/**
	 * Names the transaction and copies the result graph into it: the head routine gets logic type
	 * 12, inner routines 8 and leaves 10. A save failure is only logged, and the builder is
	 * returned either way.
	 */
	public static UITransactionParadigmBuilder saveResultAsTransaction(TransactionDetectionResult result, String tranName) {
		
		UITransactionParadigmBuilder builder = new UITransactionParadigmBuilder();
		
		TransactionDetectionResult.GraphWrapper wrapper = result.getParadigmWrapper();
		TransactionDetectionNode node = null;
		NodeModelParadigm graphNode = null;
		
		builder.setEditTransaction(true);
		builder.createNewTransaction();
		builder.getTransactionParadigm().setName(tranName);
	
		LogicDirectedGraph graph = wrapper.graph;
		node = wrapper.head; 
		graphNode = builder.setDummyAs("newdummy1", "routine");		
		
		graphNode.setName(node.getLbmName());
		// A head with no outgoing edges is reset to 10 by the leaf branch of updateBuilder.
		graphNode.setLogicType(12L);
		
		updateBuilder(builder, graph, node, graphNode);
		
		try{
			UITransactionParadigmHelper.save(builder);
		}catch(Exception e){
			log.error("Failed to save result as transaction",e);
		}
		
		return builder;
	}

	/**
	 * Recursive and depth-first. Each outgoing edge creates a target routine of type 8 with a
	 * default edge name, links the two routines with a function edge, then recurses. A routine
	 * without outgoing edges becomes type 10.
	 */
	private static void updateBuilder(UITransactionParadigmBuilder builder, LogicDirectedGraph graph, TransactionDetectionNode node, NodeModelParadigm graphNode) {
		
		List edges = null;
		SimpleEdgeParadigm edge = null;
		NodesEdgeParadigm newEdge = null;
		TransactionDetectionNode targetNode = null;
		NodeModelParadigm targetGraphNode = null;
		
		edges = graph.outgoingEdgesOf(node);
		
		if(edges.size() > 0){
			for(int i = 0; i < edges.size(); i++){
				edge = (SimpleEdgeParadigm)edges.get(i);
				targetNode = (TransactionDetectionNode)edge.getTarget(); 
				newEdge = builder.addNewEdgeToRoutines(graphNode.getId(), "routine", "new", "routine");
				targetGraphNode = newEdge.getTargetParadigm();
				targetGraphNode.setName(targetNode.getLbmName());
				targetGraphNode.setLogicType(8L);
				newEdge.setName(builder.createDefaultEdgeName(graphNode, targetGraphNode));
				// Must run after the target routine exists, because createFunctionEdge looks up
				// data sources and atomics by routine id.
				createFunctionEdge(builder, node, targetNode, graphNode, targetGraphNode);
				updateBuilder(builder, graph,targetNode, targetGraphNode);
			}
		}else{
			// leaf routine
			graphNode.setLogicType(10L);
		}
		
		
	}


	/**
	 * Binds each routine's data source to its node's lbmId, gives the atomic paradigm a log
	 * browsing manager and name, then adds an "equals" function from the source column to the
	 * target column. It returns early, with no function added, if a manager or atomic is missing;
	 * the source stays configured even when the target fails. The source is set up again for each
	 * of its outgoing edges.
	 */
	private static void createFunctionEdge(UITransactionParadigmBuilder builder, TransactionDetectionNode node, TransactionDetectionNode targetNode,
										NodeModelParadigm graphNode, NodeModelParadigm targetGraphNode) {
		XplgDataSource sourceDataSource = builder.getDataSourceByRoutineId(graphNode.getId());
		sourceDataSource.setLbmId(node.getLbmId());
		LogBrowsingManager sourceLbm = sourceDataSource.createLogBrowsingManager();
		
		if(sourceLbm == null){
			return;
		}
		
		ZalmeRioAtomicParadigm sourceAtomicParadigm = builder.getAtomicByRoutineId(graphNode.getId());
		
		if(sourceAtomicParadigm == null){
			return;
		}
		
		sourceAtomicParadigm.setDataSourceId(node.getLbmId());
		sourceAtomicParadigm.setLbm(sourceLbm);
		sourceAtomicParadigm.setName(sourceLbm.getName());
		sourceDataSource.setName(sourceLbm.getName());
		
		// Only the node's single column index takes part in the equals match.
		int[] sourceColumns = {node.getColumnIndex()};
		
		XplgDataSource targetDataSource = builder.getDataSourceByRoutineId(targetGraphNode.getId());
		targetDataSource.setLbmId(targetNode.getLbmId());
		LogBrowsingManager targetLbm = targetDataSource.createLogBrowsingManager();
		
		if(targetLbm == null){
			return;
		}
		
		ZalmeRioAtomicParadigm targetAtomicParadigm = builder.getAtomicByRoutineId(targetGraphNode.getId());
		
		if(targetAtomicParadigm == null){
			return;
		}
		
		targetAtomicParadigm.setDataSourceId(targetNode.getLbmId());
		targetAtomicParadigm.setLbm(targetLbm);
		targetAtomicParadigm.setName(targetLbm.getName());
		targetDataSource.setName(targetLbm.getName());
		
		int[] targetColumns = {targetNode.getColumnIndex()};
		
		UITransactionParadigmHelper.updateEdgeFunction(builder, "equals", (RoutineParadigm)graphNode, (RoutineParadigm)targetGraphNode, null, sourceColumns, targetColumns);
		
	}
	
	

}
