/*
 * Splits a stream of timestamps into minute, hour, day and overall frames, and merges the results
 * of a list of child aggregators into those frames. A LogTimeFrameAggregator, built in
 * createMainAggregator with a reference back to this object, does the actual aggregation.
 * updateResult takes each new time, opens a new current frame when a boundary is crossed, and
 * parks finished finer frames in per-unit caches. Those caches wait until the coarser frame
 * closes, when aggregateCacheResults merges them through each child's mergeResults. doFinal and
 * prepareDataForConsumer flush the remaining caches in hour, day, all order, and with a consumer
 * configured invokeConsumer hands data over and reset starts a fresh result tree. Frame boundaries
 * come from reused Calendar objects, so they follow the default time zone.
 */
package zalmerio.eye.data.aggregate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import zalmerio.eye.analytics.analyzer.AnalyzerHelper;
import zalmerio.eye.data.aggregate.admin.AggregationConf;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;

public class TimeFrameAggragator  extends AbstractAggregator{
	
	public static final String TIME_FRAME_AGGREGATOR_TYPE = "TIME_FRAME_AGGREGATOR";
	public static final String TIME_FRAMES_AGGREGATOR_TYPE = "TIME_FRAMES_AGGREGATOR";
	
	public static final String AGGREGATION_RESULT = "AGGREGATION_RESULT";
	
	/**
	 * Frame lengths in milliseconds: 60,000 is one minute, 3,600,000 is 60 minutes and 86,400,000
	 * is 24 hours; each frame's end is its start plus one of these.
	 */
	public static final long MINUTE = 60000;
	public static final long HOUR = 3600000;
	public static final long DAY = 86400000;
	
	/**
	 * Root result holding every frame by unit; createResult replaces it, so references to the old
	 * tree stop receiving frames.
	 */
	protected TimeFramesAggregatorResults timeResult;
	/**
	 * Frame the children are currently filling; null before the first updateResult and again after
	 * reset, which is how updateResult detects a first call.
	 */
	protected TimeFrameAggregatorResult currentResult;
	
	protected ArrayList aggregators = new ArrayList();
	
	/**
	 * Maps "hour", "day" and "all" to frames waiting to be merged into the next coarser frame;
	 * lists exist only for units enabled in conf and are recreated on each first call.
	 */
	protected HashMap cacheResults = new HashMap();
	
	/**
	 * Time of the previous updateResult call; the initial -1 lies just before the epoch, so a
	 * first call with a current time lands in a different minute, hour and day.
	 */
	protected long lastTime = -1;
	/**
	 * Highest time handed to the consumer query; it is only ever raised.
	 */
	protected long maxTime = -1;
	/**
	 * Only HOUR and DAY make updateResult push frame lists to the children; -1 disables it.
	 */
	protected long dumpInterval = DAY;
	
	protected Aggregator mainAggregator;
	
	/**
	 * Set once a time earlier than the previous one arrives; from then on new frames are looked up
	 * among existing ones and the final all merge sorts its cache. No method here clears it.
	 */
	protected boolean needsToSort = false;
	
	protected AggregationDataConsumer aggDataConsumer = null;
	protected AggregationDataQuery aggDataQuery = null;
	
	/**
	 * Reused across calls: lastCal and newCal are truncated step by step to minute, hour and day
	 * so each unit compares the same two times, while lastDumpCal tracks the dump boundary.
	 */
	protected Calendar lastCal = null;
	protected Calendar newCal = null;
	protected Calendar lastDumpCal = null;
	
	public TimeFrameAggragator()
	{
		
	}
	
	/**
	 * Goes through the List overload, which copies the elements into the existing list, so later
	 * changes to the array are not seen.
	 */
	public void setAggreagators(Aggregator[] aggregators)
	{
		setAggreagators(Arrays.asList(aggregators));
	}

	/**
	 * createMainAggregator passes the inherited conf field, so it runs after super.init(conf);
	 * invokeConsumer is only used when both consumer and query are non-null.
	 */
	public void init(AggregationConf conf) {
		super.init(conf);
		createMainAggregator();
		
		aggDataConsumer = conf.getAggDataConsumer();
		aggDataQuery = conf.getAggDataQuery();
	}
	@Override
	public void init()
	{
		super.init();
	}
	
	/**
	 * The main aggregator gets this instance and the inherited status; aggregate rebuilds it
	 * lazily if it is missing.
	 */
	protected void createMainAggregator()
	{
		LogTimeFrameAggregator agg = new LogTimeFrameAggregator();
		agg.setTimeFrameAgg(this);
		agg.init(conf);
		
		agg.setStatus(super.getStatus());
		
		mainAggregator = agg;
	}
	
