/*
 * Builds syslog-based log collection units in two ways. The first reads the syslog daemon
 * configuration for an account and makes file or ssh units for the chosen entries, matching them
 * against the existing children of a parent unit. The second parses rules posted in an HTTP
 * request; for each rule it builds a log browser, files it under a syslog module, attaches packet
 * writers, saves the unit and writes an audit entry. Each method is static, and the only shared
 * state is the logger; units are matched by their external key.
 */
package zalmerio.eye.logcollection.admin.helpers;

import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.CollectionUnitsManager;
import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.admin.builders.CollectionAdapterBuilderWrapper;
import com.zalmerio.logcollection.admin.builders.CollectionUnitBuilder;
import com.zalmerio.logcollection.collection.adapters.services.ServiceConfiguration;
import com.zalmerio.logcollection.collection.adapters.services.syslog.Syslog;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogConfData;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogConfEntry;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogsManager;
import com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi.KiwiConfigurationManager;
import com.zalmerio.logcollection.collection.adapters.services.syslog.syslogd.SyslogdHelper;
import com.zalmerio.logcollection.data.writers.DbPacketWriter;
import com.zalmerio.logcollection.data.writers.FilePacketWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.LogBrowserBuilderFactory;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.logcollection.ZalmerioCollectionUnitAdminRequest;
import zalmerio.eye.logcollection.admin.builders.DefaultDSCollectionAdapterBuilder;
import zalmerio.eye.logcollection.admin.builders.LogCollectionAdapterBuilder;
import zalmerio.eye.logcollection.admin.builders.SshDSCollectionAdapterBuilder;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.auth.AuthenticationAccount;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.scheduler.ui.SchedulerHelper;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.tools.ZalmerioSystemInfo;

public class SyslogCollectionHelper{
	
	protected static final Logger log = Logger.getLogger(SyslogCollectionHelper.class);
	
	/**
	 * Returns null when the id list is null or empty or the account is null. Ids are
	 * comma-separated indexes into the syslog configuration entries. A child of the parent whose
	 * external key matches a chosen entry is kept but not returned. Every other existing child is
	 * deleted, so the result holds only newly built units. Example: "0,x,5" with three entries
	 * parses to 0,-1,5; only index 0 is used.
	 */
	public static CollectionUnit[] createCollectionUnits(Account acc,String idsList, 
			String parentId, String parentName){
		if (idsList==null || idsList.length()==0 || acc==null){
			return null;
		}
		CollectionUnit parent= LogCollectionManager.getInstance().getCollectionUnitsManager().getCollectionUnit(parentId);
		
		HashMap children= getChildren(parentId);
		String[] strIds= idsList.split(",");
		int[] ids= new int[strIds.length];
		// Prefilling with -1 makes any token that fails to parse fall outside the range check
		// below, so it is skipped.
		Arrays.fill(ids, -1);
		for (int i =0;i < strIds.length;i++){
			try{
				ids[i]=Integer.parseInt(strIds[i]);
			}catch(Exception e){
				log.error("Failed to parse int " + strIds[i], e);
			}
		}
		
		List cuList= new LinkedList();
		ServiceConfiguration conf= SyslogdHelper.getConf(acc);
		String accId= acc.getId();
		// With no configuration or no configuration data, no children are claimed, so the call
		// below deletes all of them.
		if (conf!=null){
			SyslogConfData confData= (SyslogConfData)conf.getConfData();
			if (confData!=null){
				Account account= AddressBook.getInstance().getAccountById(accId);
				SyslogConfEntry[] entries= confData.getEntries(3);
				for (int i = 0;i < ids.length;i++){
					if (ids[i] >=0 && ids[i] <entries.length){
						SyslogConfEntry entry= entries[ids[i]];
						// Removing the match from the map marks it as still in use, so
						// removeUnusedChildren leaves it alone and no duplicate is built.
						CollectionUnit cu= (CollectionUnit)children.remove(entry.getKey());
						if (cu==null){
							cu= createCollectionUnit(account,entry,parentName);
							if (cu!=null){
								cuList.add(cu);
							}
						}
					}
				}
			}
		}
		// Whatever is left in the map was not chosen this time and is detached from the parent and
		// deleted.
		removeUnusedChildren(children,parent);
		return (CollectionUnit[])cuList.toArray(new CollectionUnit[cuList.size()]);
	}

