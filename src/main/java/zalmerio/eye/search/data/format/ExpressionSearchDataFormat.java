/*
 * Computes a display value by evaluating an expression over other columns of the same event,
 * rather than formatting the cell's own value. init parses the expression into column references
 * and builds the evaluator. format then reads each referenced column from the event, in the order
 * init found them, and hands that array to the evaluator. The evaluator field is transient, so
 * after deserialization format rebuilds it on first use.
 */
package zalmerio.eye.search.data.format;

import java.util.List;

import zalmerio.eye.data.util.functions.impl.ZalmeRioFunctionConstants;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.expression.SearchDataExpressionEveluator;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.query.ComplexSearchHelper;

public class ExpressionSearchDataFormat extends SearchDataFormat {

	private static final long serialVersionUID = -8159499115399030581L;

	protected transient SearchDataExpressionEveluator expEveluator = null;

	/**
	 * Records that a lazy init was attempted, so a failing expression is tried only once and later
	 * calls return the data unchanged.
	 */
	protected boolean isSerInitalized = false;

	public ExpressionSearchDataFormat() {
		super();
	}

	public ExpressionSearchDataFormat(String format) {
		super(format);
	}

	@Override
	public void init() throws Exception {
		parseArgs();
		if (getArgsCount() == 0) {
			throw new Exception(
					"No argument was supplied to expression format");
		}

		String expression = getArgAt(0);

		List list = ComplexSearchHelper.getSearchComputationColumns(expression);

		setColumns((SearchComputationColumnInfo[]) list
				.toArray(new SearchComputationColumnInfo[list
						.size()]));
		// Backslash-space sequences are rewritten only after the columns were extracted, so column
		// parsing sees the raw text while the evaluator gets "_SPACE_".
		expression = expression.replaceAll("(\\\\ )", "_SPACE_");
		expEveluator = new SearchDataExpressionEveluator(getColumns(),
				expression);
	}

	@Override
	public Object format(Object data, SearchDataModelEvent event) {
		if (expEveluator == null) {
			if (isSerInitalized) {
				return data;
			} else {
				try {
					isSerInitalized = true;
					init();
				} catch (Exception e) {
					log.error("Failed to initialize with format " + format, e);
					return data;
				}
			}
		}

		Object[] dataArr = new Object[columns == null ? 0 : columns.length];
		if (columns != null) {
			for (int i = 0; i < dataArr.length; i++) {
				SearchDataMetaQuery metaQuery = columns[i].getMetaQuery();
				dataArr[i] = event.getDataByMeta(metaQuery);
				if (dataArr[i] == null) {
					// A missing column value is passed as NULL_VAR, so the evaluator never
					// receives a Java null.
					dataArr[i] = ZalmeRioFunctionConstants.NULL_VAR;
				}
			}
		}

		if (expEveluator != null) {
			Object result = expEveluator.eveluate(dataArr);
			// Both a null result and the string "XPLG_NULL" are shown as empty text.
			if (result == null || "XPLG_NULL".equals(result)) {
				result = "";
			}
			return result;
		}
		return data;
	}
}
