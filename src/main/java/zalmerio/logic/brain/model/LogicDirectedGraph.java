package zalmerio.logic.brain.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import org._3pq.jgrapht.Edge;
import org._3pq.jgrapht.EdgeFactory;
import org._3pq.jgrapht.graph.SimpleDirectedGraph;

import zalmerio.logic.edge.InnerEdgeParadigm;
import zalmerio.logic.edge.InnerLogicEdge;
import zalmerio.logic.edge.NodeLogicEdge;
import zalmerio.logic.edge.NodesEdgeParadigm;
import zalmerio.logic.edge.StartEdgeParadigm;
import zalmerio.logic.edge.StartLogicEdge;

/***
 * a directed graph whose outgoing edges are returned in a stable order
 *
 */
public class LogicDirectedGraph  extends SimpleDirectedGraph {

	/**
	 * This is required because the superclass is Serializable.
	 */
	private static final long serialVersionUID = 982194945978894045L;

	public LogicDirectedGraph() {
		super();		
	}
	
	public LogicDirectedGraph(EdgeFactory f) {
		super(f);		
	}
	
	/**
	 * @param v
	 * @return the sub graph of this one reachable from the provided vertex.
	 */
	public LogicDirectedGraph cloneSubGraph(Object v)
    {
		// The subgraph uses the same edge factory. The edge objects themselves are shared, not
		// copied.
		LogicDirectedGraph g = new LogicDirectedGraph(this.getEdgeFactory());
		cloneSubGraph(v, g);
		return g;
    }
	protected void cloneSubGraph(Object v, LogicDirectedGraph dest)
    {
		// A vertex already in dest stops the walk, so shared descendants are copied once and
		// cycles end.
		if (dest.containsVertex(v))
			return;
		dest.addVertex(v);
		List edges = this.outgoingEdgesOf(v);
		for (int i = 0; i < edges.size(); i++) {
			Edge e = (Edge)edges.get(i);
			// The target is added first, so both endpoints are in dest when the edge is added.
			cloneSubGraph(e.getTarget(), dest);
			dest.addEdge(e);
		}
    }
	
	/**
	 * @param v
	 * @return the maximum route length from the provided vertex. a vertex without
	 *         children counts as 1 and every other vertex is the max of its direct
	 *         children + 1.
	 */
	public int getMaxLength(Object v)
    {
		// There is no visited set, so the graph must be acyclic here. A chain a->b->c gives 3, and
		// a leaf gives 1.
		int max = 0, tmp;
		List edges = this.outgoingEdgesOf(v);
		for (int i = 0; i < edges.size(); i++) {
			Edge e = (Edge)edges.get(i);
			tmp = getMaxLength(e.getTarget());
			if (tmp > max)
				max = tmp;
		}		
		return max + 1;
    } 
	
	/**
	 * @param v
	 * @return the number of routes that can be created from the specified node,
	 *         minus one.
	 */
	public int getMaxExpand(Object v)
    {
		// A vertex with two leaf children gives 0 + 0 + (2 - 1) = 1, meaning two routes. A leaf
		// gives 0. A shared descendant is counted once for each path that reaches it.
		int max = 0;
		List edges = this.outgoingEdgesOf(v);
		for (int i = 0; i < edges.size(); i++) {
			Edge e = (Edge)edges.get(i);
			max += getMaxExpand(e.getTarget());
		}		
		return max + (edges.size() == 0 ? 0 : (edges.size() -1 ));
    }
	/**
	 * @param v
	 * @return the number of nodes at every depth from the provided vertex. If the
	 *         same node appears more than once, just the first visit is
	 *         counted.
	 */
	public int[] getWidthesLength(Object v) {
		// The array index is the depth, with v at 0. For a->b, a->c, b->d the result is [1, 2, 1].
		ArrayList list = new ArrayList();
		calculateWidthesLength(v, new HashSet(), list, 0);
		int[] w = new int[list.size()];
		for (int i = 0; i < w.length; i++) {
			w[i] = ((Integer) list.get(i)).intValue();
		}
		return w;
	}

	protected void calculateWidthesLength(Object v, HashSet set, ArrayList list, int position)
    {
		// A node keeps the depth of its first depth-first visit, which need not be its shortest
		// depth.
		if (set.contains(v))
			return;
		set.add(v);
		// count the node at its depth
		if (position >= list.size())
			list.add(new Integer(1));
		else {
			Integer val = (Integer)list.get(position);
			list.set(position, new Integer(val.intValue() + 1 ));
		}
	
		// recursion step
		List edges = this.outgoingEdgesOf(v);
		for (int i = 0; i < edges.size(); i++) {
			Edge e = (Edge)edges.get(i);
			calculateWidthesLength(e.getTarget(), set, list, position + 1);
		}
    }
	
	
	
	@Override
	public List outgoingEdgesOf(Object v)
    {
		// Sorting a copy leaves the superclass list untouched, and callers may change the returned
		// list.
		List list = new ArrayList();
		list.addAll(super.outgoingEdgesOf(v));
		
		// sorting all edges so start edges come before inner edges, otherwise by id
		Collections.sort(list, new Comparator() {
			public int compare(Object o1, Object o2)
			{
				if (o1 == null && o2 == null)
					return 0;
				if (o1 == null)
					return -1;
				if (o2 == null)
					return 1;
				
				// Both edges must belong to the same family, or the second cast throws
				// ClassCastException.
				if (o1 instanceof NodesEdgeParadigm) {
					NodesEdgeParadigm e1 = (NodesEdgeParadigm)o1, e2 = (NodesEdgeParadigm)o2;
					if (e1 instanceof InnerEdgeParadigm && e2 instanceof StartEdgeParadigm)
						return 1;
					if (e1 instanceof StartEdgeParadigm && e2 instanceof InnerEdgeParadigm)
						return -1;
					return e1.getId().compareTo(e2.getId());
				}
				else if (o1 instanceof NodeLogicEdge) {
					NodeLogicEdge e1 = (NodeLogicEdge)o1, e2 = (NodeLogicEdge)o2;
					if (e1 instanceof InnerLogicEdge && e2 instanceof StartLogicEdge)
						return 1;
					if (e1 instanceof StartLogicEdge && e2 instanceof InnerLogicEdge)
						return -1;
					return e1.getId().compareTo(e2.getId());
				}
				// Other edge types compare as equal, and Collections.sort is stable, so they keep
				// their original order.
				return 0;			
			}
		});
		
		return list;
    }
	
	
}
