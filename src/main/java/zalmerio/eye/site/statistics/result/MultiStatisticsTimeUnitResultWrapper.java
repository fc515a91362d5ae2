package zalmerio.eye.site.statistics.result;

import java.util.LinkedList;
import java.util.List;

/**A wrapper of objects of type {@link MultiStatisticsTimeUnitResult}.
 * @see MultiStatisticsTimeUnitResult*/
public class MultiStatisticsTimeUnitResultWrapper extends StatisticsTimeUnitResultWrapper {
    
    /**The collection of result wrappers.
     * @see StatisticsTimeUnitResultWrapper*/
    protected List wrappers = new LinkedList();
    
    public MultiStatisticsTimeUnitResultWrapper(){}

    public MultiStatisticsTimeUnitResultWrapper(MultiStatisticsTimeUnitResult result, long startTime, long endTime){
        super(result, startTime, endTime);
    }
    
    /**Returns result aggregator object.*/
    public MultiStatisticsTimeUnitResult getMultiResult(){
        // Returns null whenever the wrapped result is not a multi result, including when it is
        // null.
        StatisticsTimeUnitResult result = super.getResult();
        if(result instanceof MultiStatisticsTimeUnitResult){
            return (MultiStatisticsTimeUnitResult)result;
        }
        return null;
    }
    
    /**
     * Goes through the last added wrapper, not through getMultiResult. Returns null when no
     * wrappers were added.
     */
    public StatisticsTimeUnitResult getLastResult(){
        StatisticsTimeUnitResultWrapper wrapper = getLastWrapper();
        if(wrapper != null) return wrapper.getLastResult();
        return null;
    }
    
    /**Adds result wrapper to aggregate.
     * @param wrapper The result wrapper to add to aggregate results.*/
    public void addWrapper(StatisticsTimeUnitResultWrapper wrapper){
        wrappers.add(wrapper);
    }
    
    /**Returns array of result wrappers.*/
    public StatisticsTimeUnitResultWrapper[] getAllWrappers(){
        return (StatisticsTimeUnitResultWrapper[])wrappers.toArray(new StatisticsTimeUnitResultWrapper[wrappers.size()]);
    }
    
    /**Returns last wrapper or null if no wrappers exists.
     * This returns the last added wrapper, and not the latest wrapper.*/
    public StatisticsTimeUnitResultWrapper getLastWrapper(){
        if(wrappers != null  && !wrappers.isEmpty()) 
            return (StatisticsTimeUnitResultWrapper)wrappers.get(wrappers.size()-1);
        return null;
    }
 
    public Object clone() {
        MultiStatisticsTimeUnitResultWrapper wrapper = null;
        wrapper = (MultiStatisticsTimeUnitResultWrapper)super.clone();
        List list = new LinkedList();
        // Each wrapper is cloned into a fresh list, so adding to or changing the copy's wrappers
        // leaves this instance untouched.
        StatisticsTimeUnitResultWrapper[] wrappers = getAllWrappers();
        for(int i=0; i<wrappers.length; i++){
            StatisticsTimeUnitResultWrapper w = wrappers[i];
            w = (StatisticsTimeUnitResultWrapper)w.clone(); 
            list.add(w);
        }
        // Replaces whatever wrappers list the copy got from super.clone.
        wrapper.wrappers = list;
        return wrapper;
    }
}
