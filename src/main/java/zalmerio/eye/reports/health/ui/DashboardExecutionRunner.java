/*
 * Runs one dashboard computation. It builds a queue job from the date filter, members, hosts and
 * user, subscribes to the job's state events, and submits it to the jobs manager. When the job
 * reports completion, stateChanged clears the job, optionally refreshes the dashboard cache, and
 * deregisters the runner from its manager. In synchronic mode run also blocks until that
 * completion; otherwise run returns right after submitting.
 */
package zalmerio.eye.reports.health.ui;

import java.util.HashSet;

import org.apache.log4j.Logger;

import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.builders.dashboard.ZalmeRioDashboardMultiJobBuilder;
import zalmerio.eye.jobs.core.ZalmeRioJobStateEvent;
import zalmerio.eye.jobs.core.ZalmeRioJobStateListener;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.statistics.admin.StatisticsGenerationQuery;

public class DashboardExecutionRunner implements Runnable, ZalmeRioJobStateListener {

	protected Logger log = Logger.getLogger(getClass());
	/**
	 * Shared by all runners and only incremented inside the class-synchronized getNextRunnerId, so
	 * ids made in the same millisecond still differ.
	 */
	protected static long counter = 0;
	
	private ZalmeRioQueueJob job = null;
	
	private DashboardExecutionManager executionManager;
	private HashSet members;
	private HashSet hosts;
	private DateFilter dateFilter;
	private UserContext userContext;
	private boolean updateCache = false;
	private boolean synchronic = false;
	
	protected String runnerId = null;
	
	public DashboardExecutionRunner(DashboardExecutionRunnerQuery query){
		this.runnerId = getNextRunnerId();
		this.executionManager = query.getExecutionManager();
		this.members = query.getMembers();
		this.hosts = query.getHosts();
		this.dateFilter = query.getDateFilter(); 
		this.userContext = query.getUserContext();
		this.updateCache = query.isUpdateCache();
		this.synchronic = query.isSynchronic();
	}
	
	protected static synchronized String getNextRunnerId(){
		// For example, at time 1000 with counter previously 2, the id is "dashRunner_1000_3".
		return "dashRunner_"+System.currentTimeMillis()+"_"+(++counter);
	}
	
	public void run() {
		StatisticsGenerationQuery q = new StatisticsGenerationQuery();		
		q.setUserContext(userContext);
		
		ZalmeRioDashboardMultiJobBuilder builder = new ZalmeRioDashboardMultiJobBuilder();	
		
		// Each bound is passed only when the filter has it; a missing bound is left to the
		// builder's own default.
		if((dateFilter!=null) &&  (dateFilter.getMinDate()!=null))
			builder.setStartTime(dateFilter.getMinDate().getTime());
		
		if((dateFilter!=null) && (dateFilter.getMaxDate()!=null))
			builder.setEndTime(dateFilter.getMaxDate().getTime());
		
		builder.setMembersOnly(members);
		builder.setHostsOnly(hosts);
		// The user name is passed only when both the context and its user exist; otherwise null is
		// passed.
		builder.setUser((userContext!=null) && (userContext.getUser()!=null)?userContext.getUser().getUser():null);
		
		try {			
			job = builder.createZalmeRioQueueJob();
			
			// The listener is attached before the job is queued, so a completion event cannot fire
			// before this runner is listening.
			if(job != null)
				job.addZalmeRioJobStateListener(this);
			
			ZalmeRioJobsManager.getInstance().addJob(job);
		} catch (Exception e) {
			log.error("Failed to add dashboard manual job", e);
		}
		
		// Runs started through DashboardExecutionManager.startExecution never set synchronic, so
		// they skip this wait. The one-second timed wait re-checks job after each round, so the
		// loop still ends if a notify is missed. Any exception, including an interrupt, ends the
		// wait silently.
		if(synchronic){
			// wait until stateChanged clears the job on completion
			try {
				while(job!=null){
					synchronized(this){
						this.wait(1000);
					}
				}
			} catch (Exception e) {
			}
		}
	}

	public void stateChanged(ZalmeRioJobStateEvent event) {
		
		// This local variable shadows the field and refers to the job that raised the event.
		ZalmeRioQueueJob job = (ZalmeRioQueueJob)event.getSource();
		if(job.isJobCompleted()){
			// Clearing the field ends the synchronic wait loop and turns any later stop call into
			// a no-op.
			this.job = null;
			
			// The cache refresh happens only after the job has completed, so it works on the
			// finished results.
			if(updateCache)
				DashboardDataManager.getInstance().updateCache();
			
			if(executionManager!=null)
				executionManager.removeExecution(runnerId);
			
			if(synchronic)
				synchronized(this){
					this.notifyAll();
				}
		}
		
	}
	
	/**
	 * Does nothing before run has created the job or after completion has cleared it.
	 */
	public void stop(){
		if(job != null)
			job.stopJob();
	}
	
	/**
	 * @return the members
	 */
	public HashSet getMembers() {
		return members;
	}

	/**
	 * @return the runnerId
	 */
	public String getRunnerId() {
		return runnerId;
	}
	
	
	/**
	 * Parameter holder the manager fills and the runner constructor copies field by field.
	 * updateCache and synchronic default to false.
	 */
	public static class DashboardExecutionRunnerQuery{
		private DashboardExecutionManager executionManager;
		private HashSet members;
		private HashSet hosts;
		private DateFilter dateFilter;
		private UserContext userContext;
		private boolean updateCache = false;
		private boolean synchronic = false;
		/**
		 * @return the executionManager
		 */
		public DashboardExecutionManager getExecutionManager() {
			return executionManager;
		}
		/**
		 * @param executionManager the executionManager to set
		 */
		public void setExecutionManager(DashboardExecutionManager executionManager) {
			this.executionManager = executionManager;
		}
		/**
		 * @return the members
		 */
		public HashSet getMembers() {
			return members;
		}
		/**
		 * @param members the members to set
		 */
		public void setMembers(HashSet members) {
			this.members = members;
		}
		/**
		 * @return the dateFilter
		 */
		public DateFilter getDateFilter() {
			return dateFilter;
		}
		/**
		 * @param dateFilter the dateFilter to set
		 */
		public void setDateFilter(DateFilter dateFilter) {
			this.dateFilter = dateFilter;
		}
		/**
		 * @return the userContext
		 */
		public UserContext getUserContext() {
			return userContext;
		}
		/**
		 * @param userContext the userContext to set
		 */
		public void setUserContext(UserContext userContext) {
			this.userContext = userContext;
		}
		/**
		 * @return the updateCache
		 */
		public boolean isUpdateCache() {
			return updateCache;
		}
		/**
		 * @param updateCache the updateCache to set
		 */
		public void setUpdateCache(boolean updateCache) {
			this.updateCache = updateCache;
		}
		
		/**
		 * @return the hosts
		 */
		public HashSet getHosts() {
			return hosts;
		}
		/**
		 * @param hosts the hosts to set
		 */
		public void setHosts(HashSet hosts) {
			this.hosts = hosts;
		}
		/**
		 * @return the synchronic
		 */
		public boolean isSynchronic() {
			return synchronic;
		}
		/**
		 * @param synchronic the synchronic to set
		 */
		public void setSynchronic(boolean synchronic) {
			this.synchronic = synchronic;
		}
		
		
	}

	/**
	 * @return the hosts
	 */
	public HashSet getHosts() {
		return hosts;
	}

	/**
	 * @param hosts the hosts to set
	 */
	public void setHosts(HashSet hosts) {
		this.hosts = hosts;
	}

}
