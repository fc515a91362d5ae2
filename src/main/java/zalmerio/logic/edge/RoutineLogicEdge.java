/*
 * Inner edge between two Routines, kept in this class's own transient fields. The node getters and
 * setters are redirected to these fields, so these accessors do not use the inherited node
 * references. Both constructors set the type to "routineToRoutine", the three-argument one through
 * this().
 */
package zalmerio.logic.edge;

import java.util.HashMap;

import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.transaction.data.Transaction;

public class RoutineLogicEdge extends InnerLogicEdge
{
	static final long serialVersionUID = 7971055001448596004L;
	
	
	/**
	 * an empty ctor for serialization
	 */
	public RoutineLogicEdge () {
		setType ("routineToRoutine");
	}
	
	
	public RoutineLogicEdge (Routine sourceRoutine, Routine targetRoutine, String paradigmId) {
		this ();
		
		this.sourceRoutine = sourceRoutine;
		this.targetRoutine = targetRoutine;
		this.paradigmId = paradigmId;
	}
	
	public NodeRuntimeInstance getSourceNode() {
		return getSourceRoutine ();
	}
	public NodeRuntimeInstance getTargetNode() {
		return getTargetRoutine ();
	}
	
	
	/**
	 * A node that is not a Routine is ignored and the current source stays as it was;
	 * setTargetNode does the same for the target.
	 */
	public void setSourceNode(NodeRuntimeInstance source) {
		if (source instanceof Routine) {
			setSourceRoutine ((Routine)source);
		}
	}
	public void setTargetNode(NodeRuntimeInstance target) {
		if (target instanceof Routine) {
			setTargetRoutine ((Routine)target);
		}
	}
	
	
	public Routine getSourceRoutine () { return sourceRoutine; }
	public void setSourceRoutine (Routine sourceRoutine) { this.sourceRoutine = sourceRoutine; }
	
	public Routine getTargetRoutine () { return targetRoutine; }
	public void setTargetRoutine(Routine targetRoutine) { this.targetRoutine = targetRoutine; }
	
	
	public String toString() {
		String name = getClass().getName();
		
		name = name.substring (name.lastIndexOf (".") + 1, name.length ());
		if (id != null) {
			name += " - "  + getParadigmId ();
		}
		return name;
	}
	
	public Transaction getTransaction() { 
		return transaction; 
	}
	
	
	public void setTransaction (Transaction transaction) { 
		this.transaction= transaction; 
	}
	
	/**
	 * Clears the routines and the transaction and leaves statusMap in place.
	 */
	public void dispose () {
		this.sourceRoutine = null;
		this.targetRoutine = null;
		this.transaction = null;
	}
	
	public HashMap getStatusMap () {
		return statusMap;
	}
	
	
	
	/**
	 * Transient, so these are null after deserialization until they are set again.
	 */
	protected transient Routine sourceRoutine;
	protected transient Routine targetRoutine;
}
