/*
 * Runs a fixed array of EdgeRule objects against one RoutineLogicEdge, either all of them or only
 * those whose rule group equals a given name, in array order. clone copies every rule, so a cloned
 * collection can be changed or run without touching the rules of the original.
 */
package zalmerio.logic.rules;

import java.util.ArrayList;

import zalmerio.logic.edge.RoutineLogicEdge;

public class EdgeRuleCollections extends RuleCollections {

	EdgeRule[] rules = null;
	
	public void execute(RoutineLogicEdge edge) {
		executeByGroup(edge, null);
	}	
	
	public void executeByGroup(RoutineLogicEdge edge, String group) {
		// A null edge or an unset rules array makes execution a no-op.
		if(edge == null || rules == null)
			return;
		
		for(int i=0;i<rules.length;i++) {
			// A null group means no filtering, so execute runs every rule.
			if(group == null)
				rules[i].execute(edge);
			else {
				if(rules[i].getRuleGroup().equals(group))
					rules[i].execute(edge);
			}
		}
	}
	
	public EdgeRule[] getRulesByGroup(String group) {
		// Matching keeps array order; a group no rule belongs to gives an empty array, not null.
		ArrayList list = new ArrayList();
		
		for(int i=0;i<rules.length;i++) {
			if(rules[i].getRuleGroup().equals(group))
				list.add(rules[i]);
		}
		
		return (EdgeRule[]) list.toArray(new EdgeRule[list.size()]);
	}

	/**
	 * @return Returns the rules.
	 */
	public EdgeRule[] getRules() {
		return rules;
	}

	/**
	 * @param rules The rules to set.
	 */
	public void setRules(EdgeRule[] rules) {
		this.rules = rules;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#clone()
	 */
	public Object clone() throws CloneNotSupportedException {
		EdgeRuleCollections result = (EdgeRuleCollections) super.clone();
		if(rules != null) {
			EdgeRule[] newRules = new EdgeRule[rules.length];
			for(int i=0;i<newRules.length;i++) {
				// Each rule is cloned on its own, so the copy shares no rule objects with the
				// original.
				newRules[i] = (EdgeRule)rules[i].clone();
			}
			result.rules = newRules;
		}
		
		return result;
	}
}
