package zalmerio.logic.detect;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org._3pq.jgrapht.Edge;
import org._3pq.jgrapht.EdgeFactory;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.data.util.similarity.strings.StringsBlocks;
import zalmerio.eye.data.util.similarity.strings.StringsSimilarityComputation;
import zalmerio.eye.data.util.similarity.strings.StringsSimilarityQuery;
import zalmerio.eye.data.util.similarity.strings.StringsSimilarityResult;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.logic.brain.model.LogicDirectedGraph;
import zalmerio.logic.edge.SimpleEdgeParadigm;

/**
 * Object representing a path structure instances detection within one use case.
 * This result generally has the following info :
 * <ul>
 * <li>identifier of the process the result was generated under</li>
 * <li>digraph representation of the detected paradigm (using Jgrapht)
 * <li>information about the paradigm : total time, number of instances,
 * number of events, number of logs and hosts</li>
 * <li>list of meta datas with information of every single instance (start and
 * end time, unique id, nodes occurences, nodes data references, edges times)
 * </ul>
 * Besides to that, this class provides number of helpful methods allowing to get summarized
 * information about the result.
 */
public class TransactionDetectionResult implements XmlCofingFile, Cloneable {
    /**
     * currently generated result id
     */
    public static final String CURRENT_RESULT = "currentResult";

    /**
     * XML Node naming
     */
    public static final String TRANSACTION_DETECTION_RESULT_TAG = "TransactionDetectionResult";
    /**
     * These names are the XML layout read back by setConfiguration. Renaming one breaks results
     * that were saved before.
     */
    public static final String TOTAL_TIME_ATT = "totalTime";
    public static final String NUMBER_OF_INSTANCES_ATT = "numberOfInstances";
    public static final String PARADIGM_WRAPPER_TAG = "ParadigmWrapper";
    public static final String NODES_OCCURENCES_TAG = "NodesOccurences";
    public static final String NODE_OCCURENCE_TAG = "NodeOccurence";
    public static final String NODE_OCCURENCE_KEY_ATT = "key";
    public static final String NODE_OCCURENCE_OCCURENCES_ATT = "occurences";
    public static final String CHILD_RESULTS_TAG = "ChildResults";
    public static final String CHILD_RESULTS_INDEXING_TAG = "ChildResultsIndexing";
    public static final String CHILD_RESULT_INDEX_TAG = "ChildResultIndex";
    public static final String CHILD_RESULT_INDEX_KEY_ATT = "key";
    public static final String CHILD_RESULT_INDEX_INDEX_ATT = "index";
    public static final String RESULT_METADATAS_TAG = "ResultMetaDatas";

    /**
     * logger for the class
     */
    protected static final Logger log = Logger.getLogger(TransactionDetectionResult.class);
    /**
     * process id under which the result was generated
     */
    private String processId;

    /**
     * result id
     */
    private String resultId;

    /**
     * graph wrapper
     */
    private GraphWrapper paradigmWrapper;
    /**
     * nodes occurences in this result
     */
    private HashMap nodesOccurences = new HashMap();
    /**
     * HashMap representing the logic types of nodes in the graph. Can be helpful
     * as a quick reference to get the logic type of a given node.
     */
    private HashMap nodesLogicTypes = new HashMap();
    /**
     * reference to all result meta datas. It is used to provide detailed
     * intformation about every instance of the paradigm in the result
     */
    private ArrayList resultMetaDatas = new ArrayList();

    /**
     * list of children results
     */
    private ArrayList childResults = new ArrayList();
    /**
     * reverse indexing for every child result (keys being paradigm and values
     * being index in the childResults list )
     */
    private HashMap childResultsIndexing = new HashMap();
    /**
     * total time for the instances included in the result
     */
    private long totalTime;

    /**
     * minInstanceTime set at -1 by default so that in the first call in
     * handleInstanceTime it is updated to value from ResultMetaData
     */
    private long minInstanceTime = -1;

    /**
     * maxInstanceTime set at -1 by default so that in the first call in
     * handleInstanceTime it is updated to value from ResultMetaData
     */
    private long maxInstanceTime = -1;
    /**
     * number of instances included
     */
    private int numberOfInstances;
    /**
     * number of events (sum of nodes occurences) included in the instances
     */
    private int numberOfEvents;

    /**
     * transaction percentage : total time for the result based on analysis
     * report criteria profiles
     */
    private double transactionPercentage;
    /**
     * number of instances above average time fitting the predefined time
     * distance thresholds
     */
    private int aboveTimeInstances;
    /**
     * minimum time above average time for the "normal" instances (standing
     * between min and max time thresholds)
     */
    private long minAboveTime;
    /**
     * maximum time above average time for the "normal" instances (standing
     * between min and max time thresholds)
     */
    private long maxAboveTime;
    /**
     * number of instances below average time fitting the predefined time
     * distance thresholds
     */
    private int belowTimeInstances;
    /**
     * minimum time below average time for the "normal" instances (standing
     * between min and max time thresholds)
     */
    private long minBelowTime;
    /**
     * maximum time below average time for the "normal" instances (standing
     * between min and max time thresholds)
     */
    private long maxBelowTime;

    /**
     * reference to the summed edges times
     */
    private HashMap edgesTime;

    /**
     * reference to the edges instances
     */
    private HashMap edgesOccurences;
    /**
     * number of distinctive hosts participating in the detection
     */
    private int numberOfHosts;

    /**
     * Primary constructor receiving the processId instance variable. Other
     * variables are filled later during data analysis.
     *
     * @param processId
     */
    public TransactionDetectionResult(String processId) {
        // processId also locates the metadata files, and children loaded from XML reuse it.
        this.processId = processId;
    }

    /**
     * add ResultMetaData based on the given nodes sequence
     *
     * @param nodesSequence
     */
    public void addNodesSequence(TransactionDetectionNodesSequence nodesSequence) {
        /*
         * first, increase number of occurences for current sequence in the
         * result
         */
        TransactionDetectionNode node = null;
        Integer origNodesOccurencesInteger = null;
        int origNodesOccurences;
        int currentNodesOccurences;

        ResultMetaData resultMetaData = null;

        HashMap edgesTime = new HashMap();
        TransactionDetectionNode source = null;
        String edgeKey = null;
        long sourceTimestamp = -1;
        long nodeTimestamp = -1;
        long edgeTime = -1;

        for (int i = 0; i < nodesSequence.getNodes().size(); i++) {

            node = (TransactionDetectionNode) nodesSequence.getNodes().get(i);

            origNodesOccurencesInteger = (Integer) nodesOccurences.get(node.getKey());
            if (origNodesOccurencesInteger == null) {
                origNodesOccurences = 0;
            } else {
                origNodesOccurences = origNodesOccurencesInteger.intValue();
            }
            // The amount added is the sequence's own tally for this key, not 1 per visit.
            currentNodesOccurences = nodesSequence.getNodeOccurences(node.getKey());
            origNodesOccurences += currentNodesOccurences;

            nodesOccurences.put(node.getKey(), new Integer(origNodesOccurences));

            /*
             * skip iteration for the first node in nodes sequence
             */
            if (i > 0) {
                // Edges link consecutive nodes of the sequence. The edge time is the difference of
                // their timestamps: a source at 1000 and a target at 1250 give 250. If a pair
                // repeats within one sequence, only its last time is kept, because put overwrites
                // the earlier entry.
                source = (TransactionDetectionNode) nodesSequence.getNodes().get(i - 1);
                edgeKey = getEdgeKey(source, node);

                sourceTimestamp = nodesSequence.getNodeTimestamp(source.getKey());
                nodeTimestamp = nodesSequence.getNodeTimestamp(node.getKey());

                edgeTime = nodeTimestamp - sourceTimestamp;
                edgesTime.put(edgeKey, new Long(edgeTime));
            }
        }
        resultMetaData = new ResultMetaData(nodesSequence.getStartTimestamp(), nodesSequence.getEndTimestamp(), nodesSequence
                .getNodesOccurences(), nodesSequence.getNodesDataReferences(), nodesSequence.getIdentifier());
        resultMetaData.setEdgesTime(edgesTime);
        resultMetaDatas.add(resultMetaData);

        // if the nodes sequence is longer than the current detected paradigm,
        // take it as more generic result paradigm
        if (paradigmWrapper == null ||
                nodesSequence.getLength() > getParadigmLength()) {
            paradigmWrapper = getGraphWrapperFromNodesSequence(nodesSequence);
        }
    }

