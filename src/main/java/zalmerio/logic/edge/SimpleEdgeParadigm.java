/*
 * Stores the two ends as plain Objects so that any vertex type fits, such as a string root. Unlike
 * SimpleLogicEdge, these ends are not marked transient.
 */
package zalmerio.logic.edge;

/**
 * A plain edge between any two vertices of a paradigm graph (the root and a transaction paradigm,
 * or two detected nodes).
 */
public class SimpleEdgeParadigm extends EdgeParadigm {

	private static final long serialVersionUID = -7227014810416211440L;

	protected Object source;
	protected Object target;

	public SimpleEdgeParadigm() {
	}

	public SimpleEdgeParadigm(Object source, Object target) {
		this.source = source;
		this.target = target;
	}

	public Object getSource() {
		return source;
	}

	public Object getTarget() {
		return target;
	}

	public void setSource(Object source) {
		this.source = source;
	}

	public void setTarget(Object target) {
		this.target = target;
	}
}
