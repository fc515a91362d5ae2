package zalmerio.logic.detect;

import java.util.ArrayList;
import java.util.HashMap;

import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.util.DateUtil;

/**
 *	<code>TransactionDetectionNodesSequence</code>
 * is a class the represents a sequence of nodes, as detected
 * in the log files. A nodes sequence is a set of nodes that appear
 * one after the other in the log files in the exact same order, regardless
 * of what nodes come between them. For example, if we have 5 nodes
 * <code>A,B,C,D,E</code>, and in a log file we see <code>A,F,B,G,C</code>,
 * then the sequence <code>A->B->C</code> is considered as a nodes sequence
 * that exists in the log file.
 */
public class TransactionDetectionNodesSequence{
	
	/**
	 * Helps to identify the nodes sequence, mainly in the GUI scenarios
	 */
	private String identifier = null;
	
	/**
	 * This is the nodes sequence. It occurs
	 * one after another in the given order,
	 * regardless of what nodes come between them
	 */
	private ArrayList nodes = new ArrayList();
	
	/**
	 * A map of the nodes occurences. Holds a map
	 * of node key to a number representing
	 * how many times we encountered this node 
	 * in the sequence, since a sequence can contain
	 * the same node several times
	 */
	private HashMap nodesOccurences = new HashMap(); // String to Integer
	
	/**
	 * A map of the nodes timestamps, corresponding to the
	 * nodesOccurences map. Holds a map
	 * of node key to the timestamp of the latest
	 * node occurence
	 */
	private HashMap nodesTimestamps = new HashMap(); // String to Long

    /**
     * A map that holds the nodes data references.
     * Keeps a map of node key to node data reference key.
     */
	private HashMap nodesDataReferences = new HashMap(); // String to String
	
	/**
	 * Holds the sequence start timestamp.
	 * The start timestamp is the first event
	 * in the sequence, in timewise terms.
	 * We also have an end timestamp representing
	 * the last event in the sequence, in timewise
	 * terms. The time time is the time difference
	 * between these two timestamps, in milliseconds
	 */
	private long startTimestamp = -1;
	
	/**
	 * Holds the sequence end timestamp.
	 * The end timestamp is the last event
	 * in the sequence, in timewise terms.
	 * We also have a start timestamp representing
	 * the first event in the sequence, in timewise
	 * terms. The time time is the time difference
	 * between these two timestamps, in milliseconds
	 */
	private long endTimestamp = -1;
	
	
	/**
	 * Comstructs an empty nodes sequence
	 */
	public TransactionDetectionNodesSequence(){
		
	}
	

