/*
 * Parses an interval such as "15 minutes" or "auto" into a count and a time unit and builds an
 * over-time function from them. The static table maps singular and plural unit words to DateUtil
 * unit constants. As a function group it adds its output columns during validation, and getStep
 * combines the two fields into one step.
 */
package zalmerio.eye.search.query.operation;

import java.util.HashMap;

import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.delegate.SearchDataOverTimeComputationFunction;
import zalmerio.eye.util.DateUtil;

public class OverTimeSearchComputationOperation extends SearchComputationOperation
{
	/**
	 * Stored in stepUnit when the text is "auto"; getStep then returns it unchanged.
	 */
	public static final long AUTO = -2;
	public static final String AUTO_TEXT = "auto"; //$NON-NLS-1$
	protected static final HashMap datesStringToSteps = new HashMap();
	static
	{
	        datesStringToSteps.put("seconds", new Long(DateUtil.SEC_UNIT)); //$NON-NLS-1$
	        datesStringToSteps.put("second", new Long(DateUtil.SEC_UNIT)); //$NON-NLS-1$
	        datesStringToSteps.put("minutes", new Long(DateUtil.MIN_UNIT)); //$NON-NLS-1$
	        datesStringToSteps.put("minute", new Long(DateUtil.MIN_UNIT)); //$NON-NLS-1$
	        datesStringToSteps.put("hours", new Long(DateUtil.HOUR_UNIT)); //$NON-NLS-1$
	        datesStringToSteps.put("hour", new Long(DateUtil.HOUR_UNIT)); //$NON-NLS-1$
	        datesStringToSteps.put("days", new Long(DateUtil.DAY_UNIT)); //$NON-NLS-1$
	        datesStringToSteps.put("day", new Long(DateUtil.DAY_UNIT)); //$NON-NLS-1$
	        datesStringToSteps.put("weeks", new Long(DateUtil.WEEK_UNIT)); //$NON-NLS-1$
	        datesStringToSteps.put("week", new Long(DateUtil.WEEK_UNIT)); //$NON-NLS-1$
	        datesStringToSteps.put("monthes", new Long(DateUtil.MONTH_UNIT)); //$NON-NLS-1$
	        datesStringToSteps.put("month", new Long(DateUtil.MONTH_UNIT)); //$NON-NLS-1$
	        datesStringToSteps.put("years", new Long(DateUtil.YEAR_UNIT)); //$NON-NLS-1$
	        datesStringToSteps.put("year", new Long(DateUtil.YEAR_UNIT)); //$NON-NLS-1$
	}

	/**
	 * Both stay -1 until updateData parses a value; "auto" sets only stepUnit.
	 */
	protected long unitCount = -1;
	protected long stepUnit = -1;

	
	public String getType()
	{
		return "overTime"; //$NON-NLS-1$
	}

	public int getOperationPositionPriority()
	{
		return OVER_TIME_POSITION_PROIRITY;
	}

	public boolean isFunctionGroup()
	{
		return true; 
	}

	public void updateData() throws Exception
	{
		if (operationData == null || operationData.length() == 0)
			throw new Exception("interval operator missing time parameters"); //$NON-NLS-1$

		// Lowercased here, so the table lookup below also matches "Minutes".
		String d = operationData.toLowerCase().trim();
		if (d.equalsIgnoreCase(AUTO_TEXT))
		{
			stepUnit = AUTO;
		}
		else
		{
		        // Splits on each single whitespace character, so exactly one space is needed: "15
		        // minutes" with two spaces gives three parts and is rejected.
		        String[] timeUnits = d.split("\\s"); //$NON-NLS-1$
		        if (timeUnits == null || timeUnits.length != 2) 
		                throw new Exception("interval operator arguments should be in the following format - n seconds/minutes/hours/days/weeks/monthes/years"); //$NON-NLS-1$
	
		        try
		        {
		        	// A failed parse, including numbers beyond int range, leaves unitCount
		        	// unchanged, so from its initial -1 the check below rejects it.
		        	unitCount = Integer.parseInt(timeUnits[0]);
		        }
		        catch (Exception e)
		        {
		        	// ignore
		        }
		        
		        Long l = (Long) datesStringToSteps.get(timeUnits[1]);
		        if (unitCount == -1 || l == null)
		                throw new Exception("interval operator arguments should be in the following format - n seconds/minutes/hours/days/weeks/monthes/years"); //$NON-NLS-1$
	
		        stepUnit = l.longValue();
		}
	}

	
	public long getUnitCount()
	{
		return unitCount;
	}

	public void setUnitCount(long unitCount)
	{
		this.unitCount = unitCount;
	}

	public long getStepUnit()
	{
		return stepUnit;
	}

	public void setStepUnit(long stepUnit)
	{
		this.stepUnit = stepUnit;
	}

	public SearchDataComputationFunction createSearchDataComputationFunction()
	{
		// Always returns a function carrying whatever fields are set, even -1 values if updateData
		// never ran.
		SearchDataOverTimeComputationFunction result = new SearchDataOverTimeComputationFunction();
		result.setStepUnit(getStepUnit());
		result.setUnitCount(getUnitCount());
		return result;
	}

	public long getStep()
	{
		// Example: "15 minutes" gives 15 * DateUtil.MIN_UNIT; "auto" gives AUTO (-2), and unset
		// gives -1.
		if (stepUnit > 0)
			return stepUnit * unitCount;
		else
			return stepUnit;
	}
}
