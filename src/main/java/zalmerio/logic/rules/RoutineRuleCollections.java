/*
 * Runs a fixed array of RoutineRule objects against one Routine, either every rule or only those
 * whose rule group equals a given name, in array order. clone copies each rule, so a cloned
 * collection and its original share no rule objects and can be run or changed apart.
 */
package zalmerio.logic.rules;

import java.util.ArrayList;

import zalmerio.logic.routine.data.Routine;

public class RoutineRuleCollections extends RuleCollections {
	RoutineRule[] rules = null;
	
	public void execute(Routine routine) {
		executeByGroup(routine, null);
	}	
	
	public void executeByGroup(Routine routine, String group) {
		// Nothing runs if the routine is null or no rules array has been set.
		if(routine == null || rules == null)
			return;
		
		for(int i=0;i<rules.length;i++) {
			// A null group selects every rule; any other value is compared with each rule's group
			// by equals.
			if(group == null)
				rules[i].execute(routine);
			else {
				if(rules[i].getRuleGroup().equals(group))
					rules[i].execute(routine);
			}
		}
	}
	
	public RoutineRule[] getRulesByGroup(String group) {
		// Results keep array order; when no rule matches, an empty array is returned.
		ArrayList list = new ArrayList();
		
		for(int i=0;i<rules.length;i++) {
			if(rules[i].getRuleGroup().equals(group))
				list.add(rules[i]);
		}
		
		return (RoutineRule[]) list.toArray(new RoutineRule[list.size()]);
	}

	
	/**
	 * @return Returns the rules.
	 */
	public RoutineRule[] getRules() {
		return rules;
	}

	/**
	 * @param rules The rules to set.
	 */
	public void setRules(RoutineRule[] rules) {
		this.rules = rules;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#clone()
	 */
	public Object clone() throws CloneNotSupportedException {
		RoutineRuleCollections result = (RoutineRuleCollections) super.clone();
		if(rules != null) {
			RoutineRule[] newRules = new RoutineRule[rules.length];
			for(int i=0;i<newRules.length;i++) {
				// A cloned collection gets its own rule instances, so state kept in one rule copy
				// does not leak into the other.
				newRules[i] = (RoutineRule)rules[i].clone();
			}
			result.rules = newRules;
		}
		
		return result;
	}
}