	/**
	 * The "syslogRules" parameter holds rules separated by '#'. Each rule is split on "*;*" into
	 * key, selector and action; the selector becomes the unit name and the action becomes the log
	 * path. Returns null with an error when no rule was sent or the scheduler rule fails. Returns
	 * null with no error when the syslog can't be found.
	 */
	public static CollectionUnit[] createCollectionUnits(HttpServletRequest request,
			String suffix, ErrorModel errmodel) {
		String syslogRulesList= request.getParameter("syslogRules");
		if (syslogRulesList==null || syslogRulesList.length()==0){
			errmodel.addError("No Syslog rule was selected");
			return null;
		}
		String syslogId= request.getParameter("syslogId");
		Syslog syslog= SyslogsManager.getInstance().getSyslog(syslogId);
		// Only the id "defaultSyslogDaemon" may create a missing syslog on demand; any other
		// unknown id ends the call.
		if (syslog==null && syslogId!=null && syslogId.equals("defaultSyslogDaemon")){
			syslog= SyslogsManager.getInstance().createDefaultSyslog();
		}
		if (syslog==null){
			return null;
		}
		
		XpoScheduledOperation opSched = null;
		try {
			opSched= SchedulerHelper.getCollectionScheduledOperation(request, "LogCollectionSched", errmodel);
		} catch (Exception e1) {
			errmodel.addError("Invalid scheduler rule. Please make sure the scheduler rule is valid and try again");
			return null;
		}
		
		String[] syslogRules= syslogRulesList.split("#");
		List cuList= new LinkedList();
		
		String key= null;
		String selector= null;
		String action= null;
		CollectionUnit cu= null;
		for (int i =0;i < syslogRules.length;i++){
			String rule= syslogRules[i];
			String[] ruleInfo= ZalmerioUtil.split(rule, "*;*");
			// These variables are declared outside the loop. A rule that does not split into
			// exactly three parts reuses the previous rule's values, or nulls for the first rule.
			if (ruleInfo!=null && ruleInfo.length==3){
				key= ruleInfo[0];
				selector= ruleInfo[1];
				action= ruleInfo[2];
			}
			cu= createCollectionUnit(request,key,selector,action, syslogId, 
					syslog.getName(),opSched, suffix, errmodel);
			if (cu!=null){
				cuList.add(cu);
			}
		}
		return (CollectionUnit[])cuList.toArray(new CollectionUnit[cuList.size()]);
	}
	
	/**
	 * Maps each child's external key to the child unit. The map is empty when the parent id is
	 * null or empty or the parent is not found. Children that are missing or have no key are left
	 * out, and a later child with the same key replaces an earlier one.
	 */
	protected static HashMap getChildren(String parentId){
		HashMap children= new HashMap();
		if (parentId!=null && parentId.length() >0){
			CollectionUnitsManager cuMgr= LogCollectionManager.getInstance().getCollectionUnitsManager();
			CollectionUnit cu= cuMgr.getCollectionUnit(parentId);
			if (cu!=null){
				List ids= cu.getChildrenIds();
				for (int i =0;i < ids.size();i++){
					String id= (String)ids.get(i);
					CollectionUnit child= cuMgr.getCollectionUnit(id);
					if (child!=null){
						String extKey= child.getExtKey();
						if (extKey!=null){
							children.put(extKey, child);
						}
					}
				}
				return children;
			}
		}
		return children;
	}
	
	/**
	 * Each unit is first detached from the parent and then deleted by id.
	 */
	protected static void removeUnusedChildren(HashMap children, CollectionUnit parent){
		Iterator it= children.values().iterator();
		CollectionUnitsManager cuMgr= LogCollectionManager.getInstance().getCollectionUnitsManager();
		while (it.hasNext()){
			CollectionUnit cu= (CollectionUnit)it.next();
			cuMgr.removeCollectionUnitFromParent(cu,parent);
			cuMgr.removeCollectionUnit(cu.getId());
		}
	}
	
