package zalmerio.eye.util.hosts.measurements;

import org.apache.log4j.Logger;

import zalmerio.eye.scheduler.XpoCronTrigger;

/**
 * Contains information about Host measured data.
 */
public class HostMeasurementExecutionInfo implements Cloneable {

	//the type of Host measurement, i.e. CPU, memory.. 
	protected String measurementType;
	
	//whether to make the measurement
	protected boolean measure;
	
	//the cron trigger for making the measurement
	protected XpoCronTrigger trigger;

	protected static final Logger log = Logger.getLogger(HostMeasurementExecutionInfo.class);
	

	/**
	 * Values are stored as given, and nothing is checked for null.
	 */
	public HostMeasurementExecutionInfo(String measurementType, boolean measure, XpoCronTrigger trigger) {
		super();
		this.measurementType = measurementType;
		this.measure = measure;
		this.trigger = trigger;
	}
	
	/**
	 * Override clone.
	 * 
	 */
	@Override
	public Object clone()
	{
		HostMeasurementExecutionInfo info = null;
		try
		{
			info=(HostMeasurementExecutionInfo)super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			log.error("Failed to clone HostMeasurementExecutionInfo",e);
		}
		return info;
	}
	
	public String getMeasurementType() {
		return measurementType;
	}
	
	public void setMeasurementType(String measurementType) {
		this.measurementType = measurementType;
	}

	public boolean isMeasure() {
		return measure;
	}

	public void setMeasure(boolean measure) {
		this.measure = measure;
	}

	public XpoCronTrigger getTrigger() {
		return trigger;
	}

	public void setTrigger(XpoCronTrigger trigger) {
		this.trigger = trigger;
	}
	
	


}
