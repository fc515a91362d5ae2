/*
 * Tracks a set of child jobs as one job. It registers itself as a state listener on each child and
 * keeps three lazily built maps keyed by job id: unfinished children, started children and
 * finished children. Child state events move entries between these maps under the group's monitor.
 * Readers such as readyForRunning, the counters and the status text rebuild the maps first when
 * they have been reset. optimizeJobsByHosts reorders the children so that consecutive jobs come
 * from different hosts, and cloneNotCompleted copies the group with fresh copies of its unfinished
 * children.
 */
package zalmerio.eye.jobs.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jfree.util.Log;

import zalmerio.eye.common.JobStatus;

public class ZalmeRioQueueGroupJob extends ZalmeRioQueueJob implements ZalmeRioJobStateListener{

	private static final long serialVersionUID = 5653030135978745094L;
	public static final String JOBS_COUNT_ATT= "jobsCount";
	public static final String WORKING_COUNT_ATT= "workingCount";
	
	/**
	 * Serialized list of children. The three maps are transient, so they are null after
	 * deserialization until updateJobsMap rebuilds them from this list.
	 */
	protected ArrayList jobsList= new ArrayList();
	protected transient HashMap startedMap;
	protected transient volatile HashMap jobsMap=null;
	protected transient HashMap completedMap=null;
	
	protected boolean jobsStarted=false;
	
	
	
	public ZalmeRioQueueGroupJob() {
		super();
	}

	public ZalmeRioQueueGroupJob(ZalmeRioQueueJobDetails details) {
		super(details);
	}

	@Override
	protected String getPrefixId() {
		return "multijob_";
	}
	
	/**
	 * Builds the maps with a double-checked lock. completedMap and startedMap are filled first and
	 * the volatile jobsMap is assigned last, so a thread that sees jobsMap as non-null can skip
	 * the lock.
	 */
	protected HashMap updateJobsMap()
	{
		if (jobsMap==null)
		{
			synchronized(this)
			{
				if (jobsMap==null)
				{
					HashMap newJobsMap=new HashMap();
					completedMap=new HashMap();
					startedMap=new HashMap();
					for (int i = 0; i < jobsList.size(); i++) {
						ZalmeRioQueueJob job= (ZalmeRioQueueJob) jobsList.get(i);
						if (job.isJobCompleted()==true)
						{
							completedMap.put(job.getJobId(), job);
						}else
						{
							newJobsMap.put(job.getJobId(), job);
							// A child counts as started when it is WORKING or when isJobStarted
							// holds, which means INIT or STARTED.
							if ((job.getJobState()==WORKING_JOB_STATE) || (job.isJobStarted()==true))
							{
								startedMap.put(job.getJobId(), job);
							}
						}
					}
					jobsMap=newJobsMap;
				}
			}
		}
		
		return jobsMap;
	}
	
	/**
	 * Runs inside a child's setJobState while that child's monitor is held, so the group monitor
	 * is taken second. A completed child moves out of the unfinished and started maps into
	 * completedMap. A child turning WORKING is added to startedMap.
	 */
	public void stateChanged(ZalmeRioJobStateEvent event) {
		
		updateJobsMap();
		
		ZalmeRioQueueJob job=(ZalmeRioQueueJob)event.getSource();
		if (job.isJobCompleted())
		{
			synchronized(this){
				jobsMap.remove(job.getJobId());
				startedMap.remove(job.getJobId());
				if (completedMap==null)
					completedMap=new HashMap();
				completedMap.put(job.getJobId(), job);
			}
		}else if (job.getJobState()==WORKING_JOB_STATE){
			synchronized(this){
				startedMap.put(job.getJobId(), job);
			}
		}
		
	}
	
	/**
	 * True once no unfinished child is left, which includes an empty jobs list.
	 */
	public boolean readyForRunning()
	{
		updateJobsMap();
		return (jobsMap==null)?true:jobsMap.isEmpty();
	}

