/*
 * Converts a single routine edge between XML and an InnerEdgeParadigm. createRoutineEdgeParadigm
 * instantiates the class named by the edgeKey attribute, copies the scalar attributes, resolves
 * source and target through the repository according to the type attribute, then attaches alert
 * actions from EdgeActions and rules from EdgeRules. getRoutineEdgeParadigmDescriptor works the
 * other way: it writes edgeBuilderKey and edgeKey as class names so the element can be read back,
 * derives type from the source and target node types, and appends EdgeRules and EdgeActions
 * children built by the protected descriptor helpers. In both directions, actions are keyed by a
 * statusDimId_statusValueFrom_statusValueTo string.
 */
package zalmerio.logic.brain.admin.xml.edge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.alert.engine.AlertAction;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.edge.InnerEdgeParadigm;
import zalmerio.logic.edge.rules.EdgeTimeRule;
import zalmerio.logic.rules.EdgeRule;
import zalmerio.logic.rules.EdgeRuleCollections;

public class XMLRoutineEdgeParadigmBuilder extends XMLEdgeParadigmBuilder {
    
    public final static String ROUTINE_EDGE_ELE = "RoutineEdge";
    public final static String ROUTINE_EDGE_ID_ATT = "id";
    public final static String ROUTINE_EDGE_NAME_ATT = "name";
    public final static String ROUTINE_EDGE_DESCRIPTION_ATT = "description";
    public final static String ROUTINE_EDGE_TRANSACTION_ID_ATT = "transactionId";
    public final static String ROUTINE_EDGE_FUNCTION_ID_ATT = "functionId";
    public final static String ROUTINE_EDGE_SOURCE_ID_ATT = "routineSourceId";
    public final static String ROUTINE_EDGE_TARGET_ID_ATT = "routineTargetId";
    public final static String ROUTINE_EDGE_TYPE_ATT = "type";
    public final static String ROUTINE_EDGE_EDGE_REPEAT_ATT = "edgeRepeat";
    public final static String ROUTINE_EDGE_LOGIC_TYPE_ATT = "logicType";
    public final static String ROUTINE_EDGE_SYSTEM_STATE_ATT = "systemState";
    
    public final static String STATUS_TYPES_ATT = "statusTypes";
    public final static String STATUS_ADAPTERS_TYPES_ATT = "statusAdaptersTypes";
    public final static String ROUTINE_EDGE_PARADIGM_ATT = "edgeParadigmId";
    
    public final static String EDGE_ACTIONS_ELE = "EdgeActions";
    /**
     * Written on each EdgeAction and EdgeRule element to point back at the owning edge's id; the
     * reading methods here do not use it.
     */
    public final static String EDGE_PARADIGM_ID_ATT = "EdgeParadigmId";
    
    public final static String EDGE_ACTION_ELE = "EdgeAction";
    public final static String EDGE_ACTION_ID_ATT = "id";
    public final static String EDGE_ACTION_NAME_ATT = "name";
    public final static String EDGE_ACTION_STATUS_DIM_ID_ATT = "statusDimId";
    public final static String EDGE_ACTION_STATUS_VALUE_FROM_ATT = "statusValueFrom";
    public final static String EDGE_ACTION_STATUS_VALUE_TO_ATT = "statusValueTo";
    
    public final static String EDGE_RULES_ELE = "EdgeRules";
    public final static String EDGE_RULE_ELE = "EdgeRule";
    public final static String EDGE_RULE_ID_ATT = "id";
    
    
    private static Logger log = Logger.getLogger(XMLRoutineEdgeParadigmBuilder.class);
    
    public XMLRoutineEdgeParadigmBuilder() {
    	super();
    }
    
    /**
     * Passes a null repository, which the two-argument overload replaces with the shared
     * BrainConfigurationRepository.
     */
    public InnerEdgeParadigm createRoutineEdgeParadigm(Element elem) {
        return createRoutineEdgeParadigm(null, elem);
    }
    
