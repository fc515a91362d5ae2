/*
 * A root workspace whose member ids name workspaces rather than data sessions; getMembers resolves
 * each id through the control manager's workspace lookup and skips ids it cannot find.
 */
package zalmerio.logic.ui.ctrl;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import zalmerio.logic.ConfigMgr;

public class RootWorkspace extends Workspace{

	@Override
	public List getMembers() {
		List list = new LinkedList();
		
		Iterator it = sessSet.iterator();		
		while(it.hasNext()) {
			String memberId = (String)it.next();
			Object obj = ConfigMgr.getInstance().getCtrlMgr().getWorkspaceById(memberId);
			if (obj != null)
				list.add(obj);
		}		
		return list;		
	}

}
