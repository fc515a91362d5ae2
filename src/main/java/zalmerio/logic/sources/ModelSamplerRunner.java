/*
 * Runs one scheduled sampling job. It takes the sampler, publisher and session from the Quartz job
 * data map, then repeatedly asks the sampler for the next data object, turns it into atomic
 * models, stores them and publishes each one as a data message. With local ids, models are
 * buffered and stored in batches; otherwise each is stored at once through a per-thread media
 * tracked in a shared threads map. An empty result ends a pass: the buffer is flushed or the
 * thread's media closed, a finished message may be published, and a FINISHED flag is set that
 * execute uses to stop or, in monitoring mode, to sleep and sample again.
 */
package zalmerio.logic.sources;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;

import zalmerio.config.Configuration;
import zalmerio.logic.atomic.data.AtomicDataRepository;
import zalmerio.logic.atomic.model.AtomicModel;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.com.CommunicationAdminMessage;
import zalmerio.logic.com.CommunicationMessage;
import zalmerio.logic.com.Publisher;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.transaction.data.TransactionParadigmInfo;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.util.LogicMediaManager;

/**
 * A sampling job definition.
 */
public class ModelSamplerRunner implements Job {
	
	Logger log = Logger.getLogger(ModelSamplerRunner.class);
	
	/**
	 * key for sampler 
	 */
	public static String SAMPLER_KEY = "SAMPLER_KEY";
	
	/**
	 * key for publisher
	 */
	public static String PUBLISHER_KEY = "PUBLISHER_KEY";
	
	/**
	 * key for session
	 */
	public static String SESSION_KEY = "SESSION_KEY";
	
	/**
	 * Key for Last Date Key (holds the timestamp of the last model read)
	 */
	public static String LAST_DATE_KEY = "LAST_DATE_KEY";
	
	/**
	 * Key for the Threads Map 
	 */
	public static String THREADS_MAP_KEY = "THREADS_MAP_KEY";
	
	/**
	 * Key for the transaction Id
	 */
	public static String TRANSACTION_ID = "TRANSACTION_ID";
	
	/**
	 * Read once when the class loads; if the property is absent, the fallback 5*60*1000 gives
	 * 300000 ms, which is five minutes.
	 */
	public static final long DEFAULT_SAMPLING_INTERVAL = Configuration.getInstance().
															getPropertiesManager().getPropertyAsLong("logic.samplerRunner.defaultSamplingInterval", 5*60*1000);
	
	protected ModelSampler sampler;
	
	protected Publisher publisher;
	
	protected DataSessionRuntime dataSessionRuntime;
		
