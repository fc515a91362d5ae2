/*
 * A view policy for a widget that adds no rule of its own; its view check just returns the
 * inherited WidgetViewPolicy decision.
 */
package zalmerio.eye.site.widgets.view.api.policies;

import javax.servlet.http.HttpServletRequest;

import zalmerio.eye.site.widgets.view.WidgetViewPolicy;

public class LogAPIWidgetPolicy extends WidgetViewPolicy {

	public LogAPIWidgetPolicy() {
	}
	
	@Override
	public boolean isAllowToView(HttpServletRequest request) {
		return super.isAllowToView(request);
	}
}
