/*
 * Runs the aggregation for a function case over one log and fills an AggFunctionResult with each
 * expression's value, once for the whole run and again per minute, hour or day frame when those
 * are enabled. The log is found by id, the report's settings and time rule are applied to the
 * conf, and an AggregationManager does the work. Expressions that cite other results through
 * "fN_agg" are split into ordered stages; the stages share one map of computed values. The mgr
 * field is set and cleared only under the task's lock, and the map of function info is saved to
 * and read from XML as "FunctionExpInfo" children.
 */
package zalmerio.eye.reports.agg.admin;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.data.aggregate.AggregationManager;
import zalmerio.eye.data.aggregate.AggregationResultData;
import zalmerio.eye.data.aggregate.ExpressionAggregationResult;
import zalmerio.eye.data.aggregate.TimeFrameAggregatorResult;
import zalmerio.eye.data.aggregate.TimeFramesAggregatorResults;
import zalmerio.eye.data.aggregate.admin.AggregationConf;
import zalmerio.eye.data.aggregate.admin.DataExpressionAggConf;
import zalmerio.eye.data.aggregate.admin.ExpressionAggConf;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.reports.agg.result.AggCaseResult;
import zalmerio.eye.reports.agg.result.AggFunctionResult;
import zalmerio.eye.reports.agg.result.AggTimeFunctionResult;
import zalmerio.eye.reports.agg.result.FunctionResult;
import zalmerio.eye.reports.agg.result.LogFunctionExpressionInfo;
import zalmerio.eye.util.XMLUtil;

/**
 * A log function aggregation case task.
 */
public class LogFunctionAggCaseTask extends AggCaseTask {    
	/**
	 * Formats with at most five fraction digits and no trailing zeros, so 3.14159265 becomes
	 * "3.14159" and 10.0 becomes "10".
	 */
	protected final static DecimalFormat decFormat = new DecimalFormat("##.#####");
	/**
	 * Matches a reference such as "f2_agg", with group 1 holding "2", the 1-based position of the
	 * cited expression in the conf array.
	 */
	protected final static Pattern funcAggPat = Pattern.compile("f(\\d+)_agg");
    /**
     * Function info map: key-LogFunctionExpressionInfo
     */
    protected HashMap functionsInfo = new HashMap();                   
    
    public LogFunctionAggCaseTask() {		
	}
    
	/**
	 * Looks the case up by its id among the functions of the sub-report.
	 */
	public AggCaseDefinition getCaseDefinition() {
		return getAggSubReport().getFunctionById(getCaseId());
	}

	/**
	 * Copies the results-to-display setting only when a display rule is set; otherwise the result
	 * keeps its own default.
	 */
	protected AggCaseResult createDefaultAggCaseResult() {
		AggCaseResult aggCaseResult = new AggFunctionResult();
		if(displayRule != null){
			aggCaseResult.setResultsToDisplay(displayRule.getResultsToDisplay());			
		}
		return aggCaseResult;
	}	

