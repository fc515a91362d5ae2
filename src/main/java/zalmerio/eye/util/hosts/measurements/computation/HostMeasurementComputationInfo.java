package zalmerio.eye.util.hosts.measurements.computation;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.hosts.measurements.HostMeasurement;

/**
 * Host measurement computation info class.
 *
 */
public class HostMeasurementComputationInfo
{
	/**
	 * Default constructor
	 */
	public HostMeasurementComputationInfo()
	{
		super();
	}
	
	/**
	 * Constructor
	 * @param id - host measurement id
	 * @param measurementType - measurement type
	 * @param measurementValue - measurement value
	 * @param measurementTime - measurement time
	 * @param measurementTimeByStep - measurement time by step
	 */
	public HostMeasurementComputationInfo(String id, String measurementType, double measurementValue, long measurementTime, long measurementTimeByStep)
	{
		this.id = id;
		this.measurementType = measurementType;
		this.measurementValue = measurementValue;
		this.measurementTime = measurementTime;
		this.measurementTimeByStep = measurementTimeByStep;	
	}
	
	/**
	 * Update measurement info from host measurement
	 * @param measurement - host measurement
	 * @param measurementTimeByStep - measurement time by step
	 */
	public void updateFromHostMeasurement(HostMeasurement measurement, long measurementTimeByStep)
	{
		setId(measurement.getId());
		setMeasurementType(measurement.getType());
		setMeasurementValue(measurement.getMeasurementValue());
		setMeasurementTime(measurement.getTimestamp());
		// The step-aligned time comes from the caller, not from the measurement, unlike the other
		// fields.
		this.measurementTimeByStep = measurementTimeByStep;
	}
	
	/** Host measurement handler classes map */
	protected static final HashMap classesMap = new HashMap();
	/**
	 * Maps measurement type to the info class created for it. Keys are matched exactly, including
	 * case. cpu and memory share the base class, while diskSpace uses its own subclass.
	 */
	static
	{
		classesMap.put("cpu", "zalmerio.eye.util.hosts.measurements.computation.HostMeasurementComputationInfo");
		classesMap.put("memory", "zalmerio.eye.util.hosts.measurements.computation.HostMeasurementComputationInfo");
		classesMap.put("diskSpace", "zalmerio.eye.util.hosts.measurements.computation.DiskSpaceComputationInfo");
	}
	
	/**
	 * Get host measurement computation info class for defined measurement type
	 * @param measurementType - input measurement type
	 * @return host measurement info class
	 */
	public static HostMeasurementComputationInfo getHostMeasurementComputationInfo(String measurementType)
	{
		HostMeasurementComputationInfo hostMeasurementComputationInfo = null;
		// An unmapped or null type yields null, so callers must check the result.
		String clsName = (String)classesMap.get(measurementType);
		if(clsName != null)
			hostMeasurementComputationInfo = (HostMeasurementComputationInfo)Configurator.createInstance(clsName);
		return(hostMeasurementComputationInfo);
	}
	
	/**
	 * Get text representation of host measurement target info
	 */
	public String toString()
	{
		// Only value and time are printed; id and type are omitted.
		return("measurementValue = " + measurementValue  + ", measurementTime = " + new Date(measurementTime));
	}
	
	/**
	 * Returns the id.
	 */
	public String getId()
	{
		return id;
	}
	
	/**
	 * Sets the id.
	 * @param id
	 *          The id to set
	 */
	public void setId(String id)
	{
		this.id = id;
	}	
    
    /**
	 * Returns the measurementType.
	 */
	public String getMeasurementType()
	{
		return measurementType;
	}
	
	/**
	 * Sets the measurementType.
	 * @param measurementType
	 *          The measurementType to set
	 */
	public void setMeasurementType(String measurementType)
	{
		this.measurementType = measurementType;
	}
	
	/**
	 * Returns the measurementValue.
	 */
	public double getMeasurementValue()
	{
		return measurementValue;
	}
	
	/**
	 * Sets the measurementValue.
	 * @param measurementValue
	 *          The measurementValue to set
	 */
	public void setMeasurementValue(double measurementValue)
	{
		this.measurementValue = measurementValue;
	}
	
	/**
	 * Returns the measurementTime.
	 */
	public long getMeasurementTime()
	{
		return measurementTime;
	}
	
	/**
	 * Sets the measurementTime.
	 * @param measurementTime
	 *          The measurementTime to set
	 */
	public void setMeasurementTime(long measurementTime)
	{
		this.measurementTime = measurementTime;
	}
	
	/**
	 * Returns the measurementTimeByStep.
	 */
	public long getMeasurementTimeByStep()
	{
		return measurementTimeByStep;
	}
	
	/**
	 * Sets the measurementTimeByStep.
	 * @param measurementTimeByStep
	 *          The measurementTimeByStep to set
	 */
	public void setMeasurementTimeByStep(long measurementTimeByStep)
	{
		this.measurementTimeByStep = measurementTimeByStep;
	}
	
	/**
	 * Host measurement computation info id
	 */
	protected String id;
	
	/** Measurement type */
	protected String measurementType;
	
	/** Host measurement value */
	protected double measurementValue;
	
	/** Measurement time */
	protected long measurementTime;
	
	/** Measurement time by step */
	protected long measurementTimeByStep;
	
	/** 
	 * Class comparator to sort infos by measurement time, then by id
	 */
	static class HostMeasurementComputationInfoComparator implements Comparator, Serializable {

		/**
		 * Compare method
		 */
		public int compare(Object o1, Object o2)
		{
			// Null entries sort first.
			if(o1 == null)
				return(-1);
			if(o2 == null)
				return(1);
				
			HostMeasurementComputationInfo e1 = (HostMeasurementComputationInfo)o1;
			HostMeasurementComputationInfo e2 = (HostMeasurementComputationInfo)o2;
				
			long st1 = e1.getMeasurementTime();
			long st2 = e2.getMeasurementTime();
			
			// Earlier measurements come first; equal times fall back to the id order.
			if (st1 < st2)
				return (-1);
				
			if (st1 > st2)
				return (1);

			String n1 = e1.getId();
			String n2 = e2.getId();

			// Ids must be non-null when times tie, or compareTo throws NullPointerException.
			return (n1.compareTo(n2));
		}

		private static final long serialVersionUID = -5524693268024620407L;
	}
	
	/** Host measurement computation info comparator Instance */
	public static final HostMeasurementComputationInfoComparator execResultComp = new HostMeasurementComputationInfoComparator();

}
