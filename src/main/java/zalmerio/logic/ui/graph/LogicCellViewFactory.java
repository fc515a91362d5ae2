/*
 * Plugs the logic vertex and edge views into jgraph, which asks the factory for a view whenever a
 * cell is laid out.
 */
package zalmerio.logic.ui.graph;

import org.jgraph.graph.DefaultCellViewFactory;
import org.jgraph.graph.EdgeView;
import org.jgraph.graph.VertexView;

/**
 * Gives the logic views for the cells of a logic graph: vertices draw the routine or transaction
 * image with its name, edges draw the logic edge line.
 */
public class LogicCellViewFactory extends DefaultCellViewFactory {

	private static final long serialVersionUID = 6035390498251370962L;

	/**
	 * Every vertex cell gets the logic vertex view, whatever the cell's type.
	 */
	protected VertexView createVertexView(Object cell) {
		return new LogicVertexView(cell);
	}

	protected EdgeView createEdgeView(Object cell) {
		return new LogicEdgeView(cell);
	}
}
