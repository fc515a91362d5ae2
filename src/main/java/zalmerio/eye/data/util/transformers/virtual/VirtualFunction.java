/*
 * Turns a configuration element into a function that computes a virtual column's value from the
 * data column values. createFunction picks the kind. A non-empty classKey naming any class other
 * than Expression is instantiated reflectively. An empty classKey, or one naming Expression
 * itself, gives an Expression only when the expression attribute is non-empty. Either way the same
 * element then configures the function. Expression builds its evaluator on first use and drops it
 * whenever the expression changes.
 */
package zalmerio.eye.data.util.transformers.virtual;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.util.functions.DataExpressionEveluator;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * Computes the value of a virtual column from the values of its data columns. It is stored as a
 * <code>VirtualFunction</code> element: either a class (classKey) or an expression (expression
 * attribute) over the data columns, named s1, n1, d1 (text, number, date) for the first data
 * column and so on.
 */
public abstract class VirtualFunction extends Configurator {
	public static final String VIRTUAL_FUNCTION_TAG = "VirtualFunction";
	public static final String NAME_ATT = "name";
	public static final String EXPRESSION_ATT = "expression";

	protected String name = "";

	public String getTagName() {
		return VIRTUAL_FUNCTION_TAG;
	}

	/**
	 * @param data the values of the data columns, in order (null for a missing column)
	 * @return the value of the virtual column
	 */
	public abstract Object doOperation(Object[] data);

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		setName(XMLUtil.getAttribute(elem, NAME_ATT, ""));
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute(NAME_ATT, name == null ? "" : name);
		return elem;
	}

	/**
	 * @return the function an element describes, or null
	 */
	public static VirtualFunction createFunction(Element elem) {
		VirtualFunction function = null;
		String classKey = elem.getAttribute(CLASS_KEY_ATT);
		// A classKey naming Expression falls through to the else branch, so that class is built
		// only when the expression attribute is non-empty; otherwise the result is null.
		if (classKey != null && classKey.length() > 0 && !classKey.equals(Expression.class.getName())) {
			Object obj = createInstance(elem);
			// An object of any other type is discarded, and null is returned.
			if (obj instanceof VirtualFunction)
				function = (VirtualFunction) obj;
		} else if (elem.getAttribute(EXPRESSION_ATT).length() > 0) {
			function = new Expression();
		}
		// Configuration runs only once an instance exists, so the name and, for an Expression, the
		// expression are read from the same element that chose the class.
		if (function != null)
			function.setConfiguration(elem);
		return function;
	}

	/**
	 * A virtual function given by an expression over the data columns.
	 */
	public static class Expression extends VirtualFunction {
		protected String expression;
		/**
		 * Transient cache, rebuilt from expression whenever it is missing.
		 */
		protected transient DataExpressionEveluator eveluator;

		public Expression() {
		}

		public Expression(String name, String expression) {
			setName(name);
			setExpression(expression);
		}

		public String getExpression() {
			return expression;
		}

		public void setExpression(String expression) {
			this.expression = expression;
			// Clearing the cached evaluator makes doOperation build one for the new expression on
			// its next call.
			this.eveluator = null;
		}

		public void setConfiguration(Element elem) {
			super.setConfiguration(elem);
			setExpression(XMLUtil.getAttribute(elem, EXPRESSION_ATT, null));
		}

		public Element getConfiguration(Document doc) {
			Element elem = super.getConfiguration(doc);
			if (expression != null)
				elem.setAttribute(EXPRESSION_ATT, expression);
			return elem;
		}

		/**
		 * Synchronized because the evaluator is created lazily and then shared between calls. A
		 * null expression yields null rather than an error.
		 */
		public synchronized Object doOperation(Object[] data) {
			if (expression == null)
				return null;
			if (eveluator == null)
				eveluator = new DataExpressionEveluator(expression);
			return eveluator.eveluate(data);
		}
	}
}
