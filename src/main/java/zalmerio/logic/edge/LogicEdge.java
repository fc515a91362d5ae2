/*
 * Base runtime edge for the jgrapht Edge interface. Endpoints are null here for subclasses to
 * supply, the weight is fixed at 1, and equality goes by id.
 */
package zalmerio.logic.edge;

import java.io.Serializable;

import org._3pq.jgrapht.Edge;

import zalmerio.logic.common.RuntimeInstance;

public class LogicEdge extends RuntimeInstance implements Edge, Serializable{
	static final long serialVersionUID = 6937403717401063432L;
	public static final String EDGE_ENTITY_TYPE = "Edge";
	
	public Object getSource() {
		return null;
	}
	public Object getTarget() {
		return null;
	}
	public void setWeight(double weight) {
		throw new UnsupportedOperationException();
	}
	public double getWeight() {
		return 1;
	}
	
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
	}
	
	public boolean containsVertex(Object v) {
		return getSource().equals(v) || getTarget().equals(v);
	}
	public Object oppositeVertex(Object v) {
		if(v.equals(getSource())){
			return getTarget();
		}
		if(v.equals(getTarget())){
			return getSource();
		}
		throw new IllegalArgumentException("no such vertex");
	}
	
	/**
	 * Apart from the same reference, two edges are equal only when this edge has a non-null id and
	 * the other is a LogicEdge with an equal id. An edge with a null id equals only itself.
	 */
	public boolean equals(Object obj){
		if(this == obj){
			return true;
		}
		
		if(obj != null && id != null && obj instanceof LogicEdge){
			String otherId = ((LogicEdge)obj).getId();
			return id.equals(otherId);
		}
		return false;
	}
	
	public int getEdgeCount () { 
		return edgeCount; 
	}
	
	public void setEdgeCount (int edgeCount) { 
		this.edgeCount = edgeCount; 
	}
	
	protected int edgeCount = 1;
}
