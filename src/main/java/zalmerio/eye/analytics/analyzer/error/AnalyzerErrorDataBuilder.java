/*
 * Reads stored analyzer error lines back from a log source and rebuilds one AnalyzerErrorData
 * object per record, collecting them in an AnalyzerErrorDatas. The manager's linear data source is
 * rewound when the manager is set and again before each read. Records are then pulled in batches
 * of leapSize, and each row becomes an error object whose concrete class is chosen from its type
 * field. The isCancel flag is checked per batch and per row, so setting it stops the read early.
 */
package zalmerio.eye.analytics.analyzer.error;

import java.util.Date;
import java.util.HashMap;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.computation.impl.SubjectComputationResults;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.util.Configurator;

public class AnalyzerErrorDataBuilder {

	public static final String analyzerErrorDataResultsLbmId = "analyzerErrorDataResults";

	protected static int leapSize = 1000;
	
	protected LogBrowsingManager lbm;
	
	protected AnalyzerErrorDatas analyzerErrorDatas;
	
	protected boolean isCancel = false;
	
	protected static HashMap compResultsTypesMap = null;
	
	static {
	
		compResultsTypesMap = new HashMap();
		compResultsTypesMap.put("Subject", SubjectComputationResults.class.getName());
		
	}
	public AnalyzerErrorDataBuilder()
	{
		analyzerErrorDatas = new AnalyzerErrorDatas();
	}
	
	public AnalyzerErrorDataBuilder(LogBrowsingManager lbm)
	{
		this();
		this.lbm = lbm;
		try
		{
			// Failures while rewinding are swallowed, so the manager is kept even when its data
			// source cannot be rewound.
			this.lbm.getLinearDataBuilder().getLinearDataSource().goStart();
		}
		catch(Exception e)
		{
			
		}
	}
	
	public AnalyzerErrorDatas getAnalyzerErrorDatasFromLbm()
	{
		if (lbm == null)
		{
			return null;
		}
		
		try
		{
			// Refreshes and rewinds the source so that each call reads from the first record; view
			// mode 6 is set before the first batch is fetched.
			this.lbm.getLinearDataBuilder().getLinearDataSource().update();
			this.lbm.getLinearDataBuilder().getLinearDataSource().goStart();
			this.lbm.getLinearDataBuilder().getLinearDataSource().setDataViewMode(6);
			RecordsMaskTableModel model = this.lbm.getNextEntries(leapSize);
			
			int total = 0;
			// Stops on an empty batch or on cancellation; any exception ends the read, and the
			// errors gathered so far are still returned.
			while (!isCancel && model.getRowCount() > 0)
			{
				updateFromModel(model);
				
				total += model.getRowCount();
				
				model = this.lbm.getNextEntries(leapSize);

			}
			
			
		}
		catch(Exception e)
		{
			
		}
		
		return analyzerErrorDatas;
	}
	
	
	public void updateFromModel(RecordsMaskTableModel model) {
		
		for (int row=0;!isCancel && row<model.getRowCount();row++)
        {
			LogRecord rec = (LogRecord)model.getRecordAt(row);
			getAnalyzerErrorDataFromRecord(rec);
        }
		
	}

	protected AnalyzerErrorData getAnalyzerErrorDataFromRecord(Record rec)
	{
		
		Object[] fields = rec.getAllFields();

		
		
		//type$;$timestamp$;$analyzerKey$;$errorKey$;$weight$;$extraData
		
		AnalyzerErrorData errorData = null;
		// Field 0 holds the type code: "2" maps to ColumnAnomalyErrorData, while a code with no
		// table entry is used directly as a fully qualified class name.
		String clsKey = (String)fields[0];
		if (clsKey == null)
		{
			return null;
		}
		String cls = AnalyzerError.getClassStringFromKey(clsKey);
		if (cls == null)
		{
			cls = clsKey;
		}

		errorData = (AnalyzerErrorData)Configurator.createInstance(cls);
		
		Date errorTime = (Date)fields[1];
		String analyzerKey = (String)fields[2];
		String errorKey = (String)fields[3];
		String weightStr = (String)fields[4];
		// Weight is stored as text and parsed here; a non-numeric value throws, and that exception
		// ends the whole read in getAnalyzerErrorDatasFromLbm.
		int weight = Integer.parseInt(weightStr);
		String extraDataString = (String)fields[5];
		
		
		errorData.setType(clsKey);
		errorData.setTimestamp(errorTime.getTime());
		errorData.setAnalyzerKey(analyzerKey);
		errorData.setErrorKey(errorKey);
		errorData.setWeight(weight);
		// Field 5 is handed to the subclass parser; an empty or null string leaves the new
		// object's data unset.
		errorData.loadData(extraDataString);
		
		
		this.analyzerErrorDatas.addErrorData(errorData);
		
		return errorData;
	}
	
	
	
	public LogBrowsingManager getLbm() {
		return lbm;
	}

	public void setLbm(LogBrowsingManager lbm) {
		this.lbm = lbm;
		try
		{
			this.lbm.getLinearDataBuilder().getLinearDataSource().goStart();
		}
		catch(Exception e)
		{
			
		}
	}

	/**
	 * Disposes the manager and drops the reference, so a later getAnalyzerErrorDatasFromLbm
	 * returns null.
	 */
	public void dispose()
	{
		if (lbm != null)
		{
			this.lbm.dispose();
		}
		
		lbm = null;
	}

	
}
