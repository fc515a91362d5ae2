/*
 * Groups configured logs and reports by the machine they read from, building a map from host
 * string to Host objects. The public entry points take no argument (all log browsers), log id
 * strings or ModuleMember objects; each narrower form resolves its input and passes it on to
 * getLogsByHosts(ModuleMember[]). That method, and getReportsByHosts, work out a host for each
 * item and pass it to updateHost, which keeps one Host per host string in the shared map. Logs
 * whose host cannot be found are filed under "localhost". Failures are logged and whatever was
 * gathered so far is returned.
 */
package zalmerio.eye.util.hosts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.XpoDriverInfo;
import zalmerio.eye.media.db.XpoDriversManager;
import zalmerio.eye.media.db.admin.DBAccountBuilder;
import zalmerio.eye.media.db.admin.DBAccountBuilderFactory;
import zalmerio.eye.media.ftp.FTPAccount;
import zalmerio.eye.media.http.HttpAccount;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportSourceInfo;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class HostsHelper{

	final protected static Logger log = Logger.getLogger(HostsHelper.class);
	
	
	/**
	 * Returns the clean (unprefixed) log ids of the Host whose host string equals the argument,
	 * stopping at the first match; an unknown host gives an empty set. Every call rebuilds the
	 * full host list from all log browsers.
	 */
	public static Set getHostLogs(String host){
		Set logs = new HashSet();
		Set hosts = getHostsByLogs();
		Iterator it = hosts.iterator();
		Host hostObj = null;
		while(it.hasNext()){
			hostObj = (Host)it.next();
			if(host.equals(hostObj.getHost())){
				logs.addAll(hostObj.getCleanLogIds());
				break;
			}
		}
		
		return logs;
	}

	
	/**
	 * Builds the host set from every log browser; if fetching them throws, the error is logged and
	 * an empty set is returned.
	 */
	public static Set getHostsByLogs(){
		Set hostsSet = new HashSet();

		try{
			ModuleMember[] logs = SiteManagment.getInstance().getAllLogBrowsersIds();
			hostsSet = getHostsByLogs(logs);
			

		}catch(Exception e){
			log.error("Failed to update hosts list" , e);
		}
		return hostsSet;
	}

	/**
	 * A null array means all logs. Ids that resolve to null or throw are skipped, and the error is
	 * logged per id, so one bad id does not drop the rest.
	 */
	public static Set getHostsByLogs(String[] logIds){
		if(logIds == null)
			return getHostsByLogs();
		
		List list = new LinkedList();
		SiteManagment mgmt = SiteManagment.getInstance();
		ModuleMember l = null;
		for(int i=0; i <logIds.length; i++){
			try{
				l = mgmt.getModuleMember(logIds[i]);
				if(l != null)
					list.add(l);
			}catch(Exception e){
				log.error("Failed to get module member from id " + logIds[i] , e);
			}
		}
		
		return getHostsByLogs((ModuleMember[])list.toArray( new ModuleMember[list.size()]));
	}
	
	/**
	 * The result holds the Host values of the log-by-host map, without their host-string keys.
	 */
	public static Set getHostsByLogs(ModuleMember[] logs){
		HashMap logsByHosts = getLogsByHosts(logs);
		Collection hosts = logsByHosts.values();
		Set hostsSet = new HashSet();
		hostsSet.addAll(hosts);
		return hostsSet;
	}
	
	/**
	 * Same lookup as getHostsByLogs() but keeps the map keyed by host string; an empty map is
	 * returned if listing log browsers throws.
	 */
	public static HashMap getLogsByHosts(){
		HashMap hosts = new HashMap();

		try{
			ModuleMember[] logs = SiteManagment.getInstance().getAllLogBrowsersIds();
			hosts = getLogsByHosts(logs);
			
		}catch(Exception e){
			log.error("Failed to update hosts list" , e);
		}
		return hosts;
	}
	
	/**
	 * Resolves ids the same way as getHostsByLogs(String[]); a null array falls back to every log
	 * browser.
	 */
	public static HashMap getLogsByHosts(String[] logIds){
		if(logIds == null)
			return getLogsByHosts();
		List list = new LinkedList();
		ModuleMember l = null;
		SiteManagment mgmt = SiteManagment.getInstance();
		for(int i=0; i <logIds.length; i++){
			try{
				l = mgmt.getModuleMember(logIds[i]);
				if(l != null)
					list.add(l);
			}catch(Exception e){
				log.error("Failed to get module member from id " + logIds[i] , e);
			}
		}
		
		return getLogsByHosts((ModuleMember[])list.toArray( new ModuleMember[list.size()]));
	}

	/**
	 * For each log the host is tried in this order: the account, then the DataSource "machine"
	 * attribute, then the RemoteZalmerio "host" attribute, then NameExpression dirs under the
	 * DataBuilder. Logs without a browser element are skipped. Any exception ends the loop, and
	 * the hosts gathered so far are returned.
	 */
	public static HashMap getLogsByHosts(ModuleMember[] logs){
		HashMap hosts = new HashMap();

		try{
			ModuleMember currentLog = null;
			String host = null, id = null, name = null;
			Element browserElement = null, accountElement = null, dataSourceElement= null, remoteZalmerioElement = null, dataBuilderElement = null;
			// Set when NameExpression handling has already filed the log under one or more hosts,
			// so the single updateHost call after the lookup chain is skipped.
			boolean updatedHost = false;
			if(logs != null){

				for(int i=0; i <logs.length; i++){
					updatedHost = false;
					currentLog = logs[i];
					id = currentLog.getId();
					browserElement = SiteManagment.getInstance().getBrowserElem(id, false);
					if(browserElement != null){
						// Reset for each log so a host found for an earlier log does not leak into
						// this one.
						host = null;
						name = null;
						accountElement = XMLUtil.getElementByTagName(browserElement, "Account");
						if(accountElement != null){
							String accountId = accountElement.getAttribute("id");
							Account account = AddressBook.getInstance().getAccountById(accountId);
							if(account instanceof TelnetAccount){
								host = ((TelnetAccount)account).getHost();
								name = account.getAccountName();
							}else if(account instanceof FTPAccount){
								host = ((FTPAccount)account).getHost();
								name = account.getAccountName();
							}else if(account instanceof HttpAccount){
								// For HTTP accounts only the host part of the URL is kept, so
								// different ports or paths on one machine share a Host.
								host = ((HttpAccount)account).getUrl().getHost();
								name = account.getAccountName();
							}else if(account instanceof DBAccount){
								XpoDriversManager driverMgr = XpoDriversManager.getInstance();
								// A DB account's host comes from a builder for its driver type; if
								// the driver id is unknown, host stays null and the later sources
								// are tried.
								XpoDriverInfo driverInfo = driverMgr.getDriverById(((DBAccount)account).getDriverType());
								if(driverInfo != null){
									DBAccountBuilder builder = DBAccountBuilderFactory.createDBAccountBuilder(driverInfo);
									builder.updateFromAccount((DBAccount)account);
									host = builder.getHost();
									name = account.getAccountName();
								}
							}
						}
						
						//couldnt find the host from account, let's search some other source
						
						if(host == null){
							dataSourceElement = XMLUtil.getElementByTagName(browserElement, "DataSource");
							if(dataSourceElement != null){
								String machine = dataSourceElement.getAttribute("machine");
								// An empty "machine" attribute counts as absent, so the chain
								// moves on to the RemoteZalmerio element.
								if(machine != null && machine.length() > 0){
									host = machine;
									name = machine;
								}
							}
						}
						
						//couldnt find the host from account, let's search some other source
						
						if(host == null){
							remoteZalmerioElement = XMLUtil.getElementByTagName(browserElement, "RemoteZalmerio");
							if(remoteZalmerioElement != null){
								String remoteHost = remoteZalmerioElement.getAttribute("host");
								if(remoteHost != null && remoteHost.length() > 0){
									host = remoteHost;
									name = remoteHost;
								}
							}
						}
						
						
						if(host == null){


							dataBuilderElement = XMLUtil.getFirstElementByTagName(browserElement, "DataBuilder");
							if(dataBuilderElement != null){
								Element recordsBuilderElement = XMLUtil.getFirstElementByTagName(dataBuilderElement, "RecordsBuilder");
								if(recordsBuilderElement != null){
									Element recordBuilderElement = XMLUtil.getFirstElementByTagName(recordsBuilderElement, "RecordBuilder");
									if(recordBuilderElement != null){
										dataSourceElement = XMLUtil.getFirstElementByTagName(recordBuilderElement, "DataSource");
										if(dataSourceElement != null){
											List nameExpressionElements = XMLUtil.getChildsElementsByTagName(dataSourceElement, "NameExpression");
											if(nameExpressionElements != null){
												// Directories listed directly under the record
												// DataSource take priority; a nested DataSource is
												// searched only when that list is empty.
												if(nameExpressionElements.size() > 0){
													updatedHost = handleNameExpressionElements(hosts, id, nameExpressionElements);
												}else{
													Element innerDataSourceElement = XMLUtil.getFirstElementByTagName(dataSourceElement, "DataSource");
													if(innerDataSourceElement != null){
														nameExpressionElements = XMLUtil.getChildsElementsByTagName(innerDataSourceElement, "NameExpression");
														if(nameExpressionElements != null){
															updatedHost = handleNameExpressionElements(hosts, id, nameExpressionElements);
														}
													}
												}
											}
										}
									}
								}
							}

						}
						
						if(!updatedHost){
							updateHost(hosts, host, name, id);
						}
						
					}
				}
			}
		}catch(Exception e){
			log.error("Failed to update hosts list" , e);
		}
		return hosts;
	}
	/**
	 * Files the log under the host of each NameExpression dir in turn, so one log can appear under
	 * several hosts. Returns true if at least one non-null element was handled.
	 */
	private static boolean handleNameExpressionElements(HashMap hosts, String id, List nameExpressionElements)throws Exception {
		Element nameExpressionElement = null;
		String dir = null;
		boolean updatedHost = false;

		for(int j=0; j <nameExpressionElements.size(); j++){
			nameExpressionElement =(Element)nameExpressionElements.get(j);
			if(nameExpressionElement != null){
				dir = nameExpressionElement.getAttribute("dir");
				handlePath(hosts, id, dir);
				updatedHost = true;
			}
		}
		return updatedHost;
	}


	/**
	 * Takes the host from a UNC-style path, "//host/..." or "\\host\...", choosing the first
	 * separator of either kind after the leading pair. For example, "//srv/logs/a.log" gives index
	 * 5 and host "srv". A local path, or a UNC path with no separator after the host, leaves host
	 * null, which updateHost files under "localhost". Placeholders of the form ${...} are expanded
	 * before the check.
	 */
	private static void handlePath(HashMap hosts, String id, String dir) throws Exception{
		String host = null, name = null;
		if(dir.indexOf("${") > -1){
			dir = ZalmerioUtil.replaceWithEnvVariables(dir);
		}

		if(dir.startsWith("//") || dir.startsWith("\\\\")){
			int index1 = dir.indexOf("/", 2);
			int index2 = dir.indexOf("\\",2);
			int index = -1;
			if(index1 != -1 && index2 != -1){
				index = Math.min(index1, index2);
			}else{
				if(index1 != -1){
					index = index1;
				}else{
					index = index2;
				}
			}
			if(index != -1){
				host = dir.substring(2, index);
				name = host; 
			}
		}
		updateHost(hosts, host, name, id) ;

	}
	
	/**
	 * Adds an id to the Host for this host string, creating the Host on first sight. logIds holds
	 * "host^id" entries and cleanLogIds holds the raw ids in the same order; for host "srv" and id
	 * "log1" these are "srv^log1" and "log1". A repeated id changes nothing.
	 */
	private static void updateHost(HashMap hosts, String host, String name, String id) throws Exception{

		if(host == null){
			// A null host always ends up under "localhost", so every item is filed somewhere.
			host = "localhost";
			name = "localhost";
		}
		
		if(host != null){

			MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();

			Host hostObj = (Host)hosts.get(host);
			ArrayList logIds = null;
			ArrayList cleanLogIds = null;
			ArrayList moduleIds = null;
			ArrayList cleanModuleIds = null;
			HashMap metadatas = null;

			if(hostObj == null){
				hostObj = new Host(host,name);
				logIds= new ArrayList();
				cleanLogIds = new ArrayList();
				moduleIds= new ArrayList();
				cleanModuleIds = new ArrayList();
				metadatas = new HashMap();
			}else{
				logIds = hostObj.getLogIds();
				cleanLogIds = hostObj.getCleanLogIds();
				moduleIds = hostObj.getModuleIds();
				cleanModuleIds = hostObj.getCleanModuleIds();
				metadatas = hostObj.getMetadatas();
			}

			if(!cleanLogIds.contains(id)){
				logIds.add(host + "^" + id);
				cleanLogIds.add(id);

				Module parent = SiteManagment.getInstance().getParentModule(id);
				// Walks up the module tree until there is no parent or the parent is "rootModule",
				// recording each ancestor once per host, with the same prefixed and clean id pair
				// as the logs.
				while(parent != null && !parent.getId().equals("rootModule")){
					if(!cleanModuleIds.contains(parent.getId())){
						moduleIds.add(host + "^" + parent.getId());
						cleanModuleIds.add(parent.getId());
					}
					parent = SiteManagment.getInstance().getParentModule(parent.getId());
				}
				
				HashSet mds = metaDataMgr.getMetaDatasByXplgObject("Log", id, true);
				if(mds != null){
					Iterator it = mds.iterator();
					MetaData md = null;
					while(it.hasNext()){
						md =(MetaData)it.next();
						// Metadata is merged by id, and the first MetaData seen for an id is kept.
						if(!metadatas.containsKey(md.getId())){
							metadatas.put(md.getId(), md);
						}
					}
				}
				
				
				
				hostObj.setLogIds(logIds);
				hostObj.setCleanLogIds(cleanLogIds);
				hostObj.setCleanModuleIds(cleanModuleIds);
				hostObj.setModuleIds(moduleIds);
				hostObj.setMetadatas(metadatas);
			}
			// Put back every time so that a newly created Host is stored; for an existing one this
			// writes the same object again.
			hosts.put(host, hostObj);
		}

	}
	
	/**
	 * Groups reports by host the same way as logs, but uses only the report source info. An
	 * account host is tried first, then the source path through handlePath, and otherwise
	 * "localhost". Report ids are stored in the Host log id lists.
	 */
	public static HashMap getReportsByHosts(Report[] reports){
		HashMap hosts = new HashMap();
		try{
			
			if(reports != null){
				String host = null, id = null, name = null, path = null, accountId = null;
				Account account = null;
				ReportSourceInfo sourceInfo = null;
				for(int i=0; i <reports.length; i++){

					host = null;
					name = null;
					String reportId = reports[i].getId();
					sourceInfo = reports[i].getSourceInfoByElement();
					
					if(sourceInfo != null){
						path = sourceInfo.getPath();
						accountId = sourceInfo.getAccountId();

					}else{
						path = null;
						accountId = null;
					}

					// A report with no source info has both path and accountId null and goes
					// directly to the "localhost" branch.
					account = accountId != null ? 	AddressBook.getInstance().getAccountById(accountId) : null;
					if(log.isDebugEnabled()){
						log.debug("get host for report "+ reportId +", path=" + path + ", accountId=" + accountId );
					}
					
					if(account != null){
						if(account instanceof TelnetAccount){
							host = ((TelnetAccount)account).getHost();
							name = account.getAccountName();
						}else if(account instanceof FTPAccount){
							host = ((FTPAccount)account).getHost();
							name = account.getAccountName();
						}else if(account instanceof HttpAccount){
							host = ((HttpAccount)account).getUrl().getHost();
							name = account.getAccountName();
						}else if(account instanceof DBAccount){
							XpoDriversManager driverMgr = XpoDriversManager.getInstance();
							XpoDriverInfo driverInfo = driverMgr.getDriverById(((DBAccount)account).getDriverType());
							if(driverInfo != null){
								DBAccountBuilder builder = DBAccountBuilderFactory.createDBAccountBuilder(driverInfo);
								builder.updateFromAccount((DBAccount)account);
								host = builder.getHost();
								name = account.getAccountName();
							}
						}
					}
					if(log.isDebugEnabled()){
						log.debug("host for report "+ reportId +" is " + host);
					}
					if(host != null){
						id = reportId;
						updateHost(hosts, host, name, id);
					}else{
						
						if(path != null){
							id = reportId;
							handlePath(hosts, id, path);
						}else{
							updateHost(hosts, null, null, reportId);
						}
					}
				}
			}
		}catch(Exception e){
			log.error("Failed to update hosts list", e);
		}
		return hosts;
	}
	
	/**
	 * Prints the clean log ids of each host and then the elapsed milliseconds, then ends the JVM.
	 */
	public static void main(String[] args){
		long start = System.currentTimeMillis();
		HashMap map = getLogsByHosts();
		if(map != null){
			Iterator it = map.values().iterator();
			Host host = null;
			ArrayList logIds = null;
			while(it.hasNext()){
				host =(Host)it.next();
				System.out.println("logs of host " + host.getHost());
				System.out.println("============================");
				logIds = host.getCleanLogIds();
				if(logIds != null){
					for(int i=0; i <logIds.size(); i++){
						System.out.println(logIds.get(i));
					}
	
				}
			}
		}
		long end = System.currentTimeMillis();
		System.out.println(end-start);
		System.exit(0);
	}

	
}