    /**
     * build an edge key from the source and target nodes of the edge
     * @param source
     * @param target
     * @return
     */
    protected String getEdgeKey(TransactionDetectionNode source, TransactionDetectionNode target) {
        // This "source->target" format is shared by the edge maps built in addNodesSequence and by
        // the lookups in getAverageEdgeTime. Both go through this method so the keys match.
        StringBuffer edgeKey = new StringBuffer();
        edgeKey.append(source.getKey());
        edgeKey.append("->");
        edgeKey.append(target.getKey());

        return edgeKey.toString();
    }


    /**
     * add subresult to the child results if there is no result for same
     * paradigm in the child results, update information for the existing child
     * result with same paradigm otherwise
     *
     * @param result
     */
    public void addChildResult(TransactionDetectionResult result) {
        // Children are grouped by paradigm string, so results with equal strings merge into one
        // child. A result without a paradigm yields "", and all such results share one child.
        String paradigmString = getGraphParadigmString(result.paradigmWrapper);
        Integer index = (Integer) childResultsIndexing.get(paradigmString);
        TransactionDetectionResult tmp = null;
        /*
         * new paradigm case : add the result to the child results list and
         * update indexing
         */
        if (index == null) {
            childResults.add(result);
            // The stored value is the child's position in childResults. The list is only appended
            // to in this class, so stored positions stay valid.
            childResultsIndexing.put(paradigmString, new Integer(childResults
                    .size() - 1));
        } else {
            // update result information
            tmp = (TransactionDetectionResult) childResults.get(index.intValue());
            // Merging adds node occurrences and metadata only. The child's totals, instance counts
            // and edge averages stay stale until the update methods run again.
            tmp.updateFromResult(result);
        }
        /*
         * if the given paradigm is longer than the current detected paradigm,
         * then keep it as the main paradigm for root result
         */
        if (paradigmWrapper == null
                || result.getParadigmLength() > getParadigmLength()) {
            // The root shares the child's wrapper object rather than copying it. Only a strictly
            // longer paradigm replaces the current one, so on equal lengths the first one kept
            // wins.
            paradigmWrapper = result.paradigmWrapper;
        }
    }

    /**
     * update all resutMetaDatas, nodesOccurences based on the given result
     *
     * @param result
     */
    protected void updateFromResult(TransactionDetectionResult result) {
        HashMap resultNodesOccurences = result.getNodesOccurences();
        Iterator it = resultNodesOccurences.keySet().iterator();
        String key = null;
        Integer origNodesOccurencesInteger = null;
        int origNodesOccurences;
        int currentNodesOccurences;
        while (it.hasNext()) {
            key = (String) it.next();
            origNodesOccurencesInteger = (Integer) nodesOccurences.get(key);
            if (origNodesOccurencesInteger == null) {
                origNodesOccurences = 0;
            } else {
                origNodesOccurences = origNodesOccurencesInteger.intValue();
            }
            currentNodesOccurences = ((Integer) resultNodesOccurences.get(key))
                    .intValue();
            origNodesOccurences += currentNodesOccurences;

            nodesOccurences.put(key, new Integer(origNodesOccurences));
        }
        resultMetaDatas.addAll(result.getResultMetaDatas());
    }

    /**
     * filter current result by id with given result query
     *
     * @param resultQuery
     */
    protected void filterResultById(TransactionDetectionResultQuery resultQuery) {
        ResultMetaData resultMetaData = null;

        // Iterating from the end keeps the indexes of entries not yet visited stable while entries
        // are removed.
        for (int j = resultMetaDatas.size() - 1; j >= 0; j--) {
            resultMetaData = (ResultMetaData) resultMetaDatas.get(j);
            if (!resultMetaData.accept(resultQuery)) {
                // reduce accordingly number of instances and occurences if the
                // filter doesn't accept the meta data
                removeResultMetaData(resultMetaData);
            }
        }
    }

    /**
     * filter by time
     *
     * @param resultQuery
     */
    protected void filterResultByTime(TransactionDetectionResultQuery resultQuery) {
        ResultMetaData resultMetaData = null;
        long resultTime = -1;

        // A -1 on either threshold turns time filtering off entirely. Both bounds are inclusive.
        if (resultQuery.getMinTimeThreshold() == -1 ||
                resultQuery.getMaxTimeThreshold() == -1) {
            return;
        }
        for (int j = resultMetaDatas.size() - 1; j >= 0; j--) {
            resultMetaData = (ResultMetaData) resultMetaDatas.get(j);
            // An instance with an unknown start or end has a total time of 0. It is removed
            // whenever the minimum threshold is above 0.
            resultTime = resultMetaData.getTotalTime();
            if (resultTime < resultQuery.getMinTimeThreshold() || resultTime > resultQuery.getMaxTimeThreshold()) {
                removeResultMetaData(resultMetaData);
            }
        }
    }

    /**
     * remove meta data object from the result. It is assumed here that the
     * entire metadata time is not included and therefore nodes occurences are
     * updated accordingly
     *
     * @param 	resultMetaData
     * 			object to be removed
     */
    private void removeResultMetaData(ResultMetaData resultMetaData) {

        // ResultMetaData does not override equals, so removal is by identity and removes exactly
        // this object.
        resultMetaDatas.remove(resultMetaData);

        Iterator it = resultMetaData.nodesOccurences.keySet().iterator();
        String key = null;
        Integer resultMetaDataNodesOccurencesInteger = null;
        Integer nodesOccurencesInteger = null;
        while (it.hasNext()) {
            key = (String) it.next();
            resultMetaDataNodesOccurencesInteger = (Integer) resultMetaData.nodesOccurences
                    .get(key);
            nodesOccurencesInteger = (Integer) nodesOccurences.get(key);
            // Keys missing on either side are left alone. A count may fall to 0, but the key stays
            // in the map, so it still shows up in the XML and in event sums.
            if (resultMetaDataNodesOccurencesInteger != null
                    && nodesOccurencesInteger != null) {
                int newNodesOccurences = nodesOccurencesInteger.intValue()
                        - resultMetaDataNodesOccurencesInteger.intValue();
                nodesOccurences.put(key, new Integer(newNodesOccurences));
            }
        }
    }

    /**
     * simple getter method for the paradigm wrapper
     *
     * @return
     */
    public GraphWrapper getParadigmWrapper() {
        return paradigmWrapper;
    }

    /**
     * get the length of the paradigm (the longest path in the digraph)
     *
     * @return
     */
    public int getParadigmLength() {
        return getParadigmLength(paradigmWrapper);
    }

    /**
     * calculate the length of the given graph wrapper (the max length from the
     * head node)
     *
     * @param graphWrapper
     * @return
     */
    public int getParadigmLength(GraphWrapper graphWrapper) {
    	if (graphWrapper == null) {
    		return 0;
    	}
		return graphWrapper.graph.getMaxLength(graphWrapper.head);
    }

    /**
     * update totalTime
     */
    public void updateTotalTime() {
        this.totalTime = 0;
        ResultMetaData resultMetaData = null;
        for (int i = 0; i < resultMetaDatas.size(); i++) {
            resultMetaData = (ResultMetaData) resultMetaDatas.get(i);
            this.totalTime += resultMetaData.getTotalTime();
            // update min and max times
            handleInstanceTime(resultMetaData.getTotalTime());
        }
        TransactionDetectionResult childResult = null;
        for (int i = 0; i < childResults.size(); i++) {
            childResult = (TransactionDetectionResult) childResults.get(i);
            // Each child is recomputed first, so its total and min/max are current before being
            // added here.
            childResult.updateTotalTime();
            this.totalTime += childResult.getTotalTime();
            // handle min and max instances
            handleInstanceTime(childResult.getMaxInstanceTime());
            handleInstanceTime(childResult.getMinInstanceTime());

        }
    }

    /**
     * helper method for updating min and max instances of the result
     *
     * @param instanceTime
     */
    private void handleInstanceTime(long instanceTime) {
        // -1 means "not set yet", so the first time seen always becomes the minimum. The maximum
        // also starts at -1, so any non-negative time replaces it.
        if (this.minInstanceTime == -1 || instanceTime < this.minInstanceTime) {
            this.minInstanceTime = instanceTime;
        }

        if (instanceTime > this.maxInstanceTime) {
            this.maxInstanceTime = instanceTime;
        }
    }

