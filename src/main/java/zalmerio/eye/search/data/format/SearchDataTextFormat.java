/*
 * Builds display text from a template, the first argument, by replacing each column reference
 * found in it with that column's value from the current event. init extracts the references once,
 * and format does the substitution on each call.
 */
package zalmerio.eye.search.data.format;

import java.util.List;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.query.ComplexSearchHelper;
import zalmerio.eye.util.ZalmerioUtil;

public class SearchDataTextFormat extends SearchDataFormat {

	private static final long serialVersionUID = 1157496036251000889L;

	public SearchDataTextFormat() {
		super();
	}

	public SearchDataTextFormat(String format) {
		super(format);
	}

	@Override
	public void init() throws Exception {
		parseArgs();

		if (getArgsCount() == 0) {
			throw new Exception("No argument was supplied to simple format");
		}
		List list = ComplexSearchHelper.getSearchComputationColumns(getArgAt(0));

		columns = (SearchComputationColumnInfo[]) list
				.toArray(new SearchComputationColumnInfo[list.size()]);
	}

	@Override
	public Object format(Object data, SearchDataModelEvent event) {
		if (data == null)
			return null;

		String result = data.toString();
		// Before init sets columns, the value's own text is returned. Afterwards the template
		// replaces the value entirely.
		if (columns != null) {
			result = getArgAt(0);

			for (int i = 0; i < columns.length; i++) {
				SearchComputationColumnInfo info = columns[i];
				Object obj = event.getDataByMeta(info.getMetaQuery());
				// A missing column value becomes empty text, and the terms are replaced one after
				// another in the order the columns were found.
				String str = obj == null ? "" : obj.toString();
				result = ZalmerioUtil.replaceAll(result, info.getTerm(), str);
			}
			return result;
		}
		return result;
	}
}
