package zalmerio.logic.brain.timer;

import java.util.LinkedList;

import org.quartz.JobExecutionContext;

import zalmerio.eye.media.db.DBMedia;
import zalmerio.logic.edge.RoutineLogicEdge;
import zalmerio.logic.edge.rules.EdgeTimeRule;
import zalmerio.logic.util.LogicMediaManager;

/**
 * Class EdgeLifeCycleJob<br>
 * This job works on the edges and execute the destination sub routine 
 *
 */
public class EdgeLifeCycleJob extends LifeCycleJob {

    /**
     * Execute the job
     * @param _context JobExecutionContext
     */
    public void execute(JobExecutionContext _context)
    {
        

    }
    
    /**
     * Execute the edges rules - run the rule from the most old to the most new
     * @param data The data that include the rules and the Object to check
     * @param _currentTime The current time that the job running 
     */
    public void executeEdgesRule(LifeCycleData data,long _currentTime){
        //we have to run from the first one because when we run a rule
        //we might change the state and this will imply that the edge should  be removed from the list       
        while(executeRule(data,_currentTime));
        
        
    }
    
    /**
     * Run the time rule    
     * @param data The data that include the rules and the edges to check
     * @param _currentTime The current time that the job running
     * @return true if the rule was executed on an edge
     */
    protected boolean executeRule(LifeCycleData data,long _currentTime){
        // which time rule should run
        int indexToRun = data.getIndexToRun();
        // A negative index means calulateNextInterval found nothing to run. Nothing here changes
        // indexToRun, so repeated calls keep working on the same list.
        if (indexToRun < 0) {
            return false;
        } else {
            //get the edges to run on
            LinkedList list = data.getLogics()[indexToRun];
            if (list.isEmpty()) {
                return false;
            } else {
                //remove the first edge and run the rule on it
                RoutineLogicEdge edge = (RoutineLogicEdge)list.getFirst();
                if (edge == null){
                    return false;
                }
                
                EdgeTimeRule rule = (EdgeTimeRule)data.getRules()[indexToRun];
                //check if we can run
                long interval = rule.calculateNextActivationInterval(edge,_currentTime); 
                // An interval of 1 or less means the head is due. Returning false here ends the
                // loop in executeEdgesRule at the first edge that is not yet due.
                if (interval <= 1) {
                    //we can execute the rule
                    list.removeFirst();                    
                    DBMedia db = null;
                    try {
                        // The edge is already off the list. If the rule throws, the edge stays
                        // removed and the exception leaves the executeEdgesRule loop.
                        rule.execute(edge,_currentTime); 
                    } finally {
                        if (db != null) {
                            LogicMediaManager.getInstance().closeMedia(db);
                        }
                    }
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

}
