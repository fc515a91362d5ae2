package zalmerio.logic.admin;

import java.util.HashMap;
import java.util.List;

import org._3pq.jgrapht.Edge;
import org._3pq.jgrapht.EdgeFactory;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.RecordMask;
import zalmerio.logic.atomic.data.ZalmeRioAtomicParadigm;
import zalmerio.logic.brain.model.LogicDirectedGraph;
import zalmerio.logic.detect.TXDetectEdge;
import zalmerio.logic.detect.TXDetectedEvt;
import zalmerio.logic.detect.TXDetectedResults;
import zalmerio.logic.detect.TxModel;
import zalmerio.logic.edge.EdgeParadigm;
import zalmerio.logic.edge.RoutineEdgeParadigm;
import zalmerio.logic.edge.TranToRoutineEdgeParadigm;
import zalmerio.logic.functions.Function;
import zalmerio.logic.functions.FunctionEdge;
import zalmerio.logic.functions.RoutineFunctionEdge;
import zalmerio.logic.functions.op.EqualsOP;
import zalmerio.logic.functions.op.NullOP;
import zalmerio.logic.functions.op.OP;
import zalmerio.logic.functions.transform.TableCellComputation;
import zalmerio.logic.functions.transform.TableModelTransformFunction;
import zalmerio.logic.routine.data.AtomicRoutineParadigm;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.rules.EdgeRule;
import zalmerio.logic.rules.EdgeRuleCollections;
import zalmerio.logic.rules.TransactionRule;
import zalmerio.logic.rules.TransactionRuleCollection;
import zalmerio.logic.sources.xplg.XplgDataSource;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.conf.UIProperties;
import zalmerio.logic.ui.ctrl.DataSession;
import zalmerio.logic.ui.ctrl.Workspace;

/**
 * Turns detected transaction models from the wizard's last result into saved datagrams: one
 * transaction paradigm per model, one routine per detected event, and routine edges between them.
 */
public class TxDetectdgmBuilder {

	public TxDetectionWizard wizard = null;
	public Workspace works = null;
	public DataSession datas = null;
	

	/**
	 * workspace name in the detectes schema
	 */
	protected String wsName = null;
	
	/**
	 * session name in the detectes schema
	 */
	protected String sesName = null;
	
	
	/**
	 * default logic type for the routines in the new datagram
	 */
	protected long defaultLogicType = 12L;
	
	
	/**
	 * just a counter
	 */
	long counter = 0;
	
	public TxDetectdgmBuilder(TxDetectionWizard _wizard){
		this.wizard = _wizard;
	}
	
	
	/**
	 * transactions are identified by Ids
	 */
	protected HashMap modelNamesToSave = null;
	
	public void setTxModelIdsAndNames( HashMap idToName ){
		this.modelNamesToSave = idToName;
	}
	
	
	public void setWorkspaceName(String _wsName ){
		this.wsName = _wsName;
	}
	

	public void setSessionName(String _sesName ){
		this.sesName = _sesName;
	}
	

	/**
	 * created the new environment in the data base
	 * @return
	 */
	public String createEnvironment(){
		
		this.wizard.getLastResult();
		// Every key of modelNamesToSave must be a model id from buildModelsFromGraph; an unknown
		// id gives a null model and fails at setName.
		HashMap idToModel = this.wizard.getIDToTxModel();
		
		//create the DataSession for this model
		datas = new DataSession();
		datas.setName( this.wsName  );
		datas.setDescription( "" );
		
		//create the transactions
		String modelIds[] = (String []) modelNamesToSave.keySet().toArray(new String[modelNamesToSave.keySet().size()]);
		String tranIds[] = new String[modelIds.length];
		for ( int i=0; i<modelIds.length; i++){
			TxModel model= (TxModel) idToModel.get(modelIds[i]);
			String name = (String) modelNamesToSave.get(modelIds[i]);
			// The name is set on the model first because createTransactionParadigm copies it into
			// the transaction.
			model.setName(name);
			// Null when saving the transaction failed; nothing more is saved and null is returned.
			tranIds[i] = this.createTransaction(model);
			if ( tranIds[i] == null ){
				return null;
			}
		}
		
		//create workspace and save it and the dataSessions and transactions		
		this.works = new Workspace();
		works.setName( wsName );
		works.setDescription("");
		// The workspace is saved first and then handed to saveDataSession, and the session id is
		// read only after that save.
		String wsId = TxDetectHelper.saveWorkSpace(this.works);
		
		//save data sessions and transactions
		TxDetectHelper.saveDataSession(datas, works);
		// Transactions are linked in the order of modelIds.
		for ( int i=0; i<tranIds.length; i++){
			TxDetectHelper.addTransactionToSessionParadigm(datas.getId(), tranIds[i]);
		}
		
		return wsId;
	}
	
