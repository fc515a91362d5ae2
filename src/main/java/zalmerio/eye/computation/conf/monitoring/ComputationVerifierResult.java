/*
 * Extends a verifier result with the rule results of one run, keyed by rule type. addRuleResult
 * ignores a null result, and a second result for the same type replaces the first.
 */
package zalmerio.eye.computation.conf.monitoring;

import java.util.HashMap;

import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierResult;

/**
 * A computation verifier's result with the result of each of its rules, by rule type.
 */
public class ComputationVerifierResult extends VerifierResult {

	protected HashMap rulesResults = new HashMap();

	public ComputationVerifierResult() {
		super();
	}

	public ComputationVerifierResult(int status, Verifier source) {
		super(status, source);
	}

	public HashMap getRulesResults() {
		return rulesResults;
	}

	public void addRuleResult(String type, ComputationMonitorRuleResult result) {
		if (result != null)
			rulesResults.put(type, result);
	}
}
