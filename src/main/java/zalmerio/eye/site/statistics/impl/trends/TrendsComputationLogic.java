/*
 * Groups per-time-unit statistics results into trends: consecutive StatisticsTrendsResult values
 * are merged by updateMap into one running trend until addToTrendsResult rejects one, which then
 * starts a new trend stored under its own key. createTimeUnitResultsMapFromWrappersMap picks one
 * of two passes. The initial pass merges sorted wrappers and keeps the still-open last trend in
 * lastTrendsResult for the next call, while the ongoing pass only groups results by key. Before
 * merging, getDayMs reduces start and end times to milliseconds since midnight. The open trend and
 * its end time survive restarts through getLogicDataElement and loadLogicDataFromElement, and
 * updateResults rebuilds stored trends from their members.
 */
package zalmerio.eye.site.statistics.impl.trends;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.site.statistics.admin.StatisticsComputationLogic;
import zalmerio.eye.site.statistics.admin.TimeFrameKeyCompartor;
import zalmerio.eye.site.statistics.result.MultiStatisticsTimeUnitResult;
import zalmerio.eye.site.statistics.result.MultiStatisticsTimeUnitResultWrapper;
import zalmerio.eye.site.statistics.result.StatisticsResult;
import zalmerio.eye.site.statistics.result.StatisticsResults;
import zalmerio.eye.site.statistics.result.StatisticsTimeUnitResult;
import zalmerio.eye.site.statistics.result.StatisticsTimeUnitResultWrapper;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class TrendsComputationLogic extends StatisticsComputationLogic
{
 /**
  * Element names written by getLogicDataElement and read back by loadLogicDataFromElement;
  * TIME_ATT holds lastTrendsResultTime.
  */
 public static final String LAST_TRENDS_RESULT_TAG="LastTrendsResult";
 public static final String TIME_ATT="time";
 
 /**
  * Passed unchanged to addToTrendsResult, which uses it in deciding whether a result can join the
  * running trend.
  */
 protected double gradientCheckTolerance=20;
 
 /**
  * Trend still open after the last initial pass; it is seeded into the next pass's map so later
  * results can extend it, and it is persisted with the logic data.
  */
 protected StatisticsTrendsResult lastTrendsResult;
 /**
  * End time of the wrapper whose trend was kept open; -1 when nothing has been recorded or loaded.
  */
 protected long lastTrendsResultTime=-1;
 
 /**
  * Sets the mean gradient of the newest trends result to its mean minus the previous result's
  * mean. This happens only when both start on the same weekday, the previous result has a
  * different key and the new wrapper begins no more than 1 ms after the previous one ends. Day
  * times are refreshed only when a previous wrapper exists.
  */
 protected void updateStatisticsTimeUnitResultWrapper(StatisticsTimeUnitResultWrapper resultWrapper)
 {
  if (resultWrapper!=null)
  { 
   StatisticsTimeUnitResultWrapper wrapper=resultWrapper.getLastWrapper();
   if (wrapper!=null && (wrapper instanceof StatisticsTrendsResultWrapper))
   {
	StatisticsTrendsResultWrapper trendsResultWrapper=(StatisticsTrendsResultWrapper) wrapper;
	StatisticsTrendsResult trendsResult=trendsResultWrapper.getLastTrendsResult();
	
	if (lastTurWrapper!=null)
	{
	 StatisticsTimeUnitResult lastResult=lastTurWrapper.getLastWrapper().getLastResult();

	 Calendar cal=Calendar.getInstance();
	 
	 cal.setTimeInMillis(wrapper.getStartTime());
	 int resultDay=cal.get(Calendar.DAY_OF_WEEK);
	 
	 cal.setTimeInMillis(lastTurWrapper.getStartTime());
	 int lastTurDay=cal.get(Calendar.DAY_OF_WEEK);
	 
	 // Example: with the previous wrapper ending at 09:59:59.999 and the new one starting at
	 // 10:00:00.000 the gap is 1 ms and passes; a gap of one second does not, leaving the gradient
	 // untouched.
	 if (resultDay==lastTurDay && lastResult!=null && 
	  !lastResult.getResultKey().equals(trendsResult.getResultKey()) && 
	  (wrapper.getStartTime()-lastTurWrapper.getEndTime())<=1)
	  trendsResult.setMeanGradient(trendsResult.getMean()-lastResult.getMean());
	
	 trendsResult.setStartDayTime(getDayMs(wrapper.getStartTime()));
	 // End day time uses allowDayEnd so a wrapper ending at midnight gets 86,400,000 rather than
	 // 0.
	 trendsResult.setEndDayTime(getDayMs(wrapper.getEndTime(),true));
	}
   }
  }
 }

 /**
  * Ongoing statistics, which already have a base result, are only grouped by key; otherwise the
  * merging initial pass runs on the inherited wrappers map.
  */
 public HashMap/*<String,StatisticsTimeUnitResult>*/ createTimeUnitResultsMapFromWrappersMap(WrappersMapUpdateRequest updateRequest)
 {
  if (updateRequest.isHasBaseResult())
   return createTimeUnitResultsMapFromWrappersMapForOngoingStatistics(timeUnitResultsWrappers,updateRequest);
  else 
   return createTimeUnitResultsMapFromWrappersMapForInitialStatistics(timeUnitResultsWrappers,updateRequest);
 }
 
 /**
  * Merges all wrappers in time-frame order into trends and returns them keyed by result key. The
  * trend covering the latest wrapper is left out and held back in lastTrendsResult when that
  * wrapper ends before midnight.
  */
 public HashMap/*<String,StatisticsTimeUnitResult>*/ createTimeUnitResultsMapFromWrappersMapForInitialStatistics(
  HashMap/*<String,StatisticsTimeUnitResultWrapper>*/ wrappersMap,WrappersMapUpdateRequest updateRequest)
 {
  HashMap/*<String,StatisticsTimeUnitResult>*/ map=new HashMap();
  
  // Re-adding the held-back trend lets the first wrappers of this pass extend it, and returns it
  // if it is closed now.
  if (lastTrendsResult!=null)
   map.put(lastTrendsResult.getResultKey(),lastTrendsResult);
  
  List keysList=new LinkedList(wrappersMap.keySet());
  // Order matters: updateMap only extends the most recent trend, so wrappers must arrive sorted in
  // time.
  Collections.sort(keysList,new TimeFrameKeyCompartor());
  
  StatisticsTimeUnitResultWrapper wrapper=null;
  StatisticsTrendsResult trendsResult=null;

  StatisticsTrendsResult trendsResultToSave=null;
  
  boolean hasBaseResult=updateRequest.isHasBaseResult();
  boolean checkTimeConstraints=updateRequest.isCheckTimeConstraints();
  
  long lastEndTime=-1;
  long lastMsDayEnd=-1;
  
  for(int i=0;i<keysList.size();++i)
  {
   String key=(String) keysList.get(i);
   wrapper=(StatisticsTimeUnitResultWrapper) wrappersMap.get(key);
   
   long msDayStart=getDayMs(wrapper.getStartTime());
   long msDayEnd=getDayMs(wrapper.getEndTime(),true);
   
   if (wrapper instanceof StatisticsTrendsResultWrapper)
   {
	trendsResult=((StatisticsTrendsResultWrapper) wrapper).getTrendsResult();
	trendsResult.setStartDayTime(msDayStart);
	trendsResult.setEndDayTime(msDayEnd);
	lastTrendsResult=updateMap(map,lastTrendsResult,trendsResult,checkTimeConstraints);
   }
   else if (wrapper instanceof MultiStatisticsTimeUnitResultWrapper)
   {
	MultiStatisticsTimeUnitResultWrapper multiWrapper=(MultiStatisticsTimeUnitResultWrapper) wrapper;
	MultiStatisticsTimeUnitResult multiResult=multiWrapper.getMultiResult();
	// Multi wrappers contribute their updated result, merged without the time-gap check; through
	// the dispatcher hasBaseResult is always false here.
	if (!hasBaseResult)
	{
	 StatisticsTimeUnitResult r=multiResult.getUpdatedResult();
	 if (r instanceof StatisticsTrendsResult)
     {
	  trendsResult=(StatisticsTrendsResult) r;
	  trendsResult.setStartDayTime(msDayStart);
	  trendsResult.setEndDayTime(msDayEnd);
	  lastTrendsResult=updateMap(map,lastTrendsResult,trendsResult,false);
     }
	}
   }
   
   // Remembers the trend that holds the wrapper with the latest end time; wrappers of other types
   // still move lastEndTime forward.
   if (trendsResultToSave==null || wrapper.getEndTime()>lastEndTime)
   {
	trendsResultToSave=lastTrendsResult;
	lastEndTime=wrapper.getEndTime();
	lastMsDayEnd=msDayEnd;
   }
  }
  
  keysList=new LinkedList(map.keySet());
  Collections.sort(keysList,new TimeFrameKeyCompartor());
  
  for(int i=0;i<keysList.size();++i)
  {
   trendsResult=(StatisticsTrendsResult) map.get(keysList.get(i));
  }
  
  if (trendsResultToSave!=null)
  { 
   // Example: if the latest wrapper ends at 18:30 its day end is 66,600,000 and the day is still
   // open, so its trend is removed from the output and kept for the next call. Ending at midnight
   // gives 86,400,000, so the trend is returned and lastTrendsResult is cleared.
   if (lastMsDayEnd!=0 && lastMsDayEnd!=(24*3600000))
   {
	lastTrendsResult=trendsResultToSave;
	lastTrendsResultTime=lastEndTime;
	map.remove(lastTrendsResult.getResultKey());
   }
   else lastTrendsResult=null;
  }

  
  return map;
 }
 
 /**
  * Groups results by result key without merging trends. The first result for a key is stored as
  * is, a second wraps both in a MultiStatisticsTimeUnitResult seeded with the first result's basic
  * data, and later ones are appended to that multi result.
  */
 public HashMap/*<String,StatisticsTimeUnitResult>*/ createTimeUnitResultsMapFromWrappersMapForOngoingStatistics(
   HashMap/*<String,StatisticsTimeUnitResultWrapper>*/ wrappersMap,WrappersMapUpdateRequest updateRequest)
 {
  StatisticsTimeUnitResultWrapper [] wrappers=getWrappersList(wrappersMap);
  
  HashMap/*<String,StatisticsTimeUnitResult>*/ map=new HashMap();
  
  for(int i=0;i<wrappers.length;++i)
  {
   long msDayStart=getDayMs(wrappers[i].getStartTime());
   long msDayEnd=getDayMs(wrappers[i].getEndTime(),true);
   
   StatisticsTimeUnitResult result=wrappers[i].getResult();
   
   // Only trends results get day times; other results are still grouped.
   if (result instanceof StatisticsTrendsResult)
   {
    StatisticsTrendsResult trendsResult=(StatisticsTrendsResult) result;
    trendsResult.setStartDayTime(msDayStart);
    trendsResult.setEndDayTime(msDayEnd);
   }
  
   String key=result.getResultKey();
   StatisticsTimeUnitResult r=(StatisticsTimeUnitResult) map.get(key);
   if (r==null)
    map.put(key,result);
   else if (r instanceof MultiStatisticsTimeUnitResult)
   {
	MultiStatisticsTimeUnitResult multi=(MultiStatisticsTimeUnitResult) r;
	multi.addResult(result);
   }
   else 
   {
	MultiStatisticsTimeUnitResult multi=new MultiStatisticsTimeUnitResult();
    multi.updateBasicData(r);	
	multi.addResult(r);
	multi.addResult(result);
    map.put(key,multi);
   }
  }
  
  return map;
  
 }
 
 /**
  * Variant of the ongoing pass that merges trends like the initial pass but also builds a wrapper
  * per merged trend key, then returns each wrapper's result.
  */
 public HashMap/*<String,StatisticsTimeUnitResult>*/ createTimeUnitResultsMapFromWrappersMapForOngoingStatistics0(
    HashMap/*<String,StatisticsTimeUnitResultWrapper>*/ wrappersMap,WrappersMapUpdateRequest updateRequest)
 {
  HashMap/*<String,StatisticsTimeUnitResult>*/ resultsMap=new HashMap();
  HashMap/*<String,StatisticsTimeUnitResult>*/ map=new HashMap();
  if (lastTrendsResult!=null)
   map.put(lastTrendsResult.getResultKey(),lastTrendsResult);
  
  StatisticsTimeUnitResultWrapper [] wrappers=getWrappersList(wrappersMap);
  
  StatisticsTimeUnitResultWrapper wrapper=null;
  StatisticsTimeUnitResultWrapper w=null;
  StatisticsTimeUnitResult r=null;
  StatisticsTrendsResult trendsResult=null;
  StatisticsTrendsResult trendsResultToSave=null;
  
  boolean checkTimeConstraints=updateRequest.isCheckTimeConstraints();
  long lastEndTime=-1;
  
  for(int i=0;i<wrappers.length;++i)
  {
   wrapper=wrappers[i];
   
   long msDayStart=getDayMs(wrapper.getStartTime());
   long msDayEnd=getDayMs(wrapper.getEndTime(),true);
   
   if (wrapper instanceof StatisticsTrendsResultWrapper)
   {
	trendsResult=((StatisticsTrendsResultWrapper) wrapper).getTrendsResult();
	trendsResult.setStartDayTime(msDayStart);
	trendsResult.setEndDayTime(msDayEnd);
	lastTrendsResult=updateMap(
	 map,lastTrendsResult,trendsResult,checkTimeConstraints);
	
	// updateMap never returns null, so the key is that of the trend the wrapper's result was
	// merged into or started.
	String key=lastTrendsResult.getResultKey();
	w=(StatisticsTimeUnitResultWrapper) resultsMap.get(key);
	if (w==null)
	{
	 w=createStatisticsTimeUnitResultWrapper();
	 w.setResult(lastTrendsResult);
	 w.setStartTime(wrapper.getStartTime());
	 w.setEndTime(wrapper.getEndTime());
	 resultsMap.put(key,w);
	}
	else 
	{
	 r=w.getResult();
	 if (w instanceof MultiStatisticsTimeUnitResultWrapper)
	 {
	  MultiStatisticsTimeUnitResultWrapper multiWrapper=(MultiStatisticsTimeUnitResultWrapper) w;
	  MultiStatisticsTimeUnitResult multi=(MultiStatisticsTimeUnitResult) r;
	  // A multi wrapper only grows with wrappers ending later than it, so replays of earlier
	  // wrappers are ignored.
	  if (w.getEndTime()<wrapper.getEndTime())
	  {
	   multi.addResult(lastTrendsResult);
	   multiWrapper.addWrapper(wrapper);
	   multiWrapper.setEndTime(wrapper.getEndTime());
	  }
	 }
	 else 
	 {
	  // Same end time means the same span, so the plain wrapper just takes the merged result; a
	  // different end time turns it into a multi wrapper spanning from its start to the new end.
	  if (w.getEndTime()==wrapper.getEndTime())
	   w.setResult(lastTrendsResult);
	  else 
	  {     
	   MultiStatisticsTimeUnitResult multi=new MultiStatisticsTimeUnitResult();
	   multi.updateBasicData(r);	
	   multi.addResult(r);
	   multi.addResult(lastTrendsResult);
	   MultiStatisticsTimeUnitResultWrapper multiWrapper=
		new MultiStatisticsTimeUnitResultWrapper(multi,w.getStartTime(),wrapper.getEndTime());
		multiWrapper.addWrapper(wrapper);
		multiWrapper.addWrapper(w);
		resultsMap.put(key,multiWrapper);
	  }
	 }	 
	}
   }
   
   if (trendsResultToSave==null || wrapper.getEndTime()>lastEndTime)
   {
	trendsResultToSave=lastTrendsResult;
	lastEndTime=wrapper.getEndTime();
   }
  }
  
  List keysList=new LinkedList(map.keySet());
  Collections.sort(keysList,new TimeFrameKeyCompartor());
  
  for(int i=0;i<keysList.size();++i)
  {
   trendsResult=(StatisticsTrendsResult) map.get(keysList.get(i));
  }
  
  // Output is rebuilt from the wrappers map, so the returned keys come from resultsMap, not from
  // the trends map.
  map=new HashMap();
  Iterator it=resultsMap.entrySet().iterator();
  while(it.hasNext())
  {
   Map.Entry entry=(Map.Entry) it.next();
   String key=(String) entry.getKey();
   wrapper=(StatisticsTimeUnitResultWrapper) entry.getValue();
   map.put(key,wrapper.getResult());
  }

  return map;
 }
 
 /**
  * Returns the trend that trendsResult now belongs to: the current one if addToTrendsResult
  * accepts it, else a new trend holding only trendsResult, which is also put into map under its
  * key. Trends already in map are not put again.
  */
 protected StatisticsTrendsResult updateMap(
  HashMap/*<String,StatisticsTimeUnitResult>*/ map,
  StatisticsTrendsResult lastTrendsResult,StatisticsTrendsResult trendsResult,boolean checkTimeConstraints)
 {
  if (lastTrendsResult==null)
  {
   StatisticsTrendsResult r=new StatisticsTrendsResult();
   r.updateBasicData(trendsResult);
   r.addResult(trendsResult);
   r.updateStatistics(null);
   
   map.put(r.getResultKey(),r);
   lastTrendsResult=r;
  }
  else 
  {
   boolean added=false;
   // With time checks on, the new result must start no later than 1 ms after the current trend's
   // day end. A trend ending at 12:00 (43,200,000) accepts a result starting at 12:00 (difference
   // 0) but not one at 14:00 (difference 7,200,000).
   if (!checkTimeConstraints || (trendsResult.getStartDayTime()-lastTrendsResult.getEndDayTime())<=1) 
    added=lastTrendsResult.addToTrendsResult(trendsResult,gradientCheckTolerance);
   
   if (!added)
   {
    StatisticsTrendsResult r=new StatisticsTrendsResult();
    r.updateBasicData(trendsResult);	
    r.addResult(trendsResult);
    r.updateStatistics(null); 
    map.put(r.getResultKey(),r);
    lastTrendsResult=r;
   }
  }
  
  return lastTrendsResult;
 }
 
 /**
  * Replaces a non-trends result by a new StatisticsTrendsResult carrying only its basic data,
  * first converting each sub-wrapper of a multi wrapper the same way; trends results and null
  * results are left as they are.
  */
 protected void updateTrendsResultWrapper(StatisticsTimeUnitResultWrapper resultWrapper)
 {
  if (resultWrapper!=null)
  { 
   StatisticsTimeUnitResult result=resultWrapper.getResult();
   if (result!=null && !(result instanceof StatisticsTrendsResult))
   {
	StatisticsTrendsResult trendsResult=new StatisticsTrendsResult();
    trendsResult.updateBasicData(result);
    if (resultWrapper instanceof MultiStatisticsTimeUnitResultWrapper)
    {
	 MultiStatisticsTimeUnitResultWrapper multiWrapper=(MultiStatisticsTimeUnitResultWrapper) resultWrapper;
     StatisticsTimeUnitResultWrapper [] resultsWrappers=multiWrapper.getAllWrappers();
     if (resultsWrappers!=null)
      for(int i=0;i<resultsWrappers.length;++i)
       updateTrendsResultWrapper(resultsWrappers[i]);
    } 
    resultWrapper.setResult(trendsResult);
   }
  }
 }
 
 /**
  * Adds the held-back trend, stamped with its end time, to the superclass's logic data; nothing is
  * added when there is no trend or it yields no configuration.
  */
 protected Element getLogicDataElement(Document doc)
 {
  Element elem=super.getLogicDataElement(doc);
  
  if (lastTrendsResult!=null)
  {
   Element lastTrendsResultElem=doc.createElement(LAST_TRENDS_RESULT_TAG);
   Element ltrElem=lastTrendsResult.getConfiguration(doc);
   if (ltrElem!=null)
   {
    ltrElem.setAttribute(TIME_ATT,String.valueOf(lastTrendsResultTime));
    lastTrendsResultElem.appendChild(ltrElem);
    elem.appendChild(lastTrendsResultElem);
   }
  }
  return elem;
 }
 
 /**
  * Restores the held-back trend from the TimeUnitResult child written by getLogicDataElement; an
  * element that creates a different type is ignored, and the time defaults to -1 when missing.
  */
 protected void loadLogicDataFromElement(Element elem)
 {
  super.loadLogicDataFromElement(elem);
  
  Element lastTrendsResultElem=XMLUtil.getFirstElementByTagName(elem,LAST_TRENDS_RESULT_TAG);
  if (lastTrendsResultElem!=null)
  {
   Element ltrElem=XMLUtil.getFirstElementByTagName(lastTrendsResultElem,"TimeUnitResult");
   if (ltrElem!=null)
   {
    Object obj=Configurator.createInstance(ltrElem);
    if (obj instanceof StatisticsTrendsResult)
    {
     StatisticsTrendsResult ltr=(StatisticsTrendsResult) obj;
	 ltr.setConfiguration(ltrElem);
     lastTrendsResult=ltr;
	 lastTrendsResultTime=XMLUtil.getAttribute(ltrElem,TIME_ATT,-1L);
    }
   }
  }
 }
 
 /**
  * New results get a mean gradient weight of 1.
  */
 protected StatisticsTimeUnitResult createStatisticsTimeUnitResult()
 {
  StatisticsTrendsResult result=new StatisticsTrendsResult();
  result.setMeanGradientWeight(1.);
  return result;
 }
 
 /**
  * Wrappers created through this factory are trends wrappers, which the merging passes recognise
  * by type.
  */
 protected StatisticsTimeUnitResultWrapper createStatisticsTimeUnitResultWrapper()
 {
  return createStatisticsTrendsResultWrapper();
 }
 
 protected StatisticsTrendsResultWrapper createStatisticsTrendsResultWrapper()
 {
  return new StatisticsTrendsResultWrapper();
 }
 
 protected long getDayMs(long ts) 
 {
  return getDayMs(ts,false);
 }
 
 // Milliseconds since midnight; midnight maps to a full day when allowDayEnd is set
 protected long getDayMs(long ts,boolean allowDayEnd) 
 {
  // Calendar.getInstance uses the default time zone, so day times follow local wall-clock hours.
  Calendar cal=Calendar.getInstance();
  cal.setTimeInMillis(ts);
  int hours=cal.get(Calendar.HOUR_OF_DAY);
  int mins=cal.get(Calendar.MINUTE);
  int secs=cal.get(Calendar.SECOND);
  int ms=cal.get(Calendar.MILLISECOND);
  // Example: 13:45:30.250 gives 46,800,000 + 2,700,000 + 30,000 + 250 = 49,530,250.
  long dayMs=(long) hours*3600000;
  dayMs+=(long) mins*60000;
  dayMs+=(long) secs*1000;
  dayMs+=(long) ms;
  if (dayMs==0 && allowDayEnd)
   dayMs=24*3600000;
  return dayMs;
 }
 
 /**
  * Rebuilds the stored trends of this logic's time frame by flattening every trend into its
  * members and merging them again in key order with time checks off. The stored map is replaced
  * only when the set of keys changes. Every stored value must be a StatisticsTrendsResult,
  * otherwise the cast fails.
  */
 public void updateResults(StatisticsResults statResults)
 {
  if (statResults==null) return;
  
  StatisticsResult statResult=statResults.getResultByKey(getTimeFrameType());
  if (statResult==null) return;
  
  HashMap/*<String,StatisticsTimeUnitResult>*/ timeUnitResults=statResult.getTimeUnitResults();
  
  if (timeUnitResults!=null)
  {
   List keysList=new LinkedList(timeUnitResults.keySet());
   Collections.sort(keysList,new TimeFrameKeyCompartor());
   
   HashMap map=new HashMap();
  
   StatisticsTrendsResult lastResult=null;
   for(int i=0;i<keysList.size();++i)
   {
    String key= (String) keysList.get(i);
    StatisticsTrendsResult trendsResult=(StatisticsTrendsResult) timeUnitResults.get(key);
    if (trendsResult!=null)
    {
     StatisticsTrendsResult []members=trendsResult.getAllResults();
     if (members!=null) 
      for(int j=0;j<members.length;++j)
       lastResult=updateMap(map,lastResult,members[j],false);
    }
   }
  
   // Identical key sets mean the regrouping produced the same trends, so the stored map is left
   // untouched.
   if (map.keySet().equals(timeUnitResults.keySet()))
    return;
    
   keysList=new LinkedList(map.keySet());
   Collections.sort(keysList,new TimeFrameKeyCompartor());
   
   // Clearing and refilling keeps the caller's map object while replacing its contents.
   timeUnitResults.clear();
   
   Iterator it=map.values().iterator();
   while(it.hasNext())
   {
    StatisticsTrendsResult trendsResult=(StatisticsTrendsResult) it.next();
    timeUnitResults.put(trendsResult.getResultKey(),trendsResult);
   }
  }
 }
 
}
