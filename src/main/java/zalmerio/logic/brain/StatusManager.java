/*
 * Keeps the status of transactions, routines and edges in a brain session up to date through
 * pluggable status logics. Each paradigm names its status adapter types, and for each type the
 * session data repository supplies a logic object keyed by paradigm id and type. init must run
 * first: it creates three rule listeners and walks the configured paradigm graph from every
 * transaction paradigm, attaching the listeners to rules so each rule execution feeds its event to
 * the matching logics. The public update methods call the same logics directly, and the admin
 * methods push a type and timestamp into admin-group rules and run them.
 */
package zalmerio.logic.brain;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.edge.EdgeParadigm;
import zalmerio.logic.edge.InnerEdgeParadigm;
import zalmerio.logic.edge.InnerLogicEdge;
import zalmerio.logic.edge.NodesEdgeParadigm;
import zalmerio.logic.edge.RoutineLogicEdge;
import zalmerio.logic.edge.status.EdgeStatusLogic;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.routine.status.RoutineStatusLogic;
import zalmerio.logic.rules.EdgeRule;
import zalmerio.logic.rules.EdgeRuleCollections;
import zalmerio.logic.rules.RoutineRule;
import zalmerio.logic.rules.RoutineRuleCollections;
import zalmerio.logic.rules.RuleCollections;
import zalmerio.logic.rules.RuleEvent;
import zalmerio.logic.rules.RuleListener;
import zalmerio.logic.rules.TransactionRule;
import zalmerio.logic.rules.TransactionRuleCollection;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.transaction.rules.TransactionAdminRule;
import zalmerio.logic.transaction.status.TransactionStatusLogic;

/**
 * The status algorithm of a brain session: updates the status of transactions,
 * routines and edges, directly or as rules are executed.
 */
public class StatusManager {
    
    /**
     * Shared with the inner listener classes, which log rule-driven status failures here.
     */
    protected Logger log = Logger.getLogger(getClass());
    
    /**
     * The three listeners stay null until init, which creates them before its paradigm walk so the
     * rules are handed non-null listeners.
     */
    protected TransactionRuleListener tranRuleListener;
    
    protected RoutineRuleListener routineRuleListener;
    
    protected EdgeRuleListener edgeRuleListener;
    
    /**
     * Source of rule collections, status logics and runtime edges; the inner listeners read it
     * through the enclosing instance.
     */
    protected BrainSessionDataRepository brainDataSesRepository = null;
    
    /**
     * Passed only to transaction status logics, never to routine or edge ones.
     */
    protected BrainSessionConfigurationRepository brainSessionConfigRepository = null; 
    
    public StatusManager(BrainSessionDataRepository _brainDataSesRepository, BrainSessionConfigurationRepository _brainSessionConfigRepository){
        brainDataSesRepository = _brainDataSesRepository;
        brainSessionConfigRepository = _brainSessionConfigRepository;
    }
    
    public void init(){
        tranRuleListener = new TransactionRuleListener();
        
        routineRuleListener = new RoutineRuleListener();
        
        edgeRuleListener = new EdgeRuleListener();

        // Paradigms come from the process-wide configuration singleton, not from the session
        // repositories given to the constructor.
        BrainConfigurationRepository rep = BrainConfigurationRepository.getRepository();
        Collection col = rep.getTransactionsParadigms();
        Iterator iter = col.iterator();
        while(iter.hasNext()){
            TransactionParadigm element = (TransactionParadigm)iter.next();
            this.initTransactionParadigm(element , rep);
        }
    }
    
    protected void initTransactionParadigm(TransactionParadigm tran, BrainConfigurationRepository rep){
        updateTransactionParadigm(tran);
        // Each configured edge out of a transaction paradigm is taken to target a
        // NodeModelParadigm; the cast throws otherwise.
        List list = rep.outgoingEdgesOf(tran);
        for(int i = 0 ;i < list.size() ; i++){
            EdgeParadigm edge = (EdgeParadigm)list.get(i);
            initNodeModelParadigm((NodeModelParadigm)edge.getTarget(), rep);
        }
    }
    
    
    protected void updateTransactionParadigm(TransactionParadigm tran){
        TransactionRuleCollection rules = brainDataSesRepository.getTransactionParadigmRules(tran);
        if(rules != null){
            TransactionRuleCollection unused = null;
            // Null slots in the rule array are skipped; when no collection exists, the paradigm
            // simply gets no listeners.
            TransactionRule[] ruleArr = rules.getRules();
            for(int i = 0 ; i < ruleArr.length ; i++){
                if(ruleArr[i] == null){
                }else{
                    ruleArr[i].addExecutionStatusListener(this.tranRuleListener);
                }
                
            }
        }else{
            return;
        }
    }
    