	/**
	 * Runs one of two paths: a single aggregation pass, or a staged run when any expression cites
	 * another through "fN_agg". If a result already exists, it is only registered again with the
	 * sub-report runtime and nothing is recomputed.
	 */
	public void run(JobStatus jobStatus) {
	    AggFunctionResult functionResult = (AggFunctionResult)result;
	    if (result != null) {
	        getAggSubReportRuntime().addReportTypeResult(functionResult);
	        return;
	    }
	    LogAggregationConf conf = (LogAggregationConf)getConf();
	    String logId = conf.getLogId();
	    AggReport aggReport = (AggReport)getAggSubReport().getReport();    
	    // A missing log id returns before any result is created, so nothing is registered for this
	    // case.
	    if(logId==null) {
	        log.error("No log id for merge log agg case task");
	        return;
	    }
	    conf.setLogId(logId);
	    
	    LogBrowsingManager lbm = null;
	    // Any exception from the lookup is swallowed, so it is handled the same way as a log that
	    // was not found.
	    try {
	        lbm = LogAggCaseHelper.getLogBrowsingManager(logId,this);
	    }
	    catch(Exception ex) {}
	    
	    if(lbm==null) {
            log.info(new StringBuilder("No log was found for id ").append(logId).toString());
            return;
	    }
	    
	    // A date column index of -1 means the records carry no time, so the minute, hour and day
	    // frames are turned off and only the total is kept.
	    boolean noDate = lbm.getRecordMask().getDateColumnIndex()==-1;
		
	    // The result is created and registered before aggregation starts, so the runtime holds it
	    // even if aggregation later fails or is canceled.
	    updateAggCaseResult();
	    functionResult = (AggFunctionResult)result;
	   
	    getAggSubReportRuntime().addReportTypeResult(functionResult);
	    
	    updateAggregationConf(conf,aggReport);
	    if(noDate) {
	        conf.setMinDis(false);
	        conf.setHourDis(false);
	        conf.setDayDis(false);
	        conf.setTotal(true);
	    }	    
		
	    // The conf gets its own clone of the report's time rule rather than a reference to the
	    // report's object.
	    if(aggReport.getTimeRule()!=null)
	        conf.setTimeRule((FilterCollection)aggReport.getTimeRule().clone());
	    
	    DataExpressionAggConf[] confs = conf.getExpressionConf().getExpressionsConf();
	    // Single pass: all expressions run together in one AggregationManager.
	    if(!isMultiRun(confs)) {
    	    // Keeps the caller's status handler so the finally block can put it back after this
    	    // case's progress handler has been shown.
    	    JobStatusHandler currHandler = jobStatus==null ? null : jobStatus.getStatuseHandler();
    	    try {
    	        synchronized(this) {
        			mgr = new AggregationManager(conf);
    	        }	    	        
    	        mgr.init();
    	        // The new handler follows the manager's own status for the length of the pass.
    	        JobStatusHandler handler = createJobStatusHandler("Processing case "+result.getName(),mgr.getTag().getStatus());
    	        if(jobStatus!=null)
    	            jobStatus.setStatusHandler(handler);	        
    	        try {
    	            mgr.aggregate(false,false);	        
    	        }
    	        catch(Exception ex) {
    	            log.error(new StringBuilder("Failed to aggregate ").append(getCaseId()).toString(),ex);
    	            return;
    	        }
    	        // A cancel that arrives during aggregation leaves the registered result without
    	        // values or status update.
    	        if(isCanceled)
    	            return;
    	        updateResult(confs,functionResult,mgr,conf);
    	        if(!isCanceled) {
    	            updateStatus(functionResult);
    	        }
    	    }
    	    finally {
    	        // The log browsing manager is disposed whether aggregation succeeds, fails or is
    	        // canceled.
    	        if(lbm!=null)
    	            lbm.dispose();    	    
                if(jobStatus!=null)
                    jobStatus.setStatusHandler(currHandler);
    	    }
    	    synchronized(this) {
    	        mgr = null;
    	    }
	    }
	    else {
	        try {
	            // Staged run; runMultiFunctions restores the job status handler itself, so this
	            // finally only disposes the log.
	            runMultiFunctions(jobStatus,confs,conf,functionResult);
	            if(!isCanceled) {
	                updateStatus(functionResult);
	            }
	        }
	        finally {
	            if(lbm!=null)
	                lbm.dispose();
	        }
	    }	
	}
	
	public void updateResult(DataExpressionAggConf[] confs,AggFunctionResult functionResult,AggregationManager mgr,AggregationConf conf) {
	    updateResult(confs,functionResult,mgr,conf,null);
	}
	
	/**
	 * For each expression, result keys of the form "case<x>_<name>" are read under the info key
	 * "<name>". For example "case3_total" gives "total", while "casetotal", which has no
	 * underscore, stays as it is. The info and stored values use that short key, but the manager's
	 * data is still read with the full key.
	 */
	public void updateResult(DataExpressionAggConf[] confs,AggFunctionResult functionResult,AggregationManager mgr,AggregationConf conf,HashMap externalVariables) {
	    TimeFramesAggregatorResults timeFramesResults = mgr.getTaresult();	
        for(int i=0;i<confs.length;i++) {
            TimeFrameAggregatorResult[] results = timeFramesResults.getTimeFrameResults("all");
            String key = confs[i].getResultKey();
            String infoKey = key;
            if(key.startsWith("case")) {
                int index = key.indexOf("_");
                if(index>0) {
                    infoKey = key.substring(index+1);
                }
            }
            LogFunctionExpressionInfo info = getFunctionInfo(infoKey);
            if(info != null) {
                functionResult.addFunctionInfo(info);
            }
            // Frame arrays for minute, hour and day are passed on without a null check here,
            // because addTimeFrameResults checks them itself.
            if(results != null && results.length > 0) {
                addGlobalTimeFrameResults(functionResult,conf,results,key,infoKey,mgr,externalVariables);
            }
            if(conf.isMinDis()) {
                results = timeFramesResults.getTimeFrameResults("minute");
                addTimeFrameResults(functionResult,conf,"minute",results,key,infoKey,mgr);
            }
            if(conf.isHourDis()) {
                results = timeFramesResults.getTimeFrameResults("hour");
                addTimeFrameResults(functionResult,conf,"hour",results,key,infoKey,mgr);
            }                
            if(conf.isDayDis()) {
                results = timeFramesResults.getTimeFrameResults("day");
                addTimeFrameResults(functionResult,conf,"day",results,key,infoKey,mgr);                
            }                                            
        }	    
	}	
	
