/*
 * Turns a NumberFilter into a text condition for one column. The operations "between", "equals"
 * and "not_equals" are built from the filter's discrete ranges, one sub-condition per range. Every
 * other operation fills a single configured expression with the column and one double value.
 */
package zalmerio.eye.data.util.converters;

import java.text.MessageFormat;

import zalmerio.eye.data.filters.AbstractFilter;
import zalmerio.eye.data.filters.NumberFilter;

public class DefaultNumberFilterConverter extends FilterConverter {

	/* (non-Javadoc)
	 * @see zalmerio.eye.data.util.converters.FilterConverter#getFilterAsString(zalmerio.eye.data.filters.AbstractFilter, java.lang.String)
	 */
	public String getFilterAsString(AbstractFilter filter, String colName){
		
		if(!(filter instanceof NumberFilter))
			return null;
		NumberFilter nFilter = (NumberFilter)filter;
		
		// Spaces become underscores so that "not equals" matches the configured operation name
		// "not_equals".
		String operation = nFilter.getOperation().replaceAll(" ", "_");
		
		if(operation.equals("between") || operation.equals("not_equals") || operation.equals("equals")){
			return createInRangeValues(nFilter, colName, operation);
		} else {
			OperationConverter opConverter = this.getOperationConverterByOpName(operation);
			// An operation that is not configured yields null and no condition.
			if(opConverter == null)
				return null;
			
			String filterExpression = opConverter.getFilterExpression();
	    	Object[] values = {colName, new Double(nFilter.getValueAsDouble())};
			return MessageFormat.format(filterExpression, values);
		}
	}
	
	
	/**
	 * ranges[0] holds the start of each range and ranges[1] the matching end, at the same index.
	 * The converters "equals", "between" and "not_equals_2" are looked up as needed for single
	 * values and spans.
	 */
	private String createInRangeValues(NumberFilter nFilter, String colName, String op){
	    StringBuffer sb = new StringBuffer("");
		double[][] ranges = nFilter.getDescreteRanges();
		String nextSubExpression = null;
		OperationConverter opConverter = this.getOperationConverterByOpName(op);
		OperationConverter equalsConverter = this.getOperationConverterByOpName("equals");
		OperationConverter betweenConverter = this.getOperationConverterByOpName("between");
		OperationConverter notEquals2Converter = this.getOperationConverterByOpName("not_equals_2");
		double from, to;
		String filterExpression = opConverter.getFilterExpression();
		// For "equals" and "between", each range becomes an equality when from == to and a between
		// clause otherwise, joined with " or ". Example: starts {1,5} and ends {1,8} give
		// "((equals 1) or (between 5 8))".
		if(opConverter.getName().equals("between") || opConverter.getName().equals("equals")){
			for(int i = 0; i < ranges[0].length; i++){
		    	from = ranges[0][i];
		    	to = ranges[1][i];
		    	if(from == to){
		    		filterExpression = equalsConverter.getFilterExpression();
		    		Object[] values = {colName, new Double(from)};
		    		nextSubExpression =  MessageFormat.format(filterExpression, values);
		    	} else {
		    		filterExpression = betweenConverter.getFilterExpression();
		    		Object[] values = {colName, new Double(from), new Double(to)};
		    		nextSubExpression =  MessageFormat.format(filterExpression, values);
		    	}
		    	if(sb.length() != 0)
		    		sb.append(" or ");
		    	sb.append("(" + nextSubExpression + ")");
			}
		} else if (opConverter.getName().equals("not_equals")){
			for(int i = 0; i < ranges[0].length; i++){
		    	from = ranges[0][i];
		    	to = ranges[1][i];
		    	if(from == to){
		    		filterExpression = opConverter.getFilterExpression();
		    		Object[] values = {colName, new Double(from)};
		    		nextSubExpression =  MessageFormat.format(filterExpression, values);
		    	} else {
		    		filterExpression = notEquals2Converter.getFilterExpression();
		    		Object[] values = {colName, new Double(from), new Double(to)};
		    		nextSubExpression =  MessageFormat.format(filterExpression, values);
		    	}
		    	if(sb.length() != 0)
		    		sb.append(" and ");
		    	sb.append("(" + nextSubExpression + ")");
			}
		} 
		
		// With no ranges, the builder stays empty and the result is "()".
		return "(" + sb.toString() + ")";
	}
}
