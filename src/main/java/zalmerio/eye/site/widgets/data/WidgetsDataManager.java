/*
 * Serves widget data requests while keeping at most one executing handler registered per gadget id
 * in a shared map. getWidgetData finds the handler for the gadget type, builds a handler request,
 * wraps both and registers the wrapper. Registration decides whether to run now, cancelling any
 * displaced run, or to wait for a running request with the same key. When a run finishes, its
 * wrapper is unregistered and the waiting handlers, held as listeners, receive the response. The
 * data cache is built from the dashboards at construction.
 */
package zalmerio.eye.site.widgets.data;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandler;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerListener;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHanlderResponseReadyEvent;
import zalmerio.eye.site.widgets.data.ui.WidgetDataResponse;
import zalmerio.eye.site.widgets.view.WidgetsView;

public class WidgetsDataManager {

	public static final String GADGETS_PATH = Configuration.ZALMERIO_ROOT_PATH + "platform/gadgets";

	public static final String GADGETS_DATA_PATH = GADGETS_PATH + "/data";
	
	private WidgetsDataCache widgetsDataCache = null;
	
	protected static Logger log = Logger.getLogger(WidgetsDataManager.class);

	/**
	 * Gadget id to the wrapper currently executing for it; every read and write is synchronized on
	 * this map.
	 */
	protected HashMap widgetDataHandlers = new HashMap();

	public WidgetsDataManager(WidgetsView[] dashboards) {
		init(dashboards);
	}

	protected void init(WidgetsView[] dashboards) {
		widgetsDataCache = new WidgetsDataCache(dashboards);
	}
	
	public WidgetDataResponse getWidgetData(WidgetDataRequest request) {
		// A null request gives null. A missing handler is only logged, and any action other than
		// FORCE_RUN or WAIT also leaves the response null.
		if (request == null) return null;
		WidgetDataResponse widgetDataResponse = null;
		
		WidgetDataHandler widgetDataHandler = WidgetDataHandler.getWidgetDataHandler(request.getGadgetType());
		if (widgetDataHandler != null) {
			WidgetDataHandlerRequest widgetDataHandlerRequest = widgetDataHandler.createWidgetDataHandlerRequest(request);
			WidgetDataHandlerWrapper wrapper = new WidgetDataHandlerWrapper(widgetDataHandler, widgetDataHandlerRequest);
			String gadgetId = request.getGadgetId();
			try {
				int action = registerWidgetDataHandler(wrapper, request, widgetDataHandlerRequest);

				// The wrapper is removed before listeners are told, so a request arriving later
				// registers fresh instead of joining a wrapper that will not notify again.
				if (action == WidgetDataRequest.FORCE_RUN) {
					widgetDataResponse = widgetDataHandler.getWidgetData(request);
					if ((gadgetId != null) && (gadgetId.length() > 0)) {
						unregisterWidgetDataHandler(request.getGadgetId(), wrapper);
						wrapper.informListeners(widgetDataResponse);
					}
				} else if (action == WidgetDataRequest.WAIT) {
					// This handler was added as a listener of the running wrapper during
					// registration and takes its response from that run.
					widgetDataResponse = widgetDataHandler.waitForResponse();
				}
				
			} finally {
				// Runs on every path, including exceptions and WAIT. It removes the entry only if
				// this wrapper is still the registered one, and dispose then drops its listeners.
				unregisterWidgetDataHandler(request.getGadgetId(), wrapper);
				wrapper.dispose();
			}
		} else {
			log.error("Cannot find widget data handler for gadget type " + request.getGadgetType());
		}
		return widgetDataResponse;
	}

