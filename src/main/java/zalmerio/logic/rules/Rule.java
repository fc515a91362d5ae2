/*
 * Common contract of all rules: identity and descriptive fields, a type and group, listener
 * registration for execution results, and a public clone.
 */
package zalmerio.logic.rules;

/**
 * A rule checked against a runtime entity. Its result goes to the registered listeners.
 */
public interface Rule {

	public String getId();

	public String getName();

	public String getDescription();

	public String getRuleType();

	public String getRuleGroup();

	public void addExecutionStatusListener(RuleListener l);

	public void removeExecutionStatusListener(RuleListener l);

	public Object clone();
}
