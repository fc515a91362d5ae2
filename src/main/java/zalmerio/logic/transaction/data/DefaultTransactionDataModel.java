/*
 * Builds a per-transaction index of related nodes keyed by paradigm id: transactionNodes maps ids
 * to Transaction objects and routineNodes maps ids to routine data models. update() starts from
 * the stored transaction and walks the session data repository's edge graph, filing the
 * transaction and routine nodes it reaches. updateByFunctionEdges instead expands from a paradigm
 * through its routine function edges in both directions, asking routineUnit to derive each
 * neighbour's data from the current data. Both paths share the two maps, which act as the visited
 * sets that stop repeat visits, and clear() resets everything.
 */
package zalmerio.logic.transaction.data;

import java.util.HashMap;
import java.util.List;

import zalmerio.logic.atomic.data.DefaultAtomicTableData;
import zalmerio.logic.atomic.data.ZalmeRioAtomicTableData;
import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.brain.computation.KeysComputationUnit;
import zalmerio.logic.brain.computation.RoutineHelperComputationUnit;
import zalmerio.logic.common.DataModel;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.edge.NodeLogicEdge;
import zalmerio.logic.edge.StartLogicEdge;
import zalmerio.logic.functions.NodeFunctionEdge;
import zalmerio.logic.transaction.model.TransactionDataModel;

public class DefaultTransactionDataModel implements TransactionDataModel
{
    private static final long serialVersionUID = -5050906002840712157L;

    protected Transaction transaction;
    protected HashMap transactionNodes = new HashMap();
    /**
     * Keyed by routine paradigm id; the values are the routines' data models rather than the
     * routine nodes.
     */
    protected HashMap routineNodes = new HashMap();
    protected BrainSessionDataRepository dataRep;
    protected BrainSessionConfigurationRepository sessionConfigRep;
    protected RoutineHelperComputationUnit routineUnit;
    protected KeysComputationUnit keysUnit;

    /**
     * Constructor
     * @param sessionConfigRep
     */
    public DefaultTransactionDataModel(BrainSessionConfigurationRepository sessionConfigRep)
    {
        // dataRep stays null until setDataRep is called, and routineUnit stays null here, although
        // the edge walks dereference it for every edge.
        this.sessionConfigRep = sessionConfigRep;
    }
    
    /**
     * Constructor
     * @param dataRep
     * @param sessionConfigRep
     * @param routineUnit
     * @param keysUnit
     */
    public DefaultTransactionDataModel(BrainSessionDataRepository dataRep, BrainSessionConfigurationRepository sessionConfigRep,
            RoutineHelperComputationUnit routineUnit,KeysComputationUnit keysUnit)
    {
        this.dataRep = dataRep;
        this.sessionConfigRep = sessionConfigRep;
        this.routineUnit = routineUnit;
        this.keysUnit = keysUnit;
    }

    /* (non-Javadoc)
     * @see zalmerio.logic.transaction.model.TransactionDataModel#createKey()
     */
    public String createKey() {
        return null;
    }

    /* (non-Javadoc)
     * @see zalmerio.logic.transaction.model.TransactionDataModel#update()
     */
    public void update() {
        // Requires setTransaction beforehand; with no transaction the call does nothing.
        update(transaction);
    }

    /**
     * Update the model data.
     * @param transaction
     * @return
     */  
    protected String update(Transaction transaction)
    {
        // Returns null for no transaction. Otherwise the returned key is just the transaction's
        // paradigm id, since nothing is appended to the buffer; the real work is filling the two
        // maps.
        if(transaction==null)
            return null;
        List list = dataRep.outgoingEdgesOf(transaction);
        StringBuffer keyBuffer = new StringBuffer(transaction.getTransactionParadigmID());
        
        for(int i=0; i<list.size(); i++)
        {
            NodeLogicEdge edge = (NodeLogicEdge)list.get(i);
            // Only start edges leaving the transaction are followed at this level; other outgoing
            // edges are ignored.
            if(edge instanceof StartLogicEdge)
            {
                NodeRuntimeInstance node = (NodeRuntimeInstance)edge.getTarget();                
                String nodeType = node.getNodeType();
                // Start targets are filed without the already-present check used in update0, then
                // walked whatever their type.
                if(nodeType.equals("Transaction"))
                    this.addTransactionNode(node);
                else if(nodeType.equals("Routine"))
                    this.addRoutineNode(node);
                update0(node);
            }
        }
        
        return keyBuffer.toString();
    }
    
