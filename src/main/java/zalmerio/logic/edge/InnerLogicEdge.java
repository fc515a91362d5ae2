/*
 * Runtime edge between two NodeRuntimeInstances, built with a paradigm id, an optional Transaction
 * and a map from status type to LogicEdgeStatus. The endpoints and transaction are transient, so a
 * serialized edge keeps its status map but returns with those three references null. dispose
 * clears the same three references.
 */
package zalmerio.logic.edge;

import java.util.HashMap;

import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.transaction.data.Transaction;

public class InnerLogicEdge extends NodeLogicEdge
{
	private static final long serialVersionUID = 7995746254414853895L;
	
	/**
	 * an empty ctor for serialization
	 */
	public InnerLogicEdge () {}
	
	/**
	 * another ctor
	 * @param type
	 */
	public InnerLogicEdge (String type) {
		super (type);
	}
	
	
	public InnerLogicEdge(String type, NodeRuntimeInstance source, 
									NodeRuntimeInstance target, String paradigmId) {
		this.type = type;
		this.sourceInstance = source;
		this.targetInstance = target;
		this.paradigmId = paradigmId;
	}
	
	
	
	public void setSourceNode(NodeRuntimeInstance source) 
	{ 
		this.sourceInstance = source; 
	}
	public NodeRuntimeInstance getSourceNode() 
	{ 
		return sourceInstance; 
	}
	
	public void setTargetNode(NodeRuntimeInstance target) 
	{ 
		this.targetInstance = target; 
	}
	public NodeRuntimeInstance getTargetNode() 
	{ 
		return targetInstance; 
	}
	
	
	public Object getSource() {
		return getSourceNode ();
	}
	public Object getTarget() {
		return getTargetNode ();
	}
	
	public LogicEdgeStatus getStatusByType (String type) {
		return (LogicEdgeStatus)statusMap.get (type);
	}
	
	public void setStatusForType (String type, LogicEdgeStatus status) {
		statusMap.put (type, status);
	}
	
	/**
	 * Gives the simple class name, adding the paradigm id when the edge has an id, e.g.
	 * "InnerLogicEdge - p1".
	 */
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
	
	public void dispose () {
		sourceInstance = null;
		targetInstance = null;
		transaction = null;
	}
	
	public HashMap getStatusMap () {
		return statusMap;
	}
	
	protected transient Transaction transaction;
	
	
	protected transient NodeRuntimeInstance sourceInstance;
	protected transient NodeRuntimeInstance targetInstance;
	
	/**
	 * Keyed by status type. setStatusForType replaces any earlier status stored for the same type.
	 */
	protected HashMap statusMap = new HashMap ();
	
	
	
	
}
