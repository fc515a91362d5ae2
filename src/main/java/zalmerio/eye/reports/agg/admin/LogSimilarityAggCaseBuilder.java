/*
 * Creates log similarity case tasks: createTask supplies a LogSimilarityAggCaseTask, the parent's
 * task is cast to that type and given this builder's aggregation conf, and each id is
 * "Similarity_" plus index.
 */
package zalmerio.eye.reports.agg.admin;

public class LogSimilarityAggCaseBuilder extends DefaultLogAggCaseBuilder {

	@Override
	public AggCaseTask createAggCaseTask() {
		LogSimilarityAggCaseTask logTask = (LogSimilarityAggCaseTask)super.createAggCaseTask();
		logTask.setConf(getAggConf());
		return logTask;
	}

	@Override
	protected AggCaseTask createTask() {
		return new LogSimilarityAggCaseTask();
	}

	@Override
	protected String createId() {
		return "Similarity_"+String.valueOf(index);
	}
}
