/*
 * Configures one data expression of an expression aggregation and round-trips it through a
 * DataExpression XML element, with the text kept in a CDATA Expression child. getExp builds the
 * runtime DataExpression lazily and caches it in a transient field, so after deserialization it is
 * rebuilt on first use. setConfiguration clears that cache so that new settings take effect.
 */
package zalmerio.eye.data.aggregate.admin;

import java.io.Serializable;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.util.functions.DataExpression;
import zalmerio.eye.data.util.functions.DataExpressionManager;
import zalmerio.eye.data.util.functions.DataExpressionTemplate;
import zalmerio.eye.util.XMLUtil;

/**
 * One expression of an expression aggregation: its text (or the id of a template that holds
 * it), its kind ("simple" or "agg", see DataExpression.createDataExpression) and the key its
 * result is kept under.
 */
public class DataExpressionAggConf implements Serializable, Cloneable {
	private static final long serialVersionUID = -3126436108611934016L;

	public static final String DATA_EXPRESSION_TAG = "DataExpression";
	public static final String EXPRESSION_TAG = "Expression";
	public static final String RESULT_KEY_ATT = "resultKey";
	public static final String CLASS_KEY_ATT = "classKey";
	public static final String TEMPLATE_ID_ATT = "templateId";

	protected String expression;
	protected String resultKey;
	protected String classKey;
	protected String templateId;
	protected transient DataExpression exp;

	public void setConfiguration(Element elem) {
		setResultKey(XMLUtil.getAttribute(elem, RESULT_KEY_ATT, null));
		setClassKey(XMLUtil.getAttribute(elem, CLASS_KEY_ATT, null));
		setTemplateId(XMLUtil.getAttribute(elem, TEMPLATE_ID_ATT, null));
		Element e = XMLUtil.getFirstElementByTagName(elem, EXPRESSION_TAG);
		setExpression(e == null ? null : XMLUtil.getElementData(e));
		// Dropping the cached expression forces getExp to rebuild it from the settings just read.
		setExp(null);
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(DATA_EXPRESSION_TAG);
		if (resultKey != null)
			elem.setAttribute(RESULT_KEY_ATT, resultKey);
		if (classKey != null)
			elem.setAttribute(CLASS_KEY_ATT, classKey);
		// An empty template id is not written, unlike resultKey and classKey, which are written
		// whenever they are non-null.
		if (templateId != null && templateId.length() > 0)
			elem.setAttribute(TEMPLATE_ID_ATT, templateId);
		if (expression != null)
			elem.appendChild(XMLUtil.createCDataElementValue(doc, EXPRESSION_TAG, expression));
		return elem;
	}

	/**
	 * @return the expression, built on first use from the text (or the template)
	 */
	public DataExpression getExp() {
		if (exp == null) {
			String text = getExpression();
			String key = classKey;
			// The template is consulted only when there is no text of its own, and its class key
			// is used only when none is set here. For example, with no text, templateId t1 found
			// and classKey null, both the text and the class key come from t1.
			if ((text == null || text.length() == 0) && templateId != null && templateId.length() > 0) {
				DataExpressionTemplate template = DataExpressionManager.getInstance().getTemplatebyId(templateId);
				if (template != null) {
					text = template.getExpression();
					if (key == null)
						key = template.getClassKey();
				}
			}
			// With no text and no template found, null is returned and nothing is cached, so the
			// next call tries again.
			if (text == null)
				return null;
			DataExpression de = DataExpression.createDataExpression(key);
			// The text is parsed with a fresh empty map, and the result key is set on the
			// expression only when one is configured.
			de.setExpression(text, new HashMap());
			if (resultKey != null)
				de.setResultKey(resultKey);
			exp = de;
		}
		return exp;
	}

	public void setExp(DataExpression exp) {
		this.exp = exp;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public String getResultKey() {
		return resultKey;
	}

	public void setResultKey(String resultKey) {
		this.resultKey = resultKey;
	}

	public String getClassKey() {
		return classKey;
	}

	public void setClassKey(String classKey) {
		this.classKey = classKey;
	}

	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	public Object clone() {
		try {
			// This is a shallow copy, so the clone shares the cached exp with the original until
			// either one replaces it through setExp.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
}
