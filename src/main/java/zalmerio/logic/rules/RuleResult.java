/*
 * Plain mutable holder of one rule execution outcome, filled through setters; nothing is checked,
 * so the source and context source may stay null.
 */
package zalmerio.logic.rules;

/**
 * The outcome of one rule execution: the rule (source), the entity it ran on (context source) and
 * the status it reached (0 when not set).
 */
public class RuleResult {

	protected Object source;
	protected Object contextSource;
	protected int status = 0;

	public Object getSource() {
		return source;
	}

	public void setSource(Object source) {
		this.source = source;
	}

	public Object getContextSource() {
		return contextSource;
	}

	public void setContextSource(Object contextSource) {
		this.contextSource = contextSource;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