	/**
	 * create the transactions
	 * @param model
	 * @return
	 */
	public String createTransaction(TxModel model){
		//get the detection results
		TXDetectedEvt root = (TXDetectedEvt) model.getRootNode();
		// This is the whole detection graph; only the part reachable from the model's root is
		// copied into tgraph.
		TXDetectedResults results = this.wizard.getLastResult();
		LogicDirectedGraph graph = results.graph;
		
		HashMap atomId = new HashMap();
		
		//create new temp datagram
		LogicDirectedGraph tgraph = new LogicDirectedGraph(
			new EdgeFactory() {
				public Edge createEdge( Object sourceVertex, Object targetVertex ) {
					return new EdgeParadigm();
				}
			}
		);
		
		//create the tansaction paradigm and add it to the temporary datagram
		TransactionParadigm tran =this.createTransactionParadigm( 
				model, graph, tgraph );
		
		//get, save and add the first routine
		AtomicRoutineParadigm routine = this.createRoutineParadigm(
				root, graph, tgraph, atomId );
		
		//create tran to routine edge
		this.createTranToRoutineEdge( tran, routine, tgraph );
		
		//create all the next routines
		this.createNextRoutinesAndEdges(atomId, routine, root, graph, tgraph );
		
		//return the new datagram now
		return this.saveTransaction(atomId, tran, tgraph );
		
	}
	
