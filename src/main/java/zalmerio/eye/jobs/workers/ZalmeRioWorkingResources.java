/*
 * Holds thread counts for one worker: working and waiting counts for each job level, a separate
 * pair of counters for user jobs, and a processor count. The class is Serializable, so a worker
 * message can carry it. The per-level arrays stay null until initResourceLevels is called. Until
 * then, level updates are dropped and level reads return 0. All update methods replace the stored
 * count instead of adding to it, and they clamp negative input to zero.
 */
package zalmerio.eye.jobs.workers;

import java.io.Serializable;

import zalmerio.eye.jobs.core.ZalmeRioQueueJob;

public class ZalmeRioWorkingResources implements Serializable
{
	
	private static final long serialVersionUID = -7291624333087964935L;
	/**
	 * Indexed by job level and sized by initResourceLevels; the waiting array below follows the
	 * same rules.
	 */
	protected int[] workingThreadsByLevels = null;
	protected int[] waitingThreadsByLevels = null;
	
	protected int workingUserThreads  =0 ;
	protected int waitingUserThreads = 0;
	
	protected int processorsCount = 1;
	
	
	public ZalmeRioWorkingResources()
	{
	}
	
	/**
	 * Replaces both arrays with zero-filled ones, which discards any earlier counts; a negative
	 * size throws NegativeArraySizeException.
	 */
	public void initResourceLevels(int allowedResourcesLevelCount)
	{
		this.workingThreadsByLevels = new int[allowedResourcesLevelCount];
		this.waitingThreadsByLevels = new int[allowedResourcesLevelCount];
	}


	public int[] getWorkingThreadsByLevels()
	{
		return workingThreadsByLevels;
	}


	public void setWorkingThreadsByLevels(int[] workingThreadsByLevels)
	{
		this.workingThreadsByLevels = workingThreadsByLevels;
	}


	public int[] getWaitingThreadsByLevels()
	{
		return waitingThreadsByLevels;
	}


	public void setWaitingThreadsByLevels(int[] waitingThreadsByLevels)
	{
		this.waitingThreadsByLevels = waitingThreadsByLevels;
	}


	public int getProcessorsCount()
	{
		return processorsCount;
	}


	public void setProcessorsCount(int processorsCount)
	{
		this.processorsCount = processorsCount;
	}	
	
	
	/**
	 * The user level is checked before the bounds test, so it always goes to the user counter even
	 * if its value is also a valid index. For example, with 3 levels, updateWorkingThreads(1, -2)
	 * stores 0 at index 1, and level 5 changes nothing.
	 */
	public void updateWorkingThreads(int jobLevel, int count)
	{
		if (jobLevel ==ZalmeRioQueueJob.USER_JOB_LEVEL)
		{
			updateWorkingUserThreads(count);
		}
		else if (this.workingThreadsByLevels!=null && jobLevel >=0 && jobLevel<this.workingThreadsByLevels.length)
		{
			if (count < 0)
			{
				count=0;  //fail safe
			}
			this.workingThreadsByLevels[jobLevel] = count ;
		}
	}
	
	/**
	 * Returns 0 for a level outside the array or before the arrays exist.
	 */
	public int getWorkingThreads(int jobLevel)
	{
		if (jobLevel ==ZalmeRioQueueJob.USER_JOB_LEVEL)
		{
			return this.workingUserThreads;
		}
		
		if (this.workingThreadsByLevels!=null && jobLevel >=0 && jobLevel<this.workingThreadsByLevels.length)
		{
			return this.workingThreadsByLevels[jobLevel];
		}
		else
		{
			return 0;
		}
	}
	

	
	public void updateWaitingThreads(int jobLevel, int count)
	{
		if (jobLevel ==ZalmeRioQueueJob.USER_JOB_LEVEL)
		{
			updateWaitingUserThreads(count);
		}
		else if (this.waitingThreadsByLevels!=null && jobLevel >=0 && jobLevel<this.waitingThreadsByLevels.length)
		{
			if (count < 0)
			{
				count = 0; //fail safe
			}
			this.waitingThreadsByLevels[jobLevel] = count;
		}
	}
	
	public int getWaitingThreads(int jobLevel)
	{
		if (jobLevel ==ZalmeRioQueueJob.USER_JOB_LEVEL)
		{
			return this.waitingUserThreads;
		}
		
		if (this.waitingThreadsByLevels!=null && jobLevel >=0 && jobLevel<this.waitingThreadsByLevels.length)
		{
			return this.waitingThreadsByLevels[jobLevel];
		}
		else
		{
			return 0;
		}
	}
	
	/**
	 * Has no user-level branch and reads only the per-level arrays; for example, 2 waiting plus 3
	 * working at a level gives 5.
	 */
	public int getTotalThreads(int jobLevel)
	{
		if (this.waitingThreadsByLevels!=null && this.workingThreadsByLevels!=null&& jobLevel >=0 && jobLevel<this.waitingThreadsByLevels.length)
		{
			return this.waitingThreadsByLevels[jobLevel] + this.workingThreadsByLevels[jobLevel];
		}
		else
		{
			return 0;
		}
	}

	public int getWorkingUserThreads() 
	{
		return workingUserThreads;
	}

	/**
	 * Uses the same clamp-to-zero rule as the per-level updates.
	 */
	public void updateWorkingUserThreads(int workingUserThreads) 
	{
		if (workingUserThreads  < 0)
		{
			workingUserThreads = 0;
		}
		this.workingUserThreads = workingUserThreads;
	}

	public int getWaitingUserThreads() 
	{
		return waitingUserThreads;
	}

	public void updateWaitingUserThreads(int waitingUserThreads) 
	{
		if (waitingUserThreads  < 0)
		{
			waitingUserThreads = 0;
		}
		
		this.waitingUserThreads = waitingUserThreads;
	}
	
	

}
