/*
 * Pairs a writer type with a host name, both set once in the constructor with no setters, to name
 * where measurements should be written.
 */
package zalmerio.eye.util.hosts.measurements;

/**
 * Where to write measurements: the writer type (file...) and the host they belong to.
 */
public class HostMeasurementWriteQuery
{
	protected String writerType;
	protected String host;

	public HostMeasurementWriteQuery(String writerType, String host)
	{
		this.writerType = writerType;
		this.host = host;
	}

	public String getWriterType()
	{
		return writerType;
	}

	public String getHost()
	{
		return host;
	}
}