    /**
     * get total time
     *
     * @return -
     */
    public long getTotalTime() {
        return totalTime;
    }

    /**
     * simple getter method for minInstanceTime
     *
     * @return
     */
    public long getMinInstanceTime() {
        return this.minInstanceTime;
    }

    /**
     * simple getter method for maxInstanceTime
     *
     * @return
     */
    public long getMaxInstanceTime() {
        return this.maxInstanceTime;
    }

    /**
     * get average time : total time/number of instances
     *
     * @return
     */
    public long getAverageTime() {
        // -1 signals that there is no average. The division truncates, so a total of 1000 over 3
        // instances gives 333. Neither getter recomputes anything, so totalTime and
        // numberOfInstances must both be updated first.
        if (getTotalTime() == -1 || getNumberOfInstances() == 0) {
            return -1;
        }

        return getTotalTime() / getNumberOfInstances();
    }

    /**
     * update information about edges time and instances
     */
    public void updateAverageEdgesTime() {
        ResultMetaData resultMetaData = null;
        HashMap edgesTime = null;
        Iterator it = null;
        String edgeKey = null;
        Long currentEdgeTimeLong = null;

        HashMap edgesTimes = new HashMap();
        Long edgeTimeLong = null;
        long edgeTime = 0;
        HashMap edgesOccurences = new HashMap();
        Integer edgeOccurencesInteger = null;
        int edgeOccurences = 0;

        // iterate through result meta data information about edges time
        for (int i = 0; i < resultMetaDatas.size(); i++) {
            resultMetaData = (ResultMetaData) resultMetaDatas.get(i);
            edgesTime = resultMetaData.getEdgesTime();

            // Every metadata entry must carry an edges map. addNodesSequence and
            // loadResultMetaData always set one.
            it = edgesTime.keySet().iterator();
            while (it.hasNext()) {
                edgeKey = (String) it.next();
                currentEdgeTimeLong = (Long) edgesTime.get(edgeKey);

                edgeTimeLong = (Long) edgesTimes.get(edgeKey);
                if (edgeTimeLong == null) {
                    edgeTime = 0;
                } else {
                    edgeTime = edgeTimeLong.longValue();
                }
                edgeTime += currentEdgeTimeLong.longValue();
                edgesTimes.put(edgeKey, new Long(edgeTime));

                edgeOccurencesInteger = (Integer) edgesOccurences.get(edgeKey);
                if (edgeOccurencesInteger == null) {
                    edgeOccurences = 0;
                } else {
                    edgeOccurences = edgeOccurencesInteger.intValue();
                }
                // The count is the number of instances containing the edge, so averages are per
                // instance.
                edgeOccurences++;
                edgesOccurences.put(edgeKey, new Integer(edgeOccurences));
            }
        }

        // Fresh maps replace the previous ones, so repeated calls do not double the sums. Children
        // keep their own maps and nothing is merged upward; getAverageEdgeTime falls back to the
        // children instead.
        this.edgesTime = new HashMap();
        this.edgesTime.putAll(edgesTimes);

        this.edgesOccurences = new HashMap();
        this.edgesOccurences.putAll(edgesOccurences);

        TransactionDetectionResult childResult = null;
        for (int i = 0; i < childResults.size(); i++) {
            childResult = (TransactionDetectionResult) childResults.get(i);
            childResult.updateAverageEdgesTime();
        }
    }

    /**
     * get the average time of the edge between the given nodes
     *
     * @param source
     * @param target
     * @return
     */
    public long getAverageEdgeTime(TransactionDetectionNode source, TransactionDetectionNode target) {
        // -1 is returned when no instance holds this edge. this.edgesTime and edgesOccurences are
        // only assigned in updateAverageEdgesTime, so that method must have run first.
        long averageEdgeTime = -1;

        String edgeKey = getEdgeKey(source, target);
        Long edgeTimeLong = (Long) this.edgesTime.get(edgeKey);

        Integer edgeOccurencesInteger = (Integer) edgesOccurences.get(edgeKey);
        int edgeOccurences;
        long edgeTime;

        // This falls back to the direct children, pooled as total time over total occurrences.
        // Children holding 300 over 2 and 100 over 1 give 400 / 3 = 133. Only one level down is
        // searched, and each child's maps must already be filled by updateAverageEdgesTime.
        if (edgeTimeLong == null || edgeOccurencesInteger == null) {
            TransactionDetectionResult childResult = null;
            HashMap edgesTime = null;
            HashMap edgesInstances = null;

            long totalEdgeTime = 0;
            int totalEdgesOccurences = 0;
            for (int i = 0; i < childResults.size(); i++) {
                childResult = (TransactionDetectionResult) childResults.get(i);
                edgesTime = childResult.edgesTime;
                edgesInstances = childResult.edgesOccurences;

                edgeTimeLong = (Long) edgesTime.get(edgeKey);
                if (edgeTimeLong == null) {
                    edgeTime = 0;
                } else {
                    edgeTime = edgeTimeLong.longValue();
                }
                totalEdgeTime += edgeTime;

                edgeOccurencesInteger = (Integer) edgesInstances.get(edgeKey);
                if (edgeOccurencesInteger == null) {
                    edgeOccurences = 0;
                } else {
                    edgeOccurences = edgeOccurencesInteger.intValue();
                }
                totalEdgesOccurences += edgeOccurences;
            }
            if (totalEdgesOccurences > 0) {
                averageEdgeTime = totalEdgeTime / totalEdgesOccurences;
            }
            return averageEdgeTime;
        }

        edgeTime = edgeTimeLong.longValue();
        edgeOccurences = edgeOccurencesInteger.intValue();

        // The count is at least 1, because entries are only created by incrementing. The division
        // truncates.
        averageEdgeTime = edgeTime / edgeOccurences;

        return averageEdgeTime;
    }

    /**
     * update number of instances for current result
     */
    public void updateNumberOfInstances() {
        this.numberOfInstances = 0;
        // This is the number of own instances plus each child's, recomputed recursively.
        this.numberOfInstances += resultMetaDatas.size();

        TransactionDetectionResult childResult = null;
        for (int i = 0; i < childResults.size(); i++) {
            childResult = (TransactionDetectionResult) childResults.get(i);
            childResult.updateNumberOfInstances();
            this.numberOfInstances += childResult.getNumberOfInstances();
        }
    }

    /**
     * get number of instances
     *
     * @return -
     */
    public int getNumberOfInstances() {
        return numberOfInstances;
    }

    /**
     * update number of events for current result with all it child results
     */
    public void updateNumberOfEvents() {
        this.numberOfEvents = 0;
        Set keys = nodesOccurences.keySet();
        Iterator it = keys.iterator();
        String key = null;
        Integer occurences = null;
        while (it.hasNext()) {
            key = (String) it.next();
            occurences = (Integer) nodesOccurences.get(key);
            // Events are the sum of own node occurrences plus all the children's, recomputed
            // recursively.
            this.numberOfEvents += occurences.intValue();
        }

        TransactionDetectionResult childResult = null;
        for (int i = 0; i < childResults.size(); i++) {
            childResult = (TransactionDetectionResult) childResults.get(i);
            childResult.updateNumberOfEvents();
            this.numberOfEvents += childResult.getNumberOfEvents();
        }
    }

    /**
     * get number of events
     *
     * @return -
     */
    public int getNumberOfEvents() {
        return numberOfEvents;
    }

    /**
     * simple getter method for nodesOccurences
     *
     * @return -
     */
    public HashMap getNodesOccurences() {
        return nodesOccurences;
    }

    /**
     * simply extract the nodes of the digraph from paradigm
     *
     * @return -
     */
    public String[] getNodes() {
        // A paradigm is required. Ids come back in vertex-set order.
        Set vertices = this.paradigmWrapper.graph.vertexSet();
        String[] nodes = new String[vertices.size()];
        Iterator it = vertices.iterator();
        TransactionDetectionNode node = null;
        int index = 0;
        while (it.hasNext()) {
            node = (TransactionDetectionNode) it.next();
            nodes[index++] = node.getLbmId();
        }

        return nodes;
    }

