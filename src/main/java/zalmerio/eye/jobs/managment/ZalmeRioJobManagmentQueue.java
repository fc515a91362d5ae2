/*
 * Schedules jobs in memory by priority and by level, handing them to workers while capping working
 * jobs per host and per user group. Jobs enter through add, which assigns a level and registers
 * them in the id, key, host and group maps. Plain jobs are filed under their priority and level,
 * while a group's sub-jobs are filed one by one. Workers block in next(request) until addJobs
 * finds a job, which is removed from its list and marked working. The queue listens to every
 * accepted job, and on completion stateChanged clears the maps, frees the host slot and, once a
 * group's sub-jobs are done, files the group itself. add0 and next are synchronized and
 * stateChanged locks the queue, so they share one monitor, which also carries the notifyAll that
 * wakes waiting workers.
 */
package zalmerio.eye.jobs.managment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.jobs.config.ZalmeRioJobsConfiguration;
import zalmerio.eye.jobs.config.ZalmeRioJobsHostConfiguration;
import zalmerio.eye.jobs.core.JobExecutionPolicy;
import zalmerio.eye.jobs.core.ZalmeRioJobExecutionInformation;
import zalmerio.eye.jobs.core.ZalmeRioJobGroupStatistics;
import zalmerio.eye.jobs.core.ZalmeRioJobManagment;
import zalmerio.eye.jobs.core.ZalmeRioJobStateEvent;
import zalmerio.eye.jobs.core.ZalmeRioJobStateListener;
import zalmerio.eye.jobs.core.ZalmeRioJobStatistics;
import zalmerio.eye.jobs.core.ZalmeRioJobsQueue;
import zalmerio.eye.jobs.core.ZalmeRioJobsQueueRequest;
import zalmerio.eye.jobs.core.ZalmeRioJobsQueueResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueGroupJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;

public class ZalmeRioJobManagmentQueue extends ZalmeRioJobsQueue implements ZalmeRioJobStateListener {

	// simple priorities, served from highest to lowest
	public static final int[] prioirtiesList = { 5, 4, 3, 2, 1 };

	protected Logger log = Logger.getLogger(getClass());

	/**
	 * One bucket per entry of prioirtiesList, in the same order, so addJobs scans from priority 5
	 * down to 1; null until init.
	 */
	protected PrioirtyJobs[] prioritiesList = null;
	/**
	 * Bucket for JobExecutionPolicy.USER_PRIORITY, scanned only when a request asks for
	 * ZalmeRioQueueJob.USER_JOB_LEVEL.
	 */
	protected PrioirtyJobs userJobs = null;

	/**
	 * Number of level lists in each bucket; set it before init, because init sizes the buckets and
	 * the statistics manager from it.
	 */
	protected int jobsLevelCount = 3;

	/**
	 * jobsKeyMap maps a job key to its accepted job and drives duplicate rejection; jobsMap maps a
	 * job id to every accepted job, groups included.
	 */
	protected HashMap jobsKeyMap = new HashMap();
	protected HashMap jobsMap = new HashMap();

	/**
	 * Jobs handed to a worker, by id, until stateChanged sees them completed.
	 */
	protected HashMap workingJobsMap = new HashMap();

	/**
	 * Host name to ZalmeRioJobManagmentHost, created when the first job for that host is accepted.
	 */
	protected HashMap hostsMap = new HashMap();

	protected ZalmeRioJobStatisticsManager statisticsManager = null;

	/**
	 * Group id to group job while its sub-jobs are pending; the group leaves this map when it is
	 * filed for running or found canceled.
	 */
	protected HashMap groupsMap = new HashMap();

	/**
	 * Top-level user jobs: single jobs or groups of at most one sub-job are counted here, groups
	 * of more than one in userJobsGroupCount; addJobs uses both to share user threads among
	 * groups.
	 */
	protected int userJobsCount = 0;
	protected int userJobsGroupCount = 0;

	/**
	 * Creates the statistics manager, one bucket per simple priority and the user bucket, each
	 * with jobsLevelCount level lists.
	 */
	public void init() throws Exception {
		statisticsManager = new ZalmeRioJobStatisticsManager(jobsLevelCount);
		statisticsManager.init();

		prioritiesList = new PrioirtyJobs[prioirtiesList.length];
		for (int i = 0; i < prioritiesList.length; i++) {
			prioritiesList[i] = new PrioirtyJobs(prioirtiesList[i], jobsLevelCount);
		}

		// user jobs have their own priority
		userJobs = new PrioirtyJobs(JobExecutionPolicy.USER_PRIORITY, jobsLevelCount);
	}