	/**
	 * Comstructs an empty nodes sequence with 
	 * the given identifier
	 */
	public TransactionDetectionNodesSequence(String identifier){
		this.identifier = identifier;
	}
	

	
	/**
	 * Returns the identifier object
	 */
	public String getIdentifier(){
		return this.identifier;
	}
	
	
	/**
	 * Gets the sequence nodes
	 */
	public ArrayList getNodes(){
		// This returns the live list. Changes made through it do not update the occurrence,
		// timestamp or data reference maps.
		return this.nodes;
	}
	
	
	/**
	 * Sets the nodes collection
	 */
	public void setNodes(ArrayList nodes){
		// Replaces only the list. The maps and the start and end timestamps keep their previous
		// values.
		this.nodes = nodes;
	}
	
	
	/**
	 * Adds a node to the sequence
	 * @param node a log node, as detected
	 * @param checkNodes whether to check in the given node
	 * matches the last node in the sequence, and if so, don't
	 * add it to the list again (but increase the counter)
	 */
	public void addNode(TransactionDetectionNode node, boolean checkNodes){
		// With checkNodes set, a node whose key equals the key of the last node in the list is not
		// appended again, so a run of the same node collapses into one entry. Only the last node
		// is compared, so A, B, A still gives three entries. Adding A, A, B gives nodes [A, B]
		// with A counted twice.
		boolean addNode = true;
		
		if (checkNodes && nodes.size() > 0){
			TransactionDetectionNode last = (TransactionDetectionNode)nodes.get(nodes.size()-1);
			if (last.getKey().equals(node.getKey())){
				addNode = false;
			}
		}	
		
		if (addNode){
			nodes.add(node);
		}
		
		// handle the node occurences, node timestamps and nodes data references
		addNodeOccurence(node.getKey());
		// This overwrites any earlier value, so the map keeps the timestamp of the most recently
		// added node with this key, in call order rather than in time order.
		addNodeTimestamp(node.getKey(), node.getTimestamp());
		// Only the key of the data reference is stored, and a later node with the same key
		// replaces it.
		addNodeDataReference(node.getKey(), node.getDataReference());
        
		handleTimestamps(node.getTimestamp());
	}
	
	
	/**
	 * Adds a single node occurence (increase occurences by 1)
	 */
	protected void addNodeOccurence(String id){
		addNodeOccurences(id, 1);
	}	
	
	
	/**
	 * Adds the given number of node occurences to the given node
	 */
	protected void addNodeOccurences(String id, int nodeOccurences){
		// Adds to the existing count. A key not yet in the map starts from zero.
		Integer nodeOccurencesInteger = (Integer)nodesOccurences.get(id);
		if (nodeOccurencesInteger != null){
			nodeOccurences += nodeOccurencesInteger.intValue();
		}
		nodesOccurences.put(id, new Integer(nodeOccurences));
	}
	
	
	/**
	 * Gets the given node occurences
	 */
	protected int getNodeOccurences(String id){
		Integer nodeOccurencesInteger = (Integer)nodesOccurences.get(id);
		// A node never added counts as zero occurrences.
		if (nodeOccurencesInteger == null){
			return 0;
		}
		return nodeOccurencesInteger.intValue();
	}	
	
	
	/**
	 * Gets the nodes occurence map.
	 */
	protected HashMap getNodesOccurences(){
		return this.nodesOccurences;
	}	
	
	
	/**
	 * Adds a single node timestamp
	 */
	protected void addNodeTimestamp(String key, long timestamp){
		nodesTimestamps.put(key, new Long(timestamp));
	}

	
	/**
	 * Returns a node timestamp
	 */
	protected long getNodeTimestamp(String key){
		// A null key and an unknown key both give -1, the same "no timestamp" value that
		// handleTimestamps ignores.
		if (key == null){
			return -1;
		}
		
		Long nodesTimestampLong = (Long)nodesTimestamps.get(key);
		if (nodesTimestampLong == null){
			return -1;
		}
		
		return nodesTimestampLong.longValue();
	}
	
	
	/**
	 * Gets the nodes timestamps
	 */
	protected HashMap getNodesTimestamps(){
		return nodesTimestamps;
	}
	
	
	/**
	 * Adds the given node data reference to the data references map
	 */
	protected void addNodeDataReference(String key, DataReference dataReference){
		nodesDataReferences.put(key, dataReference.getKey());
	}

	
	/**
	 * Returns the nodesDataReferences map
	 */
	protected HashMap getNodesDataReferences(){
		return this.nodesDataReferences;
	}
	
	
	/**
	 * Handles the timestamps from the given node
	 * @param timestamp the node timestamp
	 */
	protected void handleTimestamps(long timestamp){
		// A timestamp of -1 marks an unknown time and is ignored, so it never becomes the start or
		// the end.
		if (timestamp == -1){
			return;
		}
		
		// A start of -1 means no timestamp has been seen yet, so the first real timestamp is taken
		// as is. End also starts at -1, so any non-negative timestamp replaces it. For timestamps
		// 500, 200 and 900, start becomes 200, end becomes 900 and getTotalTime gives 700.
		if (timestamp < startTimestamp || startTimestamp == -1){
			startTimestamp = timestamp;
		}
		
		if (timestamp > endTimestamp){
			endTimestamp = timestamp;
		}
	}
	
	
	/**
	 * Gets the sequence length
	 */
	public int getLength(){
		return this.nodes.size();
	}
	
	
	/**
	 * Checks whether this nodes sequence contains the given node
	 * @returns true if this list contains the given node
	 */
	public boolean containsNode(TransactionDetectionNode node){
		boolean containsNode = false;
		TransactionDetectionNode currentNode = null;
		for (int i=0; i<nodes.size(); i++){
			currentNode = (TransactionDetectionNode)nodes.get(i);
			// Nodes are matched by key, not by object identity.
			if (currentNode.getKey().equals(node.getKey())){
				containsNode = true;
				break;
			}
		}
		
		return containsNode;
	}
	
	
	/**
	 * Gets the start timestamp
	 */
	public long getStartTimestamp(){
		return startTimestamp;
	}

	
	/**
	 * Sets the start timestamp
	 */
	public void setStartTimestamp(long startTimestamp){
		this.startTimestamp = startTimestamp;
	}
	
	
	/**
	 * Gets the end timestamp
	 */
	public long getEndTimestamp(){
		return endTimestamp;
	}

	
	/**
	 * Sets the end timestamp
	 */
	public void setEndTimestamp(long endTimestamp){
		this.endTimestamp = endTimestamp;
	}
	
	
	/**
	 * Returns the time difference from the start timestamp to the end timestamp. 
	 * This is just the time difference between the first event in the sequence and
	 * the last event in the sequence, and not the time spent by all of these events,
	 * as in the case where the time difference is several hours, but the total time
	 * spent is merely a few seconds. The time difference can also be looked at as the
	 * time window a nodes sequence occupies
	 * @returns the total time spent by the sequence in milliseconds, -1 if either the 
	 * start timestamp or the end timestamp is -1 (don't exists)
	 */
	public long getTotalTime(){
		// If no node carried a timestamp, both values are still -1 and the result is -1, not 0.
		if (endTimestamp == -1 || startTimestamp == -1){
			return -1;
		}
		
		return endTimestamp - startTimestamp;
	}
	
	
	/**
	 * Checks if this nodes sequence equals the given class.
	 * Two sequences are Equals when all their member nodes
	 * are equal one to the other, in the same order of the
	 * members as well.
	 */
	public boolean equals(Object o){
		if (o == null){
			return false;
		}
		
		if (this == o){
			return true;
		}
		
		if (!(o instanceof TransactionDetectionNodesSequence)){
			return false;
		}
		
		TransactionDetectionNodesSequence other = (TransactionDetectionNodesSequence)o;
		ArrayList otherNodes = other.getNodes();
		
		// Equality looks only at node keys in list order. Occurrences, timestamps and the
		// identifier are ignored.
		if (nodes.size() != otherNodes.size()){
			return false;
		}
		
		TransactionDetectionNode thisNode = null;
		TransactionDetectionNode otherNode = null;
		for (int i=0; i<nodes.size(); i++){
			thisNode = (TransactionDetectionNode)nodes.get(i);
			otherNode = (TransactionDetectionNode)otherNodes.get(i);
			if (!thisNode.getKey().equals(otherNode.getKey())){
				return false;
			}
		}
		
		return true;
	}
	
	
	/**
	 * Prints the nodes sequence in a textual format. A paradigm
	 * is a string representing a single nodes sequence in a
	 * readable format that is easy to parse. For example:<BR><BR>
	 * <code>
	 * nodeA ( nodeB ( nodeC ) ) 
	 * </code>
	 * <BR>
	 * is the paradigm form of, say, a 3-node sequence.
	 */	
	public String getParadigmString(){
		StringBuffer buffer = new StringBuffer();
		TransactionDetectionNode currentNode = null;
		
		// Opens one bracket before every node after the first. For A, B, C the result is "A ( B (
		// C )  ) ", one closing bracket per opening one. One node gives just its key, and an empty
		// sequence gives "".
		for (int i=0; i<nodes.size(); i++){
			currentNode = (TransactionDetectionNode)nodes.get(i);
			if (i > 0){
				buffer.append(" ( ");
			}
			buffer.append(currentNode.getKey());
		}
		
		for (int i=1; i<nodes.size();i++){
			buffer.append(" ) ");
		}
		
		return buffer.toString();
	}
	
	
	
