/*
 * Keeps per-host bookkeeping for the job queue: lists of jobs queued, working and waiting on one
 * host, plus an optional cap on working jobs. The queue adds a job to the queued list when it
 * accepts it, moves it to working when a worker takes it, and removes it from working on
 * completion.
 */
package zalmerio.eye.jobs.managment;

import java.util.LinkedList;

import zalmerio.eye.jobs.core.ZalmeRioQueueJob;

public class ZalmeRioJobManagmentHost {
	protected String host = null;

	protected LinkedList workingList = new LinkedList();
	protected LinkedList waitingList = new LinkedList();
	protected LinkedList queueList = new LinkedList();

	/**
	 * -1 means no cap; the queue enforces only values above zero.
	 */
	protected int maxThreads = -1;

	public ZalmeRioJobManagmentHost(String host) {
		this.host = host;
	}

	public void addJobToQueue(ZalmeRioQueueJob job) {
		queueList.add(job);
	}

	public void addJobToWorking(ZalmeRioQueueJob job) {
		workingList.add(job);
	}

	public void addJobToWaiting(ZalmeRioQueueJob job) {
		waitingList.add(job);
	}

	public void removeJobFromQueue(ZalmeRioQueueJob job) {
		queueList.remove(job);
	}

	public void removeJobFromWorking(ZalmeRioQueueJob job) {
		workingList.remove(job);
	}

	public void removeJobFromWaiting(ZalmeRioQueueJob job) {
		waitingList.remove(job);
	}

	public int getQueueCount() {
		return queueList.size();
	}

	public int getWorkingCount() {
		return workingList.size();
	}

	public int getWaitingCount() {
		return waitingList.size();
	}

	public int getMaxThreads() {
		return maxThreads;
	}

	public void setMaxThreads(int maxThreads) {
		this.maxThreads = maxThreads;
	}

}
