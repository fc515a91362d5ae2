/*
 * Imports logs from a remote node as proxy log browsers. updateBuilder either builds one
 * ProxyLogBrowser for remoteLogId, or, when no single log is set, counts every log to import: the
 * directly chosen log ids plus all members of the chosen modules, which are fetched from the
 * remote node into remoteModules. save then rebuilds the chosen modules as new local folders, with
 * their logs, and adds the chosen top-level logs, through SiteAdministrator, posting progress text
 * to JobStatus when one is set. updateBuildersLog is reused for every log and leaves its result in
 * the inherited log browser manager. Because of this, each caller resets logBrowserID first and
 * reads getLogBrowserManager right after the call. saveModules does nothing unless remoteModules
 * was filled earlier.
 */
package zalmerio.eye.admin.builders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.RemoteAdminHelper;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.messaging.producers.data.GetModulesMembersProducerHandler;
import zalmerio.eye.remote.ProxyDataBuilder;
import zalmerio.eye.remote.ProxyLogBrowser;

public class RemoteLogBuilder extends LogBrowserBuilder 
{
	/**
	 * When null, updateBuildersLog generates a new ID, so the save loops set it to null before
	 * each log.
	 */
	protected String logBrowserID;
	protected String name;
	protected String description;
	protected String hostAddr;
	protected String port ;
	protected String protocol = "http";
	protected String remoteLogId;
	protected String remoteModuleId;
	protected String remoteZalmeRioId = "";
	protected String remoteContext = "logeye";
	protected String userName;
	protected String password;
	protected JobStatus status;
	protected String moduleId;
	/**
	 * Only the key sets of remoteModulesIds and remoteLogsIds are read here, as the chosen remote
	 * module and log ids.
	 */
	protected HashMap remoteModulesIds;
	protected HashMap remoteLogsIds ;
	/**
	 * Remote module id to Module, as returned by the modules-members request; used for lookups and
	 * child counts.
	 */
	protected HashMap remoteModules ;
	/**
	 * Total set by updateModulesAndLogs and shown as the denominator of the status progress text.
	 */
	protected int numberOfRemoteLogs = 0;
	/**
	 * Progress numerator; folders increase it as well as logs, and a nested folder adds two, once
	 * in the parent's loop and once inside saveModule.
	 */
	protected int numberOfSavedLogs = 0;
	/**
	 * Mixed into generated IDs and increased on each use and on each saved folder, so repeated
	 * names still give different IDs.
	 */
	protected int counter = 0;
	protected String remoteAccountId = "";
	protected HashSet applicationsIds = new HashSet();
	protected String host;
	public static final String PROXY_LOG_TYPE = "PROXY_LOG_TYPE";


