/*
 * Builds execution info for a host by asking ComputationExecutionManager once for each enabled
 * measurement type of that host and folding the answers together. Each overload passes down to the
 * four-argument form with a merge flag, which is true by default. That form lists the groups
 * through getHostGroups and builds one "Host" query per group. It then adds each later non-null
 * answer to the first one, or subtracts it when merge is false.
 */
package zalmerio.eye.computation.impl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import zalmerio.eye.computation.ComputationExecutionManager;
import zalmerio.eye.computation.ComputationExecutionQuery;
import zalmerio.eye.reports.ExecutionInfo;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.util.hosts.measurements.HostMeasurementConfiguration;

public class HostExecutionHelper {

	public static ExecutionInfo getExecutionInfo(ComputationExecutionQuery query) {		
		return getExecutionInfo(query, true);
	}

	public static ExecutionInfo getExecutionInfo(ComputationExecutionQuery query, boolean merge) {
		return getExecutionInfo(query.getObjectId(), query.getAggType(), query.getComputationType(), merge);
	}
	
	public static ExecutionInfo getExecutionInfo(String hostId, String aggType, int queryType, boolean merge) {
		
		// null means the host has no measurement configuration map; an empty array leads to a null
		// result below.
		String[] groups = getHostGroups(hostId, aggType);
		if (groups == null)
			return null;
		
		ExecutionInfo executionInfo = null;
		
		for (int i=0; i<groups.length; i++) {
			ComputationExecutionQuery execQuery = createComputationExecutionQuery(hostId, aggType, groups[i], queryType);
			
			ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();		
			ExecutionInfo tmp = compExecMgr.getExecutionInfo(execQuery);
			if (tmp != null) {
				// The first non-null answer is the base; with merge false every later one is
				// subtracted from it, and which group comes first follows the map's iteration
				// order.
				if (executionInfo == null) {
					executionInfo = tmp;
				} else {
					if (merge)
						executionInfo = executionInfo.addExecutionInfo(tmp);
					else
						executionInfo = executionInfo.subtractExecutionInfo(tmp);				
				}
			}
		}
		
		return executionInfo;
	}
	
	/**
	 * Queries a single group directly, with no folding over the host's other groups.
	 */
	public static ExecutionInfo getExecutionInfo(String hostId, String aggType, String group, int queryType) {
		
		ComputationExecutionQuery execQuery = createComputationExecutionQuery(hostId, aggType, group, queryType);
		
		ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();		
		return compExecMgr.getExecutionInfo(execQuery);
	}
	
	
	/** Returns the measurement types that are enabled for the host. */
	protected static String[] getHostGroups(String hostId, String aggType) {
		HostsManager hostsMgr = HostsManager.getInstance();		
				
		HashMap hostMeasurementConfMap = hostsMgr.getHostMeasurementConfigurations(hostId);
		if (hostMeasurementConfMap == null)
			return null;
		
		List list = new LinkedList();
		
		// Only enabled configurations are listed; the map keys are the measurement types used as
		// query groups.
		for (Iterator it = hostMeasurementConfMap.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			
			String measurementType = (String) entry.getKey();
			HostMeasurementConfiguration conf = (HostMeasurementConfiguration) entry.getValue();
			
			if (conf.isEnabled())
				list.add(measurementType);
		}
		
		return (String[]) list.toArray(new String[list.size()]);
	}
	
	protected static ComputationExecutionQuery createComputationExecutionQuery(String hostId, String aggType, String group, int queryType) {
		ComputationExecutionQuery execQuery = new ComputationExecutionQuery(queryType, "Host", hostId, aggType);
		// A null group leaves the query without a group.
		if (group != null)
			execQuery.setGroup(group);
		return execQuery;
	}
}
