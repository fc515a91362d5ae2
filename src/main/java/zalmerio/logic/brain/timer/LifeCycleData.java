package zalmerio.logic.brain.timer;

import java.util.LinkedList;

import org.quartz.JobDetail;

import zalmerio.logic.common.RuntimeInstance;
import zalmerio.logic.rules.Rule;
import zalmerio.logic.rules.TimeRule;

/**
 * Class LifeCycleData<br>
 * This class holds all the data used by the running job
 *
 */
public class LifeCycleData {
    /**
     * Represents the paradigm id
     */
    public String paradigmId = null;
    
    /**
     * Represents all the objects that are saved and should be run on the rules
     */
    
    public LinkedList[] logics = null;
    
    /**
     * Define the job detail related to this data
     */
    public JobDetail details = null;
    
    /**
     * This class holds the index of the list to run according the first rule that should run
     * according the rules and the listed object
     */
    public int indexToRun =0;
    
    /**
     * Define the time rules 
     */
    public TimeRule[] rules = null;
    
    
    /**
     * Define the class of the job that should run with the data
     */
    public Class JobClass = null;
    
    /** 
     * Define the counter for forming the name of the job 
     **/
    public long counter = 0;
    
    
    
    /**
     * Builds one list per rule, matched to rules by index. Every element must be a TimeRule, or
     * the cast throws. An empty array gives no lists, so isEmpty is true and calulateNextInterval
     * returns Long.MAX_VALUE with index -1.
     */
    public LifeCycleData(Rule[] _rules) {
        //create an array for the rules since we need the TimeRule to calculate interval
        rules = new TimeRule[_rules.length];
        logics = new LinkedList[_rules.length];
        
        for (int i=0;i<logics.length;i++) {
            rules[i] = (TimeRule)_rules[i];
            logics[i] = new LinkedList();
        }
    }
    
    /**
     * Appends obj to every list, so each rule sees every object in insertion order. The result is
     * true when some list was empty before, meaning that list's head changed and the next interval
     * needs recalculating. Null is ignored.
     */
    public synchronized boolean addLastToLists(Object obj) {
        if(obj ==null)
            return false;
        
        boolean result = false;
        for (int i=0;i<logics.length;i++) {
        	if(logics[i].isEmpty()) {
        		result = true;
        	}
            logics[i].addLast(obj);
        }
        
        return result;
    }
    
    public synchronized void clear() {
        for (int i=0;i<logics.length;i++) {
            logics[i].clear();
        }
        // -1 means nothing to run. executeRule and getOldestTransaction return early on it.
        indexToRun = -1;
    }
    
    public synchronized boolean removeFromLists(Object obj) {
        if (obj == null) {
            return false;
        }

        boolean result = false;
        int index = -1;
        for (int i = 0; i < logics.length; i++) {
            // indexOf and remove match by equals and drop only the first occurrence. The result is
            // true when obj was the head of any list.
            index = logics[i].indexOf(obj);
            if (index >= 0) {
                logics[i].remove(obj);
                if (index == 0) { //if we delete from head the head should be setup again                
                    result = true;
                }              
            }
        }

        return result;
    }

    public boolean isEmpty() {
        for (int i=0;i<logics.length;i++) {
            if (!logics[i].isEmpty()) {
                return false;
            }
        }

        return true;
    }

    public JobDetail getDetails() {
        return details;
    }

    public void setDetails(JobDetail details) {
        this.details = details;
    }

    public int getIndexToRun() {
        return indexToRun;
    }

    public void setIndexToRun(int indexToRun) {
        this.indexToRun = indexToRun;
    }

    public LinkedList[] getLogics() {
        return logics;
    }

    public void setLogics(LinkedList[] logics) {
        this.logics = logics;
    }

    public String getParadigmId() {
        return paradigmId;
    }

    public void setParadigmId(String paradigmId) {
        this.paradigmId = paradigmId;
    }
    
    
    
    public Rule[] getRules(){
    	return rules;
    }

    public synchronized long calulateNextInterval() {
        return calulateNextInterval(System.currentTimeMillis());
    }

    /**
     * Picks the list whose head is due soonest and stores its index in indexToRun. Intervals below
     * 1 are raised to 1: heads at 500 and -20 give 1 at the second index. Ties keep the lower
     * index. When every list is empty, it returns Long.MAX_VALUE and -1.
     */
    public synchronized long calulateNextInterval(long _currentTime) {
        RuntimeInstance obj = null; //header of one of the lists      
        //setup the smallest interval
        long minInterval = Long.MAX_VALUE;
        long interval = 1;
        int minIndex = -1;
        for (int i = 0; i < logics.length; i++) {
            //are there any objects to check
            if (!logics[i].isEmpty()) {
                // List heads must be RuntimeInstance objects, or this cast throws.
                obj = (RuntimeInstance)logics[i].getFirst();
                if (obj != null) {
                    interval = rules[i].calculateNextActivationInterval(obj,_currentTime);
                    if (interval < 1) {
                        interval = 1;
                    }

                    if (interval < minInterval) {
                        minInterval = interval;
                        minIndex   = i;
                    }
                }
            }
        }

        indexToRun = minIndex;
        return minInterval;
    }

	/**
	 * @return the lifeCycle class
	 */
	public Class getJobClass() {
		return JobClass;
	}

	/**
	 * @param jobClass the LifeCycle class to set
	 */
	public void setJobClass(Class jobClass) {
		JobClass = jobClass;
	}

	/**
	 * @return the counter
	 */
	public long getCounter() {
		return counter;
	}

	/**
	 * The counter is part of the job name, so incrementing it makes the next name distinct.
	 */
	public void updateCounter(){
		++counter;
	}
	/**
	 * @param counter the counter to set
	 */
	public void setCounter(long counter) {
		this.counter = counter;
	}    
   
	

    

}
