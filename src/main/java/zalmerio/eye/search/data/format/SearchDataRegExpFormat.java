/*
 * Reduces each value to what a regular expression, given as the first argument, extracts through a
 * RegExpDataTransformer in multiline mode. The transformer is transient, so after deserialization
 * format rebuilds it lazily, and tries this only once.
 */
package zalmerio.eye.search.data.format;

import java.util.List;

import zalmerio.eye.data.util.transformers.RegExpDataTransformer;
import zalmerio.eye.search.data.SearchDataModelEvent;

public class SearchDataRegExpFormat extends SearchDataFormat {

	private static final long serialVersionUID = 7891585277764077591L;

	protected transient RegExpDataTransformer regExpTrans;

	/**
	 * Set before the lazy init runs, so a pattern that fails to initialize is not retried on every
	 * value.
	 */
	protected boolean isSerInitalized = false;

	public SearchDataRegExpFormat() {
		super();
	}

	public SearchDataRegExpFormat(String format) {
		super(format);
	}

	@Override
	public void init() throws Exception {
		parseArgs();
		if (getArgsCount() == 0) {
			throw new Exception("No argument was supplied to regexp format");
		}

		regExpTrans = new RegExpDataTransformer(getArgAt(0), 0, -1);
		regExpTrans.setUseMultiLine(true);
	}

	@Override
	public Object format(Object data, SearchDataModelEvent event) {
		if (data == null)
			return null;

		if (regExpTrans == null) {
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

		if (regExpTrans == null)
			return data;

		// The transformer works in place on an array, so the value is wrapped and read back from
		// slot 0.
		Object[] arr = { data };
		regExpTrans.transformDataPattern(arr);
		Object result = arr[0];
		if (result instanceof List) {
			List list = (List) result;
			// A list result becomes its first element, while an empty list is returned as the list
			// itself.
			result = list.size() > 0 ? list.get(0) : list;
		}

		return result;
	}

}
