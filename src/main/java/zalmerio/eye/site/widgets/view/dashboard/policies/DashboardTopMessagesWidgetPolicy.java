/*
 * A view policy for a dashboard widget that adds no rule of its own; its view check returns the
 * inherited WidgetViewPolicy decision unchanged.
 */
package zalmerio.eye.site.widgets.view.dashboard.policies;

import javax.servlet.http.HttpServletRequest;

import zalmerio.eye.site.widgets.view.WidgetViewPolicy;

public class DashboardTopMessagesWidgetPolicy extends WidgetViewPolicy {

	public DashboardTopMessagesWidgetPolicy() {
	}
	
	@Override
	public boolean isAllowToView(HttpServletRequest request) {
		return super.isAllowToView(request);
	}
	

}