	/**
	 * Order matters: getAnalyticsAggregator takes the last match and mergeResults sums totals
	 * during the first child's pass.
	 */
	public void setAggreagators(List list)
	{
		aggregators.clear();
		aggregators.addAll(list);
	}
	
	/**
	 * Delegates to the main aggregator and mirrors its execution status; a null result leaves the
	 * status unchanged.
	 */
	public AggregationResult aggregate(boolean updateAnalytics)
	{
		if(mainAggregator == null)
		{
			createMainAggregator();
		}
		
		AggregationResult result = mainAggregator.aggregate(updateAnalytics);
		
		if(result != null)
		{
			this.setExecStatus(result.getExecStatus());
		}
		
		return result;
	}
	
	
	/**
	 * Starting from the finest enabled unit, each unit compares the truncated previous and new
	 * times; on a change it opens a new current frame or merges its cache into a finished frame,
	 * and passes on what the coarser cache should receive. Example with minute and hour: from
	 * 10:59:30 to 11:00:10 a minute frame 11:00 to 11:01 opens, the hour cache merges into 10:00
	 * to 11:00, and the new minute joins the hour cache.
	 */
	public void updateResult(long newTime)
	{
		// Pending data is offered before this time is processed; a time after a positive conf end
		// time is then dropped entirely, leaving lastTime untouched.
		if(aggDataConsumer != null && aggDataQuery != null)
		{
			invokeConsumer(newTime, true);
			
			long endTime = conf.getEndTime();
			
			if(endTime > 0 && newTime > endTime)
			{
				return;
			}
		}
		
		
		// Also true on the first call after reset; the caches are rebuilt then, discarding
		// anything left in them.
		boolean isFirst = currentResult == null;
		if(isFirst)
		{
			if(conf.isHourDis())
			{
				cacheResults.put("hour", new ArrayList());
			}
			
			if(conf.isDayDis())
			{
				cacheResults.put("day", new ArrayList());
			}
			if(conf.isTotal())
			{
				cacheResults.put("all", new ArrayList());
			}
		}
		
		if(lastCal == null)
		{
			lastCal = Calendar.getInstance();
		}
		// Clearing seconds and milliseconds makes times within the same minute compare equal.
		lastCal.setTimeInMillis(lastTime);
		lastCal.set(Calendar.MILLISECOND, 0);
		lastCal.set(Calendar.SECOND, 0);
		
		if(newCal == null)
		{
			newCal = Calendar.getInstance();
		}
		newCal.setTimeInMillis(newTime);
		newCal.set(Calendar.MILLISECOND, 0);
		newCal.set(Calendar.SECOND, 0);
		
		if(lastDumpCal == null)
		{
			lastDumpCal = Calendar.getInstance();
		}
		
		lastDumpCal.setTimeInMillis(lastTime);
		lastDumpCal.set(Calendar.MILLISECOND, 0);
		lastDumpCal.set(Calendar.SECOND, 0);
		
		boolean needToUpdate = false;
		
		boolean ignoreCache = false;
		
		// lastTime moves on here, but the comparisons below use the calendars already set from the
		// old value.
		lastTime = newTime;
		
		TimeFrameAggregatorResult result = null;
		
		//minute
		long lastCalMs = lastCal.getTimeInMillis();
		long newCalMs = newCal.getTimeInMillis();
		// Without minute distribution this block is skipped and result stays null for the hour
		// step.
		if(conf.isMinDis() && lastCalMs != newCalMs)
		{
			
			if(newCalMs < lastCalMs)
			{
				needsToSort = true;
			}
			
				// After out-of-order input, an existing minute frame for this start is restored
				// into the children instead of starting empty.
				if(needsToSort)
				{
					TimeFrameAggregatorResult tfResult = this.getTimeResult().getTimeFrameResult("minute", newCalMs);
					if(tfResult != null)
					{
						this.resetToOldResult(tfResult);
					}
					else
					{
						createCurrentResult();	
					}
				}
				else
				{
					createCurrentResult();	
				}
				
				// The span is set as the frame opens, so a frame for 11:00 covers 11:00 to 11:01.
				result = currentResult;
				result.setStartTime(newCalMs);
				result.setEndTime(newCalMs+MINUTE);
				
			
		}
		
		// Clearing minutes turns all three calendars into hour starts for the next comparison.
		lastCal.set(Calendar.MINUTE, 0);
		newCal.set(Calendar.MINUTE, 0);
		lastDumpCal.set(Calendar.MINUTE, 0);
		
		//hour
		lastCalMs = lastCal.getTimeInMillis();
		newCalMs = newCal.getTimeInMillis();
		if(conf.isHourDis())
		{
		
			// On a first call an opened minute frame does not close an hour; it falls to the
			// branch below and just joins the hour cache.
			if(lastCalMs != newCalMs && 
					(result == null || !isFirst))
			{
				
				if(newCalMs < lastCalMs)
				{
					needsToSort = true;
				}
				
				// No minute frame was opened, so hours are the finest unit and the new hour
				// becomes the current frame.
				if(result == null)
				{
					if(needsToSort)
					{
						TimeFrameAggregatorResult tfResult = this.getTimeResult().getTimeFrameResult("hour", newCalMs);
						if(tfResult != null)
						{
							this.resetToOldResult(tfResult);
						}
						else
						{
							createCurrentResult();	
						}
					}
					else
					{
						createCurrentResult();	
					}
					result = currentResult;
					
					if(result != null)
					{
						result.setStartTime(newCalMs);
						result.setEndTime(newCalMs+HOUR);
					}
				}
				else
				{
					// The new minute frame is held back so it joins the cache only after the old
					// hour's frames are merged.
					TimeFrameAggregatorResult tmpResult = result;
				
					// The merged frame belongs to the hour just left, so its span comes from
					// lastCalMs; it is the result passed on to the day step.
					result = aggregateCacheResults("hour", true);
					if(result != null)
					{
						result.setStartTime(lastCalMs);
						result.setEndTime(lastCalMs+HOUR);
					}
					
					// Restores each child's hour-level state from an existing frame for the new
					// hour, if one was recorded.
					if(needsToSort)
					{
						TimeFrameAggregatorResult tfResult = this.getTimeResult().getTimeFrameResult("hour", newCalMs);
						if(tfResult != null)
						{
							this.resetToOldUnitResult(tfResult, "hour");
						}
					}
					
					ArrayList list = (ArrayList)cacheResults.get("hour");
					list.add(tmpResult);
				}
				
				
			}
			else if(result != null)
			{
				// Same hour: the new minute frame waits for the hour merge, and ignoreCache keeps
				// it out of the day and all caches so it is counted once.
				ArrayList list = (ArrayList)cacheResults.get("hour");
				list.add(result);
				
				ignoreCache = true;
			}
		}
			
		// With an hourly dump, crossing an hour sets the update flag.
		if(dumpInterval != -1 && dumpInterval == HOUR
				&& lastDumpCal.getTimeInMillis() != newCalMs)
		{
			needToUpdate = true;
		}
		
		lastCal.set(Calendar.HOUR_OF_DAY, 0);
		newCal.set(Calendar.HOUR_OF_DAY, 0);
		
		// For a daily dump lastDumpCal is cut to the day start, so the check below compares days.
		if(dumpInterval == DAY)
		{
			lastDumpCal.set(Calendar.HOUR_OF_DAY, 0);
		}
		
		//day
		lastCalMs = lastCal.getTimeInMillis();
		newCalMs = newCal.getTimeInMillis();
		if(conf.isDayDis() )
		{
			// As for hours, a first call does not close a day when a finer frame was opened.
			if(lastCalMs != newCalMs 
					&& (result == null || !isFirst))
			{
				
				if(newCalMs < lastCalMs)
				{
					needsToSort = true;
				}
				
				// Neither minute nor hour frames exist, so the new day becomes the current frame.
				if(result == null)
				{
					if(needsToSort)
					{
						TimeFrameAggregatorResult tfResult = this.getTimeResult().getTimeFrameResult("day", newCalMs);
						if(tfResult != null)
						{
							this.resetToOldResult(tfResult);
						}
						else
						{
							createCurrentResult();	
						}
					}
					else
					{
						createCurrentResult();	
					}
					result = currentResult;
					
					if(result != null)
					{
						result.setStartTime(newCalMs);
						result.setEndTime(newCalMs+DAY);
					}
				}
				else
				{
					TimeFrameAggregatorResult tmpResult = result;
					
					// With minute and hour distribution, tmpResult is the merged last hour of the
					// previous day, so it belongs in that day's merge.
					boolean prevDayHour = conf.isMinDis() && conf.isHourDis();
					if(prevDayHour)
					{
						((ArrayList)cacheResults.get("day")).add(tmpResult);
					}
					
					// The merged frame covers the day just left and is passed on to the all cache.
					result = aggregateCacheResults("day", true);
					if(result != null)
					{
						result.setStartTime(lastCalMs);
						result.setEndTime(lastCalMs+DAY);
					}
					
					if(needsToSort)
					{
						TimeFrameAggregatorResult tfResult = this.getTimeResult().getTimeFrameResult("day", newCalMs);
						if(tfResult != null)
						{
							this.resetToOldUnitResult(tfResult, "day");
						}
					}
					
					// Here tmpResult starts in the new day, so it opens the next day's cache after
					// the merge.
					if(!prevDayHour)
					{
						ArrayList list = (ArrayList)cacheResults.get("day");
						list.add(tmpResult);
					}
				}
			}
			else if(result != null && !ignoreCache)
			{
				// Same day: the frame waits in the day cache unless it was already cached for an
				// hour.
				ArrayList list = (ArrayList)cacheResults.get("day");
				list.add(result);
				
				ignoreCache = true;
			}
		}
		
		if(dumpInterval != -1 && dumpInterval == DAY
				&& lastDumpCal.getTimeInMillis() != newCalMs)
		{
			needToUpdate = true;
		}
		
		
			// With only a total, one current frame is created once and reused for the whole run;
			// otherwise each result not already cached at a finer unit waits in the all cache.
			if(conf.isTotal())
			{
				if(result == null)
				{
					if(currentResult == null)
					{
						createCurrentResult();
						result = currentResult;
					}

				}
				else if(!ignoreCache)
				{
					ArrayList list = (ArrayList)cacheResults.get("all");
					list.add(result);
				}
			}
				
			// Children are updated only after a dump boundary and never on a first call.
			if(needToUpdate && !isFirst)
			{
				this.updateResultsLists();
			}
		
	}
	
