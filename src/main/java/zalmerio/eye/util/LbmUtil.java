/*
 * Builds a local log browsing manager that mirrors an existing one, which may be a remote proxy,
 * and registers it under a site module. createLocalLbm drives the flow. getBuilder resolves a
 * proxy and configures a simple or XML builder from the original's type. updetDirectory makes sure
 * the request's target directory exists and records any failure in the request's result instead of
 * throwing. updateWithOrigLbm copies the original's record mask, filter and customization managers
 * onto the built manager. Separately, the class formats a record as text and decides whether
 * indexing still applies after a gap since the last execution.
 */
package zalmerio.eye.util;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.LogBrowserBuilderFactory;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.builders.XMLLogBrowserBuilder;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.admin.helpers.RemoteAdminHelper;
import zalmerio.eye.admin.helpers.WinEventAdminHelper;
import zalmerio.eye.admin.helpers.XMLLogAdminHelper;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.util.MergeIndexing;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.remote.ProxyLogBrowser;
import zalmerio.eye.site.run.LogActionsConfiguration;
import zalmerio.eye.site.startup.LogsDataGeneratorQuery;

/**
 * This class provides some utility services for lbm management: 
 * create a remote ZalmeRio site lbm on a local site.
 *
 */
public class LbmUtil {

	/**
	 * Field separator used in the record patterns built for database and event viewer types; a
	 * pattern such as "{date} - {text}" becomes "{date}*;*{text}".
	 */
	public static final String DEFAULT_DELIMITER = "*;*";
	/**
	 * Placed at both ends of a database record pattern to mark a whole packet.
	 */
	public static final String PACKET_DELIMITER = "@XPLG@";

	/**
	 * Status codes stored in LbmUtilResult; a new result starts as OK, so isOk and isError are
	 * both false only for NONE.
	 */
	public static final int NONE = 0;
	public static final int OK = 1;
	public static final int ERROR = 2;

	/**
	 * Max time in msec since the last execution, after which indexing is ignored.
	 * Set in properties by ignoreIndexIfTimeFromLastExecutionExceeds property.
	 */
	public static final long IGNORE_INDEX_IF_TIME_FROM_LAST_EXECUTION_EXCEEDS = 
		Configuration.getInstance().getPropertiesManager().getPropertyAsLong("ignoreIndexIfTimeFromLastExecutionExceeds", 10 * 60 * 1000);

	/**
	 * Read once when the class is initialised, so later property changes are not seen; the default
	 * is 600000 ms.
	 */
	protected static final Logger log = Logger.getLogger(LbmUtil.class);

	/**
	 * Creates a simple lbm on local site according to files scanned on remote site.
	 * @param lbm remote lbm
	 * @param request util request
	 */
	public static SimpleLogBrowserBuilder createLocalLbm(LogBrowsingManager lbm, LbmUtilRequest request){
		// Returned even when later steps fail; it stays null when lbm is null or getBuilder
		// throws.
		SimpleLogBrowserBuilder builder = null;
		if (lbm != null){
			LogBrowsingManager localLbm = null;
			try{
				builder = getBuilder(lbm, request);
				
				try{
					// If updating fails, localLbm stays null, which skips module registration
					// below, but the directory check still runs.
					builder.updateBuilder();
					localLbm = builder.getLogBrowserManager();
				} catch (Exception e){
					log.error("Cannot update simple log browser builder for " + lbm.getName(), e);
				}
				
				// Directory problems go into the request's result rather than an exception, so
				// callers must inspect request.getResult().
				updetDirectory(request);
				
				localLbm = updateWithOrigLbm(localLbm, lbm);
				
				Module parentModule = null;
				// Without a parent module id, the manager is built and configured but never added
				// to the site.
				if (request.getParentModuleId() != null){
					parentModule = SiteManagment.getInstance().getModuleFromId(request.getParentModuleId());
				}
				
				// add to the parent module
				if (localLbm != null && parentModule != null){
					SiteAdministrator admin = SiteManagment.getAdminInstance();
					admin.addLogBrowser(localLbm, parentModule);
					localLbm.dispose();					
					
					if (request.isGenerateLogData()){
						boolean runReports = false;
						boolean runDashboard = false;
						// Only indexing can run here, and only when the site configuration enables
						// it; reports and dashboards are always off.
						boolean runIndexing = LogActionsConfiguration.getInstance().isRunIndexing();
						
						LogsDataGeneratorQuery query = new LogsDataGeneratorQuery(runReports, runDashboard, runIndexing);
						String[] lbms = new String[]{localLbm.getId()};
						admin.generateLogData(lbms, query, null);
					}
				}
			} catch (Exception e){
				log.error("Failed to create storage log browsing manager", e);
			}
		}
		return builder;
	}

