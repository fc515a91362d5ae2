/*
 * Evaluates configured data expressions against each log record and keeps a match count and the
 * latest result for each expression. Results are kept in one main result and in one result per
 * time unit. init(conf) resolves the log browsing manager and builds evaluators. createResult then
 * builds the main result and, depending on the configured distributions, unit results; each unit's
 * evaluators sit in eveluatorsMap under the same name as its result in resultsMap. aggregateResult
 * feeds every record to the main evaluators and then to each unit's evaluators. Each expression's
 * DataExpression object is kept in its result data so merges and resets can reuse its state.
 */
package zalmerio.eye.data.aggregate;

import java.util.HashMap;
import java.util.Iterator;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.aggregate.admin.DataExpressionAggConf;
import zalmerio.eye.data.aggregate.admin.ExpressionAggConf;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;
import zalmerio.eye.data.util.functions.DataExpression;
import zalmerio.eye.data.util.functions.LogDataExpressionEveluator;

public class ExpressionAggregator extends AbstractLogAggregator
{
    public static final String EXPRESSION_AGGREGATOR_TYPE = "EXPRESSION_AGGREGATOR";

    public static final String TOTAL_MATCH_LONG = "TOTAL_MATCH_LONG";
    public static final String EXPRESSION_RESULT = "EXPRESSION_RESULT";
    public static final String DATA_EXPRESSION = "DATA_EXPRESSION";
    
    protected ExpressionAggregationResult expressionResult = null;
    protected ExpressionAggConf expressionConf = null;
    
    /**
     * Evaluators for the main result, one per configured expression in configuration order; while
     * null, aggregateResult does nothing.
     */
    protected LogDataExpressionEveluator[] eveluators;
    
    /**
     * Maps a unit name such as "hour", "day" or "all" to that unit's ExpressionAggregationResult;
     * kept in step with eveluatorsMap, which holds the evaluators feeding each unit.
     */
    protected HashMap resultsMap = new HashMap();    
    protected HashMap eveluatorsMap = new HashMap();

    @Override
    public void init(LogAggregationConf _conf)
    {
	super.init(_conf);
        expressionConf = _conf.getExpressionConf();        
	try
	{
	    // An lbm supplied by the configuration takes precedence over the one looked up for this
	    // log id; evaluators are built only when both it and the expression configuration exist.
	    lbm = (_conf.getExternalLbm() != null) ? _conf.getExternalLbm() : SiteManagment.getInstance().getLogBrowserManager(getLogId(), false, false, true);			
	    if(lbm != null && expressionConf != null)
	    {
		initEveluators();
	    }
	}catch (Exception e) { log.error("Failed to init aggregation", e); }
    }
    
    public void init()
    {
	super.init(); 
	if(lbm != null)
	{
	    try 
	    {
		// Rewinds the underlying data source to its start before records are read; failures are
		// logged and not rethrown.
		lbm.getLinearDataBuilder().getLinearDataSource().goStart();	    
	    }catch (Exception e) { log.error("Failed to init log browsing manager in filter aggregator", e); }
	}
    }
    
    protected void initEveluators()
    {
	if(expressionConf != null)
	    eveluators = createEveluator(); 
    }
    
    /**
     * Builds a fresh evaluator set for one unit and registers it under that unit, replacing any
     * earlier set; with no expression configuration it registers nothing and returns null.
     */
    protected LogDataExpressionEveluator[] initEveluators(String unit)
    {
	if(expressionConf != null)
	{
	    LogDataExpressionEveluator[] eveluatorsUnit = createEveluator();
	    eveluatorsMap.put(unit, eveluatorsUnit);
	    return eveluatorsUnit;
	}
	return null;
    }
    protected LogDataExpressionEveluator[] createEveluator()
    {
	DataExpressionAggConf[] confs = expressionConf.getExpressionsConf();
	LogDataExpressionEveluator[] eveluators = new LogDataExpressionEveluator[confs.length];
	for(int i=0;i<eveluators.length;i++)
	{
	    // Each evaluator works on a clone of the configured expression, so state built up during
	    // evaluation stays out of the configuration and is not shared between the main result and
	    // unit results.
	    eveluators[i] = new LogDataExpressionEveluator((DataExpression)confs[i].getExp().clone(), lbm);
	    eveluators[i].initExp();
	}    
	return eveluators;
    }
    