	/**
	 * Replaces the whole result tree and clears currentResult, so the next updateResult behaves as
	 * a first call.
	 */
	protected void reset()
	{
		createResult();
		currentResult = null;
	}
	
	/**
	 * Finishes the analytics child first, then merges the open hour and day caches around the last
	 * seen time, each merged frame feeding the next coarser cache, and finally the all cache. All
	 * of that needs a total in conf; the consumer then gets the final non-incremental call with
	 * the highest time seen.
	 */
	@Override
	public void doFinal() {
		boolean hasAnalytics = false;
		
		if(timeResult != null && conf.isTotal())
		{
			
			AnalyticsAggregator agg = this.getAnalyticsAggregator();
			if(agg != null)
			{
				hasAnalytics = true;
				agg.doFinal();
			}
			
			TimeFrameAggregatorResult result = null;
			
			if(lastCal == null)
			{
				lastCal = Calendar.getInstance();
			}
			// Cut to the hour start: the open hour is the one containing lastTime, so 10:47 gives
			// a frame 10:00 to 11:00.
			lastCal.setTimeInMillis(lastTime);
			lastCal.set(Calendar.MILLISECOND, 0);
			lastCal.set(Calendar.SECOND, 0);
			lastCal.set(Calendar.MINUTE, 0);
			
			long lastCalMs = lastCal.getTimeInMillis(); 
			if(conf.isHourDis())
			{
				result = aggregateCacheResults("hour", true);
				if(result != null)
				{
					result.setStartTime(lastCalMs);
					result.setEndTime(lastCalMs+HOUR);
				}
				
			}
			
			lastCal.set(Calendar.HOUR_OF_DAY, 0);
			lastCalMs = lastCal.getTimeInMillis(); 
			if(conf.isDayDis())
			{
				if(result != null)
				{
					ArrayList list = (ArrayList)cacheResults.get("day");
					list.add(result);
				}
				
				result = aggregateCacheResults("day", true);
				if(result != null)
				{
					result.setStartTime(lastCalMs);
					result.setEndTime(lastCalMs+DAY);
				}
			}
			
			
			if(conf.isTotal())
			{
				if(result != null)
				{
					ArrayList list = (ArrayList)cacheResults.get("all");
					list.add(result);
				}
				
				// The third argument takes the span from the first and last cached frames; with
				// nothing cached the current frame stands in, as in a total-only run.
				result = aggregateCacheResults("all", true, true);
				
				if(result == null)
				{
					result = currentResult;
				}
				
				// A zero start or end means no span was set; the root result's bounds fill it.
				if(result != null && result.getStartTime() == 0)
				{
					result.setStartTime(timeResult.getStartTime());
				}
				
				if(result != null && result.getEndTime() == 0)
				{
					result.setEndTime(timeResult.getEndTime());
				}
			}
			
			if(hasAnalytics)
			{
				updateTotalAnalyticsEvents();
			}
		
		}
		
		// maxTime may already be higher from earlier consumer calls; it never moves backwards.
		if(lastTime > maxTime)
		{
			maxTime = lastTime;
		}
		
		if(this.aggDataConsumer != null && this.aggDataQuery != null)
		{
			invokeConsumer(maxTime,false);
		}
	}
	

