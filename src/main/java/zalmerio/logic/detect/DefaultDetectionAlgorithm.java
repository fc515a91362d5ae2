/*
 * Builds a transaction graph under a root node from the events that a repository holds per id,
 * then compacts it. runDetection stores the repository and result in fields that every other
 * method reads, so the public helpers work only after it has set them. It chains each id's events,
 * folds a child into an equal parent, and can drop rare leaf events. It then merges first-level
 * nodes into matching nodes under their siblings and unites same-id siblings level by level.
 * Merges add up counts and times and keep the widest time range.
 */
package zalmerio.logic.detect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org._3pq.jgrapht.Edge;

import zalmerio.eye.data.log.LogRecord;

public class DefaultDetectionAlgorithm extends DetectionAlgorithm{
	
	TXDetectedResults results = null;
	EventsRepository rep = null;

	boolean cleanNoise = true;

	/**
	 * An event counts as noise only when both its fuzzy number and its iteration number are below
	 * these values.
	 */
	int noiseFuzzyThreshold = 10;
	int noiseIterThreshold = 10;
	
	/**
	 * The order of the phases matters: each later scan works on the graph that the earlier ones
	 * leave behind.
	 */
	public TXDetectedResults runDetection(TXDetector detector,TXDetectedResults detectionResults){

		this.rep = detector.getRepository();
		this.results = detectionResults;
		
		//First level - events, with compatible ids
		runFirstLevelScan();
		
		//Produce a graph with the events,using the FuzzyRepeated
		runIterationScanOnResult();
		
		//Clean / drop unrepeated events
		if( cleanNoise ){
			runNoiseCleaner();
		}
		//Scan for sub transactions
		runSubTransactionMergeScan();
		
		//Scan for subgraph parallels
		runRepetitionScanOnTx(results.graph.outgoingEdgesOf(results.root));
		
		return results;
	}


	
	
	
	/**
	 * For each child of root, searches its siblings' subtrees for a node with the same id and
	 * compatible outgoing edges, then folds the child into that node.
	 */
	private void runSubTransactionMergeScan() {
		List list = results.graph.outgoingEdgesOf(results.root);
		for( int i = 0 ; i < list.size(); i++ ){	
			Edge e = (Edge)list.get(i);
			TXDetectedEvt src = (TXDetectedEvt)e.getTarget();
			TXDetectedEvt srcMatch = runSubScanOnAll(src,list); 
			if( srcMatch != null ){
				// mergeGraphs removes src together with its edge from root. The edge list is a copy,
				// so it is read again, and i steps back to revisit the slot now holding the next edge.
				i--;
				// The match keeps its place and receives src's counts and outgoing edges.
				mergeGraphs(srcMatch,src);			
				list = results.graph.outgoingEdgesOf(results.root);
			}
		}
	}




	/**
	 * Among the given edge targets, the first node seen for each id is kept and each later one
	 * with that id is united into it. The scan then repeats on each kept node's outgoing edges,
	 * going down one level at a time.
	 */
	public void runRepetitionScanOnTx(List edges){
		HashMap edgeMap = new HashMap();

		ArrayList list = new ArrayList();
		for(int i = 0 ; i < edges.size() ; i++ ){
			TXDetectedEvt src = (TXDetectedEvt)((Edge)edges.get(i)).getTarget();
			list.add(src);
		}
		
		for(int i = 0 ; i < list.size() ; i++){
			TXDetectedEvt src = (TXDetectedEvt)list.get(i);
			TXDetectedEvt trg = (TXDetectedEvt) edgeMap.get(src.getId());
			if( trg == null ){
				edgeMap.put(src.getId(), src);
			} else{
				uniteNodes(src,trg);
			}
		}
		Collection nodes = edgeMap.values();
		Iterator iter = nodes.iterator();
		while( iter.hasNext() ){
			runRepetitionScanOnTx(results.graph.outgoingEdgesOf(iter.next()));
		}
	}