    protected void initNodeModelParadigm(NodeModelParadigm node, BrainConfigurationRepository rep){
        updateNodeModelParadigm(node);
        List list = rep.outgoingEdgesOf(node);
        for(int i = 0 ; i < list.size() ; i++){
            NodesEdgeParadigm logicEdge = (NodesEdgeParadigm)list.get(i);
            // Null entries and edge paradigms that are not inner edges are ignored and not
            // descended into. For inner edges, the edge's rules get listeners before the target
            // subtree is walked.
            if(logicEdge == null){
            }else if(logicEdge instanceof InnerEdgeParadigm){
                InnerEdgeParadigm edge = (InnerEdgeParadigm)logicEdge;
                this.updateEdgeParadigm(edge);
                initNodeModelParadigm(edge.getTargetParadigm(), rep);
            }
        }
    }
    
    protected void updateNodeModelParadigm(NodeModelParadigm node){
        //only routine rule collections are handled here
        RuleCollections rules = brainDataSesRepository.getNodeModelParadigmRules(node);
        if(rules == null){
            return;
        }else if(rules instanceof RoutineRuleCollections){
            RoutineRule[] ruleArr = ((RoutineRuleCollections)rules).getRules();
            for(int i = 0 ; i < ruleArr.length ; i++){
                if(ruleArr[i] == null){
                }else{
                    ruleArr[i].addExecutionStatusListener(this.routineRuleListener);
                }                
            }
        }else{
            return;
        }
    }
    
    protected void updateEdgeParadigm(InnerEdgeParadigm edge){
        EdgeRuleCollections rules = brainDataSesRepository.getEdgeParadigmRules(edge);
        if(rules == null){
            return;
        }else {
            EdgeRule[] ruleArr = rules.getRules();
            for(int i = 0 ; i < ruleArr.length ; i++){
                if(ruleArr[i] == null){
                }else{
                    ruleArr[i].addExecutionStatusListener(this.edgeRuleListener);
                }                
            }
        }
    }
    
    /**
     * Runs only the transaction's own status logics; the routines and edges under it are not
     * visited here.
     */
    public void updateStatus(Transaction tran){
        BrainConfigurationRepository rep = BrainConfigurationRepository.getRepository();
        TransactionParadigm tranParadigm = rep.getTransactionParadigmById(tran.getTransactionParadigmID());
        updateStatusForTransaction(tran, tranParadigm,rep);
    }
    
    public void updateStatusForTransaction(Transaction tran, TransactionParadigm tranParadigm,BrainConfigurationRepository rep){
        BrainSessionDataRepository dataRep = brainDataSesRepository;
        String[] types = tranParadigm.getStatusAdaptersTypes();
        // Adapters run in the order the paradigm lists them, each receiving both session
        // repositories.
        for(int i = 0 ; i < types.length ; i++){
            TransactionStatusLogic logic = 
                brainDataSesRepository.getTransactionStatusLogic(tranParadigm.getId(), types[i]);
            logic.updateTransactionStatus(tran,brainDataSesRepository , brainSessionConfigRepository);
        }
     }

    /**
     * Updates just this routine, without following its outgoing edges.
     */
    public void updateStatusForRoutine(Routine routine){
        this.updateStatusForRoutine(routine, brainDataSesRepository, false);
    }
    
    public void updateStatusForRoutine(Routine routine, BrainSessionDataRepository brainDataSesRepository, boolean iterate){
        // Here a routine counts as dummy when it has no id, rather than through an isDummy call. A
        // dummy runs no status logic, but its edges are still traversed when iterate is true.
        boolean isDummy = routine.getId() == null ;
        if(!isDummy){
            String[] types = routine.getRoutineParadigm().getStatusAdaptersTypes();
            for(int i = 0 ; i < types.length ; i++){
                RoutineStatusLogic logic = 
                    brainDataSesRepository.getRoutineStatusLogic(routine.getRoutineParadigm().getId(), types[i]);
                logic.updateRoutineStatus(routine,brainDataSesRepository);
            }
        }
        if(!iterate){
            return;
        }
        //update status by the outgoing edges ..
       List list = brainDataSesRepository.outgoingEdgesOf(routine);
        for(int i = 0 ; i < list.size() ; i++){
            RoutineLogicEdge edge  = (RoutineLogicEdge)list.get(i);
            if(!isDummy){
                updateStatusForEdge(edge);
            }
            updateStatusForRoutine(edge.getTargetRoutine(),brainDataSesRepository ,iterate);
        }            
    }
    
