/*
 * Base for paradigm nodes in a graph, holding each node's incoming and outgoing function edges,
 * status types, logic-type bit flags and transaction opener and closer flags. Edge arrays are
 * never null: they start empty and the setters ignore null. Add and remove build new arrays, while
 * replacing an edge with an existing id writes into the current array. Lookups match edges by edge
 * id, by source paradigm id or by target paradigm id. Change notifications go through one static
 * listener handler shared by all nodes.
 */
package zalmerio.logic.common;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import zalmerio.logic.functions.NodeFunctionEdge;

public abstract class NodeModelParadigm extends ModelParadigm {

	/**
	 * Static, so listeners registered here hear about every NodeModelParadigm of every subclass.
	 */
	protected static ParadigmLisenersHandler listenersHandler = new ParadigmLisenersHandler();

	/**
	 * Bit flags combined in logicType; e.g. a node that both ends and starts logic has logicType
	 * 6.
	 */
	public static final long OPTIONAL_LOGIC_TYPE = 1;

	public static final long END_LOGIC_TYPE = 2;

	public static final long START_LOGIC_TYPE = 4;

	public static final long SINGLE_LOGIC_TYPE = 8;

	protected String transactionParadigmId;
	protected Set statusTypes;
	protected String[] statusAdaptersTypes;
	/**
	 * Incoming and outgoing edges sit in separate arrays indexed from 0; the index-based methods
	 * below refer to these positions.
	 */
	protected NodeFunctionEdge[] incomingFunctionEdges, outgoingFunctionEdges;
	protected long logicType = 0;
	protected boolean isTransactionOpener = false;
	protected boolean isTransactionCloser = false;

	public NodeModelParadigm() {
		statusTypes = new HashSet();
		statusAdaptersTypes = new String[0];
		incomingFunctionEdges = createFunctionEdgeArray(0);
		outgoingFunctionEdges = createFunctionEdgeArray(0);
	}

	public abstract String getNodeType();

	public String getTransactionParadigmId() {
		return transactionParadigmId;
	}

	public void setTransactionParadigmId(String transactionParadigmId) {
		this.transactionParadigmId = transactionParadigmId;
	}

	public int getStatusCount() {
		return statusTypes == null ? 0 : statusTypes.size();
	}

	public Set getStatusTypes() {
		return statusTypes;
	}

	public void setStatusTypes(Set statusTypes) {
		this.statusTypes = statusTypes;
	}

	/**
	 * Unlike getStatusCount this needs a non-null set, so after setStatusTypes(null) it throws.
	 */
	public boolean isContainStatusType(String type) {
		return statusTypes.contains(type);
	}

	public String[] getStatusAdaptersTypes() {
		return statusAdaptersTypes;
	}

	public void setStatusAdaptersTypes(String[] statusAdaptersTypes) {
		this.statusAdaptersTypes = statusAdaptersTypes;
	}

	public void fireParadigmCreated() {
		listenersHandler.fireParadigmChanged(this,
				LogicParadigmChangedEvent.NEW, null);
	}

	public void fireParadigmDeleted() {
		listenersHandler.fireParadigmChanged(this,
				LogicParadigmChangedEvent.DELETE, null);
	}

	public void fireParadigmChanged(ModelParadigm oldParadigm) {
		listenersHandler.fireParadigmChanged(this,
				LogicParadigmChangedEvent.MODIFIED, oldParadigm);
	}

	public static ParadigmLisenersHandler getListenersHandler() {
		return listenersHandler;
	}

	/**
	 * An edge whose id already exists replaces the old one in place; otherwise the array grows by
	 * one with the edge appended, e.g. edges [a,b] plus new c gives [a,b,c]. Null edges are
	 * ignored.
	 */
	public void addIncomingRoutineFunctionEdge(NodeFunctionEdge functionEdge) {
		if (functionEdge == null) {
			return;
		}
		int index = getIncomingRoutineFunctionEdgeIndex(functionEdge.getId());
		if (index >= 0) {
			incomingFunctionEdges[index] = functionEdge;
			return;
		}
		NodeFunctionEdge[] newIncomingFunctionEdges = createFunctionEdgeArray(incomingFunctionEdges.length+1);
		System.arraycopy(
			incomingFunctionEdges,
			0,
			newIncomingFunctionEdges,
			0,
			incomingFunctionEdges.length);
		newIncomingFunctionEdges[(incomingFunctionEdges.length)] = functionEdge;
		incomingFunctionEdges = newIncomingFunctionEdges;
	}
	
