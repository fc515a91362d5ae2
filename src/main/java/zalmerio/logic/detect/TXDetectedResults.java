/*
 * Builds the tree-shaped detection graph on a LogicDirectedGraph whose edges are all TXDetectEdge.
 * The first addTXDetectedEvt attaches the start of a chain below the string root, and the second
 * attaches a follower below a given node. Both merge by event id, so repeated sequences reuse
 * their nodes. The node each call returns is the one that later events of the chain must be
 * attached to.
 */
package zalmerio.logic.detect;

import java.util.HashMap;
import java.util.List;

import org._3pq.jgrapht.Edge;
import org._3pq.jgrapht.EdgeFactory;

import zalmerio.logic.brain.model.LogicDirectedGraph;

/**
 * The graph the detection builds: under the root, one first level node per kind of event that
 * starts a chain, and below each node the kinds of events that followed it.
 */
public class TXDetectedResults {

	public LogicDirectedGraph graph;

	/**
	 * The root is a String, not a TXDetectedEvt, and it is only ever the source of an edge.
	 */
	public Object root = "root";

	/**
	 * Kind of event (TXDetectedEvt id) to its first level node.
	 */
	public HashMap idToFirstLvlEvt = new HashMap();

	public TXDetectedResults() {
		// Every edge that addEdge creates comes from this factory, which is what lets
		// addTXDetectedEvt cast edges to TXDetectEdge.
		graph = new LogicDirectedGraph(new EdgeFactory() {
			public Edge createEdge(Object sourceVertex, Object targetVertex) {
				return new TXDetectEdge(sourceVertex, targetVertex);
			}
		});
		graph.addVertex(root);
	}

	/**
	 * An event starting a chain: joins the first level node of its kind, or becomes it.
	 * 
	 * @return the first level node of the event's kind
	 */
	public TXDetectedEvt addTXDetectedEvt(TXDetectedEvt evt) {
		// Lookup is by id. For example, a second event of kind "log1:f2" finds the node the first
		// one created and raises its iteration number to 2, and the new event object is not added.
		TXDetectedEvt node = (TXDetectedEvt) idToFirstLvlEvt.get(evt.getId());
		if (node != null) {
			node.setIterationNumber(node.getIterationNumber() + 1);
			return node;
		}
		// The edge from the root never gets a gap, so its statistics keep their initial values.
		graph.addVertex(evt);
		graph.addEdge(root, evt);
		idToFirstLvlEvt.put(evt.getId(), evt);
		return evt;
	}

	/**
	 * An event that followed the source node after the gap (ms): joins the source's child of its
	 * kind, or becomes a new child.
	 * 
	 * @return the child node of the event's kind
	 */
	public TXDetectedEvt addTXDetectedEvt(TXDetectedEvt src, TXDetectedEvt evt, long gap) {
		// Scans src's children one by one and compares ids. Merging happens only among siblings,
		// so the same kind of event under two different parents gives two separate nodes.
		List edges = graph.outgoingEdgesOf(src);
		for (int i = 0; i < edges.size(); i++) {
			TXDetectEdge edge = (TXDetectEdge) edges.get(i);
			TXDetectedEvt target = (TXDetectedEvt) edge.getTarget();
			if (target.getId().equals(evt.getId())) {
				target.setIterationNumber(target.getIterationNumber() + 1);
				edge.addGap(gap);
				return target;
			}
		}
		// src is expected to be a node returned by an earlier call, so it is already a vertex of
		// the graph when the edge is added.
		graph.addVertex(evt);
		TXDetectEdge edge = (TXDetectEdge) graph.addEdge(src, evt);
		edge.addGap(gap);
		return evt;
	}
}
