/*
 * Holds one operation's name and SQL condition pattern, read from the attributes of an element.
 * Both stay null until setConfiguration runs. An absent attribute becomes an empty string, which
 * is what DOM getAttribute returns.
 */
package zalmerio.eye.data.util.converters;

import org.w3c.dom.Element;

/**
 * How one filter operation (e.g. "equals", "between", "contains") is written in SQL: an
 * <code>OperationConverter</code> element of zalmerioSqlConverters.xml with the operation name
 * and a MessageFormat of the condition ({0} the column, {1} and {2} the values).
 */
public class OperationConverter {
	public static final String NAME_ATT = "name";
	public static final String FILTER_EXP_ATT = "filterExpression";

	protected String name;
	protected String filterExpression;

	public void setConfiguration(Element elem) {
		name = elem.getAttribute(NAME_ATT);
		filterExpression = elem.getAttribute(FILTER_EXP_ATT);
	}

	public String getName() {
		return name;
	}

	public String getFilterExpression() {
		return filterExpression;
	}
}
