/*
 * Base for rules: holds a rule type, a rule group that starts as DEFAULT_RULE_GROUP, an integer
 * system state and a list of RuleListener objects. Subclasses report an outcome by calling
 * fireExecutionStatus with a RuleResult, which notifies the listeners in the order they were
 * added.
 */
package zalmerio.logic.rules;

import java.util.ArrayList;

import zalmerio.logic.common.LogicEntity;

public abstract class AbstractRule extends LogicEntity implements Rule,
		Cloneable {

	public static final String DEFAULT_RULE_GROUP = "defaultGroup";

	/**
	 * Listeners are kept in insertion order and may hold duplicates; remove drops only the first
	 * equal entry.
	 */
	protected ArrayList listenerList = new ArrayList();

	protected String ruleType = null;

	protected String ruleGroup = DEFAULT_RULE_GROUP;

	protected int systemState;

	public void addExecutionStatusListener(RuleListener l) {
		listenerList.add(l);
	}

	public void removeExecutionStatusListener(RuleListener l) {
		listenerList.remove(l);
	}

	protected void fireExecutionStatus(RuleResult result) {
		for (int i = 0; i < listenerList.size(); i++) {
			RuleListener l = (RuleListener) listenerList.get(i);
			// A fresh RuleEvent is built for each listener, so no listener sees an event object
			// another listener could have changed.
			l.ruleExecutionStatus(createRuleEvent(result));
		}
	}

	protected RuleEvent createRuleEvent(RuleResult result) {
		RuleEvent event = new RuleEvent(this);
		event.setResult(result);
		return event;
	}

	/**
	 * @return Returns the ruleType.
	 */
	public String getRuleType() {
		return ruleType;
	}

	/**
	 * @param ruleType
	 *            The ruleType to set.
	 */
	public void setRuleType(String ruleType) {
		this.ruleType = ruleType;
	}

	/**
	 * @return Returns the ruleGroup.
	 */
	public String getRuleGroup() {
		return ruleGroup;
	}

	/**
	 * @param ruleGroup
	 *            The ruleGroup to set.
	 */
	public void setRuleGroup(String ruleGroup) {
		this.ruleGroup = ruleGroup;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#clone()
	 */
	public Object clone() {
		try {
			AbstractRule obj = (AbstractRule) super.clone();
			// The clone gets its own list holding the same listener objects, so adding or removing
			// listeners on one copy leaves the other untouched.
			obj.listenerList = (ArrayList) listenerList.clone();
			return obj;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * @return Returns the systemState.
	 */
	public int getSystemState() {
		return systemState;
	}

	/**
	 * @param systemState
	 *            The systemState to set.
	 */
	public void setSystemState(int systemState) {
		this.systemState = systemState;
	}

}
