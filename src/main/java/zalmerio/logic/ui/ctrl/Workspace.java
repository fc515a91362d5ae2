/*
 * A workspace node holding a set of data session ids. getMembers resolves each id through the
 * control manager's data session lookup and skips unknown ones, while RootWorkspace overrides it
 * to resolve workspaces instead. getNumberOfTransactions walks members recursively, collecting
 * each session's transaction paradigms into one set. Permissions follow the same
 * explicit-or-metadata rule as DataSession, and a systemState of 1 marks the workspace deleted.
 */
package zalmerio.logic.ui.ctrl;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.logic.ConfigMgr;

public class Workspace implements LogicNode{

	protected String id;
	protected String name;
	protected String description;
	/**
	 * Member ids; addDataSessionId never adds a null id, though setSessIdList can install any set.
	 */
	protected HashSet sessSet;
	protected long timestamp;
	protected ModuleMemberPermissions permissions;
	protected int systemState = 0;	
	
	public Workspace() {
		sessSet  = new HashSet();
	}



	public long getTimestamp() {
		return timestamp;
	}


	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}


	public String getDescription() {
		return description;
	}


	public void setDescription(String description) {
		this.description = description;
	}


	public String getId() {
		return id;
	}


	public void setId(String id) {
		this.id = id;
	}


	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public String[] getSessIdLst() {

		// Order follows HashSet iteration, not the order ids were added.
		return (String[])sessSet.toArray(new String[sessSet.size()]);
	}

	public void removeDataSession(String id) {
		if (id != null) 
			sessSet.remove(id);
	}

	public void addDataSessionId(String id) {
		if (id != null) 
			sessSet.add(id);		
	}
	
	public void setSessIdList(HashSet set) {
		// The caller's set is kept by reference, so later changes to it change this workspace's
		// members.
		sessSet = set;
	}
	
	public static final String WORKSPACE = "Workspace";
	public String getType() {
		return WORKSPACE;
	}

	
	public List getMembers() {
		List list = new LinkedList();
		
		String memberId;
		Object obj;
		
		Iterator it = sessSet.iterator();		
		while(it.hasNext()) {
			memberId = (String)it.next();
			obj = ConfigMgr.getInstance().getCtrlMgr().getDataSessionById(memberId);
			if (obj != null)
				list.add(obj);
		}
		
		return list;
		
	}
	
	public ModuleMemberPermissions getPermissions() {
		ModuleMemberPermissions result = permissions;
		if (result != null) return result;
		
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		MetaData metaData = metaDataMgr.getMergedMetaDataByXplgObjectAndType(Workspace.WORKSPACE,
				id,true,false);
		if (metaData != null) {
			result = metaData.getPermissions();
		}
		return result;
	}
	
	public void setPermissions(ModuleMemberPermissions permissions) {
		this.permissions = permissions;
	}
	
	/**
	 * Counts distinct transaction paradigms across all member sessions, a root's through its
	 * workspaces. A paradigm used by two sessions counts once, as decided by its equals/hashCode.
	 */
	public int getNumberOfTransactions(){
		HashSet set = new HashSet();
		collectTransactions(this, set);
		return set.size();
		

	}

	private void collectTransactions(Workspace ws, HashSet set) {
		// getMembers dispatches on the runtime class, so a RootWorkspace yields workspaces to
		// recurse into, while a plain workspace yields data sessions whose paradigms are added.
		// Members of any other type are ignored.
		List list = ws.getMembers();
		for (int i=0;i<list.size();i++) {
			Object member = list.get(i);
			if (member instanceof DataSession)
				set.addAll(((DataSession)member).getMembers());
			else if (member instanceof Workspace)
				collectTransactions((Workspace)member, set);
		}
	}
	
	public int getSystemState() {
		return systemState;
	}

	public void setSystemState(int systemState) {
		this.systemState = systemState;
	}	
	
	public boolean isDeleted(){
		if (systemState == 1)
			return true;
		return false;
	}
	
	/**
	 * Copies name, description, permissions, timestamp and state but not id or member ids. Because
	 * getPermissions may fall back to metadata, the copy can receive a metadata-derived value as
	 * its own explicit permissions.
	 */
	public void set(Workspace ws){
		setName(ws.getName());
		setDescription(ws.getDescription());
		setPermissions(ws.getPermissions());
		setTimestamp(ws.getTimestamp());
		setSystemState(ws.getSystemState()); 
	}	
	
}// end class Workspace
