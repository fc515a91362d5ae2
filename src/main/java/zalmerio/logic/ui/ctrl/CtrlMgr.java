/*
 * Keeps an in-memory cache of workspaces, their data sessions and each session's runtimes, and
 * backs it with a pluggable persistence handler. Four maps form the shared state: workspaces by
 * id, sessions by id, runtime lists by session id, and runtimes by id. The init methods rebuild
 * these maps from the handler, and most mutating calls write to the handler before changing the
 * maps. checkForChanged pulls updated objects from the handler and merges them into the cache
 * without writing back. The metadata methods combine MetaDataManager sets along the workspace,
 * session and transaction-paradigm links.
 */
package zalmerio.logic.ui.ctrl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.site.UserContext;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.conf.XpoLogicInitiator;
import zalmerio.logic.ui.ctrl.admin.CtrlMgrPersistencyHandler;
import zalmerio.logic.ui.ctrl.admin.db.CtrlMgrDbHandler;
import zalmerio.logic.ui.ctrl.admin.xml.CtrlMgrXMLHandler;
import zalmerio.logic.util.LogicUserContext;

public class CtrlMgr {
	/**
	 * Built with the no-argument constructor, so persist and all four maps stay null until
	 * setConfiguration and then initMgr run; any lookup before that throws NullPointerException on
	 * the null map.
	 */
	protected static CtrlMgr current = new CtrlMgr();
	/**
	 * Every read and write beyond the cache goes through this handler.
	 */
	protected CtrlMgrPersistencyHandler persist = null;
	/**
	 * Workspace id to Workspace.
	 */
	protected HashMap wspaceMap;
	/**
	 * Data session id to DataSession; the same ids key sessionRuntimeMap.
	 */
	protected HashMap sessionMap;
	//Key is session paradigm id, value is arraylist of DataSessionRuntime objects.
	protected HashMap sessionRuntimeMap;
	/**
	 * Runtime id to DataSessionRuntime; it indexes the same objects held in the sessionRuntimeMap
	 * lists, and the add and remove methods update both together.
	 */
	protected HashMap idToSessionRuntimeMap;
	
	/**
	 * Orders sessions by lower-cased name, so "Alpha" sorts before "beta"; a null argument sorts
	 * first.
	 */
	private static Comparator dataSessionComp = new Comparator(){
		public int compare(Object o1, Object o2){
			if (o1 == null)
				return -1;
			if (o2 == null)
				return 1;
			DataSession ds1 = (DataSession)o1;
			DataSession ds2 = (DataSession)o2;
			return ds1.getName().toLowerCase().compareTo(ds2.getName().toLowerCase());
		}
	};
	
	/**
	 * Use the static getInstance method instead of this constructor.
	 */
	public CtrlMgr(){}
	
	/**
	 * Returns the static instance made at class load, not any instance built with the other
	 * constructors.
	 */
	public synchronized static CtrlMgr getInstance(){
		return current;
	}
	
	/**
	 * Instantiates the handler class named in the element's "class" attribute and hands it the
	 * element for its own settings; no data is loaded until initMgr is called.
	 */
	public void setConfiguration(Element elem) {
		 persist = (CtrlMgrPersistencyHandler)ClassResourceManager.createObject(
		            elem.getAttribute("class"));
		persist.setConfiguration(elem);
	}
	
	/**
	 * Loads all maps from the given handler straight away.
	 */
	public CtrlMgr(CtrlMgrPersistencyHandler _persist){
		persist = _persist;
		initMgr();
	}
	
	/**
	 * Loads workspaces and sessions from the XML element instead of asking the handler for them.
	 */
	public CtrlMgr(CtrlMgrXMLHandler _persist, Element elem){
		persist = _persist;
		initMgrFromDescriptor(elem);
	}
	
	/**
	 * Does nothing while no handler is set; otherwise it replaces all four maps, then for each
	 * workspace fetches its sessions and links each one both ways, and for each session stores its
	 * runtime list and indexes every runtime by id. A null workspace array leaves the maps empty.
	 */
	public synchronized void initMgr(){
		if (persist == null)
			return;
		wspaceMap = new HashMap();
		sessionMap = new HashMap();
		sessionRuntimeMap = new HashMap();
		idToSessionRuntimeMap = new HashMap();
		Workspace[] warr = persist.getWorkspaces();
		if (warr == null)
			return;
		for (int i = 0; i < warr.length; i++){
			wspaceMap.put(warr[i].getId(), warr[i]);
			DataSession[] dsarr = persist.getDataSessionsByWorkspace(warr[i].getId());
			for (int j = 0; dsarr != null && j < dsarr.length; j++){
				sessionMap.put(dsarr[j].getId(), dsarr[j]);
				// removeDataSession, getDataSessionPermissions and getDataSessionMetaData find the
				// workspace through this parent link.
				dsarr[j].setParentWorkspaceId(warr[i].getId());
				warr[i].addDataSessionId(dsarr[j].getId());
				ArrayList list = persist.getDataSessionRuntimeForSessionPgm(dsarr[j].getId());
				// This list object is the one addRuntimeDataSession and
				// checkForDataSessionRuntimeChanged append to later.
				sessionRuntimeMap.put(dsarr[j].getId(), list);
				for (Iterator it = list.iterator(); it.hasNext(); ){
					DataSessionRuntime dsr = (DataSessionRuntime)it.next();
					idToSessionRuntimeMap.put(dsr.getId(), dsr);
				}
			}
		}
	}
	
