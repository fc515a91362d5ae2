/*
 * A VerifierResult subtype with no state of its own; its constructors only pass their arguments
 * through, so its type alone marks results made by ReportVerifier.
 */
package zalmerio.eye.reports;

import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierResult;

/**
 * The result of a ReportVerifier.
 */
public class ReportVerifierResult extends VerifierResult
{
	public ReportVerifierResult()
	{
		super();
	}

	public ReportVerifierResult(int status, Verifier source)
	{
		super(status, source);
	}
}