	/**
	 * Uses only the first incoming edge of each node. Example: a trg edge with fuzzy 3, max 50 and
	 * min 10, combined with a src edge with fuzzy 2, max 80 and min 5, ends with fuzzy 5, max 80
	 * and min 5.
	 */
	public void uniteNodes(TXDetectedEvt src, TXDetectedEvt trg) {
		if( src == null || trg == null )return;
		
		//Merge incoming edges
		List inList = results.graph.incomingEdgesOf(src);
		TXDetectEdge sedge = (TXDetectEdge)inList.get(0);
		//Don't remove the first incoming from root
		if( sedge.getSource().equals(results.root) ){
			return;
		}
		
		List trgList = results.graph.incomingEdgesOf(trg);
		TXDetectEdge tedge = (TXDetectEdge)trgList.get(0);

			//Add the src incoming edge values to the trg incoming edge
			tedge.setFuzzy(tedge.getFuzzy()+sedge.getFuzzy());
			if( tedge.getMaxTime() < sedge.getMaxTime() ){
				tedge.setMaxTime(sedge.getMaxTime());
			}
			if( tedge.getMinTime() > sedge.getMinTime() ){
				tedge.setMinTime(sedge.getMinTime());
			}
			tedge.setTotalIter( sedge.getTotalIter()+ tedge.getTotalIter());
			tedge.setTotalTime(sedge.getTotalTime()+tedge.getTotalTime());
		
			//Remove src incoming edge
			results.graph.removeEdge(sedge);
		
			trg.setFuzzyNumber(src.getFuzzyNumber()+trg.getFuzzyNumber());
			trg.setIterationNumber(src.getIterationNumber()+trg.getIterationNumber());

			//Merge the outcoming edges	
			List edges = results.graph.outgoingEdgesOf(src);
			// Each pass moves one edge to trg with its stats unchanged and re-reads src's edges,
			// so the loop ends once src has none. A new edge is added even when trg already leads
			// to that target.
			while( edges.size() > 0){
				TXDetectEdge se = (TXDetectEdge)edges.get(0);
				TXDetectedEvt trgtarget = (TXDetectedEvt)se.getTarget();
				TXDetectEdge e = (TXDetectEdge)results.graph.getEdgeFactory().createEdge(trg, trgtarget );
				e.setFuzzy(se.getFuzzy());
				e.setMaxTime(se.getMaxTime());
				e.setMinTime(se.getMinTime());
				e.setTotalIter(se.getTotalIter());
				e.setTotalTime(se.getTotalTime());
				results.graph.addEdge(e);
		
				results.graph.removeEdge(se);
				edges = results.graph.outgoingEdgesOf(src);
			}
			//finally, remove the vertex
			results.graph.removeVertex(src);
		

	}




	/**
	 * Folds trg into src: counts are summed, outgoing edges move to src unchanged, and trg's
	 * incoming edges are removed before the vertex itself.
	 */
	public void mergeGraphs(TXDetectedEvt src, TXDetectedEvt trg) {
		if( src == null || trg == null )return;
		
		src.setFuzzyNumber(src.getFuzzyNumber()+trg.getFuzzyNumber());
		src.setIterationNumber(src.getIterationNumber()+trg.getIterationNumber());

		//Merge the outcoming edges	
		List edges = results.graph.outgoingEdgesOf(trg);
		while( edges.size() > 0){
			TXDetectEdge tedge = (TXDetectEdge)edges.get(0);
			TXDetectedEvt trgtarget = (TXDetectedEvt)tedge.getTarget();
			TXDetectEdge e = (TXDetectEdge)results.graph.getEdgeFactory().createEdge(src, trgtarget );
			e.setFuzzy(tedge.getFuzzy());
			e.setMaxTime(tedge.getMaxTime());
			e.setMinTime(tedge.getMinTime());
			e.setTotalIter(tedge.getTotalIter());
			e.setTotalTime(tedge.getTotalTime());
			results.graph.addEdge(e);
			results.graph.removeEdge(tedge);
			edges = results.graph.outgoingEdgesOf(trg);
		}
		//Remove all incoming edges
		edges = results.graph.incomingEdgesOf(trg);
		while( edges.size() > 0){
			results.graph.removeEdge((Edge)edges.get(0));
		}
		//finally, remove the vertex
		results.graph.removeVertex(trg);
		
	}




	/**
	 * A depth-first search that returns the first node, in edge order, that runSubScanOnTx
	 * accepts, skipping src by identity.
	 */
	public TXDetectedEvt runSubScanOnAll(TXDetectedEvt src, List edges) {
		if( src == null || edges == null || edges.size() == 0 )return null;
		
		for(int i = 0 ; i < edges.size() ; i++){
			TXDetectedEvt trg = (TXDetectedEvt)((Edge)edges.get(i)).getTarget();
			if( src != trg ){
				TXDetectedEvt ans = runSubScanOnTx(src,trg );
				if( ans != null ){
					return ans;
				}
			}
		}
		return null;
	}