	/**
	 * Scans every child and returns the last AnalyticsAggregator, or null if there is none.
	 */
	protected AnalyticsAggregator getAnalyticsAggregator()
	{
		//find analytics aggregator
		
		AnalyticsAggregator agg= null;
		
		for(int i=0; i< this.aggregators.size(); i++)
		{
			if(this.aggregators.get(i) instanceof AnalyticsAggregator)
			{
				agg = (AnalyticsAggregator)aggregators.get(i);
			}
		}
		
		return agg;
	}
	
	/**
	 * Runs AnalyzerHelper over every stored frame of each enabled unit; callers run it only after
	 * the analytics child's doFinal.
	 */
	protected void updateTotalAnalyticsEvents()
	{
			TimeFrameAggregatorResult[] resultsArr = null;
			
			if(conf.isMinDis())
			{
				resultsArr= timeResult.getMinuteTimeFrameResults();
				updateTotalAnalyticsEvents(resultsArr);

			}
			
			if(conf.isHourDis())
			{
				resultsArr= timeResult.getHourTimeFrameResults();
				updateTotalAnalyticsEvents(resultsArr);

			}
			
			if(conf.isDayDis())
			{
				resultsArr= timeResult.getDayTimeFrameResults();
				updateTotalAnalyticsEvents(resultsArr);
			}
			
			if(conf.isTotal())
			{
				resultsArr= new TimeFrameAggregatorResult[]{timeResult.getAllTimeFrameResult()};
				updateTotalAnalyticsEvents(resultsArr);
			}
	}
	
