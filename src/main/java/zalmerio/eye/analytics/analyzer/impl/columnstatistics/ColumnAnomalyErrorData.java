/*
 * Error data for a column anomaly, held as a HashMap with a path sequence and its average time
 * statistics under the keys "pathSequence" and "pathAverageTimeStats". getExtraDataString writes
 * both as text, each followed by the error separator. setExtraDataString splits such text back and
 * rebuilds the two objects through their loadFromString methods.
 */
package zalmerio.eye.analytics.analyzer.impl.columnstatistics;

import java.util.HashMap;

import zalmerio.eye.analytics.analyzer.error.AnalyzerErrorData;
import zalmerio.eye.analytics.analyzer.impl.path.sequence.PathSequence;
import zalmerio.eye.analytics.analyzer.impl.path.stats.PathAverageTimeStats;
import zalmerio.eye.util.ZalmerioUtil;

public class ColumnAnomalyErrorData extends AnalyzerErrorData{

		
	public ColumnAnomalyErrorData()
	{
		
	}


	// get the string that represent extra data about this error
	// this will be written to disk
	@Override
	protected String getExtraDataString() {

		if (data == null)
		{
			return null;
		}
		
		StringBuffer sb = new StringBuffer();
		
		HashMap dataMap = (HashMap)data;
		
		PathSequence pathSequence = (PathSequence)dataMap.get("pathSequence");
		
		PathAverageTimeStats pathAverageTimeStats = (PathAverageTimeStats)dataMap.get("pathAverageTimeStats");
		
		boolean onlyNamesNoIds = true;
		boolean includeItsTotalTime = true;
		boolean hasParents = false;
		boolean useXporeIds = true;
		
		// Both map entries must be present, since each is dereferenced without a null check; the
		// flags select names without ids, total time included, no parents and useXporeIds.
		sb.append(pathSequence.getPathSequenceString(onlyNamesNoIds,includeItsTotalTime,hasParents,useXporeIds) + ANALYZER_ERROR_SEPERATOR);
		
		sb.append(pathAverageTimeStats.toString() + ANALYZER_ERROR_SEPERATOR);
		
		return sb.toString();
	}


	//parse the extra data string back into the data map
	@Override
	protected void setExtraDataString(String data) {
		
		//pathSequence$;$pathAverageTimeStats
		
		if (data == null || data.equals(""))
		{
			return;
		}
		
		HashMap dataMap = new HashMap();
		
		String[] values = ZalmerioUtil.split(data, ANALYZER_ERROR_SEPERATOR);
		
		if (values == null || values.length <=0)
		{
			setData(dataMap);
			return;
		}
		
		
		String pathSequenceString = values[0];
		PathSequence pathSequence = new PathSequence();
		pathSequence.loadFromString(pathSequenceString);
		dataMap.put("pathSequence", pathSequence);
		

		// Text holding only the path part yields a map without a "pathAverageTimeStats" entry.
		if (values.length > 1)
		{
			String pathAverageTimeStatsString = values[1];	

        	PathAverageTimeStats pathAverageTimeStats = new PathAverageTimeStats();
        	pathAverageTimeStats.loadFromString(pathAverageTimeStatsString);
        	dataMap.put("pathAverageTimeStats", pathAverageTimeStats);

		}

		
		
		// The new map replaces any earlier data, so loading twice keeps only the last parse.
		setData(dataMap);
		
	}
}
