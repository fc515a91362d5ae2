package zalmerio.logic.brain.timer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.edge.LogicEdge;
import zalmerio.logic.edge.RoutineEdgeParadigm;
import zalmerio.logic.edge.RoutineLogicEdge;
import zalmerio.logic.edge.TranToRoutineLogicEdge;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.rules.EdgeRule;
import zalmerio.logic.rules.EdgeRuleCollections;
import zalmerio.logic.rules.RoutineRule;
import zalmerio.logic.rules.RoutineRuleCollections;
import zalmerio.logic.rules.Rule;
import zalmerio.logic.rules.TransactionRule;
import zalmerio.logic.rules.TransactionRuleCollection;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionParadigm;

/**
 * Class LifeCycleMgr<br>
 * A LifeCycle manager that keeps, per paradigm, the transactions, routines and edges
 * that have time rules.
 *
 */

public class LifeCycleMgr {

    /**
     * Define the data session key for the life cycle
     */
    public static final String LIFE_CYCLE_MGR_DATA_SESSION = "dataSesRuntime";

    /**
     * Define an internal Log
     */
    protected Logger log = Logger.getLogger(getClass());

  
    
    /**
     * Define a hash that stores the life cycle data according to paradigm id in order to access fast
     */
    protected HashMap transactionMap = null;
    /**
     * Maps paradigm id to its LifeCycleData, one map each for routines and edges.
     */
    protected HashMap routineMap = null;
    protected HashMap edgeMap = null;
    
    /**
     * Define a hash that stores the instances according to identifier in order to access fast
     */
    protected HashMap transactionInstancesMap = null;
    /**
     * Maps instance id to instance. A present id stops the same instance being queued twice.
     */
    protected HashMap routineInstancesMap = null;
    protected HashMap edgeInstancesMap = null;
    
   
    

    /**
     * Define the main repository
     */
    protected BrainSessionDataRepository dataRep = null;

    /**
     * Constructor for LifeCycleMgr
     * @param _dataRep The data repository to work with         
     */
    public LifeCycleMgr(BrainSessionDataRepository _dataRep) {
        dataRep = _dataRep;
    }

    /**
     * Must run before any add or remove call, because every map is null until then.
     */
    public void init() {
        transactionMap = new HashMap();
        routineMap = new HashMap();
        edgeMap = new HashMap();
        transactionInstancesMap = new HashMap();
        routineInstancesMap = new HashMap();
        edgeInstancesMap = new HashMap();
    }

    public void start() {

    }

    public void stop() {

    }
    /**
     * Add transaction instance to the LifeCycle.
     * It also creates the life cycle data for the paradigm if not exist
     * @param transaction : The transaction to be added
     */
    public synchronized void addTransaction(Transaction transaction) {
        if (transaction == null)
            return;
        
        //we take only the parent in order to calculate the travel according it
        transaction = getParentTransaction(transaction);
        if (transactionInstancesMap.containsKey(transaction.getId())){
            //this transaction is already in the mappings
            return;
        }
        TransactionParadigm paradigm = transaction.getTransactionParadigm();
        TransactionRuleCollection col =dataRep.getTransactionParadigmRules(paradigm);
        if(col == null)
            return;
        
        TransactionRule[] rules = col.getRulesByGroup("timeGroup");
        // Existing data keeps the rules it was built with. The rules fetched here only decide
        // whether to queue the transaction and seed new data.
        LifeCycleData data =(LifeCycleData)transactionMap.get(paradigm.getId());  
        if((rules == null) || (rules.length ==0))
        	return;
        
        //map the instance
        transactionInstancesMap.put(transaction.getId(),transaction);
        // Data created here has no job class, and its counter is 0.
        if(data == null){
            //we have to create the data        
            data = createTransactionLifeCycle(paradigm,transaction,rules);
            transactionMap.put(paradigm.getId(),data);
        }else{
            // Lock order is the manager first, then the data.
            synchronized(data){ 
                //add the instance to the internal data
                updateTransactionData(paradigm,transaction,data);
            }
        }       
    }    
    
    protected LifeCycleData createTransactionLifeCycle(TransactionParadigm paradigm , 
            Transaction transaction , TransactionRule[] rules){
        LifeCycleData data = new LifeCycleData(rules);
        data.setParadigmId(paradigm.getId());
        data.addLastToLists(transaction);
        return data;    
    }
    
   
   
   
    protected void updateTransactionData(TransactionParadigm paradigm , Transaction transaction , LifeCycleData data){
         data.addLastToLists(transaction);
    }
    