	/**
	 * Null arrays and null entries are skipped.
	 */
	protected void updateTotalAnalyticsEvents(TimeFrameAggregatorResult[] results)
	{
		if(results == null)
		{
			return;
			
		}
		
		TimeFrameAggregatorResult result = null;
		
		for(int i=0; i<results.length; i++)
		{
			result = results[i];
			
			if(result == null)
			{
				continue;
			}
			
			AnalyzerHelper.updateTotalAnalyticsEvents(result);
		}
	}
	
	
	protected TimeFrameAggregatorResult aggregateCacheResults(String timeUnit, boolean createNew)
	{
		return aggregateCacheResults(timeUnit, createNew, false);
	}
	
	/**
	 * Merges and drains one unit's cache: the merged frame is registered in timeResult under that
	 * unit before it is returned, and the list is cleared afterwards. An absent or empty list
	 * returns null with no side effects. The local array shadows the field of the same name.
	 */
	protected TimeFrameAggregatorResult aggregateCacheResults(String timeUnit, boolean createNew, boolean update)
	{
		TimeFrameAggregatorResult result = null;
		
		ArrayList list = (ArrayList)cacheResults.get(timeUnit);
		if(list == null || list.size()<=0)
		{
			return result;
		}
		
		TimeFrameAggregatorResult[] cacheResults = (TimeFrameAggregatorResult[])list.toArray(new TimeFrameAggregatorResult[list.size()]);
		
		// Sorting applies only when the caller asks for update, which among the callers here is
		// the final all merge.
		if(update && this.needsToSort)
		{
			Arrays.sort(cacheResults, TimeFrameAggregatorResult.aggTimeFrameComp);
		}
		
		result = mergeResults(cacheResults, timeUnit);
		
		if(result != null)
		{
		// Cached frames 10:00-11:00, 11:00-12:00 and 12:00-13:00 give a span of 10:00 to 13:00;
		// callers without update set the span themselves.
		if(update && cacheResults.length > 0)
		{
			result.setStartTime(cacheResults[0].getStartTime());
			result.setEndTime(cacheResults[cacheResults.length-1].getEndTime());
		}
		
		result.setTimeUnit(timeUnit);
		
		this.getTimeResult().addTimeFrameAggregatorResult(timeUnit, result);
		
		
		}
		
		list.clear();
		
		// Minute data is dropped only after the merge, so the merged frame still has it.
		removeMinResults(cacheResults);
		
		return result;
	}
	
	/**
	 * Removes each result type listed by a LogAggregationConf from every frame in the array; the
	 * first frame's unit decides for the whole array, and other conf types or an empty set leave
	 * the frames untouched.
	 */
	protected void removeMinResults(TimeFrameAggregatorResult[] cacheResults)
	{
		//only minute results are cleared
		
		if(cacheResults == null || cacheResults.length == 0)
		{
			return;
		}
		
		if(!cacheResults[0].getTimeUnit().equals("minute"))
		{
			return;
		}
		
		HashSet minResultToClear = null;
		
		if(conf instanceof LogAggregationConf)
		{
			minResultToClear = ((LogAggregationConf)conf).getMinResultToClear();
		}
	
		if(minResultToClear == null || minResultToClear.isEmpty())
		{
			return;
		}
		
		Iterator it = minResultToClear.iterator();
		
		while(it.hasNext())
		{
			String type = (String)it.next();
			
			for(int i=0; i< cacheResults.length; i++)
			{
				cacheResults[i].removeResultData(type);
			}
		}
	}
	