	/**
	 * Gets the simple builder with all managers copied from the original luncher.
	 */
	protected static SimpleLogBrowserBuilder getBuilder(LogBrowsingManager lbm, LbmUtilRequest request){
		
		// if this proxy 
		if (lbm != null && lbm instanceof ProxyLogBrowser){
			// The remote manager, not the proxy, supplies the type, patterns and settings read
			// below.
			ProxyLogBrowser proxyLbm = (ProxyLogBrowser)lbm;
			lbm = RemoteAdminHelper.getRemoteLbm(proxyLbm);
		}
		
		// The three XML types share the XML builder; every other type gets the simple builder.
		boolean isXML = false;
		if (lbm != null && (lbm.getType().equals("xmlLog")
				      || lbm.getType().equals("FtpXmlLog")
					  || lbm.getType().equals("HttpXmlLog"))){
			isXML = true;
		}
		
		String type = null;
		if (isXML){
			type = "xmlLog";
		} else {
			type = "simple";
		}
		

		if (type != null){
			SimpleLogBrowserBuilder builder = (SimpleLogBrowserBuilder)LogBrowserBuilderFactory.getLogBroserBuilderByType(type);
			// Default name expressions; the XML, database and event viewer branches replace this
			// list again.
			builder.setNameExprList(LogAdminHelper.getLogNerxprList(lbm));
			
			if (lbm.getType().equals("SIMPLE_LOG_TYPE")){
				builder.setNameExprList(LogAdminHelper.getLogNerxprList(lbm));
				builder.setRecordPattern(LogAdminHelper.getZalmerioPattern(lbm));				
			} else if (lbm.getType().equals("SSH_LOG_TYPE")){
				builder.setNameExprList(LogAdminHelper.getLogNerxprList(lbm));
				builder.setRecordPattern(LogAdminHelper.getZalmerioPattern(lbm));				
			} else if (isXML){
				
				// Safe only because an XML type made the factory return an XML builder; the tag
				// and element patterns must be set before buildElementsPatternInfoFromParser,
				// which reads them.
				XMLLogBrowserBuilder xmlBuilder = (XMLLogBrowserBuilder)builder;
				
				xmlBuilder.setTagName(XMLLogAdminHelper.getTagName(lbm));
				xmlBuilder.setElementPatternsParser(XMLLogAdminHelper.getElementPatternsParser(lbm, true));
				xmlBuilder.buildElementsPatternInfoFromParser();

				builder.setNameExprList(XMLLogAdminHelper.getLogNexprList(lbm));
			} else if (lbm.getType().equals("ONLINE_DB_LOG_TYPE") || lbm.getType().equals("ONLINE_DB_CACHE_LOG_TYPE")){
				// After delimiter replacement a pattern ending "{string}*;*" loses that trailing
				// separator, then gains the packet marker at both ends: "@XPLG@...{string}@XPLG@".
				String recordPattern = LogAdminHelper.getZalmerioPattern(lbm);
				
				recordPattern = ZalmerioUtil.replaceAll(recordPattern, "(-DELIM-)", DEFAULT_DELIMITER);
				
				if (recordPattern.endsWith(DEFAULT_DELIMITER)){
					// remove last delimiter
					int index = recordPattern.lastIndexOf(DEFAULT_DELIMITER);
					recordPattern = recordPattern.substring(0, index);
				}
				
				recordPattern = PACKET_DELIMITER + recordPattern + PACKET_DELIMITER;
				
				builder.setRecordPattern(recordPattern);
				updateDefaultLocation(builder, request);
			} else if (lbm.getType().equals("EVENT_VIEWER_TYPE")){
				// A null pattern is passed on unchanged, and a pattern with no {...} tokens
				// becomes an empty string.
				String recordPattern = WinEventAdminHelper.getZalmerioPattern(lbm);
				Pattern p = Pattern.compile("\\{[^\\}]+\\}");
				
				
				// keep only the {...} tokens, joined by the default delimiter
				if (recordPattern != null){
					StringBuffer sb = new StringBuffer();
					Matcher m = p.matcher(recordPattern);
					while (m.find()){
						if (sb.length() > 0){
							sb.append(DEFAULT_DELIMITER);
						}
						sb.append(m.group());
					}
					recordPattern = sb.toString();
				}
				
				builder.setRecordPattern(recordPattern);				
				// As with the database branch, the data is read from the request's path rather
				// than the original's file locations.
				updateDefaultLocation(builder, request);				
			}

			
			// These settings apply to every type: the time zone is reset to "default", no
			// authentication account is kept and indexing is always on.
			builder.setName(lbm.getName());		
			builder.setLogDescription(lbm.getDescription());
			builder.setTimeZoneId("default");
			builder.setCharset(lbm.getCharset());
			builder.setAuthenticationAccount(null);
			builder.setIgnoreDSUpdate(true);
			
			builder.setUseIndexing(true);
			builder.setHost(lbm.getHost());
			builder.setScannerRoot(lbm.getScannerRoot());
			return builder;
		} else {
			return null;
		}
	}

