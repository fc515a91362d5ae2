/*
 * A jgraph subclass fixed at construction to the settings that offscreen image drawing needs.
 */
package zalmerio.logic.ui.graph;

import org.jgraph.JGraph;
import org.jgraph.graph.GraphLayoutCache;
import org.jgraph.graph.GraphModel;

/**
 * The jgraph component the logic graph images are drawn on. It is never shown on screen, only
 * sized and printed into an image, so it is kept read only.
 */
public class LogicJGraph extends JGraph {

	private static final long serialVersionUID = -3126467417853306451L;

	public LogicJGraph(GraphModel model, GraphLayoutCache cache) {
		super(model, cache);
		setEditable(false);
		// No double buffer, so painting goes straight into the image's graphics.
		setDoubleBuffered(false);
	}
}
