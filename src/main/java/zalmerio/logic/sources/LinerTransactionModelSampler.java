package zalmerio.logic.sources;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.FilterCollection;

/**
 * This Sampler aim is to sample data from several samplers,
 * it use to import one transactions with one LBM Id which means that it don't need the
 * internal implementation of the transaction it's just merge the values from different
 * points in time.   
 */
public class LinerTransactionModelSampler implements ModelSampler{
	
	/**
	 * Order matters: buildNextDataObj visits the samplers in this list order.
	 */
	protected ArrayList smaplers = null;
	protected int location = 0;
	protected String Id;
	protected boolean isRunning = true;
	protected boolean modeMonitoringLinger = false;
	
	/**
	 * Create a liner model sampler.
	 * 
	 * @param _samplers - samplers to run.
	 * @param _Id - id of the sampler (logic Id suppose be like the transactionId).
	 */
	public LinerTransactionModelSampler(List _samplers,String _Id){
		// The list is copied, so later changes to the caller's list do not affect the round robin.
		smaplers = new ArrayList(_samplers);
		Id = _Id;
	}
	
	/**
	 * This method will create next DataObj from different samplers
	 * it hold location variable - to trace from which sampler ik proceed to next
	 * sampler. The sample is done by round robin mechanism. 
	 */
	public DataObj buildNextDataObj() {
		// The list must not be empty, since get(0) throws otherwise. With 3 samplers the calls
		// read from samplers 0, 1, 2, 0, 1 and so on.
		ModelSampler sampler = (ModelSampler)smaplers.get(location);
		// The position is advanced before the call, so it still moves on if the chosen sampler
		// throws.
		if (location == (smaplers.size()-1))
			location = 0;
		else
			location ++;
		return sampler.buildNextDataObj();
	}
	
	public void setModeMonitoringLinger(boolean _modeMon) {
		modeMonitoringLinger = _modeMon;
		// Every child gets the same monitoring mode, so none of them ends its run early while the
		// others keep polling.
		for (int i = 0; i < smaplers.size(); i++) {
			ModelSampler sampler = (ModelSampler)smaplers.get(i);
			sampler.setModeMonitoringLinger(modeMonitoringLinger);
		}
	}
	
	public boolean isModeMonitor() {
		return modeMonitoringLinger;
	}
	
	public String getId(){
		return Id;
	}
	
	public void initSamplerWithRules(){
	}
	
	/**
	 * Close all samplers it holds, in case Scheduler
	 * decide to finish the operation, since we read one 
	 * sample from ech sampler and sequentially we can't know if one of the
	 * samplers is blocking us. 
	 */
	public void close() {
		// The flag is cleared first, so isRunning() reports false even if closing a child sampler
		// throws.
		isRunning = false;
		// setSmaplers can store null, so this check is needed before closing.
		if (smaplers == null)
			return;
		for (int i = 0; i < smaplers.size(); i++) {
			ModelSampler sampler = (ModelSampler)smaplers.get(i);
			sampler.close();
		}

	}

	/**
	 * @see zalmerio.logic.sources.ModelSampler#getJobStatus()
	 */
	public JobStatus getJobStatus() {
		return null;
	}

	/**
	 * @see zalmerio.logic.sources.ModelSampler#isRunning()
	 */
	public boolean isRunning() {
		return isRunning;
	}

	/**
	 * @see zalmerio.logic.sources.ModelSampler#getDataRules()
	 */
	public FilterCollection getDataRules() {
		return null;
	}

	/**
	 * @see zalmerio.logic.sources.ModelSampler#setDataRules(zalmerio.eye.data.filters.FilterCollection)
	 */
	public void setDataRules(FilterCollection flc) {
		
	}

	public ArrayList getSmaplers() {
		return smaplers;
	}

	public void setSmaplers(ArrayList smaplers) {
		this.smaplers = smaplers;
	}
	
}