	public static void addGlobalTimeFrameResults(AggFunctionResult result,AggregationConf conf,
	        TimeFrameAggregatorResult[] results,String functionKey,String realKey,AggregationManager mgr) {
	    addGlobalTimeFrameResults(result,conf,results,functionKey,realKey,mgr,null);
	}
	
	/**
	 * Only the first "all" frame is used; its start and end times become the times of the whole
	 * result. The caller has to pass a non-empty array.
	 */
	public static void addGlobalTimeFrameResults(AggFunctionResult result,AggregationConf conf,
	        TimeFrameAggregatorResult[] results,String functionKey,String realKey,AggregationManager mgr,HashMap externalVariables) {
        result.setStartTime(results[0].getStartTime());
        result.setEndTime(results[0].getEndTime());
        ExpressionAggregationResult cresult = mgr.getExpressionResult(results[0]);
        AggregationResultData data = cresult.getResultData(functionKey);
        Object obj = data.getResultParameter("EXPRESSION_RESULT");
        if(obj != null) {
            // The raw value goes into externalVariables before the check and formatting below, so
            // later stages see the unformatted number, even one that gets no entry in the result.
            if(externalVariables != null) {
                externalVariables.put(functionKey,obj);
            }
            String str = obj.toString();
            if(obj instanceof Double || obj instanceof BigDecimal) {
                double d = Double.valueOf(str).doubleValue();
                // A value equal to Double.MAX_VALUE or Double.MIN_VALUE adds no entry to the
                // result.
                if(d == Double.MAX_VALUE || d == Double.MIN_VALUE)
                    return;
                str = decFormat.format(obj);
            }
            result.addFunctionResult(realKey,str);
        }
	}
	
	/**
	 * Builds one AggTimeFunctionResult per frame and stores it under the frame key ("minute",
	 * "hour" or "day"). A frame with a null value is still added, but with no entry. A frame whose
	 * value equals Double.MAX_VALUE or Double.MIN_VALUE is skipped entirely.
	 */
	public static void addTimeFrameResults(AggFunctionResult result,AggregationConf conf,String key,TimeFrameAggregatorResult[] results,String functionKey,String realKey,AggregationManager mgr) {
        if(results != null && results.length > 0) {
            for(int i=0;i<results.length;i++) {
                AggTimeFunctionResult timeResult = new AggTimeFunctionResult(result.getId());
                timeResult.setStartTime(results[i].getStartTime());
                timeResult.setEndTime(results[i].getEndTime());
                ExpressionAggregationResult cresult = mgr.getExpressionResult(results[i]);
                AggregationResultData data = cresult.getResultData(functionKey);
                Object obj = data.getResultParameter("EXPRESSION_RESULT");
                if(obj != null) {
                    String str = obj.toString();
                    if(obj instanceof Double || obj instanceof BigDecimal) {
                        double d = Double.valueOf(str).doubleValue();
                        if(d == Double.MAX_VALUE || d == Double.MIN_VALUE)
                            continue;
                        str = decFormat.format(obj);
                    }
                    timeResult.addFunctionResult(realKey,str);                    
                }                                
                result.addFrameCaseResult(key,timeResult);
            }                
            // Because updateResult calls this for minute, then hour, then day, the last enabled
            // one with results becomes the default frame key.
            result.setDefaultFrameKey(key);
        }	    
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
    
    
	/**
	 * Adds one child element per function info to the element built by the superclass. Null infos
	 * and null elements are skipped, and the order follows HashMap iteration, not insertion.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		Iterator iter = functionsInfo.keySet().iterator();
		while(iter.hasNext()) {
		    String key = (String)iter.next();
		    LogFunctionExpressionInfo info = (LogFunctionExpressionInfo)functionsInfo.get(key);
		    if(info != null) {
		        Element e = info.getConfiguration(doc);
		        if(e!=null)
		            elem.appendChild(e);
		    }
		}		
		return elem;
	}
	
	/**
	 * Clears the map before reading, so a missing "FunctionExpInfo" list leaves it empty. Entries
	 * without a function key are dropped by addFunctionInfo.
	 */
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		functionsInfo.clear();
		List list = XMLUtil.getChildsElementsByTagName(elem,"FunctionExpInfo");
		if(list == null)
		    return;
		for(int i=0;i<list.size();i++) {
		    Element e = (Element) list.get(i);
		    LogFunctionExpressionInfo info = new LogFunctionExpressionInfo();
		    info.setConfiguration(e);
		    this.addFunctionInfo(info);
		}
	}
	
