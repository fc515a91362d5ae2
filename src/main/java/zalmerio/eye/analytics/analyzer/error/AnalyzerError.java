/*
 * Maps each analyzer error type code to a display name and to the class name of the
 * AnalyzerErrorData subclass that carries that error's data. It also lets an instance record its
 * own error type. The two static tables share the same keys and are filled once, when the class
 * loads.
 */
package zalmerio.eye.analytics.analyzer.error;

import java.util.HashMap;

import zalmerio.eye.analytics.analyzer.AnalyzerInfo;
import zalmerio.eye.analytics.analyzer.impl.columnstatistics.ColumnAnomalyErrorData;
import zalmerio.eye.analytics.analyzer.impl.path.PathAnalyzerErrorData;

public class AnalyzerError extends AnalyzerInfo {

	public static final String PATH_SEQUENCE_TIME_EXCEPTION = "1";
	public static final String COLUMN_ANOMALY_EXCEPTION = "2";
	
	public static final HashMap errorKeys = new HashMap();

	public static final HashMap classKeys = new HashMap();

	static 
	{
		errorKeys.put(PATH_SEQUENCE_TIME_EXCEPTION,"Time Exception");
		errorKeys.put(COLUMN_ANOMALY_EXCEPTION,"Column Anomaly");
		
		classKeys.put(PATH_SEQUENCE_TIME_EXCEPTION,PathAnalyzerErrorData.class.getName());
		classKeys.put(COLUMN_ANOMALY_EXCEPTION,ColumnAnomalyErrorData.class.getName());
	
	}
	
	
	public static String getErrorStringFromKey(String key)
	{
		return (String)errorKeys.get(key);
	}
	
	/**
	 * Returns null when the key has no entry, and the builder then falls back to treating the key
	 * itself as a class name.
	 */
	public static String getClassStringFromKey(String key)
	{
		return (String)classKeys.get(key);
	}
	
	protected String errorType;

	public String getErrorType() {
		return errorType;
	}

	public void setErrorType(String errorType) {
		this.errorType = errorType;
	}
}
