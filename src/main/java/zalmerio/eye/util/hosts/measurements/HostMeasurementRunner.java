package zalmerio.eye.util.hosts.measurements;

import java.util.List;

import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.measurements.execution.MeasurementExecuter;
import zalmerio.eye.util.resource.ResourceConsumer;
import zalmerio.eye.util.resource.ResourceConsumptionInfo;

/**
 *
 * Runs Host type operation for a single host.
 */
public class HostMeasurementRunner implements ResourceConsumer {
	
	//host info object - containing which host it is and how to access
	protected HostInfo hostInfo;
	
	//measurement's type
	protected String measurementType;

	//the type of writer the measurements will be written with
	protected String writerType;
	
	

	/**
	 * create measurement of the relevant host type, for the single host of the host info.
	 * 
	 */
	public void run(ResourceConsumptionInfo info) throws Exception {	

		// hostInfo must be set before run. A null host throws NullPointerException at the
		// localhost check.
		String hostType = hostInfo.getType();
		String host = hostInfo.getHost();
		List accountsIds = hostInfo.getAccountsIds();
		String defaultAccountId = hostInfo.getDefaultAccountId();
		
		//if it is localhost, pass no accounts (and no default account).
		if (host.equals("localhost"))
		{
			accountsIds = null;
			defaultAccountId = null;
		}
		
		// For an unregistered host type nothing is measured and nothing is written, with no error
		// raised. The same holds when execute returns null.
		MeasurementExecuter executer = MeasurementExecuter.getMeasurementExecuterByHostType(hostType);

		if (executer != null)
		{
			executer.setHost(host);
			executer.setAccountsIds(accountsIds);
			executer.setDefaultAccountId(defaultAccountId);
			executer.setMeasurementType(this.getMeasurementType());
			HostMeasurement measurement = executer.execute();
			if (measurement != null)
			{
				//write the measurements
				
				HostMeasurementWriteQuery query = new HostMeasurementWriteQuery(getWriterType(), host);

				measurement.write(query);
			}
		}		
	}


	/**
	 * Nothing is held between runs, so there is nothing to release or interrupt.
	 */
	public void dispose() {
	}
	
	public void stop()
	{
	}

	
	
	

	public HostInfo getHostInfo() {
		return hostInfo;
	}


	public void setHostInfo(HostInfo hostInfo) {
		this.hostInfo = hostInfo;
	}


	public String getWriterType() {
		return writerType;
	}


	public void setWriterType(String writerType) {
		this.writerType = writerType;
	}


	public String getMeasurementType() {
		return measurementType;
	}


	public void setMeasurementType(String measurementType) {
		this.measurementType = measurementType;
	}
	
	

	
}