	@Override
	public void updateBuilder() throws  ZalmerioBuilderException{
		// A set remoteLogId means a single-log import; otherwise the builder prepares a bulk
		// import of modules and logs.
		if(remoteLogId != null){
			updateBuildersLog();
		}
		else{
			updateModulesAndLogs();
		}
	}
	
	
	protected void updateBuildersLog() throws  ZalmerioBuilderException
	{
		updateBuildersLog(getRemoteLogId(), getName(), getDescription());
	}
	protected void updateBuildersLog(String logId, String logName, String logDesc) throws ZalmerioBuilderException
	{
		ProxyLogBrowser logBrowser = new ProxyLogBrowser();
    	if(getLogBrowserID() == null)
			setLogBrowserID(RemoteAdminHelper.generateID(logName, counter++));
    	logBrowser.setID(getLogBrowserID());
		logBrowser.setName(logName);
		logBrowser.setDescription(logDesc);
		logBrowser.setType(PROXY_LOG_TYPE);
		ProxyDataBuilder pds  =  createDataBuilder(logId);
		// The account id is passed on only when it is non-empty, matching the first branch of the
		// source choice below.
		if(remoteAccountId != null && remoteAccountId.length() > 0){
			pds.setRemoteAccountId(remoteAccountId);		
		}
		pds.initProxyBuilder();
		try
		{
			LogBrowsingManager lb = null;
			// The source is chosen in order: a non-empty account id, then a non-empty
			// remoteZalmeRioId, then the protocol, host, port and context fields. remoteZalmeRioId
			// starts as "", so the direct host path applies unless it is set.
			if(remoteAccountId != null && remoteAccountId.length() > 0){
				lb = logBrowser.getLbmFromRemote (remoteAccountId, logId, true);
			}
			else if(remoteZalmeRioId != null && remoteZalmeRioId.length() != 0){
				lb= logBrowser.getLbmFromRemote (remoteZalmeRioId, logId);
			}
			else{
				lb= logBrowser.getLbmFromRemote (getProtocol(), getHostAddr(), getPort(), getRemoteContext(), logId);
			}
			logBrowser.setLogBrowsingManager(lb);
			logBrowser.setLinearDataBuilder(pds);
			logBrowser.setUsingProxy(false);
			// An empty name, as saveLogs passes, takes the remote manager's name, and the ID is
			// remade from that name, replacing the one made from "".
			if(logName == null || logName.length() == 0){
				logBrowser.setName(lb.getName());
				setLogBrowserID(RemoteAdminHelper.generateID(lb.getName()));
				logBrowser.setID(getLogBrowserID());
			}
			logBrowser.setHost(getHost());
			setLogBrowserManager(logBrowser);
		}
		catch (Exception e)
		{
			// On any failure setLogBrowserManager is not reached, so the previous manager stays in
			// place and the error is rethrown with its cause.
			e.printStackTrace();
			throw new ZalmerioBuilderException(e.getMessage(), e);
		}
		
	}
	protected void updateModulesAndLogs() throws ZalmerioBuilderException
	{
		// Direct logs are counted first. For example, 3 log ids plus one chosen module with 2
		// members, one of them a submodule holding 4 members, gives 3 + 2 + 4 = 9.
		numberOfRemoteLogs = remoteLogsIds == null ? 0 : remoteLogsIds.size();
		if(remoteModulesIds == null)
			return;
		{
			try {
				updateRemoteModules();
			} catch (Exception e) {
				// A failed fetch is logged and ends the update with an error. If remoteModules
				// stays null otherwise, the total counts direct logs only.
				log.error("Failed to update remote modules", e);
				throw new ZalmerioBuilderException("Failed to update remote modules", e);
			}
			if(remoteModules == null)
				return;
			Iterator it = remoteModulesIds.keySet().iterator();
			String modId = null;
			Module mod = null;
			while(it.hasNext()){
				modId = (String)it.next();
				mod = (Module)remoteModules.get(modId);
				// Chosen module ids missing from the fetched map add nothing to the total.
				if(mod != null)
					numberOfRemoteLogs += getChildrenCount(mod, true);
			}
		}
	}
	/**
	 * Every direct member is counted, folders and logs alike. With recurse, each member of type
	 * "Module" also adds its own count, looked up in remoteModules, and an id that is not found
	 * adds 0.
	 */
	protected int getChildrenCount(Module module, boolean recurse){
		int result = 0;
		if(module == null)
			return result;
		result = module.getModuleMembers().size();
		if(!recurse){
			return result;
		}
		Module mod = null;
		for(int i = 0; i < module.getModuleMembers().size(); i++){
			ModuleMember mm = (ModuleMember)module.getModuleMembers().get(i);
			String memberId = mm.getId();
			if(mm.getType().equals("Module")){
				mod = getModule(memberId);
				result += getChildrenCount(mod, recurse);
			}
		}
		return result;
	}
	protected Module getModule(String id){
		if(id != null && remoteModules != null)
			return (Module)remoteModules.get(id);
		return null;
	}
	public void updateRemoteModules() throws Exception{
		XplgNode xplgNode = getXplgNode();
		if(xplgNode == null){
			return;
		}
		GetModulesMembersProducerHandler handler = new  GetModulesMembersProducerHandler();
		ZalmeRioClientCommunication comm = xplgNode.createZalmeRioClientCommunication();
		// Credentials are set on the connection only when a non-empty user name is present.
		if(userName != null && userName.length() > 0){
			comm.setUser(userName);
			comm.setPassword(password);
		}
		// The request runs as connect, send, close, and only then are the fetched modules stored.
		comm.connect();
		ZalmeRioMessageExecuter executer = comm.createZalmeRioMessageExecuter();
		executer.sendMessage(handler);
		comm.close();
		setRemoteModules(handler.getModules());
	}
	/**
	 * Renames only the module whose id equals remoteModuleId, and clears the id of whatever module
	 * was found.
	 */
	protected void updateModule(HashMap modules, String modId, Module parentModule){
		Module mod = (Module)modules.get(modId);
		if(mod == null){
			return;
		}
		if(mod.getId() != null && mod.getId().equals(remoteModuleId)){
			mod.setName(getName());
			mod.setDescription(getDescription());
		}
		mod.setId(null);
	}
	public void save(Module parentModule){
		// Progress restarts at 0; modules are saved before the top-level logs, and both re-read
		// parentModule by its id.
		numberOfSavedLogs = 0;
		saveModules(parentModule);
		saveLogs(parentModule);
	}
	protected XplgNode getXplgNode(){
		XplgNode xplgNode = null;
		// A node already known to the cloud manager by remoteZalmeRioId is used first. Otherwise a
		// node is built from the host fields, with hostAddr as its id, name and host.
		if(getRemoteZalmeRioId() != null){
			xplgNode = SiteManagment.getInstance().getCloudMgr().getNodeById(getRemoteZalmeRioId());
		}
		if(xplgNode == null){
			xplgNode =  new XplgNode();
			xplgNode.setId(hostAddr);
			xplgNode.setName(hostAddr);
			xplgNode.setHost(hostAddr);
			xplgNode.setPort(port);
			xplgNode.setUserName(userName);
			xplgNode.setPassword(password);
			xplgNode.setContext(remoteContext);
			xplgNode.setContype(protocol);
			xplgNode.setAutoLogin(true);
		}
		return xplgNode;
	}
	public void saveModules(Module parentModule){
		if(remoteModulesIds == null)
			return;
		Iterator it = remoteModulesIds.keySet().iterator();
		String modId = null;
		while(it.hasNext()){
			modId = (String)it.next();
			saveModule(modId, parentModule);
		}
	}
	public void saveLogs(Module parentModule){
		if(remoteLogsIds == null)
			return;
		SiteAdministrator admin = SiteManagment.getAdminInstance();
		Iterator it = remoteLogsIds.keySet().iterator();
		String logId = null;
		String newLogId = null;
		List newLogIds = new ArrayList();
		while(it.hasNext()){
			try {
				logId = (String)it.next();
				// Clearing the ID and passing an empty name makes updateBuildersLog create a fresh
				// ID and take the remote log's own name.
				setLogBrowserID(null);
				updateBuildersLog(logId, "", "");
				numberOfSavedLogs++;
				if(status != null){
					status.setCurrentStatus(new StringBuilder().append("adding log ").append((getLogBrowserManager()).getName())
							.append(" (").append(numberOfSavedLogs).append("/").append(numberOfRemoteLogs).append(")").toString());
				}
				// The parent is re-read from the site manager by id before each add, so the add
				// uses the instance it currently holds.
				parentModule = SiteManagment.getInstance().getModuleFromId(parentModule.getId());
				newLogId = admin.addLogBrowser((getLogBrowserManager()), parentModule);
				// Only non-empty ids returned by addLogBrowser are collected.
				if(newLogId != null && newLogId.length() > 0){
					newLogIds.add(newLogId);
				}
			}
			catch (Exception e)
			{
				log.error("Failed to save remote log browsing manager for log "+logId, e);
			}
		}
		int numLogs = newLogIds.size();
	}
	public void saveModule(String modId, Module parentModule){
		if(modId == null || remoteModules == null)
			return;
		Module mod = (Module)remoteModules.get(modId);
		if(mod == null){
			return;
		}
		// Only the chosen root module takes the user's name and description, and only values that
		// are non-empty.
		if(modId.equals(remoteModuleId)){
			if(getName() != null && getName().length()> 0)
				mod.setName(getName());
			if(getDescription() != null && getDescription().length() > 0)
				mod.setDescription(getDescription());
		}
		String modName = mod.getName();
		String modDesc = mod.getDescription();

		try {
			SiteAdministrator admin = SiteManagment.getAdminInstance();
			List list = mod.getModuleMembers();
			// A new Module with only the name and description is added, so the remote id and
			// member list are not copied; the original members are kept in list for the loop
			// below.
			mod = new Module();
			mod.setName(modName);
			mod.setDescription(modDesc);
			counter++;
			if(status != null){
				status.setCurrentStatus(new StringBuilder().append("adding folder ").append(mod.getName())
						.append(" (").append(numberOfSavedLogs).append("/").append(numberOfRemoteLogs).append(")").toString());
			}
			parentModule = SiteManagment.getInstance().getModuleFromId(parentModule.getId());
			numberOfSavedLogs++;
			Thread.sleep(1);
			String newModId = admin.addModule(mod, parentModule);
			// moduleId records the new local id of the chosen root module only.
			if(modId.equals(remoteModuleId))
				moduleId = newModId;
			if(list == null){
				return;
			}
			ModuleMember mm = null;
			for(int i = 0; i < list.size(); i++){
				// mod is re-read by its id on each pass, so nested folders and logs are added
				// under the instance the site manager holds.
				mod = SiteManagment.getInstance().getModuleFromId(mod.getId());
				mm = (ModuleMember)list.get(i);
				// Members of type "Module" recurse into saveModule, members of type "Log" become
				// proxy log browsers, and members of any other type are skipped.
				if(mm.getType().equals("Module")){
					numberOfSavedLogs++;
					saveModule(mm.getId(), mod);
				}
				else if(mm.getType().equals("Log")){
					setLogBrowserID(null);
					// Log members keep their remote name and description, so a non-empty name is
					// used as given.
					updateBuildersLog(mm.getId(), mm.getName(), mm.getDescription());
					numberOfSavedLogs++;
					if(status != null){
						status.setCurrentStatus(new StringBuilder().append("adding log ").append((getLogBrowserManager()).getName())
								.append(" (").append(numberOfSavedLogs).append("/").append(numberOfRemoteLogs).append(")").toString());
					}
					admin.addLogBrowser((getLogBrowserManager()), mod);
				}
			}
		}
		catch (Exception e) {
			// An exception ends the remaining members of this module only; it is not rethrown, so
			// saveModules goes on with the other chosen modules.
			log.error("Failed to save module "+mod.getId(), e);
		}

	}
	/**
	 * Copies the connection fields as they are, but a null user name or password leaves the
	 * builder's own value unchanged.
	 */
	protected ProxyDataBuilder createDataBuilder(String _remoteLogId){
		ProxyDataBuilder ds = new ProxyDataBuilder();
		ds.setHost(getHostAddr());
		ds.setPort(getPort());
		ds.setRemoteLogId(_remoteLogId);
		ds.setRemoteZalmeRioId(getRemoteZalmeRioId());
		ds.setContext(getRemoteContext());
		ds.setProtocol(getProtocol());
		if(getUserName() != null)
			ds.setUserName(getUserName());
		if(getPassword() != null)
			ds.setPassword(getPassword());
		return ds;
	}	
	public static void main(String[] args)
	{
	}
	/**
	 * @return Returns the logBrowserId.
	 */
	public String getLogBrowserID() {
		return logBrowserID;
	}
	/**
	 * @param logBrowserId The logBrowserId to set.
	 */
	public void setLogBrowserID(String logBrowserId) {
		this.logBrowserID = logBrowserId;
	}
	/**
	 * @return Returns the description.
	 */
	public String getDescription() {
		return description;
	}
	/**
	 * @param description The description to set.
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	/**
	 * @return Returns the host.
	 */
	public String getHostAddr() {
		return hostAddr;
	}
	/**
	 * @param host The host to set.
	 */
	public void setHostAddr(String host) {
		this.hostAddr = host;
	}
	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return name;
	}
	/**
	 * @param name The name to set.
	 */
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * @return Returns the port.
	 */
	public String getPort() {
		return port;
	}
	/**
	 * @param port The port to set.
	 */
	public void setPort(String port) {
		this.port = port;
	}
	/**
	 * @return Returns the remoteLogId.
	 */
	public String getRemoteLogId() {
		return remoteLogId;
	}
	/**
	 * @param remoteLogId The remoteLogId to set.
	 */
	public void setRemoteLogId(String remoteLogId) {
		this.remoteLogId = remoteLogId;
	}
	/**
	 * @return Returns the remoteModuleId.
	 */
	public String getRemoteModuleId() {
		return remoteModuleId;
	}
	/**
	 * @param remoteModuleId The remoteModuleId to set.
	 */
	public void setRemoteModuleId(String remoteModuleId) {
		this.remoteModuleId = remoteModuleId;
	}
	/**
	 * @return Returns the remoteContext.
	 */
	public String getRemoteContext() {
		return remoteContext;
	}
	/**
	 * @param remoteContext The remoteContext to set.
	 */
	public void setRemoteContext(String remoteContext) {
		this.remoteContext = remoteContext;
	}
	public String getRemoteZalmeRioId() {
		return remoteZalmeRioId;
	}
	public void setRemoteZalmeRioId(String remoteZalmeRioId) {
		this.remoteZalmeRioId = remoteZalmeRioId;
	}
	public String getProtocol() {
		return protocol;
	}
	public void setProtocol(String protocol) {
		// A null or empty protocol falls back to "http", the field's default.
		if(protocol == null || protocol.length() == 0)
			protocol = "http";
		this.protocol = protocol;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public JobStatus getStatus() {
		return status;
	}
	public void setStatus(JobStatus status) {
		this.status = status;
	}
	public String getModuleId() {
		return moduleId;
	}
	public void setModuleId(String moduleId) {
		this.moduleId = moduleId;
	}
	public HashMap getRemoteLogsIds() {
		return remoteLogsIds;
	}
	public void setRemoteLogsIds(HashMap remoteLogsIds) {
		this.remoteLogsIds = remoteLogsIds;
	}
	public HashMap getRemoteModulesIds() {
		return remoteModulesIds;
	}
	public void setRemoteModulesIds(HashMap remoteModulesIds) {
		this.remoteModulesIds = remoteModulesIds;
	}
	public int getNumberOfRemoteLogs() {
		return numberOfRemoteLogs;
	}
	public void setNumberOfRemoteLogs(int numberOfRemoteLogs) {
		this.numberOfRemoteLogs = numberOfRemoteLogs;
	}
	public HashMap getRemoteModules() {
		return remoteModules;
	}
	public void setRemoteModules(HashMap remoteModules) {
		this.remoteModules = remoteModules;
	}
	public String getRemoteAccountId() {
		return remoteAccountId;
	}
	public void setRemoteAccountId(String remoteAccountId) {
		this.remoteAccountId = remoteAccountId;
	}
	public HashSet getApplicationsIds() {
		return applicationsIds;
	}
	public void setApplicationsIds(HashSet applicationsIds) {
		this.applicationsIds = applicationsIds;
	}
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
}
