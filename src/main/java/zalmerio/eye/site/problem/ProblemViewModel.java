/*
 * Runs problem diagnostics for a query by looking up, for each type the query asks for, a
 * generator class name in a static table, creating that generator by reflection and storing its
 * non-null result in resultsMap under the type name. generateResults resets the shared JobStatus,
 * refreshes the query's time filter, runs the types in the fixed order system health, reports,
 * logs, marks the status finished and writes an audit entry with the elapsed milliseconds. The
 * running generator is kept in gen so that stop() and dispose(), called from another thread, can
 * reach it; both lock on this model, as does the clearing of gen. resultsMap is not cleared
 * between runs, so results from earlier runs stay until overwritten.
 */
package zalmerio.eye.site.problem;

import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.ui.tree.ModuleMemberRenderer;

public class ProblemViewModel {
	protected static final Logger log = Logger.getLogger(ProblemViewModel.class);

	public static final String PROBLEM_MODEL_TYPE = "ProblemViewModel";
	public static final String SYSTEM_HEALTH_TYPE = "systemHealth";
	public static final String REPORTS_TYPE = "reports";
	public static final String LOGS_TYPE = "logs";
	public static final String TRANSACTIONS_TYPE = "transactions";

	protected ProblemViewQuery query;
	
	protected HashMap resultsMap = new HashMap();
	protected JobStatus status = new JobStatus();
	protected UserContext context;
	protected ProblemViewGenerator gen;
	
	protected ModuleMemberRenderer renderer;
	
	/**
	 * Maps each type name to the fully qualified class name that generateByType instantiates for
	 * it.
	 */
	protected static Properties problemTypesGenerators = new Properties();
	/**
	 * Only these types are ever generated, and always in this order; a type the query requests but
	 * that is missing here, such as TRANSACTIONS_TYPE, is silently ignored.
	 */
	protected  static final String[] generateList = {SYSTEM_HEALTH_TYPE, REPORTS_TYPE, LOGS_TYPE};
	
	static {
		problemTypesGenerators.setProperty(SYSTEM_HEALTH_TYPE, "zalmerio.eye.site.problem.genarators.ProblemSystemHealthGenerator");
		problemTypesGenerators.setProperty(REPORTS_TYPE, "zalmerio.eye.site.problem.genarators.ProblemReportsGenerator");
		problemTypesGenerators.setProperty(LOGS_TYPE, "zalmerio.eye.site.problem.genarators.ProblemLogsGenerator");
		problemTypesGenerators.setProperty(TRANSACTIONS_TYPE, "");
	}

	/**
	 * @return the query
	 */
	public ProblemViewQuery getQuery() {
		return query;
	}
	/**
	 * @param query the query to set
	 */
	public void setQuery(ProblemViewQuery query) {
		this.query = query;
	}
	
	/**
	 * @return the resultsMap
	 */
	public HashMap getResultsMap() {
		return resultsMap;
	}

	/**
	 * Returns null when no result is stored for the type, for example when it was not requested or
	 * its generator failed.
	 */
	public ProblemViewResult getResult(String type) {
		return (ProblemViewResult)resultsMap.get(type);
	}
	
	public boolean isContainsResult(String type) {
		return resultsMap.containsKey(type);
	}
	
	/**
	 * @param resultsMap the resultsMap to set
	 */
	public void setResultsMap(HashMap resultsMap) {
		this.resultsMap = resultsMap;
	}

	/**
	 * @return the status
	 */
	public JobStatus getStatus() {
		return status;
	}
	/**
	 * @param status the status to set
	 */
	public void setStatus(JobStatus status) {
		this.status = status;
	}
	
	public void generateResults() {
		long start = System.currentTimeMillis();
		// The same status object is handed to every generator, so it is reset once here and then
		// carries each generator's progress in turn.
		status.reset();
		if(query != null) {
			if(query.getTimeFilter() != null) {
				// Runs once, before any generator reads the query's time filter, so every type
				// works against the same window.
				query.getTimeFilter().updateMinTime();
			}
			// The query must return a non-null type set here, or the membership test below throws.
			Set types = query.getTypes();
			for(int i=0; i<generateList.length; i++) {
				if(types.contains(generateList[i])) {
					ProblemViewResult result = generateByType(generateList[i]);
					// A null result, from a load failure or an exception, leaves any entry from an
					// earlier run in place.
					if(result != null) {
						resultsMap.put(generateList[i], result);
					}
				}
			}
		}
		// Set even when there is no query, so anything polling the status still sees the job end.
		status.setFinish(true);
		long end = System.currentTimeMillis();
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, context, "VIEW", "execute diagnostics", "DIAGNOSTICS", "execute problem diagnostics "+(end-start)+" ms for query "+query);
	}
	
	protected ProblemViewResult generateByType(String type) {
		ProblemViewResult result = null;
		try {
			// A new generator is created on every call; any exception from creating it or from
			// generate is logged and turns into a null result.
			gen = (ProblemViewGenerator)ClassResourceManager.createObject(problemTypesGenerators.getProperty(type));
			if(gen != null) {
				result = gen.generate(context, query, status);
			} else {
				log.error("Failed to load type "+type+" - "+problemTypesGenerators.getProperty(type));
			}
		} catch (Exception e) {
			log.error("Failed to generate by type", e);
		} finally {
			// Cleared under the lock that stop() and dispose() use, so once a type finishes they
			// no longer reach its generator.
			synchronized(this) {
				gen = null;
			}
		}
		return result;
	}
	
	/**
	 * Only affects the generator running at this moment; between types, or after generateResults
	 * returns, it does nothing.
	 */
	public void stop() {
		synchronized(this) {
			if(gen != null) {
				gen.stop();
			}
		}
	}

	public void dispose() {
		synchronized(this) {
			if(gen != null) {
				gen.dispose();
			}
		}
	}

	/**
	 * @return the context
	 */
	public UserContext getContext() {
		return context;
	}

	/**
	 * @param context the context to set
	 */
	public void setContext(UserContext context) {
		this.context = context;
	}
	/**
	 * @return the renderer
	 */
	public ModuleMemberRenderer getRenderer() {
		return renderer;
	}
	/**
	 * @param renderer the renderer to set
	 */
	public void setRenderer(ModuleMemberRenderer renderer) {
		this.renderer = renderer;
	}
}