	public ArrayList getJobsList() {
		return jobsList;
	}

	/**
	 * Setting jobsMap to null makes the next reader rebuild all three maps from the new list.
	 */
	public void setJobsList(ArrayList jobsList) {
		this.jobsList = jobsList;
		this.jobsMap = null;
		for (int i = 0; i < jobsList.size(); i++) {
			ZalmeRioQueueJob job= (ZalmeRioQueueJob) jobsList.get(i);
			job.addZalmeRioJobStateListener(this);
		}
	}
	
	// Reorders the jobs so that jobs of different hosts are interleaved, largest host groups first
	public void optimizeJobsByHosts()
	{
		// Example: host A with 3 jobs, B with 2 and C with 1 gives the order A1 B1 C1 A2 B2 A3.
		// Jobs without a host are grouped under localhost.
		ArrayList newJobsList= new ArrayList();
		ArrayList listOfHostsLists=new ArrayList();
		HashMap hostsMap=new HashMap();
		for (int i = 0; i < jobsList.size(); i++) {
			ZalmeRioQueueJob job=(ZalmeRioQueueJob) jobsList.get(i);
			String host=job.getHost();
			if (host==null)
				host="localhost";
			LinkedList jobs=(LinkedList) hostsMap.get(host);
			if (jobs==null)
			{
				jobs= new LinkedList();
				listOfHostsLists.add(jobs);
				hostsMap.put(host, jobs);
			}
			jobs.add(job);
		}
		if (listOfHostsLists.size()>1)
		{
			// Sorts the host lists largest first. This means that once an empty list is met
			// partway through a round, every later list is empty too.
			Collections.sort(listOfHostsLists, new Comparator()
				{
					public int compare(Object o1, Object o2) {
						int result=((List)o2).size()-((List)o1).size();
						return (result>0)?1:((result<0)?-1:0);
					}
				});
			int i=0;
			LinkedList biggerList=(LinkedList)listOfHostsLists.get(i);
			// Takes one job from each list in turn. It goes back to the first list after the last
			// one, or on reaching an empty list. The loop ends when the first, largest list is
			// found empty at the start of a round.
			while ((i>0) || (biggerList.isEmpty()==false))
			{
				if (biggerList.isEmpty()==true)
					i=0;
				else
				{
					ZalmeRioQueueJob job=(ZalmeRioQueueJob)biggerList.removeFirst();
					newJobsList.add(job);
					i++;
				}
				if (i>=listOfHostsLists.size())
					i=0;
				biggerList=(LinkedList)listOfHostsLists.get(i);
			}
			// Only runs with two or more hosts. setJobsList resets the maps so they are rebuilt
			// for the new order.
			setJobsList(newJobsList);
		}
	}
	
	/**
	 * The base class clears the group's own listeners. On IGNORE or CANCEL the group also detaches
	 * from its children, so their later state changes no longer reach it.
	 */
	protected void doCompleted() {
		
		super.doCompleted();
		if ((jobState==IGNORE_JOB_STATE) || (jobState==CANCEL_JOB_STATE))
		{
			for (int i = 0; i < jobsList.size(); i++) {
				ZalmeRioQueueJob job= (ZalmeRioQueueJob) jobsList.get(i);
				job.removeZalmeRioJobStateListener(this);
			}
		}
		
	}
	/**
	 * Audits when the group reaches STARTED_GROUP_JOBS_STATE or FINISH_JOB_STATE, in addition to
	 * the base IGNORE and CANCEL cases.
	 */
	protected boolean isNeedToAudit()
	{
		if ((super.isNeedToAudit()==false) && (jobState!=STARTED_GROUP_JOBS_STATE) 
				&& (jobState!=FINISH_JOB_STATE))
			return false;
		else
			return true;
	}
	public boolean isJobsStarted() {
		return jobsStarted;
	}

	public void setJobsStarted(boolean jobsStarted) {
		this.jobsStarted = jobsStarted;
	}