	/**
	 * Acts only when the directory is missing; an existing directory is not checked for write
	 * permission.
	 */
	protected static void updetDirectory(LbmUtilRequest request) {
		String directory = request.getPath();
		File dir = new File(ZalmerioUtil.replaceWithEnvVariables(directory));
		if (!dir.exists()){
			// canWrite is checked even when mkdirs succeeds, so both failures can be reported at
			// once.
			boolean mkDirsOk = dir.mkdirs();
			boolean canWrite = dir.canWrite();
			if (!mkDirsOk || !canWrite){
				// The result is created on demand, so a request whose directory already exists or
				// was created may still have a null result.
				LbmUtilResult result = request.getResult();
				if (result == null){
					result = new LbmUtilResult();
					request.setResult(result);
				}
				
				result.setStatus(LbmUtil.ERROR);
				
				if (!mkDirsOk){
					result.addMessage("Failed to create collector directory " + directory);
				}
				if (!canWrite){
					result.addMessage("Directory " + directory + " has no write permissions");
				}				
			}
		}
		
	}

	/**
	 * Points the builder at a single name expression matching any file name ("{string}") in the
	 * request's path. A null path becomes "", whose absolute path is the current working
	 * directory.
	 */
	protected static void updateDefaultLocation(SimpleLogBrowserBuilder builder, LbmUtilRequest request) {
		
		File dataDir = new File((request.getPath() == null)? "" : request.getPath());
		ArrayList nameExprList = new ArrayList();
		NameExpression nameExpr = new NameExpression();
		nameExpr.setDirectory(dataDir.getAbsolutePath());
		nameExpr.setZalmerioNamePatternsStr("{string}");
		nameExprList.add(nameExpr);
		
		builder.setNameExprList(nameExprList);
		
	}

	/**
	 * Returns localLbm unchanged when it is null; otherwise copies settings from the original,
	 * resolving a proxy first as getBuilder does.
	 */
	public static LogBrowsingManager updateWithOrigLbm(LogBrowsingManager localLbm, LogBrowsingManager lbm) {
	
		if (localLbm != null){
			
			// resolve proxy to the remote lbm
			if (lbm instanceof ProxyLogBrowser){
				ProxyLogBrowser proxyLbm = (ProxyLogBrowser)lbm;
				lbm = RemoteAdminHelper.getRemoteLbm(proxyLbm);
			}
			
			MergeIndexing indexing = LogAdminHelper.getMergeIndexing(lbm);
			// record mask of the original lbm
			RecordMask recordMask = lbm.getRecordMask();
			
			// Merge indexing is copied only for the simple type; other local types keep their own.
			if (localLbm.getType().equals("SIMPLE_LOG_TYPE")){
	            LogAdminHelper.setMergeIndexing(localLbm, indexing);
			}

			// set the updated mask
			localLbm.setRecordMask(recordMask);
				
			localLbm.setFilterManager(lbm.getFilterManager());
			localLbm.setCustomizationManager(lbm.getCustomizationManager());
				
			
			// Status value 2 is applied to every local manager built this way.
			LogAdminHelper.setFileBehaviorStatus(localLbm, 2);
			
		}
	
		return localLbm;
	}

	/**
	 * Columns are matched to fields by position, and fields without a mask column are skipped. Two
	 * fields with columns "date" and "msg" give "[date:] x | [msg:] y". The separator depends on
	 * the index, not on output so far, so a missing column 0 makes the text start with " | ".
	 */
	public static String getFormatedRecord(Record record, RecordMask mask) {
		MaskColumn col = null;
		String allRecordColumnsAsString = "";
	
		Object[] fields = record.getAllFields(); 
		for(int i=0; i < fields.length; i++){
			col = mask.getMaskColumn(i);
			if (col != null){
				if (i>0){
	    			allRecordColumnsAsString += " | ";
	    		} 
	    		allRecordColumnsAsString += "[" + col.getName() + ":] " + col.format(record.getFieldAt(i));
			}
		}
		return allRecordColumnsAsString;
	}

