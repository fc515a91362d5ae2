/*
 * Plugs JIRA-specific client and configuration objects into the IssueTracking base. It checks
 * settings by building a new client and reporting whether its init call succeeds.
 */
package zalmerio.eye.issuetracking.jira;

import zalmerio.eye.issuetracking.IssueTracking;
import zalmerio.eye.issuetracking.IssueTrackingClient;
import zalmerio.eye.issuetracking.IssueTrackingConfiguration;
import zalmerio.eye.issuetracking.util.IssueTrackingClientActionResult;

public class JIRAIssueTracking extends IssueTracking {

	@Override
	protected IssueTrackingClient createClient() {
		// The cast requires config to hold a JIRAIssueTrackingConfiguration, such as the one
		// createSettings returns; any other type throws ClassCastException.
		return new JIRAIssueTrackingClient((JIRAIssueTrackingConfiguration) config);
	}
	
	@Override
	protected IssueTrackingConfiguration createSettings() {
		return new JIRAIssueTrackingConfiguration();
	}
	
	@Override
	public boolean validateSettings() {

		IssueTrackingClient client = createClient();
			
		IssueTrackingClientActionResult result = client.init();
		
		return result.isSuccessful();
	}

	@Override
	public boolean isLoginNeeded() {
		return true;
	}
	
	@Override
	public boolean isSupportsAttachments() {
		return true;
	}
}
