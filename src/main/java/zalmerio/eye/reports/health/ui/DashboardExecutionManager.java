/*
 * Keeps a process-wide registry of running dashboard executions, keyed by runner id.
 * startExecution packs its arguments into a query, builds a DashboardExecutionRunner, registers
 * it, then starts it on its own thread and returns the id. The runner removes itself through
 * removeExecution when its job completes, and stopExecution stops and removes it early. The map is
 * only touched inside methods synchronized on the single instance.
 */
package zalmerio.eye.reports.health.ui;

import java.util.HashMap;
import java.util.HashSet;

import org.apache.log4j.Logger;

import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.site.UserContext;

public class DashboardExecutionManager  {
	
	private static Logger log = Logger.getLogger(DashboardExecutionManager.class);
	private static DashboardExecutionManager  current = null;
		
	private HashMap runners = new HashMap();
	
	private DashboardExecutionManager (){
		
	}
	
	/**
	 * Created lazily; holding the class lock ensures only one instance is ever made.
	 */
	public static synchronized DashboardExecutionManager  getInstance(){
		if(current==null)
				current =  new DashboardExecutionManager ();
		
		return current;
	}
	
	public String startExecution(HashSet members, HashSet hosts, DateFilter dateFilter, UserContext userContext){
		return startExecution(members, hosts, dateFilter, userContext, false);
	}
	
	public String startExecution(HashSet members, HashSet hosts, DateFilter dateFilter,  UserContext userContext, boolean updateCache){
		DashboardExecutionRunner.DashboardExecutionRunnerQuery executionQuery = new DashboardExecutionRunner.DashboardExecutionRunnerQuery();
		executionQuery.setExecutionManager(this);
		executionQuery.setMembers(members);
		executionQuery.setHosts(hosts);
		executionQuery.setDateFilter(dateFilter);
		executionQuery.setUserContext(userContext);
		executionQuery.setUpdateCache(updateCache);
		
		DashboardExecutionRunner runner =  new DashboardExecutionRunner(executionQuery);
		
		String runnerId = runner.getRunnerId();
		
		// Registering before the thread starts means isRunning is true as soon as the id is
		// returned. It also ensures a job that completes quickly cannot call removeExecution
		// before the entry exists, which would otherwise leave a stale entry behind.
		addExecution(runnerId, runner);
		
		Thread t = new Thread(runner);
		t.start();
		
		return runnerId;
	}
	
	
	private synchronized void addExecution(String id, DashboardExecutionRunner runner){
		runners.put(id, runner);
	}
	
	/**
	 * Protected so the runner, in the same package, can deregister itself on completion.
	 */
	protected synchronized void removeExecution(String id){
		runners.remove(id);
	}
	
	private synchronized DashboardExecutionRunner getRunner(String id){
		return (DashboardExecutionRunner)runners.get(id);
	}
	
	/**
	 * Not synchronized as a whole: the lookup and the removal each take the lock separately, and
	 * stop runs outside it.
	 */
	public void stopExecution(String id){
		DashboardExecutionRunner runner = getRunner(id);
		
		if(runner!=null){
			runner.stop();
			removeExecution(id);
		}
	}
	
	public synchronized boolean isRunning(String id){
		return (runners.containsKey(id));
	}
	
	public synchronized HashSet getRunnerMembers(String id){
		HashSet runnerMembers = null;
		
		DashboardExecutionRunner runner = (DashboardExecutionRunner)runners.get(id);
		
		if(runner!=null)
			runnerMembers = runner.getMembers();
		
		
		return runnerMembers;
		
	}
}