	/**
	 * Staged tasks are kept out of merging. A task with no conf yet is treated as mergeable.
	 */
	public boolean isUseInMerge() {
		if(conf != null){
			LogAggregationConf logconf = (LogAggregationConf)getConf();
			DataExpressionAggConf[] confs = logconf.getExpressionConf().getExpressionsConf();		
			return !isMultiRun(confs);
		}
	    return true;
	}
	
    /**
     * Builds the key from the log id with "_" and each data filter appended. For example, log "L1"
     * with filters {"a","b"} gives "L1_a_b". A null log id with filters becomes "null_a_b" through
     * String.valueOf.
     */
    public String getMergeKey() {
    	if(isUseInMerge()) {
			LogAggregationConf conf =  (LogAggregationConf)getConf();
			String result = conf == null ? null : conf.getLogId();
	        if (conf != null && conf.getDataFilters() != null) {
	            String[] filters = conf.getDataFilters();
	            StringBuffer filtersKey = new StringBuffer();
	            for (int i = 0; i < filters.length; i++) {
	                filtersKey.append(new StringBuilder("_").append(filters[i]).toString());
	            }	            
	            if (filtersKey.length() > 0) {
	                result = new StringBuilder(String.valueOf(result)).append((Object)filtersKey).toString();
	            }
	            return result;
	        }
	        return result;		
	    }
		return null;
    }	
	
	/**
	 * Wraps this task in a MergeLogAggCaseTask and appends the other task to it.
	 */
	public AggCaseTask mergeTasks(AggCaseTask task) {
		MergeLogAggCaseTask result = new MergeLogAggCaseTask(this);
		result.appendAggCaseTask(task);		
		return result;
	}
	
	/**
	 * True as soon as one non-empty expression contains an "fN_agg" reference. A null array gives
	 * false.
	 */
	protected boolean isMultiRun(DataExpressionAggConf[] confs) {
	    if(confs == null)
	        return false;
	    for(int i=0;i<confs.length;i++) {
	        String exp = confs[i].getExpression();
	        if(exp != null && exp.length() > 0) {	            	            
	            if(funcAggPat.matcher(exp).find())
	                return true;
	        }
	    }	    
	    return false;
	}