	protected int getSimplePrioirtiesCount() {
		return prioritiesList == null ? 0 : prioritiesList.length;
	}

	/**
	 * Returns null for any priority not in prioirtiesList, and also before init; addJob then drops
	 * the job.
	 */
	protected PrioirtyJobs getPriorityJobs(int priority) {
		if (priority == JobExecutionPolicy.USER_PRIORITY)
			return userJobs;

		if (prioritiesList != null) {
			for (int i = 0; i < prioritiesList.length; i++) {
				if (prioritiesList[i].prioirty == priority)
					return prioritiesList[i];
			}

			return null;
		} else {
			return null;
		}
	}

	/**
	 * Group jobs are rearranged with optimizeJobsByHosts before the monitor is taken; add0 does
	 * the rest under it.
	 */
	public void add(ZalmeRioQueueJob job) throws Exception {
		if (job instanceof ZalmeRioQueueGroupJob) {
			ZalmeRioQueueGroupJob groupJob = (ZalmeRioQueueGroupJob) job;
			groupJob.optimizeJobsByHosts();
		}
		add0(job);
	}

	protected synchronized void add0(ZalmeRioQueueJob job) throws Exception {
		add0(job, true);
	}

	/**
	 * Not synchronized itself, so callers must hold the monitor. doNotify is false for sub-jobs,
	 * so a group wakes workers once, after all of its sub-jobs are filed.
	 */
	protected void add0(ZalmeRioQueueJob job, boolean doNotify) throws Exception {
		job.setQueueState(ZalmeRioQueueJob.MANAGE_QUEUE_STATE);

		// With a statistics manager the level comes from updateJobFromStatistics; the fallback
		// only covers an unset level of -1, which with 3 levels becomes level 2.
		if (statisticsManager != null) {
			statisticsManager.updateJobFromStatistics(job);
		} else {
			// no level assigned yet: use the last level
			if (job.getJobLevel() == -1) {
				job.setJobLevel(jobsLevelCount - 1);
			}
		}

		if (job instanceof ZalmeRioQueueGroupJob) {
			addGroup((ZalmeRioQueueGroupJob) job, doNotify);
		} else {
			addJob(job, doNotify);
		}
	}

	/**
	 * Empty groups are ignored. The group is registered but put in no list; only its sub-jobs are
	 * filed, and stateChanged files the group later, once readyForRunning is true.
	 */
	protected void addGroup(ZalmeRioQueueGroupJob job, boolean doNotify) throws Exception {
		ArrayList list = job.getJobsList();
		if (list == null || list.isEmpty())
			return;

		if (!addJobManagment(job)) {
			return;
		}

		for (int i = 0; i < list.size(); i++) {
			add0((ZalmeRioQueueJob) list.get(i), false);
		}

		// Stored only after the sub-jobs are filed, so stateChanged can find the group when one of
		// them completes.
		groupsMap.put(job.getJobId(), job);

		if (doNotify) {
			notifyAll();
		}
	}

	protected void addJob(ZalmeRioQueueJob job, boolean doNotify) throws Exception {
		PrioirtyJobs priorityjobs = getPriorityJobs(job.getPriority());
		if (priorityjobs == null)
			return;

		LinkedList[] jobsLevelsList = priorityjobs.jobsLevelsList;
		if (jobsLevelsList != null) {
			// Out-of-range levels are clamped: with 3 levels, -1 becomes 0 and 7 becomes 2.
			int jobLevel = job.getJobLevel();
			if (jobLevel < 0)
				jobLevel = 0;
			else if (jobLevel >= jobsLevelsList.length) {
				jobLevel = jobsLevelsList.length - 1;
			}

			// Registration comes after the bucket lookup, so a job with an unknown priority is
			// never entered in the maps.
			if (!addJobManagment(job)) {
				return;
			}

			jobsLevelsList[jobLevel].add(job);

		}

		if (doNotify) {
			notifyAll();
		}
	}

