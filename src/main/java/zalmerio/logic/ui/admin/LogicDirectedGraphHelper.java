/*
 * Matches a builder's transaction graph against another graph by shape and names, then copies the
 * other graph's node and edge ids onto the builder's objects. match walks both graphs depth-first
 * from the two transaction nodes, recording each paired node and edge in a shared map.
 * updateGraphIdsFromGraph applies the ids only when the whole walk succeeds.
 */
package zalmerio.logic.ui.admin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org._3pq.jgrapht.Edge;

import zalmerio.logic.brain.model.LogicDirectedGraph;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.edge.NodesEdgeParadigm;
import zalmerio.logic.transaction.data.TransactionParadigm;

/**
 * Compares transaction graphs, e.g. an imported one with the stored one of the same name.
 */
public class LogicDirectedGraphHelper {

	/**
	 * When the builder's graph has the shape of the given one (the same node names reached by the
	 * same paths from the transaction), its nodes and edges take the ids of their counterparts, so
	 * that saving it replaces the stored graph.
	 * 
	 * @return whether the graphs matched; on no match nothing is changed
	 */
	public static boolean updateGraphIdsFromGraph(UITransactionParadigmBuilder builder, LogicDirectedGraph fromGraph,
			TransactionParadigm fromTran) {
		LogicDirectedGraph graph = builder.getTransactionGraph();
		TransactionParadigm tran = builder.getTransactionParadigm();
		if (graph == null || fromGraph == null || tran == null || fromTran == null) {
			return false;
		}
		// The pairs map is filled during matching and read only afterwards, so a failed match
		// leaves every id as it was.
		HashMap pairs = new HashMap();
		if (!match(graph, tran, fromGraph, fromTran, pairs)) {
			return false;
		}
		for (Iterator iter = pairs.keySet().iterator(); iter.hasNext();) {
			Object obj = iter.next();
			Object from = pairs.get(obj);
			// The transaction nodes are paired too but keep their own ids; only the inner nodes
			// and the edges take the counterpart ids.
			if (obj instanceof NodeModelParadigm && !(obj instanceof TransactionParadigm)) {
				((NodeModelParadigm) obj).setId(((NodeModelParadigm) from).getId());
			} else if (obj instanceof NodesEdgeParadigm) {
				((NodesEdgeParadigm) obj).setId(((NodesEdgeParadigm) from).getId());
			}
		}
		return true;
	}

	/**
	 * Walks both graphs from the two nodes, pairing the outgoing edges in the order of their
	 * targets' names.
	 */
	protected static boolean match(LogicDirectedGraph graph, Object node, LogicDirectedGraph fromGraph, Object fromNode,
			HashMap pairs) {
		// A node seen before must map to the same counterpart; this stops the walk on cycles and
		// rejects graphs where two paths meet in one graph but not in the other.
		if (pairs.containsKey(node)) {
			return pairs.get(node) == fromNode;
		}
		if (!sameName(node, fromNode)) {
			return false;
		}
		// The pair is recorded before the edges are followed, so a cycle back to this node ends at
		// the check above.
		pairs.put(node, fromNode);
		// Edges are sorted by target name so that the i-th edges of both graphs pair up; targets
		// with equal names keep their list order, because Collections.sort is stable.
		List edges = sortedEdges(graph.outgoingEdgesOf(node));
		List fromEdges = sortedEdges(fromGraph.outgoingEdgesOf(fromNode));
		// Different numbers of outgoing edges fail the match.
		if (edges.size() != fromEdges.size()) {
			return false;
		}
		for (int i = 0; i < edges.size(); i++) {
			Edge e = (Edge) edges.get(i);
			Edge fromE = (Edge) fromEdges.get(i);
			pairs.put(e, fromE);
			if (!match(graph, e.getTarget(), fromGraph, fromE.getTarget(), pairs)) {
				return false;
			}
		}
		return true;
	}

	protected static boolean sameName(Object a, Object b) {
		if (!(a instanceof NodeModelParadigm) || !(b instanceof NodeModelParadigm)) {
			// Objects that are not paradigms match on class alone, and null matches only null.
			return a == null ? b == null : b != null && a.getClass() == b.getClass();
		}
		String nameA = ((NodeModelParadigm) a).getName();
		String nameB = ((NodeModelParadigm) b).getName();
		return a.getClass() == b.getClass() && (nameA == null ? nameB == null : nameA.equals(nameB));
	}

	protected static List sortedEdges(List edges) {
		List result = new ArrayList(edges);
		Collections.sort(result, new Comparator() {
			public int compare(Object o1, Object o2) {
				// A null name sorts as the text "null" because of String.valueOf.
				return String.valueOf(name(((Edge) o1).getTarget())).compareTo(String.valueOf(name(((Edge) o2).getTarget())));
			}
		});
		return result;
	}

	protected static String name(Object node) {
		return node instanceof NodeModelParadigm ? ((NodeModelParadigm) node).getName() : null;
	}
}