    /**
     * Runs each adapter of the edge's paradigm against the edge, always with the field repository.
     */
    public void updateStatusForEdge(RoutineLogicEdge edge){
        String[] types = edge.getParadigm().getStatusAdaptersTypes() ;
        for(int i = 0 ; i < types.length ; i++){
            EdgeStatusLogic logic = 
                brainDataSesRepository.getEdgeStatusLogic(edge.getParadigmId(), types[i]);
            logic.updateEdgeStatus(edge,brainDataSesRepository);
        }
    }
    
    /**
     * Applies an admin action of the given type and time to every transaction the handler returns,
     * skipping dummies.
     */
    public void doAdminStatus(int type, long time){
        //runs over all of the non-dummy transactions in this brain.
        BrainConfigurationRepository.getRepository();
        Transaction[] transactions = this.brainDataSesRepository.getTransactionHandler().getAllTransactions();
        for(int i = 0 ; i < transactions.length ; i++){
            if(!transactions[i].isDummy()){
                this.doTransactionAdminStatus(transactions[i],type,time);
            }
        }
    }
    
    public void doTransactionAdminStatus(Transaction transaction, int type, long time){
        TransactionParadigm tranParadigm = transaction.getTransactionParadigm();
        TransactionRuleCollection ruleCollection = brainDataSesRepository.getTransactionParadigmRules(tranParadigm);
        if(ruleCollection == null){
            return;
        }
        // Every rule in the admin group must be a TransactionAdminRule. Type and timestamp are set
        // on each rule right before it executes, so each run sees this call's values.
        TransactionRule[] rules = ruleCollection.getRulesByGroup("adminGroup");
        for(int j = 0 ; j < rules.length ; j++){
            TransactionAdminRule adminRule = (TransactionAdminRule)rules[j] ;
            adminRule.setAdminType(type);
            adminRule.setTimestamp(time);
            adminRule.execute(transaction);
        }
    }
    
    /**
     * Receives transaction rule events; the context source of the event result is the transaction
     * the rule ran on.
     */
    class TransactionRuleListener implements RuleListener{
        public void ruleExecutionStatus(RuleEvent event) {
            Transaction tran = (Transaction)event.getResult().getContextSource();
            TransactionParadigm tranParadigm = 
                BrainConfigurationRepository.getRepository().getTransactionParadigmById(tran.getTransactionParadigmID());
            String[] types = tranParadigm.getStatusAdaptersTypes();
            for(int i = 0 ; i < types.length ; i++){
                TransactionStatusLogic logic = 
                    brainDataSesRepository.getTransactionStatusLogic(tranParadigm.getId(), types[i]);
                // A runtime failure in one adapter is logged and the loop moves on to the next, so
                // the exception never reaches the code that fired the event.
                try {
                    logic.updateTransactionStatusByRule(tran, event,brainDataSesRepository, brainSessionConfigRepository);
                }
                catch (RuntimeException e1) {
                    log.error("Failed to execute rule " +
                        event.getRule() + " for transaction " + tran, e1);
                }
            }
                     
        }
    }
    
    class RoutineRuleListener implements RuleListener{
        public void ruleExecutionStatus(RuleEvent event) {
            // There is no catch here, unlike in the other two listeners, so a runtime failure in
            // one routine status logic skips the remaining adapters and propagates to the code
            // firing the event.
            Routine routine = (Routine)event.getResult().getContextSource();
            String[] types = routine.getRoutineParadigm().getStatusAdaptersTypes();
            for(int i = 0 ; i < types.length ; i++){
                RoutineStatusLogic logic = 
                    brainDataSesRepository.getRoutineStatusLogic(routine.getRoutineParadigm().getId(), types[i]);
                logic.updateRoutineStatusByRule(routine, event, brainDataSesRepository);
            }                     
        }
    }
    
    class EdgeRuleListener implements RuleListener{
        public void ruleExecutionStatus(RuleEvent event) {
            // The context source of an edge rule event is the inner edge, and status logics are
            // looked up by that edge's paradigm id.
            InnerLogicEdge edge = (InnerLogicEdge)event.getResult().getContextSource();
            String[] types = edge.getParadigm().getStatusAdaptersTypes();
            for(int i = 0 ; i < types.length ; i++){
                EdgeStatusLogic logic = 
                    brainDataSesRepository.getEdgeStatusLogic(edge.getParadigmId(),types[i]);
                // Failures are logged per adapter, as in the transaction listener, so later
                // adapters still run.
                try {
                    logic.updateEdgeStatusByRule(edge, event, brainDataSesRepository);
                }
                catch (RuntimeException e1) {
                    log.error("Failed to execute rule " +
                        event.getRule() + " for edge " + edge, e1);
                }
            }                     
        }
    }
}
