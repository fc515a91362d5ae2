/*
 * Computes a field value as the whole-number ratio of two other log fields read from the same
 * record, instead of reading its own column. updateFromAnalyzerField applies the base settings,
 * then looks up the nominator and denominator fields by the ids a RatioAnalyzerField carries;
 * until both are found, getFieldValue returns null for every record.
 */
package zalmerio.eye.analytics.conf;

import java.util.HashMap;
import java.util.List;

import zalmerio.eye.analytics.analyzer.impl.columnstatistics.RatioAnalyzerField;
import zalmerio.eye.data.log.LogRecord;

public class RatioAnalyzerLogField extends AnalyzerLogField
{

	protected AnalyzerLogField nominatorField;
	protected AnalyzerLogField denominatorField;
	
	public RatioAnalyzerLogField()
	{
		
	}
  
	public RatioAnalyzerLogField(int colIndex)
	{
		super(colIndex);
	}
	
	public RatioAnalyzerLogField(int colIndex, String colName)
	{
		super(colIndex, colName);
	}
	
	
	public RatioAnalyzerLogField(String key
														, int logColumnIndex 
														, String logColumnName
														, String regExp 																										 
														, String sep
														, String computationLogicId
														, List dimensionLogFields
														, AnalyzerFieldStatistics[] fieldStatistics																							 
														)
	{
		super(key, logColumnIndex, logColumnName, regExp, sep, computationLogicId, dimensionLogFields, fieldStatistics);														
	}	
	
	
	public void updateFromAnalyzerField(AnalyzerField field, HashMap fieldsMapping)
	{
		super.updateFromAnalyzerField(field, fieldsMapping);
		
		if(field instanceof RatioAnalyzerField)
		{
			RatioAnalyzerField ratioField = (RatioAnalyzerField)field;
			String nominatorFieldId = ratioField.getNominatorFieldId();
			// fieldsMapping maps an id to a List of AnalyzerLogField; only the first entry of each
			// list is used.
			if(fieldsMapping != null && nominatorFieldId != null && nominatorFieldId.length() > 0)
			{
				List fieldsList = (List)fieldsMapping.get(nominatorFieldId);
				
				if(fieldsList != null && fieldsList.size() > 0)
				{
					AnalyzerLogField nominatorField = (AnalyzerLogField)fieldsList.get(0);
					if(nominatorField != null)
					{
						String denominatorFieldId = ratioField.getDenominatorFieldId();
						//continue only if we found the nominator field!
						if(denominatorFieldId != null && denominatorFieldId.length() > 0)
						{
							fieldsList = (List)fieldsMapping.get(denominatorFieldId);
							
							if(fieldsList != null && fieldsList.size() > 0)
							{
								AnalyzerLogField denominatorField = (AnalyzerLogField)fieldsList.get(0);
								if(denominatorField != null)
								{
									// Both references are set together only when both lookups
									// succeed; a partial match keeps whatever was set before.
									this.setNominatorField(nominatorField);
									this.setDenominatorField(denominatorField);
								}//end if denominatorField != null
							}//end if fieldsList != null
						}//end if denominatorFieldId != null
					}//end if nominatorField != null
				}//end  if fieldsList != null
			}//end if fieldsMapping != null
		}//end if field instanceof RatioAnalyzerField
	}//end method updateFromAnalyzerField	
	
	@Override
	public Object getFieldValue(LogRecord record)
	{
		if(this.nominatorField != null && this.denominatorField != null)
		{
			Object nominator = this.nominatorField.getFieldValue(record);
			if(nominator != null)
			{
				// A referenced field returns a Long only when its numeric mode is on and its text
				// starts with a digit and parses as a long; otherwise it returns a String and the
				// ratio is null.
				if(nominator instanceof Long)
				{
					Object denominator = this.denominatorField.getFieldValue(record);
					if(denominator != null)
					{
						if(denominator instanceof Long)
						{
							long nom = ((Long)nominator).longValue();
							long denom = ((Long)denominator).longValue();
							// Dividing as doubles by zero would give infinity and cast to
							// Long.MAX_VALUE, so zero yields null instead.
							if(denom == 0)
							{
								return null;
							}
							else
							{
								// The cast truncates toward zero: 7 and 2 give 3.5, returned as 3;
								// -7 and 2 give -3.
								double v = (double)nom/denom;
								return new Long((long)v);
							}//end else
						}//end if denominator instanceof Long
					}//end if denominator != null							
				}//end if nominator instanceof Long
			}//end nominator !=null
		}//end if nominatorField != null && denominatorField !=null
		
		return null;	
	}
	
	public AnalyzerLogField getNominatorField()
	{
		return nominatorField;
	}

	public void setNominatorField(AnalyzerLogField nominatorField)
	{
		this.nominatorField = nominatorField;
	}

	public AnalyzerLogField getDenominatorField()
	{
		return denominatorField;
	}

	public void setDenominatorField(AnalyzerLogField denominatorField)
	{
		this.denominatorField = denominatorField;
	}

	
}
