/*
 * Supplies the Bugzilla client and settings objects to the issue tracking base class. Settings are
 * checked by trying to initialize a client built from them.
 */
package zalmerio.eye.issuetracking.bugzilla;

import zalmerio.eye.issuetracking.IssueTracking;
import zalmerio.eye.issuetracking.IssueTrackingClient;
import zalmerio.eye.issuetracking.IssueTrackingConfiguration;
import zalmerio.eye.issuetracking.util.IssueTrackingClientActionResult;

/**
 * Issue tracking in a Bugzilla server, through its XML-RPC interface (BugzillaIssueTrackingClient)
 */
public class BugzillaIssueTracking extends IssueTracking {

	@Override
	protected IssueTrackingClient createClient() {
		// The cast assumes config holds the type createSettings produces; any other type throws
		// ClassCastException.
		return new BugzillaIssueTrackingClient((BugzillaIssueTrackingConfiguration) config);
	}

	@Override
	protected IssueTrackingConfiguration createSettings() {
		return new BugzillaIssueTrackingConfiguration();
	}

	/**
	 * The settings are valid when a client made of them can be initialized
	 */
	@Override
	public boolean validateSettings() {
		// A fresh client is built from the current config on each call, and the result of its init
		// alone decides whether the settings are valid.
		IssueTrackingClient client = createClient();
		IssueTrackingClientActionResult result = client.init();
		return result.isSuccessful();
	}

	@Override
	public boolean isLoginNeeded() {
		return true;
	}
}
