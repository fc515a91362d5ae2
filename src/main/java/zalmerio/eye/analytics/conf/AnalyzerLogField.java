package zalmerio.eye.analytics.conf;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.eye.data.log.LogRecord;

/**
 * Describes one value taken from a single log column, either the raw column text or text extracted
 * by a regular expression, optionally parsed into a Long.
 */
public class AnalyzerLogField
{
  
	
	protected String key;
	protected int logColumnIndex;
	protected String logColumnName;
	protected String regExp; //the regExp used to extract the field value from the log column
	protected String regExpMatcherGroups; //the match groups, comma separated
	protected boolean regExpDoMatch = false; //do the matching or not
	protected String sep;   //the separator used to create the key from the log fields!
	protected String computationLogicId;
	protected List dimensionLogFields; //used here only for dimension fields
	protected AnalyzerFieldStatistics[] fieldStatistics;
	
	protected boolean getNumericalValue = false;
	
	
	//pattern used to get the field value
	protected Pattern p;
	
	protected static final Logger log = Logger.getLogger(AnalyzerLogField.class);

	
  public AnalyzerLogField()
	{
		
	}
  
	public AnalyzerLogField(int colIndex)
	{
		this.logColumnIndex = colIndex;
	}
	
	public AnalyzerLogField(int colIndex, String colName)
	{
		this.logColumnIndex = colIndex;
		this.logColumnName = colName;
	}
	
	public AnalyzerLogField(String key
														, int logColumnIndex 
														, String logColumnName
														, String regExp 																											 
														, String sep
														, String computationLogicId
														, List dimensionLogFields
														, AnalyzerFieldStatistics[] fieldStatistics																													 
														)
	{
		this.key = key;
		this.logColumnIndex = logColumnIndex;
		this.logColumnName = logColumnName;
		this.regExp = regExp;
		this.sep = sep;
		this.computationLogicId = computationLogicId;
		this.dimensionLogFields = dimensionLogFields;
		this.fieldStatistics = fieldStatistics;
		
	}

	/**
	 * Copies the configured settings but leaves the column index, column name and dimension fields
	 * untouched. A null field changes nothing. Call init() afterwards, because a new regExp is
	 * only compiled there.
	 */
	public void updateFromAnalyzerField(AnalyzerField field, HashMap fieldsMapping)
	{
		if(field != null)
		{
			this.setKey(field.getKey());
			this.setRegExp(field.getRegExp());
			this.setRegExpMatcherGroups(field.getRegExpMatcherGroups());
			this.setRegExpDoMatch(field.isRegExpDoMatch());
			this.setSep(field.getSep());
			this.setComputationLogicId(field.getComputationLogicId());		
			this.setFieldStatistics(field.getFieldStatistics());
		}
	}

	/**
	 * Two fields are equal when they read the same column index, whatever their key, regExp or
	 * other settings.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if(super.equals(obj))
		{
			return true;
		}
		else if(obj instanceof AnalyzerLogField)
		{
			if(((AnalyzerLogField)obj).getLogColumnIndex() == getLogColumnIndex())
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}

	@Override
	public int hashCode() 
	{
		// Hashes the index's decimal text so that fields equal by column index share a hash code.
		return String.valueOf(getLogColumnIndex()).hashCode();
	}

	/**
	 * Must run before getFieldValue. Without it p stays null and the raw column text is returned
	 * unmatched.
	 */
	public void init()
	{
		if(regExp != null)
		{
			p = Pattern.compile(regExp);
		}
		
		
		//init dimension fields
		AnalyzerLogField[] dimensionFields = getDimensionLogFields();
		if(dimensionFields != null)
		{
			for(int i = 0; i < dimensionFields.length; i++)
			{
				// Dimension fields always get numeric parsing, so digit-only values come back as
				// Long.
				dimensionFields[i].setGetNumericalValue(true);
			}//end for i
		}// end if
	}
	
	
	/**
	 * Returns null when the column is null or nothing was extracted, otherwise a String or a Long.
	 * Example: regExp "(\d+)ms" in find mode on "took 42ms" gives "42", and with numeric parsing
	 * the Long 42.
	 */
	public Object getFieldValue(LogRecord record)
	{
		Object o = record.getFieldAt(logColumnIndex);
		if(o != null)
		{
			String s = o.toString();
			String v = null;
			if(p != null)
			{
				Matcher m = p.matcher(s);
				int[] groups = getMatcherGroups(); 
						
				if(groups == null || groups.length == 0)
				{
					//no groups configured - fall back to the default groups
		    	groups = createDefaultMatcherGroups(m);
				}
				
				if(!(groups == null || groups.length == 0)) // can at least try to extract something
				{
					if(isRegExpDoMatch())
					{
						// matches() needs the whole column text to fit the pattern, while find()
						// accepts the first occurrence anywhere.
						if(m.matches())
						{
							// The first group with a non-empty value wins, so the configured group
							// order sets the priority.
							for(int i = 0; i < groups.length; i++) //loop over matching groups!
							{
								if(groups[i] < 0) continue; //group could not be parsed
								v = m.group(groups[i]);
								if(!(v == null || v.length() == 0))
								{
									break;
								}
							}//end for i							
						}//end if m.matches()							
					}//end if use match
					else
					{
						if(m.find())
						{
							for(int i = 0; i < groups.length; i++) //loop over matching groups!
							{
								if(groups[i] < 0) continue; //group could not be parsed
								v = m.group(groups[i]);
								if(!(v == null || v.length() == 0))
								{
									break;
								}
							}//end for i														
						}//end m.find							
					}//end else use find
				}//end if group!=null					
			}//end if pattern
			else
			{
				v = s;
			}
			
			//check if we need to parse that into number
			if(!(v == null || v.length() == 0))
			{
				// A lone "-" is returned as a String even when numeric parsing is on.
				if(v.equals("-")) //if we see "-" - no point to parse that!
				{
				}//end if v==-
				else if(isGetNumericalValue())
				{
					//check the first char
					char c = v.charAt(0);
					// Only text starting with a digit is parsed, so "-5" stays a String. "12abc"
					// fails to parse and is also returned as a String.
					if(Character.isDigit(c))
					{
						try
						{
							long vl = Long.parseLong(v);
							return new Long(vl);
						}
						catch(Exception e)
						{
						}
					}
				}
			}
			
			return v;			
		}
		
		return null;
	}
	