	/**
	 *   
	 * @param wrapper wrapper of the handler for the incoming request
	 * @param request the incoming request
	 * @param widgetDataHandlerRequest handler request created for the incoming request
	 * @return   the action to take: FORCE_RUN - execute the request, WAIT - wait for the running request with the same key
	 */
	protected int registerWidgetDataHandler(WidgetDataHandlerWrapper wrapper, WidgetDataRequest request, WidgetDataHandlerRequest widgetDataHandlerRequest) {
		// Without a gadget id the request always runs. With one, an empty slot stores this wrapper
		// and runs. Under AUTO, equal non-null keys give WAIT and add this handler to the running
		// wrapper's listeners; different or missing keys give FORCE_RUN. FORCE_RUN replaces the
		// registered wrapper, and the displaced handler is cancelled after the lock is released.
		int action = request.getActionByConcurrentExecutions();
		String gadgetId = request.getGadgetId();
		if ((gadgetId != null) && (gadgetId.length() > 0)) {
			WidgetDataHandlerWrapper currentHandlerWrapper = null;
			WidgetDataHandler currentHandler = null;
			synchronized (widgetDataHandlers) {
				currentHandlerWrapper = (WidgetDataHandlerWrapper)widgetDataHandlers.get(gadgetId);
				if (currentHandlerWrapper == null) {
					widgetDataHandlers.put(gadgetId, wrapper);
					action = WidgetDataRequest.FORCE_RUN;
					return action;
				}
				currentHandler = currentHandlerWrapper.handler;
				WidgetDataHandlerRequest currentRequest = currentHandlerWrapper.request;
				
				if (action == WidgetDataRequest.AUTO) {
					String requestKey = (widgetDataHandlerRequest != null) ? widgetDataHandlerRequest.getKey() : null;
					String currentExecutionRequestKey = (currentRequest != null) ? currentRequest.getKey() : null;

					if ((requestKey != null) && (currentExecutionRequestKey != null)) {
						if (requestKey.equals(currentExecutionRequestKey)) {
							action = WidgetDataRequest.WAIT;
							// The new handler itself becomes the listener; informListeners later
							// casts it to WidgetDataHandlerListener.
							currentHandlerWrapper.addListener(wrapper.handler);
						} else {
							action = WidgetDataRequest.FORCE_RUN;
						}
					} else {
						action = WidgetDataRequest.FORCE_RUN;
					}
				} 
				
				if ((action == WidgetDataRequest.FORCE_RUN) && (currentHandler != null))  {
					widgetDataHandlers.put(gadgetId, wrapper);
				}
			}
			
			if ((action == WidgetDataRequest.FORCE_RUN) && (currentHandler != null))  {
				currentHandler.cancel();
			}
		} else {
			action = WidgetDataRequest.FORCE_RUN;
		}
		return action;
	}

	
	/**
	*   
	* @param gadgetId id of the gadget
	* @param wrapper wrapper to remove if it is the registered one
	*/
	protected boolean unregisterWidgetDataHandler(String gadgetId, WidgetDataHandlerWrapper wrapper) {
		// Compares by identity, so cleanup by an older wrapper cannot remove a newer one
		// registered for the same gadget. Always returns true.
		synchronized (widgetDataHandlers) {
			WidgetDataHandlerWrapper currentWrapper = (WidgetDataHandlerWrapper)widgetDataHandlers.get(gadgetId);
			
			if (currentWrapper == wrapper) {
				widgetDataHandlers.remove(gadgetId);
			}
		}
		return true;
	}


	public WidgetsDataCache getWidgetsDataCache() {
		return widgetsDataCache;
	}


	/**
	 * Pairs a handler with its handler request and collects the handlers waiting on that run's
	 * result.
	 */
	static class WidgetDataHandlerWrapper {
		
		WidgetDataHandler handler;
		WidgetDataHandlerRequest request;
		
		protected List listeners = new LinkedList();

		public WidgetDataHandlerWrapper(WidgetDataHandler handler, WidgetDataHandlerRequest request) {
			super();
			this.handler = handler;
			this.request = request;
		}
		
		protected void addListener(WidgetDataHandler handler) {
			// Guarded because waiting requests add themselves from other request threads while the
			// owner runs.
			synchronized (listeners) {
				listeners.add(handler);
			}
		}

		public void informListeners(WidgetDataResponse response) {
			// No event is sent for a null response or when no one is waiting.
			if ((response != null) && 
				(listeners != null) && 
				(listeners.size() > 0))
			{
				WidgetDataHanlderResponseReadyEvent event = new WidgetDataHanlderResponseReadyEvent(response);
				WidgetDataHandlerListener listener = null;
				for (int i = 0; i < listeners.size(); i++) {
					listener = (WidgetDataHandlerListener)listeners.get(i);
					listener.responseReady(event);
				}
			}
		}
		
		public void dispose() {
			if (listeners != null) listeners.clear();
		}
		
	}

}