	public Workspace[] getWorkspaces(){
		return getWorkspaces(null);
	}
	
	/**
	 * A null context returns every cached workspace; otherwise only those LogicUserContext reports
	 * as visible. The order follows HashMap iteration and is unspecified.
	 */
	public Workspace[] getWorkspaces(UserContext userContext){
		List list = new LinkedList();
		if (userContext == null)
			return (Workspace[])wspaceMap.values().toArray(new Workspace[wspaceMap.values().size()]);
		for (Iterator it = wspaceMap.values().iterator(); it.hasNext(); ){
			Workspace ws = (Workspace)it.next();
			if (LogicUserContext.isWorkspaceVisible(userContext, ws))
				list.add(ws);
		}
		return (Workspace[])list.toArray(new Workspace[list.size()]);
	}
	
	public Workspace getWorkspaceById(String wsId){
		if (wsId == null)
			return null;
		return (Workspace)wspaceMap.get(wsId);
	}
	
	/**
	 * Accepts only a new workspace (null id); the handler supplies the id. Returns null for a null
	 * argument, an already-set id, or a null id from the handler.
	 */
	public String addWorkspace(Workspace wspace){
		if (wspace == null)
			return null;
		if (wspace.getId() == null){
			String id = persist.addWorkspace(wspace);
			if (id == null)
				return null;
			wspace.setId(id);
			wspaceMap.put(wspace.getId(), wspace);
			return wspace.getId();
		}
		else
			return null;
	}
	
	public boolean saveWorkspace(Workspace wspace){
		return saveWorkspace(wspace, null);
	}
	
	/**
	 * A new workspace goes through addWorkspace and, when a user is given, gets metadata
	 * registered for it; an existing workspace is only written through the handler, and its map
	 * entry is not replaced.
	 */
	public boolean saveWorkspace(Workspace wspace, UserContext userContext){
		if (wspace == null)
			return false;
		if (wspace.getId() == null){
			String id = addWorkspace(wspace);
			boolean result = id != null;
			if (result && userContext != null){
				MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
				mdMgr.addXplgObjMetaData("Workspace", id, userContext, true, true);
			}
			return result;
		}
		return persist.saveWorkspace(wspace);
	}
	
	public boolean removeWorkspace(String workspaceId){
		return removeWorkspace(workspaceId, null);
	}
	
	/**
	 * Child sessions are removed first, and the workspace is kept if any of them fails. Example:
	 * with sessions a, b, c, if b fails then c is never tried, because && short-circuits, and
	 * false is returned with the workspace still cached.
	 */
	public boolean removeWorkspace(String workspaceId, UserContext userContext){
		if (workspaceId == null)
			return false;
		Workspace ws = getWorkspaceById(workspaceId);
		if (ws == null)
			return false;
		String[] ds = ws.getSessIdLst();
		boolean sessRemove = true;
		for (int i = 0; i < ds.length; i++){
			sessRemove = sessRemove && removeDataSession(ds[i], userContext);
		}
		if (!sessRemove)
			return false;
		sessRemove = persist.removeWorkspace(workspaceId);
		if (sessRemove){
			// State 1 is set on every workspace, session and runtime this class discards.
			ws.setSystemState(1);
			wspaceMap.remove(workspaceId);
			MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
			mdMgr.removeXplgObjectMetaData("Workspace", workspaceId, userContext, true);
		}
		return sessRemove;
	}
	
	public DataSession[] getDataSessionsByWorkspace(String workspaceId){
		return getDataSessionsByWorkspace(null, workspaceId);
	}
	
	/**
	 * Returns null for an unknown workspace. Otherwise it resolves the session ids recorded on the
	 * workspace, filters them by visibility when a context is given, and returns them sorted by
	 * dataSessionComp. Without a context, an id missing from sessionMap adds a null entry, which
	 * sorts first.
	 */
	public DataSession[] getDataSessionsByWorkspace(UserContext userContext, String workspaceId){
		Workspace ws = getWorkspaceById(workspaceId);
		if (ws == null)
			return null;
		String[] sesId = ws.getSessIdLst();
		List list = new LinkedList();
		for (int i = 0; i < sesId.length; i++){
			DataSession ds = getDataSessionById(sesId[i]);
			if (userContext == null || LogicUserContext.isDataSessionVisible(userContext, ds))
				list.add(ds);
		}
		Collections.sort(list, dataSessionComp);
		return (DataSession[])list.toArray(new DataSession[list.size()]);
	}
	
	public DataSession getDataSessionById(String dataSesId){
		if (dataSesId == null)
			return null;
		return (DataSession)sessionMap.get(dataSesId);
	}
	