	/**
	 * Passes the hour and day frame lists to every child's updateResultsList; updateResult calls
	 * it at dump boundaries.
	 */
	protected void updateResultsLists()
	{
		ArrayList results = this.getTimeResult().getHourTimeFrameResultsList();
		
		if(results != null)
		{
			updateResultsList(results);
		}
		
		results = this.getTimeResult().getDayTimeFrameResultsList();
		if(results != null)
		{
			updateResultsList(results);
		}
	}
	
	/**
	 * Array counterpart of updateResultsLists over the same hour and day frames.
	 */
	protected void updateResults()
	{
		TimeFrameAggregatorResult[] results = this.getTimeResult().getHourTimeFrameResults();
		if(results != null)
		{
			updateResults(results);
		}
		
		results = this.getTimeResult().getDayTimeFrameResults();
		if(results != null)
		{
			updateResults(results);
		}
	}

	protected void updateResultsList(ArrayList results) {
		if(results == null)
		{
			return;
		}
		
		
		for(int i=0; i<aggregators.size(); i++)
		{
			
			AbstractAggregator agg = (AbstractAggregator)aggregators.get(i);

			agg.updateResultsList(results);
		}
	}
	
	protected void updateResults(TimeFrameAggregatorResult[] results) {
		if(results == null)
		{
			return;
		}
		
		
		for(int i=0; i<aggregators.size(); i++)
		{
			
			AbstractAggregator agg = (AbstractAggregator)aggregators.get(i);

			agg.updateResults(results);
		}
	}
	
	
	/**
	 * Stores the child's current result under AGGREGATION_RESULT in data and returns the same data
	 * object.
	 */
	public AggregationResultData initResultWithParams(AbstractAggregator agg, AggregationResultData data)
	{	
		initResultWithParams(agg.getResult(), data);
		
		return data;
	}
	
	protected AggregationResultData initResultWithParams(AggregationResult result, AggregationResultData data)
	{
		data.addResultParameterStr(AGGREGATION_RESULT, result);
		
		return data;
	}
	
	/**
	 * The new root is also exposed through the inherited result field, and each child starts a new
	 * result; currentResult is left as it is.
	 */
	public void createResult() {
		
		timeResult = new TimeFramesAggregatorResults(TIME_FRAMES_AGGREGATOR_TYPE);
		result = timeResult;
		
		for(int i=0; i<aggregators.size(); i++)
		{
			
			AbstractAggregator agg = (AbstractAggregator)aggregators.get(i);

			agg.createResult();
		}
	}
	
	/**
	 * Starts every child over so the next frame accumulates from empty.
	 */
	public void resetCurrentResult() {
		
		for(int i=0; i<aggregators.size(); i++)
		{
			
			AbstractAggregator agg = (AbstractAggregator)aggregators.get(i);
			
			agg.resetResult();
			
		}
	}
	
	@Override
	public void resetToOldResult(AggregationResult oldresult) {
		TimeFrameAggregatorResult tfResult = (TimeFrameAggregatorResult)oldresult;
		resetToOldResult(tfResult);
	}
	
	/**
	 * Reopens an earlier frame after out-of-order input: each child is restored from the result it
	 * saved in that frame, or reset if it saved none, but only when a frame was already open. A
	 * new frame object is then registered under the finest enabled unit, in the order minute,
	 * hour, day, all.
	 */
	public void resetToOldResult(TimeFrameAggregatorResult result)
	{
		if(this.currentResult != null)
		{
			for(int i=0; i<aggregators.size(); i++)
			{
				
				AbstractAggregator agg = (AbstractAggregator)aggregators.get(i);
				AggregationResultData data = result.getResultData(agg.getKey());
			
				if(data == null || data.getResultParameter(AGGREGATION_RESULT) == null)
				{
					agg.resetResult();
				}
				else
				{
					agg.resetToOldResult((AggregationResult)data.getResultParameter(AGGREGATION_RESULT));
				}
			}
		}	
		
		currentResult = new TimeFrameAggregatorResult();
		
		if(conf.isMinDis())
		{
			currentResult.setTimeUnit("minute");
			this.getTimeResult().addTimeFrameAggregatorResult("minute", currentResult);
		}
		else if(conf.isHourDis())
		{
			currentResult.setTimeUnit("hour");
			this.getTimeResult().addTimeFrameAggregatorResult("hour", currentResult);
		}
		else if(conf.isDayDis())
		{
			currentResult.setTimeUnit("day");
			this.getTimeResult().addTimeFrameAggregatorResult("day", currentResult);
		}
		else
		{
			currentResult.setTimeUnit("all");
			this.getTimeResult().addTimeFrameAggregatorResult("all", currentResult);
		}
		
	}
	
