/*
 * Holds an ordered list of path nodes plus the earliest and latest node timestamps, with -1
 * meaning unset. Each node added through addSequenceNode, setSequenceNodes or addAllSequenceNodes
 * passes its timestamp to handleTimestamps, which widens the start/end range, and getTotalTime
 * derives the span from it. getPathSequenceString renders "id," followed by the nodes in one of
 * several formats, which the other string methods reuse. compareTo orders sequences by the
 * timestamp of their first node.
 */
package zalmerio.eye.analytics.analyzer.impl.path.sequence;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import zalmerio.eye.util.ZalmerioUtil;

public class PathSequence implements Comparable{

	public static final String PATH_SEQUENCES_TYPE = "pathSequence";
	
	public static final String NODES_SEPERATOR = " -> ";
	
	private String id;
	
	/**
	 * Nodes in insertion order; getSequenceNodes returns this list itself, so changes made through
	 * it bypass timestamp tracking.
	 */
	private List pathSequenceNodes = new ArrayList();
	/**
	 * -1 means no timestamped node seen yet; the setters overwrite these bounds directly.
	 */
	private long startTimestamp = -1L;
	private long endTimestamp = -1L;
	
	public PathSequence(){
	}
		
	public PathSequence(String id){
		this.id = id;
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public List getSequenceNodes(){
		return pathSequenceNodes;
	}
	
	public int getSequenceLength(){
		return pathSequenceNodes.size();
	}

	/**
	 * Appends rather than replaces: existing nodes stay, and each new node updates the timestamp
	 * range.
	 */
	public void setSequenceNodes(List pathSequenceNodes) {
		PathSequenceNode sequenceNode = null;
		for (int i = 0; i < pathSequenceNodes.size(); i++){
			sequenceNode = (PathSequenceNode)pathSequenceNodes.get(i);
		
			addSequenceNode(sequenceNode);
		}
	}
	
	public void addSequenceNode(PathSequenceNode sequenceNode){
		pathSequenceNodes.add(sequenceNode);
		
		handleTimestamps(sequenceNode.getTimestamp());
	}
	
	public void addAllSequenceNodes(PathSequence sequence){
		List sequenceNodes = sequence.getSequenceNodes();
		
		PathSequenceNode node = null;
		for (int i = 0; i < sequenceNodes.size(); i++){
			node = (PathSequenceNode)sequenceNodes.get(i);
		
			addSequenceNode(node);
		}
	}
		
	public long getStartTimestamp() {
		return startTimestamp;
	}

	public void setStartTimestamp(long startTimestamp) {
		this.startTimestamp = startTimestamp;
	}

	public long getEndTimestamp() {
		return endTimestamp;
	}

	public void setEndTimestamp(long endTimestamp) {
		this.endTimestamp = endTimestamp;
	}
	
	/**
	 * Untimed nodes (-1) are ignored. The start check on -1 lets the first real timestamp replace
	 * the unset value, which would otherwise be lower than every non-negative time. The end needs
	 * no such check, because any non-negative timestamp exceeds -1. Example: adding 500, 200 and
	 * 900 gives start 200 and end 900.
	 */
	protected void handleTimestamps(long timestamp){
		if (timestamp == -1){
			return;
		}
		
		if (timestamp < startTimestamp || startTimestamp == -1){
			startTimestamp = timestamp;
		}
		
		if (timestamp > endTimestamp){
			endTimestamp = timestamp;
		}
	}
	
	/**
	 * Returns -1 when either bound is unset, else end minus start; with start 200 and end 900 it
	 * returns 700.
	 */
	public long getTotalTime(){
		long totalTime = -1;
		
		if (startTimestamp != -1 && endTimestamp != -1){
			totalTime = (endTimestamp - startTimestamp);
		}
		
		return totalTime;
	}
	
	/**
	 * Matches by toShortString text, not by identity. With allowSameNode, the very same node
	 * object is skipped, so a node held in this sequence can be checked for a duplicate without
	 * matching itself.
	 */
	public boolean containsNode(PathSequenceNode node, boolean allowSameNode){
		boolean containsNode = false;
		
		PathSequenceNode tmp = null;
		
		for (int i = 0; i < pathSequenceNodes.size(); i++){
			tmp = (PathSequenceNode)pathSequenceNodes.get(i);	
			
			if (allowSameNode && (tmp == node)){
				continue;
			}
			
			if (tmp.toShortString().equals(node.toShortString())){
				containsNode = true;
				break;
			}
		}
		
		return containsNode;
	}
	
	public String getPathSequenceString(){
		return getPathSequenceString(true, true, false, false); 
	}
	
	/**
	 * Starts with the id and a comma, then separates nodes by " -> " or a newline. writeString
	 * takes precedence over shortString, and includeDataReference applies only in short form,
	 * appending a non-null reference in parentheses. E.g. id s1 with short strings A and B on one
	 * line gives "s1,A -> B".
	 */
	public String getPathSequenceString(boolean allInOneLine, boolean shortString, boolean includeDataReference, boolean writeString){
		StringBuffer buffer = new StringBuffer();
		buffer.append(id);
		buffer.append(",");
		
		PathSequenceNode node = null;
		for (int i = 0; i < pathSequenceNodes.size(); i++){
			
			if (i > 0){
				if (allInOneLine){
					buffer.append(" -> ");
						
				} else {
					buffer.append("\n");
				}
			}
			
			node = (PathSequenceNode)pathSequenceNodes.get(i);
				
			if (writeString){
				buffer.append(node.toWriteString());
				
			} else {
				if (shortString){
					buffer.append(node.toShortString());
					if (includeDataReference){
						if (node.getDataReference() != null){			
							buffer.append(" (");
							buffer.append(node.getDataReference());
							buffer.append(")");
						}
					}
					
				} else {
					buffer.append(node.toString());
				}	
			}
		}
				
		return buffer.toString();
	}
	
	public String toShortString(){
		return this.getPathSequenceString();
	}
	
	/**
	 * Id and both timestamps are appended with no separators, before the one-line write-string
	 * form of the nodes.
	 */
	public String toWriteString(){
		StringBuffer buffer = new StringBuffer();
		buffer.append(id);
		buffer.append(startTimestamp);
		buffer.append(endTimestamp);
		
		buffer.append(this.getPathSequenceString(true, true, false, true));
					
		return buffer.toString();
	}
	
	@Override
	public String toString(){
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("PathSequence: ");
		
		buffer.append("id = ");
		buffer.append(id);
		
		buffer.append(", startTimestamp = ");
		// Timestamps are shown as dates; an unset -1 prints as one millisecond before the epoch.
		buffer.append(new Date(startTimestamp));
		buffer.append(", endTimestamp = ");
		buffer.append(new Date(endTimestamp));
			
		buffer.append(", pathSequenceNodes = ");
		buffer.append("\n");
		
		buffer.append(getPathSequenceString(false, false, true, false));
		
		return buffer.toString();
	}
	
	public void loadFromString(String str){
		if (str == null || str.length() == 0){
			return;
		}
		
		// The id is the field before the first comma, which matches the "id," prefix written by
		// getPathSequenceString.
		String[] strings = ZalmerioUtil.split(str, ",");
		
		String idStr = strings[0];
		setId(idStr);
		
		String rest = strings[1];
		
		strings = ZalmerioUtil.split(rest, " -> ");
		
		String nodeStr = null;
		for (int i = 0; i < strings.length; i++){
			nodeStr = strings[i];
		}
		
		//TODO - make this work
	}

	/**
	 * Orders by first-node timestamp and returns only the sign of the difference, so the long
	 * value is never cast to int. Both sequences must hold at least one node.
	 */
	public int compareTo(Object o) {
		PathSequence other = (PathSequence)o;
		
		PathSequenceNode firstNode = (PathSequenceNode)this.getSequenceNodes().get(0);
		PathSequenceNode otherFirstNode = (PathSequenceNode)other.getSequenceNodes().get(0);
		
		long result = firstNode.getTimestamp() - otherFirstNode.getTimestamp(); 
		
		return (result > 0 ? 1 : (result < 0 ? -1 : 0));
	}
}