	public String addDataSession(DataSession dses, String workspaceId){
		return addDataSession(dses, workspaceId, null);
	}
	/**
	 * With no id, the session is created by the handler; with an id, it is saved. A session whose
	 * recorded parent differs from workspaceId is moved there, and otherwise it is attached to
	 * workspaceId. Example: a session in w1 added to w2 triggers moveDataSession(id, "w1", "w2").
	 */
	public String addDataSession(DataSession dses, String workspaceId, UserContext userContext){
		Workspace ws = getWorkspaceById(workspaceId);
		if (dses == null || ws == null)
			return null;
		String oldWsId = dses.getParentWorkspaceId();
		String id = null;
		if (dses.getId() == null){
			id = persist.addDataSession(dses);
			dses.setId(id);
		}
		else {
			persist.saveDataSession(dses);
		}
		// The id is read back from the session because the handler's result was stored on it just
		// above.
		id = dses.getId();
		sessionMap.put(id, dses);
		// A session with no recorded parent, or one whose parent already equals workspaceId, takes
		// the else branch.
		if (oldWsId != null && !oldWsId.equals(workspaceId))
			moveDataSession(id, oldWsId, workspaceId);
		else {
			
			persist.addSessionToWorkspace(id, workspaceId);
			ws.addDataSessionId(id);
			dses.setParentWorkspaceId(workspaceId);
		}
		if (userContext != null){
			MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
			mdMgr.addXplgObjMetaData("DataSession", id, userContext, true, true);
		}
		return dses.getId();
	}
	
	/**
	 * The target workspace and the session must be cached, but the current workspace may be
	 * missing, in which case only the target side changes. The cache is updated only when the
	 * handler reports success.
	 */
	public boolean moveDataSession(String sessionId, String currentWspaceId, String targetWspaceId){
		if (sessionId == null || currentWspaceId == null || targetWspaceId == null)
			return false;
		Workspace wsc = getWorkspaceById(currentWspaceId);
		Workspace wst = getWorkspaceById(targetWspaceId);
		DataSession ds = getDataSessionById(sessionId);
		if (ds == null || wst == null)
			return false;
		boolean stat = persist.moveDataSession(sessionId, currentWspaceId, targetWspaceId);
		if (stat){
			wst.addDataSessionId(sessionId);
			ds.setParentWorkspaceId(targetWspaceId);
			if (wsc != null)
				wsc.removeDataSession(sessionId);
		}
		return stat;
	}
	
	/**
	 * Only sessions that already have an id are saved; the maps are not touched.
	 */
	public boolean saveDataSession(DataSession ds){
		if (ds == null || ds.getId() == null)
			return false;
		return persist.saveDataSession(ds);
	}
	
	public boolean removeDataSession(String sessionId){
		return removeDataSession(sessionId, null);
	}
	
	/**
	 * Returns false with nothing changed when the session or its parent workspace is unknown.
	 * Unlike removeWorkspace, &= does not short-circuit, so the handler removal runs even after a
	 * runtime failure. The cache and metadata are cleared whatever either step returns.
	 */
	public boolean removeDataSession(String sessionId, UserContext userContext){
		DataSession ds = getDataSessionById(sessionId);
		if (ds == null)
			return false;
		String wsId = ds.getParentWorkspaceId();
		Workspace ws = getWorkspaceById(wsId);
		if (ws == null)
			return false;
		boolean sesFlag = true;
		sesFlag &= removeRuntimeDataForSession(sessionId);
		sesFlag &= persist.removeDataSession(sessionId);
		ds.setSystemState(1);
		ws.removeDataSession(sessionId);
		sessionMap.remove(sessionId);
		MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
		mdMgr.removeXplgObjectMetaData("DataSession", sessionId, userContext, true);
		return sesFlag;
	}
	
	/**
	 * Returns true when there is nothing to remove, including for an unknown session, whose lookup
	 * gives null. The && stops further runtime removals after the first failure.
	 */
	public boolean removeRuntimeDataForSession(String sessionId){
		DataSessionRuntime[] dsr = getDataSessionRuntimeForSessionPgm(sessionId);
		if (dsr == null || dsr.length == 0)
			return true;
		boolean stat = true;
		for (int i = 0; i < dsr.length; i++){
			stat = stat && removeRuntimeDataSession(dsr[i]);
		}
		return stat;
	}
	
	/**
	 * Only a runtime with no id, whose paradigm id names a cached session, is accepted. Its list
	 * is created lazily, and the runtime is indexed under the id the handler returns.
	 */
	public String addRuntimeDataSession(DataSessionRuntime dsr){
		if (dsr == null || dsr.getId() != null || dsr.getDataSesParadigmId() == null)
			return null;
		String pdgId = dsr.getDataSesParadigmId();
		if (sessionMap.get(pdgId) == null)
			return null;
		ArrayList list = (ArrayList)sessionRuntimeMap.get(pdgId);
		if (list == null){
			list = new ArrayList();
			sessionRuntimeMap.put(pdgId, list);
		}
		String id = persist.addRuntimeDataSession(dsr);
		list.add(dsr);
		idToSessionRuntimeMap.put(id, dsr);
		return id;
	}
	