	/**
	 * Follows the same replace-or-append rule as for incoming edges.
	 */
	public void addOutgoingRoutineFunctionEdge(NodeFunctionEdge functionEdge) {
		if (functionEdge == null) {
			return;
		}
		int index = getOutgoingRoutineFunctionEdgeIndex(functionEdge.getId());
		if (index >= 0) {
			outgoingFunctionEdges[index] = functionEdge;
			return;
		}
		NodeFunctionEdge[] newOutgoingFunctionEdges = createFunctionEdgeArray(outgoingFunctionEdges.length+1);
		System.arraycopy(
			outgoingFunctionEdges,
			0,
			newOutgoingFunctionEdges,
			0,
			outgoingFunctionEdges.length);
		newOutgoingFunctionEdges[(outgoingFunctionEdges.length)] = functionEdge;
		outgoingFunctionEdges = newOutgoingFunctionEdges;
	}
	
	/**
	 * The given array is used as is, not copied, so later in-place replacements also change the
	 * caller's array.
	 */
	public void setIncomingRoutineFunctionEdge(NodeFunctionEdge[] _incomingFunctionEdges) {
		if(_incomingFunctionEdges == null) {
			return;
		}
		incomingFunctionEdges = _incomingFunctionEdges;
	}
	
	public void setOutgoingRoutineFunctionEdge(NodeFunctionEdge[] outgoingFunctionEdges) {
		if(outgoingFunctionEdges == null) {
			return;
		}
		this.outgoingFunctionEdges = outgoingFunctionEdges;
	}
	
	public NodeFunctionEdge[] getIncomingRoutineFunctionEdge() {
		return incomingFunctionEdges;
	}
	
	public NodeFunctionEdge[] getOutgoingRoutineFunctionEdge() {
		return outgoingFunctionEdges;
	}
	
	/**
	 * The index must be from 0 to length-1, as nothing checks it. For length 4 and index 1,
	 * element 0 is copied first, then elements 2 and 3 shift down to positions 1 and 2 (newLength
	 * - index = 2 elements).
	 */
	public void removeIncomingRoutineFunctionEdge(int index) {
		NodeFunctionEdge[] newIncomingFunctionEdges = createFunctionEdgeArray(incomingFunctionEdges.length-1);
		System.arraycopy(
			incomingFunctionEdges,
			0,
			newIncomingFunctionEdges,
			0,
			index);
		// When the last element is removed, the first copy already holds everything that remains.
		if(index < incomingFunctionEdges.length-1) {
			System.arraycopy(
				incomingFunctionEdges,
				index+1,
				newIncomingFunctionEdges,
				index,
				newIncomingFunctionEdges.length-index);
		}
		incomingFunctionEdges = newIncomingFunctionEdges;
	}
	
	/**
	 * Uses the same index rule and array layout as the incoming removal.
	 */
	public void removeOutgoingRoutineFunctionEdge(int index) { 
		NodeFunctionEdge[] newOutgoingFunctionEdges = createFunctionEdgeArray(outgoingFunctionEdges.length-1);
		System.arraycopy(
			outgoingFunctionEdges,
			0,
			newOutgoingFunctionEdges,
			0,
			index);
		if(index < outgoingFunctionEdges.length-1) {
			System.arraycopy(
				outgoingFunctionEdges,
				index+1,
				newOutgoingFunctionEdges,
				index,
				newOutgoingFunctionEdges.length-index);
		}
		outgoingFunctionEdges = newOutgoingFunctionEdges;
	}
	
	public void removeIncomingRoutineFunctionEdge(String id) {
		if(id == null) {
			return;
		}
		int index = getIncomingRoutineFunctionEdgeIndex(id);
		if(index != -1) { 
			removeIncomingRoutineFunctionEdge(index);
		}
	}
	
	public void removeOutgoingRoutineFunctionEdge(String id) {
		if(id == null) {
			return;
		}
		int index = getOutgoingRoutineFunctionEdgeIndex(id);
		if(index != -1) { 
			removeOutgoingRoutineFunctionEdge(index);
		}
	}
	
	/**
	 * Removes only the first incoming edge whose source has this id.
	 */
	public void removeIncomingRoutineFunctionEdgeFromSource(String id) {
		if(id == null) {
			return;
		}
		int index = getIncomingRoutineFunctionEdgeIndexForSource(id);
		if(index != -1) { 
			removeIncomingRoutineFunctionEdge(index);
		}
	}
	
	/**
	 * Removes only the first outgoing edge whose target has this id.
	 */
	public void removeOutgoingRoutineFunctionEdgeForTarget(String id) {
		if(id == null) {
			return;
		}
		int index = getOutgoingRoutineFunctionEdgeIndexForTarget(id);
		if(index != -1) { 
			removeOutgoingRoutineFunctionEdge(index);
		}
	}
	
