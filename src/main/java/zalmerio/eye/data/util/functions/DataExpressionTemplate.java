/*
 * Reads one expression template from its XML element. group is not read from the element, so it
 * stays "" unless the caller sets it, such as from the folder the template came from.
 * setConfiguration overwrites every other field.
 */
package zalmerio.eye.data.util.functions;

import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * A ready made expression, kept as a file under conf/functions/{system,user}/templates/group:
 * its id, name, description, the order it is offered in (priorityIndex, -1 for none), its kind
 * (classKey "simple" or "agg") and its text (an Expression child element).
 */
public class DataExpressionTemplate {
	public static final String TEMPLATE_TAG = "ExpressionTemplate";

	protected String id;
	protected String name = "";
	protected String description = "";
	protected String group = "";
	protected String classKey;
	protected String expression;
	protected int priorityIndex = -1;

	public void setConfiguration(Element elem) {
		id = XMLUtil.getAttribute(elem, "id", null);
		// The name falls back to the id, and to "" when there is no id, so it is never null.
		name = XMLUtil.getAttribute(elem, "name", id == null ? "" : id);
		description = XMLUtil.getAttribute(elem, "description", "");
		classKey = XMLUtil.getAttribute(elem, "classKey", null);
		priorityIndex = XMLUtil.getAttribute(elem, "priorityIndex", -1);
		Element e = XMLUtil.getFirstElementByTagName(elem, "Expression");
		// An Expression child element takes precedence. The expression attribute is read only when
		// that child is absent, and with neither of them the value is whatever XMLUtil gives for
		// the null default.
		expression = e == null ? XMLUtil.getAttribute(elem, "expression", null) : XMLUtil.getElementData(e);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getClassKey() {
		return classKey;
	}

	public String getExpression() {
		return expression;
	}

	public int getPriorityIndex() {
		return priorityIndex;
	}
}