	/**
	 * Returns false, and the caller does not file the job, when it is stopped, already completed,
	 * or a duplicate key under NOT_EXISTS_FIRE or LOGIC_FIRE. On success the job is entered in
	 * jobsMap, jobsKeyMap and its host's queued list, and the queue listens to its state.
	 */
	protected boolean addJobManagment(ZalmeRioQueueJob job) throws Exception {
		if (job.isStopped()) {
			return false;
		}
		if (job.isJobCompleted()) {
			return false;
		}

		String key = job.getJobKey();
		ZalmeRioQueueJob previousJob = null;
		// A null or empty key never matches a previous job.
		if (key != null && key.length() != 0) {
			previousJob = (ZalmeRioQueueJob) jobsKeyMap.get(key);
		}

		JobExecutionPolicy policy = job.getExecutionPolicy();
		if (policy == null) {
			policy = new JobExecutionPolicy();
		}

		ZalmeRioJobManagment jobMng = null;
		int misfire = policy.getMissFirePolicy();
		// a job with the same key is already queued: reject this one
		if ((misfire == JobExecutionPolicy.NOT_EXISTS_FIRE || misfire == JobExecutionPolicy.LOGIC_FIRE) && previousJob != null) {

			// The rejected job is marked IGNORE_JOB_STATE, and the executer count on the previous
			// job's management object rises by one.
			jobMng = previousJob.getJobManagment();
			if (jobMng == null) {
				jobMng = new ZalmeRioJobManagment();
				job.setJobManagment(jobMng);
			}

			job.setJobState(ZalmeRioQueueJob.IGNORE_JOB_STATE);
			jobMng.setJobExecutersCount(jobMng.getJobExecutersCount() + 1);

			return false;
		}

		if (jobMng == null) {
			jobMng = new ZalmeRioJobManagment();
			job.setJobManagment(jobMng);
		}

		jobsMap.put(job.getJobId(), job);
		// Under other misfire policies a later job with the same key overwrites this entry.
		jobsKeyMap.put(job.getJobKey(), job);

		String host = job.getHost();
		if (host != null) {
			ZalmeRioJobManagmentHost hostMng = (ZalmeRioJobManagmentHost) hostsMap.get(host);
			if (hostMng == null) {
				hostMng = new ZalmeRioJobManagmentHost(host);
				// A host's cap is read from configuration once, when its first job arrives; a host
				// without configuration keeps -1, meaning no cap.
				ZalmeRioJobsHostConfiguration hostConfig = ZalmeRioJobsConfiguration.getInstance()
						.getHostConfiguration(host);
				if (hostConfig != null) {
					hostMng.setMaxThreads(hostConfig.getMaxJobs());
				}

				hostsMap.put(host, hostMng);
			}

			hostMng.addJobToQueue(job);
		}

		job.addZalmeRioJobStateListener(this);

		// Only top-level user jobs are counted, because sub-jobs carry a group id; stateChanged
		// undoes these counts by the same rules.
		if (job.isUserJob()) {
			if (job.getGroupJobId() == null) {
				if (job instanceof ZalmeRioQueueGroupJob) {
					int count = ((ZalmeRioQueueGroupJob) job).getJobsCount();
					if (count > 1) {
						userJobsGroupCount++;
					} else {
						userJobsCount++;
					}
				} else {
					userJobsCount++;
				}
			}
		}

		return true;
	}

	/**
	 * Single-job variant that passes a default request to nextJob, which is inherited from the
	 * base queue.
	 */
	public ZalmeRioQueueJob next() throws Exception {
		ZalmeRioJobsQueueRequest request = new ZalmeRioJobsQueueRequest();
		return nextJob(request);
	}

	/**
	 * Blocks until a job is found or the queue is closed, and returns an empty response after
	 * close. An InterruptedException from wait is swallowed, so an interrupt only causes another
	 * scan; notifyAll from add0 or stateChanged also wakes it.
	 */
	public synchronized ZalmeRioJobsQueueResponse next(ZalmeRioJobsQueueRequest request) throws Exception {

		ZalmeRioJobsQueueResponse response = new ZalmeRioJobsQueueResponse();

		while (true) {
			if (isClosed())
				break;

			addJobs(request, response);

			if (!response.isEmpty()) {
				return response;
			}

			try {
				wait();
			} catch (InterruptedException ie) {
			}
		}

		return response;
	}