	/**
	 * @see org.quartz.Job#execute(org.quartz.JobExecutionContext)
	 */
	public void execute(JobExecutionContext context) {
		JobDetail details;
		JobDataMap map;
		try {
			details = context.getJobDetail();
			map = details.getJobDataMap();
			// These fields are refilled from the map on every firing, so the scheduling side must
			// put the objects there under these keys.
			setSampler((ModelSampler) map.get(SAMPLER_KEY));
			setPublisher((Publisher) map.get(PUBLISHER_KEY));
			setDataSessionRuntime((DataSessionRuntime) map.get(SESSION_KEY));
			ArrayList atomics = new ArrayList();
			// Decided once per firing: true buffers models in the atomics list, false stores each
			// model as soon as it is built.
			boolean isLocalId = AtomicDataRepository.getRepository(getDataSessionRuntime(),false).isLocalId();
			// Loops until the sampler stops running, or until a pass finishes outside monitoring
			// mode.
			while(sampler.isRunning()){
				createNextModels(map, atomics, isLocalId);
				if(map.get("FINISHED")!= null){
					if (this.sampler.isModeMonitor()) {
						// Sleep time stays at the default unless the sampler is a time transaction
						// sampler whose paradigm info has an onlineSleepInterval property; a value
						// that does not parse also gives the default.
						long onlineSleepInterval = DEFAULT_SAMPLING_INTERVAL;
						String transactionId = null;
						if (sampler instanceof TimeTransactionModelSampler) {
							transactionId = ((TimeTransactionModelSampler)sampler).getTransactionId();
							if (transactionId != null && transactionId.length() > 0) {
								BrainConfigurationRepository reposBrain = BrainConfigurationRepository.getRepository();
								TransactionParadigm tp = reposBrain.getTransactionParadigmById(transactionId);
								if (tp != null) {
									TransactionParadigmInfo tpInfo = tp.getTransactionInfo();
									if (tpInfo != null) {
										try {
											String onlineSleepIntervalStr = tpInfo.getProperty("onlineSleepInterval", String.valueOf(DEFAULT_SAMPLING_INTERVAL));
											onlineSleepInterval = Long.parseLong(onlineSleepIntervalStr);
										}catch (Exception e){
											onlineSleepInterval = DEFAULT_SAMPLING_INTERVAL;
										}
									}
								}
							}
						}
						// An interrupt during the sleep leaves the loop instead of sampling again.
						try {
							Thread.sleep(onlineSleepInterval);
						}catch (InterruptedException e) {
							break;
						}
						// Clearing the flag lets the next createNextModels pass run and finish
						// again.
						map.remove("FINISHED");
						continue;
						
					}
					break;
				}
			}
		} catch (Exception ex) {
			// On any failure a finished admin message with timestamp 0 is still published,
			// provided a publisher is set.
			log.error("Failed to run sampler ",ex);		
			if (publisher != null) publisher.publish(new CommunicationAdminMessage(0,2,"Finished"));
		}
	}
	/**
	 * Create next <code>AtomicModel</code> from the model sampler
	 * 
	 * @param map
	 * @param atomics - models waiting to be stored (local id only)
	 * @param isLocalId
	 */
	public void createNextModels(JobDataMap map, ArrayList atomics, boolean isLocalId) {
		// Without both a publisher and a sampler the call does nothing and never sets FINISHED, so
		// execute keeps calling it while the sampler runs.
		if(publisher==null || sampler==null) return;
		AtomicModel[] models = null;
		try {
			DataObj obj = sampler.buildNextDataObj();
			AtomicModelReactor reactor = AtomicModelReactor.getInstance();
			models = reactor.buildAtomicModel(obj);
		} catch (Exception ex) {
			// A build failure is logged and leaves models null, so the code below treats this pass
			// like the end of data.
			log.error("Failed to build atomic model",ex);
		}
		if (models == null || models.length == 0){
		} else {
			if (!isLocalId) {
				// The engine shares this map across jobs. A thread gets its own media on the
				// repository's DB account the first time it stores models, and later passes reuse
				// it.
				HashMap threadsMap = (HashMap) map.get(THREADS_MAP_KEY);
				Thread currntTr = Thread.currentThread();
				if (!threadsMap.containsKey(currntTr)) {
					LogicMediaManager.getInstance().createNewMedia(AtomicDataRepository.getRepository(getDataSessionRuntime(), false).getDBAccount(), currntTr);
					threadsMap.put(currntTr, currntTr);
				}
			}
			for (int i=0;i<models.length;i++){
				if (isLocalId) {
					atomics.add(models[i]);
				}else{
					AtomicDataRepository.getRepository(getDataSessionRuntime(), false).createNewAtomic(models[i]);
					publisher.publish(new CommunicationMessage(CommunicationMessage.DATA_TYPE,	models[i]));
				}
				// After the loop this key holds the timestamp of the batch's last model, which
				// becomes the date in the finished message.
				map.put(LAST_DATE_KEY, models[i].getTimestamp());
			}
			// Example: with 50 models per call, the buffer reaches 100 on the second call and is
			// flushed. A partial buffer left at the end is flushed when an empty result arrives.
			if (isLocalId && atomics.size() >= 100) {
				sendAtomics(atomics);
			}
			return ;
		}
		// Reached only on an empty or failed result: flush what is buffered, or release this
		// thread's media and drop the thread from the map.
		if (isLocalId) {
			sendAtomics(atomics);
		}else{
			HashMap threadsMap = (HashMap) map.get(THREADS_MAP_KEY);
			Thread currntTr = Thread.currentThread();
			LogicMediaManager.getInstance().closeMedia(currntTr);
			threadsMap.remove(currntTr);
		}
		// A pass already flagged as finished does not publish the message again.
		if(map.get("FINISHED")!= null){
			return;
		}
		Date d = (Date)map.get(LAST_DATE_KEY);
		// If no model has been read yet, the message carries time 0.
		long date = (d==null)?0:d.getTime();
		// In monitoring mode no finished message is sent, because execute sleeps and samples
		// again.
		if (!this.sampler.isModeMonitor()) {
			publisher.publish(new CommunicationAdminMessage(date,2,"Finished"));
		}
		map.put("FINISHED","true");

	}

	/**
	 * Store the loaded data
	 * 
	 * @param atomics
	 */
	protected void sendAtomics(ArrayList atomics) {
		if (atomics.size() == 0)
			return;
		// All buffered models go to the repository in one call before any is published; clearing
		// the list afterwards lets the caller reuse the same buffer.
		AtomicModel[] newModels = (AtomicModel[])atomics.toArray(new AtomicModel[atomics.size()]);
		AtomicDataRepository.getRepository(getDataSessionRuntime(), false).createNewAtomics(newModels);
		for (int i=0;i<newModels.length;i++){
				publisher.publish(new CommunicationMessage(CommunicationMessage.DATA_TYPE,
							newModels[i]));
		}
		atomics.clear();
	}

	protected boolean isModelsAlreadyExists(AtomicModel model) {
		return AtomicDataRepository.getRepository(getDataSessionRuntime(), false).isAtomicExistsFordata(model);
	}

	/**
	 * Returns sampler defined for this model consumer
	 *
	 * @return ModelSampler
	 */
	public ModelSampler getSampler() {
		return sampler;
	}

	/**
	 * Sets the sampler for this model consumer
	 *
	 * @param sampler
	 */
	public void setSampler(ModelSampler sampler) {
		this.sampler = sampler;
	}

	/**
	 * Returns the publisher used for communication between model consumer and other layers
	 * in system
	 *
	 * @return Publisher
	 */
	public Publisher getPublisher() {
		return publisher;
	}

	/**
	 * Sets the publisher used for communication between model consumer and other layers in
	 * system
	 *
	 * @param publisher
	 */
	public void setPublisher(Publisher publisher) {
		this.publisher = publisher;
	}

	public DataSessionRuntime getDataSessionRuntime() {
		return dataSessionRuntime;
	}

	public void setDataSessionRuntime(DataSessionRuntime dataSessionRuntime) {
		this.dataSessionRuntime = dataSessionRuntime;
	}

}
