/*
 * Base for log analyzers that take only LogRecord input and derive grouping keys, event times and
 * data references from a record's columns. The generic analyze passes LogRecords to the subclass's
 * analyze and ignores any other object. Key building and time lookup both read column positions
 * from configurationQuery, so it must be set before either runs.
 */
package zalmerio.eye.analytics.analyzer.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.analytics.analyzer.AbstractAnalyzer;
import zalmerio.eye.analytics.common.AnalyticsMetaData;
import zalmerio.eye.analytics.conf.AnalyzerFieldsMapping;
import zalmerio.eye.analytics.conf.AnalyzerLogField;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.source.DataReference;

public abstract class ZalmeRioAbstractAnalyzer extends AbstractAnalyzer{

	public static final String KEY_SEPERATOR = "#;#";
	public static final String KEY_DATE = "date";
	public static final String ERROR_KEY = "ERROR";
	public static final String STATISTICS_KEY = "STATISTICS";
	public final static String ANALYZER_STATISTICS_ROOT_DIR = Configuration.ZALMERIO_ROOT_PATH+"reports/statistics/analytics/"; 
	
	
	@Override
	public void analyze(Object analyzedObject,AnalyticsMetaData analyticsMetaData) {
		
		if (analyzedObject instanceof LogRecord)
		{
			analyze((LogRecord)analyzedObject,analyticsMetaData);
		}
		else
		{
			//no other inputs for log analysis at this time
		}
		
	}
	
	public abstract void analyze(LogRecord logRecord,AnalyticsMetaData analyticsMetaData);
	

	
	/**
	 * Joins the values of the columns mapped to analyzerName with KEY_SEPERATOR, in mapping order;
	 * if columns 2 and 5 hold "a" and "b", the key is "a#;#b". An analyzer with no mapping gives
	 * an empty string, and a null field value appears as "null".
	 */
	protected String getKey(LogRecord fields,String analyzerName)
	{
		StringBuffer sb = new StringBuffer();
		
		AnalyzerFieldsMapping analyzerFieldsMapping = configurationQuery.getAnalyzerFieldsMapping();
		HashMap analyzersMapping = analyzerFieldsMapping.getAnalyzerFieldsMapping();
		List<AnalyzerLogField> logColumns = (List<AnalyzerLogField>)analyzersMapping.get(analyzerName);
		if (logColumns != null)
		{
			AnalyzerLogField logColumn = null;
			for (int i=0;i<logColumns.size();i++)
			{
				if (i>0)
				{
					sb.append(KEY_SEPERATOR);
				}
				
				logColumn = logColumns.get(i);
				
				int logColumnIndex = logColumn.getLogColumnIndex();
				Object valObj = fields.getFieldAt(logColumnIndex);
				
				sb.append(valObj);
			}
		}
		
		return sb.toString();
	}
	
	
	/**
	 * Returns -1 when no date column is configured or the field there is not a Date; otherwise
	 * returns epoch milliseconds.
	 */
	protected long getEventTimestamp(LogRecord fields)
	{
		
		long timestamp = -1;
		
		int index = configurationQuery.getDateColumnIndex();
		if (index != -1 )
		{
			Object fieldObj = fields.getFieldAt(index);
			if (fieldObj != null && fieldObj instanceof Date)
			{
				Date timeDate = (Date)fieldObj;
			    timestamp = timeDate.getTime();
			}
		}
		
		return timestamp;
	}
	
	protected DataReference getDataReference(LogRecord fields)
	{
		return fields.getDataReference();
	}

	
}
