/*
 * Routes each record into the current time frame of a TimeFrameAggragator, feeds it to that
 * frame's child aggregators, then updates the frame's totals from the shared AggregationInfo
 * flags. setTimeFrameAgg must be called before createResult, resetResult or aggregateResult,
 * because each of them dereferences it. This aggregator's own result field stays an empty
 * AggregationResult, since the counts live in the time frame aggregator.
 */
package zalmerio.eye.data.aggregate;

import java.util.List;

import zalmerio.eye.data.Record;

public class LogTimeFrameAggregator extends AbstractLogAggregator{

	protected TimeFrameAggragator timeFrameAgg;
	
	@Override
	public void createResult() {
		timeFrameAgg.createResult();
		result = new AggregationResult();
	}

	@Override
	public void resetResult() {
		timeFrameAgg.resetResult();
		result = new AggregationResult();
	}

	@Override
	public AggregationResult mergeResults(AggregationResult[] results) {
		return timeFrameAgg.mergeResults(results);
	}

	public TimeFrameAggragator getTimeFrameAgg() {
		return timeFrameAgg;
	}

	public void setTimeFrameAgg(TimeFrameAggragator timeFrameAgg) {
		this.timeFrameAgg = timeFrameAgg;
	}

	@Override
	public void aggregateResult(Record record,AggregationInfo info) {
		long time = getTimeFromRecord(record);
		// A time of -1 means the record has no time; such records are dropped unless noTime is
		// set.
		if(!noTime && time  == -1l){
			return;
		}
		timeFrameAgg.updateResult(time);
		// If updateResult leaves no current frame, the record is not counted.
		if(timeFrameAgg.getCurrentResult() == null){
			return;
		}
		List aggregators = timeFrameAgg.getAggregators();
		for(int i=0;i<aggregators.size();i++){
			AbstractLogAggregator agg = (AbstractLogAggregator)aggregators.get(i);
			// The children share info, so a knowledge child that sets the filter or knowledge flag
			// is seen by the totals below.
			agg.aggregateResult(record,info);
			AggregationResultData data = timeFrameAgg.getCurrentResult().getResultData(agg.getResult().getType());
			if(data == null){
				timeFrameAgg.getCurrentResult().put(agg.getKey(), timeFrameAgg.initResultWithParams(agg, new AggregationResultData()));
			}
		}
		// Totals grow only when info is supplied: one record adds 1 to the total and at most 1 to
		// each of the filter and knowledge counts.
		if(info != null){
			long total = timeFrameAgg.getCurrentResult().getTotal();
			timeFrameAgg.getCurrentResult().setTotal(total + 1);
			if(info.isAggregatedToFilter()){
				long totalFilterEvents = timeFrameAgg.getCurrentResult().getTotalFilterEvents();
				timeFrameAgg.getCurrentResult().setTotalFilterEvents(totalFilterEvents + 1);
			}
			if(info.isAggregatedToKnowledge()){
				long totalKnoledge = timeFrameAgg.getCurrentResult().getTotalKnowledgeEvents();
				timeFrameAgg.getCurrentResult().setTotalKowledgeEvents(totalKnoledge + 1);
			}
		}
		
		
	}
	
	
	
	@Override
	protected void doFinal() {
		super.doFinal();
		timeFrameAgg.doFinal();
	}
	
	
	@Override
	public void dispose() {
		super.dispose();
		timeFrameAgg = null;
	}

}
