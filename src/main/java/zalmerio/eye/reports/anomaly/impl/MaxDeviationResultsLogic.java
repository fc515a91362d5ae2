/*
 * Merges anomaly results from two sources at three levels. The dimension level reuses the
 * time-unit merge, then applies the context merge to each context of the base.
 */
package zalmerio.eye.reports.anomaly.impl;

import java.util.Iterator;

import zalmerio.eye.reports.anomaly.admin.AnomalyResultsLogic;
import zalmerio.eye.reports.anomaly.result.AnomalyContextResult;
import zalmerio.eye.reports.anomaly.result.AnomalyDimTimeUnitResult;
import zalmerio.eye.reports.anomaly.result.AnomalyTimeUnitResult;

/**
 * Keeps the larger deviation: of two results the one with the higher percent wins, over the time
 * range of both; dimension results are merged context by context.
 */
public class MaxDeviationResultsLogic implements AnomalyResultsLogic
{
	public AnomalyTimeUnitResult mergeResults(AnomalyTimeUnitResult result, AnomalyTimeUnitResult baseResult)
	{
		// When one side is null the other is returned as it is, not cloned, and two nulls give
		// null; the other two methods do the same.
		if (result == null)
			return baseResult;
		if (baseResult == null)
			return result;
		// The merge works on a clone, so result itself is not the object merged into.
		AnomalyTimeUnitResult merged = (AnomalyTimeUnitResult)result.clone();
		merged.mergeResults(new AnomalyTimeUnitResult[] {baseResult});
		return merged;
	}

	public AnomalyTimeUnitResult mergeResults(AnomalyDimTimeUnitResult result, AnomalyDimTimeUnitResult baseResult)
	{
		if (result == null)
			return baseResult;
		if (baseResult == null)
			return result;
		AnomalyDimTimeUnitResult merged = (AnomalyDimTimeUnitResult)result.clone();
		merged.mergeResults(new AnomalyTimeUnitResult[] {baseResult});
		// Only the base's contexts are visited; contexts found only in result are not touched
		// here.
		Iterator it = baseResult.getContextResults().keySet().iterator();
		while (it.hasNext())
		{
			String context = (String)it.next();
			AnomalyContextResult base = baseResult.getResultByContext(context);
			AnomalyContextResult own = merged.getResultByContext(context);
			// A context missing from result takes the base's own object, not a copy.
			merged.addAnomalyContextResult((own == null) ? base : mergeResults(own, base));
		}
		return merged;
	}

	public AnomalyContextResult mergeResults(AnomalyContextResult result, AnomalyContextResult baseResult)
	{
		if (result == null)
			return baseResult;
		if (baseResult == null)
			return result;
		// The higher percent wins and ties go to result. For example, result at 40 and base at 55
		// give a clone of base.
		return (AnomalyContextResult)((baseResult.getPercent() > result.getPercent()) ? baseResult : result).clone();
	}
}
