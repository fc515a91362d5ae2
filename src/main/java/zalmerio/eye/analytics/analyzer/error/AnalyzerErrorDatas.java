/*
 * An ordered list of analyzer error data, with a merge method that combines two lists into a new,
 * sorted one.
 */
package zalmerio.eye.analytics.analyzer.error;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The error data (problems) loaded from analyzer results, in order.
 */
public class AnalyzerErrorDatas
{
	protected List errorDatas = new ArrayList();

	public void addErrorData(AnalyzerErrorData errorData)
	{
		// Null entries are dropped, so the list never holds null.
		if (errorData != null)
			errorDatas.add(errorData);
	}

	public List getErrorDatas()
	{
		// Returns the live list; changes to it bypass the null check.
		return errorDatas;
	}

	public int getErrorDatasCount()
	{
		return errorDatas.size();
	}

	/**
	 * A new list with the error data of both, in their order (see AnalyzerErrorData.compareTo).
	 */
	public AnalyzerErrorDatas merge(AnalyzerErrorDatas other)
	{
		AnalyzerErrorDatas result = new AnalyzerErrorDatas();
		// Copies references, so both inputs stay unchanged while the error data objects are
		// shared.
		result.errorDatas.addAll(errorDatas);
		// A null other is merged as if it were empty.
		if (other != null)
			result.errorDatas.addAll(other.errorDatas);
		// Sorts by AnalyzerErrorData's natural order. Its elements must be comparable with each
		// other.
		Collections.sort(result.errorDatas);
		return result;
	}
}