    /**
     * Recursively walks outgoing edges. Every target is filed under the map that matches its own
     * type, and a target already in that map is not walked again.
     */
    protected void update0(NodeRuntimeInstance node)
    {
        if(node==null)
            return;
        List list = dataRep.outgoingEdgesOf(node);
        
        for(int i=0; i<list.size(); i++)
        {
            NodeLogicEdge edge = (NodeLogicEdge)list.get(i);
            NodeRuntimeInstance target = (NodeRuntimeInstance)edge.getTarget();    
            String targetType = target.getNodeType();
            // Type strings are matched exactly against getNodeType(). Targets of any other type
            // are not recorded, so they are walked again on every path that reaches them.
            if(targetType.equals("Transaction"))
            {
                if(transactionNodes.containsKey(target.getParadigm().getId()))
                    continue;
                this.addTransactionNode(target);
            }
            else if(targetType.equals("Routine"))
            {
                // A routine with no paradigm is never found here and is not recorded by
                // addRoutineNode either, so it is walked each time it is reached.
                if(target.getParadigm()!=null&&routineNodes.containsKey(target.getParadigm().getId()))
                    continue;
                this.addRoutineNode(target);
            }
            update0(target);
        }        
        
        node.getParadigm();
        node.getDataModel();
    }   
    
    /**
     * 
     * @param nodeModelParadigm
     * @param data
     */
    protected void updateByFunctionEdges(NodeModelParadigm nodeModelParadigm, DataModel data)
    {
        // A paradigm whose id is already recorded in routineNodes ends the walk at once.
        if(routineNodes.containsKey(nodeModelParadigm.getId()))
            return;
        
        // The paradigm is reloaded from the session configuration repository by type and id, so
        // the function edges come from that repository's copy rather than from the argument.
        nodeModelParadigm = sessionConfigRep.getNodeModelParadigmByTypeAndId(nodeModelParadigm.getNodeType(), 
            nodeModelParadigm.getId());
        
        updateTransactionForward(nodeModelParadigm, data);
        updateTransactionBackward(nodeModelParadigm, data);
    }
    
    /**
     * Update the transaction data model with related data models of all "outgoing" routine-paradigms.
     * @param nodeModelParadigm
     * @param data
     */
    public void updateTransactionForward(NodeModelParadigm nodeModelParadigm, DataModel data)
    {
        // A null paradigm or null data ends the branch, which also stops the recursion when the
        // repository lookup below yields null.
        if(nodeModelParadigm==null||data==null)
            return;
        NodeFunctionEdge[] edges = nodeModelParadigm.getOutgoingRoutineFunctionEdge();
        DataModel targetData = null;
        for(int i=0; i<edges.length; i++)
        {
           NodeModelParadigm target = edges[i].getTargetParadigm();
           // routineUnit derives the target's data from the current data across this edge; a null
           // result means there is nothing to record for that target.
           targetData = routineUnit.getDataForTarget(edges[i], data);
           String nodeType = target.getNodeType();
           String id = target.getId();
           // Transaction paradigm targets are only checked, never recorded or walked, so this walk
           // stays within routines.
           if(nodeType.equals("TransactionParadigm"))
           {
               if(transactionNodes.containsKey(id))
                   continue;
           }
           else if(nodeType.equals("routineParadigm"))
           {
               // Example: starting from A, with an edge A to B and an edge B to A, B is recorded
               // and expanded. From B the edge to A records A and expands it, and A's edge to B is
               // now skipped, so each routine id is expanded once.
               if(routineNodes.containsKey(id))
                   continue;
               if(targetData==null)
                   continue;
               // Recorded before recursing, so the checks above skip it on a later visit.
               addRoutineNode(id, targetData);
               NodeModelParadigm routineParadigm = sessionConfigRep.getNodeModelParadigmByTypeAndId(nodeType, id);
               updateTransactionForward(routineParadigm, targetData);
               updateTransactionBackward(routineParadigm, targetData);
           }
        }
    }

    /**
     * Update the transaction data model with related data models of all "incoming" routine-paradigms.
     * @param nodeModelParadigm
     * @param data
     */    
    public void updateTransactionBackward(NodeModelParadigm nodeModelParadigm, DataModel data)
    {
        if(nodeModelParadigm==null||data==null)
            return;           
        NodeFunctionEdge[] edges = nodeModelParadigm.getIncomingRoutineFunctionEdge();
        DataModel sourceData = null;
        for(int i=0; i<edges.length; i++)
        {
           NodeModelParadigm source = edges[i].getSourceParadigm();
           // Mirrors the forward walk over incoming edges, with routineUnit deriving the source's
           // data from the current data.
           sourceData = routineUnit.getDataForSource(edges[i], data);
           String nodeType = source.getNodeType();
           String id = source.getId();
           
           if(nodeType.equals("TransactionParadigm"))
           {
               if(transactionNodes.containsKey(id))
                   continue;
           }
           else if(nodeType.equals("routineParadigm"))
           {
               if(routineNodes.containsKey(id))
                   continue;
               if(sourceData==null)
                   continue;
               // Recursion goes both ways from each newly recorded source, so a routine linked by
               // any mix of incoming and outgoing function edges is reached.
               addRoutineNode(id, sourceData);
               NodeModelParadigm routineParadigm = sessionConfigRep.getNodeModelParadigmByTypeAndId(nodeType, id);
               updateTransactionForward(routineParadigm, sourceData);
               updateTransactionBackward(routineParadigm, sourceData);
           }                 
        }
    }
    
