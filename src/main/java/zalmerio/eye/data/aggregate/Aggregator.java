/*
 * Abstract contract for an aggregation job: compute a snapshot or full result in the foreground or
 * background, report its status, stop on request and name itself by a key.
 */
package zalmerio.eye.data.aggregate;

import org.apache.log4j.Logger;

import zalmerio.eye.common.JobStatus;

public abstract class Aggregator
{
	protected Logger log = Logger.getLogger(Aggregator.class);
	
	public abstract AggregationResult computeSnapShotResult();
	
	public abstract AggregationResult aggregate(boolean onBackground);
	
	public abstract JobStatus getStatus();

	public abstract void stopAggregation();
	
	public abstract String getKey();
}