    public synchronized void addRoutine(Routine routine){
    	addRoutine(routine,true);
    }
    /**
     * Add routine instance to the LifeCycle.
     * It also creates the life cycle data for the paradigm if not exist
     * @param routine : The Inner routine to be added
     * @param doEdgesRemove : whether to remove the edges incoming to the routine
     */
    public synchronized void addRoutine(Routine routine,boolean doEdgesRemove) {
        if (routine == null)
            return;
        if (routineInstancesMap.containsKey(routine.getId())){
            //this routine is already in the mappings
            return;
        }
        
        if(doEdgesRemove){
        	//we have to remove the edges incoming to the routine
        	//and we will run them from other edges
        	removeIncomingEdgesForRoutine(routine);
        }
        
        //add the Edges coming from this routine to LifeCycle
        addEdgesForRoutine(routine);
        
        RoutineParadigm paradigm = routine.getRoutineParadigm();
        RoutineRuleCollections col =dataRep.getRoutineParadigmRules(paradigm);
        if(col == null)
            return;
        
        RoutineRule[] rules = col.getRulesByGroup("timeGroup");
        LifeCycleData data =(LifeCycleData)routineMap.get(paradigm.getId());                
        if((rules == null) || (rules.length ==0))
        	return;
        //map the instance
        routineInstancesMap.put(routine.getId(),routine);
        
        if(data == null){
            //we have to create the data        
            data = createRoutineLifeCycle(paradigm,routine,rules);
            routineMap.put(paradigm.getId(),data);
        }else{
            synchronized(data){ 
                //add the instance to the internal data
                updateRoutineData(paradigm,routine,data);
            }
        }       
    }
    
    protected LifeCycleData createRoutineLifeCycle(RoutineParadigm paradigm , 
            Routine routine , RoutineRule[] rules){
        LifeCycleData data = new LifeCycleData(rules);
        data.setParadigmId(paradigm.getId());
        data.addLastToLists(routine);
        return data;    
    }
    
    protected void updateRoutineData(RoutineParadigm paradigm , Routine routine , LifeCycleData data){
         data.addLastToLists(routine);
    }
    
    
   
    
   
    /**
     * Remove the edges in the graph that come to some routines
     * @param routine
     */
    private void removeIncomingEdgesForRoutine(Routine routine){
    	List edges = getDataRep().incomingEdgesOf(routine);
    	LogicEdge edge = null;
    	for(int i=0;i<edges.size();i++){
    		edge = (LogicEdge)edges.get(i);
    		if(edge instanceof RoutineLogicEdge){
    			removeRoutineLogicEdge((RoutineLogicEdge)edge);
    		}
    	}
    }

	/**
	 * @return the dataRep
	 */
	public BrainSessionDataRepository getDataRep() {
		return dataRep;
	}

	/**
	 * @param dataRep the dataRep to set
	 */
	public void setDataRep(BrainSessionDataRepository dataRep) {
		this.dataRep = dataRep;
	}
	/**
     * Add edges were created from specific routine this is called by the routine addition
     * @param routine 
     */
    private void addEdgesForRoutine(Routine routine){
    	// Every outgoing edge of a routine must be a RoutineLogicEdge, or the cast throws.
    	List edges = getDataRep().outgoingEdgesOf(routine);
    	for(int i=0;i<edges.size();i++){
    		addLogicEdge((RoutineLogicEdge)edges.get(i));
    	}
    }
    
    /**
     * Add Logic edges to the system
     * @param edge The edge that was created 
     */
    public synchronized void addLogicEdge(RoutineLogicEdge edge) {
        if (edge == null)
            return;
        
        
        if (edgeInstancesMap.containsKey(edge.getId())){
            //this edge is already in the mappings
            return;
        }
        RoutineEdgeParadigm paradigm = (RoutineEdgeParadigm)edge.getParadigm(); //  need to get the edge paradigm and not routine in order to retrieve specific edge rule   
        EdgeRuleCollections col =dataRep.getEdgeParadigmRules(paradigm);
        if(col == null)
            return;
        
        EdgeRule[]rules = col.getRulesByGroup("timeGroup");
        LifeCycleData data =(LifeCycleData)edgeMap.get(paradigm.getId());                
        if((rules == null) || (rules.length ==0))
        	return;
        //map the instance
        edgeInstancesMap.put(edge.getId(),edge);
        if(data == null){
            //we have to create the data  
            
            data = createEdgeLifeCycle(paradigm,edge,rules);
            edgeMap.put(paradigm.getId(),data);
        }else{
            synchronized(data){ 
                //add the instance to the internal data
                updateEdgeData(paradigm,edge,data);
            }
        }       
    }
    