    public InnerEdgeParadigm createRoutineEdgeParadigm(BrainConfigurationRepository rep, Element elem) {
    	if(rep==null) {
    		rep = BrainConfigurationRepository.getRepository();
    	}
        String edgeKey = elem.getAttribute("edgeKey");
        // edgeKey holds the class name of the concrete InnerEdgeParadigm; if createObject yields
        // null, nothing is set and null is returned.
        InnerEdgeParadigm edge = (InnerEdgeParadigm)ClassResourceManager.createObject(edgeKey);
        if(edge!=null) {
            edge.setId(elem.getAttribute(ROUTINE_EDGE_ID_ATT));
            edge.setName(elem.getAttribute(ROUTINE_EDGE_NAME_ATT));
            String desc = elem.getAttribute(ROUTINE_EDGE_DESCRIPTION_ATT);
            if(desc==null) {
                desc = "";
            }
            edge.setDescription(desc);
            edge.setTransactionParadigmId(elem.getAttribute(ROUTINE_EDGE_TRANSACTION_ID_ATT));
            edge.setType(elem.getAttribute(ROUTINE_EDGE_TYPE_ATT));
            // The type attribute selects which repository lookup resolves each end: subTran ends
            // come from getTransactionParadigmById and routine ends from getRoutineParadigmById.
            // For example, routineToSubTran reads routineSourceId as a routine and routineTargetId
            // as a transaction. Any other type leaves source and target unset.
            if(edge.getType().equals("subTranToSubTran")) {
                edge.setSourceParadigm(rep.getTransactionParadigmById(elem.getAttribute(ROUTINE_EDGE_SOURCE_ID_ATT)));
                edge.setTargetParadigm(rep.getTransactionParadigmById(elem.getAttribute(ROUTINE_EDGE_TARGET_ID_ATT)));
            }
            else if (edge.getType().equals("subTranToRoutine")) {
                edge.setSourceParadigm(rep.getTransactionParadigmById(elem.getAttribute(ROUTINE_EDGE_SOURCE_ID_ATT)));
                edge.setTargetParadigm(rep.getRoutineParadigmById(elem.getAttribute(ROUTINE_EDGE_TARGET_ID_ATT)));
            } else if (edge.getType().equals("routineToSubTran")) {
                edge.setSourceParadigm(rep.getRoutineParadigmById(elem.getAttribute(ROUTINE_EDGE_SOURCE_ID_ATT)));
                edge.setTargetParadigm(rep.getTransactionParadigmById(elem.getAttribute(ROUTINE_EDGE_TARGET_ID_ATT)));
            } else if (edge.getType().equals("routineToRoutine")) {
                edge.setSourceParadigm(rep.getRoutineParadigmById(elem.getAttribute(ROUTINE_EDGE_SOURCE_ID_ATT)));
                edge.setTargetParadigm(rep.getRoutineParadigmById(elem.getAttribute(ROUTINE_EDGE_TARGET_ID_ATT)));
            }
            
            String systemStateStr = elem.getAttribute(ROUTINE_EDGE_SYSTEM_STATE_ATT);
            // systemState is set only when present, so a blank value leaves the edge's own
            // default; a non-numeric value makes Integer.parseInt throw NumberFormatException out
            // of this method.
            if(systemStateStr!=null && systemStateStr.length() > 0) {
                int systemState = Integer.parseInt(systemStateStr);
                edge.setSystemState(systemState);
            }
            
            String edgeRepeatStr = elem.getAttribute(ROUTINE_EDGE_EDGE_REPEAT_ATT);
            // Defaults to 1 when edgeRepeat is absent or empty; edgeRepeat="3" sets 3.
            int edgeRepeat = 1;
            if(edgeRepeatStr!=null && edgeRepeatStr.length() > 0) {
                edgeRepeat = Integer.parseInt(edgeRepeatStr);
            }
            edge.setEdgeRepeat(edgeRepeat);
            
            String logicTypeStr = elem.getAttribute(ROUTINE_EDGE_LOGIC_TYPE_ATT);
            // Defaults to 0 when logicType is absent or empty.
            int logicType = 0;
            if(logicTypeStr!=null && logicTypeStr.length() > 0) {
                logicType = Integer.parseInt(logicTypeStr);
            }
            edge.setLogicType(logicType);
            
            String statsusTypes = elem.getAttribute(STATUS_TYPES_ATT);
            // The comma-separated list becomes a set, so duplicates collapse and "a,b,a" gives {a,
            // b}. StringTokenizer skips empty tokens, so "a,,b" gives {a, b} as well. Tokens are
            // not trimmed, so "a, b" keeps " b" with its space.
            if(statsusTypes!=null && statsusTypes.trim().length() > 0) {
                Set types = new HashSet();
                StringTokenizer tokens = new StringTokenizer(statsusTypes,",");
                while(tokens.hasMoreTokens()) {
                    types.add(tokens.nextToken());
                }
                edge.setStatusTypes(types);
            }
            
            String statsusAdaptersTypes = elem.getAttribute(STATUS_ADAPTERS_TYPES_ATT);
            if(statsusTypes!=null && statsusTypes.trim().length() > 0) {
                // Unlike statusTypes, adapter types keep their order and duplicates in an array
                // sized by countTokens; "x,y,x" gives [x, y, x].
                StringTokenizer tokens = new StringTokenizer(statsusAdaptersTypes,",");
                String[] adapters = new String[tokens.countTokens()];
                for(int i=0;i<adapters.length;i++) {
                    adapters[i] =tokens.nextToken();
                }
                edge.setStatusAdaptersTypes(adapters);
            }
            
            // Actions and rules are looked up by id in the repository, so they must already be
            // loaded there; ids it does not know are dropped without error.
            this.addActions(rep, elem, edge);
            this.addRules(rep, elem, edge);
        }
        return edge;
    }
    
