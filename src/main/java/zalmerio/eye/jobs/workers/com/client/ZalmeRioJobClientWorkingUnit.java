/*
 * Client-side worker that registers this machine with a master and keeps asking it for jobs. It
 * puts each job it receives into the local jobs manager. init builds a file-system messaging
 * client, unless one was set earlier through setClientComm, and a one-thread pool whose runnable
 * comes from createNewRunnable. start starts the channel and that thread, and dispose sets the
 * cancel flag and tears both down. Each cycle of sendNextWorkingMessage first sends an init
 * message until it is accepted. After that it sends the local working resources and queues the
 * jobs that come back.
 */
package zalmerio.eye.jobs.workers.com.client;

import java.io.File;
import java.util.List;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.util.ZalmeRioJobRunnableFactory;
import zalmerio.eye.jobs.util.ZalmeRioJobThreadsUtilization;
import zalmerio.eye.jobs.util.ZalmeRioThreadsUtilzationRunnable;
import zalmerio.eye.jobs.workers.ZalmeRioJobWorkingUnit;
import zalmerio.eye.jobs.workers.ZalmeRioWorkingResources;
import zalmerio.eye.jobs.workers.com.ZalmeRioJobCommunicationService;
import zalmerio.eye.jobs.workers.com.client.impl.ZalmeRioJobMessagingClient;
import zalmerio.eye.jobs.workers.com.client.messaging.ZalmeRioJobWorkerMessage;
import zalmerio.eye.jobs.workers.com.client.producers.ZalmeRioJobsInitProducerHandler;
import zalmerio.eye.jobs.workers.com.client.producers.ZalmeRioJobsWorkingProducerHandler;
import zalmerio.eye.jobs.workers.com.server.messaging.ZalmeRioJobMasterMessage;
import zalmerio.eye.messaging.fs.ZalmerioFileSystemMessageClient;

public class ZalmeRioJobClientWorkingUnit extends ZalmeRioJobCommunicationService implements ZalmeRioJobRunnableFactory
{

	protected ZalmeRioJobThreadsUtilization threadsUtilization = null;

	protected ZalmeRioJobWorkerClient clientComm = null;

	protected boolean isCancel = false;
	
	protected boolean isInitiliaze = false;
	
	protected String workerId = null;

	public ZalmeRioJobClientWorkingUnit()
	{

	}

	@Override
	public void init() throws Exception 
	{
		isCancel = false;
		// workerId names the per-worker message directory and is passed to every producer handler.
		workerId = Configuration.getMachineNameUid();

		// A client injected before init is kept and only initialised here.
		if (clientComm==null)
		{
			File dir = new File(Configuration.ZALMERIO_ROOT_PATH + "temp/jobs/workers/"+workerId);
	
			ZalmeRioJobMessagingClient messagingClient = new ZalmeRioJobMessagingClient();
			
			Properties props = new Properties();
			props.setProperty("messagesDirectory", dir.getAbsolutePath() );
			messagingClient.setComm( new ZalmerioFileSystemMessageClient(props) );
			
			this.clientComm = messagingClient;			
		}
		
		if (this.clientComm!=null)
		{
			this.clientComm.init();
		}		

		
		
		// The single thread's runnable comes from createNewRunnable below.
		threadsUtilization = new ZalmeRioJobThreadsUtilization("ZalmeRioJobClientWorkingUnit",this, 1,1); // one client thread
		threadsUtilization.init();
	}

	@Override
	public void start() throws Exception 
	{
		if (this.clientComm!=null)
		{
			this.clientComm.start();
		}

		if (threadsUtilization != null)
		{
			threadsUtilization.start();
		}

	}

	@Override
	public void dispose() 
	{
		// Set first so the runnable's loop sees the cancellation when it next checks.
		isCancel = true;
		
		if (this.clientComm!=null)
		{
			this.clientComm.dispose();
		}

		if (threadsUtilization != null)
		{
			threadsUtilization.dispose();
		}

	}

	@Override
	public ZalmeRioThreadsUtilzationRunnable createNewRunnable() 
	{
		return (new ZalmeRioJobClientWorkingRunnable(this));
	}

	public ZalmeRioJobWorkerClient getClientComm() 
	{
		return clientComm;
	}

