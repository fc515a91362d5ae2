/*
 * Maps a Function to its XML element and back. createFunction makes an instance of the class named
 * by functionKey through ClassResourceManager, then fills id and name through setFunctionInfo,
 * which subclasses can reuse. getElementForFunction writes both this builder's class and the
 * function's class. Reading the element back therefore makes the same kinds of objects.
 */
package zalmerio.logic.brain.admin.xml.functions;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.functions.Function;

/**
 * Reads and writes a Function element: the builder (functionBuilderKey), the function class
 * (functionKey) and id. Subclasses add what their kind of function holds.
 */
public class XMLFunctionBuilder {

	public static final String FUNCTION_ELE = "Function";
	public static final String FUNCTION_BUILDER_KEY_ATT = "functionBuilderKey";
	public static final String FUNCTION_KEY_ATT = "functionKey";
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";

	protected Logger log = Logger.getLogger(getClass());

	/**
	 * @return the function of the class named by functionKey, or null when it cannot be made
	 */
	public Function createFunction(Element elem) {
		Object obj = ClassResourceManager.createObject(elem.getAttribute(FUNCTION_KEY_ATT));
		// A class that cannot be made, or that is not a Function, is logged and gives null.
		if (!(obj instanceof Function)) {
			log.error("Failed to create function " + elem.getAttribute(FUNCTION_KEY_ATT));
			return null;
		}
		Function func = (Function) obj;
		setFunctionInfo(elem, func);
		return func;
	}

	protected void setFunctionInfo(Element elem, Function func) {
		String id = elem.getAttribute(ID_ATT);
		// An empty id keeps whatever id the new function already has.
		if (id.length() > 0) {
			func.setId(id);
		}
		func.setName(XMLUtil.getAttribute(elem, NAME_ATT, ""));
	}

	/**
	 * @param doc the owner document; null makes a new one
	 */
	public Element getElementForFunction(Document doc, Function func) {
		try {
			if (doc == null) {
				doc = XMLUtil.buildXml();
			}
			Element elem = doc.createElement(FUNCTION_ELE);
			elem.setAttribute(FUNCTION_BUILDER_KEY_ATT, getClass().getName());
			// The function's runtime class is stored, so reading the element back creates that
			// same class.
			elem.setAttribute(FUNCTION_KEY_ATT, func.getClass().getName());
			if (func.getId() != null) {
				elem.setAttribute(ID_ATT, func.getId());
			}
			if (func.getName() != null) {
				elem.setAttribute(NAME_ATT, func.getName());
			}
			return elem;
		} catch (Exception e) {
			log.error("Failed to write function " + func, e);
			return null;
		}
	}
}