	/**
	 * Returns null for an unknown session and an empty array for one with no runtimes. The result
	 * is a sorted copy, newest createdTime first. The comparator returns only the sign of the long
	 * difference, so a large gap cannot wrap an int. Example: created times 1000 and 3000 give a
	 * difference of 2000 and a result of 1, so 3000 comes first.
	 */
	public DataSessionRuntime[] getDataSessionRuntimeForSessionPgm(String sessionDsPdgmId){
		if (getDataSessionById(sessionDsPdgmId) == null)
			return null;
		ArrayList list = (ArrayList)sessionRuntimeMap.get(sessionDsPdgmId);
		if (list == null || list.size() == 0)
			return new DataSessionRuntime[0];
		DataSessionRuntime[] result = (DataSessionRuntime[])list.toArray(new DataSessionRuntime[list.size()]);
		Arrays.sort(result, new Comparator(){
			public int compare(Object o1, Object o2){
				long diff = (((DataSessionRuntime)o2).getCreatedTime() - ((DataSessionRuntime)o1).getCreatedTime());
				return diff == 0 ? 0 : (diff < 0 ? -1 : 1);
			}
		});
		return result;
	}
	
	public DataSessionRuntime getDataSessionRuntimeById(String sessionRuntimeId){
		if (sessionRuntimeId == null)
			return null;
		return (DataSessionRuntime)idToSessionRuntimeMap.get(sessionRuntimeId);
	}
	
	/**
	 * The runtime must already be in its paradigm's cached list, matched by id; otherwise false is
	 * returned without calling the handler.
	 */
	public boolean saveRuntimeDataSession(DataSessionRuntime dsr){
		if (dsr == null || dsr.getId() == null || dsr.getDataSesParadigmId() == null)
			return false;
		ArrayList list = (ArrayList)sessionRuntimeMap.get(dsr.getDataSesParadigmId());
		if (list == null)
			return false;
		DataSessionRuntime dstemp = null;
		boolean exsit = false;
		for (int i = 0; i < list.size(); i++){
			dstemp = (DataSessionRuntime)list.get(i);
			exsit = dstemp.getId().equals(dsr.getId());
			if (exsit)
				break;
		}
		if (!exsit)
			return false;
		return persist.saveRuntimeDataSession(dsr);
	}
	
	public boolean removeRuntimeDataSession(DataSessionRuntime dsr){
		return removeRuntimeDataSession(dsr, -1);
	}
	
	/**
	 * A timeToKeep of -1 deletes all of the runtime's transactions; any other value goes to the
	 * handler's time-based delete. Both deletions happen only when Configuration reports this node
	 * as master. A runtime missing its id or paradigm id counts as already removed and returns
	 * true.
	 */
	public boolean removeRuntimeDataSession(DataSessionRuntime dsr, long timeToKeep){
		if (dsr == null || dsr.getId() == null || dsr.getDataSesParadigmId() == null)
			return true;
		boolean isMaster = Configuration.getInstance().isMaster();
		boolean stat = true;
		if(isMaster){
			if(timeToKeep == -1){
				stat = deleteAllTransactionFromSessionRuntime(dsr.getId());
			}
			else{
				stat = deleteAllTransactionFromSessionRuntimeByTime(dsr.getId(), timeToKeep);
			}
		}
		// The runtime with id "0" keeps its entry in the cache and in the handler; only its
		// transactions are cleared above.
		if (dsr.getId().equals("0"))
			return true;
		ArrayList list = (ArrayList)sessionRuntimeMap.get(dsr.getDataSesParadigmId());
		if (list == null)
			return false;
		DataSessionRuntime dstemp = null;
		for (int i = 0; i < list.size(); i++){
			dstemp = (DataSessionRuntime)list.get(i);
			if (dstemp.getId().equals(dsr.getId())){
				// The cache entries are dropped even if the handler fails; only the return value
				// shows the failure. If no list entry matches, just the transaction-deletion
				// result is returned.
				stat = stat && persist.removeRuntimeDataSession(dsr.getId());
				dsr.setSystemState(1);
				list.remove(i);
				idToSessionRuntimeMap.remove(dsr.getId());
				break;
			}
		}
		return stat;
	}
	
	public String[] getTransactionIdsForSessionRuntime(String sessionRuntimeId){
		if(sessionRuntimeId == null){
			return null;
		}
		return persist.getTransactionIdsForSessionRuntime(sessionRuntimeId);
	}
	
	public boolean addTransactionToSessionRuntime(String sessionRunId, String transRunId){
		if (sessionRunId == null || transRunId == null)
			return false;
		return persist.addTransactionToSessionRuntime(sessionRunId, transRunId);
	}
	
	public boolean deleteTransactionFromSessionRuntime(String sessionRunId, String transRunId){
		if (sessionRunId == null || transRunId == null)
			return false;
		return persist.deleteTransactionFromSessionRuntime(sessionRunId, transRunId);
	}
	
