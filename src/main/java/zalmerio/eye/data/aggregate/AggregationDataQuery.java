/*
 * Holds an ordered list of time slots and the overall span they cover, and hands them to a
 * consumer step by step as time advances. currentPosition remembers the slot reached by the
 * previous call. getAggDataResponseForConsumer finds the slot for a new time, and
 * createAggregationDataResponseForConsumer packs the slots from the remembered position up to that
 * point into a response. Each packed slot is marked with whether it already had data and whether
 * it is still dirty. Searches only move forward from currentPosition.
 */
package zalmerio.eye.data.aggregate;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Class incapsulates list of aggregation data time slots
 *
 */
public class AggregationDataQuery implements Cloneable{
	
	protected List aggregationDataTimeSlots=new ArrayList();
	protected long startTime=-1;
	protected long endTime=-1;
	protected int currentPosition=-1;
	protected static final Logger log = Logger.getLogger(AggregationDataQuery.class);
	
	/**
	 * Null is ignored; startTime falls to the smallest slot start and endTime rises to the largest
	 * slot end, with -1 meaning unset.
	 */
	public void addAggregationDataTimeSlot(AggregationDataTimeSlot timeSlot){
		if(timeSlot!=null){
			long time=timeSlot.getStartTime();
			long startTime=getStartTime();
			if(startTime==-1 || startTime>time){
				setStartTime(time);
			}
			time=timeSlot.getEndTime();
			long endTime=getEndTime();
			if(endTime==-1 || endTime<time){
				setEndTime(time);
			}
			aggregationDataTimeSlots.add(timeSlot);
		}
	}
	
	/**
	 * With useCurrentSlot, the target is the last slot. A time within the span selects the first
	 * accepting slot at or after currentPosition, and a time past the end sets i to size so that
	 * every remaining slot is covered. If no slot accepts the time, the result is null and
	 * currentPosition is unchanged.
	 */
	public AggregationDataResponse getAggDataResponseForConsumer(long newTime,boolean useCurrentSlot ){
		AggregationDataTimeSlot timeSlot=null;
		int i=-1;
		if(useCurrentSlot){
			i = aggregationDataTimeSlots.size() - 1;
			timeSlot = (AggregationDataTimeSlot) aggregationDataTimeSlots.get(i);
		} else {
			if (newTime <= getEndTime()) {
				i = currentPosition==-1?0:currentPosition;
				for (; i < aggregationDataTimeSlots.size(); i++) {
					AggregationDataTimeSlot tmp = (AggregationDataTimeSlot) aggregationDataTimeSlots
							.get(i);
					if (tmp.accept(newTime)) {
						timeSlot = tmp;
						break;
					}
				}
			} else {
				i = aggregationDataTimeSlots.size();
				timeSlot = (AggregationDataTimeSlot) aggregationDataTimeSlots
						.get(aggregationDataTimeSlots.size() - 1);
			}
		}
		if (timeSlot!=null) {
			AggregationDataResponse response=createAggregationDataResponseForConsumer(
					i,useCurrentSlot,newTime);
			// Updated only after the response is built, because building it reads the previous
			// position.
			currentPosition=i;
			return response;
		}
		return null;
	}
	
	public AggregationDataResponse createAggregationDataResponseForConsumer(
			int pos,boolean useCurrentSlot,long newTime){
		// For example, currentPosition 2 with the new time in slot 5 and useCurrentSlot false
		// packs slots 2 to 4. Slot 2 gets hasData true, slots 3 and 4 get false, and each slot is
		// dirty when its end lies after newTime. On the first call (-1), packing starts at 0 and
		// no slot has data; if pos falls below startPos, the result is null.
		int startPos=currentPosition==-1?0:currentPosition;
		AggregationDataResponse response=null;
		AggregationDataTimeSlot timeSlot=null;
		if(!useCurrentSlot){
			// The slot holding newTime is excluded; for the past-end case, pos becomes the last
			// index.
			pos--;
		}
		if(startPos<=pos){
			response=new AggregationDataResponse();
			for(int i=startPos;i<=pos;i++){
				timeSlot = (AggregationDataTimeSlot) aggregationDataTimeSlots.get(i);
				if (i==startPos) {
					if(currentPosition==-1){
						timeSlot.setHasData(false);
					}else{
						timeSlot.setHasData(true);
					}
				}else{
					timeSlot.setHasData(false);
				}
				timeSlot.setDirty(timeSlot.getEndTime()>newTime);
				response.addAggregationDataTimeSlot(timeSlot,true);
			}
			response.setLastRecordDate(newTime);
			return response;
		}
		return response;
	}
	
	public boolean isInCurrentSlot(long time){
		AggregationDataTimeSlot timeQuery=getCurrentTimeSlot();
		if(timeQuery==null){
			return false;
		}
		return timeQuery.accept(time);
	}
	
	/**
	 * Null before the first response and after a past-end call, which leaves currentPosition equal
	 * to the size.
	 */
	protected AggregationDataTimeSlot getCurrentTimeSlot(){
		if(currentPosition==-1 || currentPosition>=aggregationDataTimeSlots.size()){
			return null;
		}
		return (AggregationDataTimeSlot)aggregationDataTimeSlots.get(
				currentPosition);
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	/**
	 * Object.clone is shallow, so the copy shares the slot list and its slots.
	 */
	public Object clone(){
		AggregationDataQuery query=null;
		try {
			query=(AggregationDataQuery)super.clone();
		} catch (CloneNotSupportedException e) {
			log.error("Failed to clone AggregationDataQuery",e);
		}
		return query;
	}
}
