/*
 * A named policy holding a set of action strings and a set of associated group names. Permission
 * checks elsewhere call isActionFound against the action set. mergePolicies builds a new policy
 * whose actions are the union of two policies' actions, named by joining both names with an
 * underscore.
 */
package zalmerio.eye.entities;

import java.util.Collection;
import java.util.HashSet;

import org.apache.log4j.Logger;

public class ZalmerioPolicy extends ZalmerioPrincipal{
	public static final String POLICY_TYPE = "policy";
	private static Logger log = Logger.getLogger(ZalmerioPolicy.class);


	/**
	 * Actions and group names are plain strings matched with equals.
	 */
	protected HashSet actions = new HashSet();
	protected HashSet associatedGroups = new HashSet();



	public ZalmerioPolicy() {
		super();
	}


	public ZalmerioPolicy(String name){
		super(name);
	}

	public ZalmerioPolicy(String name, String displayName){
		super(name, displayName);
	}

	public ZalmerioPolicy(String name, String displayName, String description){
		super(name, displayName, description);
	}

	public String getType(){
		return POLICY_TYPE;
	}


	
	public void addAction(String action){
		actions.add(action);
	}
	
	public void setActions(Collection actionsCol){
		actions.clear();
		actions.addAll(actionsCol);
	}

	public void clearActions(){
		actions.clear();
	}

	public Collection getActions(){
		// Returns the live set, so a caller's changes alter this policy.
		return actions;
	}

	public boolean isActionFound(String action){
		return actions.contains(action);
	}



	public HashSet getAssociatedGroups() {
		return associatedGroups;
	}

	public void setAssociatedGroups(HashSet associatedGroups) {
		// Replaces the set reference itself, unlike the Collection overload, which clears and
		// refills the existing set. An argument whose static type is HashSet selects this
		// overload.
		this.associatedGroups = associatedGroups;
	}
	
	public void addAssociatedGroup(String AssociatedGroup) {
		associatedGroups.add(AssociatedGroup);
	}
	
	public void setAssociatedGroups(Collection AssociatedGroupsCol){
		associatedGroups.clear();
		associatedGroups.addAll(AssociatedGroupsCol);
	}

	public void clearAssociatedGroups(){
		associatedGroups.clear();
	}


	public boolean isAssociatedGroupFound(String associatedGroup){
		return associatedGroups.contains(associatedGroup);
	}		





	@Override
	public Object clone() throws CloneNotSupportedException {
		// Only actions is copied; the clone shares the same associatedGroups set object with the
		// original.
		ZalmerioPolicy result = (ZalmerioPolicy)super.clone();
		result.actions = (HashSet)actions.clone(); 
		return result;
	}


	/**
	 * merge the two policies together
	 * @param policy1
	 * @param policy2
	 * @return
	 */
	public static ZalmerioPolicy mergePolicies(ZalmerioPolicy policy1, ZalmerioPolicy policy2) {
		// Names are computed before the try block so the error log can use them.
		String name1 = policy1 != null ? policy1.getName() : "[null]";
		String name2 = policy2 != null ? policy2.getName() : "[null]";
		ZalmerioPolicy result;
		try {

			if(policy1 == null && policy2 == null) return null;
			// With one side missing, the result is a clone of the other policy, keeping its name.
			if(policy1 == null && policy2 != null) return (ZalmerioPolicy)policy2.clone();
			if(policy2 == null && policy1 != null) return (ZalmerioPolicy)policy1.clone();
				




			result = new ZalmerioPolicy();
			// Example: policies named read and write give read_write. Associated groups of the
			// inputs are not carried over.
			result.setName(name1+"_"+name2);

			
			HashSet actions = (HashSet)policy1.actions.clone();
			actions.addAll( (HashSet)policy2.actions.clone() );
			result.setActions(actions);
			
			return result;
		} catch (Exception e) {
			// Any failure is logged and returns null, the same result as two null inputs.
			log.error("failed to merge policies "+name1+" and "+name2, e);
			return null;
		}
	}



}
