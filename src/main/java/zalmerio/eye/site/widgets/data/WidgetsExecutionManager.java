/*
 * Holds a logger and an init step that visits each gadget of every dashboard with a portal
 * container. The constructor accepts the same dashboards but stores none of them.
 */
package zalmerio.eye.site.widgets.data;

import org.apache.log4j.Logger;

import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.site.widgets.view.WidgetsViewContainer;
import zalmerio.eye.site.widgets.view.portal.PortalGadget;
import zalmerio.eye.site.widgets.view.portal.PortalWidgetsViewContainer;

public class WidgetsExecutionManager {

	private static Logger log = Logger.getLogger(WidgetsExecutionManager.class);
	
	protected WidgetsExecutionManager(WidgetsView[] dashboards) {
	}

	/**
	 * Dashboards with other container types are skipped, as are a null dashboard array and a null
	 * gadget array.
	 */
	protected void init(WidgetsView[] dashboards) {
		if (dashboards != null) {
			WidgetsViewContainer container = null;
			PortalWidgetsViewContainer portalContainer = null;
			for (int i = 0; i < dashboards.length; i++) {
				container = dashboards[i].getContainer();
				if (container instanceof PortalWidgetsViewContainer) {
					portalContainer = (PortalWidgetsViewContainer)container;
					PortalGadget[] gadgets = portalContainer.getAllGadgets();
					if (gadgets != null) {
						for (int j = 0; j < gadgets.length; j++) {
							
						}
					}
				}
			}
		}
	}


	
}
