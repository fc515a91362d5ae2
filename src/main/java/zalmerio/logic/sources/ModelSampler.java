/*
 * Contract for a polled reader of one data source. Data rules are set first and
 * initSamplerWithRules prepares reading with them; buildNextDataObj is then called until it
 * returns null. The monitoring flag decides whether reading keeps waiting for new data after that,
 * and close ends reading.
 */
package zalmerio.logic.sources;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.FilterCollection;

/**
 * Reads the data of a data source one data object at a time, for the sampling engine.
 */
public interface ModelSampler {

	public String getId();

	/**
	 * Prepares reading with the data rules set.
	 */
	public void initSamplerWithRules();

	/**
	 * @return the next data object, or null when no data is left for now
	 */
	public DataObj buildNextDataObj();

	public void setDataRules(FilterCollection flc);

	public FilterCollection getDataRules();

	/**
	 * In monitoring mode the sampler keeps waiting for new data once it read everything.
	 */
	public void setModeMonitoringLinger(boolean modeMon);

	public boolean isModeMonitor();

	public boolean isRunning();

	public JobStatus getJobStatus();

	public void close();
}