	/**
	 * An ssh account gets an ssh adapter with data source type "ssh"; any other account, or null,
	 * gets a plain file adapter. The unit name comes from the selector: ".*" is removed, "*"
	 * becomes "all", and the parent name is prefixed. Example: "*.*" becomes "*", then "all", then
	 * "web - all". The unit is built but not saved here.
	 */
	protected static CollectionUnit createCollectionUnit(Account acc,
			SyslogConfEntry entry, String parentName) {
		boolean isSsh= (acc!=null && acc.getType().equals("ssh"));
		CollectionUnitBuilder cuBuilder = new CollectionUnitBuilder();
		DefaultDSCollectionAdapterBuilder caBuilder=
			(isSsh)? new SshDSCollectionAdapterBuilder(): new DefaultDSCollectionAdapterBuilder();
		cuBuilder.addCaBuilder(caBuilder);
		String dsType= (isSsh)? "ssh" : "file";
		caBuilder.setDsType(dsType);
		String name= entry.getSelector();
		if (name==null){
			return null;
		}
		
		name= ZalmerioUtil.replaceAll(name, ".*", "");
		name= ZalmerioUtil.replaceAll(name, "*", "all");
		if (parentName!=null){
			name= parentName + " - " + name;
		}
		
		String path= entry.getAction();
		// An action that is empty or "*" names no file to read, so no unit is made.
		if ((path==null) || path.length()==0 || path.equals("*")){
			return null;
		}
		// A leading '-' before a syslog file path is not part of the path.
		if (path.startsWith("-")){
			path= path.substring(1);
		}
		path= path.trim();
		// The path is split at the last '/' or, failing that, the last '\'. Example:
		// "/var/log/messages" gives the directory "/var/log/" and the pattern "messages{string}".
		// With no separator, the index is -1, the directory is "" and the whole path becomes the
		// pattern.
		int indx = path.lastIndexOf("/");
		if (indx < 0)
			indx = path.lastIndexOf("\\");
		String dir = path.substring(0,indx + 1);
		String pattern = path.substring(indx + 1)+"{string}";
		
		ArrayList nameExprList = new ArrayList();
		NameExpression nameExpr = new NameExpression();
		nameExpr.setDirectory(dir );
		nameExpr.setZalmerioNamePatternsStr(pattern);
		nameExprList.add(nameExpr);
		
		cuBuilder.setCuName(name);
		cuBuilder.setCuDescription("");
		
		caBuilder.setNameExprList(nameExprList);
		caBuilder.setDynamicFiles(true);
		caBuilder.setSortByLastUpdate(true);
		
		// authAccId is never set, so non-ssh adapters always get a null authentication account.
		String authAccId= null;
		if (!isSsh){			
			if (authAccId!=null){
				AuthenticationAccount authAcc =(AuthenticationAccount)AddressBook.getInstance().getAccountById(authAccId);
				caBuilder.setAuthenticationAccount(authAcc);
			}else{
				caBuilder.setAuthenticationAccount(null);
			}
		}else{
			// The cast holds because isSsh chose SshDSCollectionAdapterBuilder above.
			SshDSCollectionAdapterBuilder sshBuilder= (SshDSCollectionAdapterBuilder)caBuilder;
			Media med =  MediaManager.newInstace().getMediaByAccount(acc);
			sshBuilder.setMedia(med);
			sshBuilder.setAccount(acc);
			sshBuilder.setDownloadFiles(false);
			// The ssh adapter reads files in place: it does no download, no auto update and has a
			// refresh interval of -1.
			sshBuilder.setRefreshInterval(-1L);
			sshBuilder.setAutoUpdate(false);
			sshBuilder.setSourceLocationList(null);
		}
		
		CollectionUnit cu = null;

		try {
			// updateBuilder must run before getCu. Setting the entry key as the external key is
			// what lets getChildren find this unit on a later run.
			cuBuilder.updateBuilder();
			cu=cuBuilder.getCu();
			cu.setExtKey(entry.getKey());
		} catch (Exception e) {
			log.error("Failed to update collection unit builder", e);
			return null;
		}
		return cu;
	}