    /**
     * get number of logs included in the instances (simply summarize the
     * getNodes() size)
     *
     * @return -
     */
    public int getNumberOfLogs() {
        // This counts vertices of the paradigm graph.
        return getNodes().length;
    }

    /**
     * update number of hosts included in the instances (distinct hosts from
     * log-to-host mapping)
     *
     * @param logToHost
     *            log to host mapping
     */
    public void updateNumberOfHosts(HashMap logToHost) {
        String[] nodes = this.getNodes();
        HashSet hosts = new HashSet();
        String host = null;
        for (int j = 0; j < getNumberOfLogs(); j++) {
            // Logs with no host mapping are not counted. Children are updated but their counts are
            // not added to this one.
            host = (String) logToHost.get(nodes[j]);
            if (host == null || hosts.contains(host)) {
                continue;
            }
            hosts.add(host);
        }
        this.numberOfHosts = hosts.size();

        TransactionDetectionResult childResult = null;
        for (int i = 0; i < childResults.size(); i++) {
            childResult = (TransactionDetectionResult) childResults.get(i);
            childResult.updateNumberOfHosts(logToHost);
        }
    }

    /**
     * get number of hosts included in the instances (distinct hosts from
     * log-to-host mapping)
     *
     * @return -
     */
    public int getNumberOfHosts() {
        return numberOfHosts;
    }

    /**
     * get all result meta datas (not to be confused with child result meta
     * datas : only for current result)
     *
     * @return -
     */
    public ArrayList getResultMetaDatas() {
        return resultMetaDatas;
    }

    /**
     * get all child results
     *
     * @return -
     */
    public ArrayList getChildResults() {
        return childResults;
    }

    /**
     * get transaction percentage for the current result
     *
     * @return -
     */
    public double getTransactionPercentage() {
        return transactionPercentage;
    }

    /**
     * set transaction percentage : the percentage of current result based on
     * all criteria results analysis
     *
     * @param transactionPercentage
     *            -
     */
    public void setTransactionPercentage(double transactionPercentage) {
        this.transactionPercentage = transactionPercentage;
    }

    /**
     * update time instances : "normal" instances, "abnormal" instances etc....
     *
     * @param resultQuery
     */
    public void updateTimeInstances(TransactionDetectionResultQuery resultQuery) {
        long averageTime = getAverageTime();
        // Worked example with thresholds 10 and 50. Average 500, max 900 and min 200 give an above
        // distance of 400, a below distance of 300 and a max distance of 400. All three inputs
        // come from earlier updates of total time, instance count and min/max, which this method
        // does not redo.
        long maxAboveDistance = this.getMaxInstanceTime() - averageTime;
        long maxBelowDistance = averageTime - this.getMinInstanceTime();
        long maxDistance = Math.max(maxAboveDistance, maxBelowDistance);
        // Counting treats the larger of the two distances as 100 percent. The windows computed
        // below use each side's own distance instead.
        updateTimeInstances(resultQuery, averageTime, maxDistance);

        // update above and below min and max times
        long minAboveTime = (long) ((resultQuery
                .getMinTimeDistanceThreshold() / 100.0) * maxAboveDistance);
        // With the numbers above, minAboveTime = 500 + 0.1 * 400 = 540 and maxAboveTime = 500 +
        // 0.5 * 400 = 700.
        this.minAboveTime = minAboveTime + averageTime;

        long maxAboveTime = (long) ((resultQuery
                .getMaxTimeDistanceThreshold() / 100.0) * maxAboveDistance);
        this.maxAboveTime = maxAboveTime + averageTime;

        long maxBelowTime = (long) ((resultQuery
                .getMinTimeDistanceThreshold() / 100.0) * maxBelowDistance);
        // The below window mirrors it: maxBelowTime = 500 - 0.1 * 300 = 470 and minBelowTime = 500
        // - 0.5 * 300 = 350.
        this.maxBelowTime = averageTime - maxBelowTime;

        long minBelowTime = (long) ((resultQuery
                .getMaxTimeDistanceThreshold() / 100.0) * maxBelowDistance);
        this.minBelowTime = averageTime - minBelowTime;

    }

    /**
     * helper method for updating time instances
     *
     * @param resultQuery
     * @param averageTime
     * @param maxDistance
     */
    public void updateTimeInstances(TransactionDetectionResultQuery resultQuery,
                                    long averageTime, long maxDistance) {
        int minTimePercentageThreshold = resultQuery.getMinTimeDistanceThreshold();
        int maxTimePercentageThreshold = resultQuery.getMaxTimeDistanceThreshold();

        this.aboveTimeInstances = 0;
        this.belowTimeInstances = 0;
        long currentInstanceDistance;
        double currentInstanceDistancePercentage = 0;

        ResultMetaData resultMetaData = null;
        for (int i = 0; i < resultMetaDatas.size(); i++) {
            resultMetaData = (ResultMetaData) resultMetaDatas.get(i);
            // check if it is above time or below time
            if (resultMetaData.getTotalTime() >= averageTime) {
                currentInstanceDistance = resultMetaData.getTotalTime()
                        - averageTime;
                if (currentInstanceDistance > 0) {
                    currentInstanceDistancePercentage = TransactionDetectionHelper
                            .getPercentage(currentInstanceDistance, maxDistance);
                }
                // increase above time instances if the instance fits
                // distinctive profile
                if (currentInstanceDistancePercentage >= minTimePercentageThreshold
                        && currentInstanceDistancePercentage <= maxTimePercentageThreshold) {
                    this.aboveTimeInstances++;
                }
            } else {
                currentInstanceDistance = averageTime
                        - resultMetaData.getTotalTime();
                if (currentInstanceDistance > 0) {
                    currentInstanceDistancePercentage = TransactionDetectionHelper
                            .getPercentage(currentInstanceDistance, maxDistance);
                }
                // increase below time instances if the instance fits
                // distinctive profile
                if (currentInstanceDistancePercentage >= minTimePercentageThreshold
                        && currentInstanceDistancePercentage <= maxTimePercentageThreshold) {
                    this.belowTimeInstances++;
                }
            }
        }

        TransactionDetectionResult childResult = null;
        for (int i = 0; i < childResults.size(); i++) {
            childResult = (TransactionDetectionResult) childResults.get(i);
            // Each child is classified against its own average and spread, not this result's. Its
            // above and below counts are then added here.
            childResult.updateTimeInstances(resultQuery);
            this.aboveTimeInstances += childResult.getAboveTimeInstances();
            this.belowTimeInstances += childResult.getBelowTimeInstances();
        }
    }

    /**
     * simple getter for aboveTimeInstances
     *
     * @return -
     */
    public int getAboveTimeInstances() {
        return this.aboveTimeInstances;
    }

    /**
     * simple getter for minAboveTime
     * @return
     */
    public long getMinAboveTime() {
		return this.minAboveTime;
	}

	/**
	 * simple getter for maxAboveTime
	 * @return
	 */
	public long getMaxAboveTime() {
		return this.maxAboveTime;
	}

	/**
     * simple getter for belowTimeInstances
     *
     * @return -
     */
    public int getBelowTimeInstances() {
        return this.belowTimeInstances;
    }

    /**
     * simple getter for minBelowTime
     * @return
     */
    public long getMinBelowTime() {
		return this.minBelowTime;
	}

	/**
	 * simple getter for maxBelowTime
	 * @return
	 */
	public long getMaxBelowTime() {
		return this.maxBelowTime;
	}

	/**
	 * create a jgrapht graph based on the information from nodes sequence
	 * of analyzed graph
	 * @param nodesSequence
	 * @return
	 */
	private GraphWrapper getGraphWrapperFromNodesSequence(TransactionDetectionNodesSequence nodesSequence) {
		// This builds a chain: the first node is the head, and each later node gets an edge from
		// its predecessor. An empty sequence leaves head null.
		GraphWrapper wrapper = new GraphWrapper();
		LogicDirectedGraph graph = new LogicDirectedGraph(
				new EdgeFactory() {
					public Edge createEdge(Object sourceVertex,
							Object targetVertex) {
						return new SimpleEdgeParadigm(sourceVertex, targetVertex);
					}

				});
		ArrayList nodes = nodesSequence.getNodes();
		TransactionDetectionNode node = null;
		SimpleEdgeParadigm edge = null;
		for(int i = 0; i < nodes.size(); i++) {
			node = (TransactionDetectionNode) nodes.get(i);
			graph.addVertex(node);
			if (i == 0) {
				wrapper.head = node;
			} else {
				edge = (SimpleEdgeParadigm) graph.getEdgeFactory().createEdge(
						nodes.get(i - 1),
						node);
				graph.addEdge(edge);
			}

		}

		wrapper.graph = graph;
		return wrapper;
	}

