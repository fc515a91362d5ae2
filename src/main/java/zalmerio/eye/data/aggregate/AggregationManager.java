/*
 * Builds and runs one time-frame aggregation job from an AggregationConf. init wraps the
 * aggregators enabled by the LogAggregationConf flags in a fresh TimeFrameAggragator and registers
 * its status in a MultiJobStatus. aggregate then runs that aggregator inline or on a new thread,
 * and stores its time results and execution status in fields. The result getters pull a typed
 * result out of a TimeFrameAggregatorResult by aggregator key and the "AGGREGATION_RESULT"
 * parameter. stop and dispose halt the aggregator and interrupt the worker thread.
 */
package zalmerio.eye.data.aggregate;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.common.DataStatus;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.MultiJobStatus;
import zalmerio.eye.data.aggregate.admin.AggregationConf;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;

public class AggregationManager
{

	protected AggregationConf aggConf = null;
	protected Thread executer = null;

	/**
	 * Replaced by each init; aggregate runs it, and stop and dispose act on it.
	 */
	protected TimeFrameAggragator tag = null;
	/**
	 * Written by the run itself, so after a background aggregate it keeps its old value until the
	 * worker thread finishes.
	 */
	protected TimeFramesAggregatorResults taresult = null;
	MultiJobStatus aggStatus = null;
	protected DataStatus execStatus = null;

	protected static final Logger log = Logger.getLogger(AggregationManager.class);
	
	public AggregationManager(AggregationConf _aggConf)
	{
		this.aggConf = _aggConf;	

	}

	/**
	 * Must run before aggregate with doInit false, and before getStatus, because tag and aggStatus
	 * start null. Calling it again replaces the previous aggregator and status.
	 */
	public void init()
	{
		tag = getTimeFrameAggragator();
		aggStatus = new MultiJobStatus();
		aggStatus.addJobStat(tag.getStatus());
	}

	protected TimeFrameAggragator getTimeFrameAggragator()
	{
		ArrayList aggs = new ArrayList();
		addAggregatorsToList(aggs);
		TimeFrameAggragator tag = createEmptyTimeFrameAggragator();
		tag.setAggreagators(aggs);
		return tag;
	}

	/**
	 * Casts the configuration to LogAggregationConf, so any other AggregationConf subtype fails
	 * with ClassCastException. Aggregators are appended in a fixed order: column, filters,
	 * numeric, knowledge, analytics, expression, similarity. Each one is added only if its flag is
	 * set, so with no flag set the list stays empty.
	 */
	public void addAggregatorsToList(List aggs)
	{
		LogAggregationConf logAggConf = (LogAggregationConf) aggConf;
		FiltersAggregator fag = null;
		NumbersAggregator nag = null;
		ColumnAggregator cag = null;

		if (logAggConf.isContent())
		{
			cag = new ColumnAggregator();
			cag.init(aggConf);
			aggs.add(cag);
		}
		if (logAggConf.isFilters())
		{
			fag = new FiltersAggregator();
			fag.init(aggConf);
			aggs.add(fag);
		}
		if (logAggConf.isNumeric())
		{
			nag = new NumbersAggregator();
			nag.init(aggConf);
			aggs.add(nag);
		}
		if (logAggConf.isKnowledge())
		{
			KnowledgeAggregator agg = new KnowledgeAggregator();
			agg.init(aggConf);
			aggs.add(agg);
		}
		if (logAggConf.isAnalytics()) {
			AnalyticsAggregator agg = new AnalyticsAggregator();
			agg.init(aggConf);
			aggs.add(agg);
		}
		if (logAggConf.isExpression())
		{
			ExpressionAggregator agg = new ExpressionAggregator();
			agg.init(aggConf);
			aggs.add(agg);
		}
		if (logAggConf.isSimilarity())
		{
			SimilarityAggregator agg = new SimilarityAggregator();
			agg.init(aggConf);
			aggs.add(agg);
		}
	}

	/**
	 * The returned aggregator is already initialised with aggConf but holds no aggregators until
	 * setAggreagators is called.
	 */
	protected TimeFrameAggragator createEmptyTimeFrameAggragator()
	{
		TimeFrameAggragator tag = new TimeFrameAggragator();
		tag.init(aggConf);
		return tag;
	}

	public void aggregate()
	{
		aggregate(false);
	}

	public void aggregate(boolean onBackground)
	{
		aggregate(onBackground, true);
	}

	/**
	 * With doInit false the current tag is reused, so init must have run earlier or tag is null.
	 * The inner aggregator is always run in the foreground; background mode only wraps the
	 * runnable in a new thread, which is started without waiting for it.
	 */
	public void aggregate(boolean onBackground, boolean doInit)
	{
		if (doInit)
			init();
		
		Runnable r = new Runnable()
		{
			public void run()
			{
				tag.aggregate(false);
				taresult = tag.getTimeResult();
				setExecStatus(tag.getExecStatus());
			}
		};
		if (onBackground)
		{
			this.executer = new Thread(r);
			executer.start();
		} else
		{
			r.run();
		}
	}

