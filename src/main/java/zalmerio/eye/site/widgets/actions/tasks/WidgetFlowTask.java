/*
 * Base class for one step of a widget flow. Subclasses implement executeAction. setConfiguration
 * reads an optional base directory from the task element, and getConfiguration writes an element
 * that names the concrete class. Stopping only sets a flag that the running code has to poll.
 */
package zalmerio.eye.site.widgets.actions.tasks;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base for the tasks of a widget flow, instantiated from the classKey of a "FlowTask" element of
 * the flow action and run in order by WidgetFlowAction.
 */
public abstract class WidgetFlowTask {

	public static final String FLOW_TASK_ELE = "FlowTask";

	/**
	 * The logger is named after the concrete subclass, because getClass is resolved at runtime.
	 */
	protected Logger log = Logger.getLogger(getClass());

	protected boolean isCancel = false;

	/**
	 * The folder of the log configuration files a task may load (its "baseDirectory" attribute),
	 * the widgets folder by default
	 */
	protected String baseDirectory = Configuration.ZALMERIO_ROOT_PATH + "conf/ui/widgets";

	/**
	 * Reads the base directory of the task.
	 */
	public void setConfiguration(Element elem) {
		String dir = elem.getAttribute("baseDirectory");
		// A missing or empty attribute keeps the default, because DOM getAttribute returns an
		// empty string when the attribute is absent.
		if (dir != null && dir.length() > 0) {
			baseDirectory = dir;
		}
	}

	public String getBaseDirectory() {
		return baseDirectory;
	}

	public Element getConfiguration(Document doc) {
		// Only the class name is written; the base directory is not written back.
		Element elem = doc.createElement(FLOW_TASK_ELE);
		// The attribute WidgetFlowAction reads when loading its tasks.
		elem.setAttribute("classKey", getClass().getName());
		return elem;
	}

	/**
	 * Runs the task of the flow; a failure is set on the result or thrown
	 */
	public abstract void executeAction(WidgetFlowRequest request, WidgetFlowResult result) throws WidgetFlowException;

	public boolean isCancel() {
		return isCancel;
	}

	/**
	 * Cancellation is cooperative: executeAction has to check isCancel to end early.
	 */
	public void stop() {
		this.isCancel = true;
	}
}
