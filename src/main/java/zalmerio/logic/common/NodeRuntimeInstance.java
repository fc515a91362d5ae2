/*
 * Base for runtime graph nodes that are found by correlation keys and linked by function logic
 * edges. The key handler, parent transaction and edge arrays are transient, so a deserialized node
 * has them all null; the edge getters recreate empty arrays on demand, and the parent is set again
 * by whoever reads the node back. Edge arrays are treated as immutable: adding an edge builds a
 * one-longer copy and swaps it in. Status maps are serialized and copied on clone, while edges are
 * never carried over to a clone.
 */
package zalmerio.logic.common;

import java.util.ArrayList;
import java.util.HashMap;

import zalmerio.logic.functions.NodeFunctionEdge;
import zalmerio.logic.functions.NodeFunctionLogicEdge;
import zalmerio.logic.routine.data.NodeKeyHandler;
import zalmerio.logic.transaction.data.Transaction;

/**
 * A node of the runtime graph (a routine or a transaction). It is found again by its correlation
 * key: with a key handler the key expands into several keys, otherwise the key itself and the
 * extra keys added later are its keys. Function logic edges link it to the nodes its data
 * correlates with.
 */
public abstract class NodeRuntimeInstance extends RuntimeInstance {

	private static final long serialVersionUID = -3934420871634412507L;

	protected String key;
	protected ArrayList extraKeys;
	/**
	 * Not serialized; when null, getKeys uses the key alone.
	 */
	protected transient NodeKeyHandler keyHandler;
	protected transient Transaction parentTransaction;
	protected long createdTimeStamp;
	protected boolean movedRoutine = false;

	/**
	 * Status type to status
	 */
	protected HashMap statusMap = new HashMap();

	/**
	 * Status type to the information gathered while the status was computed
	 */
	protected HashMap statusInfoMap = new HashMap();

	protected transient NodeFunctionLogicEdge[] incomingFunctionEdges;
	protected transient NodeFunctionLogicEdge[] outgoingFunctionEdges;

	/**
	 * For a deserialized node this constructor does not run, because its superclass chain is
	 * serializable, so the edge fields stay null until a getter fills them.
	 */
	public NodeRuntimeInstance() {
		incomingFunctionEdges = createFunctionLogicEdgeArray(0);
		outgoingFunctionEdges = createFunctionLogicEdgeArray(0);
	}

	public abstract NodeModelParadigm getParadigm();

	public abstract void setParadigm(NodeModelParadigm paradigm);

	public abstract String getNodeType();

	public abstract DataModel getDataModel();

	public abstract boolean isDummy();

	public String getKey() {
		return key;
	}

	/**
	 * A new key replaces the old one and drops the extra keys gathered for it.
	 */
	public void setKey(String key) {
		this.key = key;
		// Extra keys belonged to the old key, so a new key starts with none.
		extraKeys = null;
	}

	/**
	 * @return the keys this node is registered under: the key handler's expansion of the key, or
	 *         the key itself, followed by the extra keys. Null when there is no key.
	 */
	public String[] getKeys() {
		if (key == null) {
			return null;
		}
		// Handler expansion when a handler is set; a handler returning null falls back to the key
		// alone.
		String[] keys = keyHandler != null ? keyHandler.createKeysFromKey(key) : new String[] { key };
		if (keys == null) {
			keys = new String[] { key };
		}
		if (extraKeys == null || extraKeys.size() == 0) {
			return keys;
		}
		// Example: base keys [A] and extra keys [A, B] give [A, B]; extra keys already in the list
		// are not repeated.
		ArrayList list = new ArrayList(keys.length + extraKeys.size());
		for (int i = 0; i < keys.length; i++) {
			list.add(keys[i]);
		}
		for (int i = 0; i < extraKeys.size(); i++) {
			if (!list.contains(extraKeys.get(i))) {
				list.add(extraKeys.get(i));
			}
		}
		return (String[]) list.toArray(new String[list.size()]);
	}

	public void addExtraKey(String extraKey) {
		if (extraKey == null) {
			return;
		}
		// Created lazily; null and repeated keys are ignored.
		if (extraKeys == null) {
			extraKeys = new ArrayList();
		}
		if (!extraKeys.contains(extraKey)) {
			extraKeys.add(extraKey);
		}
	}

	public NodeKeyHandler getKeyHandler() {
		return keyHandler;
	}

	public void setKeyHandler(NodeKeyHandler keyHandler) {
		this.keyHandler = keyHandler;
	}

	public Transaction getParentTransaction() {
		return parentTransaction;
	}

	public void setParentTransaction(Transaction parentTransaction) {
		this.parentTransaction = parentTransaction;
	}

	public long getCreatedTimeStamp() {
		return createdTimeStamp;
	}

	public void setCreatedTimeStamp(long createdTimeStamp) {
		this.createdTimeStamp = createdTimeStamp;
	}

	public boolean isMovedRoutine() {
		return movedRoutine;
	}

	public void setMovedRoutine(boolean movedRoutine) {
		this.movedRoutine = movedRoutine;
	}