    /**
     * Any exception while building is logged, and the partly filled element is returned, or null
     * if createElement itself failed. Source and target paradigms must be non-null, otherwise the
     * exception is caught here and the element lacks every attribute after the target id.
     */
    public Element getRoutineEdgeParadigmDescriptor(Document doc, InnerEdgeParadigm edge) {
        Element elem = null;
        
        try {
        elem = doc.createElement(ROUTINE_EDGE_ELE);
        // Storing this builder's class and the edge's class lets createRoutineEdgesFromElement and
        // createRoutineEdgeParadigm recreate both by name when the XML is read back.
        elem.setAttribute("edgeBuilderKey", this.getClass().getName());
        elem.setAttribute("edgeKey",edge.getClass().getName());
        elem.setAttribute(ROUTINE_EDGE_ID_ATT, edge.getId());
        elem.setAttribute(ROUTINE_EDGE_NAME_ATT, edge.getName()!=null?edge.getName():"");
        elem.setAttribute(ROUTINE_EDGE_DESCRIPTION_ATT, edge.getDescription()!=null?edge.getDescription():"");
        elem.setAttribute(ROUTINE_EDGE_TRANSACTION_ID_ATT, edge.getTransactionParadigmId());
        elem.setAttribute(ROUTINE_EDGE_SOURCE_ID_ATT, edge.getSourceParadigm().getId());
        elem.setAttribute(ROUTINE_EDGE_TARGET_ID_ATT, edge.getTargetParadigm().getId());
        
        // type is derived from getNodeType as the inverse of the branches in
        // createRoutineEdgeParadigm; a TransactionParadigm source with a routineParadigm target
        // writes subTranToRoutine. Matching is case-sensitive, and any other pair of node types
        // leaves type unwritten.
        if(edge.getSourceParadigm().getNodeType().equals("TransactionParadigm") && edge.getTargetParadigm().getNodeType().equals("TransactionParadigm")) {
            elem.setAttribute(ROUTINE_EDGE_TYPE_ATT, "subTranToSubTran");
        } else if(edge.getSourceParadigm().getNodeType().equals("TransactionParadigm") && edge.getTargetParadigm().getNodeType().equals("routineParadigm")) {
            elem.setAttribute(ROUTINE_EDGE_TYPE_ATT, "subTranToRoutine");
        } else if(edge.getSourceParadigm().getNodeType().equals("routineParadigm") && edge.getTargetParadigm().getNodeType().equals("TransactionParadigm")) {
            elem.setAttribute(ROUTINE_EDGE_TYPE_ATT, "routineToSubTran");
        } else if(edge.getSourceParadigm().getNodeType().equals("routineParadigm") && edge.getTargetParadigm().getNodeType().equals("routineParadigm")) {
            elem.setAttribute(ROUTINE_EDGE_TYPE_ATT, "routineToRoutine");
        }
        
        
        elem.setAttribute(ROUTINE_EDGE_EDGE_REPEAT_ATT, String.valueOf(edge.getEdgeRepeat()));
        elem.setAttribute(ROUTINE_EDGE_LOGIC_TYPE_ATT, String.valueOf(edge.getLogicType()));
        // systemState is always written, even for an edge whose XML had none, so a reloaded edge
        // gets the value set explicitly.
        elem.setAttribute(ROUTINE_EDGE_SYSTEM_STATE_ATT, String.valueOf(edge.getSystemState()));
        
        // Each helper returns its container element even when it has no children, so both sections
        // are normally present; addActions and addRules need both of them when the XML is read
        // back.
        Element e = this.getEdgeParadigmRulesDescriptor(doc, edge);
        if(e!=null) {
            elem.appendChild(e);
        }
        e = this.getEdgeParadigmActionsDescriptor(doc, edge);
        if(e!=null) {
            elem.appendChild(e);
        }
        
        } catch(Exception e) {
            log.error("failed to create element from edge " + edge.getName(),e);
        }
        return elem;
    }
    
