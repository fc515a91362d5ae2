/*
 * Holds source and target as plain Objects that are fixed at construction, since there are no
 * setters. Both are transient, so a copy read back from serialized form has null ends.
 */
package zalmerio.logic.edge;

/**
 * A plain edge of the runtime graph: from the root to a transaction paradigm, and from a
 * transaction paradigm to each of its transactions.
 */
public class SimpleLogicEdge extends LogicEdge {

	private static final long serialVersionUID = 7443826180366386457L;

	protected transient Object source;
	protected transient Object target;

	public SimpleLogicEdge() {
	}

	public SimpleLogicEdge(Object source, Object target) {
		this.source = source;
		this.target = target;
	}

	public Object getSource() {
		return source;
	}

	public Object getTarget() {
		return target;
	}
}