    public void aggregateResult(Record record, AggregationInfo info)
    {	
	if(eveluators == null || record == null)
	    return;

	// The main result is fed first, then every unit in eveluatorsMap, each paired with the result
	// registered under the same unit name.
	aggregateResult(record, info, eveluators, getFilterResult());
	
	Iterator iter = eveluatorsMap.keySet().iterator();
	while(iter.hasNext())
	{
	    String key = (String)iter.next();
	    LogDataExpressionEveluator[] eveluatorsUnit = (LogDataExpressionEveluator[])eveluatorsMap.get(key);
	    aggregateResult(record, info,eveluatorsUnit, getFilterResult(key));	    
	}
    }
    
    protected void aggregateResult(Record record, AggregationInfo info, LogDataExpressionEveluator[] eveluators, ExpressionAggregationResult aggResult)
    {	
	// Records for which isSpecialType(2) holds are not evaluated.
	if(record.isSpecialType(2))
	    return;
	
	// Each record starts from a shallow copy of the external variables. Every non-null result is
	// added under its result key, so later expressions in the array can use earlier results for
	// the same record while the configuration's own map stays unchanged.
	HashMap map = expressionConf == null ? new HashMap() : (HashMap)expressionConf.getExternalVariables().clone();
	for(int i=0;i<eveluators.length;i++)
	{
	    String key = eveluators[i].getExpr().getResultKey();
	    AggregationResultData data = aggResult.getResultData(key);	
	    
	    Object result = eveluators[i].eveluate(record, map);    
	    // A null result counts as no match: the count is not incremented and no result data is
	    // created.
	    if(result != null)
	    {
		map.put(key, result);
		
		if(data == null)
		{
		    FilterAggregationResult r = aggResult;
		    data = new AggregationResultData();
		    r.put(key, data);	    	  
		}

		updateResultDataForMatch(data, record, result);
	    }
	}    
    }
    
    protected void updateResultDataForMatch(AggregationResultData data, Record record, Object result)
    {
	// Counts matches and keeps only the latest result; e.g. a stored count of 4 becomes 5 and
	// EXPRESSION_RESULT is overwritten with this record's value.
	Long totalCount = (Long)data.getResultParameter(TOTAL_MATCH_LONG);		   
	if(totalCount == null)
	    totalCount = new Long(0);
	totalCount = new Long(totalCount.longValue() +1);		   
	data.addResultParameter(TOTAL_MATCH_LONG,totalCount);
	data.addResultParameter(EXPRESSION_RESULT, result);
    }

    protected void appendResultData(AggregationResultData data, AggregationResultData origData, HashMap map, String key)
    {
	Long totalCount = (Long)data.getResultParameter(TOTAL_MATCH_LONG);		   
	if(totalCount == null)
	    totalCount = new Long(0);

	// Missing counts are treated as zero before summing: 3 and 5 give 8.
	Long total2Count = (Long)origData.getResultParameter(TOTAL_MATCH_LONG);		   
	if(total2Count == null)
	    total2Count = new Long(0);
	totalCount = new Long(totalCount.longValue()+total2Count.longValue());		   

	data.addResultParameter(TOTAL_MATCH_LONG,totalCount);

	DataExpression de1 = (DataExpression)data.getResultParameter(DATA_EXPRESSION);
	DataExpression de2 = (DataExpression)origData.getResultParameter(DATA_EXPRESSION);
	
	// The target's expression absorbs the other expression's state and is re-evaluated with the
	// shared merge map. Its result is stored and also put in the map under the key, so expressions
	// merged later can use it; a null result leaves the previous EXPRESSION_RESULT in place.
	de1.appendDataExpression(de2);
	Object result = de1.eveluate(map);
	if(result != null)
	{
	    map.put(key, result);
	    data.addResultParameter(EXPRESSION_RESULT, result);
	}
    }
    