	public String saveTransaction( HashMap atomId, TransactionParadigm tran, LogicDirectedGraph tgraph){
		//return the new datagram now
		try {
			// Exceptions are printed and swallowed; a null return marks the failure.
			return TxDetectHelper.save(atomId, tran, tgraph );
		} catch ( Exception e ){
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * create all the next routines paradigms
	 */
	public void createNextRoutinesAndEdges(HashMap atomId, AtomicRoutineParadigm routine, TXDetectedEvt root, LogicDirectedGraph graph, LogicDirectedGraph tgraph){
		
		//find all the outg edges
		List edges = graph.outgoingEdgesOf(root);
		// A leaf event ends the recursion.
		if ( edges== null|| edges.size()==0){
			return ;
		}
		
		// There is no visited set, so an event reachable along two paths gets one routine per
		// path. A cycle reachable from the root never ends the recursion.
		for ( int i=0; i<edges.size(); i++){
			TXDetectEdge e = (TXDetectEdge )edges.get(i);
			
			//this is the next node in the target graph
			TXDetectedEvt tevt = (TXDetectedEvt) e.getTarget();
			
			//create the next routine
			AtomicRoutineParadigm tpdgm = this.createRoutineParadigm(
					tevt, graph, tgraph, atomId );
		
			//create the edge paradigm
			this.createEdgeParadigm(atomId, routine, tpdgm, root, tevt, tgraph);
				
			//create all the routines that are next
			this.createNextRoutinesAndEdges(atomId, tpdgm, tevt, graph, tgraph);
		}
	}
	
	
	/**
	 * create the transaction paradigm
	 */
	public TransactionParadigm createTransactionParadigm(TxModel model, LogicDirectedGraph mgraph, LogicDirectedGraph tgraph){
		TransactionParadigm tran = new TransactionParadigm();
		tran.setId("");
		tran.setName(model.getName());
		tran.setDescription("");
		tran.setUIObject(new UIProperties());
		
		//set the transaction rules
		TransactionRuleCollection col = new TransactionRuleCollection();
		col.setRules( new TransactionRule[0] );
		tran.setRules( col );
		tgraph.addVertex( tran );
		return tran;
	}
	
	/**
	 * create the routine
	 */
	public AtomicRoutineParadigm createRoutineParadigm(
			TXDetectedEvt evt, LogicDirectedGraph mgraph, LogicDirectedGraph tgraph, HashMap atomId ){
		
		//create the new routine paradigm
		String name = ((LogBrowsingManager)this.wizard.idToLog.get(evt.getLogId()) ).getName();
		
		// The event's log id must be a key of the wizard's idToLog, or the name lookup throws. The
		// routine takes that log's name.
		AtomicRoutineParadigm routine = new AtomicRoutineParadigm();
		routine.setName(name );
		// The counter is shared by every id this builder makes, across all transactions. Each
		// routine uses two values, e.g. routine "new0" with atomic paradigm "new1".
		routine.setId("new"+(counter++));
		routine.setDescription("");
		
		routine.setLogicType(this.defaultLogicType);
		routine.setUIObject( new UIProperties() );
		
		//create the data source
		XplgDataSource xds = new XplgDataSource();
		xds.setLbmId(evt.getLogId());
		xds.setFilterId(evt.getFilterId());
		xds.setName(evt.getLogId());
		xds.setId("");
		
		//create the new atomic paradigm
		ZalmeRioAtomicParadigm xap = new ZalmeRioAtomicParadigm();
		xap.setDateSource(xds);
		xap.setId("new"+(counter++));
		xap.setName(name);
		routine.setAtomicParadigmID(xap.getId());
		
		// createTableTransformFunction finds the log id through atomId. This entry must therefore
		// exist before any edge to this routine is built.
		atomId.put(xap.getId(), xap );
		tgraph.addVertex(routine);
		
		return routine;
	}
	
	/**
	 * create the edge paradigm
	 */
	public RoutineEdgeParadigm createEdgeParadigm( HashMap atomId,
			 AtomicRoutineParadigm src, AtomicRoutineParadigm trg, TXDetectedEvt srcEvt, TXDetectedEvt trgEvt, LogicDirectedGraph tgraph ){

		RoutineEdgeParadigm edge = new RoutineEdgeParadigm();
		edge.setSourceParadigm( src );
		edge.setTargetParadigm( trg );
		edge.setId("new"+(counter++));
		edge.setName(src.getName() + "->" + trg.getName());
		
		//create the rule
		EdgeRuleCollections col = new EdgeRuleCollections();
		col.setRules( new EdgeRule[0]);
		edge.setRules( col );
		edge.setUIObject( new UIProperties() );
		
		//create a function from the key indexes of the detected events
		Function func = this.createTableTransformFunction(
				atomId, src, trg, srcEvt.getKeyIndexs(), trgEvt.getKeyIndexs());
		// The function is null when either event has no key indexes. The routine edge is still
		// added, but with no function edge.
		if ( func != null ){
			func.setId( "new"+(counter++));
		}
		
		//create the function edge
		this.createFunctionEdge(atomId, src, trg, func);
		
		tgraph.addEdge(edge);
		return edge;
	}
	
	
	/**
	 * create the edge from the transaction to a routine
	 */
	public TranToRoutineEdgeParadigm createTranToRoutineEdge(TransactionParadigm tran, RoutineParadigm trg, LogicDirectedGraph tgraph){
		TranToRoutineEdgeParadigm te = new TranToRoutineEdgeParadigm();
		te.setSourcetransactionParadigm(tran);
		te.setTargetRoutineParadigm(trg);
		te.setName(tran.getName()+"->"+trg.getName());
		te.setId( "new"+(counter++) );
		tgraph.addEdge(te);
		return te;
	}
		
	/**
	 * @param atomId - the routines atomicId is the id,
	 * @param sourceParadigm
	 * @param targetParadigm
	 * @param func
	 * @return
	 */
	public FunctionEdge createFunctionEdge(
			HashMap atomId, RoutineParadigm sourceParadigm, RoutineParadigm targetParadigm, Function func) {
		RoutineFunctionEdge result = null;
		if (func != null) {
			String name = "";
			result = new RoutineFunctionEdge();
			result.setSourceRoutineParadigm(sourceParadigm);
			result.setTargetRoutineParadigm(targetParadigm);
			
			name = sourceParadigm.getName() +"->" + targetParadigm.getName();
			// The id is built from both routine ids, e.g. "new_new0->new2", rather than from the
			// counter.
			result.setId("new_"+ sourceParadigm.getId() + "->" + targetParadigm.getId() );
			result.setName(name);
			result.setDescription("");
			result.setFunction(func);
			sourceParadigm.addOutgoingRoutineFunctionEdge(result);
			targetParadigm.addIncomingRoutineFunctionEdge(result);
		}
		return result;
	}
	
	
	public Function createTableTransformFunction(
			HashMap atomId, AtomicRoutineParadigm routineSource, AtomicRoutineParadigm routineTarget, int sourceColumn[], int targetColumn[] ){
		
		// Keys are paired by position: cell i compares sourceColumn[i] with targetColumn[i], so
		// the target array must be at least as long as the source array. The wizard sorts keys
		// ascending, so {1,3} and {0,2} give cells (1,0) and (3,2).
		if ( sourceColumn.length==0 || targetColumn.length==0){
			return null;
		}
		
		TableModelTransformFunction func = new TableModelTransformFunction();
		
		String logId="";
		logId = ((ZalmeRioAtomicParadigm)atomId.get(routineSource.getAtomicParadigmID())).getDateSource().getLbmId();
		RecordMask sourceMask = ((LogBrowsingManager)this.wizard.idToLog.get( logId ) ).getRecordMask();
		
		logId = ((ZalmeRioAtomicParadigm)atomId.get(routineTarget.getAtomicParadigmID())).getDateSource().getLbmId();
		RecordMask targetMask = ((LogBrowsingManager)this.wizard.idToLog.get( logId ) ).getRecordMask();
		// When either log has no record mask, the column and row counts are left unset.
		if ( sourceMask != null && targetMask!=null){
			func.setSourceCols( sourceMask.getCulomnsNumber());
			// Each side has one row, so every cell uses row 0.
			func.setSourceRows( 1 );
			func.setTargetCols( targetMask.getCulomnsNumber() );
			func.setTargetRows(1);
		}
		
		TableCellComputation[] cells = new TableCellComputation[ sourceColumn.length];
		for ( int i=0; i<cells.length; i++){
			cells[i] = createComputationCell( sourceColumn[i], targetColumn[i] );
		}
		func.setCellsTransform(cells);
		
		return func;
	}
	
	

	/**
	 * create the cell computation for the two columns
	 * @param sourceColumn
	 * @param targetColumn
	 * @return
	 */
	private TableCellComputation createComputationCell( int sourceColumn, int targetColumn ){
		TableCellComputation cell = new TableCellComputation();
		
		OP op = null;
		// A negative index on either side gives a NullOP instead of an equality test.
		if ( sourceColumn>=0 && targetColumn >=0){
			op = new EqualsOP();
		} else {
			op = new NullOP();
		}
		
		cell.setOperation(op);
		cell.setSourceColumnIndex( sourceColumn );
		cell.setSourceRowIndex(0);
		cell.setTargetColumnIndex(targetColumn);
		cell.setTargetRowIndex(0);
		return cell;
	}
	
	
	public DataSession getDatas() {
		return datas;
	}

	public void setDatas(DataSession datas) {
		this.datas = datas;
	}

	public Workspace getWorks() {
		return works;
	}

	public void setWorks(Workspace works) {
		this.works = works;
	}

}
