/*
 * Holds node ids in a linked list, with a capacity taken once from the "maxTreeNodesToDisplay"
 * property (200 by default) or passed to the constructor. Subclasses decide how ids are added and
 * removed, so ordering and eviction live in push and removeNodeId, while pop reads the last id and
 * delegates its removal.
 */
package zalmerio.eye.menu;

import java.util.HashSet;
import java.util.LinkedList;

import zalmerio.config.Configuration;

public abstract class NodeIdsQueue {
	public static final int MAX_MEMBERS = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("maxTreeNodesToDisplay", 200);
	
	protected LinkedList list = null;
	protected int totalNumberOfMembers;
	protected int maxMembers = MAX_MEMBERS;
	
	public NodeIdsQueue(){
		list = new LinkedList();
	}
	
	public NodeIdsQueue(int maxMembers){
		list = new LinkedList();
		this.maxMembers = maxMembers;
	}
	
	public abstract void push(String nodeId);

	/**
	 * Empty queues and any exception both yield null; the id is removed through the subclass
	 * before it is returned.
	 */
	public String pop(){
		try{
			if(size() > 0){
				String id = (String)list.getLast();
				removeNodeId(id);
				return id;
			}
		}catch(Exception e){
			return null;
		}
		return null;
	}
	
	public abstract void removeNodeId(String nodeId);

	public int size(){
		return list.size();
	}
	
	/**
	 * Builds a new set from the list on each call, so contains costs a full copy every time.
	 */
	public HashSet getSet(){
		return new HashSet(list);
	}
	
	public boolean contains(String id){
		return getSet().contains(id);
	}

	public String toString(){
		if(list == null){
			return "";
		}
		return list.toString()+ ", total: "+totalNumberOfMembers;
	}
	
	public void setList(LinkedList list) {
		this.list = list;
	}
	
	
}
