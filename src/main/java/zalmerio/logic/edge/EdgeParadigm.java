/*
 * Base edge template for the jgrapht Edge interface. Endpoints are null here and come from
 * subclasses, and the weight is fixed at 1 and cannot be set. It carries a repeat count and a
 * logicType bit mask.
 */
package zalmerio.logic.edge;

import org._3pq.jgrapht.Edge;

import zalmerio.logic.common.ModelParadigm;

public class EdgeParadigm extends ModelParadigm implements Edge {
	
	/**
	 * Bit value tested against logicType by isLogicFromType.
	 */
	public static final long LINEAR_LOGIC_TYPE = 1;
	
	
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
        }catch(CloneNotSupportedException e){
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
	
	
	public int getEdgeRepeat () { return edgeRepeat; }
	public void setEdgeRepeat (int edgeRepeat) { this.edgeRepeat = edgeRepeat; }
	
	public void setInfo (EdgeParadigm paradigm) {
		super.setInfo (paradigm);
		edgeRepeat = paradigm.getEdgeRepeat ();
	}
	
	
	public long getLogicType () {
		return logicType;
	}
	public void setLogicType (long type) {
		logicType = type;
	}
	/**
	 * True when any bit of type is set in logicType. For example, logicType 3 with type 1 gives 1,
	 * so true, while type 4 gives 0, so false.
	 */
	public boolean isLogicFromType (long type) {
		if ((logicType&type) > 0) {return true;}
		return false;
	}
	
	
	
	
	
	protected int edgeRepeat = 1;
	protected long logicType = 0;

}
