/*
 * Queries remote nodes for the last session status of a project and gathers the replies into one
 * LogicResult keyed by node id. For each node it looks the node up in the cloud manager and opens
 * a client connection. It then sends a GetLastSessionStatus message carrying a one-node,
 * one-project query and reads the result back from that message.
 */
package zalmerio.logic.api;

import org.apache.log4j.Logger;

import zalmerio.common.messaging.MessageProducerHandler;
import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.cloud.CloudMgr;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.logic.messaging.producers.admin.GetLastSessionStatus;

/**
 * External API for ZalmeRio<br>
 * This API gives access to logic data
 */
public class LogicApi {
	Logger log = Logger.getLogger(LogicApi.class);

public LogicResult getStatusResultForProjects(String[] projectId, String[] nodeId )
{
	LogicResult result = new LogicResult();
	CloudMgr cmgr = SiteManagment.getInstance().getCloudMgr();
	// Node and project ids are paired by index. A node the cloud manager does not know is skipped.
	// Any failure for one node, including a missing project id at that index, is logged, and that
	// node is left out of the result while the loop goes on.
	for (int i=0; i<nodeId.length ; i++)
	{
		try
		{
		XplgNode xn = cmgr.getNodeById(nodeId[i]);
		if (xn!=null)
		{
		ZalmeRioClientCommunication com = xn.createZalmeRioClientCommunication();
		com.connect();
		LogicQuery query = new LogicQuery();
		query.nodeId = new String[] {nodeId[i]};
		query.projectId = new String[] {projectId[i]};
		ZalmeRioMessageExecuter mex = com.createZalmeRioMessageExecuter();
		
		MessageProducerHandler gs = new GetLastSessionStatus(query);
		gs = mex.sendMessage(gs);
		
		 LogicResult  trs = ((GetLastSessionStatus)gs).getLogResult();
		com.close();
		// Only the first session result of the reply is kept for the node.
		result.addResultForNode(nodeId[i], trs.sesResult[0]);
		}
		}catch(Exception e)
		{
			log.error("Communication failed with remote Node "+nodeId[i], e);
		}
	}
return result;
}

public LogicResult getStatusResultForProject(String projectId, String nodeId )
{
	String[] clIds = {nodeId};
	String[] protIds = {projectId};
return getStatusResultForProjects(protIds,clIds);
}

public static void main(String[] args) {
	
	LogicApi la = new LogicApi();
	la.getStatusResultForProject("4","1126596672094");
	
}

}