    protected LifeCycleData createEdgeLifeCycle(RoutineEdgeParadigm paradigm , 
    		RoutineLogicEdge edge, EdgeRule[] rules){
        LifeCycleData data = new LifeCycleData(rules);
        data.setParadigmId(paradigm.getId());
        data.addLastToLists(edge);
        return data;    
    }
    
    protected void updateEdgeData(RoutineEdgeParadigm paradigm , RoutineLogicEdge edge, LifeCycleData data){
         data.addLastToLists(edge);
    }
   
   
    
   
    /**
     * Remove the obj from the data
     * @param data
     * @param obj
     */
    protected void removeObjFromData(LifeCycleData data,Object obj){
        if(data == null)
            return;
        synchronized(data){    
            data.removeFromLists(obj);
        }
    }
    
    
    
    /**
     * Compare the old rules with the new rules to see if the rules were changed.
     * @param oldRules
     * @param rules
     * @return true if both arrays hold rules with the same ids in the same order
     */
    protected boolean isEquals(Rule[] oldRules,Rule[] rules){
        if(oldRules.length == rules.length){
            for(int i=0;i<rules.length;i++){
                //we can compare them according the id
                if(rules[i].getId().equals(oldRules[i].getId()) == false)
                    return false;
            }
            return true;
        }else{
            return false;
        }
    }
    
    /**
     * Update the transaction paradigm and the transactions under it
     * @param paradigm
     */
    public synchronized void updateTransactionParadigm(TransactionParadigm paradigm){
        LifeCycleData oldData =(LifeCycleData)transactionMap.get(paradigm.getId());
        boolean isNew = oldData == null;
        if(oldData == null){
            //it's new paradigm
            oldData = new LifeCycleData(new TransactionRule[0]);
            oldData.setJobClass(TranLifeCycleJob.class);
        }
        if(oldData != null){
            
            synchronized(oldData){
                //check the this is new paradigm
                Rule[]  oldRules = oldData.getRules();
                TransactionRuleCollection col =dataRep.getTransactionParadigmRules(paradigm);                
                if(col == null)
                    return;
                TransactionRule[] rules =col.getRulesByGroup("timeGroup");
                if(rules == null)
                    return;
               
                if(isEquals(oldRules,rules) == false){
                        //clear the data
                        oldData.clear();
                        //and re-add the transactions
                        LifeCycleData data = new LifeCycleData(rules);
                        data.setJobClass(TranLifeCycleJob.class);
                        data.setParadigmId(paradigm.getId());
                        // Carrying the counter over keeps job names from repeating across
                        // rebuilds.
                        data.setCounter(oldData.getCounter());
                        Transaction trans[] = getDataRep().getTransactionsForParadigm(paradigm);
                        // Sorted oldest first by creation time, so each list head is the oldest
                        // transaction.
                        Arrays.sort(trans , new java.util.Comparator(){
                            public int compare(Object o1, Object o2){
                                Transaction tran1 = (Transaction)o1;
                                Transaction tran2 = (Transaction)o2;
                                return Long.compare(tran1.getCreatedTimeStamp(), tran2.getCreatedTimeStamp());
                            }
                        });                                                                                            	
                        for(int i=0;i<trans.length;i++){ 
                            data.addLastToLists(trans[i]);
                            transactionInstancesMap.put(trans[i].getId(),trans[i]);
                        }
                        
                        transactionMap.put(paradigm.getId(),data);
                }
            }
        }
        
    }
    
    /**
     * Every queued transaction is unmapped before clear drops the lists. Each list holds the same
     * objects, so repeated removes are harmless.
     */
    public void removeTransactionParadigm(TransactionParadigm paradigm){
        LifeCycleData data = (LifeCycleData)transactionMap.get(paradigm.getId());
        if(data != null){
            synchronized(data){
                java.util.List lists[] = data.getLogics();
                for(int i=0;i<lists.length;i++){
                    for(int j=0;j<lists[i].size();j++){
                        Transaction tran = (Transaction)lists[i].get(j);
                        transactionInstancesMap.remove(tran.getId());
                    }
                }
                data.clear();
                transactionMap.remove(paradigm.getId());
            }
        }
       
    }
    
