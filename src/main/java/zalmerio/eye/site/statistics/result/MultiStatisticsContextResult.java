/*
 * Collects context results in insertion order, adding each member's mean to this result's own
 * mean, and hands them back as an array or by first and last position. getUpdatedResult merges
 * every member's updated result into one time-unit result, or returns null when there are no
 * members.
 */
package zalmerio.eye.site.statistics.result;

import java.util.LinkedList;
import java.util.List;

/**Represents a collection of results.
 * @see MultiStatisticsTimeUnitResult*/
public class MultiStatisticsContextResult extends StatisticsContextResult {
     
    protected List members = new LinkedList();
    
    public void addResult(StatisticsContextResult result){
        if(result != null){
            members.add(result);
            // The mean becomes a running sum: a current mean of 0 plus members with means 2 and 3
            // gives 5. Null results are ignored.
            setMean(getMean()+ result.getMean());
        }
    }
    
    public StatisticsContextResult[] getAllResults(){
        return (StatisticsContextResult[])members.toArray(new StatisticsContextResult[members.size()]);
    }
    
    public  StatisticsContextResult getFirstResult(){
        if(members.isEmpty())return null;
        return (StatisticsContextResult)(members.get(0)); 
    }
    
    public  StatisticsContextResult getLastResult(){
        if(members.isEmpty())return null;
        return (StatisticsContextResult)(members.get(members.size()-1)); 
    }
    
    public StatisticsTimeUnitResult getUpdatedResult(){
        StatisticsTimeUnitResult[] turs = getAllResults();
        StatisticsTimeUnitResult tur = null ;
        for(int i=0; i<turs.length; i++){
            if(tur == null)tur = turs[i].getUpdatedResult() ;
            else tur = tur.addTimeUnitResult(turs[i].getUpdatedResult(), null) ;
        }
        return tur ;
    }
}
