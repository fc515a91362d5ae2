/*
 * Answers a support query with one summary record per data session, drawn from each workspace,
 * provided site management reports the transaction expo valid and its component present. It first
 * flattens the sessions of each workspace from the control manager into one list. Then, for each
 * session, it resolves the workspace name and the runtimes, and records the session name, the
 * runtime count, and the created, start and end times of the first and last runtimes. The
 * collected records become the query result.
 */
package zalmerio.logic.support.handlers;

import java.util.ArrayList;
import java.util.Iterator;

import zalmerio.eye.SiteManagment;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.support.SupportHelper;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.ctrl.DataSession;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.ctrl.Workspace;
import zalmerio.support.SupportQuery;
import zalmerio.support.SupportQueryHandler;
import zalmerio.support.basic.TxExpoInfo;
import zalmerio.support.basic.TxExpoResultdData;

public class TxExpoHandler extends SupportQueryHandler
{

	protected void processSupportQuery(SupportQuery query)
	{
		boolean transactionExpoValidAndComponentExists = SiteManagment.getInstance().getZalmerioManagment()
				.isTransactionExpoValidAndComponentExists();
		// When the check fails the method returns before touching queryResult, so the result keeps
		// whatever it already held.
		if (!transactionExpoValidAndComponentExists)
			return;

		CtrlMgr ctrlMgr = ConfigMgr.getInstance().getCtrlMgr();
		Workspace[] workspaces = (ctrlMgr == null ? null : ctrlMgr.getWorkspaces());
		ArrayList projectsSessionsList = new ArrayList();
		// With no control manager the list stays empty, so the loop below never dereferences
		// ctrlMgr and an empty result is set.
		if (ctrlMgr != null && workspaces != null)
		{
			DataSession[] projectsSessions = null;
			for (int i = 0; i < workspaces.length; i++)
			{
				projectsSessions = ctrlMgr.getDataSessionsByWorkspace(workspaces[i].getId());
				for (int j = 0; j < projectsSessions.length; j++)
				{
					projectsSessionsList.add(projectsSessions[j]);
				}
			}
		}

		TxExpoResultdData projectsData = new TxExpoResultdData();
		for (Iterator it = projectsSessionsList.iterator(); it.hasNext();)
		{
			DataSession dataSession = (DataSession) it.next();
			Workspace workspace = ctrlMgr.getWorkspaceById(dataSession.getParentWorkspaceId());
			// A session whose parent workspace id does not resolve is labelled "NA" rather than
			// skipped.
			String workspaceName = (workspace == null ? "NA" : workspace.getName());
			DataSessionRuntime[] sessions = ctrlMgr.getDataSessionRuntimeForSessionPgm(dataSession.getId());
			DataSessionRuntime lastRuntime = SupportHelper.getLastRuntime(sessions);
			DataSessionRuntime firstRuntime = SupportHelper.getFirstRuntime(sessions);

			TxExpoInfo txExpoInfo = new TxExpoInfo(dataSession.getName(), workspaceName, sessions.length, false,
					firstRuntime.getCreatedTime(), firstRuntime.getStartTime(), firstRuntime.getEndTime(),
					lastRuntime.getCreatedTime(), lastRuntime.getStartTime(), lastRuntime.getEndTime());
			projectsData.addProjectInfo(txExpoInfo);
		}
		queryResult.setData(projectsData);
	}

	protected void updateSupportData()
	{
		// nothing;
	}

}
