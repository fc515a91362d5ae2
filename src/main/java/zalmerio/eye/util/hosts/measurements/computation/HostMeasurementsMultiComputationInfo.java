/*
 * Collects HostMeasurementComputationInfo entries for one measurement type and id into a window,
 * tracking its earliest and latest measurement time and its smallest and largest measured value.
 * With a duration set, addComputationInfo drops the oldest entries once the window spans more than
 * that duration; with duration -1 it instead keeps only the current step, clearing earlier entries
 * whenever one from a later step arrives. hasEnoughData tells whether the window is full, and
 * createAlert turns the collected state into a HostMeasurementInfo.
 */
package zalmerio.eye.util.hosts.measurements.computation;

import java.util.Collections;
import java.util.LinkedList;

public class HostMeasurementsMultiComputationInfo {
	protected String measurementType;
	protected String id;
	protected long duration = -1 ;
	
	protected long startTime = -1;
	protected long endTime = -1 ;
	protected double minValue=Double.NaN;
	protected double maxValue=Double.NaN;
	
	protected LinkedList computationInfos = new LinkedList();
	
	/**
	 * Highest step time seen; it starts at 0 and reset sets it to -1.
	 */
	protected long lastMeasurementTimeByStep;
	
	public HostMeasurementsMultiComputationInfo(String measurementType,String id,long duration){
		this.measurementType=measurementType;
		this.id=id;
		this.duration=duration;
	}
	
	public void addComputationInfo(HostMeasurementComputationInfo info){
		addComputationInfo( info,true);
	}
	
	public void addComputationInfo(HostMeasurementComputationInfo info,boolean clearInfosFromPreviousSteps){
		if (info==null)
			return;
		if (getDuration()==-1 && info.getMeasurementTimeByStep()>getLastMeasurementTimeByStep())
			clearInfosFromPreviousSteps(info);
		computationInfos.addLast(info);
		Collections.sort(computationInfos,HostMeasurementComputationInfo.execResultComp);
		if (getStartTime()==-1 ||info.getMeasurementTime()<getStartTime())
			setStartTime(info.getMeasurementTime());
		if (info.getMeasurementTime()>getEndTime())
			setEndTime(info.getMeasurementTime());
		// Minimum and maximum only widen here and are not recomputed when entries are removed, so
		// they cover every entry added since the last reset.
		if (Double.isNaN(getMinValue()) || info.getMeasurementValue()<getMinValue())
			setMinValue(info.getMeasurementValue());
		if (Double.isNaN(getMaxValue()) || info.getMeasurementValue()>getMaxValue())
			setMaxValue(info.getMeasurementValue());
		if (info.getMeasurementTimeByStep()>getLastMeasurementTimeByStep())
			setLastMeasurementTimeByStep(info.getMeasurementTimeByStep());
		if (getDuration()!=-1){
			// Trims the front while the span exceeds duration, stopping once the first entry lies
			// less than duration before endTime. Example: duration 60000 and end 100000 remove a
			// first entry at 30000 but keep one at 50000.
			while (getTimeSpan()>getDuration()){
				HostMeasurementComputationInfo compInfo= getFirstComputationInfo();
				if (compInfo!=null && (getEndTime()-compInfo.getMeasurementTime()<getDuration()))
					break;
				removeFirstAlertInfo();
			}	
		}
	}

	protected HostMeasurementComputationInfo getFirstComputationInfo() {
		if (computationInfos.size()>0)
			return (HostMeasurementComputationInfo)computationInfos.get(0);
		return null;
	}

	protected HostMeasurementComputationInfo getNextComputationInfo() {
		if (computationInfos.size()>1)
			return (HostMeasurementComputationInfo)computationInfos.get(1);
		return null;
	}
	
	/**
	 * startTime moves forward to the new first entry's time, never backward.
	 */
	void removeFirstAlertInfo() {
		computationInfos.removeFirst();
		if (computationInfos.size()>0){
			HostMeasurementComputationInfo info = (HostMeasurementComputationInfo)computationInfos.get(0);
			if (info.getMeasurementTime()>getStartTime())
				setStartTime(info.getMeasurementTime());
		}
		
	}

	public HostMeasurementInfo createAlert(){
		HostMeasurementInfo alert = HostMeasurementInfo.getHostMeasurementInfo(getMeasurementType());
		alert.updateValues(this);
		return alert;
	}
	
	/**
	 * Example: duration 60000, start 1000 and end 50000 give span 49000, so false; with duration
	 * -1 the result is always true.
	 */
	public boolean hasEnoughData(){
		if (getDuration()!=-1 && (getTimeSpan()<getDuration()))
			return false;
		return true;
	}
	
	public long getTimeSpan(){
		return getEndTime()-getStartTime();
	}

	/**
	 * Clears the window state but keeps type, id and duration.
	 */
	public void reset(){
		startTime = -1;
		endTime = -1;
		minValue=Double.NaN;
		maxValue=Double.NaN;
		computationInfos.clear();
		lastMeasurementTimeByStep=-1;
	}
	
	/**
	 * Keeps entries whose step is at or after info's step, resets, then adds them again so start,
	 * end, minimum, maximum and step time are rebuilt from the kept entries only.
	 */
	public void clearInfosFromPreviousSteps(HostMeasurementComputationInfo info){
		long timeByStep = info.getMeasurementTimeByStep();
		LinkedList infos = new LinkedList();
		for (int i=0;i<computationInfos.size();i++){
			HostMeasurementComputationInfo compInfo = (HostMeasurementComputationInfo)computationInfos.get(i);
			if (compInfo.getMeasurementTimeByStep()>=timeByStep)
				infos.add(compInfo);
		}
		reset();
		for (int i=0;i<infos.size();i++){
			HostMeasurementComputationInfo compInfo = (HostMeasurementComputationInfo)infos.get(i);
			addComputationInfo(compInfo,false);
		}
	}
	
	public String getMeasurementType() {
		return measurementType;
	}

	public void setMeasurementType(String measurementType) {
		this.measurementType = measurementType;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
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

	public double getMinValue() {
		return minValue;
	}

	public void setMinValue(double minValue) {
		this.minValue = minValue;
	}

	public double getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(double maxValue) {
		this.maxValue = maxValue;
	}

	public long getLastMeasurementTimeByStep() {
		return lastMeasurementTimeByStep;
	}

	public void setLastMeasurementTimeByStep(long measurementTimeByStep) {
		this.lastMeasurementTimeByStep = measurementTimeByStep;
	}

	/**
	 * Returns the live list itself, so a caller's changes alter this window.
	 */
	public LinkedList getComputationInfos() {
		return computationInfos;
	}

	public void setComputationInfos(LinkedList computationInfos) {
		this.computationInfos = computationInfos;
	}
}
