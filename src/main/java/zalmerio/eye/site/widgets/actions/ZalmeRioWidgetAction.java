/*
 * Base class for widget actions. Subclasses implement executeAction and may override
 * setConfiguration to read the XML element they were created from; the executer calls setWidget
 * and setConfiguration before running the action. Cancelling works by a flag: stop() sets
 * isCancel, and a long-running action has to check it.
 */
package zalmerio.eye.site.widgets.actions;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.site.widgets.ZalmeRioWidget;

public abstract class ZalmeRioWidgetAction {

	public static final String WIDGET_ACTION_ELE = 			"WidgetAction";
	
 	protected Logger log = Logger.getLogger(getClass());

	protected ZalmeRioWidget widget = null;
	protected boolean isCancel = false;
	
	/**
	 * Empty by default, so an action without settings needs no override.
	 */
	public void setConfiguration(Element elem){
		
	}
	
	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(WIDGET_ACTION_ELE);		
		// The classKey written here is the full Java class name.
		elem.setAttribute("classKey", getClass().getName());
		return elem;
	}
	
	public abstract WidgetActionResponse executeAction(WidgetActionRequest request);

	public ZalmeRioWidget getWidget() {
		return widget;
	}

	public void setWidget(ZalmeRioWidget widget) {
		this.widget = widget;
	}

	public boolean isCancel() {
		return isCancel;
	}

	public void setCancel(boolean isCancel) {
		this.isCancel = isCancel;
	}
	
	public void stop(){
		this.isCancel = true;
	}
}