    /**
     * get paradigm in a string format
     *
     * @return -
     */
    public String getParadigmString() {
        return getGraphParadigmString(this.paradigmWrapper);
    }

    /**
     * helper method for getting graph paradigm string
     *
     * @param wrapper
     * @return -
     */
    private String getGraphParadigmString(GraphWrapper wrapper) {
    	if (wrapper == null) {
    		return "";
    	}

        return getGraphParadigmString(wrapper.graph, wrapper.head);
    }

    /**
     * helper method for getting paradigm string
     *
     * @param graph -
     * @param head -
     * @return -
     */
    private String getGraphParadigmString(LogicDirectedGraph graph,
                                          TransactionDetectionNode head) {
        if (graph == null || head == null) {
        	return "";
        }

        StringBuffer paradigmString = new StringBuffer();
        List edges = null;
        SimpleEdgeParadigm edge = null;
        TransactionDetectionNode target = null;

		paradigmString.append(head.getKey());
		// Whatever order outgoingEdgesOf returns fixes the branch order in the string. This string
		// is the key of childResultsIndexing and the input to isSimilarTo, so graphs of the same
		// shape can still get different strings if their edge order differs.
		edges = graph.outgoingEdgesOf(head);
		if (edges.size() > 0) {
			paradigmString.append(" ( ");
			for (int i = 0; i < edges.size(); i++) {
				edge = (SimpleEdgeParadigm) edges
						.get(i);
				target = (TransactionDetectionNode) edge.getTarget();
				// The recursion keeps no visited set. The graph reachable from head must therefore
				// be acyclic, and a node reachable by two paths is written once per path. A chain
				// A->B->C gives "A ( B ( C )  ) ", and sibling branches are separated by " , ".
				paradigmString.append(getGraphParadigmString(graph, target));
				if (i < edges.size() - 1) {
					paradigmString.append(" , ");
				}
			}
			paradigmString.append(" ) ");
		}

        return paradigmString.toString();
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#clone()
     */
    public Object clone() throws CloneNotSupportedException {
        TransactionDetectionResult result = (TransactionDetectionResult) super
                .clone();
        // Maps and lists are copied, but the metadata objects, paradigmWrapper and the edge maps
        // are shared with the original. Children are cloned recursively.
        result.nodesOccurences = new HashMap(this.nodesOccurences);
        result.resultMetaDatas = new ArrayList(this.resultMetaDatas);
        result.childResults = new ArrayList();
        TransactionDetectionResult child = null;
        for (int i = 0; i < this.childResults.size(); i++) {
            child = (TransactionDetectionResult) this.childResults.get(i);
            result.childResults.add(child.clone());
        }
        // The copied indexes stay correct because the cloned children keep their original order.
        result.childResultsIndexing = new HashMap(this.childResultsIndexing);

        return result;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    public String toString() {
        if (paradigmWrapper == null) {
            return "";
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append("paradigm: ");
        buffer.append(getGraphParadigmString(paradigmWrapper.graph, paradigmWrapper.head));
        buffer.append(", totalTime: ");
        buffer.append(totalTime);
        buffer.append(", numberOfInstances: ");
        buffer.append(numberOfInstances);

        return buffer.toString();
    }

    /*
     * (non-Javadoc)
     *
     * @see zalmerio.config.XmlCofingFile#getConfiguration(org.w3c.dom.Document)
     */
    public Element getConfiguration(Document doc) {
        Element elem = null;
        Element e = null;
        Element paradigmWrapperElement = null;
        Element nodesOccurencesElement = null;
        Element childResultsElement = null;
        Element childResultsIndexingElement = null;

        elem = doc.createElement(TRANSACTION_DETECTION_RESULT_TAG);
        if (elem != null) {
            /*
             * save paradigm wrapper information
             */
            paradigmWrapperElement = doc.createElement(PARADIGM_WRAPPER_TAG);
            if (paradigmWrapperElement != null) {

                // paradigmWrapper must be set before serializing.
                e = this.paradigmWrapper.getConfiguration(doc);
                if (e != null) {
                    paradigmWrapperElement.appendChild(e);
                }

                elem.appendChild(paradigmWrapperElement);
            }

            /*
             * save nodes occurences information
             */
            nodesOccurencesElement = doc.createElement(NODES_OCCURENCES_TAG);
            if (nodesOccurencesElement != null) {
                if (nodesOccurences.size() > 0) {
                    Iterator it = nodesOccurences.keySet().iterator();
                    String key = null;
                    Integer occurences = null;
                    while (it.hasNext()) {
                        key = (String) it.next();
                        occurences = (Integer) nodesOccurences.get(key);
                        e = doc.createElement(NODE_OCCURENCE_TAG);
                        if (e != null) {
                            e.setAttribute(NODE_OCCURENCE_KEY_ATT, key);
                            e.setAttribute(NODE_OCCURENCE_OCCURENCES_ATT,
                                    occurences.toString());
                            nodesOccurencesElement.appendChild(e);
                        }
                    }
                }

                elem.appendChild(nodesOccurencesElement);
            }

            /*
             * save child results information
             */
            childResultsElement = doc.createElement(CHILD_RESULTS_TAG);
            if (childResultsElement != null) {
                if (childResults.size() > 0) {
                    for (int i = 0; i < childResults.size(); i++) {
                        TransactionDetectionResult childResult = (TransactionDetectionResult) childResults
                                .get(i);
                        // Child ids come from this result's id and the child's position. Root "r"
                        // gives children "r_0" and "r_1", and grandchildren such as "r_0_0". Each
                        // id names that child's metadata file, and setConfiguration rebuilds the
                        // same ids from element order. So the order of childResults must stay the
                        // same between saving and loading.
                        childResult.setResultId(this.resultId + "_" + Integer.toString(i));
                        e = childResult.getConfiguration(doc);
                        if (e != null) {
                            childResultsElement.appendChild(e);
                        }
                    }
                }

                elem.appendChild(childResultsElement);
            }

            /*
             * save child results indexing information
             */
            childResultsIndexingElement = doc
                    .createElement(CHILD_RESULTS_INDEXING_TAG);
            if (childResultsIndexingElement != null) {
                if (childResultsIndexing.size() > 0) {
                    Iterator it = childResultsIndexing.keySet().iterator();
                    String key = null;
                    Integer index = null;
                    while (it.hasNext()) {
                        key = (String) it.next();
                        index = (Integer) childResultsIndexing.get(key);
                        e = doc.createElement(CHILD_RESULT_INDEX_TAG);
                        if (e != null) {
                            e.setAttribute(CHILD_RESULT_INDEX_KEY_ATT, key);
                            e.setAttribute(CHILD_RESULT_INDEX_INDEX_ATT, index
                                    .toString());
                            childResultsIndexingElement.appendChild(e);
                        }
                    }
                }

                elem.appendChild(childResultsIndexingElement);
            }

            // Instance metadata is not part of the XML. It is written as a side effect to a
            // separate text file named after resultId, so resultId must be set before serializing.
            // Saving also sorts resultMetaDatas in place.
            saveResultMetaDatas();
        }

        return elem;
    }

    /*
     * (non-Javadoc)
     *
     * @see zalmerio.config.XmlCofingFile#setConfiguration(org.w3c.dom.Element)
     */
    public void setConfiguration(Element elem) {
        // Values are added to whatever this result already holds, so this is meant for a fresh
        // instance.
        List paradigmWrapperElements = XMLUtil.getChildsElementsByTagName(elem, this.PARADIGM_WRAPPER_TAG);
        Element paradigmWrapperElement = null;
        if (paradigmWrapperElements != null &&
                paradigmWrapperElements.size() > 0) {
            paradigmWrapperElement = (Element) paradigmWrapperElements.get(0);
            this.paradigmWrapper = new GraphWrapper();
            this.paradigmWrapper.setConfiguration(paradigmWrapperElement);
        }

        List nodesOccurencesElements = XMLUtil.getChildsElementsByTagName(elem, this.NODES_OCCURENCES_TAG);
        Element nodesOccurencesElement = null;
        List nodesOccurenceElements = null;
        Element nodesOccurenceElement = null;
        String key = null, occurences = null;
        if (nodesOccurencesElements != null &&
                nodesOccurencesElements.size() > 0) {
            nodesOccurencesElement = (Element) nodesOccurencesElements.get(0);
            nodesOccurenceElements = XMLUtil.getChildsElementsByTagName(nodesOccurencesElement, this.NODE_OCCURENCE_TAG);
            if (nodesOccurenceElements != null &&
                    nodesOccurenceElements.size() > 0) {
                for (int i = 0; i < nodesOccurenceElements.size(); i++) {
                    nodesOccurenceElement = (Element) nodesOccurenceElements.get(i);
                    key = nodesOccurenceElement.getAttribute(this.NODE_OCCURENCE_KEY_ATT);
                    occurences = nodesOccurenceElement.getAttribute(this.NODE_OCCURENCE_OCCURENCES_ATT);
                    // A non-numeric occurrences attribute throws NumberFormatException and stops
                    // loading.
                    this.nodesOccurences.put(key, new Integer(occurences));
                }
            }
        }

        List childResultsElements = XMLUtil.getChildsElementsByTagName(elem, this.CHILD_RESULTS_TAG);
        Element childResultsElement = null;
        List childResultElements = null;
        Element childResultElement = null;
        TransactionDetectionResult childResult = null;
        if (childResultsElements != null &&
                childResultsElements.size() > 0) {
            childResultsElement = (Element) childResultsElements.get(0);
            childResultElements = XMLUtil.getChildsElementsByTagName(childResultsElement, this.TRANSACTION_DETECTION_RESULT_TAG);
            if (childResultElements != null &&
                    childResultElements.size() > 0) {
                for (int i = 0; i < childResultElements.size(); i++) {
                    childResultElement = (Element) childResultElements.get(i);
                    // Children loaded from XML get this result's processId, so their metadata
                    // files are looked up under the same base directory.
                    childResult = new TransactionDetectionResult(processId);
                    // The id must be set before setConfiguration runs. The nested
                    // loadResultMetaDatas call uses it to find the "<id>.md" file, with the same
                    // naming scheme that getConfiguration used.
                    childResult.setResultId(this.resultId + "_" + Integer.toString(i));
                    childResult.setConfiguration(childResultElement);

                    this.childResults.add(childResult);
                }
            }
        }

        List childResultsIndexingElements = XMLUtil.getChildsElementsByTagName(elem, this.CHILD_RESULTS_INDEXING_TAG);
        Element childResultsIndexingElement = null;
        List childResultIndexingElements = null;
        Element childResultIndexingElement = null;
        String index = null;
        if (childResultsIndexingElements != null &&
                childResultsIndexingElements.size() > 0) {
            childResultsIndexingElement = (Element) childResultsIndexingElements.get(0);
            childResultIndexingElements = XMLUtil.getChildsElementsByTagName(childResultsIndexingElement, this.CHILD_RESULT_INDEX_TAG);
            if (childResultIndexingElements != null &&
                    childResultIndexingElements.size() > 0) {
                for (int i = 0; i < childResultIndexingElements.size(); i++) {
                    childResultIndexingElement = (Element) childResultIndexingElements.get(i);
                    key = childResultIndexingElement.getAttribute(this.CHILD_RESULT_INDEX_KEY_ATT);
                    index = childResultIndexingElement.getAttribute(this.CHILD_RESULT_INDEX_INDEX_ATT);
                    // The indexing is read back as saved, not rebuilt from the loaded children.
                    this.childResultsIndexing.put(key, new Integer(index));
                }
            }
        }

        // resultId must already be set, since the metadata file is named after it.
        loadResultMetaDatas();
    }

    /**
     * set current result id
     *
     * @param resultId -
     */
    public void setResultId(String resultId) {
        this.resultId = resultId;
    }

    /**
     * save result meta datas to simple text files
     */
    private void saveResultMetaDatas() {
        String METADATAS_DIRECTORY = "metaDatas";
        String baseDirectory = TransactionDetectionManager
                .getBaseDirectoryForProcess(this.processId);
        // Without a base directory for the process nothing is saved. With no metadata, no file is
        // written.
        if (baseDirectory == null) {
            return;
        }

        if (resultMetaDatas.size() > 0) {
            // sort the metadatas by start time
            Collections.sort(this.resultMetaDatas, new Comparator() {
                public int compare(Object o1, Object o2) {
                    ResultMetaData r1 = (ResultMetaData) o1;
                    ResultMetaData r2 = (ResultMetaData) o2;
                    if (r1.getStartTime() == -1) {
                        return r2.getStartTime() == -1 ? 0 : -1;
                    }
                    if (r2.getStartTime() == -1) {
                        return 1;
                    }
                    if (r1.getStartTime() < r2.getStartTime()) {
                        return -1;
                    }
                    return r1.getStartTime() == r2.getStartTime() ? 0 : 1;
                }

            });

            File dir = null;
            File f = null;
            PrintWriter pw = null;
            try {
                // The directory name is appended without a separator, so the base directory must
                // end with one.
                dir = new File(baseDirectory + METADATAS_DIRECTORY);
                dir.mkdirs();
                f = new File(dir, resultId + ".md");
                // Autoflush is on. Write errors are logged, not thrown.
                pw = new PrintWriter(new FileOutputStream(f), true);
                ResultMetaData resultMetaData = null;
                String metaDataStr = null;
                for (int i = 0; i < resultMetaDatas.size(); i++) {
                    resultMetaData = (ResultMetaData) resultMetaDatas.get(i);
                    metaDataStr = resultMetaData.toString();
                    pw.println(metaDataStr);
                }
            } catch (Exception e) {
                log.error(
                        "Failed to save result meta datas, process id is "
                                + this.processId + ", result id is "
                                + this.resultId, e);
            } finally {
                if (pw !=  null) {
                    pw.close();
                }
            }
        }
    }

    /**
     * load result meta datas from simple text files
     */
    private void loadResultMetaDatas() {
        String METADATAS_DIRECTORY = "metaDatas";
        String baseDirectory = TransactionDetectionManager
                .getBaseDirectoryForProcess(this.processId);
        if (baseDirectory == null) {
            return;
        }

        File dir = null;

        dir = new File(baseDirectory + METADATAS_DIRECTORY);
        File f = new File(dir, resultId + ".md");
        // A missing file leaves resultMetaDatas as it is.
        if (f.exists()) {
            loadResultMetaData(f);
        }
    }

    /**
     * load ResultMetaData objects from given File (f), one per line
     *
     * @param f
     */
    private void loadResultMetaData(File f) {
        final int START_TIME_INDEX = 0;
        final int END_TIME_INDEX = 1;
        final int NODES_OCCURENCES_INDEX = 2;
        final int NODES_DATA_REFERENCES_INDEX = 3;
        final int ID_INDEX = 4;
        final int EDGES_TIME_INDEX = 5;

        BufferedReader br = null;
        String currentLine = null;
        String[] data = null;
        ResultMetaData current = null;

        String startTime = null;
        String endTime = null;
        String nodesOccurencesStr = null;
        String nodesDataReferencesStr = null;
        String id = null;
        String edgesTimeStr = null;

        HashMap nodesOccurences = null;
        HashMap nodesDataReferences = null;
        HashMap edgesTime = null;

        try {
            br = new BufferedReader(new FileReader(f));
            while ((currentLine = br.readLine()) != null) {
                // DELIM contains "$", which String.split reads as a regex metacharacter, so each
                // "$" is escaped. "$;$" becomes the pattern "\$;\$". split drops trailing empty
                // fields, so the last field of a line must not be empty or the index lookup below
                // throws.
                data = currentLine.split(ZalmerioUtil.replaceAll(TransactionDetectionResult.ResultMetaData.DELIM, "$", "\\$"));
                if (data.length > 0) {
                    // Field positions must match the order ResultMetaData.toString writes them:
                    // start, end, node occurrences, data references, id, edges time. A line with
                    // fewer fields throws, which ends loading for the rest of the file. Lines read
                    // before it stay loaded.
                    startTime = data[START_TIME_INDEX];
                    endTime = data[END_TIME_INDEX];
                    nodesOccurencesStr = data[NODES_OCCURENCES_INDEX];
                    nodesOccurences = new HashMap();
                    TransactionDetectionHelper.populateMapFromString(nodesOccurencesStr, nodesOccurences, TransactionDetectionHelper.INTEGER_VALUE_MAP_MODE);
                    nodesDataReferencesStr = data[NODES_DATA_REFERENCES_INDEX];
                    nodesDataReferences = new HashMap();
                    TransactionDetectionHelper.populateMapFromString(nodesDataReferencesStr, nodesDataReferences);
                    id = data[ID_INDEX];
                    current = new ResultMetaData(Long
                            .parseLong(startTime), Long.parseLong(endTime),
                            nodesOccurences, nodesDataReferences, id);

                    edgesTimeStr = data[EDGES_TIME_INDEX];
                    edgesTime = new HashMap();
                    TransactionDetectionHelper.populateMapFromString(edgesTimeStr, edgesTime, TransactionDetectionHelper.LONG_VALUE_MAP_MODE);
                    current.setEdgesTime(edgesTime);

                    this.resultMetaDatas.add(current);
                }
            }
        } catch (Exception e) {
            // Failures are only logged, so a result can come back with partial or no metadata and
            // the caller is not told.
            log.error(
                            "Failed to load result meta datas, process id is "
                                    + this.processId + ", result id is " + this.resultId);
        } finally {
        	if (br != null) {
        		try { br.close(); } catch (Exception e) {}
        	}
        }
    }

    /**
     * wrapping a jgrapht graph in a wrapper class, also having a "head" node
     * for the graph
     */
    public class GraphWrapper implements XmlCofingFile {
        /*
		 * XML node naming
		 */
        public static final String GRAPH_WRAPPER_TAG = "GraphWrapper";
        public static final String HEAD_TAG = "Head";
        public static final String HEAD_ID_ATT = "id";
        public static final String NODES_TAG = "Nodes";
        public static final String EDGES_TAG = "Edges";
        public static final String EDGE_TAG = "Edge";
        public static final String EDGE_SOURCE_ATT = "source";
        public static final String EDGE_TARGET_ATT = "target";

        /**
         * reference node of the graph rooting it
         */
        public TransactionDetectionNode head;
        /**
         * jgrapht graph representation of the paradigm extracted in the result
         */
        public LogicDirectedGraph graph;

        /**
         * Nodes are written with their own configuration, and edges only by their endpoint keys.
         * Node keys must therefore be unique within the graph, and head must be set.
         */
        public Element getConfiguration(Document doc) {
            Element elem = null;
            Element e = null;
            Element headElement = null;
            Element nodesElement = null;
            Element edgesElement = null;
            Element edgeElement = null;

            elem = doc.createElement(GRAPH_WRAPPER_TAG);
            if (elem != null) {
                /*
                 * keep wrapper head id info
                 */
                headElement = doc.createElement(HEAD_TAG);
                if (headElement != null) {
                    headElement.setAttribute(HEAD_ID_ATT, head.getKey());
                    elem.appendChild(headElement);
                }
                /*
                 * save nodes info to nodesElement
                 */
                nodesElement = doc.createElement(NODES_TAG);
                if (nodesElement != null) {
                    Set nodes = graph.vertexSet();
                    if (nodes.size() > 0) {
                        Iterator it = nodes.iterator();
                        TransactionDetectionNode node = null;
                        while (it.hasNext()) {
                            node = (TransactionDetectionNode) it.next();
                            e = node.getConfiguration(doc);
                            if (e != null) {
                                nodesElement.appendChild(e);
                            }
                        }
                    }

                    elem.appendChild(nodesElement);
                }

                /*
                 * save edges info to edgeElement
                 */
                edgesElement = doc.createElement(EDGES_TAG);
                if (edgesElement != null) {
                    Set edges = graph.edgeSet();
                    if (edges.size() > 0) {
                        Iterator it = edges.iterator();
                        SimpleEdgeParadigm edge = null;
                        TransactionDetectionNode source = null;
                        TransactionDetectionNode target = null;
                        while (it.hasNext()) {
                            edge = (SimpleEdgeParadigm) it.next();
                            edgeElement = doc.createElement(EDGE_TAG);
                            if (edgeElement != null) {
                                source = (TransactionDetectionNode) edge.getSource();
                                if (source != null) {
                                    edgeElement.setAttribute(EDGE_SOURCE_ATT, source.getKey());
                                }
                                target = (TransactionDetectionNode) edge.getTarget();
                                if (target != null) {
                                    edgeElement.setAttribute(EDGE_TARGET_ATT, target.getKey());
                                }

                                edgesElement.appendChild(edgeElement);
                            }
                        }
                    }

                    elem.appendChild(edgesElement);
                }
            }

            return elem;
        }

        public void setConfiguration(Element elem) {
            // This expects the element that contains the GraphWrapper element, matching how the
            // result nests it under ParadigmWrapper.
            Element graphWrapperElement = XMLUtil.getElementByTagName(elem, this.GRAPH_WRAPPER_TAG);
            if (graphWrapperElement != null) {
                this.graph = new LogicDirectedGraph(
                        new EdgeFactory() {
                            public Edge createEdge(Object sourceVertex,
                                                   Object targetVertex) {
                                return new SimpleEdgeParadigm(sourceVertex, targetVertex);
                            }

                        });
                /*
                 * extract nodes information
                 */
                Element nodesElement = XMLUtil.getElementByTagName(graphWrapperElement, this.NODES_TAG);
                List nodeElements = null;
                Element nodeElement = null;
                TransactionDetectionNode node = null;
                HashMap nodesMapping = new HashMap();
                // Nodes must be read before edges, since edges are resolved by key through
                // nodesMapping. A repeated key keeps the last node read.
                if (nodesElement != null) {
                    nodeElements = XMLUtil.getChildsElementsByTagName(nodesElement, "TransactionDetectionNode");
                    if (nodeElements != null &&
                            nodeElements.size() > 0) {
                        for (int i = 0; i < nodeElements.size(); i++) {
                            nodeElement = (Element) nodeElements.get(i);
                            node = new TransactionDetectionNode();
                            node.setConfiguration(nodeElement);

                            this.graph.addVertex(node);

                            nodesMapping.put(node.getKey(), node);
                        }
                    }
                }

                /*
                 * extract edges information
                 */
                Element edgesElement = XMLUtil.getElementByTagName(graphWrapperElement, this.EDGES_TAG);
                List edgeElements = null;
                Element edgeElement = null;
                String sourceKey = null, targetKey = null;
                TransactionDetectionNode source = null, target = null;
                SimpleEdgeParadigm edge = null;
                if (edgesElement != null) {
                    edgeElements = XMLUtil.getChildsElementsByTagName(edgesElement, this.EDGE_TAG);
                    if (edgeElements != null &&
                            edgeElements.size() > 0) {
                        for (int i = 0; i < edgeElements.size(); i++) {
                            edgeElement = (Element) edgeElements.get(i);
                            sourceKey = edgeElement.getAttribute(this.EDGE_SOURCE_ATT);
                            source = (TransactionDetectionNode) nodesMapping.get(sourceKey);
                            targetKey = edgeElement.getAttribute(this.EDGE_TARGET_ATT);
                            target = (TransactionDetectionNode) nodesMapping.get(targetKey);
                            // Edges naming an unknown key are skipped.
                            if (source != null &&
                                    target != null) {
                                edge = new SimpleEdgeParadigm(source, target);
                                this.graph.addEdge(edge);
                            }
                        }
                    }
                }

                /*
                 * restore head node reference
                 */
                Element headElement = XMLUtil.getElementByTagName(graphWrapperElement, this.HEAD_TAG);
                String headId = null;
                if (headElement != null) {
                    headId = headElement.getAttribute(HEAD_ID_ATT);
                    // A missing or unknown head id leaves head null, which makes the paradigm
                    // string empty.
                    this.head = (TransactionDetectionNode) nodesMapping.get(headId);
                }
            }
        }

        /**
         * Blocks that are equal after trimming are ignored. A block with text on both sides means
         * the paradigms differ. A block empty on one side is an insertion, and insertions are
         * tolerated only while they all fall on the same side, so one paradigm may extend the
         * other. The enclosing result's paradigmWrapper must be set.
         */
        public boolean isSimilarTo(GraphWrapper other) {
        	// compares the enclosing result's paradigm with the other wrapper
        	String thisParadigmString = TransactionDetectionResult.this.getGraphParadigmString(
        			TransactionDetectionResult.this.paradigmWrapper.graph,
        			TransactionDetectionResult.this.paradigmWrapper.head);
        	String otherParadigmString = TransactionDetectionResult.this.getGraphParadigmString(other.graph, other.head);
        	StringsSimilarityComputation computation = new StringsSimilarityComputation();
        	StringsSimilarityQuery query = new StringsSimilarityQuery(thisParadigmString, otherParadigmString);
        	StringsSimilarityResult result = (StringsSimilarityResult) computation.computeSimilarity(query);
        	ArrayList blocks = result.getStringsBlocks();
        	int string1EmptyBlocks = 0;
        	int string2EmptyBlocks = 0;

        	/*
        	 * if there are no blocks => same paradigms strings => consider
        	 * same paradigm
        	 */
        	if (blocks != null) {
        		StringsBlocks stringsBlocks = null;
            	String string1Block = null;
            	String string2Block = null;
            	boolean string1BlockEmpty;
            	boolean string2BlockEmpty;
        		for (int i = 0; i < blocks.size(); i++) {
        			string1BlockEmpty = false;
        			string2BlockEmpty = false;
        			stringsBlocks = (StringsBlocks) blocks.get(i);
        			string1Block = stringsBlocks.getString1Block().trim();
        			string2Block = stringsBlocks.getString2Block().trim();

        			if (string1Block.equals(string2Block)) {
        				continue;
        			}
        			string1BlockEmpty = string1Block.length() == 0;
        			string2BlockEmpty = string2Block.length() == 0;

        			if (!string1BlockEmpty && !string2BlockEmpty) {
        				// if there are paradigms differing => return no similar paradigms
        				return false;
        			}

            		/*
        			 * check if both strings have differing empty blocks =>
        			 * considered that the paradigms aren't similar
        			 */
        			if (string1BlockEmpty) {
        				string1EmptyBlocks++;
        			}
        			if (string2BlockEmpty) {
        				string2EmptyBlocks++;
        			}
        			if (string1EmptyBlocks > 0 && string2EmptyBlocks > 0) {
        				return false;
        			}
        		}
        	}
			return true;
        }

        /**
         * This prints the enclosing result's paradigm, not this wrapper's own graph.
         */
        public String toString() {
            return getGraphParadigmString(paradigmWrapper);
        }
    }

    /**
     * specific instance class for information in the result
     */
    public class ResultMetaData {
        /**
         * XML node naming
         */
        public static final String RESULT_METADATA_TAG = "ResultMetaData";
        public static final String START_TIME_ATT = "startTime";
        public static final String END_TIME_ATT = "endTime";

        /**
         * delimeter to separate the data inside
         */
        public static final String DELIM = "$;$";
        /**
         * empty data placeholder inside the data string
         */
        public static final String EMPTY_DATA = "-";

        /**
         * start time of the analyzed instance
         */
        private long startTime;
        /**
         * end time of the analyzed instance
         */
        private long endTime;
        /**
         * nodes occurences in instance
         */
        private HashMap nodesOccurences;
        /**
         * simple references to data storage for every node instance
         */
        private HashMap nodesDataReferences;
        /**
         * identifier of the result
         */
        private String id;

        /**
         * edgesTimes mapping (keys being the "edgeKeys" and values being times)
         */
        private HashMap edgesTime;

        /**
         * Constructor
         */
        ResultMetaData(long startTime, long endTime, HashMap nodesOccurences,
                       HashMap nodesDataReferences, String id) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.nodesOccurences = nodesOccurences;
            this.nodesDataReferences = nodesDataReferences;
            this.id = id;
        }

        /**
         * simple getter method for instance startTime
         *
         * @return -
         */
        public long getStartTime() {
            return startTime;
        }

        /**
         * simple getter method for instance endTime
         *
         * @return -
         */
        public long getEndTime() {
            return endTime;
        }

        /**
         * get instance total time
         *
         * @return -
         */
        public long getTotalTime() {
            // An unknown start or end gives 0 rather than a meaningless span. Start 1000 and end
            // 1600 give 600.
            if (startTime == -1 || endTime == -1) {
                return 0;
            }
            return endTime - startTime;
        }

        /**
         * simple getter method for instance id
         *
         * @return -
         */
        public String getId() {
            return id;
        }

        /**
         * return the occurences of the given node in the instance
         *
         * @param key
         * @return -1 if there are no occurences stored for the node, the
         *         stored occurences otherwise
         */
        public int getNodeOccurences(String key) {
            // -1 distinguishes "no entry" from a stored count of 0.
            int nodeOccurences = -1;
            Integer nodeOccurencesInteger = null;
            if (this.nodesOccurences != null) {
                nodeOccurencesInteger = (Integer) this.nodesOccurences.get(key);
                if (nodeOccurencesInteger != null) {
                    nodeOccurences = nodeOccurencesInteger.intValue();
                }

            }

            return nodeOccurences;
        }

        /**
         * get node data reference key in the data storage
         * @param key
         * @return
         */
        public String getNodeDataReferenceKey(String key) {
            String dataReferenceKey = null;

            if (this.nodesDataReferences != null) {
                dataReferenceKey = (String) this.nodesDataReferences.get(key);
            }

            return dataReferenceKey;
        }

        /**
         * check if the given instance is accepted by the specified
         * resultQuery (filter by id)
         *
         * @param resultQuery
         * @return
         */
        public boolean accept(TransactionDetectionResultQuery resultQuery) {
            String idFilter = resultQuery.getIdfilter();
            // This is a substring match on the id. An empty filter accepts every instance, and a
            // null filter throws.
            if (getId().indexOf(idFilter) == -1) {
                return false;
            }
            return true;
        }

        /**
         * update edgesTime map : add an edge time to the mapping (after a calculation, it
         * is for new edge or an overriding of existing edge)
         * @param key -
         * @param time -
         */
        public void addEdgeTime(String key, long time) {
            // edgesTime must be set first through setEdgesTime, because the constructor does not
            // create it.
            this.edgesTime.put(key, new Long(time));
        }

        /**
         * simple getter for time of a certain edge
         * @param key -
         * @return
         */
        public long getEdgeTime(String key) {
            if (key == null) {
                return -1;
            }
            Long edgeTimeLong = (Long) this.edgesTime.get(key);
            if (edgeTimeLong == null) {
                return -1;
            }
            return edgeTimeLong.longValue();
        }

        /**
         * simple getter method for edgesTime
         * @return
         */
        public HashMap getEdgesTime() {
            return this.edgesTime;
        }

        /**
         * simple setter method for edgesTime
         * @param edgesTime
         */
        public void setEdgesTime(HashMap edgesTime) {
            this.edgesTime = edgesTime;
        }

        /**
         * get string represenation of the object
         */
        public String toString() {
            // loadResultMetaData parses exactly this field order, with a DELIM after every field
            // including the last. Changing either one breaks reading files already written. No
            // field value may contain DELIM.
            StringBuffer buffer = new StringBuffer();
            buffer.append(this.startTime);
            buffer.append(DELIM);
            buffer.append(this.endTime);
            buffer.append(DELIM);
            /*
             * add nodes occurences info
             */
            String nodesOccurencesString = TransactionDetectionHelper.getMapAsString(nodesOccurences);
            buffer.append(nodesOccurencesString);
            buffer.append(DELIM);
            /*
             * add nodes data references info
             */
            String nodesDataReferencesString = TransactionDetectionHelper.getMapAsString(nodesDataReferences);
            buffer.append(nodesDataReferencesString);
            buffer.append(DELIM);
            /*
             * add id info
             */
            buffer.append(this.id);
            buffer.append(DELIM);
            /*
             * add edgesTime info
             */
            String edgesTimeString = TransactionDetectionHelper.getMapAsString(this.edgesTime);
            buffer.append(edgesTimeString);
            buffer.append(DELIM);

            return buffer.toString();
        }
    }
}