	@Override
	public void resetToOldUnitResult(AggregationResult oldResult, String unit) {
		if(oldResult instanceof TimeFrameAggregatorResult)
		{
			this.resetToOldUnitResult((TimeFrameAggregatorResult)oldResult, unit);
		}
	}
	
	/**
	 * Children without saved data in the old frame keep their current state, unlike
	 * resetToOldResult which resets them.
	 */
	public void resetToOldUnitResult(TimeFrameAggregatorResult oldResult, String unit)
	{
		for(int i=0; i<aggregators.size(); i++)
		{
			
			AbstractAggregator agg = (AbstractAggregator)aggregators.get(i);
			AggregationResultData data = oldResult.getResultData(agg.getKey());
		
			if(data != null && data.getResultParameter(AGGREGATION_RESULT) != null)
			{
				agg.resetToOldUnitResult((AggregationResult)data.getResultParameter(AGGREGATION_RESULT), unit);
			}
			
		}
	}
	
	/**
	 * The first frame of a run is created without resetting the children; each later one resets
	 * them first so frames never share counts.
	 */
	protected void createCurrentResult()
	{
		if(this.currentResult != null)
		{
			this.resetCurrentResult();
		}
		
		currentResult = new TimeFrameAggregatorResult();
		if(conf.isMinDis())
		{
			currentResult.setTimeUnit("minute");
			this.getTimeResult().addTimeFrameAggregatorResult("minute", currentResult);
		}
		else if(conf.isHourDis())
		{
			currentResult.setTimeUnit("hour");
			this.getTimeResult().addTimeFrameAggregatorResult("hour", currentResult);
		}
		else if(conf.isDayDis())
		{
			currentResult.setTimeUnit("day");
			this.getTimeResult().addTimeFrameAggregatorResult("day", currentResult);
		}
		else
		{
			currentResult.setTimeUnit("all");
			this.getTimeResult().addTimeFrameAggregatorResult("all", currentResult);
		}
	}
	
	
	/**
	 * Always returns null; merging frames needs the unit, which the overload below takes.
	 */
	@Override
	public AggregationResult mergeResults(AggregationResult[] results) {
		return null;
	}

	/**
	 * For each child, the results it saved in the frames are merged by that child for the given
	 * unit and stored under its key. Totals are summed only during the first child's pass so each
	 * frame counts once: totals 5, 7 and 0 give 12. With no children the loop never runs and all
	 * totals stay 0.
	 */
	public TimeFrameAggregatorResult mergeResults(TimeFrameAggregatorResult[] results, String unit) {
		TimeFrameAggregatorResult result = new TimeFrameAggregatorResult();
		
		long total =0;
		long totalFilterEvents =0;
		long totalKnowledgeEvents =0;
		
		for(int i=0; i<aggregators.size(); i++)
		{
			AbstractAggregator agg = (AbstractAggregator)aggregators.get(i);
			ArrayList list = new ArrayList();
			
			for(int j=0; j<results.length; j++)
			{
				AggregationResultData data = results[j].getResultData(agg.getKey());
				if(data != null && data.getResultParameter(AGGREGATION_RESULT) != null)
				{
					list.add(data.getResultParameter(AGGREGATION_RESULT));
				}
				
				if(i==0)
				{
					total += results[j].getTotal();
					totalFilterEvents += results[j].getTotalFilterEvents();
					totalKnowledgeEvents +=results[j].getTotalKnowledgeEvents();
				}
			}
			
			if(list.size() >0)
			{
				AggregationResult aggResult = agg.mergeResults((AggregationResult[])list.toArray(new AggregationResult[list.size()]), unit);
			
				if(aggResult != null)
				{
					result.put(agg.getKey(), initResultWithParams(aggResult, new AggregationResultData()));
				}
			}
		}
		
		result.setTotal(total);
		result.setTotalFilterEvents(totalFilterEvents);
		result.setTotalKowledgeEvents(totalKnowledgeEvents);
		
		return result;

	}

	@Override
	public void resetResult() {
		createResult();
	}