	protected int[] getMatcherGroups()
	{
		
		
		String matcherGroups = getRegExpMatcherGroups();
		if(matcherGroups != null)
		{
			//parse the matcherGroups string - e.g. 1,2,3
			String[] groups = matcherGroups.split(",");
			int[] result = new int[groups.length];
			//by default fill the values with -1
			Arrays.fill(result, -1);
			for(int i = 0; i < groups.length; i++)
			{
				try
				{
					result[i] = Integer.parseInt(groups[i]);
				}
				catch(Exception e)
				{
					log.error("Failed to parse find group " + groups[i], e);
				}
			}
			return result;
		}
		return null;
	}
	
	protected int[] createDefaultMatcherGroups(Matcher m)
	{
  	if(m != null)
  	{
  		int groupCount = m.groupCount();
  		//no capturing groups - use group 0, the whole match
  		if(groupCount == 0)
  		{
  			// A new int[1] holds {0}, so the whole match is used.
  			return new int[1];
  		}
  		else
  		{
  			// Example: three capturing groups give {1,2,3}.
  			int[] result = new int[groupCount];
  			for(int i = 0; i < result.length; i++)
  			{
  				result[i] = i + 1; //start from group 1 because group 0 is reserved for the whole pattern!
  			}
  			return result;
  		}//end else
  	}//end if m != null
  	
  	return null;
	}
	
	//helper functions
	//returns the dimension field with the given key
	public AnalyzerLogField getDimensionLogFieldByKey(String key)
	{
		// An empty list or a null key gives null. Otherwise the first field whose key matches is
		// returned.
		if(dimensionLogFields == null || dimensionLogFields.size() <= 0)
		{
			return null;
		}
		else if(key == null)
		{
			return null;
		}
		else
		{
			AnalyzerLogField field = null;
			for(int i = 0; i < dimensionLogFields.size(); i++)
			{
				field = (AnalyzerLogField)dimensionLogFields.get(i);
				if(field.getKey() != null && field.getKey().equals(key))
				{
					return field;
				}
			}//end for i
		}//end else	
		return null;		
	}	

	
	public String getKey()
	{
		return key;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public int getLogColumnIndex()
	{
		return logColumnIndex;
	}
	
	public void setLogColumnIndex(int logColumnIndex)
	{
		this.logColumnIndex = logColumnIndex;
	}
	
	public String getLogColumnName()
	{
		return logColumnName;
	}
	
	public void setLogColumnName(String logColumnName)
	{
		this.logColumnName = logColumnName;
	}
	
	
	public AnalyzerFieldStatistics[] getFieldStatistics()
	{
		return fieldStatistics;
	}

	public void setFieldStatistics(AnalyzerFieldStatistics[] fieldStatistics)
	{
		this.fieldStatistics = fieldStatistics;
	}

	/**
	 * Returns a new array on each call. Its elements are the same objects held in the list.
	 */
	public AnalyzerLogField[] getDimensionLogFields()
	{
		if(dimensionLogFields != null)
		{
			return (AnalyzerLogField[])dimensionLogFields.toArray(
					new AnalyzerLogField[dimensionLogFields.size()]);
		}
		return null;
	}
	
	public void setDimensionLogFields(List dimensionLogFields)
	{
		this.dimensionLogFields = dimensionLogFields;
	}
		
	public String getRegExp()
	{
		return regExp;
	}

	public void setRegExp(String regExp)
	{
		this.regExp = regExp;
	}

	public String getRegExpMatcherGroups()
	{
		return regExpMatcherGroups;
	}
	
	public void setRegExpMatcherGroups(String regExpMatcherGroups)
	{
		this.regExpMatcherGroups = regExpMatcherGroups;
	}
		
	public boolean isRegExpDoMatch()
	{
		return regExpDoMatch;
	}

	public void setRegExpDoMatch(boolean regExpDoMatch)
	{
		this.regExpDoMatch = regExpDoMatch;
	}

	public String getSep()
	{
		return sep;
	}

	public void setSep(String sep)
	{
		this.sep = sep;
	}
	
	public String getComputationLogicId()
	{
		return computationLogicId;
	}

	public void setComputationLogicId(String computationLogicId)
	{
		this.computationLogicId = computationLogicId;
	}

	public boolean isGetNumericalValue()
	{
		return getNumericalValue;
	}

	public void setGetNumericalValue(boolean getNumericalValue)
	{
		this.getNumericalValue = getNumericalValue;
	}
	
	
}