    /* (non-Javadoc)
     * @see zalmerio.logic.transaction.model.TransactionDataModel#getDataModel(java.lang.String)
     */
    public DataModel getDataModel(String routineParadigmId) {
        return null;
    }

    /* (non-Javadoc)
     * @see zalmerio.logic.transaction.model.TransactionDataModel#getData()
     */
    public String getData() {
        return null;
    }

    /* (non-Javadoc)
     * @see zalmerio.logic.transaction.model.TransactionDataModel#getDataObject()
     */
    public Object getDataObject() {
        return null;
    }

    /* (non-Javadoc)
     * @see zalmerio.logic.transaction.model.TransactionDataModel#addToModel(zalmerio.logic.common.NodeModelParadigm, zalmerio.logic.common.DataModel)
     */
    public void addToModel(NodeModelParadigm node, DataModel dataModel) {
        
    }

    public Transaction getTransaction()
    {
        return transaction;
    }
    public void setTransaction(Transaction transaction)
    {
        this.transaction = transaction;
    }
    public BrainSessionDataRepository getDataRep()
    {
        return dataRep;
    }
    public void setDataRep(BrainSessionDataRepository dataRep)
    {
        this.dataRep = dataRep;
    }
    /**
     * Returns the live map, so changes made by callers affect later visited checks.
     */
    public HashMap getRoutineNodes()
    {
        return routineNodes;
    }
    public void setRoutineNodes(HashMap routineNodes)
    {
        this.routineNodes = routineNodes;
    }
    public HashMap getTransactionNodes()
    {
        return transactionNodes;
    }
    public void setTransactionNodes(HashMap transactionNodes)
    {
        this.transactionNodes = transactionNodes;
    }
    public void addTransactionNode(NodeRuntimeInstance transaction)
    {
        // The cast requires the node to be a Transaction; the key is its paradigm id.
        addTransactionNode(transaction.getParadigm().getId(), (Transaction)transaction);
    }
    public void addTransactionNode(String tranParadigmId, Transaction tran)
    {
        transactionNodes.put(tranParadigmId, tran);
    }
    public void addRoutineNode(NodeRuntimeInstance routine)
    {
        // Nodes without a paradigm are ignored, since there is no id to key them by.
        if(routine==null||routine.getParadigm()==null)
            return;
        addRoutineNode(routine.getParadigm().getId(), routine.getDataModel());
    }
    
    public void addRoutineNode(String routineParadigmId, DataModel dataModel)
    {
        // Only the two atomic table types are kept; a data model of any other type, including
        // null, is dropped silently. A ZalmeRioAtomicTableData replaces whatever is stored under
        // the id.
        if(dataModel instanceof ZalmeRioAtomicTableData) {
            routineNodes.put(routineParadigmId, dataModel);
        }
        else if(dataModel instanceof DefaultAtomicTableData) {
            // A DefaultAtomicTableData is stored when the id is new, merged into the stored model
            // when that model is also a DefaultAtomicTableData, and dropped otherwise. Example:
            // adding T1 and then T2 for id R leaves T1 in the map with T2 merged into it.
            DataModel currModel = getAtomicDataModel(routineParadigmId);
            if( currModel== null){
                routineNodes.put(routineParadigmId, dataModel); 
            } else if(currModel instanceof DefaultAtomicTableData) {
                currModel.merge(dataModel);   
            }
        }
    }
    
    /**
     * 
     * @param routineParadigmId
     * @return
     */
    public DataModel getAtomicDataModel(String routineParadigmId) {
        // A null id returns null at once; otherwise the result is the stored model, or null when
        // the id is absent.
        if(routineParadigmId==null)
            return null;
        
        return (DataModel)routineNodes.get(routineParadigmId);
    }

    /* (non-Javadoc)
     * @see zalmerio.logic.transaction.model.TransactionDataModel#merge(zalmerio.logic.common.DataModel)
     */
    public void merge(DataModel model) {
        
    }

	public void clear()
	{
		transaction=null;
		// The maps are emptied in place rather than replaced, so references already returned by
		// the getters see the cleared state. The null checks cover maps set to null through the
		// setters.
		if(transactionNodes!=null)
			transactionNodes.clear();
		if(routineNodes!=null)
			routineNodes.clear();
		// The collaborators are dropped too, so setTransaction and setDataRep must be called again
		// before update() does anything.
		dataRep=null;
		sessionConfigRep=null;
		routineUnit=null;
		keysUnit=null;
	}	    
}
