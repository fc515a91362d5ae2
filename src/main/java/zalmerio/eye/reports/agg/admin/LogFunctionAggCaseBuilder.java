package zalmerio.eye.reports.agg.admin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import zalmerio.eye.data.aggregate.admin.DataExpressionAggConf;
import zalmerio.eye.data.aggregate.admin.ExpressionAggConf;
import zalmerio.eye.data.util.functions.DataExpressionHelper;
import zalmerio.eye.data.util.functions.VariableInfo;
import zalmerio.eye.reports.agg.result.LogFunctionExpressionInfo;

/**
 * A function agg case builder.
 */
public class LogFunctionAggCaseBuilder extends DefaultLogAggCaseBuilder {    
    /**
     * Function info map: key-LogFunctionExpressionInfo
     */
    protected HashMap functionsInfo = new HashMap();    
    /**
     * An array of expressions.
     */    
    protected ArrayList expressions = new ArrayList();
    /**
     * An array of templates.
     */            
    protected ArrayList templates = new ArrayList();                    
    /**
     * An array of indexes
     */
    protected int[] colIndexes = new int[0];        
    
    /**
     * Initialze builder from configuration.
     */ 
    public void initFromConf() {        
        // The cast below requires the task to be a LogFunctionAggCaseTask; any other task type
        // throws ClassCastException here.
        super.initFromConf();
        // Both lists are cleared so that calling this again rebuilds them instead of appending
        // duplicates.
        expressions.clear();
        templates.clear();        
        LogFunctionAggCaseTask funcTask = (LogFunctionAggCaseTask)task;
        // The builder keeps the task's own map object, not a copy, so later adds and removes
        // through either one change the same map.
        setFunctionsInfo(funcTask.getFunctionsInfo());
        // A set, so a column used by several expressions is counted once.
        HashSet indexesSet = new HashSet();
        ExpressionAggConf expConf = aggConf.getExpressionConf();
        if(expConf!=null) {
            DataExpressionAggConf[] confs = expConf.getExpressionsConf();
            if(confs!=null) {
                for(int i=0;i<confs.length;i++) {
                    String templateId = confs[i].getTemplateId();
                    // A null or empty template id marks an inline expression, whose variables
                    // supply the column indexes. A template only records its id and adds no
                    // columns.
                    if(templateId==null||templateId.length()<=0) {
                        addExpression(confs[i]);
                        VariableInfo[] variables = DataExpressionHelper.
                            getVariableInfoFromExp(confs[i].getExpression());
                        for(int j=0;j<variables.length;j++)
                            indexesSet.add(new Integer(variables[j].getIndex()));                        
                    }
                    else {
                        addTemplate(templateId);
                    }
                }
            }
        }
        
        // HashSet order is unspecified, so the indexes are copied out and then sorted. For
        // example, expressions using columns 7, 2, 2 and 5 give [2, 5, 7]. With no inline
        // expressions the array is empty.
        Integer[] indexes = (Integer[])indexesSet.toArray(new Integer[indexesSet.size()]);
        colIndexes = new int[indexes.length];
        for(int i=0;i<indexes.length;i++)
            colIndexes[i] = indexes[i].intValue();
        if(colIndexes.length>1)
            Arrays.sort(colIndexes);                
    }            
    
    /**
     * Creates agg case task.
     * 
     * @return agg case task
     */
    public AggCaseTask createAggCaseTask() {
        LogFunctionAggCaseTask logTask = (LogFunctionAggCaseTask)super.createAggCaseTask();
        logTask.setConf(getAggConf());
        logTask.setFunctionsInfo(getFunctionsInfo());
        return logTask;
    }
        
    /**
     * Creates new agg case task.
     * 
     * @return agg case task
     */
    protected AggCaseTask createTask() {
        return new LogFunctionAggCaseTask();
    }        
    
