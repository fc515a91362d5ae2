/*
 * Base for objects that make atomic builder handlers from a BuilderHandler element.
 * setConfiguration reads the handler class key, and createBuilderHandler instantiates that class
 * through ClassResourceManager and remembers the result. updateBuilderHandler reapplies the
 * configuration to the remembered handler.
 */
package zalmerio.logic.atomic.admin.handlers;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.logic.atomic.data.AtomicBuilderHandler;

/**
 * Creates the atomic builder handler of one BuilderHandler element: the handler class is named by
 * the "handlerKey" attribute, the creator class by "builderKey".
 */
public abstract class BuilderHandlerCreator {

	public static final String BUILDER_HANDLER_ELE = "BuilderHandler";
	public static final String BUILDER_KEY_ATT = "builderKey";
	public static final String HANDLER_KEY_ATT = "handlerKey";

	protected Logger log = Logger.getLogger(getClass());

	protected String handlerKey;

	/**
	 * The last handler created, which updateBuilderHandler updates
	 */
	protected AtomicBuilderHandler handler;

	public void setConfiguration(Element elem) {
		handlerKey = elem.getAttribute(HANDLER_KEY_ATT);
		// DOM getAttribute returns "" for a missing attribute, so a missing key and a blank key
		// both become null, and no handler is created.
		if (handlerKey != null && handlerKey.trim().length() == 0) {
			handlerKey = null;
		}
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(BUILDER_HANDLER_ELE);
		// The creator writes its own runtime class name as builderKey, so a subclass records the
		// subclass's name.
		elem.setAttribute(BUILDER_KEY_ATT, getClass().getName());
		if (handlerKey != null) {
			elem.setAttribute(HANDLER_KEY_ATT, handlerKey);
		}
		return elem;
	}

	/**
	 * @return a new handler of the configured class, or null when none is configured or it cannot
	 *         be made
	 */
	public AtomicBuilderHandler createBuilderHandler() {
		if (handlerKey == null) {
			return null;
		}
		Object obj = ClassResourceManager.createObject(handlerKey);
		// A failed or null creation is logged and returns null; the handler made earlier is kept.
		if (!(obj instanceof AtomicBuilderHandler)) {
			log.error("Failed to create builder handler " + handlerKey);
			return null;
		}
		handler = (AtomicBuilderHandler) obj;
		return handler;
	}

	/**
	 * The base class never reports a change.
	 */
	public boolean isConfigurationChanged() {
		return false;
	}

	/**
	 * Applies the changed configuration to the handler last created.
	 */
	public void updateBuilderHandler() {
		if (handler != null) {
			updateBuilderHandler(handler);
		}
	}

	/**
	 * The base class only records the handler it is given.
	 */
	protected void updateBuilderHandler(AtomicBuilderHandler handler) {
		this.handler = handler;
	}

	public String getHandlerKey() {
		return handlerKey;
	}

	public void setHandlerKey(String handlerKey) {
		this.handlerKey = handlerKey;
	}
}
