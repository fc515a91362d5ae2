/*
 * A log-producing flow task that creates its log through SiteLogHelper, built from the flow
 * request's attributes and user context.
 */
package zalmerio.eye.site.widgets.actions.tasks;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.site.helpers.LogCreationRequest;
import zalmerio.eye.site.helpers.SiteLogHelper;

public class WidgetFlowLogAPITask extends WidgetFlowLogTask {

	@Override
	protected LogBrowsingManager createLog(WidgetFlowRequest request)
	{
		// All flow attributes are passed, so values copied in by inputParams drive log creation.
		LogCreationRequest lcRequest = new LogCreationRequest(request.getAttributes(),request.getContext());
		LogBrowsingManager result = null;
		try
		{
			result = SiteLogHelper.crateLog(lcRequest);
		}
		catch(Exception e)
		{
			// Any failure is logged with the attributes, and null is returned instead of
			// rethrowing.
			log.error("Log API failed to create log with attributes " + request.getAttributes(),e);
			
		}
		return result;
	}
	
}