	/**
	 * Steps run in this order: clean the name, build the log browser, take filters from the
	 * session, find or create the module, save the browser, create writers from the browser id,
	 * build the unit, then save and audit. Any failure adds a message to errmodel and returns
	 * null.
	 */
	protected static CollectionUnit createCollectionUnit(HttpServletRequest request,
			String key, String name, String path,  String syslogId, String syslogName, 
			XpoScheduledOperation opSched,String suffix, ErrorModel errmodel) {
		CollectionUnitBuilder cuBuilder = new CollectionUnitBuilder();
		CollectionAdapterBuilderWrapper caBuilderWrapper = cuBuilder.getCurrentCollectionAdapterBuilderWrapper();
		LogCollectionAdapterBuilder caBuilder;
		// The unit builder's current adapter builder is reused if there is one; otherwise a new
		// log adapter builder is added.
		if (caBuilderWrapper != null) {
			caBuilder = (LogCollectionAdapterBuilder)caBuilderWrapper.getBuilder();
		} else {
			caBuilder = new LogCollectionAdapterBuilder();
			cuBuilder.addCaBuilder(caBuilder);
		}

		// Characters matching WebUtil.CHARECTERS_PATTERN become spaces, then the name is trimmed,
		// a leading dot is dropped and the name is cut to 25 characters. Example: ".kern" becomes
		// "kern".
		if (name != null) {
			name= ZalmerioUtil.removeSpecialCharecters(name,WebUtil.CHARECTERS_PATTERN," ");
			name= name.trim();
			if (name.startsWith(".")){
				name= name.substring(1);
			}
			if (name.length() >25){
				name= name.substring(0,25);
			}
		}
		
		LogBrowsingManager lbm = createLbm(syslogName, name, path, null);
		if (lbm == null) {
			errmodel.addError("Error occurred while creating log browsing manager, please check the name, path and pattern.");
			return null;
		}
		
		// The filter id stays null unless the session holds a "TEMP_LBM" browser. When "filters"
		// values are sent, empty ids are skipped and the rest are joined with commas, so
		// {"a","","b"} becomes "a,b".
		String filterId = null;
		LogBrowsingManager tempLbm = (LogBrowsingManager)request
				.getSession().getAttribute("TEMP_LBM");
		if (tempLbm != null) {
			FilterManager filterMgr = tempLbm.getFilterManager();
			if (filterMgr != null) {
				lbm.setFilterManager(filterMgr);
			}

			String[] filtersArr = request.getParameterValues("filters");
			if (filtersArr != null) {
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < filtersArr.length; i++) {
					filterId = filtersArr[i];
					if (filterId.length() == 0) {
						continue;
					}
					if (sb.length() > 0) {
						sb.append(",");
					}
					sb.append(filterId);
				}
				filterId = sb.toString();
			}
		}
		
		SiteManagment mgmt = SiteManagment.getInstance();
		SiteAdministrator admin = SiteManagment.getAdminInstance();
		Module mod= null;
				
		// An IOException here is ignored; the null module then makes createModule look up or build
		// it.
		try {
			mod = mgmt.getModuleFromId(syslogId);
		} catch (IOException e) {
		}
		if (mod==null){
			mod= createModule(syslogId,syslogName);
		}
		
		if (mod==null){
			errmodel.addError("Error occurred while creating parent syslog folder");
			return null;
		}
		try{
			// The browser must be saved first, because the writers and the adapter below use its
			// id.
			admin.addLogBrowser(lbm, mod);
		}catch(Exception e){
			log.error("Failed to save log browsing manager " + lbm.getName());
			errmodel.addError("Error occurred while saving log browsing manager");
			return null;
		}

