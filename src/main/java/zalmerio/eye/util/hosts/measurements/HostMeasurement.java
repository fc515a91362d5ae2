package zalmerio.eye.util.hosts.measurements;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.hosts.measurements.computation.HostMeasurementComputationInfo;
import zalmerio.eye.util.hosts.measurements.impl.HostCpu;
import zalmerio.eye.util.hosts.measurements.impl.HostDiskSpace;
import zalmerio.eye.util.hosts.measurements.impl.HostMemory;

/**
 * Contains information for a single measurement, for a single host, for a single time. 
 * i.e. one measurement of CPU usage of host x at time 9.30AM. 
 *
 */
public abstract class HostMeasurement {


	protected long timestamp = 0;

	public static final String DATE_FORMAT = "MM/dd/yyyy HH:mm:ss";
	
	
	public static final HostMeasurementComparator hostMeasurementComp = new HostMeasurementComparator();	
	/**
	 * Maps each measurement type key to the class name of its implementation. The keys must match
	 * those in measurementsDisplayNames.
	 */
	protected static final HashMap measurements = new HashMap();
	protected static final HashMap measurementsDisplayNames = new HashMap();

	static
	{		

		measurements.put("cpu",HostCpu.class.getName());
		measurements.put("memory",HostMemory.class.getName());
		measurements.put("diskSpace",HostDiskSpace.class.getName());

		measurementsDisplayNames.put("cpu", "CPU");
		measurementsDisplayNames.put("memory", "Memory");
		measurementsDisplayNames.put("diskSpace", "Disk Space");
	}

	/**
	 * Each measurement has an id, which does not have to be the host id (although it can be).
	 * 
	 *
	 */
	public abstract String getId();

	public abstract String getType();

	public abstract String getAsString();

	public abstract void update(Object[] values) throws Exception;

	public abstract boolean inRange(double from, double to);

	public abstract double getMeasurementValue();

	/**
	 * Get whether this measurement is valid or not, i.e. it has a positive timestamp.
	 * 
	 */
	public boolean isValid()
	{
		// The timestamp starts at 0, so a measurement that was never given a time is invalid.
		if (this.getTimestamp() > 0)
			return true;
		else
			return false;
	}



	/**
	 * Creates a new instance on every call. Returns null for a type key that is not registered
	 * above, including null.
	 */
	public static HostMeasurement getHostMeasurementByType(String type)
	{
		String cls = (String)measurements.get(type);
		if (cls != null)
		{
			return (HostMeasurement)Configurator.createInstance(cls);
		}
		else
			return null;
		
	}

	public static String[] getMeasurementTypes()
	{
		// HashMap does not keep insertion order, so the order of the returned types is not
		// defined.
		return (String[])measurements.keySet().toArray(new String[measurements.size()]);

	}

	public static String getMeasurementDisplayName(String measurementType)
	{
		return (String)measurementsDisplayNames.get(measurementType);
	}

	/**
	 * A Date is used as is. Any other value must print in DATE_FORMAT, or parse throws
	 * ParseException. It is read in the JVM default time zone. A null argument throws
	 * NullPointerException.
	 */
	protected void setTimeStampFromObject(Object o) throws Exception
	{
		if (o instanceof Date)
		{
			Date d = (Date)o;
			setTimestamp(d.getTime());
		}
		else
		{
			String dateStr = o.toString();
			// SimpleDateFormat holds mutable state, so a fresh one is made per call instead of
			// sharing one across threads.
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
			Date d = sdf.parse(dateStr);	
			if (d != null)
				setTimestamp(d.getTime());

		}

	}

	protected String getTimestampAsString()
	{
		Date date = new Date(getTimestamp());
		return new SimpleDateFormat(DATE_FORMAT).format(date);
	}



	/**
	 * Updates the HostMeasurementComputationInfo object (which contains the alert information)
	 * with the id, value and time of this measurement.
	 * 
	 * @param info
	 */
	public void updateHostMeasurementAlertInfo(HostMeasurementComputationInfo info)
	{
		info.setId(getId());
		info.setMeasurementValue(getMeasurementValue());
		info.setMeasurementTime(getTimestamp());
	}


	/**
	 * Get a writer based on query, and write the hosts measurement.
	 * 
	 * @param query
	 */
	public void write(HostMeasurementWriteQuery query)
	{
		if (query != null)
		{
			String host = query.getHost();
			String writerType = query.getWriterType();
			// A new writer is created for each write. An unknown writer type or a null host means
			// nothing is written and no error is raised.
			HostMeasurementWriter writer = HostMeasurementWriter.getHostMeasurementWriterByType(writerType);
			if ( (host != null) && (writer != null) )
			{
				writer.writeHostMeasurement(host, this);
			}
		}
	}

	/**
	 * By default, just call same method without the info (but override if necessary for subclasses).
	 * 
	 * @param values
	 * @param info
	 * @throws Exception
	 */
	public void update(Object[] values, HostMeasurementUpdateInfo info) throws Exception 
	{
		update(values);
	}

	
	@Override
	public String toString()
	{
		return getAsString();

	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Orders by timestamp, then by id. Nulls sort first, and two nulls still return -1. When
	 * timestamps are equal, both ids must be non-null.
	 */
	static class HostMeasurementComparator implements Comparator, Serializable 
	{
		private static final long serialVersionUID = -2325711156318817049L;

		public int compare(Object o1, Object o2) 
		{
			if (o1 == null)
				return -1;

			if (o2 == null)
				return 1;

			HostMeasurement e1 = (HostMeasurement)o1;
			HostMeasurement e2 = (HostMeasurement)o2;
			long st1 = e1.getTimestamp();
			long st2 = e2.getTimestamp();
			if (st1 < st2)
				return -1;
			else if (st1 > st2)
				return 1;
			else
			{
				String n1 = e1.getId();
				String n2 = e2.getId();
				return n1.compareTo(n2);

			}
		}		

	}

}
