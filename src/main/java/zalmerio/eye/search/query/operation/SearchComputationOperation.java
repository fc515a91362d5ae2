/*
 * Abstract base for search query operations: each subclass parses its raw operationData in
 * updateData, states its type and position priority, and may build a
 * SearchDataComputationFunction. validateQueryOperarion checks the operation's columns against the
 * available column names and updates a caller-supplied output set, so calling it on operations in
 * turn carries renames and function outputs forward.
 */
package zalmerio.eye.search.query.operation;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.format.SearchDataFormat;
import zalmerio.eye.search.query.parser.ComplexQueryFilterParseException;

public abstract class SearchComputationOperation
{
	protected Logger log = Logger.getLogger(getClass());
	
	/**
	 * Position priorities returned by getOperationPositionPriority; the base default is 10 and the
	 * subclasses here use 20 to 100.
	 */
	public static final int DEFAULT_POSITION_PROIRITY = 10;
	public static final int GENERAL_POSITION_PROIRITY = 20;
	public static final int VIEW_POSITION_PROIRITY = 30;
	public static final int OVER_TIME_POSITION_PROIRITY = 80;
	public static final int GROUP_BY_POSITION_PROIRITY = 90;
	public static final int FUNCTION_POSITION_PROIRITY = 100;
	
	/**
	 * Operator word, used by the show operations in their error messages.
	 */
	protected String constant = ""; //$NON-NLS-1$
	/**
	 * Term reported in ComplexQueryFilterParseException when a column is missing.
	 */
	protected String operationTerm = ""; //$NON-NLS-1$
	protected String operationData = ""; //$NON-NLS-1$
	

	protected HashMap namesToOperations = null;
	protected int position = -1;
	/**
	 * Starts empty, so validation loops do nothing for an operation whose updateData sets no
	 * columns.
	 */
	protected SearchComputationColumnInfo[] operationColumns = new SearchComputationColumnInfo[0];
	
	
	public abstract String getType();

	public String getOperationTerm()
	{
		return operationTerm;
	}

	public void setOperationTerm(String operationTerm)
	{
		this.operationTerm = operationTerm;
	}

	public String getOperationData()
	{
		return operationData;
	}

	public void setOperationData(String operationData) throws Exception
	{
		this.operationData = operationData;
	}
	
	public void updateData() throws Exception
	{
	}

	public HashMap getNamesToOperations()
	{
		return namesToOperations;
	}

	public void setNamesToOperations(HashMap namesToOperations)
	{
		this.namesToOperations = namesToOperations;
	}

	public SearchComputationColumnInfo[] getOperationColumns()
	{
		return operationColumns;
	}

	public void setOperationColumns(SearchComputationColumnInfo[] operationColumns)
	{
		this.operationColumns = operationColumns;
	}

	public SearchDataComputationFunction createSearchDataComputationFunction()
	{
		return null;
	}

	public int getOperationPositionPriority()
	{
		return DEFAULT_POSITION_PROIRITY;
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition(int position)
	{
		this.position = position;
	}

	public boolean isFunctionGroup()
	{
		return false; 
	}

	public void validateQueryOperarion(Map globalResultsToColumnNames, Set inputColumnNames, Set outputColumnNames) throws Exception
	{
		SearchComputationColumnInfo[] columns = getOperationColumns();

		// Function groups first add their function's output columns to outputColumnNames, so the
		// set holds them before the checks below.
		if (isFunctionGroup())
		{
			updateColumns(outputColumnNames);
		}

		if (columns == null)
			return;
		
		// Columns named inside a column's format are checked against the output set if it has
		// entries, else the input set; null is passed as the output set, so no rename happens.
		for (int i = 0; i < columns.length; i++)
		{
			SearchDataFormat format = columns[i].createSearchMetaColumn().getColumnFormat();
			if (format != null)
			{
				SearchComputationColumnInfo[] formatCols = format.getColumns();
				if (formatCols != null)
				{
					for (int j = 0; j < formatCols.length; j++)
					{
						verifyColumnName(globalResultsToColumnNames, outputColumnNames.isEmpty() ? inputColumnNames
								: outputColumnNames, null, formatCols[j]);
					}
				}
			}
		}

		for (int i = 0; i < columns.length; i++)
		{
			SearchComputationColumnInfo searchComputationColumnInfo = columns[i];
			// Function group columns must come from the input columns; other operations check
			// against the output set when it has entries, so names already added there count.
			if (isFunctionGroup())
				verifyColumnName(globalResultsToColumnNames, inputColumnNames, outputColumnNames, searchComputationColumnInfo);
			else
			verifyColumnName(globalResultsToColumnNames, outputColumnNames.isEmpty() ? inputColumnNames
					: outputColumnNames, outputColumnNames, searchComputationColumnInfo);
		}
	}

	protected void updateColumns(Set outputColumnNames)
	{
		SearchDataComputationFunction func = createSearchDataComputationFunction();
		if (func == null)
			return;

		// init is called before getMeta, and a null function, null meta or empty column list adds
		// nothing.
		func.init();
		SearchDataModelMeta meta = func.getMeta();
		if (meta == null)
			return;
		
		SearchDataMetaColumnInfo[] cols = meta.getColumns();
		if (cols == null || cols.length <= 0)
			return;
		
		for (int i = 0; i < cols.length; i++)
		{
			SearchDataMetaColumnInfo searchDataMetaColumnInfo = cols[i];
			// Stored lowercased, matching the lowercased lookups in verifyColumnName.
			outputColumnNames.add(searchDataMetaColumnInfo.getColumnName().toLowerCase());
		}
	}

	public void verifyColumnName(Map globalResultsToColumnNames, Set inputColumnNames, Set outputColumnNames, SearchComputationColumnInfo columnInfo)
	        throws Exception
	{
		String verifyName = columnInfo.getColumnToVerify();
		if (verifyName == null)
			return;
		
		verifyName = verifyName.toLowerCase();

		// Example: with input {"host"}, column "Host" displayed as "server" passes, and "host" is
		// replaced by "server" in the output set; names starting "ext." pass without a lookup.
		if (verifyName.startsWith("ext.") || inputColumnNames.contains(verifyName)) //$NON-NLS-1$
		{
			if (outputColumnNames != null && columnInfo.getDisplayName() != null)
			{
				outputColumnNames.remove(verifyName);
				outputColumnNames.add(columnInfo.getDisplayName().toLowerCase());
			}

			return;
		}
		
		// Any other name fails with the column term and this operation's term.
		throw new ComplexQueryFilterParseException("Column " + columnInfo.getTerm() + " does not exist", getOperationTerm()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String getConstant()
	{
		return constant;
	}

	public void setConstant(String constant)
	{
		this.constant = constant;
	}

	public boolean isOptimizedCached()
	{
		return true;
	}

	public boolean isChangesViewOnly() 
	{
		return false;
	}
}
