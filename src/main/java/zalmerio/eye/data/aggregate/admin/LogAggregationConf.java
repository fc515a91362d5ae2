/*
 * Holds the settings for one aggregation over a log, as a serializable AggregationConf: the log
 * id, filter ids, numeric and content column index lists, and optional knowledge, analytics,
 * expression and similarity sub-settings, each paired with an on/off flag.
 * LogAggregationConfBuilder fills these from XML and writes them back. The accessors store and
 * return references as given, with no copying or checks.
 */
package zalmerio.eye.data.aggregate.admin;

import java.util.HashSet;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.filters.FilterManager;

/**
 * Configuration of the Log Aggregation
 * @see LogAggregationConfBuilder
 */
public class LogAggregationConf extends AggregationConf {
	/**
	 * Fixed serial version id; changing it makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = -6029007989020200814L;
	
	/**
	 * Read from and written to the logId XML attribute; the builder also uses it to open that
	 * log's browsing manager.
	 */
	String logId;
	/**
	 * Defaults to true and is neither read nor written by the builder, so it only changes through
	 * setOnAllLog.
	 */
	boolean onAllLog=true;
	
	/**
	 * Filter collection ids resolved by the builder; an entry is an empty string when an XML
	 * filter had neither an id nor a matching name.
	 */
	String[] filters;
	int[] numericIndexToAgg;
	int[] contentIndexToAgg;
	/**
	 * Not read or written by the builder.
	 */
	int[] contentIndexToAggAverage;
	
	/**
	 * Each sub-setting is present only if its XML section was found; the builder writes one back
	 * only when it and its flag are both set.
	 */
	KnowledgeAggConf knowledgeConf;
	AnalyticsAggConf analyticsConf;
	ExpressionAggConf expressionConf;
	SimilarityAggConf similarityConf;
	
	/**
	 * Every flag but isAnalytics starts true; the builder turns off each of numeric, content,
	 * filters, knowledge, similarity and expression when its section is missing, or for index
	 * lists, empty.
	 */
	boolean isNumeric=true;
	boolean isContent=true;
	boolean isFilters=true;
	boolean isKnowledge=true;
	boolean isAnalytics=false;
	boolean isExpression=true;
	boolean isSimilarity=true;
	
	protected boolean byAllContentColumns=false;
	/**
	 * Raw HashSet not touched by the builder.
	 */
	protected HashSet minResultToClear;
	
	boolean ignoreEmptyContent=true;
	public LogBrowsingManager externalLbm;
	protected FilterManager externalFilterMgr;
	
	/**
	 * Registers LogAggregationConfBuilder by class name through the inherited setter.
	 */
	public LogAggregationConf(){
		setBuilderClass(LogAggregationConfBuilder.class.getName());
	}
	/**
	 * Returns the stored array itself, so caller changes affect this configuration.
	 */
	public int[] getContentIndexToAgg() {
		return contentIndexToAgg;
	}
	
	public void setContentIndexToAgg(int[] contentIndexToAgg) {
		this.contentIndexToAgg = contentIndexToAgg;
	}
	
	public int[] getContentIndexToAggAverage() {
		return contentIndexToAggAverage;
	}
	public void setContentIndexToAggAverage(int[] contentIndexToAggAverage) {
		this.contentIndexToAggAverage = contentIndexToAggAverage;
	}
	public String[] getFilters() {
		return filters;
	}
	public void setFilters(String[] filters) {
		this.filters = filters;
	}
	public boolean isContent() {
		return isContent;
	}
	public void setContent(boolean isContent) {
		this.isContent = isContent;
	}
	public boolean isFilters() {
		return isFilters;
	}
	public void setFilters(boolean isFilters) {
		this.isFilters = isFilters;
	}
	public boolean isNumeric() {
		return isNumeric;
	}
	public void setNumeric(boolean isNumeric) {
		this.isNumeric = isNumeric;
	}

	public String getLogId() {
		return logId;
	}
	public void setLogId(String logId) {
		this.logId = logId;
	}
	public int[] getNumericIndexToAgg() {
		return numericIndexToAgg;
	}
	public void setNumericIndexToAgg(int[] numericIndexToAgg) {
		this.numericIndexToAgg = numericIndexToAgg;
	}
	public boolean isOnAllLog() {
		return onAllLog;
	}
	public void setOnAllLog(boolean onAllLog) {
		this.onAllLog = onAllLog;
	}
	public LogBrowsingManager getExternalLbm() {
		return externalLbm;
	}
	public void setExternalLbm(LogBrowsingManager externalLbm) {
		this.externalLbm = externalLbm;
	}
	public boolean isIgnoreEmptyContent() {
		return ignoreEmptyContent;
	}
	public void setIgnoreEmptyContent(boolean ignoreEmptyContent) {
		this.ignoreEmptyContent = ignoreEmptyContent;
	}
	public HashSet getMinResultToClear() {
		return minResultToClear;
	}
	public void setMinResultToClear(HashSet minResultToClear) {
		this.minResultToClear = minResultToClear;
	}
	public boolean isKnowledge() {
		return isKnowledge;
	}
	public void setKnowledge(boolean isKnowledge) {
		this.isKnowledge = isKnowledge;
	}
	public KnowledgeAggConf getKnowledgeConf() {
		return knowledgeConf;
	}
	public void setKnowledgeConf(KnowledgeAggConf knowledgeConf) {
		this.knowledgeConf = knowledgeConf;
	}
	public boolean isAnalytics() {
		return isAnalytics;
	}
	public void setAnalytics(boolean isAnalytics) {
		this.isAnalytics = isAnalytics;
	}
	public AnalyticsAggConf getAnalyticsConf() {
		return analyticsConf;
	}
	public void setAnalyticsConf(AnalyticsAggConf analyticsConf) {
		this.analyticsConf = analyticsConf;
	}
	public FilterManager getExternalFilterMgr() {
		return externalFilterMgr;
	}
	public void setExternalFilterMgr(FilterManager externalFilterMgr) {
		this.externalFilterMgr = externalFilterMgr;
	}
	public ExpressionAggConf getExpressionConf() {
		return expressionConf;
	}
	public void setExpressionConf(ExpressionAggConf expressionConf) {
		this.expressionConf = expressionConf;
	}
	public boolean isExpression() {
		return isExpression;
	}
	public void setExpression(boolean isExpression) {
		this.isExpression = isExpression;
	}
	public boolean isSimilarity() {
		return isSimilarity;
	}
	public void setSimilarity(boolean isSimilarity) {
		this.isSimilarity = isSimilarity;
	}
	public SimilarityAggConf getSimilarityConf() {
		return similarityConf;
	}
	public void setSimilarityConf(SimilarityAggConf similarityConf) {
		this.similarityConf = similarityConf;
	}
	public boolean isByAllContentColumns() {
		return byAllContentColumns;
	}
	public void setByAllContentColumns(boolean byAllContentColumns) {
		this.byAllContentColumns = byAllContentColumns;
	}
	
}