	/**
	 * Groups the expressions into stages. An expression, keyed by its 1-based position, joins a
	 * stage once every "fN_agg" it cites points to a position done in an earlier stage. For
	 * example, with 1:"a+b", 2:"f1_agg*2" and 3:"f2_agg+f1_agg", the stages are [1], [2], [3]. A
	 * pass that adds nothing ends the loop, so empty expressions and those whose references never
	 * resolve are not run.
	 */
	public void runMultiFunctions(JobStatus jobStatus,DataExpressionAggConf[] confs,LogAggregationConf conf,AggFunctionResult functionResult) {
        ArrayList list = new ArrayList();
        HashSet set = new HashSet();
        ArrayList currList = null;
        while(set.size() < confs.length){
            currList = new ArrayList();
            HashSet currSet = new HashSet();
            for(int i=0;i<confs.length;i++) {
                Integer key = new Integer(i+1);
                if(set.contains(key))
                    continue;
                String exp = confs[i].getExpression();
                if(exp == null || exp.length() <= 0)
                    continue;                
                boolean allIndexFound = true;
                Matcher matcher = funcAggPat.matcher(exp);
                boolean findMatch = false;
                while(matcher.find()) {
                    findMatch = true;
                    String str = matcher.group(1);
                    if(str != null && str.length()>0) {
                        try {
                            Integer currKey = new Integer(Integer.parseInt(str));
                            // The set is only updated after the pass, so an expression cannot
                            // depend on one placed in the same stage.
                            if(set.contains(currKey))
                                continue;
                            allIndexFound = false;
                        }
                        catch(Exception ex) {}
                    }
                }
                if(allIndexFound) {
                    DataExpressionAggConf aggConf = (DataExpressionAggConf)confs[i].clone();
                    if(aggConf != null) {
                        if(findMatch) {
                            // Strips the suffix in the expression text, so "f1_agg*2" becomes
                            // "f1*2" in the cloned conf; the original conf is not changed.
                            exp = exp.replaceAll("(f\\d+)_agg","$1");
                        }
                        aggConf.setExp(null);
                        aggConf.setExpression(exp);
                        currList.add(aggConf);
                        currSet.add(key);
                    }
                }
            }
            if(currList.size() <= 0)
                break;
            list.add(currList.toArray(new DataExpressionAggConf[currList.size()]));
            set.addAll(currSet);
        }
	    // Each stage runs on a clone of the conf whose expression conf holds only that stage's
	    // expressions. All stages share one externalVariables map, so values stored by earlier
	    // stages are handed to the later ones. The status label shows the stage, for example
	    // "2/3".
	    JobStatusHandler currHandler = jobStatus==null ? null : jobStatus.getStatuseHandler();
	    try {
	        HashMap externalVariables = new HashMap();
	        for(int i=0;i<list.size();i++) {	            
	            // A cancel stops before the next stage starts, and the finally block still
	            // restores the handler.
	            if(isCanceled)
	                return;
	            DataExpressionAggConf[] dataConfs = (DataExpressionAggConf[])list.get(i);
	            LogAggregationConf logConf = (LogAggregationConf)conf.clone();	            
	            ExpressionAggConf expConf = new ExpressionAggConf();
	            for(int j=0;j<dataConfs.length;j++) {
	                expConf.addDataExpressionConf(dataConfs[j]);
	            }
	            expConf.setExternalVariables(externalVariables);
	            logConf.setExpressionConf(expConf);
	            runMultiFunctionsData(jobStatus,dataConfs,logConf,functionResult,externalVariables,
	                    new StringBuilder(String.valueOf(i+1)).append("/").append(list.size()).toString());	            
	        }
	    }
	    finally {
	        if(jobStatus!=null)
	            jobStatus.setStatusHandler(currHandler);
	    }
	    // Reorders the collected function results to follow the conf order, mapping "case<x>_"
	    // keys the same way updateResult does. Results with no matching conf are dropped, and a
	    // repeated function key keeps the later entry.
	    if(functionResult != null) {
	        FunctionResult[] functions = functionResult.getFunctionResults();
	        HashMap map = new HashMap();
	        for(int i=0;i<functions.length;i++) {
	            map.put(functions[i].getFunctionKey(),functions[i]);
	        }
	        ArrayList newFunctions = new ArrayList();
	        for(int i=0;i<confs.length;i++) {
	            String resultKey = confs[i].getResultKey();
	            if(resultKey != null && resultKey.startsWith("case") && resultKey.indexOf("_")>0)
	                resultKey = resultKey.substring(resultKey.indexOf("_")+1);
	            FunctionResult func = (FunctionResult)map.get(resultKey);
	            if(func != null)
	                newFunctions.add(func);
	        }
	        functionResult.setFunctions(newFunctions);	        
	    }
	}
	
	/**
	 * Runs one stage in its own AggregationManager and passes the shared map on to updateResult.
	 * The caller's status handler is restored by runMultiFunctions, not here.
	 */
	public void runMultiFunctionsData(JobStatus jobStatus,DataExpressionAggConf[] confs,LogAggregationConf conf,AggFunctionResult functionResult,HashMap externalVariables,String extraStatus) {
        synchronized(this) {
			mgr = new AggregationManager(conf);
        }	    	        
        mgr.init();
        JobStatusHandler handler = createJobStatusHandler(new StringBuilder("Processing case ").append(result.getName()).append(" (").append(extraStatus).append(")").toString(),mgr.getTag().getStatus());
        if(jobStatus!=null)
            jobStatus.setStatusHandler(handler);	        
        try {
            mgr.aggregate(false,false);	        
        }
        catch(Exception ex) {
            log.error(new StringBuilder("Failed to aggregate ").append(getCaseId()).toString(),ex);
            return;
        }
        if(isCanceled)
            return;
        updateResult(confs,functionResult,mgr,conf,externalVariables);
        if(!isCanceled) {
            updateStatus(functionResult);
        }        
	    synchronized(this) {
	        mgr = null;
	    }	        	    
	}	
}
