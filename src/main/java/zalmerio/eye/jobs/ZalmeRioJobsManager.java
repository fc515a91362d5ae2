/*
 * Process-wide singleton that builds and runs the job pipeline. Added jobs go into an
 * initialization queue, a management unit reads that queue, and its output queue feeds every
 * registered working unit. getInstance creates the manager lazily under double-checked locking,
 * and calls start only when init succeeds. The configuration's master flag decides the single
 * communication service: a file-system workers service on the master, a client working unit
 * otherwise.
 */
package zalmerio.eye.jobs;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.jobs.config.ZalmeRioJobsConfiguration;
import zalmerio.eye.jobs.core.ZalmeRioJobInitiliazeQueue;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.managment.ZalmeRioJobManagmentUnit;
import zalmerio.eye.jobs.workers.ZalmeRioJobExecutersUnit;
import zalmerio.eye.jobs.workers.ZalmeRioJobWorkers;
import zalmerio.eye.jobs.workers.ZalmeRioJobWorkingUnit;
import zalmerio.eye.jobs.workers.com.ZalmeRioJobCommunicationService;
import zalmerio.eye.jobs.workers.com.client.ZalmeRioJobClientWorkingUnit;
import zalmerio.eye.jobs.workers.com.server.impl.ZalmeRioJobFSWorkers;

public class ZalmeRioJobsManager{

	protected static Logger log = Logger.getLogger(ZalmeRioJobsManager.class);
	
	/**
	 * Volatile so that the unlocked first check in getInstance sees a fully built manager.
	 */
	private static volatile ZalmeRioJobsManager current = null;
	
	protected ZalmeRioJobInitiliazeQueue initQueue= null;
	protected ZalmeRioJobManagmentUnit managmentUnit = null;
	protected ZalmeRioJobExecutersUnit executersUnit = null;
	protected ZalmeRioJobWorkers workers = null;
	protected ZalmeRioJobCommunicationService[] commServerices = null;
	protected ZalmeRioJobsConfiguration config = null;

	/**
	 * Stays -1 until init runs.
	 */
	protected long startedTime = -1;
	
	public static ZalmeRioJobsManager getInstance(){
		if (current == null){
			synchronized (ZalmeRioJobsManager.class) {
				if (current == null){
					ZalmeRioJobsManager manager = new ZalmeRioJobsManager();
					if (manager.init()){
						manager.start();
					}
					// The manager is published even when init failed, so getInstance never
					// retries; its units may then be null or only partly set up.
					current = manager;
				}
			}
		}
		
		return current;
	}
	
	
	protected boolean init()
	{
		startedTime = System.currentTimeMillis();
		
		initQueue = new ZalmeRioJobInitiliazeQueue();
		managmentUnit = new ZalmeRioJobManagmentUnit();
		executersUnit = new ZalmeRioJobExecutersUnit();
	
		try{
			// Called only for its side effect here; an exception from it aborts init.
			ZalmeRioJobsConfiguration.getInstance();
			initQueue.init();
			// The management unit gets its input queue before its own init.
			managmentUnit.setInputQueue(initQueue);
			managmentUnit.init();
			workers = new ZalmeRioJobWorkers();
			List commList = new ArrayList();
			// Exactly one communication service is created, chosen by the master flag.
			if (Configuration.getInstance().isMaster()){
				commList.add(new ZalmeRioJobFSWorkers());
			} else {
				commList.add(new ZalmeRioJobClientWorkingUnit());
			}
			commServerices = (ZalmeRioJobCommunicationService[]) commList.toArray(new ZalmeRioJobCommunicationService[commList.size()]);
		} catch (Throwable e){
			log.error("Failed to init jobs manager",e);
			return false;
		}
		
		return true;
	}
	
	protected void start(){
		try{
			if (managmentUnit != null)
				managmentUnit.start();
			// The executers unit is started as an ordinary worker, so it reads the management
			// unit's output queue like any other.
			if (executersUnit != null)
				addWorker(executersUnit);
			
			if (commServerices != null)
			{
				// An exception from one service stops the remaining ones from starting; it is
				// logged below.
				for (int i=0;i<commServerices.length;i++)
				{
					commServerices[i].init();
					commServerices[i].start();
				} 
			}
		} catch (Throwable e){
			log.error("Failed to start jobs manager", e);
		}
	}
	
	/**
	 * Tears down against the data flow: communication services, executers, management, and the
	 * init queue last. Only the queue's exception is caught; an exception thrown earlier skips the
	 * remaining steps. The manager is dropped first, so a later getInstance starts a new one.
	 */
	public void dispose()
	{
		current = null;
		if (commServerices != null)
		{
			for (int i=0;i<commServerices.length;i++)
			{
				commServerices[i].dispose();
			}
		}
		if (executersUnit != null)
		{
			executersUnit.dispose();
		}
		if (managmentUnit != null)
			managmentUnit.dispose();
		if (initQueue != null)
		try{
			initQueue.dispose();
		} catch (Exception e){
			log.error("Failed to dispose init queue", e);
		}
	}
	
	/**
	 * Does nothing when the job or the queue is null. The job is marked as queued before it is
	 * added, so after a failed add it keeps that state while the exception is rethrown.
	 */
	public synchronized void addJob(ZalmeRioQueueJob job) throws Exception{
		if (job != null && initQueue != null){
			try
			{
				job.setJobState(ZalmeRioQueueJob.QUEUE_JOB_STATE);
				initQueue.add(job);
			} catch(Exception e){
				log.error("Failed to add job "+job,e);
				throw e;
			}
		}
	}
	
	public ZalmeRioJobWorkers getWorkers()
	{
		return workers;
	}
	
	public void setWorkers(ZalmeRioJobWorkers workers)
	{
		this.workers = workers;
	}
	
	/**
	 * Does nothing unless the worker registry, the unit's id and the management unit all exist.
	 * The unit is wired to the output queue, registered, then initialized and started; if init or
	 * start throws, the unit stays registered.
	 */
	public synchronized void addWorker(ZalmeRioJobWorkingUnit workingUnit) throws Exception
	{
		if (workers != null && workingUnit != null && workingUnit.getId() != null 
				&& managmentUnit != null)
		{
			workingUnit.setInputQueue(managmentUnit.getOuputQueue());
			workers.addWorker(workingUnit);
			workingUnit.init();
			workingUnit.start();
		}
	}

	public synchronized void removeWorker(String id) throws Exception
	{
		if (workers != null){
			ZalmeRioJobWorkingUnit unit = workers.removeWorker(id);
			if (unit != null){
				// Only a unit that was found and removed is disposed.
				unit.dispose();
			}
		}
	}

	public ZalmeRioJobWorkingUnit getWorker(String id)
	{
		return workers == null ? null : workers.getWorkeringUnit(id);
	}

	public List getCurrentJobs(){
		// Returns a new empty list rather than null when there is no management unit.
		return managmentUnit == null ? new ArrayList() : managmentUnit.getManagmentJobs();
	}

	
}
