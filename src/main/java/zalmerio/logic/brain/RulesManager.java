/*
 * Runs the "defaultGroup" rules of one transaction's runtime graph in the session data. It starts
 * from the transaction and follows start edges into the routine nodes. From there it walks inner
 * edges depth-first. For each routine, each edge and finally the transaction itself, it executes
 * the rule collection that the session repository holds for that paradigm.
 */
package zalmerio.logic.brain;

import java.util.List;

import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.edge.InnerLogicEdge;
import zalmerio.logic.edge.NodeLogicEdge;
import zalmerio.logic.edge.RoutineLogicEdge;
import zalmerio.logic.edge.StartLogicEdge;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.rules.EdgeRuleCollections;
import zalmerio.logic.rules.RoutineRuleCollections;
import zalmerio.logic.rules.TransactionRuleCollection;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionParadigm;

public class RulesManager {
    
    /**
     * Session store that supplies both the runtime edges to traverse and the rule collections
     * keyed by paradigm.
     */
    BrainSessionDataRepository brainDataSesRepository; 
    
    public RulesManager(BrainSessionDataRepository _brainDataSesRepository){
        brainDataSesRepository = _brainDataSesRepository; 
    }
    
    public void init(){
        
    }
    
    /**
     * Resolves the paradigm from the transaction's paradigm id through the shared configuration
     * singleton, then delegates.
     */
    public void updateRules(Transaction tran){
        BrainConfigurationRepository rep = BrainConfigurationRepository.getRepository();
        TransactionParadigm tranParadigm = rep.getTransactionParadigmById(tran.getTransactionParadigmID());
        updateRulesForTransaction(tran, tranParadigm,rep);
    }
    
    public void updateRulesForTransaction(Transaction tran, TransactionParadigm tranParadigm,BrainConfigurationRepository rep){
        BrainSessionDataRepository dataRep = brainDataSesRepository;
        List list = dataRep.outgoingEdgesOf(tran);
        NodeLogicEdge nodeEdge = null;
        // Only start edges lead into the routine graph and other outgoing edge types are passed
        // over, but every element must still be a NodeLogicEdge or the cast throws.
        for(int i = 0 ; i < list.size() ; i++ ){
            nodeEdge = (NodeLogicEdge)list.get(i);
            if(nodeEdge instanceof StartLogicEdge){
                StartLogicEdge edge = (StartLogicEdge)list.get(i);
                NodeRuntimeInstance target = edge.getTargetNode();
                updateRulesForRoutine(target,dataRep);
            }       
        }   
        // Transaction rules run after every reachable routine and edge rule, so they see the state
        // those rules left behind.
        TransactionRuleCollection rule = dataRep.getTransactionParadigmRules(tranParadigm);
        if(rule != null){
            rule.executeByGroup(tran,"defaultGroup");
        }
     }

    public void updateRulesForRoutine(NodeRuntimeInstance node,  BrainSessionDataRepository dataRep){
        boolean isDummy = node.isDummy();
        String nodeType = node.getNodeType();
        // Dummy nodes and non-routine nodes run no node rules, but the traversal below still
        // descends through them.
        if(!isDummy && nodeType.equals("Routine")){
            RoutineRuleCollections rule = dataRep.getRoutineParadigmRules((RoutineParadigm)node.getParadigm());
            if(rule != null){
                rule.executeByGroup((Routine)node,"defaultGroup");
            }
        }
        //update rules along the outgoing edges ..
        List list = dataRep.outgoingEdgesOf(node);
        NodeLogicEdge nodeEdge = null;
        for(int i = 0 ; i < list.size() ; i++){
            nodeEdge = (NodeLogicEdge)list.get(i);
            if(nodeEdge instanceof InnerLogicEdge){
                InnerLogicEdge edge  = (InnerLogicEdge)list.get(i);
                // Edge rules run only for edges leaving a non-dummy node, yet the target is
                // visited either way. No visited set is kept, so a node reachable along two paths
                // is processed once per path.
                if(!isDummy){
                    updateRulesForEdge(edge);
                }
                updateRulesForRoutine(edge.getTargetNode(),dataRep);
            }       
        }
    }

    public void updateRulesForEdge(InnerLogicEdge edge){
        EdgeRuleCollections rule = brainDataSesRepository.getEdgeParadigmRules(edge.getParadigm());
        if(rule != null){
            // Only routine edges execute; other inner edge kinds are skipped even when their
            // paradigm has rules.
            if(edge instanceof RoutineLogicEdge){
                rule.executeByGroup((RoutineLogicEdge)edge,"defaultGroup");
            }
        }
     }

}
