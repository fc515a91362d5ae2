/*
 * Schedules one Quartz job per registered model sampler and controls the jobs' lifecycle. init
 * must run before samplers are registered, because it creates the sampler map and a new
 * single-threaded scheduler. start then schedules a ModelSamplerRunner job for each sampler,
 * passing the sampler, publisher, session and a shared threads map through the job data map. pause
 * and resume act on all jobs. stop shuts the scheduler down, closes the media recorded for
 * sampling threads, and closes and forgets every sampler.
 */
package zalmerio.logic.sources;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.impl.StdSchedulerFactory;

import zalmerio.logic.com.Publisher;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.util.LogicMediaManager;

/**
 * Responsible for sampling of data from various sources as scheduled
 */
public class SamplingEngine {

	final protected String DEF_GROUP_NAME = "SAMPLING_GROUP";
	
	/**
	 * This field holds the name of the scheduler.
	 */
    public static final String schedName = "XPLGSamplingScheduler";
    
    protected Scheduler scheduler = null;
    
    protected Logger log = Logger.getLogger(getClass());
    
    /**
     * Keyed by sampler id; init creates it, so samplers can be registered only after init.
     */
    protected HashMap modelSamplers = null;
    
    /**
     * Used as both the trigger's start delay and its repeat interval, in milliseconds.
     */
    protected long default_interval = 1;
    
    protected Publisher publisher;
    
    protected DataSessionRuntime dataSesRuntime = null;
    
    /**
     * The same instance goes into every job's data map; runners record each thread that opened
     * media here, and clearThreads closes them.
     */
    protected HashMap threadsMap = new HashMap();
    
    /**
     * Constructs one schedule engine
     */
    public SamplingEngine(Publisher _publisher, DataSessionRuntime _dataSesRuntime){
    	dataSesRuntime = _dataSesRuntime;
    	publisher = _publisher;
    }
    
    /**
     * define the publisher for the handling requests
     * 
     * @param _publisher
     */
    public void setPublisher(Publisher _publisher) {
    	publisher = _publisher;
    }
    
    /**
     * return the publisher
     */
    public Publisher getPublisher(){
    	return publisher;
    }
    
    /**
	 * Clears the registered samplers and starts a new quartz scheduler
	 */
	public void init() {
		clearThreads();
		modelSamplers = new HashMap();
        // The time suffix gives each init its own scheduler name, so the factory builds a new
        // scheduler instead of returning one already registered under the same name.
        String schedId = schedName+System.currentTimeMillis();
        Properties prop = new Properties();
        prop.put("org.quartz.scheduler.instanceName",schedId);
        prop.put("org.quartz.scheduler.instanceId",schedId);
        // With a single worker thread, sampler jobs run one after another, not in parallel.
        prop.put("org.quartz.threadPool.threadCount","1");
        prop.put("org.quartz.threadPool.class","org.quartz.simpl.SimpleThreadPool");
        // A non-daemon worker thread keeps the JVM running while the thread is alive.
        prop.setProperty("org.quartz.threadPool.makeThreadsDaemons","false"); 
		
        try{
        	StdSchedulerFactory schedFact = new StdSchedulerFactory(prop);
            scheduler = schedFact.getScheduler();
            scheduler.start();
        }catch(Exception ex){
        	System.out.println(ex.getMessage());
        	log.error("Failed to start schedular",ex);
        }
	}

	/**
	 * register model sampler - shouldn't be called if the
	 * engine is running
	 * 
	 * @param sampler - sampler to register
	 */
	public void registerModelSampler(ModelSampler sampler){
		if (sampler == null){
			return;
		}
		// A sampler whose id is already registered replaces the earlier one.
		modelSamplers.put(sampler.getId(),sampler);
	}
	
	/**
	 * see registerModelSampler
	 * 
	 * @param samplerArr
	 */
	public void registerModelSamplers(ModelSampler[] samplerArr){
		if (samplerArr == null || samplerArr.length == 0)
			return;
		for (int i=0;i<samplerArr.length;i++){
			registerModelSampler(samplerArr[i]);
		}
	}
	
	/**
	 * Starts scheduler, can be called multiple times(pause,stop)
	 */
	public  synchronized void start(){
		try{
			// After stop the scheduler is null, so init runs again. init also replaces the sampler
			// map, so samplers must be registered again before initAllJobs has anything to
			// schedule.
			if ((scheduler==null) || scheduler.isShutdown()){
				init();
				initAllJobs();
			}else{
				initAllJobs();
			}
		}catch(SchedulerException schedEx){
			log.error("Failed to start schedular",schedEx);
		}
	}
	
