/*
 * Keeps one transaction paradigm's editable graph in memory: the transaction vertex, the routine
 * vertices and the edges between them, plus a map from each routine id to the atomic paradigm it
 * reads. A session starts with createNewTransaction, loadTransactionGraph or
 * duplicateTransactionGraph, and each of these clears the earlier state. The add and set methods
 * then grow the graph, and the getters feed saving, XML writing and image drawing. Every new node
 * and edge takes its id from one counter, so temporary ids never repeat within an instance.
 */
package zalmerio.logic.ui.admin;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org._3pq.jgrapht.Edge;
import org._3pq.jgrapht.EdgeFactory;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.atomic.data.AtomicConfigurationManager;
import zalmerio.logic.atomic.data.AtomicModelParadigm;
import zalmerio.logic.atomic.data.ZalmeRioAtomicParadigm;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.model.LogicDirectedGraph;
import zalmerio.logic.common.DummyParadigm;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.edge.EdgeParadigm;
import zalmerio.logic.edge.NodesEdgeParadigm;
import zalmerio.logic.edge.RoutineEdgeParadigm;
import zalmerio.logic.edge.StartEdgeParadigm;
import zalmerio.logic.edge.TranToRoutineEdgeParadigm;
import zalmerio.logic.filters.DataFilterManager;
import zalmerio.logic.routine.data.AtomicRoutineParadigm;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.rules.EdgeRule;
import zalmerio.logic.rules.EdgeRuleCollections;
import zalmerio.logic.rules.TransactionRule;
import zalmerio.logic.rules.TransactionRuleCollection;
import zalmerio.logic.sources.xplg.XplgDataSource;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.conf.UIProperties;
import zalmerio.logic.ui.graph.JGraphImage;
import zalmerio.logic.ui.graph.JGraphImageDescriptor;
import zalmerio.logic.ui.util.TempHelper;

/**
 * Edits a transaction paradigm as a graph: the transaction, its routines (each reading an atomic
 * paradigm over a data source) and the edges between them. Nodes made here get temporary ids
 * ("new..."), which saving (UITransactionParadigmHelper) replaces by stored ones.
 */
public class UITransactionParadigmBuilder {

	protected static Logger log = Logger.getLogger(UITransactionParadigmBuilder.class);

	public static final String ROUTINE_TYPE = "routine";

	protected TransactionParadigm tran;

	protected LogicDirectedGraph transactionGraph;

	protected boolean editTransaction = false;

	/**
	 * Routine paradigm id to the atomic paradigm it reads.
	 */
	protected HashMap routineAtomics = new HashMap();

	/**
	 * Never reset, not even by clear(), so every id nextId hands out stays unique for this
	 * builder's life.
	 */
	protected long counter = 0;

	public UITransactionParadigmBuilder() {
	}

	/**
	 * @return the repository the paradigms are read from
	 */
	public BrainConfigurationRepository getConfigRep() {
		return BrainConfigurationRepository.getRepository();
	}

	/**
	 * @return the atomic configuration the routines' atomic paradigms are read from
	 */
	public AtomicConfigurationManager getAtomicConfMgr() {
		return ConfigMgr.getInstance().getAtomicConfigManager();
	}

	protected DataFilterManager getDefaultDataFilterManager() {
		return getConfigRep().getDataFilterManager();
	}

	/**
	 * Drops the edited state but leaves the counter and the edit flag alone.
	 */
	public void clear() {
		tran = null;
		transactionGraph = null;
		routineAtomics = new HashMap();
	}

	protected LogicDirectedGraph createGraph() {
		// Edges the graph creates by itself are plain EdgeParadigm instances; the methods here
		// build their own typed edges and add them directly.
		return new LogicDirectedGraph(new EdgeFactory() {
			public Edge createEdge(Object sourceVertex, Object targetVertex) {
				return new EdgeParadigm();
			}
		});
	}

	protected String nextId() {
		// Ids look like "new0" and "new1"; the "new" prefix is what the saving helper treats as
		// temporary.
		return "new" + (counter++);
	}

	public void setEditTransaction(boolean editTransaction) {
		this.editTransaction = editTransaction;
	}