    public void removeTransaction(Transaction tran ,boolean removeAll){
        if(tran == null){
            return;
        }
        
        
        //get the transaction data for removing the transaction from
        LifeCycleData data =(LifeCycleData)transactionMap.get(tran.getTransactionParadigmID());
        //remove from the life cycle the transaction
        removeTransaction(tran,data);
         
        
    }
    /**
     * Remove the transaction from the life cycle
     * @param tran
     * @param data
     */
    protected void removeTransaction(Transaction tran , LifeCycleData data){
         //remove the transaction from  the instance map
        transactionInstancesMap.remove(tran.getId());
        removeObjFromData(data,tran);
    }
    
    /**
     * Remove from the life cycle all the routines and edges under the transaction
     * @param tran
     */
    protected void removeAllFromTransaction(Transaction tran){
      
    	//go over all the routines and remove each of them from the life cycle
    	List edges = getDataRep().outgoingEdgesOf(tran);
    	for(int i=0;i<edges.size();i++){
    		TranToRoutineLogicEdge edge = (TranToRoutineLogicEdge)edges.get(i);
    		//remove all from the routine without removing the edge
    		removeAllFromRoutine(edge.getTargetRoutine());
    	}
    }
    
    /**
     * Remove the routine and everything under it (outgoing edges and their target routines) from the life cycle.
     * @param routine The routine to remove from
     */
    protected void removeAllFromRoutine(Routine routine){
    	if(routine.getId() != null)
    		removeRoutine(routine);
    	
    	List edges = getDataRep().outgoingEdgesOf(routine);
    	for(int i=0;i<edges.size();i++){
    		RoutineLogicEdge edge = (RoutineLogicEdge)edges.get(i);
    		//remove edges and their target routine
        	removeRoutineLogicEdge(edge);      	
    		removeAllFromRoutine(edge.getTargetRoutine());
    	}
    }
    
    /**
     * Remove node from the life cycle
     * @param node
     */
    public void removeNode(NodeRuntimeInstance node){
        if(node == null)
            return;
        String nodeType = node.getNodeType();
        // Only nodes of type "Routine" are handled; other node types are ignored.
        if(nodeType.equals("Routine")){
            removeRoutine((Routine)node);
        }
    }
    
    public void removeRoutine(Routine routine){
        if(routine == null)
            return;
        
        //get the routine data for removing the routine from
        RoutineParadigm paradigm = routine.getRoutineParadigm();
        // A null paradigm looks up the null key, which HashMap allows. With no data, only the
        // instance map entry is removed.
        LifeCycleData data =(LifeCycleData)routineMap.get(paradigm == null ? null : paradigm.getId());
        //remove from the life cycle the routine
        removeRoutine(routine,data);
    }
    
    protected synchronized void removeRoutine(Routine routine , LifeCycleData data) {
        //remove the routine from  the instance map
    	routineInstancesMap.remove(routine.getId());
        removeObjFromData(data,routine);        
    }
   
    public void removeRoutineLogicEdge(RoutineLogicEdge edge ){
        if(edge == null)
            return;
        //get the edge data for removing the edge from
        LifeCycleData data =(LifeCycleData)edgeMap.get(edge.getParadigmId());
        //remove from the life cycle the edge
        removeRoutineLogicEdge(edge,data);
    }
    
    protected void removeRoutineLogicEdge(RoutineLogicEdge edge , LifeCycleData data) {
        //remove the edge from  the instance map
    	edgeInstancesMap.remove(edge.getId());
        removeObjFromData(data,edge);        
    }
    