	protected void initAllJobs() {
		Collection col = modelSamplers.values();
		for (Iterator iter = col.iterator(); iter.hasNext();){
			ModelSampler ms = (ModelSampler)iter.next();
			createJobForData(ms, ModelSamplerRunner.class, DEF_GROUP_NAME);
		}
	}
	
	public synchronized void pause(){
		try{
			scheduler.pauseAll();
		}catch(Exception ex){
			log.error("Failed to pause schedular",ex);
		}
	}

	public synchronized void resume(){
		try{
			scheduler.resumeAll();
		}catch(Exception ex){
			log.error("Failed to resume schedular",ex);
		}
	}


	public synchronized void stop(){
		try{
			// Pausing first stops further firings; setting the field to null makes the next start
			// build a new scheduler.
			if (!scheduler.isShutdown()){
				scheduler.pauseAll();
				scheduler.shutdown();
				scheduler = null;
			}
		}catch(Exception ex){
			log.error("Failed to stop schedular",ex);
		}
		// Runs even if shutting down failed, so thread media and samplers are released either way.
		clearThreads();
		stopAllSamplers();
	}

	/**
	 * Closes the media opened for the sampling threads
	 */
	private synchronized void clearThreads() {
		for (Iterator iter = threadsMap.values().iterator(); iter.hasNext();) {
			Thread thread = (Thread)iter.next();
			LogicMediaManager.getInstance().closeMedia(thread);
		}
		threadsMap.clear();
	}

	/**
	* Stop all Samplers, clear registered samples, don't reuse
	* scheduling after calling this mehtod
	*/
	public void stopAllSamplers(){
		if (modelSamplers == null)
			return;
		Collection col = modelSamplers.values();
		ModelSampler[] mdarr = 
			(ModelSampler[])col.toArray(new ModelSampler[col.size()]);
		for (int i=0;i<mdarr.length;i++){
			mdarr[i].close();
		}
		// Emptying the map means a later start schedules nothing until samplers are registered
		// again.
		modelSamplers.clear();
	}
	
	protected void createJobForData(ModelSampler data, Class cls, String groupName){
		long interval = default_interval;
		JobDetail details = new JobDetail();
		details.setJobClass(cls);
		// The name combines sampler id and session id, so the same sampler used in two sessions
		// gets distinct jobs and triggers.
		details.setName(data.getId()+"_"+getDataSesRuntime().getId());
		details.setGroup(groupName);
		JobDataMap map = new JobDataMap();
		map.put(ModelSamplerRunner.SAMPLER_KEY,data);
		map.put(ModelSamplerRunner.PUBLISHER_KEY,getPublisher());
		map.put(ModelSamplerRunner.SESSION_KEY,getDataSesRuntime());	
		map.put(ModelSamplerRunner.THREADS_MAP_KEY,threadsMap);
		if (data instanceof TimeTransactionModelSampler) {
			map.put(ModelSamplerRunner.TRANSACTION_ID,((TimeTransactionModelSampler)data).getTransactionId());
		}
		details.setJobDataMap(map);
		SimpleTrigger trigger = new SimpleTrigger();
		trigger.setStartTime(new Date(System.currentTimeMillis() + interval));
		trigger.setName(details.getName());
		trigger.setGroup(groupName);
		trigger.setRepeatInterval(interval);
		// A repeat count of 1 makes the trigger fire at its start time and once more one interval
		// later, two firings in total.
		trigger.setRepeatCount(1);
		try{
			if(log.isDebugEnabled())
				log.debug("createJobForData = "+new Date(System.currentTimeMillis() + interval)+" , "+data.getId()+" , "+groupName);
			// A scheduler that is shut down is skipped without a log entry; errors from scheduling
			// are caught and logged.
			if (!scheduler.isShutdown())
				scheduler.scheduleJob(details,trigger);
		}catch(Exception ex){
			log.error("Failed to schedule job for "+data.getId()+" and group "+groupName,ex);
		}
	}

	public DataSessionRuntime getDataSesRuntime() {
		return dataSesRuntime;
	}

	public void setDataSesRuntime(DataSessionRuntime dataSesRuntime) {
		this.dataSesRuntime = dataSesRuntime;
	}
}
