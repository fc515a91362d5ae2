/*
 * Loads the chosen logs, turns per-log filters and key columns into detection sources, runs a
 * TXDetector over them, and splits the detected graph into transaction models with rendered
 * images. The calls must come in order: setLogIds, prepareLogData, setFiltersForId and
 * setColKeysForId, prepareDetector, executeDetection, then buildModelsFromGraph. The detector
 * field holds the state shared by later calls, so getJobStatus, getLastResult and the model and
 * image methods need prepareDetector first. TxDetectdgmBuilder reads idToLog and the id-to-model
 * map to name routines and look up record masks.
 */
package zalmerio.logic.admin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org._3pq.jgrapht.Edge;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.common.JobStatus;
import zalmerio.logic.brain.model.LogicDirectedGraph;
import zalmerio.logic.detect.TXDetectedResults;
import zalmerio.logic.detect.TXDetector;
import zalmerio.logic.detect.TXSrc;
import zalmerio.logic.detect.TxModel;
import zalmerio.logic.ui.graph.JGraphImage;
import zalmerio.logic.ui.graph.JGraphImageDescriptor;
import zalmerio.logic.ui.util.TempHelper;

public class TxDetectionWizard {

	public final int IMG_WIDTH = 800;
	public final int IMG_HEIGHT = 350;
	
	Logger log = Logger.getLogger( TxDetectionWizard.class );
	protected String[] logIds = null;
	/**
	 * Log id to loaded LogBrowsingManager; null until prepareLogData runs.
	 */
	protected HashMap idToLog;
	
	
	/**
	 * Log id to the key column indexes, parsed and sorted by asInts.
	 */
	protected HashMap idToKeys;
	/**
	 * Log id to the filter ids chosen for that log.
	 */
	protected HashMap idToFilters;
	
	protected LogBrowsingManager[] logs;
	
	protected String workspaceName="";
	protected String sessionName = "";	
	
	/**
	 * Size of each model image rendered in buildModelsFromGraph.
	 */
	int imgWidth = IMG_WIDTH;
	int imgHeight = IMG_HEIGHT;

	
	public TxDetectionWizard() {	
		idToKeys = new HashMap();
		idToFilters = new HashMap();
	}

	public void setLogIds( String[] _logIds ){
		this.logIds = _logIds;
	}
	
	/**
	 * Rebuilds logs and idToLog from logIds each call, keeping logs aligned by index with logIds.
	 */
	public void prepareLogData(){
		if ( logIds== null ){
			return;
		}
		logs = new LogBrowsingManager[logIds.length];
		idToLog = new HashMap();
		for ( int i=0; i<logIds.length; i++){
			try {
				// A failed load is only logged: logs[i] stays null and the id has no idToLog
				// entry; prepareDetector skips such entries.
				LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(this.logIds[i]);
				logs[i] = lbm;
				idToLog.put( logIds[i], lbm );
			} catch ( Exception e ){
				log.error("Failed to load log with Id: "+ this.logIds[i], e );
			}
		}
	}
	
	
	public String[] getLogIds() {
		return logIds;
	}
	
	
	public LogBrowsingManager getLogById(String id){
		return (LogBrowsingManager)idToLog.get( id );
	}
	
	public LogBrowsingManager[] getLogs() {
		return logs;
	}

	public void setFiltersForId(String logId, String filterIds[] ){
		idToFilters.put(logId, filterIds);
	}
	
	public void setColKeysForId(String logId, String colIds[] ){
		this.idToKeys.put( logId, asInts(colIds) );
	}
	
	/**
	 * An entry that fails to parse stays 0 before sorting, so {"3","x","1"} becomes [3,0,1] and
	 * then [0,1,3]; a null input gives an empty array.
	 */
	public int[] asInts( String[] colIds){
		if ( colIds== null){
			return new int[0];
		}
		int iarr[] = new int[ colIds.length];
		for (int i=0; i<iarr.length; i++){
			try {
				iarr[i] = Integer.parseInt( colIds[i] );
			} catch ( Exception e ){
				e.printStackTrace();
			}
		}
		Arrays.sort(iarr);
		return iarr;
	}
	
	public boolean isFinished(){
		return false;
	}
	
	public JobStatus getJobStatus(){
		return detector.getJobStatus();
	}
	
	public void update(){
		
	}
	
