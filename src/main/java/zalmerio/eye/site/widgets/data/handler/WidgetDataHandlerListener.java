/*
 * Declares the single callback that hands a waiting party the ready response, wrapped in an event.
 */
package zalmerio.eye.site.widgets.data.handler;

/**
 * Told when the response of a widget data request it waits for is ready (see WidgetsDataManager:
 * a request with the same key as a running one waits for that one's response)
 */
public interface WidgetDataHandlerListener {

	public void responseReady(WidgetDataHanlderResponseReadyEvent event);
}
