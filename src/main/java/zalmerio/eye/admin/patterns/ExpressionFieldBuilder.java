/*
 * Builds and checks the pattern for an expression field. update takes the converter's data, strips
 * the leading options, names an unnamed field after its column and rebuilds the pattern.
 * updatePatternFromMap takes the expression from the "expression" key and rebuilds the pattern as
 * well. validateFormat tests the expression with a fresh ExpressionZalmerioConverter before
 * FieldBuilder's checks, and getConfiguration writes the expression to the Expression attribute.
 */
package zalmerio.eye.admin.patterns;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.converters.ExpressionZalmerioConverter;
import zalmerio.eye.admin.converters.ZalmerioConverter;

/**
 * Builder for expression fields, whose pattern is "{expression:" plus the name, the attributes if
 * any, the separator and the expression.
 */
public class ExpressionFieldBuilder extends FieldBuilder {
	public final static String TYPE = "expression";
	public final static String ATT_EXPRESSION = "Expression";	
	
	protected String expression;

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		setType(ExpressionFieldBuilder.TYPE);

		String _expression = elem.getAttribute(ATT_EXPRESSION);
		// getAttribute gives an empty string for a missing attribute, so the expression is then
		// empty.
		if (_expression != null)
			expression = _expression;
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);

		elem.setAttribute("type", getType());
		elem.setAttribute("classKey",
				"zalmerio.eye.admin.patterns.ExpressionFieldBuilder");
		elem.setAttribute("converterKey",
				"zalmerio.eye.admin.converters.ExpressionZalmerioConverter");

		elem.setAttribute(ExpressionFieldBuilder.ATT_EXPRESSION, getExpression());
	
		return elem;
	}

	public void update(ZalmerioConverter converter) {
		super.update(converter);
		// The converter's own pattern is copied first, so a converter of another type still leaves
		// its pattern on this builder.
		if (converter != null)
			zalmerioPattern = converter.getZalmerioPattern();
		if (converter == null || !(converter instanceof ExpressionZalmerioConverter))
			return;

		ExpressionZalmerioConverter expressionConverter = (ExpressionZalmerioConverter )converter;

		expression = expressionConverter.getDataPattern();
		// The options read into generalAttributes lead the data, and updatePattern writes them
		// again, so only the text after them is the expression.
		if (generalAttributes != null && generalAttributes.length()>0)
			expression = expression.substring(expression.indexOf(",") + 1);
		
		// An unnamed field is named after its column, so column index 0 gives "Text 1"; if
		// getColumnIndex throws, the name is just "Text ".
		if ((this.name == null || this.name.length()==0)){
			String colIndxStr = "";
			try{
				colIndxStr = String.valueOf(converter.getColumnIndex()+1);
			}catch(Exception e){
				colIndxStr = "";
			}
			
			this.name = "Text "+ colIndxStr;
		}
		
		// Rebuilding replaces the pattern copied from the converter with one built from the name,
		// attributes and expression.
		updatePattern();
	}

	public void updatePattern() {
		zalmerioPattern = "{"+TYPE+":" + name ;
		
		// A non-empty generalAttributes carries its leading "," and is closed by another: name "f",
		// charsLength 5 and expression "a+b" give "{expression:f,charsLength=5,a+b}"; with no
		// attributes they give "{expression:f,a+b}".
		if (generalAttributes != null && generalAttributes.length()>0)
			zalmerioPattern += generalAttributes + ","; 
		else
			zalmerioPattern +=","; 
		
		zalmerioPattern +=expression + "}";
	}

	public void updatePatternFromMap(Map pattInfoMap) {
		super.updatePatternFromMap(pattInfoMap);
		if (pattInfoMap == null || pattInfoMap.isEmpty())
			return;

		// The expression is stored under the key equal to TYPE, "expression", and the first array
		// element is used; a null or empty array clears it.
		if (pattInfoMap.containsKey(TYPE)) {
			String[] values = (String[]) pattInfoMap.get(TYPE);
			expression = values == null || values.length == 0 ? "" : values[0];
		}
		updatePattern();
	}

	public String validateFormat() {
		String ok = "";

		if (expression == null || expression.length()==0 ) 
			return "Please insert expression.";
		
		// A separate converter tests the expression, so this builder's state is not changed; a
		// false result and an exception give the same message.
		ExpressionZalmerioConverter expressionConverter = new ExpressionZalmerioConverter();
		expressionConverter.setData(expression);
		
		try {
			boolean isOk = expressionConverter.testExpression();
			if (!isOk) 
				return "Please check your expression.";
			
		} catch (Exception e) {
			return "Please check your expression.";
		}

		String result = super.validateFormat();
		
		if (result != null && result.length() > 0)
			return result;

		return ok;
	}

	public Object clone() throws CloneNotSupportedException 
	{ 
		return super.clone(); 
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	/**
	 * Returns the fixed label "func" for every expression field.
	 */
	public String getDisplayName() {
		return "func";
	}	

}