    protected Element getEdgeParadigmActionsDescriptor(Document doc, InnerEdgeParadigm edge) {
        Element elem = null;
        try {
            elem = doc.createElement(EDGE_ACTIONS_ELE);
            // Keys are the statusDimId_statusValueFrom_statusValueTo strings built by addActions,
            // and each key expands into one EdgeAction element per non-null action.
            Map map = edge.getActionsForEventsMap();
            String key = null;
            String statusId = null;
            String statusFrom = null;
            String statusTo = null;
            Element e = null;
            Iterator iter = map.keySet().iterator();
            while(iter.hasNext()) {
                key = (String)iter.next();
                if(key.length() > 0) {
                    // keys have the form statusId_statusFrom_statusTo
                    String[] parts = key.split("_", -1);
                    // split with limit -1 keeps trailing empty strings, so "d1_0_" still yields
                    // three parts with an empty statusTo; "d1_0_2" gives statusId d1, from 0, to
                    // 2.
                    statusId = parts[0];
                    statusFrom = parts[1];
                    statusTo = parts[2];
                    // Actions are fetched through getActions(key) rather than taken from the map
                    // value.
                    AlertAction[] actions = edge.getActions(key);
                    for(int i=0;i<actions.length;i++) {
                        if(actions[i]!=null) {
                            e = this.getEdgeParadigmActionDescriptor(doc, edge, actions[i].getId(), statusId, statusFrom, statusTo);
                            if(e!=null) {
                                elem.appendChild(e);
                            }
                        }
                    }
                }
            }
        } catch(Exception e) {
            log.error("failed to created actions element for transaction " + edge.getName(), e);
        }
        return elem;
    }
    
    /**
     * Writes one EdgeAction element whose id, statusDimId, statusValueFrom and statusValueTo
     * attributes are the ones addActions reads back.
     */
    protected Element getEdgeParadigmActionDescriptor(Document doc, InnerEdgeParadigm edge, String actionId, String statusId, String statusFrom, String statusTo) {
        Element elem = null;
        try {
            elem = doc.createElement(EDGE_ACTION_ELE);
            elem.setAttribute(EDGE_ACTION_ID_ATT, actionId);
            elem.setAttribute(EDGE_PARADIGM_ID_ATT, edge.getId());
            
            elem.setAttribute(EDGE_ACTION_STATUS_DIM_ID_ATT, statusId);
            elem.setAttribute(EDGE_ACTION_STATUS_VALUE_FROM_ATT, statusFrom);
            elem.setAttribute(EDGE_ACTION_STATUS_VALUE_TO_ATT, statusTo);
            
        } catch(Exception e) {
            log.error("failed to create element for action " + actionId + " in transaction " + edge.getId(), e);
        }
        return elem;
    }
    
    protected Element getEdgeParadigmRulesDescriptor(Document doc, InnerEdgeParadigm edge) {
        Element elem = null;
        try {
        	elem = doc.createElement(EDGE_RULES_ELE);
            // Each rule becomes an EdgeRule element holding only its id and the edge id; if
            // getRules() returns null, the exception is caught and logged, and an empty EdgeRules
            // element is returned.
            EdgeRule[] rules = edge.getRules().getRules();
            Element e = null;
            for(int i=0;i<rules.length;i++) {
                e = this.getEdgeParadigmRuleDescriptor(doc, edge, rules[i]);
                if(e!=null) {
                    elem.appendChild(e);
                }
            }
        }catch(Exception e) {
            log.error("Failed to update rules for edge " + edge,e);
        }
        return elem;
    }
    