	/**
	 * Starts a new transaction, with no id yet and one dummy node to be set as its first node.
	 */
	public void createNewTransaction() {
		clear();
		tran = new TransactionParadigm();
		// An empty id marks the transaction as unsaved, so saving creates it in the repository
		// before anything else.
		tran.setId("");
		tran.setName("New Transaction");
		tran.setDescription("");
		tran.setUIObject(new UIProperties());
		TransactionRuleCollection rules = new TransactionRuleCollection();
		rules.setRules(new TransactionRule[0]);
		tran.setRules(rules);
		transactionGraph = createGraph();
		transactionGraph.addVertex(tran);
		DummyParadigm dummy = new DummyParadigm();
		// A fixed id, not drawn from nextId; setDummyAs looks the dummy up by it.
		dummy.setId("newdummy1");
		dummy.setName("");
		transactionGraph.addVertex(dummy);
	}

	/**
	 * Replaces the dummy node of the given id by a new node of the type (a routine), started from
	 * the transaction.
	 */
	public NodeModelParadigm setDummyAs(String dummyId, String type) {
		NodeModelParadigm dummy = getNodeById(dummyId);
		// A missing dummy is not an error: the routine is still created and linked to the
		// transaction.
		if (dummy != null) {
			transactionGraph.removeVertex(dummy);
		}
		AtomicRoutineParadigm routine = createRoutine();
		TranToRoutineEdgeParadigm edge = new TranToRoutineEdgeParadigm();
		edge.setId(nextId());
		edge.setSourcetransactionParadigm(tran);
		edge.setTargetRoutineParadigm(routine);
		// Example: a transaction named "New Transaction" and a routine named "Routine 1" give the
		// edge name "New Transaction->Routine 1".
		edge.setName(createDefaultEdgeName(tran, routine));
		edge.setUIObject(new UIProperties());
		transactionGraph.addEdge(edge);
		return routine;
	}

	/**
	 * A new routine reading a new atomic paradigm over a new (unset) data source.
	 */
	protected AtomicRoutineParadigm createRoutine() {
		AtomicRoutineParadigm routine = new AtomicRoutineParadigm();
		routine.setId(nextId());
		// nextId has already advanced the counter, so the name's number is one above the id's: id
		// "new0" goes with "Routine 1".
		routine.setName("Routine " + counter);
		routine.setDescription("");
		// For a new transaction this is the empty id; saving sets each routine's transaction id
		// again once the transaction has one.
		routine.setTransactionParadigmId(tran.getId());
		routine.setUIObject(new UIProperties());
		XplgDataSource ds = new XplgDataSource();
		// The data source and atomic paradigm exist only in this builder until saving stores them,
		// the data source first and then the atomic paradigm.
		ds.setId("");
		ds.setState(XplgDataSource.RUN_STATE);
		ZalmeRioAtomicParadigm atomic = new ZalmeRioAtomicParadigm();
		atomic.setId(nextId());
		atomic.setDateSource(ds);
		routine.setAtomicParadigmID(atomic.getId());
		// Keyed by the routine's temporary id; saving re-keys the entry once the routine has its
		// stored id.
		routineAtomics.put(routine.getId(), atomic);
		transactionGraph.addVertex(routine);
		return routine;
	}

	/**
	 * Adds an edge from the node of the source id to the node of the target id, or to a new
	 * routine when the target id is "new".
	 */
	public NodesEdgeParadigm addNewEdgeToRoutines(String sourceId, String sourceType, String targetId, String targetType) {
		NodeModelParadigm source = getNodeById(sourceId);
		// The id "new" alone asks for a fresh routine as the target; any other id must already be
		// a vertex.
		NodeModelParadigm target = "new".equals(targetId) ? createRoutine() : getNodeById(targetId);
		if (source == null || target == null) {
			return null;
		}
		RoutineEdgeParadigm edge = new RoutineEdgeParadigm();
		edge.setId(nextId());
		edge.setSourceParadigm(source);
		edge.setTargetParadigm(target);
		edge.setTransactionParadigmId(tran.getId());
		edge.setName(createDefaultEdgeName(source, target));
		EdgeRuleCollections rules = new EdgeRuleCollections();
		rules.setRules(new EdgeRule[0]);
		edge.setRules(rules);
		edge.setUIObject(new UIProperties());
		transactionGraph.addEdge(edge);
		return edge;
	}

	public String createDefaultEdgeName(NodeModelParadigm source, NodeModelParadigm target) {
		return source.getName() + "->" + target.getName();
	}