	/**
	 * Returns the first position whose edge id equals the argument, or -1; every stored edge must
	 * be non-null.
	 */
	public int getIncomingRoutineFunctionEdgeIndex(String id) {
		if(id == null) {
			return -1;
		}
		for(int i=0; i<incomingFunctionEdges.length; i++) {
			if(id.equals(incomingFunctionEdges[i].getId())) {
				return i;
			}
		}
		return -1;
	}
	
	public NodeFunctionEdge getIncomingRoutineFunctionByIndex(int index) {
		// Out-of-range indexes return null instead of throwing.
		if(index < 0 | index >= incomingFunctionEdges.length) {
			return null;
		}
		return incomingFunctionEdges[index];
	}
	
	/**
	 * Every edge must have a non-null source paradigm here, unlike
	 * getIncomingRoutineFunctionEdgesForSource, which skips edges without one.
	 */
	public int getIncomingRoutineFunctionEdgeIndexForSource(String sourceId) {
		if(sourceId == null) {
			return -1;
		}
		for(int i=0; i<incomingFunctionEdges.length; i++) {
			if(sourceId.equals(incomingFunctionEdges[i].getSourceParadigm().getId())) {
				return i;
			}
		}
		return -1;
	}
	
	public int getOutgoingRoutineFunctionEdgeIndex(String id) {
		if(id == null) {
			return -1;
		}
		for(int i=0; i<outgoingFunctionEdges.length; i++) {
			if(id.equals(outgoingFunctionEdges[i].getId())) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Every edge must have a non-null target paradigm here, unlike
	 * getOutgoingRoutineFunctionEdgesForTarget.
	 */
	public int getOutgoingRoutineFunctionEdgeIndexForTarget(String targetId) {
		if(targetId == null) {
			return -1;
		}
		for(int i=0; i<outgoingFunctionEdges.length; i++) {
			if(targetId.equals(outgoingFunctionEdges[i].getTargetParadigm().getId())) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Collects every matching edge, not just the first; a null id gives an empty array.
	 */
	public NodeFunctionEdge[] getIncomingRoutineFunctionEdgesForSource(String sourceId) {
		if(sourceId == null) {
			return createFunctionEdgeArray(0);
		}
		ArrayList list = new ArrayList();
		NodeModelParadigm routine = null;
		for(int i=0; i<incomingFunctionEdges.length; i++) {
			routine = incomingFunctionEdges[i].getSourceParadigm();
			if(routine != null && sourceId.equals(routine.getId())) {
				list.add(incomingFunctionEdges[i]);
			}
		}
		// The array passed to toArray has exactly the list's size, so toArray fills and returns
		// it, keeping the factory's array type.
		return (NodeFunctionEdge[]) list.toArray(
			createFunctionEdgeArray(list.size()));
	}
	
	public NodeFunctionEdge[] getOutgoingRoutineFunctionEdgesForTarget(String targetId) {
		if(targetId == null) {
			return createFunctionEdgeArray(0);
		}
		ArrayList list = new ArrayList();
		NodeModelParadigm routine = null;
		for(int i=0; i<outgoingFunctionEdges.length; i++) {
			routine = outgoingFunctionEdges[i].getTargetParadigm();
			if(routine != null && targetId.equals(routine.getId())) {
				list.add(outgoingFunctionEdges[i]);
			}
		}
		return (NodeFunctionEdge[]) list.toArray(
			createFunctionEdgeArray(list.size()));
	}
	
	public long getLogicType() {
		return logicType;
	}

	public void setLogicType(long logicType) {
		this.logicType = logicType;
	}

	/**
	 * True when any bit of type is set in logicType; with logicType 6, type 4 gives true and type
	 * 1 gives false.
	 */
	public boolean isLogicFromType(long type) {
		if ((logicType & type) > 0)
			return true;
		return false;
	}

	public boolean isTransactionOpener() {
		return isTransactionOpener;
	}

	public void setTransactionOpener(boolean isTransactionOpener) {
		this.isTransactionOpener = isTransactionOpener;
	}

	public boolean isTransactionCloser() {
		return isTransactionCloser;
	}
	 
	public void setTransactionCloser(boolean isTransactionCloser) {
		this.isTransactionCloser = isTransactionCloser;
	}
	
	/**
	 * All edge arrays in this class are created here, so an override changes the array type used
	 * everywhere.
	 */
	public NodeFunctionEdge[] createFunctionEdgeArray(int size) {
		return new NodeFunctionEdge[size];
	}
	
	/**
	 * Shares the other paradigm's edge arrays rather than copying them. In-place edge replacements
	 * on one node therefore show on the other until an add or remove gives one of them a new
	 * array.
	 */
	public void setInfo(NodeModelParadigm paradigm) {
		super.setInfo(paradigm);
		incomingFunctionEdges = paradigm.incomingFunctionEdges;
		outgoingFunctionEdges = paradigm.outgoingFunctionEdges;
	}
}