	public boolean deleteAllTransactionFromSessionRuntime(String sessionRunId){
		if (sessionRunId == null)
			return false;
		return persist.deleteAllTransactionFromSessionRuntime(sessionRunId);
	}
	
	public boolean deleteAllTransactionFromSessionRuntimeByTime(String sessionRunId, long timeToKeep){
		if (sessionRunId == null)
			return false;
		return persist.deleteAllTransactionFromSessionRuntimeByTime(sessionRunId, timeToKeep);
	}
	
	/**
	 * Only answers for session paradigms present in sessionMap.
	 */
	public String[] getTransactionParadigmForSessionPradigm(String sessionParadigmId){
		if (sessionParadigmId == null || sessionMap.get(sessionParadigmId) == null)
			return null;
		return persist.getTransactionParadigmForSessionPradigm(sessionParadigmId);
	}
	
	public String[] getSessionParadigmIdsForTransactionParadigm(String transactionParadigmId){
		if (transactionParadigmId == null)
			return null;
		return persist.getSessionParadigmIdsForTransactionParadigm(transactionParadigmId);
	}
	
	public String[] getTransactionParadigmForSessionRuntime(String sessionRuntimeId){
		if (sessionRuntimeId == null)
			return null;
		return persist.getTransactionParadigmForSessionRuntime(sessionRuntimeId);
	}
	
	/**
	 * The cached DataSession records the transaction paradigm before the handler is called, so the
	 * cache holds the link whatever the handler returns.
	 */
	public boolean addTransactionToSessionParadigm(String sessionPdgmId, String transPdgmId){
		if (sessionPdgmId == null || sessionMap.get(sessionPdgmId) == null || transPdgmId == null)
			return false;
		DataSession dataSession = (DataSession) sessionMap.get(sessionPdgmId);
		dataSession.addTransParadigmId(transPdgmId);
		return persist.addTransactionToSessionParadigm(sessionPdgmId, transPdgmId);
	}
	
	public boolean deleteTransactionFromSessionParadigm(String sessionPdgmId, String transPdgmId){
		if (sessionPdgmId == null || sessionMap.get(sessionPdgmId) == null || transPdgmId == null)
			return false;
		return persist.deleteTransactionFromSessionParadigm(sessionPdgmId, transPdgmId);
	}
	
	public boolean deleteAllTransactionFromSessionParadigm(String sessionPdgmId){
		if (sessionPdgmId == null || sessionMap.get(sessionPdgmId) == null)
			return false;
		return persist.deleteAllTransactionsFromSessionParadigm(sessionPdgmId);
	}
	
	/**
	 * Manual exercise against the manager from XpoLogicInitiator. It creates two workspaces, adds
	 * a session to the first, moves it to the second, and then renames and saves both objects.
	 */
	public static void main(String[] args){
		CtrlMgr mgr = XpoLogicInitiator.getInstance().getCtrlMgr();
		Workspace w = new Workspace();
		w.setName("new w");
		w.setDescription("Description");
		mgr.addWorkspace(w);
		Workspace w1 = new Workspace();
		w1.setName("new w1");
		w1.setDescription("Description11");
		mgr.addWorkspace(w1);
		
		DataSession ds = new DataSession();
		ds.setName("new ds");
		mgr.addDataSession(ds, w.getId());
		mgr.moveDataSession(ds.getId(), w.getId(), w1.getId());
		w1.setName("walla");
		mgr.saveWorkspace(w1);
		
		ds.setName("WALLASES");
		mgr.saveDataSession(ds);
		
		DataSessionRuntime dsr = new DataSessionRuntime();
		dsr.setDataSesParadigmId(ds.getId());
	}
	
	public boolean persistencyMediumOk(){
		return persist.persistencyMediumOk();
	}
	
	/**
	 * Only the database-backed handler exposes an account; every other handler gives null.
	 */
	public DBAccount getDbAccount(){
		if (persist instanceof CtrlMgrDbHandler)
			return ((CtrlMgrDbHandler)persist).getDbAccount();
		return null;
	}
	
	/**
	 * Persists the filter manager for the given transaction paradigm and session paradigm.
	 * 
	 * @param transParadigmId the id of the transaction paradigm
	 * @param sessionParadigmId the id of the session paradigm
	 * @param filterMan the filter manager being persisted.
	 */
	public void saveTransactionSessionFilter(String transParadigmId, String sessionParadigmId, FilterManager filterMan){
		// Incomplete arguments are ignored without any signal to the caller.
		if(transParadigmId == null || sessionParadigmId == null || filterMan == null){
			return; 
		}
		persist.saveTransactionSessionFilter(transParadigmId, sessionParadigmId, filterMan);
	}
	
	public FilterManager getTransactionSessionFilter(String transParadigmId, String sessionParadigmId){
		if(transParadigmId == null || sessionParadigmId == null){
			return null;
		}
		return persist.getTransactionSessionFilter(transParadigmId, sessionParadigmId);
	}
	