	public boolean stopDetection(){
		return true;
	}
	
	
	TXDetector detector = null;
	/**
	 * Builds one source per filter of a log, or a single unfiltered source when the log has none.
	 * For log A with filters f1 and f2 and log B with none, three sources result. Entries left
	 * null by prepareLogData are skipped.
	 */
	public void prepareDetector(){
		detector = new TXDetector();
		HashMap logsToKeyIndexs = new HashMap();
		ArrayList srcList = new ArrayList();
		for ( int i=0; i<this.logs.length; i++){
			if ( logs[i] == null ) continue;
			String[] fids = (String[] )idToFilters.get(logs[i].getId());
			if ( fids != null && fids.length>0){
				for ( int j=0; j<fids.length; j++){
					TXSrc src = new TXSrc();
					src.setLogId( logs[i].getId()  );
					src.setFilterId( fids[j]);
					// Null when setColKeysForId was never called for this log.
					int keyArr[] = (int[] )idToKeys.get(logs[i].getId());
					src.setKeyIndex( keyArr);
					// Every source of one log carries the same key array, so repeated puts store
					// the same value.
					logsToKeyIndexs.put(  logs[i].getId(), src.getKeyIndex() );
					srcList.add( src );
				}
			} else {
				TXSrc src = new TXSrc();
				src.setLogId( logs[i].getId()  );
				int keyArr[] = (int[] )idToKeys.get(logs[i].getId());
				src.setKeyIndex( keyArr);
				logsToKeyIndexs.put(  logs[i].getId(), src.getKeyIndex() );
				srcList.add( src );
			}
		}
		detector.setLogsToKeyIndexs(logsToKeyIndexs);
		TXSrc srcArr[] = (TXSrc[]) srcList.toArray(new TXSrc[srcList.size()]);
		detector.setTXSources( srcArr );
	}
	
	public TXDetectedResults executeDetection(){
		return detector.runDetection(true);
	}
	
	public TXDetectedResults getLastResult(){
		return detector.getTxresult();
	}
	
	
	public String getImage( TXDetectedResults results){
		List roots = new ArrayList();
		roots.add(results.root);
		JGraphImage g = new JGraphImage(roots, results.graph, 600, 600 );
		g.initGraph();
		return "";
	}
	
	public void dispose(){
		if ( detector!= null){
			detector.dispose();
		}
	}
	
	HashMap idToTxModel = null;
	/**
	 * One model is made per outgoing edge of the result root, with ids "0", "1", … and names
	 * "Tx_0", "Tx_1", …. The id map is cleared first, so it stays empty when there is no result.
	 */
	public TxModel[] buildModelsFromGraph(){
		this.idToTxModel = new HashMap();
		TXDetectedResults results = this.getLastResult();
		
		if ( results== null ){
			return null;
		}
		
		List edges = results.graph.outgoingEdgesOf( results.root );
		TxModel[] models = new TxModel[ edges.size()];
		Object root= null;
		for ( int i=0; i<models.length; i++){
			root = ((Edge) edges.get(i)).getTarget();
			models[i] = new TxModel();
			models[i].setId(String.valueOf(i));
			models[i].setName("Tx_"+i);
			models[i].setRootNode( root );
			models[i].setImageDesc( getImageForGraph(root, this.imgWidth, this.imgHeight) );
			idToTxModel.put(models[i].getId(), models[i]);
		}
		return models;
	}
	
	public HashMap getIDToTxModel(){
		return idToTxModel;
	}
	
	
	/**
	 * Writes a PNG under the site root temp folder and points the descriptor's URL at the same
	 * file name under the HTTP path.
	 */
	public JGraphImageDescriptor getImageForGraph( Object root, int width, int height){
		TXDetectedResults results = this.getLastResult();
		LogicDirectedGraph graph = results.graph;
		List roots = new ArrayList();
		roots.add(root);
		JGraphImage graphImg = new JGraphImage(roots,graph, width, height);
		graphImg.initGraph();
		String name = TempHelper.getInstance().getTempImageFileName(".png");
		String path = Configuration.ZALMERIO_SITE_ROOT + "temp/"+name;
		JGraphImageDescriptor result = graphImg.generateImageToLocation(path, width, height);
		result.setImageGraphURL(Configuration.ZALMERIO_SITE_HTTP_PATH +"temp/" + name);
		
		return result;
	}
	
}
