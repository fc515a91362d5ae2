package zalmerio.eye.reports.agg.admin;

/**
 * A knowledge agg case builder.
 */
public class LogKnowledgeAggCaseBuilder extends DefaultLogAggCaseBuilder {        
   
    /**
     * Creates agg case task.
     * 
     * @return agg case task
     */
    public AggCaseTask createAggCaseTask() {
        // The cast relies on createTask below returning a LogKnowledgeAggCaseTask.
        LogKnowledgeAggCaseTask logTask = (LogKnowledgeAggCaseTask)super.createAggCaseTask();
        logTask.setConf(getAggConf());
        return logTask;
    }
    
    /**
     * Creates knowledge agg case task.
     * 
     * @return agg case task
     */
    protected AggCaseTask createTask() {
        return new LogKnowledgeAggCaseTask();
    }        
    
    /**
     * Creates agg case id.
     * 
     * @return an id
     */
    protected String createId() {
        // For example, index 3 gives "Knowledge_3".
        return new StringBuilder("Knowledge_").append(
            String.valueOf(index)).
            toString();
    }       
}