	/**
	 * Takes at most one job per call: each inner addJobs returns true once it has moved a job into
	 * the response, and the scan stops there.
	 */
	protected void addJobs(ZalmeRioJobsQueueRequest request, ZalmeRioJobsQueueResponse response) throws Exception {
		int jobLevel = request.getJobLevel();

		// request for user jobs only
		if (jobLevel == ZalmeRioQueueJob.USER_JOB_LEVEL) {
			PrioirtyJobs priorityJobs = getPriorityJobs(JobExecutionPolicy.USER_PRIORITY);
			if (priorityJobs != null) {
				boolean added = addJobs(request, response, priorityJobs.groupJobsList);
				if (added)
					return;

				// User requests scan the user bucket's finished groups first, then every level
				// from 0 up.
				LinkedList[] jobsLevelsList = priorityJobs.jobsLevelsList;
				if (jobsLevelsList != null) {
					for (int i = 0; i < jobsLevelsList.length; i++) {
						added = addJobs(request, response, jobsLevelsList[i]);
						if (added)
							return;
					}

					if (response.getJobsCount() > 0)
						return;
				}
			}

			return;
		}

		// For normal requests the level is clamped to the configured range; for example, 5 with 3
		// levels becomes 2.
		if (jobLevel < 0)
			jobLevel = 0;
		else if (jobLevel >= jobsLevelCount) {
			jobLevel = jobsLevelCount - 1;
		}

		int count = getSimplePrioirtiesCount();

		PrioirtyJobs priorityJobs = null;
		// Priorities are tried in prioirtiesList order. Within each, finished groups come before
		// single jobs, and only levels from the requested one upward are scanned, so a worker
		// asking for level 1 never takes level-0 jobs.
		for (int i = 0; i < count; i++) {
			priorityJobs = prioritiesList[i];
			if (priorityJobs == null)
				continue;

			boolean added = addJobs(request, response, priorityJobs.groupJobsList);
			if (added)
				return;

			LinkedList[] jobsLevelsList = priorityJobs.jobsLevelsList;
			if (jobsLevelsList != null) {
				for (int j = jobLevel; j < jobsLevelsList.length; j++) {
					added = addJobs(request, response, jobsLevelsList[j]);
					if (added)
						return;
				}

				if (response.getJobsCount() > 0)
					return;
			}

		}

	}

