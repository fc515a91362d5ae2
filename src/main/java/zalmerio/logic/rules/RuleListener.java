/*
 * Callback through which a rule reports each execution result.
 */
package zalmerio.logic.rules;

import java.util.EventListener;

public interface RuleListener extends EventListener {

	public void ruleExecutionStatus(RuleEvent event);
}