    /**
     * Works like updateTransactionParadigm, but the counter is not copied, so the new data's
     * counter starts at 0.
     */
    public void updateEdgeParadigm(RoutineEdgeParadigm paradigm){
        LifeCycleData data =(LifeCycleData )edgeMap.get(paradigm.getId());
        boolean isNew = data == null;
        if(data == null){
            //it's new paradigm
            data = new LifeCycleData(new EdgeRule[0]);
            data.setJobClass(EdgeLifeCycleJob.class);
            
        }
        if(data != null){
            synchronized(data){
                //check the this is new paradigm
                Rule[] oldRules = data.getRules();
                EdgeRuleCollections col =dataRep.getEdgeParadigmRules(paradigm);
                if(col == null)
                    return;
                EdgeRule[] rules = col.getRulesByGroup("timeGroup");
                if(rules == null)
                    return;
                if(isEquals(oldRules,rules) == false){
                   //clear the data
                    data.clear();
                    //and re-add the edges
                    data = new LifeCycleData(rules);
                    data.setJobClass(EdgeLifeCycleJob.class);
                    data.setParadigmId(paradigm.getId());
                    RoutineLogicEdge[] edges = getDataRep().getEdgesForEdgeParadigm(paradigm);
                    //add only the edges that are started from Routine
                    java.util.ArrayList filterEdges =new java.util.ArrayList();
                    for(int i=0;i<edges.length;i++){
                    	// Keeps only edges whose source routine has an id and whose target routine
                    	// has none.
                    	if(edges[i].getSourceRoutine().getId() != null && edges[i].getTargetRoutine().getId() == null){
                    		filterEdges.add(edges[i]);
                    	}
                    }
                    edges =(RoutineLogicEdge[])filterEdges.toArray(new RoutineLogicEdge[filterEdges.size()]);
                    //sort them
                    Arrays.sort(edges,new java.util.Comparator(){
                        public int compare(Object o1, Object o2){
                             RoutineLogicEdge edge1 = (RoutineLogicEdge)o1;
                             RoutineLogicEdge edge2 = (RoutineLogicEdge)o2;
                             //sort according the source routine that was created
                             return Long.compare(edge1.getSourceRoutine().getCreatedTimeStamp(), edge2.getSourceRoutine().getCreatedTimeStamp());                             
                        }          
                    });
                    for(int i=0;i<edges.length;i++){ 
                        data.addLastToLists(edges[i]);
                        edgeInstancesMap.put(edges[i].getId(),edges[i]);
                    }
                    
                    edgeMap.put(paradigm.getId(),data);
                }
            }
        }
        
        
    }
    
    /**
     * Every queued edge is unmapped before clear drops the lists.
     */
    public void removeEdgeParadigm(RoutineEdgeParadigm paradigm){
        LifeCycleData data = (LifeCycleData)edgeMap.get(paradigm.getId());
        if(data != null){
            synchronized(data){
                java.util.List lists[] = data.getLogics();
                for(int i=0;i<lists.length;i++){
                    for(int j=0;j<lists[i].size();j++){
                    	RoutineLogicEdge edge = (RoutineLogicEdge)lists[i].get(j);
                    	edgeInstancesMap.remove(edge.getId());
                    }
                }
                data.clear();
                edgeMap.remove(paradigm.getId());
            }
        }
        
    }
    
   
    /**
     * Calculate the next interval according the rules of the data
     * @param data
     * @return the smallest interval until one of the rules should run
     */
    protected long calculateRepeatInterval(LifeCycleData data){
    	return data.calulateNextInterval();
    }
    
    
    
    /**
     * Create name for a new data.
     * The name is formed from the paradigm id, the counter and the data session runtime id
     * @param data
     * @return the name for the data
     */
    protected String createNameForData(LifeCycleData data) {
        //we will use the paradigm id and the lifeCycle counter in order to form the name of the job
    	return data.getParadigmId() + "_" + data.getCounter()  + "_" + getDataRep().getDataSessionRuntime().getId();
    }
    
   
    public void updateTime(long _currentTime){
        
    }
    
    /**
     * 
     * Return the oldest Transaction for the given  transaction paradigm.
     * 
     * @param paradigm The paradigm to get the transactions for
     * @return - oldest Transaction. 
     */
    public Transaction getOldestTransaction(TransactionParadigm paradigm) {
        // Relies on indexToRun from the last interval calculation, which is 0 before any
        // calculation. The head of that list is its oldest queued transaction, because lists are
        // filled in creation order.
        LifeCycleData data =(LifeCycleData)transactionMap.get(paradigm.getId());
        if (data == null){
            return null;
        }
        int indexToRun = data.getIndexToRun();
        if (indexToRun < 0) {
            return null;
        } else {          
            LinkedList list = data.getLogics()[indexToRun];
            //check if the list is empty
            if (list.isEmpty()) {
                return null;
            } else {
                //just return the first object
                return (Transaction)list.getFirst();
            }
        }       
    }
    
    /**
     * Follows the parent chain up to the first transaction that is not a sub-transaction or has no
     * parent.
     */
    protected Transaction getParentTransaction(Transaction tran){
        if((tran != null) && (tran.isSubTransaction() )&&(tran.getParentTransaction()!= null)){
            return getParentTransaction(tran.getParentTransaction());
        }else{
            return tran;
        }
    }

}