	/**
	 * Removes the first job in the list that fits both caps and adds it to the response. It then
	 * marks the job working, binds it to the requesting worker and its host's working list, and
	 * starts its group if this is the group's first sub-job. Returns false when nothing fits.
	 */
	protected boolean addJobs(ZalmeRioJobsQueueRequest request, ZalmeRioJobsQueueResponse response, LinkedList jobsLevelsList)
			throws Exception {
		if (jobsLevelsList == null || jobsLevelsList.size() == 0)
			return false;

		Iterator iter = jobsLevelsList.iterator();
		ZalmeRioJobManagmentHost hostMng = null;
		ZalmeRioQueueJob job = null;

		int maxThreadsJobPerUserGroup = -1;

		while (iter.hasNext()) {
			job = (ZalmeRioQueueJob) iter.next();

			// limit the number of working jobs per user group
			if (job.isUserJob() && job.getGroupJobId() != null) {
				String groupId = job.getGroupJobId();
				ZalmeRioQueueGroupJob groupJob = (ZalmeRioQueueGroupJob) groupsMap.get(groupId);
				if (groupJob != null) {

					int workingCount = groupJob.getStatedWorkingCount();
					if (workingCount > 0) {
						// The group cap is computed once per call, and only when a group already
						// has working sub-jobs, so a group with none is never held back. It is
						// (userThreads + newUserThreads - userJobsCount) / userJobsGroupCount,
						// floored at newUserThreads: with 10, 2, 4 single jobs and 2 groups,
						// (10+2-4)/2 = 4.
						if (maxThreadsJobPerUserGroup == -1) {
							maxThreadsJobPerUserGroup = ZalmeRioJobsConfiguration.getInstance().getUserThreads();
							int minUserThreads = ZalmeRioJobsConfiguration.getInstance().getNewUserThreads();
							int count = maxThreadsJobPerUserGroup + minUserThreads - userJobsCount;
							count /= userJobsGroupCount;
							if (count < minUserThreads) {
								count = minUserThreads;
							}

							maxThreadsJobPerUserGroup = count;
						}

						if (maxThreadsJobPerUserGroup > 0) {
							if (workingCount >= maxThreadsJobPerUserGroup) {
								job = null;
								hostMng = null;
								continue;
							}

						}
					}
				}
			}

			// limit the number of working jobs per host
			String host = job.getHost();
			// A host cap of zero or below means unlimited.
			if (host != null) {
				hostMng = (ZalmeRioJobManagmentHost) hostsMap.get(host);
				if (hostMng.getMaxThreads() > 0) {
					if (hostMng.getWorkingCount() >= hostMng.getMaxThreads()) {
						job = null;
						hostMng = null;
						continue;
					}
				}
			}

			// Removing through the iterator takes the job out of its list without breaking the
			// iteration.
			if (job != null) {
				iter.remove();
				break;
			}
		}

		if (job == null) {
			return false;
		}

		response.addJob(job);

		workingJobsMap.put(job.getJobId(), job);

		if (hostMng != null) {
			hostMng.removeJobFromQueue(job);
			hostMng.addJobToWorking(job);
		}

		ZalmeRioJobStatistics statistics = job.getStatistics();
		if (statistics != null) {
			// -1 means not yet started; an existing start time is kept.
			if (statistics.getJobStartTime() == -1) {
				statistics.setJobStartTime(System.currentTimeMillis());
			}
		}

		ZalmeRioJobExecutionInformation executionInformation = job.getExecutinInformation();
		if (executionInformation != null) {
			executionInformation.setWorkerId(request.getWorkerId());
			executionInformation.setWorkerThreadName(Thread.currentThread().getName());
		}

		job.setJobState(ZalmeRioQueueJob.WORKING_JOB_STATE);

		String groupJobId = job.getGroupJobId();
		if (groupJobId != null) {
			ZalmeRioQueueGroupJob groupJob = (ZalmeRioQueueGroupJob) groupsMap.get(groupJobId);
			if (groupJob != null) {
				// The first sub-job handed out moves its group from NO_JOB_STATE or
				// QUEUE_JOB_STATE to STARTED_GROUP_JOBS_STATE and stamps the group's start time.
				if (!groupJob.isJobsStarted()) {
					if (groupJob.getJobState() == ZalmeRioQueueJob.NO_JOB_STATE || groupJob.getJobState() == ZalmeRioQueueJob.QUEUE_JOB_STATE) {
						groupJob.setJobsStarted(true);

						groupJob.setJobState(ZalmeRioQueueJob.STARTED_GROUP_JOBS_STATE);

						ZalmeRioJobGroupStatistics statisticsGroup = (ZalmeRioJobGroupStatistics) groupJob
								.getStatistics();
						if (statisticsGroup != null) {
							if (statisticsGroup.getJobTime() == -1) {
								statisticsGroup.setJobStartTime(System.currentTimeMillis());
							}
						}
					}
				}
			}
		}

		return true;
	}

	public int getJobsLevelCount() {
		return jobsLevelCount;
	}

	public void setJobsLevelCount(int jobsLevelCount) {
		this.jobsLevelCount = jobsLevelCount;
	}