	public void createStatistics() {
		if (statistics==null)
			statistics=new ZalmeRioJobGroupStatistics();
	}

	public int getJobsCount()
	{
		return jobsList.size();
	}
	
	public int getWorkingJobsCount()
	{
		updateJobsMap();
		return jobsMap.size();

	}
	public Map getWorkingJobsMap() {
		updateJobsMap();
		return jobsMap;
	}
	public int getCompletedJobsCount()
	{
		updateJobsMap();
		return completedMap.size();
	}

	/**
	 * Adds the total child count and the number of unfinished children after the base attributes.
	 */
	protected void updateBasicString(StringBuffer buffer) {
		
		super.updateBasicString(buffer);
		
		updateJobsMap();
		
		int i=jobsList.size();
		buffer.append(",").append(JOBS_COUNT_ATT).append("=").append((i==-1)?"":String.valueOf(i));
		i=jobsMap.size();
		buffer.append(",").append(WORKING_COUNT_ATT).append("=").append((i==-1)?"":String.valueOf(i));
	}

	/**
	 * Object.clone copies the fields; then the list is copied and each unfinished child is
	 * replaced by its own clone, while finished children stay shared. The maps are nulled and
	 * rebuilt for the copy. On an exception it logs and returns whatever newJob holds at that
	 * point, which is null if the first clone failed.
	 */
	public ZalmeRioQueueGroupJob cloneNotCompleted()
	{
		ZalmeRioQueueGroupJob newJob=null;
		try{
			synchronized(this){
				newJob=(ZalmeRioQueueGroupJob) super.clone();
				if (newJob!=null)
				{
					newJob.jobsList=(ArrayList) jobsList.clone();
					newJob.completedMap=null;
					newJob.jobsMap=null;
					newJob.startedMap=null;
					for (int i = 0; i < jobsList.size(); i++) {
						ZalmeRioQueueJob job=(ZalmeRioQueueJob)jobsList.get(i);
						if (job.isJobCompleted()==false)
						{
							job=(ZalmeRioQueueJob)job.clone();
							if (job!=null)
							{
								newJob.jobsList.set(i, job);
							}
						}
						
					}
				}
			}
			if (newJob!=null)
				newJob.updateJobsMap();
		}catch (Exception e) {
			Log.error("Failed to clone group job",e);
		}
		return newJob;
	}

	/**
	 * Joins the group's own status text and each unfinished child's text with newlines, skipping
	 * null texts. Iteration holds the group monitor because stateChanged edits jobsMap under it.
	 */
	@Override
	public String getJobCurrentStatus() {
		updateJobsMap();
		JobStatus status=getJobStatus();
		StringBuffer buffer=new StringBuffer();
		if (status!=null)
		{
			String stat=status.getCurrentStatus();
			if (stat!=null)
				buffer.append(stat);
		}
		synchronized (this) {
			Iterator iterator=jobsMap.values().iterator();
			while (iterator.hasNext()) {
				ZalmeRioQueueJob job=(ZalmeRioQueueJob) iterator.next();
				String stat=job.getJobCurrentStatus();
				if (stat!=null)
				{
					if (buffer.length()>0)
						buffer.append("\n");
					buffer.append(stat);
				}
			}
		}
		return buffer.toString();
	}
	
	/**
	 * Stops the group, then calls stopJob on every child. Started children become STOP, and
	 * unfinished children that have not started become CANCEL.
	 */
	@Override
	public void stopJob() {
		
		setJobState(ZalmeRioQueueJob.STOP_JOB_STATE);
		ArrayList jobs = getJobsList();
		for (int i = 0; i < jobs.size(); i++) {
			ZalmeRioQueueJob job = (ZalmeRioQueueJob) jobs.get(i);
			job.stopJob();
		}

	}

	/**
	 * Reads startedMap without rebuilding it, so it returns 0 until some call has built the maps.
	 */
	public int getStatedWorkingCount() {
		HashMap map=startedMap;
		return (map==null)?0:map.size();
	}
}