	/**
	 * Prints the nodes sequence in a textual format.
	 * A sequence like that looks e.g. like:
	 * <BR><BR>
	 * <code>
	 * nodeA(2) -> nodeB(1) -> nodeC(1), time = 1500 ms, time string = ...
	 * </code>
	 * <BR>
	 * where the number next to each node is how many times
	 * that node occured in the sequence, followed by the
	 * total time of the sequence
	 */
	public String toString(){
		StringBuffer buffer = new StringBuffer();
		
		TransactionDetectionNode currentNode = null;
		for (int i=0; i<nodes.size(); i++){
			currentNode = (TransactionDetectionNode)nodes.get(i);
			if (i > 0){
				buffer.append(" -> ");
			}
			
			// The label uses getLbmName, while the count is looked up by getKey.
			buffer.append(currentNode.getLbmName());
			buffer.append("(");
			buffer.append(nodesOccurences.get(currentNode.getKey()));
			buffer.append(")");
		}
		
		buffer.append(", time = ");
		// This prints -1 when no node carried a timestamp.
		buffer.append(this.getTotalTime());
		buffer.append(" ms, ");
		buffer.append("time string = ");
		buffer.append(DateUtil.formatTime(this.getTotalTime()));
		
		return buffer.toString();
	}
	
}