	/**
	 * Runs on each state change of an accepted job but acts only on completion. Map and list
	 * updates run under the monitor, while the statistics manager is updated after the lock is
	 * released.
	 */
	public void stateChanged(ZalmeRioJobStateEvent event) {
		ZalmeRioQueueJob job = (ZalmeRioQueueJob) event.getSource();
		if (job.isJobCompleted()) {
			synchronized (this) {
				jobsMap.remove(job.getJobId());
				jobsKeyMap.remove(job.getJobKey());
				workingJobsMap.remove(job.getJobId());

				if (job.isUserJob()) {
					if (job.getGroupJobId() == null) {
						if (job instanceof ZalmeRioQueueGroupJob) {
							int count = ((ZalmeRioQueueGroupJob) job).getJobsCount();
							if (count > 1) {
								userJobsGroupCount--;
							} else {
								userJobsCount--;
							}
						} else {
							userJobsCount--;
						}
					}
				}

				String host = job.getHost();
				if (host != null) {
					ZalmeRioJobManagmentHost hostMng = (ZalmeRioJobManagmentHost) hostsMap.get(host);
					if (hostMng != null) {
						hostMng.removeJobFromWorking(job);
					}
				}

				ZalmeRioJobStatistics statistics = job.getStatistics();
				if (statistics != null) {
					// Job time is the time elapsed since the start stamped in addJobs, and is set
					// only if not already set.
					if (statistics.getJobTime() == -1) {
						statistics.setJobTime(System.currentTimeMillis() - statistics.getJobStartTime());
					}
				}

				String groupJobId = job.getGroupJobId();
				if (groupJobId != null) {
					ZalmeRioQueueGroupJob groupJob = (ZalmeRioQueueGroupJob) groupsMap.get(groupJobId);
					// once all sub jobs are done, the group itself is queued
					if (groupJob != null && groupJob.readyForRunning()) {
						// A canceled group is dropped without being filed; returning here also
						// skips the statistics update for this sub-job.
						if (groupJob.isCanceled()) {
							groupsMap.remove(groupJobId);
							return;
						}

						ZalmeRioJobGroupStatistics statisticsGroup = (ZalmeRioJobGroupStatistics) groupJob.getStatistics();
						if (statisticsGroup != null) {
							if (statisticsGroup.getJobsTime() == -1) {
								statisticsGroup
										.setJobsTime(System.currentTimeMillis() - statisticsGroup.getJobStartTime());
							}
						}

						if (groupJob.getJobState() == ZalmeRioQueueJob.STARTED_GROUP_JOBS_STATE) {
							groupJob.setJobState(ZalmeRioQueueJob.FINISH_GROUP_JOBS_STATE);
						}

						// The group goes into its priority's group list, which addJobs scans
						// before the level lists, and waiting workers are woken to take it.
						PrioirtyJobs priorityjobs = getPriorityJobs(groupJob.getPriority());
						if (priorityjobs != null) {
							LinkedList jobsLevelsList = priorityjobs.groupJobsList;
							if (jobsLevelsList != null) {
								jobsLevelsList.add(groupJob);
								groupsMap.remove(groupJobId);

								notifyAll();
							}
						}
					}
				}
			}

			if (statisticsManager != null && !job.isCanceled()) {
				statisticsManager.updateStatistics(job);
			}
		}
	}

	/**
	 * Builds a snapshot sorted newest first by creation time. It holds a not-completed copy of
	 * each pending group and a clone of each top-level non-group job. Groups are taken only from
	 * groupsMap, and jobs with a group id are skipped. A job whose clone fails is logged and left
	 * out.
	 */
	public List getManagmentJobs() {
		ArrayList list = new ArrayList();

		synchronized (this) {
			Iterator iterator = groupsMap.values().iterator();
			while (iterator.hasNext()) {
				ZalmeRioQueueGroupJob jobX = (ZalmeRioQueueGroupJob) iterator.next();
				jobX = jobX.cloneNotCompleted();
				if (jobX != null) {
					list.add(jobX);
				}
			}

			iterator = jobsMap.values().iterator();
			while (iterator.hasNext()) {
				ZalmeRioQueueJob jobX = (ZalmeRioQueueJob) iterator.next();
				String groupId = jobX.getGroupJobId();
				if (groupId == null || groupId.length() == 0) {

					if (jobX instanceof ZalmeRioQueueGroupJob)
						continue;

					try {
						ZalmeRioQueueJob job = (ZalmeRioQueueJob) jobX.clone();
						if (job != null) {
							list.add(job);
						}
					} catch (Exception ce) {
						log.error("Failed to clone job " + jobX, ce);
					}
				}
			}
		}

		if (list.size() > 1) {
			// newest jobs first
			Collections.sort(list, new Comparator() {
				public int compare(Object o1, Object o2) {
					ZalmeRioQueueJob job1 = (ZalmeRioQueueJob) o1;
					ZalmeRioQueueJob job2 = (ZalmeRioQueueJob) o2;

					// The result is chosen by sign rather than by casting diff to int, so a large
					// time gap cannot overflow.
					long diff = job2.getCreatedTime() - job1.getCreatedTime();

					if (diff > 0) {
						return 1;
					} else if (diff < 0) {
						return -1;
					} else {
						return 0;
					}
				}
			});
		}

		return list;
	}

	/**
	 * Storage for one priority: a list per job level for single jobs and sub-jobs, and a separate
	 * list for groups whose sub-jobs are done.
	 */
	static class PrioirtyJobs {
		LinkedList[] jobsLevelsList = null;
		LinkedList groupJobsList = null;

		int prioirty = -1;

		public PrioirtyJobs(int priority, int jobsLevelCount) {
			this.prioirty = priority;
			jobsLevelsList = new LinkedList[jobsLevelCount];
			for (int i = 0; i < jobsLevelsList.length; i++) {
				jobsLevelsList[i] = new LinkedList();
			}

			groupJobsList = new LinkedList();
		}
	}
}