    protected AggregationResultData initResultWithParams(AggregationResultData data)
    {
	data.addResultParameter(TOTAL_MATCH_LONG,new Long(0));	
	return data;
    }
    public void createResult() 
    {
	createSimpleResult();
	
	// Only this flag decides whether a unit result is built, and the first enabled distribution in
	// the order minute, hour, day, total just sets it. E.g. with hour, day and total enabled, hour
	// sets the flag and results are built for "day" and "all"; no "minute" unit result is built
	// here.
	boolean createveluatorsUnit = false;
	
	if(conf.isMinDis())
	    createveluatorsUnit = true;
	
	if(conf.isHourDis())
	{
	    if(createveluatorsUnit)
		createResult("hour");
	    else
		createveluatorsUnit = true;
	}
	if(conf.isDayDis())
	{
	    if(createveluatorsUnit)
		createResult("day");
	    else
		createveluatorsUnit = true;
	}
	
	if(conf.isTotal())
	{
	    if(createveluatorsUnit)
		createResult("all");
	    else
		createveluatorsUnit = true;
	}
	
	
    }

    public void createSimpleResult()
    {
	// createEmptyResult also rebuilds this.eveluators, so the main evaluators match the fresh
	// result.
	expressionResult = createEmptyResult();
        result = expressionResult; 
    }

    public void createResult(String unit)
    {
	ExpressionAggregationResult r = createEmptyResult(unit);	
	if(r != null)
	    resultsMap.put(unit, r);
    }
    
    public void resetToOldResult(AggregationResult oldResult)
    {
	// Restores a saved main result and rebuilds evaluators around the DataExpression objects
	// stored in it, so evaluation resumes from their accumulated state. Keys with no stored
	// expression fall back to a clone of the configured one, and the cast requires an
	// ExpressionAggregationResult.
	expressionResult = (ExpressionAggregationResult)oldResult;
        result = oldResult;
	
	DataExpressionAggConf[] confs = expressionConf.getExpressionsConf();	
	LogDataExpressionEveluator[] eveluators = new LogDataExpressionEveluator[confs.length];
	for(int i=0;i<eveluators.length;i++)
	{
	    String key = confs[i].getResultKey();
	    AggregationResultData data = expressionResult.getResultData(key);      
	    DataExpression de = null;
	    
	    if(data != null)
		de = (DataExpression)data.getResultParameter(DATA_EXPRESSION);
	    if(de == null)
		de = (DataExpression)confs[i].getExp().clone(); 

	    eveluators[i] = new LogDataExpressionEveluator(de, lbm);
	    eveluators[i].initExp();	    
	}
        this.eveluators = eveluators;
    }
    
    
    public void resetToOldUnitResult(AggregationResult oldResult, String unit)
    {
	// Same restore as resetToOldResult but for a single unit: the saved result goes into
	// resultsMap and the rebuilt evaluators into eveluatorsMap under the same unit name.
	resultsMap.put(unit, oldResult);

	ExpressionAggregationResult oldExpResult = (ExpressionAggregationResult)oldResult;
	
	DataExpressionAggConf[] confs = expressionConf.getExpressionsConf();	
	LogDataExpressionEveluator[] eveluators = new LogDataExpressionEveluator[confs.length];
	for(int i=0;i<eveluators.length;i++)
	{
	    String key = confs[i].getResultKey();
	    AggregationResultData data = oldExpResult.getResultData(key);      
	    DataExpression de = null;
	    
	    if(data != null)
		de = (DataExpression)data.getResultParameter(DATA_EXPRESSION);
	    if(de == null)
		de = (DataExpression)confs[i].getExp().clone(); 

	    eveluators[i] = new LogDataExpressionEveluator(de, lbm);
	    eveluators[i].initExp();	    
	}
	
	eveluatorsMap.put(unit, eveluators);	
    }
    
