/*
 * Maps a writer type name to a writer class and creates a new writer for each lookup; subclasses
 * write one measurement for one host.
 */
package zalmerio.eye.util.hosts.measurements;

import java.util.HashMap;

import zalmerio.eye.util.Configurator;

/**
 * Abstracts writing host measurements.
 * Current implementations of the writer include:
 * 
 * HostMeasurementsFileWriter - writes the measurements to files.
 * 
 *
 */
public abstract class HostMeasurementWriter {

	private static final HashMap writersMap = new HashMap();

	static
	{
		// Only "file" is registered, so any other type gives null.
		writersMap.put("file", HostMeasurementsFileWriter.class.getName());
	}

	public static HostMeasurementWriter getHostMeasurementWriterByType(String writerType)
	{
		if (writerType != null)
		{
			String clsName = (String)writersMap.get(writerType);
			if (clsName != null)
			{
				// A new instance is made on every call; null is returned for a null or unknown
				// type, or for a non-writer object.
				Object o = Configurator.createInstance(clsName);
				if (o instanceof HostMeasurementWriter)
				{
					return (HostMeasurementWriter)o;
				}
			}
		}
		return null;
	}

	public abstract String getType();

	public abstract void writeHostMeasurement(String host, HostMeasurement measurement);
}
