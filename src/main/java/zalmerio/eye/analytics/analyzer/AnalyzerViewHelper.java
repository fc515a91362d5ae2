/*
 * Builds the page path for an analyzer error data object from its analyzer key, a slash and a JSP
 * name looked up by its runtime class name.
 */
package zalmerio.eye.analytics.analyzer;

import java.util.HashMap;

import zalmerio.eye.analytics.analyzer.error.AnalyzerErrorData;
import zalmerio.eye.analytics.analyzer.impl.path.PathAnalyzerErrorData;

public class AnalyzerViewHelper
{
	/**
	 * JSP names keyed by fully qualified class name; only PathAnalyzerErrorData is registered.
	 */
	public static HashMap urlKeys = null;
	
	static
	{
		urlKeys = new HashMap();
		urlKeys.put(PathAnalyzerErrorData.class.getName(), "pathAnalyzerErrorData.jsp");
	}
	
	/**
	 * Returns null for null input; a class with no entry yields the key followed by "/null".
	 */
	public static String getAnalyzerErrorDataUrl(AnalyzerErrorData analyzerErrorData)
	{
		String url = null;
		if (analyzerErrorData != null)
		{
			StringBuffer sb = new StringBuffer();
			sb.append(analyzerErrorData.getAnalyzerKey());
			sb.append("/");
			sb.append((String) urlKeys.get(analyzerErrorData.getClass().getName()));
			url = sb.toString();
		}
		return url;
	}
	
}