	/**
	 * Null until init has run.
	 */
	public JobStatus getStatus()
	{
		return aggStatus;
	}

	/**
	 * Signals the aggregator to stop before interrupting the worker thread. The thread reference
	 * is then dropped, so a later dispose does not interrupt it again.
	 */
	public void stop()
	{
		if (tag != null)
			tag.stopAggregation();
		if (this.executer != null)
		{
			try
			{
				executer.interrupt();
				executer = null;
			} catch (Exception e)
			{

			}
		}
	}

	public AggregationConf getAggConf()
	{
		return aggConf;
	}

	public void setAggConf(AggregationConf aggConf)
	{
		this.aggConf = aggConf;
	}

	/**
	 * Each result getter returns null when the given result is null or holds no data under that
	 * aggregator's key; otherwise it casts the AGGREGATION_RESULT parameter to the expected type.
	 */
	public ColumnAggregationResult getCaresult(TimeFrameAggregatorResult result)
	{
		if (result == null)
			return null;
		AggregationResultData data = result
				.getResultData("COLUMN_AGGREGATOR");
		if (data == null)
			return null;
		return (ColumnAggregationResult) data
				.getResultParameter("AGGREGATION_RESULT");
	}

	public FilterAggregationResult getFaresult(TimeFrameAggregatorResult result)
	{
		if (result == null)
			return null;
		AggregationResultData data = result
				.getResultData("FILTERS_AGGREGATOR");
		if (data == null)
			return null;
		return (FilterAggregationResult) data
				.getResultParameter("AGGREGATION_RESULT");
	}

	/**
	 * Reads the numeric aggregator's entry but returns it typed as a ColumnAggregationResult.
	 */
	public ColumnAggregationResult getNaresult(TimeFrameAggregatorResult result)
	{
		if (result == null)
			return null;
		AggregationResultData data = result
				.getResultData("NUMBER_AGGREGATOR");
		if (data == null)
			return null;
		return (ColumnAggregationResult) data
				.getResultParameter("AGGREGATION_RESULT");
	}
	
	public KnowledgeAggregationResult getKnowResult(TimeFrameAggregatorResult result)
	{
		if (result == null)
			return null;
		AggregationResultData data = result
				.getResultData("KNWOLEDGE_AGGREGATOR");
		
		if (data == null)
			return null;
		return (KnowledgeAggregationResult) data
				.getResultParameter("AGGREGATION_RESULT");
	}
	
	public ExpressionAggregationResult getExpressionResult(TimeFrameAggregatorResult result)
	{
		if (result == null)
			return null;
		AggregationResultData data = result
				.getResultData("EXPRESSION_AGGREGATOR");
		if (data == null)
			return null;
		return (ExpressionAggregationResult) data
				.getResultParameter("AGGREGATION_RESULT");
	}
	
	public SimilarityAggregationResult getSimilarityResult(TimeFrameAggregatorResult result)
	{
		if (result == null)
			return null;
		AggregationResultData data = result
				.getResultData("SIMILARITY_AGGREGATOR");
		if (data == null)
			return null;
		return (SimilarityAggregationResult) data
				.getResultParameter("AGGREGATION_RESULT");
	}

	public AnalyticsAggregationResult getAnalyticsResult(TimeFrameAggregatorResult result) {
		if (result == null)
			return null;
		AggregationResultData data = result
				.getResultData(AnalyticsAggregator.ANALYTICS_AGGREGATOR_TYPE);

		if (data == null)
			return null;
		return (AnalyticsAggregationResult) data
				.getResultParameter("AGGREGATION_RESULT");
	}

	/**
	 * Disposes the current aggregator, interrupts the worker thread only if it is still alive, and
	 * always drops the thread reference.
	 */
	public void dispose()
	{
		TimeFrameAggragator tfag = getTag();
		if (tfag != null)
		{
			tfag.dispose();
			tfag = null;
		}
		
		if(this.executer!=null && this.executer.isAlive())
		{
			try
			{
				executer.interrupt();
			}catch(Exception e)
			{
				
			}
		}
		
		this.executer = null;
	}

	public TimeFrameAggragator getTag()
	{
		return tag;
	}

	public void setTag(TimeFrameAggragator tag)
	{
		this.tag = tag;
	}

	public TimeFramesAggregatorResults getTaresult()
	{
		return taresult;
	}

	public void setTaresult(TimeFramesAggregatorResults taresult)
	{
		this.taresult = taresult;
	}

	public DataStatus getExecStatus()
	{
		return execStatus;
	}

	public void setExecStatus(DataStatus execStatus)
	{
		this.execStatus = execStatus;
	}
}
