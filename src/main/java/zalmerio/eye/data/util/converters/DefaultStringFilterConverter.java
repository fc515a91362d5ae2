/*
 * Turns a StringFilter into a text condition for one column. It looks up the configured expression
 * for the filter's operation and fills it with the column name and the escaped value.
 */
package zalmerio.eye.data.util.converters;

import java.text.MessageFormat;

import zalmerio.eye.data.filters.AbstractFilter;
import zalmerio.eye.data.filters.StringFilter;

public class DefaultStringFilterConverter extends FilterConverter {

	/* (non-Javadoc)
	 * @see zalmerio.eye.data.util.converters.FilterConverter#getFilterAsString(zalmerio.eye.data.filters.AbstractFilter, java.lang.String)
	 */
	public String getFilterAsString(AbstractFilter filter, String colName){
		
		if(!(filter instanceof StringFilter))
			return null;
		StringFilter sFilter = (StringFilter)filter;
		
		// Spaces become underscores so that an operation such as "not equals" matches its
		// configured name.
		String operation = sFilter.getOperation().replaceAll(" ", "_");
		OperationConverter opConverter = this.getOperationConverterByOpName(operation);
		if(opConverter == null)
			return null;
		
		String filterExpression = opConverter.getFilterExpression();
    	// {0} is the column and {1} is the value; a null value stays null and is rendered by
    	// MessageFormat as "null".
    	Object[] values = {colName, escapeLiteral(sFilter.getValue())};
		return MessageFormat.format(filterExpression, values);
	}
	
	/**
	 * Doubles each single quote, so O'Brien becomes O''Brien and cannot end a quoted SQL literal
	 * early.
	 */
	private static String escapeLiteral(String value){
		if(value == null)
			return null;
		return value.replace("'", "''");
	}
}