		String lbmId = lbm.getId();
		FilePacketWriter fileWriter = ZalmerioCollectionAdminHelper.createFilePacketWriter(request, lbmId,suffix, errmodel);
		DbPacketWriter dbWriter = ZalmerioCollectionAdminHelper.createDbPacketWriter(request, lbmId,suffix, errmodel);
		FilePacketWriter sshWriter = ZalmerioCollectionAdminHelper.createFilePacketWriter(request, lbmId,suffix, errmodel,"SshPacketWriter");
		
		
		// Every non-null writer is attached, even an inactive one, but at least one must be active
		// or the unit is refused.
		LinkedList writers = new LinkedList();
		boolean writerAdded= false;
		if (fileWriter != null) {
			 writers.add(fileWriter);
			 if (fileWriter.isActive()){
				 writerAdded= true;
			 }
		}

		if (dbWriter != null) {
			writers.add(dbWriter);
			if (dbWriter.isActive()){
				writerAdded= true;
			}
		}
		
		if (sshWriter != null) {
			writers.add(sshWriter);
			if (sshWriter.isActive()){
				writerAdded= true;
			}
		}
		
		if (!writerAdded){
			errmodel.addError("Please select a collection target");
			return null;
		}
		caBuilder.setWriters(writers);
		caBuilder.setLbmId(lbmId);
		caBuilder.setLbmFilterId(filterId);

		cuBuilder.setCuName(name);
		cuBuilder.setCuDescription(syslogName + " - " + name + " log collector");
		cuBuilder.setSchedOp(opSched);
		try {
			cuBuilder.updateBuilder();
		} catch (Exception e) {
			errmodel.addError("Building log collectoin problem, please check your settings again.");
			errmodel.addError(e.getMessage());
			return null;
		}
		
		CollectionUnit cu = cuBuilder.getCu();
		
		// Keys are scoped to the syslog through SyslogsManager.createRuleKey; a null key stays
		// null.
		if (key!=null){
			key= SyslogsManager.createRuleKey(syslogId,key);
		}
		cu.setExtKey(key);
		CollectionUnitsManager cuMgr= LogCollectionManager.getInstance().getCollectionUnitsManager();
		ZalmerioCollectionUnitAdminRequest saveRequest = new ZalmerioCollectionUnitAdminRequest(1);
		cuMgr.saveCollectionUnit(cu,saveRequest);

