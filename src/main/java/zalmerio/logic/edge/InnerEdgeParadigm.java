/*
 * Template for an edge between two node paradigms, holding its rules, the alert actions for each
 * event type, status types and status adapter types. createEdge turns it into an InnerLogicEdge
 * between two runtime nodes and registers that edge with the session's edge handler. set replaces
 * this template's content from another one and passes a copy of the previous state to listeners.
 */
package zalmerio.logic.edge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import zalmerio.logic.alert.engine.AlertAction;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.brain.repository.Edgehandler;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.functions.Function;
import zalmerio.logic.rules.EdgeRule;
import zalmerio.logic.rules.EdgeRuleCollections;
import zalmerio.logic.transaction.data.Transaction;

/**
 * This class represent the special paradigm for inner edge connections
 * routine to routine, subEntity to subEntity and subEntity to Routine 
 *
 */
public class InnerEdgeParadigm extends NodesEdgeParadigm
{

	
	
	/**
	 * an empty ctor
	 */
	public InnerEdgeParadigm () {}
	
	public InnerEdgeParadigm (String type) {
		setType (type);
	}
	
	
	public String getTransactionParadigmId () 
	{ 
		return transactionParadigmId; 
	}
	public void setTransactionParadigmId (String transactionParadigmId) 
	{ 
		this.transactionParadigmId = transactionParadigmId; 
	}
	
	
	public Function getFunction () {
		return null;
	}
	

	public NodeModelParadigm getSourceParadigm () 
	{ 
		return sourceParadigm; 
	}
	public void setSourceParadigm (NodeModelParadigm sourceParadigm) 
	{ 
		this.sourceParadigm = sourceParadigm; 
	}
	public NodeModelParadigm getTargetParadigm () 
	{ 
		return targetParadigm; 
	}
	public void setTargetParadigm (NodeModelParadigm targetParadigm) 
	{ 
		this.targetParadigm = targetParadigm; 
	}
	
	
	/**
	 * The jgrapht endpoints are the source and target node paradigms.
	 */
	public Object getSource() {
		return getSourceParadigm ();
	}
	public Object getTarget() {
		return getTargetParadigm ();
	}
	
	
	public EdgeRuleCollections getRules () { return rules; }
	public void setRules (EdgeRuleCollections rules) { this.rules = rules; }
	
	
	
	public int getStatusCount () { 
		// A null status set counts as zero types.
		return (statusTypes == null ? 0 : statusTypes.size ());
	}
	
	public Set getStatusTypes () {
		return statusTypes;
	}
	
	public void setStatusTypes (Set statusTypes) {
		this.statusTypes = statusTypes;
	}
	
	public boolean isContainStatusType (String type) {
		return statusTypes.contains (type);
	}
	
	public String[] getStatusAdaptersTypes () { 
		return statusAdaptersTypes; 
	}
	
	public void setStatusAdaptersTypes (String[] statusAdaptersTypes) { 
		this.statusAdaptersTypes = statusAdaptersTypes; 
	}
	
	
	public void setActionsForEventsMap (Map actionsForEventsMap) {
		this.actionsForEventsMap = actionsForEventsMap;
	}
	
	public Map getActionsForEventsMap() {
		return actionsForEventsMap;
	}
		
	/**
	 * Returns null for an event type with no entry.
	 */
	public AlertAction[] getActions(String eventType) {
		return (AlertAction[]) actionsForEventsMap.get(eventType);
	}
	
	/**
	 * Flattens the action arrays of all event types into one array, in the map's iteration order.
	 * An action listed under two event types appears twice, and an empty map gives an empty array.
	 */
	public AlertAction[] getAllActions(){
		AlertAction[] arr = null;
		ArrayList list = new ArrayList();
		Collection collection = actionsForEventsMap.values();
		Iterator iter = collection.iterator();
		while (iter.hasNext()) {
			arr = (AlertAction[]) iter.next();
			for (int i = 0; i < arr.length; i++) {
				list.add(arr[i]);
			}
		}
		AlertAction[] alerts = new AlertAction[list.size()];
		for (int j = 0; j < list.size(); j++) {
			alerts[j] = (AlertAction) list.get(j);
		}
		return alerts;
	}
	
	public boolean isContainActions (String eventType) {
		return actionsForEventsMap.containsKey (eventType);
	}
	
	
	public void set(InnerEdgeParadigm paradigm) {
		// The clone must be taken before setInfo overwrites the fields, so listeners receive the
		// earlier state. The change is fired with event type 2.
		InnerEdgeParadigm oldParadigm = (InnerEdgeParadigm)clone();
		setInfo(paradigm);
		fireParadigmChanged(oldParadigm);
	}
	
	public void setInfo(InnerEdgeParadigm paradigm) {
		super.setInfo(paradigm);
		
		// The rules and the action map are shared by reference with paradigm, not copied.
		rules = paradigm.getRules();
		actionsForEventsMap = paradigm.getActionsForEventsMap();
	}
	
	public Object clone() {
		InnerEdgeParadigm result = (InnerEdgeParadigm)super.clone();
		
		// Rules are cloned so the copy can change them on its own. If cloning fails, the copy gets
		// an empty rule collection and the stack trace is printed.
		if (rules != null) {
			try { 
				result.rules = (EdgeRuleCollections)rules.clone(); 
			} catch (CloneNotSupportedException e) { 
				result.rules = new EdgeRuleCollections ();
				result.rules.setRules (new EdgeRule[0]); 
				
				e.printStackTrace (); 
			}
		}
		return result;
	}
	
	
	
	
	public InnerLogicEdge createEdge (NodeRuntimeInstance source, NodeRuntimeInstance target, 
										BrainSessionDataRepository dataRep) {
		return createEdge (source, target, null, dataRep);
	}
	
	public InnerLogicEdge createEdge (NodeRuntimeInstance source, NodeRuntimeInstance target, 
										Transaction transaction, BrainSessionDataRepository dataRep) {
		
		// The edge type is derived from the pair of runtime nodes. When there is none, no edge is
		// created and null is returned.
		String type = Edgehandler.getInnerEdgeType (source, target);
		
		if (type == null) {return null;}
		
		// The new edge records this paradigm's id. The transaction may be null, as the
		// three-argument overload passes.
		InnerLogicEdge result= new InnerLogicEdge (type, source,
										target, getId ());
		result.setTransaction (transaction);
		
		dataRep.getEdgeHandler ().createNewEdge (result);
		
		return result;
	}
	
	
	protected EdgeRuleCollections rules;
	protected Map actionsForEventsMap = new HashMap();  //hold AlertActions array for each event type map<alertEventTpe,alertActions[]>  
	
	protected String transactionParadigmId;
	
	
	
	protected Set statusTypes = new HashSet ();
	
	protected NodeModelParadigm sourceParadigm;
	protected NodeModelParadigm targetParadigm;
	
	
	protected String[] statusAdaptersTypes = new String[0];

}
