package zalmerio.logic.rules;

import java.util.ArrayList;

import org.apache.log4j.Logger;

import zalmerio.logic.transaction.data.Transaction;

public class TransactionRuleCollection extends RuleCollections {

	TransactionRule[] rules = null;
	Logger log = Logger.getLogger(TransactionRuleCollection.class);
	
	public void execute(Transaction transaction) {
		executeByGroup(transaction, null);
	}	
	
	/**
	 * A null group runs every rule in array order. Otherwise only rules whose group equals it run.
	 * A null transaction or unset rules does nothing.
	 */
	public void executeByGroup(Transaction transaction, String group) {
		if(transaction == null || rules == null)
			return;
		
		for(int i=0;i<rules.length;i++) {
			if(rules[i] == null)
				continue;
			if(group == null)
				rules[i].execute(transaction);
			else {
				if(rules[i].getRuleGroup().equals(group))
					rules[i].execute(transaction);
			}
		}
	}
	
	/**
	 * Requires rules to be set and every rule to have a group. Returns an empty array when no rule
	 * matches.
	 */
	public TransactionRule[] getRulesByGroup(String group) {
		ArrayList list = new ArrayList();
		
		for(int i=0;i<rules.length;i++) {
			if(rules[i] != null && rules[i].getRuleGroup().equals(group))
				list.add(rules[i]);
		}
		
		return (TransactionRule[]) list.toArray(new TransactionRule[list.size()]);
	}
	
	/**
	 * @return Returns the rules.
	 */
	public TransactionRule[] getRules() {
		return rules;
	}

	/**
	 * @param rules The rules to set.
	 */
	public void setRules(TransactionRule[] rules) {
		this.rules = rules;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	public Object clone() throws CloneNotSupportedException {
		TransactionRuleCollection result = (TransactionRuleCollection) super.clone();
		if(rules != null) {
			TransactionRule[] newRules = new TransactionRule[rules.length];
			for(int i=0;i<newRules.length;i++) {
				// The copy always has the original's length. A null rule, or one whose clone
				// fails, leaves a null slot in it, and a failure is only logged.
				try {
					if(rules[i] != null) //we clone only if rule is not null
						// but then the new array will contain null so we might have
						//to skip them on execution.
						newRules[i] = (TransactionRule)rules[i].clone();
				} catch(Exception e) {
					log.error("Faild to clone transactionRule index "+i,e);
				}
			}
			result.rules = newRules;
		}
		
		return result;
	}
}
