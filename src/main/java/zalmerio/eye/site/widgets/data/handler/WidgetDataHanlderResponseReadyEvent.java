/*
 * Carries one WidgetDataResponse, given to the constructor and read back through the only getter;
 * the response may be null.
 */
package zalmerio.eye.site.widgets.data.handler;

import zalmerio.eye.site.widgets.data.ui.WidgetDataResponse;

/**
 * The event of a widget data response being ready
 */
public class WidgetDataHanlderResponseReadyEvent {

	protected WidgetDataResponse response = null;

	public WidgetDataHanlderResponseReadyEvent(WidgetDataResponse response) {
		this.response = response;
	}

	public WidgetDataResponse getResponse() {
		return response;
	}
}
