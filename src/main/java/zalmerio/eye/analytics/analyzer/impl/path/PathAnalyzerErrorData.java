/*
 * Converts this error data's map to and from one string: the path sequence, then optional
 * average-time stats, each followed by the "$;$" marker. getExtraDataString serializes the map
 * held in data, and setExtraDataString splits such a string and rebuilds the map through setData.
 */
package zalmerio.eye.analytics.analyzer.impl.path;

import java.util.HashMap;

import zalmerio.eye.analytics.analyzer.error.AnalyzerErrorData;
import zalmerio.eye.analytics.analyzer.impl.path.sequence.PathSequence;
import zalmerio.eye.analytics.analyzer.impl.path.stats.PathAverageTimeStats;
import zalmerio.eye.util.ZalmerioUtil;

public class PathAnalyzerErrorData extends AnalyzerErrorData{		
		
	@Override
	protected String getExtraDataString(){		
		// With no data the result is null, not a string.
		if (data == null){
			return null;
		}
		
		StringBuffer sb = new StringBuffer();
		
		HashMap map = (HashMap)data;
		PathSequence sequence = (PathSequence)map.get(PathSequence.PATH_SEQUENCES_TYPE);
				
		PathAverageTimeStats averageTimeStats = (PathAverageTimeStats)map.get("pathAverageTimeStats");
		
		// Both the one-line flag and the write-string flag are set, so the short-string flag has
		// no effect and node write strings are joined by " -> ", giving e.g. "s1,a -> b".
		sb.append(sequence.getPathSequenceString(true, true, false, true));
		sb.append("$;$");
		
		// Stats are optional; when absent, only the sequence segment is written, e.g. "s1,a ->
		// b$;$".
		if (averageTimeStats != null){
			sb.append(averageTimeStats.toString());
			sb.append("$;$");
		}
				
		return sb.toString();
	}
	
	@Override
	protected void setExtraDataString(String extraDataString){		
		// Null or empty input returns before setData, so existing data stays unchanged.
		if (extraDataString == null || extraDataString.equals("")){
			return;
		}
				
		HashMap map = new HashMap();
		
		String[] strings = ZalmerioUtil.split(extraDataString, "$;$");
		
		String pathSequenceString = null;
		PathSequence pathSequence = null;
		
		if (strings != null && strings.length > 0){
			pathSequenceString = strings[0];
			pathSequence = new PathSequence();
			pathSequence.loadFromString(pathSequenceString);
			map.put(PathSequence.PATH_SEQUENCES_TYPE, pathSequence);
			
			// A second segment exists only when stats were written; without it the stats key is
			// left out of the map.
			if (strings.length > 1){
				String pathAverageTimeStatsString = strings[1];
				PathAverageTimeStats pathAverageTimeStats = new PathAverageTimeStats();
				pathAverageTimeStats.loadFromString(pathAverageTimeStatsString);
				map.put("pathAverageTimeStats", pathAverageTimeStats);
			}
		}				
			
		setData(map);
	}
}
