/*
 * Parses an expression operation's text into an expression, its input columns and optional output
 * column descriptions, then builds an expression function from them. updateData must run first: it
 * moves a trailing "{...}" block or final " as ..." clause into viewColumnsInfo, takes the
 * operation columns from the rest, and test-builds the expression so bad input fails there.
 */
package zalmerio.eye.search.query.operation;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.data.util.functions.DataExpression;
import zalmerio.eye.data.util.functions.DataExpressionHelper;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.expression.SearchDataComputationExpressionFunction;
import zalmerio.eye.search.computation.function.expression.SearchDataExpressionEveluator;
import zalmerio.eye.search.query.ComplexSearchHelper;

public class ExpressionFunctionSearchComputationOperation extends FunctionSearchComputationOperation
{
	protected String expression = "";
	/**
	 * Output column descriptions parsed from the "{...}" or " as ..." suffix; stays null when the
	 * text has none.
	 */
	SearchComputationColumnInfo[] viewColumnsInfo = null;
	

	public void updateData() throws Exception
	{
		if (operationData == null || operationData.length() == 0)
		        throw new Exception("expression operator missing expression details");

	        expression = operationData;
	        expression = expression.trim();

	        String prop = "";
	        int index = -1;
	        // Brace form example: "a+b {sum}" gives exp "a+b {sum", index 4 and prop "sum", and
	        // the expression is later cut to "a+b ". A "{" at index 0 yields no prop.
	        if (expression.endsWith("}")) //$NON-NLS-1$
	        {
	    		String exp = expression.substring(0, expression.length() - 1);
	    		index = exp.indexOf("{"); //$NON-NLS-1$
	    		
			if (index > 0)
		        	prop = exp.substring(index + 1);
	        }
	        else 
	        {
			// With no ";", lastIndexOf gives -1, which indexOf treats as 0, so " as " is searched
			// from the start; otherwise only after the last ";". Example: "x*2 as total" gives
			// index 3 and prop "total".
			index = expression.lastIndexOf(";"); //$NON-NLS-1$
			index = expression.indexOf(" as ", index); //$NON-NLS-1$
			if (index > 0)
				prop = expression.substring(index + 4).trim();
	        }
	        
	        if (prop.length() > 0) 
	        {
			List list = new ArrayList();
	        	String[] columns = prop.split(","); //$NON-NLS-1$
	        	for (int i = 0; i < columns.length; i++) 
	        	{
		                String col = columns[i];
	                	SearchComputationColumnInfo colInfo = new SearchComputationColumnInfo();
	                	colInfo.parseDisplayColumnInfo(col, null);
	                	list.add(colInfo);
	        	}
			if (list.size() > 0)
		        	viewColumnsInfo = (SearchComputationColumnInfo[])list.toArray(new SearchComputationColumnInfo[list.size()]);
			expression = expression.substring(0, index);
	        }

		List list = ComplexSearchHelper.getSearchComputationColumns(expression);
		setOperationColumns((SearchComputationColumnInfo[])list.toArray(new SearchComputationColumnInfo[list.size()]));
		// Escaped spaces (a backslash then a space) become "_SPACE_" only after the columns were
		// extracted, so columns come from the original text while the stored expression carries
		// the replacement.
		expression = expression.replaceAll("(\\\\ )", "_SPACE_"); //$NON-NLS-1$ //$NON-NLS-2$
		SearchDataExpressionEveluator eveluator = new SearchDataExpressionEveluator(getOperationColumns(), expression);
		DataExpression expr = eveluator.getExpr();
		if (expr != null)
		        DataExpressionHelper.testExpression(expr);
	}
	
	public SearchDataComputationFunction createSearchDataComputationFunction()
	{
	        SearchDataComputationExpressionFunction result = null;
	        SearchComputationColumnInfo[] columnsGroup = getOperationColumns();
		if (expression != null && expression.length() > 0)
		{
			result = new SearchDataComputationExpressionFunction();
			result.setExpression(expression);
			result.setColumnsInfo(columnsGroup);
			result.setViewColumnsInfo(getViewColumnsInfo());
		}
		return result;
	}

	
	
	public String getExpression()
	{
		return expression;
	}

	public void setExpression(String expression)
	{
		this.expression = expression;
	}

	public SearchComputationColumnInfo[] getViewColumnsInfo()
	{
		return viewColumnsInfo;
	}

	public void setViewColumnsInfo(SearchComputationColumnInfo[] viewColumnsInfo)
	{
		this.viewColumnsInfo = viewColumnsInfo;
	}

	/**
	 * Returns false, where the base class returns true.
	 */
	@Override
	public boolean isOptimizedCached()
	{
		return false;
	}
}