	/**
	 * A node with src's id is a match only if compareLists accepts both nodes' children. A node
	 * with any other id is not tested itself, but its children are searched.
	 */
	public TXDetectedEvt runSubScanOnTx(TXDetectedEvt src, TXDetectedEvt trg) {
		if( src == null || trg == null ){
			return null;
		}
			
		List edges = results.graph.outgoingEdgesOf(trg);
		if( src.getId().equals(trg.getId()) ){

			if( compareLists(results.graph.outgoingEdgesOf(src),edges)){
				return trg;
			} else{
				return null;
			}
		} 
		return runSubScanOnAll(src, edges);
		
	}




	/**
	 * A src with no outgoing edges is accepted against any list, because the loop never runs and
	 * subSeq stays true. Otherwise at least one child of src must be matched somewhere under
	 * trgEdges.
	 */
	public boolean compareLists(List srcEdges,List trgEdges){
		if( srcEdges == null && trgEdges == null ){
			return true;
		}
		if( srcEdges.size() == 0 && trgEdges.size() == 0){
			return true;
		}
		boolean subSeq = true;
		for(int i = 0 ; i < srcEdges.size(); i++){
			TXDetectedEvt src = (TXDetectedEvt)((Edge)srcEdges.get(i)).getTarget();
			subSeq = (runSubScanOnAll(src,trgEdges) != null);
			if( subSeq == true ){
				return subSeq;
			}
		}
		return subSeq;
		
	}



	
	
	/**
	 * Removes first level events that stay below the noise thresholds
	 * and have no outgoing edges.
	 */
	private void runNoiseCleaner() {
		Collection firstLevels = results.idToFirstLvlEvt.values();
		Iterator iter = firstLevels.iterator();
		while( iter.hasNext() ){
			TXDetectedEvt src = (TXDetectedEvt)iter.next();		
			// An event is removed only when it is under both thresholds and has no outgoing edges,
			// so an event with followers is kept however rare it is.
			if( src.getFuzzyNumber() < noiseFuzzyThreshold &&
				src.getIterationNumber() < noiseIterThreshold ){
				
				List l = results.graph.outgoingEdgesOf(src);
				if( l != null && l.size() != 0 ){
					continue;
				}
				l = results.graph.incomingEdgesOf(src);
				while( l.size() > 0){
					results.graph.removeEdge((Edge)l.get(0));
				}
				results.graph.removeVertex(src);
			} 	
		}
	}








	

	protected void runFirstLevelScan(){
		Set set = rep.getAllregisteredIds();	
		Iterator iter = set.iterator();
		while( iter.hasNext() ){
			String id = (String)iter.next();
			scanForID(id);
		}
	}

	/**
	 * Chains the events in repository order: the first is added alone, and each later event is
	 * attached after the node returned for the previous one, with the time gap between their
	 * records.
	 */
	protected void scanForID(String id){
		List events = rep.getEventsById(id);
		EventWrapper srcWraper = null;
		TXDetectedEvt src = null;
		
		for(int i = 0 ; i < events.size() ; i++){
			
			EventWrapper wr = (EventWrapper)events.get(i);
			TXDetectedEvt evt = new TXDetectedEvt();
			evt.setLogId(wr.getLogId());
			evt.setFilterId(wr.getFilterId());
			evt.setKeyIndexs(wr.getKeysIndex());
			
			if( i == 0 ){

				src = results.addTXDetectedEvt(evt);
				srcWraper = wr;
			} else{
				
				long gap = getTimeDelta(srcWraper,wr);
				src = results.addTXDetectedEvt( src, evt, gap);
				srcWraper = wr;
			}
		}
	}