	/**
	 * Works only with an XML handler. It points the handler at the file and then refills the
	 * workspace and session maps, with sessions fetched in one call that receives this manager.
	 * The runtime maps stay empty here, and no session parent links are set.
	 */
	public void initMgrFromFile(String file){
		if (persist == null || !(persist instanceof CtrlMgrXMLHandler))
			return;
		((CtrlMgrXMLHandler)persist).setFilePath(file);
		wspaceMap = new HashMap();
		sessionMap = new HashMap();
		sessionRuntimeMap = new HashMap();
		idToSessionRuntimeMap = new HashMap();
		Workspace[] warr = persist.getWorkspaces();
		if (warr == null)
			return;
		for (int i = 0; i < warr.length; i++){
			wspaceMap.put(warr[i].getId(), warr[i]);
		}
		DataSession[] dsarr = ((CtrlMgrXMLHandler)persist).getDataSessions(this);
		for (int j = 0; j < dsarr.length; j++){
			sessionMap.put(dsarr[j].getId(), dsarr[j]);
		}
	}
	
	/**
	 * Same as initMgrFromFile, but reads workspaces and sessions from the element instead of a
	 * file.
	 */
	public void initMgrFromDescriptor(Element elem){
		if (persist == null || !(persist instanceof CtrlMgrXMLHandler))
			return;
		wspaceMap = new HashMap();
		sessionMap = new HashMap();
		sessionRuntimeMap = new HashMap();
		idToSessionRuntimeMap = new HashMap();
		Workspace[] warr = ((CtrlMgrXMLHandler)persist).getWorkspaces(elem);
		if (warr == null)
			return;
		for (int i = 0; i < warr.length; i++){
			wspaceMap.put(warr[i].getId(), warr[i]);
		}
		DataSession[] dsarr = ((CtrlMgrXMLHandler)persist).getDataSessions(this, elem);
		for (int j = 0; j < dsarr.length; j++){
			sessionMap.put(dsarr[j].getId(), dsarr[j]);
		}
	}
	
	public Element getWorkspacesDescriptor(Document doc, Workspace[] workSpaces, DataSession[] dataSessions){
		return persist.getWorkspacesDescriptor(doc, workSpaces, dataSessions);
	}
	
	public Element getDataSessionsDescriptor(Document doc, DataSession[] dataSessions){
		return persist.getDataSessionsDescriptor(doc, dataSessions);
	}
	
	/**
	 * Scans every workspace for an exact, case-sensitive name match. With duplicate names, which
	 * one is returned depends on HashMap order.
	 */
	public Workspace getWorkspaceByName(String wsName){
		if (wsName == null)
			return null;
		Workspace ws[] = getWorkspaces();
		for (int i = 0; i < ws.length; i++){
			if (ws[i].getName().equals(wsName))
				return ws[i];
		}
		return null;
	}
	
	/**
	 * Searches each workspace's sorted session list, so a session not listed on any cached
	 * workspace is never found.
	 */
	public DataSession getDataSessionByName(String dsName){
		if (dsName == null)
			return null;
		Workspace ws[] = getWorkspaces();
		if (ws == null)
			return null;
		DataSession[] ds;
		for (int i = 0; i < ws.length; i++){
			ds = getDataSessionsByWorkspace(ws[i].getId());
			if (ds != null){
				for (int j = 0; j < ds.length; j++){
					if (ds[j].getName().equals(dsName))
						return ds[j];
				}
			}
		}
		return null;
	}
	
	/**
	 * Resets the handler and empties the maps without reloading; an init method must run again to
	 * repopulate them.
	 */
	public void reset(){
		persist.reset();
		wspaceMap = new HashMap();
		sessionMap = new HashMap();
		sessionRuntimeMap = new HashMap();
		idToSessionRuntimeMap = new HashMap();
	}
	
	/**
	 * Checks the persistency medium whether the data session runtime passed exists or not
	 * @param sessionRuntimeId ID of the data session runtime to check
	 * @return true if the data session runtime exists, false otherwise.
	 */
	public boolean sessionRuntimeExists(String sessionRuntimeId){
		if(sessionRuntimeId == null){
			return false;
		}
		return persist.sessionRuntimeExists(sessionRuntimeId);
	}
	
	/**
	 * A session without its own permissions inherits its parent workspace's permissions; the
	 * result is null if neither exists.
	 */
	public ModuleMemberPermissions getDataSessionPermissions(DataSession ds){
		ModuleMemberPermissions perms = ds.getPermissions();
		if (perms == null){
			String parentId = ds.getParentWorkspaceId();
			Workspace parent = getWorkspaceById(parentId);
			if (parent != null)
				perms = parent.getPermissions();
		}
		return perms;
	}
	