	/**
	 * @return the node of the graph with the id, null when there is none
	 */
	public NodeModelParadigm getNodeById(String id) {
		if (transactionGraph == null || id == null) {
			return null;
		}
		// A linear scan over all vertices; the first node with an equal id wins.
		for (Iterator iter = transactionGraph.vertexSet().iterator(); iter.hasNext();) {
			Object v = iter.next();
			if (v instanceof NodeModelParadigm && id.equals(((NodeModelParadigm) v).getId())) {
				return (NodeModelParadigm) v;
			}
		}
		return null;
	}

	/**
	 * @return the routine nodes of the graph
	 */
	public List getRoutines() {
		ArrayList list = new ArrayList();
		// Filters the vertex set by type; a graph must have been created or loaded first.
		for (Iterator iter = transactionGraph.vertexSet().iterator(); iter.hasNext();) {
			Object v = iter.next();
			if (v instanceof RoutineParadigm) {
				list.add(v);
			}
		}
		return list;
	}

	/**
	 * @return the edges of the graph between the transaction and its nodes
	 */
	public List getEdges() {
		ArrayList list = new ArrayList();
		// Only NodesEdgeParadigm edges are returned; saving and XML writing handle just these.
		for (Iterator iter = transactionGraph.edgeSet().iterator(); iter.hasNext();) {
			Object e = iter.next();
			if (e instanceof NodesEdgeParadigm) {
				list.add(e);
			}
		}
		return list;
	}

	public ZalmeRioAtomicParadigm getAtomicByRoutineId(String routineId) {
		// Null when the routine has no entry, for example when its atomic paradigm is not a
		// ZalmeRioAtomicParadigm in the atomic configuration.
		return (ZalmeRioAtomicParadigm) routineAtomics.get(routineId);
	}

	public XplgDataSource getDataSourceByRoutineId(String routineId) {
		ZalmeRioAtomicParadigm atomic = getAtomicByRoutineId(routineId);
		return atomic == null ? null : atomic.getDateSource();
	}

	public TransactionParadigm getTransactionParadigm() {
		return tran;
	}

	public LogicDirectedGraph getTransactionGraph() {
		return transactionGraph;
	}

	/**
	 * Loads a copy of the stored graph of the transaction paradigm, to be edited without changing
	 * the stored one until saved.
	 */
	public void loadTransactionGraph(String transactionParadigmId) {
		clear();
		BrainConfigurationRepository rep = getConfigRep();
		TransactionParadigm stored = rep.getTransactionParadigmById(transactionParadigmId);
		if (stored == null) {
			return;
		}
		try {
			// The repository's clone hangs the copied transaction under this throwaway root. The
			// root's first outgoing edge leads to the copy, after which the root and its edge are
			// removed, so the graph holds only the transaction's own nodes.
			Object root = new Object();
			transactionGraph = rep.cloneTransactionGraph(stored, root);
			List edges = transactionGraph.outgoingEdgesOf(root);
			// With no edge from the root, tran stays null and the graph keeps the root vertex.
			if (edges.size() > 0) {
				Edge edge = (Edge) edges.get(0);
				tran = (TransactionParadigm) edge.getTarget();
				transactionGraph.removeEdge(edge);
				transactionGraph.removeVertex(root);
			}
			updateBuilderWithGraph();
		} catch (Exception e) {
			// On failure the error is logged and the builder keeps whatever state was reached,
			// which may be empty.
			log.error("Failed to load the graph of transaction " + transactionParadigmId, e);
		}
	}

	/**
	 * Finds the atomic paradigm each routine of the graph reads.
	 */
	public void updateBuilderWithGraph() {
		// Rebuilt from scratch on every call; only routines whose atomic paradigm exists in the
		// atomic configuration as a ZalmeRioAtomicParadigm get an entry, and the others read as
		// null.
		routineAtomics = new HashMap();
		if (transactionGraph == null) {
			return;
		}
		AtomicConfigurationManager atomicMgr = getAtomicConfMgr();
		List routines = getRoutines();
		for (int i = 0; i < routines.size(); i++) {
			if (routines.get(i) instanceof AtomicRoutineParadigm) {
				AtomicRoutineParadigm routine = (AtomicRoutineParadigm) routines.get(i);
				AtomicModelParadigm atomic = atomicMgr == null ? null : atomicMgr.getParadigmById(routine.getAtomicParadigmID());
				if (atomic instanceof ZalmeRioAtomicParadigm) {
					routineAtomics.put(routine.getId(), atomic);
				}
			}
		}
	}

