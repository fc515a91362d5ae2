/*
 * Lays out a directed logic graph as a left-to-right tree of icon vertices in a JGraph component
 * and renders it to an image or PNG file. A caller builds it with roots and a graph, sets name
 * display and selected edges, then calls initGraph. initGraph runs a measuring pass
 * (calculateVertexesData) that records each vertex's deepest level and how many vertical bands its
 * subtree needs. A placing pass (initVertex) then gives each vertex a band of the image height and
 * a column by level, inserting cells and edges into the shared model. updateWidthes spreads the
 * columns toward the requested width, and the image methods paint the component; graphProp exists
 * only after initGraph, so the graph-size and lookup getters need it called first.
 */
package zalmerio.logic.ui.graph;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

import org._3pq.jgrapht.Edge;
import org.apache.log4j.Logger;
import org.jgraph.JGraph;
import org.jgraph.graph.AttributeMap;
import org.jgraph.graph.CellView;
import org.jgraph.graph.ConnectionSet;
import org.jgraph.graph.DefaultEdge;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.DefaultGraphModel;
import org.jgraph.graph.DefaultPort;
import org.jgraph.graph.GraphCell;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.GraphLayoutCache;
import org.jgraph.graph.Port;

import zalmerio.config.Configuration;
import zalmerio.logic.brain.model.LogicDirectedGraph;

public class JGraphImage {

	protected Logger log = Logger.getLogger(JGraphImage.class);

	static Color jgraphBGColor = Color.decode(Configuration.getInstance()
			.getUIData().getProperty("logic.jgraph.default.color", "#C0C0C0"));

	/**
	 * Instance defaults re-read from the UI configuration on every construction: vertex image
	 * width and height, menu image height, and the horizontal and vertical step factors.
	 */
	public int DEFAULT_VW = Integer.parseInt(Configuration.getInstance()
			.getUIData()
			.getProperty("logic.jgraph.default.image.width", "19"));

	public int DEFAULT_VH = Integer.parseInt(Configuration.getInstance()
			.getUIData().getProperty("logic.jgraph.default.image.height", "19"));

	public int DEFAULT_MH = Integer.parseInt(Configuration.getInstance()
			.getUIData().getProperty("logic.jgraph.default.menuImage.height",
					"5"));

	public int DEFAULT_FW = Integer.parseInt(Configuration.getInstance()
			.getUIData()
			.getProperty("logic.jgraph.default.factor.width", "80"));

	public int DEFAULT_FH = Integer.parseInt(Configuration.getInstance()
			.getUIData()
			.getProperty("logic.jgraph.default.factor.height", "40"));

	private static final long serialVersionUID = 823720553755284082L;

	Color imageBGColor = Color.LIGHT_GRAY;

	LogicJGraph graph;

	LogicDirectedGraph g;

	List roots;

	int widthFactor = DEFAULT_FW;

	int heightFactor = DEFAULT_FH;

	int vw = DEFAULT_VW;

	int vh = DEFAULT_VH;

	int mh = DEFAULT_MH;

	int textAdditionWidth;

	int textAdditionHeight;

	DefaultGraphModel model;

	GraphProperties graphProp;

	Collection selectedEdges;

	/**
	 * Uses vh, which is already set because it is declared earlier; with the default 19 the top
	 * and bottom insets are 9 pixels each.
	 */
	Insets ins = new Insets(vh / 2, 10, vh / 2, 20);

	boolean showNames = true;

	int width;

	int height;

	public JGraphImage(List roots, LogicDirectedGraph _graph) {
		this(roots, _graph, 700, 300);
	}

	public JGraphImage(List roots, LogicDirectedGraph _graph, int width, int height) {
		this(roots, _graph, width, height, jgraphBGColor);
	}

	public JGraphImage(List roots, LogicDirectedGraph _graph, int width,
			int height, Color imageBGColor) {
		// The null check keeps the light gray default when no color is given; the JGraph
		// background is taken from the argument as passed.
		super();
		if (imageBGColor != null) {
			this.imageBGColor = imageBGColor;
		}

		this.roots = roots;
		this.g = _graph;
		this.width = width;
		this.height = height;
		model = new DefaultGraphModel();

		graph = new LogicJGraph(model, new GraphLayoutCache(model, new LogicCellViewFactory()));
		graph.setBackground(imageBGColor);
	}