	/**
	 * Starts with the workspace's own metadata and, when searchInDescendants is set, adds each
	 * member session's metadata. If the workspace's own set is null, the first non-null session
	 * set becomes the result and later sets are added into it.
	 */
	public HashSet getWorkspaceMetaData(Workspace ws, boolean searchInAncestors, boolean searchInDescendants){
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		HashSet result = metaDataMgr.getMetaDatasByXplgObject("Workspace", ws.getId());
		List dataSessions = ws.getMembers();
		if (searchInDescendants && dataSessions != null){
			DataSession ds = null;
			HashSet tmp= null;
			for (int i = 0; i < dataSessions.size(); i++){
				ds = (DataSession)dataSessions.get(i);
				tmp = metaDataMgr.getMetaDatasByXplgObject("DataSession", ds.getId());
				if (tmp != null){
					if (result == null)
						result = tmp;
					else
						result.addAll(tmp);
				}
			}
			return result;
		}
		return result;
	}
	
	/**
	 * Merges the session's own metadata with its parent workspace's metadata; either may be the
	 * only source when the other is null.
	 */
	public HashSet getDataSessionMetaData(DataSession ds, boolean searchInAncestors,boolean searchInDescendants){
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		HashSet result = metaDataMgr.getMetaDatasByXplgObject("DataSession", ds.getId());
		String parentId = ds.getParentWorkspaceId();
		Workspace parent = getWorkspaceById(parentId);
		if (parent != null){
			if (result == null){
				result = metaDataMgr.getMetaDatasByXplgObject("Workspace", parent.getId());
			}
			else {
				HashSet set = metaDataMgr.getMetaDatasByXplgObject("Workspace", parent.getId());
				if (set != null && !set.isEmpty())
					result.addAll(set);
			}
		}
		return result;
	}
	
	/**
	 * Adds, for every session paradigm containing this transaction paradigm, that session's
	 * metadata merged with its workspace's metadata.
	 */
	public HashSet getTransactionParadigmMetaData(TransactionParadigm tran, boolean searchInAncestors){
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		HashSet result = metaDataMgr.getMetaDatasByXplgObject("TransactionParadigm", tran.getId());
		String[] sessionIds = getSessionParadigmIdsForTransactionParadigm(tran.getId());
		DataSession ds = null;
		for (int i = 0; sessionIds != null && i < sessionIds.length; i++){
			ds = getDataSessionById(sessionIds[i]);
			if (ds != null){
				if (result == null)
					result = getDataSessionMetaData(ds, searchInAncestors, false);
				else {
					HashSet set = getDataSessionMetaData(ds, searchInAncestors, false);
					if (set != null && !set.isEmpty())
						result.addAll(set);
				}
			}
		}
		return result;
	}
	
	/**
	 * Workspaces are merged first so that checkForDataSessionChanged can find newly added parent
	 * workspaces in wspaceMap; sessions are merged before runtimes.
	 */
	public synchronized void checkForChanged(){
		checkForWorkspacesChanged();
		checkForDataSessionChanged();
		checkForDataSessionRuntimeChanged();
	}
	
	/**
	 * For each workspace the handler reports, a deleted one is removed from the cache alone, an
	 * unseen one is added, and a known one copies the new fields through set, so existing
	 * references see the update.
	 */
	protected synchronized void checkForWorkspacesChanged(){
		Workspace[] workspaces = persist.getUpdatedWorkspaces();
		if (workspaces == null)
			return;
		Workspace ws = null;
		Workspace oldWs = null;
		for (int i = 0; i < workspaces.length; i++){
			ws = workspaces[i];
			oldWs = (Workspace)wspaceMap.get(ws.getId());
			if (ws.isDeleted()){
				removeChangeWorkspace(oldWs);
			}
			else if (oldWs == null)
				wspaceMap.put(ws.getId(), ws);
			else
				oldWs.set(ws);
		}
	}
	
	/**
	 * Cache-only removal with no handler calls: each child session is dropped before the workspace
	 * itself.
	 */
	protected void removeChangeWorkspace(Workspace ws){
		if (ws == null)
			return;
		String[] ds = ws.getSessIdLst();
		for (int i = 0; i < ds.length; i++){
			removeChangeDataSession(ds[i], ws);
		}
		ws.setSystemState(1);
		wspaceMap.remove(ws.getId());
	}
	
	/**
	 * Passes false for each runtime because the whole runtime list is removed right after. The
	 * session is detached from the given workspace or, if none is given, from its recorded parent.
	 */
	protected void removeChangeDataSession(String sessionId, Workspace ws){
		DataSession ds = getDataSessionById(sessionId);
		if (ds == null)
			return;
		DataSessionRuntime[] dsr = getDataSessionRuntimeForSessionPgm(sessionId);
		if (dsr != null && dsr.length > 0) {
			for(int i = 0; i < dsr.length; i++){
				removeChangeRuntimeDataForSession(dsr[i], false);
			}
		}
		sessionRuntimeMap.remove(ds.getId());
		ds.setSystemState(1);
		String wsId = ds.getParentWorkspaceId();
		if (ws == null)
			ws = getWorkspaceById(wsId);
		if (ws != null)
			ws.removeDataSession(sessionId);
		sessionMap.remove(sessionId);
	}
		