	public HashMap getStatusMap() {
		return statusMap;
	}

	public HashMap getStatusInfoMap() {
		return statusInfoMap;
	}

	public void setStatusInfoMap(HashMap statusInfoMap) {
		this.statusInfoMap = statusInfoMap;
	}

	protected NodeFunctionLogicEdge[] createFunctionLogicEdgeArray(int size) {
		return new NodeFunctionLogicEdge[size];
	}

	public NodeFunctionLogicEdge[] getIncomingRoutineFunctionEdge() {
		// Lazily recreated after deserialization, so callers never get null.
		if (incomingFunctionEdges == null) {
			incomingFunctionEdges = createFunctionLogicEdgeArray(0);
		}
		return incomingFunctionEdges;
	}

	public NodeFunctionLogicEdge[] getOutgoingRoutineFunctionEdge() {
		if (outgoingFunctionEdges == null) {
			outgoingFunctionEdges = createFunctionLogicEdgeArray(0);
		}
		return outgoingFunctionEdges;
	}

	/**
	 * An edge already held (same instance or same id) is not added again.
	 */
	public void addIncomingFunctionEdge(NodeFunctionLogicEdge edge) {
		// The field is replaced by a new array, so arrays handed out earlier keep their old
		// contents.
		incomingFunctionEdges = addEdge(getIncomingRoutineFunctionEdge(), edge);
	}

	public void addOutgoingFunctionEdge(NodeFunctionLogicEdge edge) {
		outgoingFunctionEdges = addEdge(getOutgoingRoutineFunctionEdge(), edge);
	}

	protected NodeFunctionLogicEdge[] addEdge(NodeFunctionLogicEdge[] edges, NodeFunctionLogicEdge edge) {
		if (edge == null) {
			return edges;
		}
		for (int i = 0; i < edges.length; i++) {
			// Duplicates are matched by identity or by an equal non-null id; an edge with a null
			// id is only matched by identity.
			if (edges[i] == edge || (edge.getId() != null && edge.getId().equals(edges[i].getId()))) {
				return edges;
			}
		}
		// Copy one longer with the new edge last, so insertion order is kept.
		NodeFunctionLogicEdge[] result = createFunctionLogicEdgeArray(edges.length + 1);
		System.arraycopy(edges, 0, result, 0, edges.length);
		result[edges.length] = edge;
		return result;
	}

	/**
	 * True if an incoming logic edge was made from the given function edge paradigm.
	 */
	public boolean isContainIncomingFunctionEdge(NodeFunctionEdge edge) {
		return isContainFunctionEdge(getIncomingRoutineFunctionEdge(), edge);
	}

	public boolean isContainOutgoingFunctionEdge(NodeFunctionEdge edge) {
		return isContainFunctionEdge(getOutgoingRoutineFunctionEdge(), edge);
	}

	protected boolean isContainFunctionEdge(NodeFunctionLogicEdge[] edges, NodeFunctionEdge edge) {
		if (edge == null || edge.getId() == null) {
			return false;
		}
		for (int i = 0; i < edges.length; i++) {
			// Compares the paradigm edge's id with each logic edge's paradigm id, not with the
			// logic edge's own id; a paradigm edge with no id never matches.
			if (edge.getId().equals(edges[i].getParadigmId())) {
				return true;
			}
		}
		return false;
	}

	public void clearFunctions() {
		incomingFunctionEdges = createFunctionLogicEdgeArray(0);
		outgoingFunctionEdges = createFunctionLogicEdgeArray(0);
	}

	public void dispose() {
		clearFunctions();
		// The parent is cleared too, so the node no longer refers to its transaction; keys and
		// status maps are kept.
		parentTransaction = null;
	}

	/**
	 * The copy keeps the key, parent and status maps (as new maps) but holds no function edges.
	 */
	public Object clone() throws CloneNotSupportedException {
		// super.clone is a shallow copy, so every map and list is copied again below to keep the
		// clone's changes from reaching this node.
		NodeRuntimeInstance result = (NodeRuntimeInstance) super.clone();
		// HashMap.clone copies the map but not its values, so both nodes share the same status
		// objects.
		result.statusMap = statusMap == null ? new HashMap() : (HashMap) statusMap.clone();
		result.statusInfoMap = statusInfoMap == null ? new HashMap() : (HashMap) statusInfoMap.clone();
		result.extraKeys = extraKeys == null ? null : (ArrayList) extraKeys.clone();
		// Edges are not carried over; the clone starts with empty arrays while keeping the same
		// parent transaction and key handler.
		result.incomingFunctionEdges = result.createFunctionLogicEdgeArray(0);
		result.outgoingFunctionEdges = result.createFunctionLogicEdgeArray(0);
		return result;
	}

	public String toString() {
		NodeModelParadigm paradigm = getParadigm();
		// Paradigm name or node type, then the id or, before an id is set, the key.
		return (paradigm != null ? paradigm.getName() : getNodeType()) + " (" + (id != null ? id : key) + ")";
	}
}