	public TimeFramesAggregatorResults getTimeResult() {
		return timeResult;
	}
	
	public TimeFrameAggregatorResult getCurrentResult()
	{
		return currentResult;
	}

	public ArrayList getAggregators() {
		return aggregators;
	}

	/**
	 * Replaces the list object itself, whereas setAggreagators refills the current list.
	 */
	public void setAggregators(ArrayList aggregators) {
		this.aggregators = aggregators;
	}

	public Aggregator getMainAggregator() {
		return mainAggregator;
	}

	public void setMainAggregator(Aggregator mainAggregator) {
		this.mainAggregator = mainAggregator;
	}

	
	/**
	 * mainAggregator must exist, which holds after init(conf) or aggregate.
	 */
	public void stopAggregation() {
		super.stopAggregation();
		
		mainAggregator.stopAggregation();
	}

	
	/**
	 * Raises maxTime, then queries with it and !incremental as the flag. Only when time slots come
	 * back are the caches flushed (incremental calls only), the response consumed, and the result
	 * tree reset.
	 */
	protected void invokeConsumer(long time, boolean incremental)
	{
		if(time > maxTime)
		{
			maxTime = time;
		}
		
		AggregationDataResponse response = aggDataQuery.getAggDataResponseForConsumer(maxTime, !incremental);
		
		if(response != null && response.hasTimeSlots())
		{
			//aggregate the cached results before handing them to the consumer
			if(incremental)
			{
				prepareDataForConsumer();
			}
			
			aggDataConsumer.consume(response);

			//reset data
			if(incremental)
			{
				reset();
			}
		
		}
	}
	
	
	/**
	 * Same cache flush as doFinal, without the consumer call; it runs only when a root result
	 * exists and a total is configured.
	 */
	public void prepareDataForConsumer()
	{
		boolean hasAnalytics = false;
		
		if(timeResult != null && conf.isTotal())
		{
			
			AnalyticsAggregator agg = this.getAnalyticsAggregator();
			if(agg != null)
			{
				hasAnalytics = true;
				agg.doFinal();
			}
			
			TimeFrameAggregatorResult result = null;
			
			if(lastCal == null)
			{
				lastCal = Calendar.getInstance();
			}
			lastCal.setTimeInMillis(lastTime);
			lastCal.set(Calendar.MILLISECOND, 0);
			lastCal.set(Calendar.SECOND, 0);
			lastCal.set(Calendar.MINUTE, 0);
			
			long lastCalMs = lastCal.getTimeInMillis(); 
			if(conf.isHourDis())
			{
				result = aggregateCacheResults("hour", true);
				if(result != null)
				{
					result.setStartTime(lastCalMs);
					result.setEndTime(lastCalMs+HOUR);
				}
				
			}
			
			lastCal.set(Calendar.HOUR_OF_DAY, 0);
			lastCalMs = lastCal.getTimeInMillis(); 
			if(conf.isDayDis())
			{
				if(result != null)
				{
					ArrayList list = (ArrayList)cacheResults.get("day");
					list.add(result);
				}
				
				result = aggregateCacheResults("day", true);
				if(result != null)
				{
					result.setStartTime(lastCalMs);
					result.setEndTime(lastCalMs+DAY);
				}
			}
			
			
			if(conf.isTotal())
			{
				if(result != null)
				{
					ArrayList list = (ArrayList)cacheResults.get("all");
					list.add(result);
				}
				
				result = aggregateCacheResults("all", true, true);
				
				if(result == null)
				{
					result = currentResult;
				}
				
				if(result != null && result.getStartTime() == 0)
				{
					result.setStartTime(timeResult.getStartTime());
				}
				
				if(result != null && result.getEndTime() == 0)
				{
					result.setEndTime(timeResult.getEndTime());
				}
			}
			
			if(hasAnalytics)
			{
				updateTotalAnalyticsEvents();
			}
		
		}
		
	}
	
	
	/**
	 * Releases the children and the main aggregator; afterwards the caches and child list are
	 * null, so updateResult and the merge methods can no longer run.
	 */
	public void dispose()
	{
		cacheResults = null;
		currentResult = null;
		
		for(int i=0; aggregators != null && i<aggregators.size(); i++)
		{
			AbstractAggregator agg = (AbstractAggregator)aggregators.get(i);
			agg.dispose();
		}
		
		aggregators = null;
		
		if(mainAggregator instanceof AbstractLogAggregator)
		{
			((AbstractLogAggregator)mainAggregator).dispose();
		}
		
		mainAggregator = null;
		execStatus = null;
		
		aggDataConsumer = null;
		aggDataQuery = null;
	}
}
