/*
 * Narrows the inherited view check for a dashboard widget. A request that passes the base check is
 * allowed only when the computation configuration enables metrics and the current health model
 * holds a result with a root host element.
 */
package zalmerio.eye.site.widgets.view.dashboard.policies;

import javax.servlet.http.HttpServletRequest;

import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.reports.health.ui.HealthViewModel;
import zalmerio.eye.reports.health.ui.HealthViewResult;
import zalmerio.eye.site.widgets.view.WidgetViewPolicy;

public class DashboardTopServersWidgetPolicy extends WidgetViewPolicy {

	public DashboardTopServersWidgetPolicy() {
	}
	
	@Override
	public boolean isAllowToView(HttpServletRequest request) {
		boolean result = super.isAllowToView(request);
		
		if(result){
			boolean showMetrics = ComputationConfiguration.getInstance().isShowMetrics();
			// Precondition: the request must carry a HealthViewModel under "homeCurrModel" before
			// this check runs.
			HealthViewModel model = (HealthViewModel)request.getAttribute("homeCurrModel");
			HealthViewResult currentResult = model.getCurrentResult(); 				
			// The && chain short-circuits, so getRootHostResultElement is called only on a
			// non-null result.
			showMetrics = showMetrics && currentResult != null && currentResult.getRootHostResultElement() != null;
			
			result = showMetrics;			
		}		
		return result;
	}
	

}
