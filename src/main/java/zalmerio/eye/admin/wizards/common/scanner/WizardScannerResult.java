/*
 * Turns one scanner hit (a root directory, a log name pattern and a record pattern) into a wizard
 * log node. The node holds a serialized log browser configuration in lbmElem and an accuracy
 * score. Constructors either take an existing configuration element and run updateResultInfo, or
 * take raw patterns and build the element through buildLbmFromBuilder; updateResultInfo rebuilds
 * the browser, rewrites lbmElem and samples the first entries to score it. getCurrentData later
 * turns lbmElem back into a live browser with a fresh ID, and updateCurrentData saves it under the
 * selected parent module. Browsers built here are disposed after use, and static
 * sortResultByErrPercent orders nodes by their accuracy.
 */
package zalmerio.eye.admin.wizards.common.scanner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.CustomizationManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.LogBrowserBuilderFactory;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.builders.SshSimpleBuilder;
import zalmerio.eye.admin.builders.ZalmerioBuilderException;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.admin.wizards.common.WizardNode;
import zalmerio.eye.admin.wizards.common.nodes.WizardLogNode;
import zalmerio.eye.admin.wizards.common.nodes.WizardModuleNode;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.log.files.SshMediaMultiFilesDataSource;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.data.util.MergeIndexing;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.auth.AuthenticationAccount;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.CPULimitation;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class WizardScannerResult extends WizardLogNode {

	/**
	 * Number of first entries sampled during validation, and also the fixed divisor for the error
	 * share, whatever number of records actually comes back.
	 */
	public static final int FIRST_ENTERIES_MUM = 20;
	public static final String ZALMERIO_PATTERN_ATT = "ZalmerioPattern";
	public static final String WIZARD_SCANNER_LOG_NODE_TYPE = "wizardScannerLogeNode";
	
	protected CPULimitation cpuLimitation = null;

	protected double cpuLimit = WizardScannerViewControl.CPU_LOCAL_LIMIT;

	protected long cpuLimitMinCalls = WizardScannerViewControl.CPU_LIMIT_MIN_CALLS;

	protected long cpuLimitMinTime = WizardScannerViewControl.CPU_LIMIT_MIN_TIME;

	/**
	 * Read once per instance from configuration, defaulting to true; when set, getCurrentData
	 * marks a LogMultiFileDataSource element with doUpdateOnInit "false" before the browser is
	 * built from it.
	 */
	protected boolean ignoreLocalUpdateOnSave = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.admin.wizards.scanner.ignoreLocalUpdateOnSave", true);

	protected String namePattern;

	protected String pattern;

	/**
	 * Serialized browser configuration; rebuilt by updateResultInfo and updateLbmElem, and the
	 * source from which getCurrentData builds the browser that gets saved.
	 */
	protected Element lbmElem;

	/**
	 * Set to 1 before any validation, then to 1 minus the sampled error share; this is the key
	 * ResultsComparator sorts on.
	 */
	protected double accuracyLevel;

	protected String templateName = "";

	protected String templateId = "";

	protected String txtDescription = "";

	protected boolean useValidation = true;

	protected String sourceType = "";

	/**
	 * Start operation written into the customization manager when the log is saved; a null value
	 * falls back to the same "LAST".
	 */
	protected String logEntryPoint = "LAST";
	
	public WizardScannerResult(Element _lbm, String id, WizardInfo info, boolean useValidation) {
		this(_lbm, id, info, useValidation, true);
	}

	/**
	 * accuracyLevel is set to 1 before init runs, so if validation is skipped or throws, the node
	 * keeps full accuracy. Backslashes become slashes only in the combined path: id "C:\logs" with
	 * pattern "app.log" gives id "C:/logs/app.log", while rootDirString keeps "C:\logs".
	 */
	public WizardScannerResult(Element _lbm, String id, WizardInfo info, boolean useValidation, boolean doUpdateOnInit) {
		if( wizardInfo != null )
			wizardInfo.updateFromWizardInfo(info);
		namePattern = getLogNamePatternAtt(_lbm);
		pattern = getLogPatternAtt(_lbm);
		this.rootDirString = id;
		String fullPath = id + "/" +namePattern;
		fullPath = fullPath.replaceAll("\\\\", "/");
		this.id = fullPath;
		super.setLogPath(fullPath);
		super.setName(namePattern);
		this.lbmElem = _lbm;
		this.accuracyLevel = 1;

		this.templateId = "";
		this.templateName = "";
		this.useValidation = useValidation;

		// Throttling stays off when the configured limit is zero or below; the later cpuLimitation
		// null checks then skip the pause.
		if( this.cpuLimit > 0 ){
			cpuLimitation = new CPULimitation(cpuLimit, cpuLimitMinCalls,
					cpuLimitMinTime);
		}
		init(doUpdateOnInit);
	}

	/**
	 * Template fields are assigned only after the delegated constructor has finished init, so init
	 * always sees them empty. The description then becomes templateName plus " - " plus the name
	 * pattern, and the source type becomes templateName.
	 */
	public WizardScannerResult(Element _lbm, String id,
			WizardInfo info, String templateName, String templateId,
			boolean useValidation) {
		this(_lbm, id, info, useValidation);
		this.templateId = templateId;
		this.templateName = templateName;
		setTxtDescription(templateName, namePattern);
	}

	/**
	 * With no element to start from, this builds one from the raw patterns through updateLbmElem.
	 * No sampling runs here, so accuracy stays at 1.
	 */
	public WizardScannerResult(String id, String _namePattern,
			String _dataPattern, WizardInfo info) {
		if( wizardInfo != null )
			wizardInfo.updateFromWizardInfo(info);
		namePattern = _namePattern;
		pattern = _dataPattern;
		this.rootDirString = id;
		String fullPath = id + "/" + namePattern;
		fullPath = fullPath.replaceAll("\\\\", "/");
		this.id = fullPath;
		super.setLogPath(fullPath);
		super.setName(namePattern);
		this.accuracyLevel = 1;

		this.templateId = "";
		this.templateName = "";

		if( this.cpuLimit > 0 ){
			cpuLimitation = new CPULimitation(cpuLimit, cpuLimitMinCalls,
					cpuLimitMinTime);
		}

		updateLbmElem();
	}

	protected void init(boolean doUpdateOnInit) {
		updateResultInfo(doUpdateOnInit);
	}

	/**
	 * Rebuilds a browser from lbmElem and replaces its name and ID. It then attaches a new name
	 * expression, swaps the builder for SSH or Windows accounts, stores the resulting
	 * configuration back into lbmElem and optionally scores it. Any exception is only logged and
	 * leaves accuracy unchanged, since the score is set last; the browser is disposed in the
	 * finally block.
	 */
	public void updateResultInfo(boolean doUpdateOnInit) {
		String dir = "";
		String path = this.id;
		// A query part after "?" is cut off before the directory is worked out; an index of 0 is
		// left alone, so a path starting with "?" stays whole.
		int index = path.indexOf("?");
		if( index > 0 ){
			path = path.substring(0, index);
		}
		File f = new File(path);
		if( f != null ){
			// If the path names an existing directory it is used as is, otherwise its parent is
			// taken, e.g. "C:/logs/app.log" gives "C:/logs".
			dir = f.isDirectory() ? f.getPath() : f.getParent();
		}
		LogBrowsingManager lbm = null;
		try{
			// When the caller asks not to update on init, the data source element is marked before
			// the browser is created from it.
			if( ! doUpdateOnInit ){
				updateElement();
			}
			lbm = (LogBrowsingManager) SiteManagment.getInstance()
					.getDataBrowserFromElement(this.lbmElem);
			if (lbm == null) {
				return;
			}
			String logName = updateLogName(lbm.getName());
			lbm.setName(logName);

			// The ID is the log name plus the current time in milliseconds, so each rebuild gets a
			// new one.
			setID(createLbmId(logName));
			NameExpression nexpr = new NameExpression();
			nexpr.setDirectory(dir);
			nexpr.setZalmerioNamePatternsStr(this.namePattern);
			List l = new LinkedList();
			l.add(this.namePattern);
			nexpr.setZalmerioPatternList(l);
			List list = new LinkedList();
			list.add(this.pattern);
			nexpr.setPatternList(list);

			// The expression is added with dynamic type 4, and every name expression is reset to 0
			// further down, after any builder swap and before the configuration is serialized.
			nexpr.setLogDynamicType(4);

			// The record pattern is re-read from the browser before the new expression is added,
			// so this.pattern follows the browser's own pattern from here on.
			this.pattern = LogAdminHelper.getZalmerioPattern(lbm);
			LogAdminHelper.addNewLogNexpr(lbm, nexpr);

			if( wizardInfo != null && wizardInfo.getAccount() != null && wizardInfo.getAccount().getType().equals("ssh") ){
				lbm = updateSshLog(lbm);
			}
			else if( lbm.getDefaultLinearDataBuilder().getLinearDataSource() instanceof SshMediaMultiFilesDataSource ){
				// convert to SimpleLogBrowser
				SimpleLogBrowserBuilder builder = (SimpleLogBrowserBuilder) LogBrowserBuilderFactory.getLogBroserBuilderByType("simple");
				// A browser whose data source is SSH-based, while the account is not SSH, is
				// rebuilt with the simple builder. Indexing, record mask, customization and
				// filters are read from the old browser first and reapplied after the build, since
				// the builder produces a fresh manager. If updateBuilder throws, the error is
				// logged and lbm still refers to the old browser.
				builder.setName(this.name);
				builder.setNameExprList(LogAdminHelper.getLogNerxprList(lbm));
				builder.setRecordPattern(LogAdminHelper.getZalmerioPattern(lbm));
				builder.setLogDescription(lbm.getDescription());
				builder.setTimeZoneId("default");
				builder.setCharset(lbm.getCharset());
				MergeIndexing indexing = LogAdminHelper.getMergeIndexing(lbm);
				RecordMask recordMask = lbm.getRecordMask();
				CustomizationManager cust = lbm.getCustomizationManager();
				FilterManager filterMgr = lbm.getFilterManager();
				
				if( wizardInfo.getAccount() != null && wizardInfo.getAccount().getType().equals("winAuthentication") ){
					builder.setAuthenticationAccount((AuthenticationAccount) wizardInfo.getAccount());
				}else{
					builder.setAuthenticationAccount(null);
				}
				
				try {
					builder.setIgnoreDSUpdate(true);
					builder.updateBuilder();
					lbm = builder.getLogBrowserManager();				
					LogAdminHelper.setMergeIndexing(lbm, indexing);
					lbm.setRecordMask(recordMask);
					lbm.setCustomizationManager(cust);
					lbm.setFilterManager(filterMgr);
					lbm.setType("SIMPLE_LOG_TYPE");
				} catch (Exception e) {
					log.error(
							"Can't update simple log browser builder for "
									+ this.name, e);
				}
			}
			// Applied after the builder swap so that a rebuilt simple browser also carries the
			// Windows authentication account.
			if( wizardInfo.getAccount() != null && wizardInfo.getAccount().getType().equals("winAuthentication") ){
				LogAdminHelper.setAuthenticationAccount(lbm, (AuthenticationAccount) wizardInfo.getAccount());
			}
			List nexp = LogAdminHelper.getLogNerxprList(lbm);
			NameExpression tmp = null;
			if (nexp != null && nexp.size() > 0) {
				for (int i = 0; i < nexp.size(); i++) {
					tmp = (NameExpression) nexp.get(i);
					tmp.setLogDynamicType(0);
				}
			}

			Document doc = XMLUtil.buildXml();
			// The configuration is serialized before validation, so updating the data source and
			// reading sample entries do not change lbmElem.
			this.lbmElem = lbm.getConfiguration(doc);
			lbm.setOnline(false);
			// Scoring example: 5 sampled records marked as error types give 5/20 = 0.25 and an
			// accuracy of 0.75.
			if (useValidation) {
				lbm.getDefaultLinearDataBuilder().getLinearDataSource().update();
				RecordsMaskTableModel recordsTbl = lbm
						.getFirstEntries(FIRST_ENTERIES_MUM);
				double resultErrPercent = getVerifyLbmRecordsByPercent(recordsTbl);
				setAccuracyLevel(1 - resultErrPercent);
			} else
				setAccuracyLevel(1);
		}
		catch(Exception e)
		{
			log.error("Failed to update result info "+e.toString());
		}
		finally {
			if( lbm != null )
				lbm.dispose();
		}
	}

	/**
	 * Only an element whose data source classKey is "LogMultiFileDataSource" is changed. Its
	 * doUpdateOnInit attribute is set to "false" in place on lbmElem, so every later build from
	 * this element sees the mark. A null element or data source element leaves it unchanged.
	 */
	protected void updateElement() {
		if( this.lbmElem != null ){
			 Element dsElement = LogAdminHelper.getDataSourceElement(this.lbmElem);
			 if( dsElement != null ){
				 String classKey = XMLUtil.getAttribute(dsElement, "classKey", null);
				 if( classKey != null && classKey.equals("LogMultiFileDataSource")){
					 dsElement.setAttribute("doUpdateOnInit", "false");
				 }
			 }
		}
	}

	/**
	 * Builds a fresh browser from a directory, name pattern and record pattern with the builder
	 * matching the account type. Settings are copied from the browser described by the current
	 * lbmElem. Returns null if the build fails.
	 */
	protected LogBrowsingManager buildLbmFromBuilder(String _dir, String _namePattern,
			String _dataPattern){
		LogBrowsingManager lbm = null;
		ArrayList nameExprList = new ArrayList();
		NameExpression nameExpr = new NameExpression();
		nameExpr.setDirectory(_dir);
		nameExpr.setZalmerioNamePatternsStr(_namePattern);
		nameExpr.setLogDynamicType(4);
		nameExprList.add(nameExpr);
		// Settings copied from the existing configuration; each one left null is skipped when
		// reapplied below, so the new browser keeps the builder's default for it.
		LogBrowsingManager orgLbm = null; 
		MergeIndexing indexing = null;
		RecordMask recordMask = null;
		CustomizationManager cust = null;
		FilterManager filterMgr = null;
		
		String searchAndFilter = "";
		
		if( this.lbmElem != null ){
			try{
				orgLbm = (LogBrowsingManager) SiteManagment.getInstance()
				.getDataBrowserFromElement(this.lbmElem, false, true);
				if( orgLbm != null ){
					searchAndFilter = orgLbm.getSearchAndFilterDef();
					// Merge indexing is parsed from the MergeIndexing element of lbmElem, not
					// taken from the loaded browser.
					Element indexingElem = XMLUtil.getFirstElementByTagName(this.lbmElem, "MergeIndexing");
					if( indexingElem != null ){
						 indexing = new MergeIndexing();
						 indexing.setConfiguration(indexingElem);
					}
					
					recordMask = orgLbm.getRecordMask();
					cust = orgLbm.getCustomizationManager();
					filterMgr = orgLbm.getFilterManager();
				}
			}
			catch(Exception e)
			{
				log.error("Failed to create org lbm from lbmElem "+ this.lbmElem, e);
			}
			finally {
				// The loaded browser is only a source of settings and is disposed right away. A
				// failure while loading it is logged, and the build goes on with whatever settings
				// were read before the failure.
				if( orgLbm != null )
					orgLbm.dispose();
			}
		}
		if (wizardInfo != null && wizardInfo.getAccount() != null && wizardInfo.getAccount().getType().equals("ssh")) {
			SshSimpleBuilder builder = (SshSimpleBuilder) LogBrowserBuilderFactory.getLogBroserBuilderByType("SshLog");
			// The name pattern is split into a log name and a suffix; if no split comes back, the
			// whole pattern is the name. A non-empty name or suffix is also written to this node.
			String[] logNameAndSuffix = updateLogNamePattern(_namePattern);
			String logName = logNameAndSuffix != null && logNameAndSuffix.length>0 ? logNameAndSuffix[0] : _namePattern;
			if( logName != null && logName.length() > 0)
				this.setName(logName);
			String suffix = logNameAndSuffix != null && logNameAndSuffix.length == 2 ? logNameAndSuffix[1] : null;
			if( suffix != null && suffix.length() > 0)
				this.setSuffix(suffix);
			builder.setName(logName);
			builder.setNameExprList(nameExprList);
			builder.setRecordPattern(_dataPattern);
			Media med = MediaManager.newInstace().getMediaByType("SshMedia");
			builder.setMedia( med );
			// Data source updates are turned off for both builders; the simple builder below
			// additionally gets setUpdateDataSource(false).
			builder.setIgnoreDSUpdate(true);
			builder.setAccount(wizardInfo.getAccount());
			
			try {
				builder.updateBuilder();
				lbm = builder.getLogBrowserManager();
			} 
			catch (ZalmerioBuilderException e) {
				log.error("Failed to create lbm for file "+_dir+_namePattern);
				if( lbm != null)
					lbm.dispose();
			}
		}
		else{
			SimpleLogBrowserBuilder builder = (SimpleLogBrowserBuilder) LogBrowserBuilderFactory.getLogBroserBuilderByType("simple");

			String[] logNameAndSuffix = updateLogNamePattern(_namePattern);
			String logName = logNameAndSuffix != null && logNameAndSuffix.length>0 ? logNameAndSuffix[0] : _namePattern;
			if( logName != null && logName.length() > 0)
				this.setName(logName);
			String suffix = logNameAndSuffix != null && logNameAndSuffix.length == 2 ? logNameAndSuffix[1] : null;
			if( suffix != null && suffix.length() > 0)
				this.setSuffix(suffix);
			builder.setName(logName);
			builder.setNameExprList(nameExprList);
			builder.setRecordPattern(_dataPattern);
			builder.setIgnoreDSUpdate(true);
			// Only a Windows authentication account is passed to the simple builder; other account
			// types build without one.
			if( wizardInfo.getAccount() != null && wizardInfo.getAccount().getType().equals("winAuthentication") ){
				builder.setAuthenticationAccount((AuthenticationAccount) wizardInfo.getAccount());
			}
			
			try {
				builder.setUpdateDataSource(false);
				builder.updateBuilder();
				lbm = builder.getLogBrowserManager();
			} 
			catch (ZalmerioBuilderException e) {
				log.error("Failed to create lbm for file "+_dir+_namePattern);
				if( lbm != null)
					lbm.dispose();
			}
		}
		
		// Copied settings are reapplied over the builder's defaults, then every name expression's
		// dynamic type is reset to 0, the same as in updateResultInfo.
		if( lbm != null ){
			if( indexing != null )
				LogAdminHelper.setMergeIndexing(lbm, indexing);
			
			if( recordMask != null )
				lbm.setRecordMask(recordMask);
			if( cust != null )
				lbm.setCustomizationManager(cust);
			if( filterMgr != null )
				lbm.setFilterManager(filterMgr);
			if( searchAndFilter != null && searchAndFilter.length() > 0)
				lbm.setSearchAndFilterDef(searchAndFilter);
				
			List nexp = LogAdminHelper.getLogNerxprList(lbm);
			NameExpression tmp = null;
			if (nexp != null && nexp.size() > 0){
				for (int i = 0; i < nexp.size(); i++) {
					tmp = (NameExpression) nexp.get(i);
					tmp.setLogDynamicType(0);
				}
			}
		}
		return lbm;
	}

	/**
	 * Rebuilds lbmElem from rootDirString and the current patterns. If no browser is built, the
	 * call on it throws into the catch, so lbmElem keeps its previous value.
	 */
	public void updateLbmElem(){
		LogBrowsingManager lbm = null;
		try{
			lbm = buildLbmFromBuilder(this.rootDirString, this.namePattern, this.pattern);
			Document doc = XMLUtil.buildXml();
			this.lbmElem = lbm.getConfiguration(doc);
			lbm.dispose();
		}
		catch(Exception e)
		{
			if( lbm != null )
				lbm.dispose();
		}
	}

	@Override
	public String getType(){
		return "WizardLog";
	}

	public static ResultsComparator comp = new ResultsComparator();

	public static List sortResultByErrPercent(List resultsList) {
		return sortResultByErrPercent(resultsList, false);
	}

	/**
	 * Sorts ascending by accuracy, so the least accurate results come first; reverse puts the most
	 * accurate first. The list is sorted in place and the same instance is returned; null is
	 * returned unchanged.
	 */
	public static List sortResultByErrPercent(List resultsList, boolean reverse) {
		if (resultsList != null) {
			Collections.sort(resultsList, comp);
			if (reverse)
				Collections.reverse(resultsList);
		}
		return resultsList;
	}

	private static class ResultsComparator implements Comparator {

		ResultsComparator(){

		}

		/**
		 * Nulls sort before any result. Equal accuracy gives 0, so the stable sort keeps their
		 * input order. Elements that are not WizardScannerResult fail the cast.
		 */
		public int compare(Object o1, Object o2) {
			if (o1 == o2)
				return 0;
			if (o1 == null)
				return -1;
			if( o2 == null )
				return 1;
			WizardScannerResult h1 = (WizardScannerResult) o1;
			WizardScannerResult h2 = (WizardScannerResult) o2;
			if (h1.getaccuracyLevel() == h2.getaccuracyLevel())
				return 0;
			return (h1.getaccuracyLevel() > h2.getaccuracyLevel()) ? 1 : -1;
		}
	}

	/**
	 * Returns a live browser that the caller must dispose, or null on failure. When the node has
	 * children, lbmElem is first replaced by the element of the child whose ID equals templateId,
	 * or by null if none matches.
	 */
	public LogBrowsingManager getCurrentData() {
		LogBrowsingManager lbm = null;
		try {
			if (this.childs != null && childs.size() > 0) {
				lbmElem = getLbmElemByTemplateId(templateId);
			}
			// Pauses through cpuLimitation when throttling is on; an interruption is logged and
			// the build continues.
			if( this.cpuLimitation != null ){
				try {
					cpuLimitation.processCPU();
				} catch (InterruptedException e) {
					log.error(
							"Failed to limit cpu scanner update node process.",
							e);
				}
			}
			if( ignoreLocalUpdateOnSave )
				this.updateElement();
			lbm = (LogBrowsingManager) SiteManagment.getInstance()
					.getDataBrowserFromElement(this.lbmElem);
			if (lbm == null) {
				return null;
			}
			String result = String.valueOf(System.currentTimeMillis());
			String name = lbm.getName();
			if (name != null && name.trim().length() > 0) {
				// Whitespace and braces become underscores before a timestamp is appended, e.g.
				// "My {app} log" gives "My__app__log_" followed by the milliseconds. A blank or
				// null name is used as the ID without change.
				name = name.replaceAll("[\\s\\{\\}]", "_");
				name += "_" + result;
			}
			lbm.setID(name);

			if( lbm.getDescription() == null )
				lbm.setDescription("");

			return lbm;
		} catch (Exception e) {
			log.error(
					"Failed to get current data ",
					e);
			if( lbm != null )
				lbm.dispose();
			return null;
		}
	}

	@Override
	protected void updateCurrentData() throws Exception {
		SiteAdministrator admin = SiteManagment.getAdminInstance();
		LogBrowsingManager lbm = null;
		try {
			MetaData metaData = wizardInfo.getMetaData(); 
			// Metadata is linked to the account only when the account has a non-empty ID.
			if( metaData != null && wizardInfo.getAccount() != null && wizardInfo.getAccount().getId() != null && wizardInfo.getAccount().getId().length() > 0 ){
				MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
				mdMgr.addXplgObjMetaData("Account", wizardInfo.getAccount().getId(), metaData.getId(), true);
			}
			if( this.cpuLimitation != null ){
				try {
					cpuLimitation.processCPU();
				} catch (InterruptedException e) {
					log.error(
							"Failed to limit cpu scanner update node process.",
							e);
				}
			}
			lbm = this.getCurrentData();
			if (lbm == null) {
				return;
			}
			// The node's name overrides the name stored in the configuration.
			lbm.setName(this.getName());
			
			MultiFilesDataSource mfds = null;
			FileFilterConfiguration fileFilterConfiguration = wizardInfo.getFileFilterConfiguration();
			// A file filter from the wizard applies only when the data source is a
			// MultiFilesDataSource.
			if( fileFilterConfiguration != null ){
				LinearDataSource lds = lbm.getDefaultLinearDataBuilder().getLinearDataSource();
				if( lds instanceof MultiFilesDataSource ){
					mfds = (MultiFilesDataSource)lds;
					mfds.setFileFilterConfiguration(fileFilterConfiguration);
				}
			}			
			
			lbm.setScannerRoot(wizardInfo.getParentDirString());
			WizardNode parentNode = this.getFirstSelectedParent();
			if( parentNode != null && parentNode instanceof WizardModuleNode ){
				Module modParent = (Module) parentNode.getValue();
				// When saving by update, the module instance registered with the site, looked up
				// by ID, is used instead of the node's value.
				if (modParent != null && isSaveByUpdate()) {
					modParent = SiteManagment.getInstance()
							.getModuleFromId(modParent.getId());
				}
	
				if (lbm != null && modParent != null) {
					if (status != null) {
						status.setCurrentStatus("Update data for "
								+ lbm.getName() + " log.");
					}
					// When overriding, an existing member with the same log name gives its ID to
					// the new browser, and the node's value becomes that browser.
					if (isOverrideExistingLog()) {
						ModuleMember mm = modParent.getMemberByName(lbm.getName());
						if (mm != null) {
							lbm.setID(mm.getId());
							setValue(lbm);
						}
					}
	
					if (isDoAudit()) {
						AuditManager.getInstance().write(
								10,
								SystemUserConext.getSystemUserContext(),
								"CHANGE", "Scanner task", "WIZARDS",
								"Adding/Updating log " + lbm.getName());
					}
					
					CustomizationManager cust = lbm.getCustomizationManager();
					cust.setStartOperation(this.logEntryPoint != null ? this.logEntryPoint : "LAST");
	
					// Save by update adds the browser through the administrator with the wizard's
					// user context. Otherwise the browser is saved, wrapped as a module member and
					// added to the module directly.
					if (isSaveByUpdate()) {
						admin.addLogBrowser(lbm, modParent, wizardInfo
								.getUserContext());
					} else {
						admin.saveLogBrowsingManager(lbm);
						ModuleMember mm = admin.createModuleMember(lbm);
						modParent.addMember(mm);
					}
	
					wizardInfo.addCreatedLog(lbm);
				}
			}
		} catch (Exception e) {
			log.error("Failed to update data ", e);
		}
		finally {
			if( lbm != null)
				lbm.dispose();
		}
	}

	public double getaccuracyLevel() {
		return this.accuracyLevel;
	}

	public String getNamePattern() {
		return namePattern;
	}

	public void setNamePattern(String namePattern) {
		this.namePattern = namePattern;
	}

	public void setAccuracyLevel(double accuracyLevel) {
		this.accuracyLevel = accuracyLevel;
	}

	/**
	 * Reads the text of the Pattern elements under the first NameExpression; with several, the
	 * last one wins, and an empty string is returned when none exists.
	 */
	private String getLogPatternAtt(Element elem) {
		String pattern = "";
		if (elem != null) {
			Element nxprElem = XMLUtil.getElementByTagName(elem,
					"NameExpression");
			if (nxprElem != null) {
				NodeList list = nxprElem.getElementsByTagName("Pattern");
				for (int i = 0; list != null && i < list.getLength(); i++) {
					pattern = XMLUtil.getElementData((Element) list.item(i));
				}
			}
		}
		return pattern;
	}

	/**
	 * Same walk as getLogPatternAtt, but reads the ZalmerioPattern attribute of the last Pattern
	 * element.
	 */
	private String getLogNamePatternAtt(Element elem) {
		// Returns an empty string both when no Pattern element exists and, by the DOM getAttribute
		// contract, when the last one lacks the attribute.
		String namePattern = "";
		if (elem != null) {
			Element nxprElem = XMLUtil.getElementByTagName(elem,
					"NameExpression");
			if (nxprElem != null) {
				NodeList list = nxprElem.getElementsByTagName("Pattern");
				for (int i = 0; list != null && i < list.getLength(); i++) {
					namePattern = ((Element) list.item(i))
							.getAttribute(ZALMERIO_PATTERN_ATT);
				}
			}
		}
		return namePattern;
	}

	/**
	 * Counts sampled records of special type 2 or 4 as errors and divides by FIRST_ENTERIES_MUM,
	 * not by the number returned: 3 error records among 10 returned give 0.15. A null or empty
	 * table gives 0, meaning full accuracy.
	 */
	protected double getVerifyLbmRecordsByPercent(RecordsMaskTableModel recordsTbl) {
		if (recordsTbl == null) {
			return 0;
		}
		List recResults = recordsTbl.getRecords();
		if (recResults == null || recResults.isEmpty()) {
			return 0;
		}
		Record record = null;
		int errorCntr = 0;
		for (int i = 0; i < recResults.size(); i++) {
			record = (Record) recResults.get(i);
			if (record.isSpecialType(2)
					|| record.isSpecialType(4)) {
				errorCntr++;
			}
		}

		return ((double) errorCntr / FIRST_ENTERIES_MUM);
	}

	public String getTemplateId() {
		return templateId;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public Element getLbmElem() {
		return this.lbmElem;
	}

	/**
	 * Keeps a non-empty browser name; otherwise the name is derived from the first part of
	 * namePattern. Either way the node's name is updated too. On an exception the result is an
	 * empty string.
	 */
	protected String updateLogName(String logName) {
		try {
			if (logName != null && logName.length() > 0) {
				this.setName(logName);
			} else if (this.namePattern != null && namePattern.length() > 0) {
				String[] logNameAndSuffix = updateLogNamePattern(namePattern);
				logName = logNameAndSuffix != null && logNameAndSuffix.length>0 ? logNameAndSuffix[0] : logName;
				this.setName(logName);
			}
		} catch (Exception e) {
			log.error(
					"Faild to update lbm name for "
							+ logName, e);
			logName = "";
		}
		return logName;
	}

	protected String[] updateLogNamePattern(String logName) {
		return ZalmerioUtil.getLogNameAndSuffixFromPattern(logName);
	}
	
	/**
	 * E.g. "app" gives "app_" followed by the current milliseconds.
	 */
	protected String createLbmId(String logName) {
		String result = String.valueOf(System.currentTimeMillis());
		return logName + "_" + result;
	}

	/**
	 * Children are matched by their ID; the first match wins, and null is returned when none
	 * matches.
	 */
	protected Element getLbmElemByTemplateId(String id) {
		for (int i = 0; childs != null && i < childs.size(); i++) {
			InfoNode child = (InfoNode) childs.get(i);
			if (child.getID().equals(id)) {
				return child.getLbmElem();
			}
		}
		return null;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	public String getTxtDescription() {
		return this.txtDescription;
	}

	/**
	 * E.g. type "Apache" with expression "*.log" gives "Apache - *.log"; an empty expression
	 * leaves just the type. The type also becomes the source type.
	 */
	public void setTxtDescription(String type, String nameExpr) {
		String txt = type;
		if( nameExpr != null && nameExpr.length()>0){
			txt += " - "+nameExpr;
		}
		this.txtDescription = txt;
		setSourceType(type);
	}

	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	public String getLogEntryPoint() {
		return this.logEntryPoint;
	}

	public void setLogEntryPoint(String logEntryPoint) {
		this.logEntryPoint = logEntryPoint;
	}


}
