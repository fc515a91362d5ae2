/*
 * Ordered set of time slots returned to a consumer, together with the time of the last record. The
 * merging add extends the previous slot instead of appending when the new slot starts just after
 * it (gap of at most 1) and both the dirty and hasData flags match.
 */
package zalmerio.eye.data.aggregate;

import java.util.LinkedList;
import java.util.List;

/**
 * Class which encapsulates response to aggregation data request
 *
 */
public class AggregationDataResponse{
	
	protected List aggregationDataTimeSlots=new LinkedList();
	protected long lastRecordDate=-1;
	
	public void addAggregationDataTimeSlot(AggregationDataTimeSlot timeSlot){
		addAggregationDataTimeSlot(timeSlot, false);
	}
	
	/**
	 * For example, previous slot [0,99] and new slot [100,199] with the same flags become one slot
	 * [0,199]; an overlap or a gap of 2 or more appends instead.
	 */
	public void addAggregationDataTimeSlot(AggregationDataTimeSlot timeSlot,
			boolean merge){
		if(merge && aggregationDataTimeSlots.size()>0){
			AggregationDataTimeSlot prevTimeSlot=
				(AggregationDataTimeSlot)aggregationDataTimeSlots.get(
					aggregationDataTimeSlots.size()-1);
			if(prevTimeSlot!=null && timeSlot.getStartTime()>
				prevTimeSlot.getEndTime() &&
				timeSlot.getStartTime()-prevTimeSlot.getEndTime()<=1 && 
				prevTimeSlot.isDirty()==timeSlot.isDirty() &&
				prevTimeSlot.isHasData()==timeSlot.isHasData()){
				prevTimeSlot.setEndTime(timeSlot.getEndTime());
				return;
			}
		}
		aggregationDataTimeSlots.add(timeSlot);
	}
	
	/**
	 * Returns a new array, so changes to it do not alter the list, though the slot objects are
	 * shared.
	 */
	public AggregationDataTimeSlot []getAggregationDataTimeSlots(){
		return (AggregationDataTimeSlot []) aggregationDataTimeSlots.toArray(
				new AggregationDataTimeSlot[aggregationDataTimeSlots.size()]);
	}

	public boolean hasTimeSlots(){
		if(aggregationDataTimeSlots.size()>0){
			return true;
		}
		return false;
	}

	public long getLastRecordDate() {
		return lastRecordDate;
	}

	public void setLastRecordDate(long lastRecordDate) {
		this.lastRecordDate = lastRecordDate;
	}
	
}