	public boolean isShowNames() {
		return showNames;
	}

	public void setShowNames(boolean showNames) {
		this.showNames = showNames;
	}

	/**
	 * setShowNames must be called before this, because text margins and cell sizes are fixed here
	 * and in insert. Any exception is only printed, so a missing vertex can leave a partly built
	 * graph.
	 */
	public void initGraph() {
		try {
			// /calculate text addition
			textAdditionWidth = (showNames ? 60 : 0);
			textAdditionHeight = (showNames ? 10 : 0);

			calculateVertexesData();

			// /initialize graph
			int height = graphProp.height - ins.top - ins.bottom;
			// /balance graph height according splits
			int vertexMaxSplits = graphProp.maxSplits;
			// Rounds the usable height down to a multiple of the band count. Example: height 300
			// with insets 9 and 9 gives 282; with 3 splits (4 bands) h = 70 and height becomes
			// 280.
			if (vertexMaxSplits > 0) {
				int h = height / (vertexMaxSplits + 1);
				height = h * (vertexMaxSplits + 1);
			}

			int counter = 0;
			// /level node height
			int h = (graphProp.maxSplits == 0 ? height : height
					/ (graphProp.maxSplits + 1));

			// /descend
			for (int i = 0; i < roots.size(); i++) {
				GrapgNodeProperties node = (GrapgNodeProperties) graphProp.vertexes
						.get(roots.get(i));
				if (node == null)
					throw new Exception("missing vertex " + roots.get(i));

				// /node height
				int vertexHeight = h * (node.maxSplits + 1);

				// /node Y pos
				int vertexPosY = ins.top + counter * h;

				// Roots sit stacked: each gets maxSplits + 1 bands starting at the running
				// counter, so a root with 1 split takes 140 pixels and pushes the next root down
				// by two bands.
				initVertex(roots.get(i), 0, new Point(0, ins.top), vertexHeight,
						vertexPosY, 0, roots.size());

				// /advance counter
				counter += node.maxSplits + 1;
			}

			// /if additional width exist - update
			updateWidthes();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Places a vertex by counting the vertices already put on its level instead of by subtree
	 * bands; the descent, column rule and width update match initVertex.
	 */
	protected GrapgNodeProperties initVertexOld(Object v, int index,
			Point lastPoint) throws Exception {
		GrapgNodeProperties node = (GrapgNodeProperties) graphProp.vertexes
				.get(v);
		if (node == null)
			throw new Exception("missing vertex " + v);

		if (node.port == null) {
			insert(node);
			graphProp.vertexes.put(v, node);
		}

		if (node.isUsed || index < node.maxPath)
			return node;

		// /calculate node position
		Point p = calculatePositionOld(index, lastPoint);
		node.p = p;
		node.isUsed = true;

		// /graph size
		if (index == graphProp.maxWidthes.length - 1) {
			graphProp.width = p.x + vw + textAdditionWidth / 2 + ins.left
					+ ins.right;
		}

		// /descend
		List edges = g.outgoingEdgesOf(v);
		for (int i = 0; i < edges.size(); i++) {
			Edge edge = (Edge) edges.get(i);
			Object routine = edge.getTarget();
			GrapgNodeProperties targetNode = initVertexOld(routine, index + 1,
					p);
			connect(node, targetNode, edge);
		}

		return node;
	}

	/**
	 * Recursively places a vertex in the band [posY, posY + height) and connects it to its
	 * children. A vertex is inserted into the model on first sight, but placed only when reached
	 * at its deepest level (maxPath), so a shared vertex ends up to the right of every
	 * predecessor. Edges are connected even on the early return, which is why insertion comes
	 * first.
	 */
	protected GrapgNodeProperties initVertex(Object v, int index,
			Point lastPoint, int height, int posY, int yIndex, int yCount)
			throws Exception {
		GrapgNodeProperties node = (GrapgNodeProperties) graphProp.vertexes
				.get(v);
		if (node == null)
			throw new Exception("missing vertex " + v);

		if (node.port == null) {
			insert(node);
			graphProp.vertexes.put(v, node);
		}

		if (node.isUsed || index < node.maxPath)
			return node;

		// /calculate node position
		Point p = calculatePosition(index, lastPoint, height, posY, yIndex,
				yCount);
		node.p = p;
		node.isUsed = true;

		// /graph size
		if (index == graphProp.maxWidthes.length - 1) {
			// Reaching the last level gives the graph width: the vertex x plus its image width,
			// half the name margin and both side insets.
			graphProp.width = p.x + vw + textAdditionWidth / 2 + ins.left
					+ ins.right;
		}

		// /descend
		List edges = g.outgoingEdgesOf(v);
		// /heigh per child
		int h = (node.maxSplits == 0 ? height : height / (node.maxSplits + 1));
		int counter = 0;
		for (int i = 0; i < edges.size(); i++) {
			Edge edge = (Edge) edges.get(i);
			Object routine = edge.getTarget();

			// /calculate child height and pos
			int childHeight = h * (node.nodesSplit[i] + 1);

			// Children split this band in edge order, each taking nodesSplit[i] + 1 sub-bands.
			// Example: height 210, maxSplits 2, nodesSplit [1, 0] gives h = 70; the first child
			// gets 140 pixels at posY, the second 70 at posY + 140.
			GrapgNodeProperties targetNode = initVertex(routine, index + 1, p,
					childHeight, posY + counter * h, i, edges.size());
			connect(node, targetNode, edge);

			counter += node.nodesSplit[i] + 1;
		}

		return node;
	}

	/**
	 * Widens the gaps between columns so the layout approaches the requested width. Example:
	 * maxWidth 700, width 300, four levels gives (700 - 300) / 3 = 133, clamped to 100; each
	 * vertex moves right by 100 per level and the width grows by 300.
	 */
	protected void updateWidthes() {

		int maxPath = graphProp.maxWidthes.length - 1;
		int additionW = 0;
		// /the split between levels nodes
		if (maxPath > 0)
			additionW = (graphProp.maxWidth - graphProp.width) / (maxPath);

		if (additionW < 0)
			additionW = 0;
		if (additionW > 100)
			additionW = 100;

		// /update all nodes
		Iterator iter = graphProp.vertexes.values().iterator();
		while (iter.hasNext()) {
			GrapgNodeProperties node = (GrapgNodeProperties) iter.next();
			// /the next widthx is the current pos + addition * level
			node.p.x += additionW * node.maxPath;
			setPosition(node, node.p);
		}

		// /update graph width
		graphProp.width += additionW * (maxPath);
	}

	/**
	 * Divides the height evenly among the vertices of this level and uses currWidthes as a running
	 * slot index. Example: height 300, insets 18, three vertices gives 94-pixel slots; the second
	 * slot starts at 103 and centers the vertex at 103 + 47 - 9 = 141.
	 */
	protected Point calculatePositionOld(int index, Point lastPoint) {
		int heightPerSubGraph = calculateHeightPerSubTree(graphProp.height,
				graphProp.maxWidthes[index], 20);

		int subGraphY = heightPerSubGraph * graphProp.currWidthes[index]
				+ ins.top;

		int heightInSubGraph = 0;

		int widthInSubGraph = (index == 0 ? ins.left : widthFactor);

		// /for checking if the vertex should be put up or down in the tree

		// /y for down checking
		int downChecking = heightFactor + vh;

		// /y for up checking
		int upChecking = heightFactor;

		heightInSubGraph = heightPerSubGraph / 2 - vh / 2;

		// If centering leaves less than heightFactor above the vertex while a full step still fits
		// below, the vertex moves to the top of its slot.
		if (heightInSubGraph - upChecking < 0
				&& downChecking <= heightPerSubGraph) {
			// /can't be up, so should be down
			heightInSubGraph = 0;
		}
		graphProp.isUp = true;

		int height = subGraphY + heightInSubGraph;

		graphProp.currWidthes[index]++;

		return new Point(lastPoint.x + widthInSubGraph, height);
	}

	/**
	 * x advances from the parent by widthFactor, or by ins.left for a root. y centers the vertex
	 * image plus menu image in its band: band 70 at 9 with vh 19 and mh 5 gives 9 + 35 - 12 = 32.
	 */
	protected Point calculatePosition(int index, Point lastPoint,
			int heightPerSubGraph, int subGraphY, int yIndex, int yCount) {

		int heightInSubGraph = 0;

		int widthInSubGraph = (index == 0 ? ins.left : widthFactor);

		heightInSubGraph = heightPerSubGraph / 2 - (vh + mh) / 2;

		int height = subGraphY + heightInSubGraph;

		return new Point(lastPoint.x + widthInSubGraph, height);
	}

	/**
	 * Counts how many vertex rows of vh + mh plus a heightFactor gap fit. Example: 300 gives 260 /
	 * 64 = 4, plus 1, so 5.
	 */
	protected int calculateVertexesForHeight(int height) {
		height -= heightFactor;
		int singleHeight = heightFactor + (vh + mh);
		return (height / singleHeight) + 1;
	}

	/**
	 * Returns at least minHeight so crowded levels still get a usable slot; an empty level gets
	 * the whole height.
	 */
	protected int calculateHeightPerSubTree(int height, int nodesLength,
			int minHeight) {
		if (nodesLength == 0) {
			return height;
		}
		int heightPerSubGraph = (height - (ins.top + ins.bottom))
				/ nodesLength;
		heightPerSubGraph = heightPerSubGraph < minHeight ? minHeight
				: heightPerSubGraph;
		return heightPerSubGraph;
	}

	public void insert(Point point, GrapgNodeProperties node) {
		insert(point, node, imageBGColor);
	}

	public void insert(GrapgNodeProperties node) {
		insert(node, imageBGColor);
	}

	public void insert(Point point, GrapgNodeProperties node,
			Color background) {
		insert(node, background);
		setPosition(node, point);
	}

	/**
	 * Moves the cell's top-left corner to point, adds 10 pixels to its height when names are
	 * shown, and pushes the changed attributes through the layout cache so views update.
	 */
	protected void setPosition(GrapgNodeProperties node, Point point) {
		Point2D p = graph.snap(new Point(point.x, point.y - 60));
		Point np = new Point((int) p.getX(), (int) p.getY());
		np = point;
		DefaultGraphCell vertex = (DefaultGraphCell) node.cell;
		AttributeMap map = vertex.getAttributes();
		Rectangle2D rec = GraphConstants.getBounds(map);
		rec.setRect(np.getX(), np.getY(), rec.getWidth(), rec.getHeight()
				+ (showNames ? 10 : 0));
		Hashtable attributes = new Hashtable();
		attributes.put(vertex, map);
		graph.getGraphLayoutCache().edit(attributes, null, null, null);
	}

	/**
	 * Creates the model cell for a vertex with a single port, which connect needs, so this must
	 * run before any edge touches the node. The cell is sized for the icon plus name margins, for
	 * example 79 by 29 with defaults and names shown, while the icon itself stays vw by vh.
	 */
	public void insert(GrapgNodeProperties node,
			Color background) {
		DefaultGraphCell vertex = new DefaultGraphCell(node.vertex);
		node.cell = vertex;
		DefaultPort port = new DefaultPort();
		vertex.add(port);
		node.port = port;

		AttributeMap map = new AttributeMap();
		Dimension size = new Dimension(vw + textAdditionWidth, vh
				+ textAdditionHeight);
		GraphConstants.setBounds(map, new Rectangle(new Point(0, 0), size));
		GraphConstants.setBorderColor(map, Color.black);
		GraphConstants.setBackground(map, background);
		GraphConstants.setOpaque(map, true);
		LogicGrapgConstants.setImageSize(map, new Dimension(vw, vh));
		LogicGrapgConstants.setShowNames(map, showNames);

		Hashtable attributes = new Hashtable();
		attributes.put(vertex, map);
		graph.getGraphLayoutCache().insert(new Object[] { vertex }, attributes,
				null, null, null);
	}

	/**
	 * Records the model edge under the caller's edge object, which getAllEdges and
	 * getPolygonForEdge look up later; both nodes must already have ports. Selection is read from
	 * selectedEdges, so setSelectedEdges must come before initGraph.
	 */
	public void connect(GrapgNodeProperties source, GrapgNodeProperties target,
			Object obj) {

		boolean isSelected = selectedEdges != null
				&& selectedEdges.contains(obj);

		ConnectionSet cs = new ConnectionSet();
		DefaultEdge edge = new DefaultEdge(obj);
		graphProp.edges.put(obj, edge);
		cs.connect(edge, source.port, target.port);

		AttributeMap map = new AttributeMap();

		LogicGrapgConstants.setSelected(map, isSelected);

		Hashtable attributes = new Hashtable();
		attributes.put(edge, map);

		graph.getGraphLayoutCache().insert(new Object[] { edge }, attributes,
				cs, null, null);
	}

	public int getGraphWidth() {
		return graphProp.width;
	}

	public int getGraphHeight() {
		return graphProp.height;
	}

	/**
	 * Paints the component onto an RGB buffer of the given size; the component is resized first so
	 * the whole area is printed.
	 */
	public BufferedImage getImage(int width, int hight) {
		BufferedImage buffer = new BufferedImage(width, hight,
				BufferedImage.TYPE_INT_RGB);
		Graphics graphics = buffer.createGraphics();

		graph.setSize(width, hight);
		graph.print(graphics);
		graphics.dispose();

		return buffer;
	}

	/**
	 * Renders all root cells cropped to their bounds plus an inset margin on every side, filled
	 * with the graph background; the translation puts the top-left cell at (inset, inset). Returns
	 * null when the graph has no cells.
	 */
	public static BufferedImage toImage(JGraph graph, int inset) {
		// Get Size of Component
		Object[] cells = graph.getRoots();
		if (cells.length > 0) {
			Rectangle2D bounds = graph.getCellBounds(cells);
			graph.toScreen(bounds);

			// Create a Buffered Image
			BufferedImage img = new BufferedImage(
					(int) bounds.getWidth() + 2 * inset, (int) bounds
							.getHeight()
							+ 2 * inset, BufferedImage.TYPE_INT_RGB);
			Graphics2D graphics = img.createGraphics();
			graphics.setColor(graph.getBackground());
			graphics.fillRect(0, 0, img.getWidth(), img.getHeight());
			graphics.translate((int) -bounds.getX() + inset, (int) -bounds.getY()
					+ inset);

			graph.paint(graphics);
			return img;
		} else {
			return null;
		}
	}

	/**
	 * The image is at least the computed graph size, so a smaller request never crops the layout.
	 * Write failures are only logged, and the descriptor is returned either way.
	 */
	public JGraphImageDescriptor generateImageToLocation(String fileStr,
			int width, int height) {

		int w = getGraphWidth();
		if (w < width) {
			w = width;
		}
		int h = getGraphHeight();
		if (h < height) {
			h = height;
		}

		JGraphImageDescriptor result = new JGraphImageDescriptor(this, w, h,
				fileStr);

		try {
			// / create image
			BufferedImage img = this.getImage(w, h);

			// / write to file
			File file = new File(fileStr);
			ImageIO.write(img, "png", file);
		} catch (Throwable e) {
			log.error("Failed to create jgraph image", e);
		}

		return result;
	}

	/**
	 * Measuring pass. Arrays get one slot per level, sized by the longest length that g reports
	 * from any root; the recursion indexes maxWidthes[level] and nodesChange[level + 1], so that
	 * length must cover every level reached.
	 */
	protected void calculateVertexesData() {
		this.graphProp = new GraphProperties();
		int maxPath = 0;
		int currentMaxPath = 0;

		int maxExpand = 0;
		int currentMaxExpand = 0;

		for (int i = 0; i < roots.size(); i++) {
			// /max path
			currentMaxPath = this.g.getMaxLength(roots.get(i));

			if (currentMaxPath > maxPath) {
				maxPath = currentMaxPath;
			}

			// /max expand
			currentMaxExpand = this.g.getMaxExpand(roots.get(i)) + 1;
			if (currentMaxExpand > maxExpand) {
				maxExpand = currentMaxExpand;
			}
		}

		this.graphProp.maxExpand = maxExpand;

		this.graphProp.maxWidthes = new int[maxPath];
		this.graphProp.currWidthes = new int[maxPath];
		this.graphProp.nodesChange = new boolean[maxPath];
		this.graphProp.height = this.height;
		this.graphProp.maxWidth = this.width;

		int maxLevelWidth = 0;
		int maxVertexSplits = 0;

		for (int i = 0; i < roots.size(); i++) {
			calculateVertexesData(roots.get(i), 0);

			if (maxPath > 0) {
				graphProp.nodesChange[0] = true;
			}

			// /check max level width
			for (int j = 0; j < graphProp.maxWidthes.length; j++) {
				if (graphProp.maxWidthes[j] > maxLevelWidth)
					maxLevelWidth = graphProp.maxWidthes[j];
			}

			// /check max vertex splits
			GrapgNodeProperties node = (GrapgNodeProperties) graphProp.vertexes
					.get(roots.get(i));
			if (node != null)
				maxVertexSplits += node.maxSplits;
		}

		// /add roots splits
		if (roots.size() > 1) {
			maxVertexSplits += roots.size() - 1;
		}

		graphProp.maxSplits = maxVertexSplits;

		// /recalculate height if necessary
		int height = (maxLevelWidth * (vh + 10 + (showNames ? 10 : 0)))
				+ ins.top + ins.bottom;
		if (maxVertexSplits > 0) {
			height = (maxVertexSplits + 1) * (vh + 10 + (showNames ? 10 : 0))
					+ ins.top + ins.bottom;
		}
		if (height > graphProp.height) {
			graphProp.height = height;
		}
	}

	/**
	 * Initialize and return node properties
	 */
	protected GrapgNodeProperties calculateVertexesData(Object vertex, int index) {
		// There is no visited check, so the part of the graph reachable from the roots must be
		// acyclic; a shared vertex is walked again for each path to it.
		GrapgNodeProperties node = (GrapgNodeProperties) this.graphProp.vertexes
				.get(vertex);
		boolean isExists = node != null;
		if (!isExists) {
			node = new GrapgNodeProperties(vertex);
			this.graphProp.vertexes.put(vertex, node);
		}

		if (node.minPath == -1 || index < node.minPath) {
			node.minPath = index;
		}

		if (node.maxPath == -1 || index > node.maxPath) {
			node.maxPath = index;
		}

		// A vertex counts toward a level's width only on its first visit, at whatever level that
		// was.
		if (!isExists)
			this.graphProp.maxWidthes[index]++;

		// /descend
		List edges = g.outgoingEdgesOf(vertex);

		int numEdges = edges.size();
		if (numEdges > 1) {
			graphProp.nodesChange[index + 1] = true;
		}

		// Recomputed on every visit, giving the same result since edges come back in the same
		// order. A leaf needs 0 extra bands; a vertex needs its children's splits plus one per
		// extra child, so two leaf children give 1.
		node.nodesSplit = new int[numEdges];
		node.maxSplits = 0;

		for (int i = 0; i < numEdges; i++) {
			Edge edge = (Edge) edges.get(i);

			GrapgNodeProperties childNode = calculateVertexesData(
					edge.getTarget(), index + 1);

			node.nodesSplit[i] = childNode.maxSplits;
			node.maxSplits += childNode.maxSplits;
			// Only a first visit of the parent counts it in the child's in-edges, so a repeated
			// walk does not count one parent twice.
			if (!isExists) {
				childNode.inEdges++;
				childNode.numNodes = numEdges;
				if (childNode.inEdges > 1) {
					graphProp.nodesChange[index + 1] = true;
				}
			}
		}

		if (numEdges > 1) {
			node.maxSplits += numEdges - 1;
		}
		return node;
	}

	class GraphProperties {
		/**
		 * Number of vertexes at each level
		 */
		int[] maxWidthes;

		/**
		 * Running count of vertices already placed on each level, used as the slot index.
		 */
		int[] currWidthes;

		/**
		 * Per-level flag set for level 0 and for levels entered by a fork or a vertex with more
		 * than one parent.
		 */
		boolean[] nodesChange;

		int height;

		int width;

		/**
		 * Requested image width that updateWidthes stretches the layout toward.
		 */
		int maxWidth;

		/**
		 * Maps each graph vertex to its layout data.
		 */
		HashMap vertexes = new HashMap();

		/**
		 * Maps each graph edge object to its model edge.
		 */
		HashMap edges = new HashMap();

		boolean isUp = true;

		int maxExpand = 0;

		/**
		 * Total extra bands for the whole image, including the boundaries between roots.
		 */
		int maxSplits = 0;
	}

	class GrapgNodeProperties {
		Object vertex;

		/**
		 * Null until the vertex is inserted into the model; placement uses it as the inserted
		 * marker.
		 */
		Port port;

		GraphCell cell;

		/**
		 * Lowest level at which this node was reached
		 */
		int minPath = -1;

		/**
		 * Deepest level at which this node was reached; it is drawn in that column.
		 */
		int maxPath = -1;

		/**
		 * Set once the node has a position, so later paths only connect to it.
		 */
		boolean isUsed = false;

		Point p;

		int inEdges;

		int numNodes;

		/**
		 * Extra bands each child needs, parallel to the outgoing edge list.
		 */
		int[] nodesSplit;

		int maxSplits = 0;

		public GrapgNodeProperties(Object vertex) {
			this.vertex = vertex;
		}

		public GrapgNodeProperties(Object vertex, Port port) {
			this(vertex);
			this.port = port;
		}
	}

	public void setSelectedEdges(Collection selectedEdges) {
		this.selectedEdges = selectedEdges;
	}

	public Collection getAllVertexes() {
		return graphProp.vertexes.keySet();
	}

	public Collection getAllEdges() {
		return graphProp.edges.keySet();
	}

	/**
	 * Returns the icon area inside the cell in model coordinates, skipping the name margins.
	 * Example: a cell at (100, 50) with names shown gives (130, 60) sized vw by vh. Unknown
	 * vertices give an empty rectangle.
	 */
	public Rectangle getRectangleForVertex(Object vertex) {
		GrapgNodeProperties node = (GrapgNodeProperties)graphProp.vertexes.get(vertex);
		if (node == null) {
			return new Rectangle();
		}
		DefaultGraphCell cell = (DefaultGraphCell)node.cell;
		AttributeMap map = cell.getAttributes();
		Rectangle2D rec = GraphConstants.getBounds(map);
		if (isShowNames()) {
			rec = map.createRect(rec.getX() + textAdditionWidth/2, rec.getY() + textAdditionHeight, vw, vh);
		}
		return rec.getBounds();
	}

	/**
	 * Traces the drawn line of an edge view as a polygon of its move and line points. Repeated
	 * consecutive points are dropped, and curve segments reset the tracking so the next point is
	 * always added. Unknown edges or views of another type give an empty polygon.
	 */
	public Polygon getPolygonForEdge(Object edge, int space) {
		Polygon pol = new Polygon();
		DefaultEdge graphEdge = (DefaultEdge)graphProp.edges.get(edge);
		if (graphEdge == null) {
			return pol;
		}

		CellView view = graph.getGraphLayoutCache().getMapping(graphEdge, false);
		if (view instanceof LogicEdgeView) {
			LogicEdgeView logicEdge = (LogicEdgeView)view;
			Shape s = logicEdge.lineShape;
			PathIterator path = s.getPathIterator(null);
			Point point = null;
			Point prev = null;
			while (!path.isDone()) {
				double[] dArr = new double[6];
				int style = path.currentSegment(dArr);
				if (style == PathIterator.SEG_MOVETO || style == PathIterator.SEG_LINETO) {
					if (point != null) {
						prev = point;
					}
					point = new Point((int)dArr[0],(int)dArr[1]);
				}
				else {
					point = null;
					prev = null;
				}

				if (point != null) {
					if (prev == null || !point.equals(prev)) {
						pol.addPoint(point.x, point.y);
					}
				}
				path.next();
			}
		}

		return pol;
	}

	/**
	 * Requested size, not the computed layout size from getGraphHeight; changing it only affects
	 * the next initGraph.
	 */
	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

}
