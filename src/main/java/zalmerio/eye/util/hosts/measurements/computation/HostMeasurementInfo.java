/*
 * Holds one computed alert for a host measurement: its ids, text, risk weight, time window, and
 * the mean, minimum, maximum and count of the values behind it. A factory picks the class to
 * create for each measurement type. updateValues fills in the statistics and ids from a multi
 * computation info. Alert id, risk and text come from updateAlert, and the time window is set by
 * computeAlerts.
 */
package zalmerio.eye.util.hosts.measurements.computation;

import java.util.HashMap;
import java.util.List;

import zalmerio.eye.util.Configurator;

public class HostMeasurementInfo
{
	// e.g. cpu, memory, diskSpace
	protected String measurementType;
	
	protected String alertId;
	protected String id;
	protected String alertText;
	protected int count = 0;
	/**
	 * Value, minimum and maximum stay NaN, and risk weight stays -1, until they are set;
	 * computeAlerts registers a problem only when the risk weight is above 0.
	 */
	protected double value = Double.NaN;
	protected double minValue = Double.NaN;
	protected double maxValue = Double.NaN;
	protected double riskWeight = -1;

	protected long startTime;
	protected long endTime;

	// ----------------------------------------------------------------------------

	protected static final HashMap classesMap;	
	static
	{
		// Maps a measurement type to the class name that getHostMeasurementInfo creates; cpu and
		// memory use this class, and diskSpace uses DiskSpaceInfo.
		classesMap = new HashMap();
		classesMap.put("cpu", "zalmerio.eye.util.hosts.measurements.computation.HostMeasurementInfo");
		classesMap.put("memory", "zalmerio.eye.util.hosts.measurements.computation.HostMeasurementInfo");
		classesMap.put("diskSpace", "zalmerio.eye.util.hosts.measurements.computation.DiskSpaceInfo");
	}
	
	// ----------------------------------------------------------------------------
	
	public HostMeasurementInfo() {}

	public HostMeasurementInfo(String measurementType, String alertId, String id, String alertText, double value, double riskWeight)
	{
		this.measurementType = measurementType;
		this.alertId = alertId;
		this.id = id;
		this.alertText = alertText;
		this.value = value;
		this.riskWeight = riskWeight;
	}
	
	// ----------------------------------------------------------------------------

	public static HostMeasurementInfo getHostMeasurementInfo(String measurementType)
	{
		HostMeasurementInfo hostMeasurementInfo = null;
		
		// An unknown type has no class name, so no instance is created and null is returned.
		String clsName = (String)classesMap.get(measurementType);
		
		if(clsName != null){
			hostMeasurementInfo = (HostMeasurementInfo) Configurator.createInstance(clsName);			
		}			
		
		return hostMeasurementInfo;
	}

	// ----------------------------------------------------------------------------
	
	public void updateValues(HostMeasurementsMultiComputationInfo multiComputationInfo)
	{
		double measurementValue;		
		double minValue = Double.NaN;
		double maxValue = Double.NaN;
		double totalMeasurementValues = 0;
		
		List computationInfos = multiComputationInfo.getComputationInfos();
		int count = computationInfos.size();
		// The first value seeds the minimum and maximum through the NaN checks; for example,
		// values 10, 30 and 20 give minimum 10, maximum 30, value 20 and count 3.
		for (int i=0; i<count; i++)
		{
			HostMeasurementComputationInfo computationInfo = (HostMeasurementComputationInfo)computationInfos.get(i);			
			
			measurementValue = computationInfo.getMeasurementValue();  
			
			if(Double.isNaN(minValue) || measurementValue < minValue)
				minValue = measurementValue;
	
			if(Double.isNaN(maxValue) || measurementValue > maxValue)
				maxValue = measurementValue;
	
			totalMeasurementValues += measurementValue;			
		}
		
		setId(multiComputationInfo.getId());
		setMeasurementType(multiComputationInfo.getMeasurementType());
		// The value is the mean of all infos; with an empty list, count is 0, so 0/0 makes the
		// value NaN and the minimum and maximum stay NaN.
		setValue(totalMeasurementValues / (double)count);
		setMinValue(minValue);
		setMaxValue(maxValue);
		setCount(count);
	}

	// ----------------------------------------------------------------------------

	public String toString(){
		return "alert id = " + alertId + ", id = " + id + ", value = " + value + ", risk = " + riskWeight + ", alert = " + alertText; 
	}
	
	// ----------------------------------------------------------------------------

	public String getMeasurementType() {
		return measurementType;
	}

	public void setMeasurementType(String measurementType) {
		this.measurementType = measurementType;
	}

	public String getAlertId() {
		return alertId;
	}

	public void setAlertId(String alertId) {
		this.alertId = alertId;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAlertText() {
		return alertText;
	}

	public void setAlertText(String alertText) {
		this.alertText = alertText;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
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

	public double getRiskWeight() {
		return riskWeight;
	}

	public void setRiskWeight(double riskWeight) {
		this.riskWeight = riskWeight;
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
}