		UserContext userContext = UserEnvironment.getUserContext(request);
		AuditManager auditMgr = AuditManager.getInstance();
		auditMgr.write(AuditConstants.BASIC_AUDIT_LEVEL,userContext,"CHANGE","save/edit log collector ",
				"LOG_COLLECTION", "change the log collectino " + cu.getName());
		return cu;		
	}
	
	/**
	 * Builds, but does not save, a simple log browser for the file in path. Errors go to a local
	 * ErrorModel and the log, and the method returns null; callers see only the null. When the
	 * name is blank it is taken from the file pattern. Time zone is the JVM default.
	 */
	protected static LogBrowsingManager createLbm(String syslogName, String logName
            ,String path, String authAccId)
    {
	    ErrorModel errmodel = new ErrorModel();
		NameExpression nameExpr = null;
	    
	    ArrayList nameExprList = new ArrayList();
	    
		String dir = null;
		
		String pattern=null;
		if (path != null && path.length() > 0) {
		
				// Splits the path as createCollectionUnit does. On Windows, the Kiwi default file
				// name suffix is replaced by "{string}"; elsewhere "{string}" is appended to match
				// rotated names.
				int indx = path.lastIndexOf("/");
				if (indx < 0)
					indx = path.lastIndexOf("\\");
				dir = path.substring(0,indx + 1);
				pattern = path.substring(indx + 1,path.length());
				if (ZalmerioSystemInfo.isWindows()){
					pattern=ZalmerioUtil.replaceAll(pattern,KiwiConfigurationManager.getInstance().DEFAULT_FILE_NAME_SUFFIX
        					,"{string}");
				}else{
					pattern= pattern + "{string}";
				}
				int dynmicState=0;
				nameExpr = new NameExpression();
				nameExpr.setDirectory(dir );
				nameExpr.setZalmerioNamePatternsStr(pattern);
				nameExpr.setLogDynamicType(dynmicState);
				nameExprList.add(nameExpr);
				
		}
	
		if ((logName == null || logName.trim().equals("")) && pattern != null){
			logName =ZalmerioUtil.removeSpecialCharsFromLogName(pattern);
		}
		
		if (logName == null || logName.trim().equals("")){
			errmodel.addError("No name was supplied.");
			log.error("No name was supplied.");
			return null;
		}
		if (WebUtil.isContainSpecialCharecter(logName)){
			errmodel.addError("The following characters are prohibited in the name field: "+WebUtil.getSpecialCharectersList());
			log.error("Prohibited characters in log name " + logName);
			return null;
		}
		
		// The list is never null here; it is empty only when path was null or empty.
		if (nameExprList == null || nameExprList.size() == 0){
		    errmodel.addError("please check log's path and pattern.");
		    log.error("No path and pattern for log " + logName);
		    return null;
		}
		TimeZone defaultZone= TimeZone.getDefault();
		String timeZoneId= defaultZone.getID();
		
		// The record pattern is copied from the "systemSyslog" browser when one exists, else it
		// stays "{string}". A load failure is logged and the default is kept.
		String logdatapat ="{string}";
		try{
			LogBrowsingManager systemSyslogLbm=SiteManagment.getInstance().getLogBrowserManager("systemSyslog");
			if (systemSyslogLbm!=null){
				logdatapat= LogAdminHelper.getZalmerioPattern(systemSyslogLbm);
			}
		}catch(Exception e){
			log.error("Failed to load system syslog lbm",e);
		}
		
		// On Windows this fixed tab-separated layout replaces any pattern found above.
		if (ZalmerioSystemInfo.isWindows()){
			logdatapat= "{date:Date,yyyy-MM-dd HH:mm:ss}{tab}{string:Priority}{tab}{text:Hostname}{tab}{string:Message}";
		}
		LogBrowsingManager lbm= null;
		SimpleLogBrowserBuilder builder = (SimpleLogBrowserBuilder)LogBrowserBuilderFactory
		.getLogBroserBuilderByType("simple");

		builder.setName(logName);

		builder.setNameExprList(nameExprList);

		builder.setRecordPattern(logdatapat);
		builder.setLogDescription("");
		builder.setTimeZoneId(timeZoneId);
		builder.setCharset(null);
		builder.setDynamicFiles(true);
		builder.setSortByLastUpdate(false);
		
		if (authAccId!=null){
			AuthenticationAccount authAcc =(AuthenticationAccount)AddressBook.getInstance().getAccountById(authAccId);
			builder.setAuthenticationAccount(authAcc);
		}else{
			builder.setAuthenticationAccount(null);
		}
		try {
			builder.updateBuilder();
			lbm= builder.getLogBrowserManager();
		} catch (Exception e) {
			errmodel.addError("Building log problem,please check patterns and path again.");
			errmodel.addError(e.getMessage());
			log.error("Failed to build log browsing manager " + logName, e);
			return null;
		}
		return lbm;
    }
	
	
	/**
	 * Returns the module with this id, creating it when missing under "syslogsModule". That module
	 * is itself created under "rootModule" if needed and read back before use. Exceptions are
	 * logged rather than thrown.
	 */
	protected static Module createModule(String modId,String modName){
		SiteManagment mgmt = SiteManagment.getInstance();
		SiteAdministrator admin = SiteManagment.getAdminInstance();
		
		Module mod= null;
		try{
			mod = mgmt.getModuleFromId(modId);
			if (mod==null){
				Module syslogModule= mgmt.getModuleFromId("syslogsModule");
				if (syslogModule==null){
					syslogModule= new Module();
					syslogModule.setId("syslogsModule");
					syslogModule.setName("Syslog Logs");
					Module rootModule= mgmt.getModuleFromId("rootModule");
					admin.addModule(syslogModule, rootModule);
				}
				syslogModule= mgmt.getModuleFromId("syslogsModule");
				mod= new Module();
				mod.setId(modId);
				mod.setName(modName);
				admin.addModule(mod,syslogModule);
			}
		}catch(Exception e){
			log.error("Failed to add module " + modName,e);
		}
		return mod;
	}
}
