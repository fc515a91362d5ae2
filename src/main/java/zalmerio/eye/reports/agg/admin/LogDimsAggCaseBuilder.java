/*
 * Builds dimension cases, each of which counts the values of log content columns. Its id is "Dim_"
 * plus the index, and it creates LogDimsAggCaseTask instances that carry the builder's aggregation
 * conf.
 */
package zalmerio.eye.reports.agg.admin;

import zalmerio.config.Configuration;

public class LogDimsAggCaseBuilder extends DefaultLogAggCaseBuilder {

	protected int[] contentCols;
	
	public LogDimsAggCaseBuilder() {

		// Reads reports.agg.resultsToDisplay, defaulting to 100.
		int aggResultsToDisplay = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("reports.agg.resultsToDisplay",100);

		// A negative setting installs no display rule. Zero still installs a rule.
		if (aggResultsToDisplay >= 0) {
			AggCaseDisplayRule rule = new AggCaseDisplayRule();
			rule.setResultsToDisplay(aggResultsToDisplay);
			setDisplayRule(rule);
		}
	
	}

	@Override
	public void initFromConf() {
		super.initFromConf();
		// The columns to aggregate are copied from the conf after the superclass initialization.
		setContentCols(aggConf.getContentIndexToAgg());
	}
	
	@Override
	public AggCaseTask createAggCaseTask() {
		LogDimsAggCaseTask logTask = (LogDimsAggCaseTask)super.createAggCaseTask();
		logTask.setConf(getAggConf());		
		return logTask;
	}
	
	@Override
	protected AggCaseTask createTask() {
		return new LogDimsAggCaseTask();
	}

	public int[] getContentCols() {
		return contentCols;
	}

	public void setContentCols(int[] contentCols) {
		this.contentCols = contentCols;
	}
	@Override
	protected String createId() {
		return "Dim_" + String.valueOf(index);
	}
	

	
}