    /**
     * Creates agg case id.
     * @return an id
     */
    protected String createId() {
        // For example, index 3 gives "Function_3".
        return new StringBuilder("Function_").append(String.valueOf(index)).toString();
    }       
    
    /**
     * Returns expressions.
     * @return expressions
     */
    public DataExpressionAggConf[] getExpressionsAggConf() {
        return (DataExpressionAggConf[])expressions.
            toArray(new DataExpressionAggConf[expressions.size()]);
    }        
    
    /**
     * Returns expression conf at index.
     * 
     * @param index 
     *      the index
     * @return expression conf 
     */ 
    public DataExpressionAggConf getExpressionAggConf(int index) {
        return (DataExpressionAggConf)expressions.get(index);
    }        
        
    /**
     * Returns an array of templates ids.
     * @return an array of templates ids
     */        
    public String[] getTemplatesIds() {
        return (String[])templates.toArray(new String[templates.size()]); 
    }    
    
    /**
     * Sets expressions.
     * @param list the expressions to set
     */
    public void setExpressions(ArrayList list) {
        // Stores the caller's list itself. getExpressions likewise returns the live list, so
        // changes by either side are shared.
        expressions = list;
    }

    /**
     * Returns expressions.
     * @return expressions
     */
    public ArrayList getExpressions() {
        return expressions;
    }
    
    /**
     * Adds expression.
     * @param conf expression conf
     */
    public void addExpression(DataExpressionAggConf conf) {
        expressions.add(conf);
    }        
    
    /**
     * Sets expression conf at index.
     * 
     * @param index 
     *      the index
     * @param conf 
     *      expression conf 
     */
    public void setExpression(int index,DataExpressionAggConf conf) {
        // An index outside the list is ignored silently.
        if(index>=0&&index<expressions.size())
            expressions.set(index,conf);
    }    
    
    /**
     * Removes at index
     * 
     * @param index 
     *      the index 
     */
    public void removeExpression(int index) {
        // An index outside the list is ignored silently.
        if(index>=0&&index<expressions.size())
            expressions.remove(index);
    }        
    
    /**
     * Adds template.
     * @param id
     */
    public void addTemplate(String id) {
        templates.add(id);
    }             
    
    /**
     * Get cols indexes.
     * @return cols indexes
     */
    public int[] getColIndexes() {
        return colIndexes;
    }
    
    /**
     * Sets cols indexes.
     * @param colIndexes the cols indexes to set
     */
    public void setColIndexes(int[] colIndexes) {
        // Stored as given. The sorted, duplicate-free order that initFromConf produces is not
        // enforced here.
        this.colIndexes = colIndexes;
    }
    
    /**
     * Returns function info map.
     * @return function info map.
     */
    public HashMap getFunctionsInfo() {
        return functionsInfo;
    }
    /**
     * Sets function info map.
     * @param functionsInfo function info map.
     */
    public void setFunctionsInfo(HashMap functionsInfo) {
        this.functionsInfo = functionsInfo;
    }                           
    /**
     * Adds a function info.
     * @param info function info.
     */
    public void addFunctionInfo(LogFunctionExpressionInfo info) {
        // Null infos and infos with a null or empty key are ignored. A second info with the same
        // key replaces the first.
        if(info!=null&&info.getFunctionKey()!=null&&
           info.getFunctionKey().length()>0) {
            this.functionsInfo.put(info.getFunctionKey(),info);
        }
    }
    /**
     * Removes function info with key.
     * @param key
     */
    public void removeFunctionInfo(String key) {
        functionsInfo.remove(key);
    }               
    /**
     * Returns function info for key.
     * @param key
     * @return function info.
     */
    public LogFunctionExpressionInfo getFunctionInfo(String key) {
        return (LogFunctionExpressionInfo)functionsInfo.get(key);
    }

    public ArrayList getTemplates() {
        return templates;
    }

    public void setTemplates(ArrayList templates) {
        this.templates = templates;
    }
    
    
}