	/**
	 * On the master node the runtime's transactions are deleted through the handler. The runtime
	 * with id "0" stays cached; any other runtime is marked and unindexed, and is removed from its
	 * paradigm's list only when removeFromList is true.
	 */
	protected void removeChangeRuntimeDataForSession(DataSessionRuntime dsr, boolean removeFromList){
		if (dsr == null)
			return;
		boolean isMaster = Configuration.getInstance().isMaster();
		if (isMaster) {
			deleteAllTransactionFromSessionRuntime(dsr.getId());
		}
		if (dsr.getId().equals("0"))
			return;
		dsr.setSystemState(1);
		idToSessionRuntimeMap.remove(dsr.getId());
		if(removeFromList){
			ArrayList list = (ArrayList)sessionRuntimeMap.get(dsr.getDataSesParadigmId());
			if (list == null)
				return;
			DataSessionRuntime dstemp = null;
			for (int i = 0; i < list.size(); i++){
				dstemp = (DataSessionRuntime)list.get(i);
				if (dstemp.getId().equals(dsr.getId())){
					list.remove(i);
					break;
				}
			}
		}
	}
	
	/**
	 * A deleted session is removed from the cache, an unseen one is added and attached to its
	 * parent workspace if cached, and a known one copies the new fields through set.
	 */
	protected void checkForDataSessionChanged(){
		DataSession[] dataSessions = persist.getUpdatedDataSessionsByWorkspace(null);
		if (dataSessions == null)
			return;
		DataSession ds = null;
		DataSession oldDs = null;
		Workspace ws = null;
		for (int i = 0; i < dataSessions.length; i++){
			ds = dataSessions[i];
			oldDs = (DataSession)sessionMap.get(ds.getId());
			ws = (Workspace)wspaceMap.get(ds.getParentWorkspaceId());
			if (ds.isDeleted()){
				removeChangeDataSession(ds.getId(), ws);
			}
			else if (oldDs == null){
				if (ws != null)
					ws.addDataSessionId(ds.getId());
				sessionMap.put(ds.getId(), ds);
			}
			else
				oldDs.set(ds);
		}
	}
	
	/**
	 * For a deleted runtime, the cached object is removed, and removeChangeRuntimeDataForSession
	 * ignores null when the runtime is not cached. An unseen runtime is added to its paradigm's
	 * list, which is created if needed. A known runtime copies the new fields through set.
	 */
	protected void checkForDataSessionRuntimeChanged(){
		ArrayList updatedList = persist.getUpdatedDataSessionRuntimeForSessionPgm(null);
		if (updatedList == null)
			return;
		DataSessionRuntime dsr = null;
		DataSessionRuntime oldDsr = null;
		for (int i = 0; i < updatedList.size(); i++){
			dsr = (DataSessionRuntime)updatedList.get(i);
			oldDsr = getDataSessionRuntimeById(dsr.getId());
			ArrayList list = (ArrayList)sessionRuntimeMap.get(dsr.getDataSesParadigmId());
			if (dsr.isDeleted()){
				removeChangeRuntimeDataForSession(oldDsr, true);
			}
			else if (oldDsr == null){
				if (list == null){
					list = new ArrayList();
					sessionRuntimeMap.put(dsr.getDataSesParadigmId(), list);
				}
				// Removing an equal entry before adding keeps the list free of duplicates by
				// equals and moves that runtime to the end.
				if (list.contains(dsr))
					list.remove(dsr);
				list.add(dsr);
				idToSessionRuntimeMap.put(dsr.getId(), dsr);
			}
				
			else
				oldDsr.set(dsr);
		}
	}
	
	/**
	 * Orders newest createdTime first; the same reference or equal times give 0, and null sorts
	 * first.
	 */
	private static Comparator runtimeExcuteTimeComparator = new Comparator(){
		public int  compare(Object o1, Object o2) {
			if (o1 == o2) {
				return 0;
			}
			if (o1 == null) {
				return -1;
			}
			if (o2 == null) {
				return 1;
			}
			DataSessionRuntime h1 = (DataSessionRuntime) o1;
			DataSessionRuntime h2 = (DataSessionRuntime) o2;
			// Newest first; equal creation times return 0.
			if (h1.getCreatedTime() == h2.getCreatedTime())
				return 0;
			return h1.getCreatedTime() > h2.getCreatedTime() ? -1 : 1;
		}
	};
	
	/**
	 * Collects the runtimes of every session into one new list sorted newest first; the runtime
	 * objects themselves are the cached ones.
	 */
	public List getSessionRuntimesIdbyexcutedTime(){
		List result = new ArrayList();
		if(sessionRuntimeMap.isEmpty()){
			return result;
		}
		Iterator it = sessionRuntimeMap.keySet().iterator();
		while(it.hasNext()){
			String tranId = (String)it.next();
			// Keys that are null, empty or "0" are skipped, so those runtime lists never appear in
			// the result.
			if(tranId !=null&& tranId.length() !=0 && !tranId.equals("0")){
				List list = (ArrayList)sessionRuntimeMap.get(tranId);
				if(list !=null && !list.isEmpty() )
					result.addAll(list);
			}
		}
		if(!result.isEmpty()){
			Collections.sort(result,runtimeExcuteTimeComparator);
		}
		return result;
	}
	
}