	/**
	 * Uses the first Date among each record's fields. Example: 10:00:00.000 and 10:00:01.500 give
	 * 1500 ms. The result is negative when trg is earlier, and -1 when either record has no Date.
	 */
	public long getTimeDelta(EventWrapper src,EventWrapper trg){
		LogRecord rsrc = src.getRecord();
		Object[] sfld = rsrc.getAllFields();
		long sourceTime = -1;
		for( int i = 0 ; sfld != null && i < sfld.length ; i++ ){
			if( sfld[i] instanceof Date ){
				sourceTime = ((Date)sfld[i]).getTime();
				break;
			}
		}
		LogRecord rtrg = trg.getRecord();
		Object[] tfld = rtrg.getAllFields();
		long targetTime = -1;
		for( int i = 0 ; tfld != null && i < tfld.length ; i++ ){
			if( tfld[i] instanceof Date ){
				targetTime = ((Date)tfld[i]).getTime();
				break;
			}
		}
		if( sourceTime == -1 || targetTime == -1 ){
			return -1;
		}
		return (targetTime - sourceTime);
	}




	protected void runIterationScanOnResult() {
		Collection firstLevels = results.idToFirstLvlEvt.values();
		Iterator iter = firstLevels.iterator();
		while( iter.hasNext() ){
			TXDetectedEvt src = (TXDetectedEvt)iter.next();
			runIterationMergeOnNode(src);
		}
	}




	/**
	 * Children are merged before their parent. In a chain A, A, B the second A is handled first,
	 * since its child B differs, and is then folded into the first A.
	 */
	private void runIterationMergeOnNode(TXDetectedEvt src) {
		List edges = results.graph.outgoingEdgesOf(src);
		for(int i = 0; edges != null && i < edges.size() ; i++){
			TXDetectEdge edge = (TXDetectEdge)edges.get(i);
			TXDetectedEvt trg = (TXDetectedEvt)edge.getTarget();
			
			//try merge sons
			runIterationMergeOnNode(trg);
			
			//try on same level
			if( isEventEquals(src, trg)){
				mergeNodes(src, trg,edge);
			}

		}
	}




	/**
	 * Each of trg's outgoing edges becomes an edge from src combined with the connecting edge:
	 * fuzzy, iterations and time are summed, and the wider time range is kept. Example: A to A'
	 * with time 200 and A' to B with time 300 give A to B with time 500.
	 */
	private void mergeNodes(TXDetectedEvt src, TXDetectedEvt trg, TXDetectEdge edge) {
		if( src == null || trg == null || edge == null )return;
		
		src.setFuzzyNumber(src.getFuzzyNumber()+trg.getFuzzyNumber());
		src.setIterationNumber(src.getIterationNumber()+trg.getIterationNumber());

		List edges = results.graph.outgoingEdgesOf(trg);
		while( edges.size() > 0){
			TXDetectEdge tedge = (TXDetectEdge)edges.get(0);
			TXDetectedEvt trgtarget = (TXDetectedEvt)tedge.getTarget();
			TXDetectEdge e = (TXDetectEdge)results.graph.getEdgeFactory().createEdge(src, trgtarget );
			e.setFuzzy(edge.getFuzzy()+tedge.getFuzzy());

			if( tedge.getMaxTime() >= edge.getMaxTime() ){
				e.setMaxTime(tedge.getMaxTime());
			} else{
				e.setMaxTime(edge.getMaxTime());
			}
			if( tedge.getMinTime() <= edge.getMinTime() ){
				e.setMinTime(tedge.getMinTime());
			} else{
				e.setMinTime(edge.getMinTime());
			}
			e.setTotalIter(edge.getTotalIter()+tedge.getTotalIter());
			e.setTotalTime(edge.getTotalTime()+tedge.getTotalTime());
			results.graph.addEdge(e);
			results.graph.removeEdge(tedge);
			edges = results.graph.outgoingEdgesOf(trg);
		}
		results.graph.removeVertex(trg);
		
	}




	/**
	 * Two events are equal when their log ids match and their filter ids are both null or equal;
	 * src's log id must not be null.
	 */
	private boolean isEventEquals(TXDetectedEvt src, TXDetectedEvt trg) {
		if(src == null || trg == null )return false;
		if( src.getLogId().equals(trg.getLogId()) ){
			if( src.getFilterId() == null && trg.getFilterId() == null )return true;
			if( src.getFilterId() != null && trg.getFilterId() != null ){
				if( src.getFilterId().equals(trg.getFilterId()) ){
					return true;
				} else{
					return false;
				}
			} else{
				return false;
			}
		} else{
			return false;
		}
	}




	
}