    protected Element getEdgeParadigmRuleDescriptor(Document doc, InnerEdgeParadigm edge, EdgeRule rule) {
        // createElement sits outside the try, so a failure there propagates to
        // getEdgeParadigmRulesDescriptor, which catches and logs it.
        Element elem = doc.createElement(EDGE_RULE_ELE);
        try {
            elem.setAttribute(EDGE_RULE_ID_ATT, rule.getId());
            elem.setAttribute(EDGE_PARADIGM_ID_ATT, edge.getId());
        } catch(Exception e) {
            log.error("failed to create rule element for edge " + edge.getName(), e);
        }
        return elem;
    }
    
    /**
     * Groups the actions of every EdgeAction element under EdgeActions (getElementsByTagName
     * searches all depths) by key. For example, two elements with statusDimId d, from 1 and to 2
     * produce key d_1_2, mapped to an array of both actions in document order. Ids unknown to the
     * repository are skipped.
     */
    protected void addActions(BrainConfigurationRepository rep, Element elem, InnerEdgeParadigm edge) {
    	if(rep==null) {
    		rep = BrainConfigurationRepository.getRepository();
    	}
        
        HashMap map = new HashMap();
        String actionId = null;
        AlertAction action = null;
        String eventType = null;
        String key = null;
        
        NodeList nl = null;
        Element el = null;
        String statusFrom = null;
        String statusTo = null;
        
        Element actionsElem = XMLUtil.getElementByTagName(elem, EDGE_ACTIONS_ELE);
        nl = actionsElem.getElementsByTagName(EDGE_ACTION_ELE);
        ArrayList list = null;
        
        for(int i=0;i<nl.getLength();i++) {
            el = (Element)nl.item(i);
            actionId = el.getAttribute(EDGE_ACTION_ID_ATT);
            action = rep.getAlertAction(actionId);
            if(action!=null) {
                eventType = el.getAttribute(EDGE_ACTION_STATUS_DIM_ID_ATT);
                statusFrom = el.getAttribute(EDGE_ACTION_STATUS_VALUE_FROM_ATT);
                statusTo = el.getAttribute(EDGE_ACTION_STATUS_VALUE_TO_ATT);
                key = eventType+"_"+statusFrom+"_"+statusTo;
                list = (ArrayList)map.get(key);
                if(list==null) {
                    list = new ArrayList();
                    map.put(key, list);
                }
                list.add(action);
            }
        }
        
        // A second pass converts each list to an array, because the edge stores an AlertAction[]
        // per key; the edge receives a new map each time this runs.
        HashMap resultMap = new HashMap();
        Iterator iter = map.keySet().iterator();
        AlertAction[] actions = null;
        
        while(iter.hasNext()) {
            key = (String)iter.next();
            list = (ArrayList)map.get(key);
            actions = (AlertAction[])list.toArray(new AlertAction[list.size()]);
            resultMap.put(key, actions);
        }
        
        edge.setActionsForEventsMap(resultMap);
    }
    
    /**
     * Collects rules by id from the EdgeRule elements under EdgeRules and skips ids the repository
     * does not know; each rule found must be an EdgeTimeRule or the cast throws
     * ClassCastException.
     */
    protected void addRules(BrainConfigurationRepository rep, Element elem, InnerEdgeParadigm edge) {
    	if(rep==null) {
    		rep = BrainConfigurationRepository.getRepository();
    	}
        
        ArrayList list = new ArrayList();
        Element e = null;
        String ruleId = null;
        EdgeTimeRule rule = null;
        
        Element rulesElem = XMLUtil.getElementByTagName(elem, EDGE_RULES_ELE);
        NodeList nl = rulesElem.getElementsByTagName(EDGE_RULE_ELE);
        for(int i=0;i<nl.getLength();i++) {
            e = (Element)nl.item(i);
            ruleId = e.getAttribute(EDGE_RULE_ID_ATT);
            rule = (EdgeTimeRule)rep.getRule(ruleId);
            if(rule!=null) {
                list.add(rule);
            }
        }
        
        // A new EdgeRuleCollections is always set, so an EdgeRules section with no resolvable
        // rules gives the edge an empty collection.
        EdgeRuleCollections col = new EdgeRuleCollections();
        EdgeTimeRule[] rules = (EdgeTimeRule[])list.toArray(new EdgeTimeRule[list.size()]);
        col.setRules(rules);
        edge.setRules(col);
    }
}