	public void setClientComm(ZalmeRioJobWorkerClient clientComm)
	{
		this.clientComm = clientComm;
	}

	/**
	 * Resets the flag first, so a rejected or throwing attempt leaves it false. Rejection is
	 * signalled by a non-empty error string on the producer, not by an exception.
	 */
	public boolean sendInitWorkingUnit()
	{
		isInitiliaze = false;
		
		try
		{
			ZalmeRioJobsInitProducerHandler messageProducer = new ZalmeRioJobsInitProducerHandler(workerId);
			
			clientComm.sendMessage(messageProducer);
			
			String error = messageProducer.getError();
			
			if (error !=null && error.length()!=0)
			{
				log.error("Failed to send init working with error "+ error);
			}
			else
			{
				isInitiliaze = true;
			}
		}
		catch (Exception ex)
		{
			log.error("Failed to initiliaze working unit", ex);
		}
		
		return isInitiliaze();
	}

	
	
	/**
	 * Reads the resources of the local worker named "ZalmeRioLocalWorkingUnit" and returns false
	 * if that worker or its resources are absent. A transport error, an error string or a missing
	 * reply throws.
	 */
	public boolean sendJobsRequest() throws Exception
	{

		ZalmeRioJobsManager jobsManager = ZalmeRioJobsManager.getInstance();
		ZalmeRioJobWorkingUnit worker = jobsManager.getWorker("ZalmeRioLocalWorkingUnit");

		if (worker==null)
		{
			return false;
		}
		
		ZalmeRioWorkingResources resources = worker.getWorkingResources();
		
		if (resources==null)
		{
			return false;
		}
		
		ZalmeRioJobWorkerMessage msg = new ZalmeRioJobWorkerMessage();
		
		msg.setWorkingResources(resources);
		
		ZalmeRioJobsWorkingProducerHandler messageProducer = new ZalmeRioJobsWorkingProducerHandler(workerId,msg);
		
		clientComm.sendMessage(messageProducer);
		
		// Becomes true only inside the loop, so a null or empty job list returns false even though
		// the exchange succeeded.
		boolean isSucceed = false;
		String error = messageProducer.getError();
		
		if (error !=null && error.length()!=0)
		{
			throw new Exception ("Failed to send jobs request with error "+ error);
		}
		else
		{
			ZalmeRioJobMasterMessage response = messageProducer.getWorkerResponse();
			if (response!=null)
			{
				List jobsList = response.getJobsList();
				if (jobsList!=null)
				{
					for (int i=0; i<jobsList.size(); i++)
					{
						ZalmeRioQueueJob job = (ZalmeRioQueueJob)jobsList.get(i);
						jobsManager.addJob(job);
						isSucceed = true;
						
					}
				}
			}
			else
			{
				throw new Exception ("No reponse in sending jobs request for worker " + this.workerId);
			}
		}
		
		return isSucceed;
	}
	
	/**
	 * The return value is the sleep time in milliseconds for the runnable. It is -1 when the
	 * channel is missing or disconnected, which stops the loop, and 30000 after a failed init. It
	 * is 10 after jobs arrive and 1000 when none arrive or an exception is caught. For example, if
	 * the client is connected and already initialised but gets an empty list back, the result is
	 * 1000.
	 */
	public synchronized long sendNextWorkingMessage()
	{
		
		if (clientComm!=null && clientComm.isConnected())
		{
			try
			{
				
				if (!isInitiliaze())
				{
					sendInitWorkingUnit();
					if (!isInitiliaze())
					{
						return (30000L);
					}
				}
				
				boolean isSucceed = sendJobsRequest();
				
				if (isSucceed)
				{
					return 10L; // routine check
				}
				else
				{
					return 1000L; // min sleep before rewake up 
				}
				
			}
			catch (Exception ex)
			{
				log.error("Failed to send next  working message");
				return (1000L);
			}
			
		}
		else
		{
			return (-1L); // no reason to continue working
		} 
	
	}

	
	
	public boolean isCancel()
	{
		return isCancel;
	}

	public void setCancel(boolean isCancel) 
	{
		this.isCancel = isCancel;
	}

	public synchronized boolean isInitiliaze()
	{
		return isInitiliaze;
	}

	public synchronized void setInitiliaze(boolean isInitiliaze) 
	{
		this.isInitiliaze = isInitiliaze;
	}


}