	/**
	 * Loads the graph of the transaction paradigm as a new one: saving it stores a new transaction
	 * with new routines, edges, atomic paradigms and data sources.
	 */
	public void duplicateTransactionGraph(String transactionParadigmId) {
		loadTransactionGraph(transactionParadigmId);
		if (tran == null) {
			return;
		}
		tran.setId("");
		// The old map is keyed by the loaded routine ids, which change below, so the entries are
		// moved over one by one to the new ids.
		HashMap atomics = routineAtomics;
		routineAtomics = new HashMap();
		List routines = getRoutines();
		for (int i = 0; i < routines.size(); i++) {
			RoutineParadigm routine = (RoutineParadigm) routines.get(i);
			ZalmeRioAtomicParadigm atomic = (ZalmeRioAtomicParadigm) atomics.get(routine.getId());
			// Routines get fresh temporary ids and an empty transaction id, so saving stores them
			// as new routines.
			routine.setId(nextId());
			routine.setTransactionParadigmId("");
			if (atomic != null) {
				// Empty ids on the atomic paradigm and its data source make saveAtomic treat them
				// as unstored and store them as new ones.
				atomic.setId("");
				if (atomic.getDateSource() != null) {
					atomic.getDateSource().setId("");
				}
				routineAtomics.put(routine.getId(), atomic);
			}
		}
		List edges = getEdges();
		// Edge ids are renewed as well; with the "new" prefix, saving clears them and stores the
		// edges again.
		for (int i = 0; i < edges.size(); i++) {
			((NodesEdgeParadigm) edges.get(i)).setId(nextId());
		}
	}

	/**
	 * Draws the graph from the transaction's first nodes into an image under the site's temp
	 * folder.
	 * 
	 * @param bgColor the background, as for Color.decode; null for the default one
	 */
	public JGraphImageDescriptor getImageForGraph(int width, int height, String bgColor) {
		// The roots are the targets of the transaction's StartEdgeParadigm edges, and the drawing
		// starts from them.
		List roots = new ArrayList();
		List edges = transactionGraph.outgoingEdgesOf(tran);
		for (int i = 0; i < edges.size(); i++) {
			if (edges.get(i) instanceof StartEdgeParadigm) {
				roots.add(((StartEdgeParadigm) edges.get(i)).getTargetParadigm());
			}
		}
		LogicDirectedGraph graph = transactionGraph;
		// Without start edges, the whole graph is drawn from the transaction itself.
		if (roots.isEmpty()) {
			roots.add(tran);
		} else {
			// Otherwise a copy without the transaction vertex and its outgoing edges is drawn, so
			// the picture begins at the first nodes; the edited graph is not changed.
			graph = createGraph();
			for (Iterator iter = transactionGraph.vertexSet().iterator(); iter.hasNext();) {
				Object v = iter.next();
				if (v != tran) {
					graph.addVertex(v);
				}
			}
			for (Iterator iter = transactionGraph.edgeSet().iterator(); iter.hasNext();) {
				Edge e = (Edge) iter.next();
				if (e.getSource() != tran) {
					graph.addEdge(e);
				}
			}
		}
		Color color = null;
		// An empty or undecodable colour falls back to the default constructor, and a bad value is
		// only logged. Example: "#FFFFFF" decodes to white.
		if (bgColor != null && bgColor.length() > 0) {
			try {
				color = Color.decode(bgColor);
			} catch (Exception e) {
				log.error("Wrong graph color " + bgColor);
			}
		}
		JGraphImage graphImg = color == null ? new JGraphImage(roots, graph, width, height) : new JGraphImage(roots, graph, width, height, color);
		graphImg.initGraph();
		// The file goes under the site's temp folder on disk, and the returned descriptor carries
		// the matching address under the site's HTTP path.
		String name = TempHelper.getInstance().getTempImageFileName(".png");
		String path = Configuration.ZALMERIO_SITE_ROOT + "temp/" + name;
		JGraphImageDescriptor result = graphImg.generateImageToLocation(path, width, height);
		result.setImageGraphURL(Configuration.ZALMERIO_SITE_HTTP_PATH + "temp/" + name);
		return result;
	}
}