    public ExpressionAggregationResult createEmptyResult()
    {
        ExpressionAggregationResult result = new ExpressionAggregationResult(getKey());
        initEveluators();
	if(eveluators != null)
	{
	    for(int i=0;i<eveluators.length;i++)
	    {
		String key = eveluators[i].getExpr().getResultKey();
		AggregationResultData data = new AggregationResultData();
		result.put(key, data);
		
		DataExpression de = eveluators[i].getExpr();
		// Stores the evaluator's own expression object rather than a copy, so its evaluation state
		// is available to appendResultData and the reset methods.
		data.addResultParameter(DATA_EXPRESSION, de);
	    }
	}
	
        initResultWithParams(result);        
        return result;
    }

    public ExpressionAggregationResult createEmptyResult(String unit)
    {
        ExpressionAggregationResult result = new ExpressionAggregationResult(getKey());
	LogDataExpressionEveluator[] eveluatorsUnit = initEveluators(unit);
        
	if(eveluatorsUnit != null)
	{
	    for(int i=0;i<eveluatorsUnit.length;i++)
	    {
		String key = eveluatorsUnit[i].getExpr().getResultKey();
		AggregationResultData data = new AggregationResultData();
		result.put(key, data);
		
		DataExpression de = eveluatorsUnit[i].getExpr();
		data.addResultParameter(DATA_EXPRESSION, de);
	    }
	}
	
	initResultWithParams(result);        
        return result;
    }
    
    protected void initResultWithParams(FilterAggregationResult result)
    {
    }
    
    public AggregationResult mergeResults(AggregationResult[] results, String unit)
    {
	// Returns the result built up for this unit and, if one exists, replaces it with a fresh empty
	// result and new evaluators for that unit.
	ExpressionAggregationResult result = getFilterResult(unit);	
	if(result != null)
	    resetResult(unit);
	return result;
    }
    
    
    public AggregationResult mergeResults(AggregationResult[] results)
    {
	// createEmptyResult here replaces this.eveluators with fresh ones; the live ones are put back
	// after merging.
	LogDataExpressionEveluator[] liveEveluators = eveluators;
	ExpressionAggregationResult result = createEmptyResult();
	
	String[] globalKeys = null;
	
	if(eveluators != null)
	{
	    globalKeys = new String[eveluators.length];
	    
	    for(int i=0;i<eveluators.length;i++)
		globalKeys[i] = eveluators[i].getExpr().getResultKey();
	    
	}
	
	// One variable map is shared across all inputs and keys, so a merged expression can see
	// results merged before it.
	HashMap map = new HashMap();
	DataExpression.setMergeVariable(map, true);

	for(int j=0;j<results.length;j++)
	{	
	    ExpressionAggregationResult expResult = (ExpressionAggregationResult)results[j];
	    
	    // When main evaluators exist, their keys fix which entries are merged and in what order;
	    // otherwise each input's own keys are used.
	    String[] keys = globalKeys != null ? globalKeys : expResult.getResultDataKeys();
	    
	    for(int i=0;i<keys.length;i++)
	    {
		AggregationResultData data = expResult.getResultData(keys[i]);		    
		if(data == null)
		    continue;

		// The result comes from createEmptyResult, so entries for configured keys already hold a
		// fresh DATA_EXPRESSION that takes in the inputs' state.
		AggregationResultData resultData = result.getResultData(keys[i]);
		if(resultData == null)
		{
		    resultData =  new AggregationResultData();
		    result.put(keys[i], resultData);
		}
		appendResultData(resultData, data, map, keys[i]);
	    }
	}
	
	eveluators = liveEveluators;
	return result;        
    }

    public void resetResult()
    {
	createSimpleResult();
    }

    public void resetResult(String unit)
    {
	createResult(unit);
    }    
    
    public ExpressionAggregationResult getFilterResult()
    {
	return expressionResult;
    }
    
    public ExpressionAggregationResult getFilterResult(String unit)
    {
	return (ExpressionAggregationResult)resultsMap.get(unit);
    }    
    public String getKey()
    {
	return EXPRESSION_AGGREGATOR_TYPE;
    }
    
}
