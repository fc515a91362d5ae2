/*
 * Supplies analytics widget handlers with a HealthViewModel. createHealthViewModel configures the
 * model from the ComputationConfiguration singleton and loads it for the request's user context.
 * The caller receives a loaded model and is responsible for disposing it, as the server-problems
 * handler does.
 */
package zalmerio.eye.site.widgets.data.handler.analytics;

import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.computation.conf.ComputationConfigurationHelper;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.reports.health.ui.HealthViewModel;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandler;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;

/**
 * Base for Analytics Widget Data Handler
 *
 */
public abstract class AnalyticsWidgetDataHandler extends WidgetDataHandler{
	
	protected HealthViewModel createHealthViewModel(WidgetDataHandlerRequest widgetDataHandlerRequest){
	    HealthViewModel model = new HealthViewModel();
	    ComputationConfiguration computationConfiguration = ComputationConfiguration.getInstance();
	    // Set time filter
	    DateFilter defaultDisplayDateFilter = ComputationConfigurationHelper.getDefaultDisplayDateFilter(model,computationConfiguration);
	    model.setTimeFilter(defaultDisplayDateFilter);
	    // Set view by
	    model.setViewBy(computationConfiguration.getViewBy());
	    // Set view type
	    model.setViewType(computationConfiguration.getViewType());
	    // Set view by group type
	    model.setViewGroupType(computationConfiguration.getViewGroupType());
	    // Check metrics
	    model.setShowMetrics(computationConfiguration.isShowMetrics());
	    // Set view hierarchy type
	    model.setViewHierarchyType(computationConfiguration.getViewHierarchyType());
	    // Set options
	    model.setCheckMissingExecutions(false);
	    // updateModel runs last, so the load sees the time filter, view settings and the disabled
	    // missing-execution check set above.
	    model.updateModel("loadData", widgetDataHandlerRequest.getUserContext(), null, true, false);
	    return model;
	}

}