	/**
	 * Returns false if the last execution is older than
	 * IGNORE_INDEX_IF_TIME_FROM_LAST_EXECUTION_EXCEEDS.
	 */
	public static boolean useIndexing(LbmUpdateRequest lbmUpdateRequest){

		// The interval comes from the class-level constant, so changing the property needs a
		// restart to take effect.
		long lastExecution = lbmUpdateRequest.getLastExecution(); 
		long interval = IGNORE_INDEX_IF_TIME_FROM_LAST_EXECUTION_EXCEEDS;
		
		// Strictly greater than the interval: exactly ten minutes since the last execution returns
		// true, and a lastExecution of 0 always returns false.
		if (System.currentTimeMillis() - lastExecution > interval){
			return false;
		}
		return true;
	}
	
	/**
	 * Input for createLocalLbm: the target directory, the parent module, whether to generate log
	 * data and an optional result filled in by the directory check.
	 */
	public static class LbmUtilRequest{
		
		protected String path;
		
		protected String fileNamePattern;
		
		protected String zalmerioFileNamePattern;
		
		protected String parentModuleId;
		
		protected LbmUtilResult result;
		
		protected boolean generateLogData;
		
		public LbmUtilRequest(){}
		
		public LbmUtilRequest(String path, String fileNamePattern, String zalmerioFileNamePattern){
			this.path = path;
			this.fileNamePattern = fileNamePattern;
			this.zalmerioFileNamePattern = zalmerioFileNamePattern;
		}
		
		public String getPath() {
			return path;
		}
		public void setPath(String path) {
			this.path = path;
		}
		public String getFileNamePattern() {
			return fileNamePattern;
		}
		public void setFileNamePattern(String fileNamePattern) {
			this.fileNamePattern = fileNamePattern;
		}
		public String getZalmerioFileNamePattern() {
			return zalmerioFileNamePattern;
		}
		public void setZalmerioFileNamePattern(String zalmerioFileNamePattern) {
			this.zalmerioFileNamePattern = zalmerioFileNamePattern;
		}
		public String getParentModuleId() {
			return parentModuleId;
		}
		
		public void setParentModuleId(String parentModuleId) {
			this.parentModuleId = parentModuleId;
		}
		public LbmUtilResult getResult() {
			return result;
		}
		public void setResult(LbmUtilResult result) {
			this.result = result;
		}
		public boolean isGenerateLogData() {
			return generateLogData;
		}
		public void setGenerateLogData(boolean generateLogData) {
			this.generateLogData = generateLogData;
		}
	}
	
	/**
	 * Outcome of a request: a status code plus the messages explaining any error.
	 */
	public static class LbmUtilResult{
		
		protected int status = LbmUtil.OK;
		
		protected List messages = new LinkedList();
		
		public boolean isOk(){
			if (getStatus() == LbmUtil.OK){
				return true;
			} else {
				return false;
			}
		}
		
		public boolean isError(){
			if (getStatus() == LbmUtil.ERROR){
				return true;
			} else {
				return false;
			}
		}		
		
		public void addMessage(String msg){
			messages.add(msg);
		}
		
		public void clearMessages(){
			messages.clear();
		}
		
		public String[] getMessages(){
			// Returns a new array, so changes to it do not affect the stored messages.
			return (String[])messages.toArray(new String[messages.size()]);
		}
		
		public int getStatus() {
			return status;
		}

		public void setStatus(int status) {
			this.status = status;
		}
		
		
	}
	
	/**
	 * Builds a local copy of one site manager under the root module from a local directory, then
	 * ends the JVM.
	 */
	public static void main(String[] args) throws Exception{
		
		System.out.println("start");
		
		LbmUtilRequest request = new LbmUtilRequest("C:\\workspace\\Zalmerio\\logexample", "BrioPlatform.log.xml", "BrioPlatform.log.xml");
		SiteManagment mgmt = SiteManagment.getInstance();
		LogBrowsingManager lbm = mgmt.getLogBrowserManager("client_sample_1237215165");
		request.setParentModuleId("rootModule");
		LbmUtil.createLocalLbm(lbm, request);
		
		System.out.println("end");
		System.exit(0);
	}
}
