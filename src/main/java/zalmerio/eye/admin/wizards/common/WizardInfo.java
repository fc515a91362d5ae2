/*
 * Holds one wizard's definition, read from a Wizard XML element, together with the state that a
 * wizard run builds up. setConfiguration fills in the attributes, properties, signatures grouped
 * by OS type, metadata, data repository and reports, and getConfiguration writes the same shape
 * back out. createWizardBuilder reads the element stored by setConfiguration, so setConfiguration
 * must run first. Wizard classes are loaded through a URLClassLoader over the wizard's directory,
 * its classes folder and its listed jars, built once and then cached. During a run the object
 * collects created logs and modules and id maps linking logs, repositories and groups, which
 * removeNonCreatedLogs, disposeLogs and dispose later tidy up.
 */
package zalmerio.eye.admin.wizards.common;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.wizards.common.reports.WizardReport;
import zalmerio.eye.admin.wizards.common.signatures.helpers.ApplicationDiscoveryResult;
import zalmerio.eye.admin.wizards.common.signatures.helpers.ApplicationSignature;
import zalmerio.eye.admin.wizards.common.signatures.helpers.UnixSignatureHelper;
import zalmerio.eye.admin.wizards.common.signatures.helpers.WizardSignatureHelper;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.data.log.external.TimedPumperManager;
import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.auth.win.WinAuthenticationMedia;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.repository.DataRepository;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class WizardInfo
{
	static Logger log = Logger.getLogger(WizardInfo.class);

	public static final String	NAME_ATT					= "name";
	public static final String	TYPE_ATT					= "type";
	public static final String	ID_ATT						= "id";
	public static final String	DESC_ATT					= "description";
	public static final String	WIZARD_PATH_ATT				= "wizardPath";
	public static final String	JARS_ATT					= "jars";
	public static final String	START_PATH_ATT				= "startPath";
	public static final String	VERSION_ATT					= "version";
	public static final String	VISIBLE_ATT					= "visible";
	public static final String	EDITABLE_ATT				= "editable";
	public static final String	STARTUP_ATT					= "startup";
	public static final String	SUPPORTED_OS_ATT			= "supportedOS";

	public static final String	WIZARD_BUILDER_ELE			= "WizardBuilder";
	public static final String	WIZARD_ELE					= "Wizard";
	public static final String	PROPERTY_ELE				= "Property";
	public static final String	PROPERTY_KEY_ATT			= "key";
	public static final String	PROPERTY_VALUE_ATT			= "value";

	public static final String	REPORTS_ELE					= "Reports";
	public static final String	REPORTS_DIR_NAME			= "reports";

	public static final String	APPLICATION_ROOT_PATH_PROP	= "${application.root.path}";

	public static final String	INTERNAL_ROOT_NODE_ID		= "ZalmerioInternalNodes";

	public static final int		MANUAL_WIZARD_MODE			= 0;
	public static final int		AUTOMATIC_WIZARD_MODE		= 1;

	/**
	 * Becomes true only at the very end of setConfiguration, so a configuration that throws
	 * partway leaves it false.
	 */
	protected boolean			initValidion;

	protected Element			wizardElement;

	protected WizardBuilder		builder;

	protected String			name;
	protected String			type;
	protected String			id;
	protected String			desc;
	protected String			wizardPath;
	protected String			jars;
	protected String			startsPath;
	protected String			version;

	/**
	 * Lazily built by getClassLoader and cached; setConfiguration sets it back to null when it
	 * finishes.
	 */
	protected ClassLoader		loader;

	protected boolean			isVisible;

	protected File				parentRootDir					= null;
	protected String			parentRootDirString;

	protected String			baseDirectory;

	protected Properties		externalProperties				= new Properties();

	protected MetaData			metaData;

	protected Account			account;

	protected boolean			editable;

	protected boolean			startup;

	protected String			supportedOS;

	protected Properties		properties						= new Properties();

	/**
	 * Maps a signature type (the OS key used by getFileLocationFromSignature) to an ArrayList of
	 * WizardSignature objects of that type.
	 */
	protected HashMap			wizardSignatures				= new HashMap();

	protected HashMap			wizardData						= new HashMap();

	protected DataRepository	dataRepository;

	/**
	 * Report id to Report, filled by loadReports from the wizard's reports directory.
	 */
	protected HashMap			reports							= new HashMap();

	/**
	 * Report id to WizardReport, built from the Reports element; this map, not reports, is what
	 * getReportsElement writes out.
	 */
	protected HashMap			wizardReports					= new HashMap();

	/**
	 * Log id to LogBrowsingManager for every log the run created; disposeLogs disposes these and
	 * empties the map.
	 */
	protected HashMap			createdLogs						= new HashMap();

	protected HashMap			createdModules					= new HashMap();

	protected HashMap			logsIdsMap						= new HashMap();

	/**
	 * Repository id to a HashSet of log ids, the one-to-many side of logsIdsToRepIds.
	 */
	protected HashMap			repIdsToLogsIds					= new HashMap();

	protected HashMap			logsIdsToRepIds					= new HashMap();

	/**
	 * Group id to a HashSet of log ids, the one-to-many side of logsIdsToGroupIds.
	 */
	protected HashMap			groupIdsToLogsIds				= new HashMap();

	protected HashMap			logsIdsToGroupIds				= new HashMap();

	protected UserContext		userContext;

	protected FileFilterConfiguration fileFilterConfiguration;

	/**
	 * Log ids taken as belonging to this wizard; removeNonCreatedLogs deletes any of them that is
	 * not also a key in createdLogs.
	 */
	protected HashSet			currentWizardLogs				= new HashSet();

	protected HashSet			currentWizardModules			= new HashSet();

	protected boolean			inAdministration				= false;

	protected int				wizardMode						= MANUAL_WIZARD_MODE;

	public WizardInfo()
	{
		this("/logeye/");
	}

	public WizardInfo(String baseDirectory)
	{
		this.baseDirectory = baseDirectory;
		this.initValidion = false;
	}

	/**
	 * Reads every setting from the Wizard element in a fixed order: plain attributes first, then
	 * properties, signatures, MetaData, DataRepository, wizard reports and reports from disk.
	 */
	public void setConfiguration(Element elem)
	{
		this.name = elem.getAttribute(NAME_ATT);
		this.type = elem.getAttribute(TYPE_ATT);
		this.id = elem.getAttribute(ID_ATT);
		this.desc = elem.getAttribute(DESC_ATT);
		this.wizardPath = elem.getAttribute(WIZARD_PATH_ATT);
		this.jars = elem.getAttribute(JARS_ATT);
		this.startsPath = elem.getAttribute(START_PATH_ATT);
		this.version = elem.getAttribute(VERSION_ATT);
		// Placeholders in the start path are resolved against baseDirectory, so setBaseDirectory
		// has to be called before this method if the default is not wanted.
		this.startsPath = WizardUtil.replaceWizardsURL(this.getBaseDirectory(), this.startsPath);
		String visibleStr = elem.getAttribute(VISIBLE_ATT);
		// Only the exact text "false" hides the wizard. A missing attribute, which the DOM returns
		// as an empty string, and any other value such as "FALSE" leave it visible.
		if (visibleStr != null && visibleStr.equals("false"))
		{
			this.isVisible = false;
		}
		else
		{
			this.isVisible = true;
		}
		this.editable = XMLUtil.getAttribute(elem, EDITABLE_ATT, false);
		this.startup = XMLUtil.getAttribute(elem, STARTUP_ATT, false);
		this.supportedOS = elem.getAttribute(SUPPORTED_OS_ATT);

		this.setProperties(elem);

		this.setWizardSignatures(elem);

		Element e = XMLUtil.getFirstElementByTagName(elem, "MetaData");
		if (e != null)
		{
			// The MetaData class is chosen by the element itself through Configurator; a null
			// instance is skipped and leaves metaData unset.
			this.metaData = (MetaData)Configurator.createInstance(e);
			if (this.metaData != null)
			{
				this.metaData.setConfiguration(e);
			}
		}

		e = XMLUtil.getFirstElementByTagName(elem, "DataRepository");
		if (e != null)
		{
			this.dataRepository = (DataRepository)Configurator.createInstance(e);
			if (this.dataRepository != null)
			{
				this.dataRepository.setConfiguration(e);
			}
		}

		this.setWizardReports(elem);

		this.loadReports();

		this.wizardElement = elem;
		// Set last, so isInitValidationOK only reports true once every earlier step has returned.
		this.initValidion = true;

		// Signatures above were created through getClassLoader, which cached a loader; clearing it
		// here makes the next getClassLoader call build a new one.
		this.loader = null;
	}

	protected void setProperties(Element elem)
	{
		List list = XMLUtil.getChildsElementsByTagName(elem, PROPERTY_ELE);

		for (int i = 0; i < list.size(); i++)
		{
			this.setProperty((Element)list.get(i));
		}
	}

	/**
	 * Pairs with an empty or absent key or value are skipped. A repeated key overwrites the
	 * earlier value, so the last Property element wins.
	 */
	protected void setProperty(Element elem)
	{
		String key = elem.getAttribute(PROPERTY_KEY_ATT);
		String value = elem.getAttribute(PROPERTY_VALUE_ATT);

		if (key != null && key.length() > 0 && value != null && value.length() > 0)
		{
			this.properties.put(key, value);
		}
	}

	/**
	 * Does nothing when there is no Reports element; otherwise each WizardReport child is
	 * configured and stored under its report id, and a repeated id replaces the earlier entry.
	 */
	protected void setWizardReports(Element elem)
	{
		Element reportsElement = XMLUtil.getFirstElementByTagName(elem, REPORTS_ELE);
		if (reportsElement == null)
		{
			return;
		}

		List list = XMLUtil.getChildsElementsByTagName(reportsElement, "WizardReport");
		Element e = null;
		WizardReport wizReport = null;

		if (list == null)
		{
			return;
		}

		for (int i = 0; i < list.size(); i++)
		{
			e = (Element)list.get(i);

			wizReport = new WizardReport();

			wizReport.setConfiguration(e);

			// Register the wizard report by its report id
			this.wizardReports.put(wizReport.getReportId(), wizReport);
		}
	}

	/**
	 * Scans the reports folder under the wizard directory; for a wizardPath of "w1" that is
	 * WIZARD_DIR_PATH + "w1" + "/reports".
	 */
	protected void loadReports()
	{
		ReportsManager reportsMgr = ReportsManager.getInstance();

		File reportsDir = new File(new File(WizardManager.WIZARD_DIR_PATH + this.wizardPath), REPORTS_DIR_NAME);

		List list = null;

		if (reportsDir.exists())
		{
			list = reportsMgr.getAllReports(reportsDir, false, null, false);
		}
		else
		{
			// No reports directory, or a null list, leaves the reports map exactly as it was; only
			// a successful scan replaces it.
			return;
		}

		if (list == null)
		{
			return;
		}

		// A fresh map is used, so reports from an earlier call that are no longer on disk do not
		// linger.
		this.reports = new HashMap();

		for (int i = 0; i < list.size(); i++)
		{
			Report report = (Report)list.get(i);
			this.reports.put(report.getId(), report);
		}
	}

	/**
	 * Each WizardSignature child names its implementation class, which is loaded through the
	 * wizard's own class loader so that classes in its jars can be found.
	 */
	protected void setWizardSignatures(Element elem)
	{
		List list = XMLUtil.getChildsElementsByTagName(elem, "WizardSignature");
		Element e = null;
		String cls = null;
		WizardSignature sig = null;
		ArrayList typeSignatures = null;

		for (int i = 0; i < list.size(); i++)
		{
			e = (Element)list.get(i);

			cls = e.getAttribute("class");
			if (cls == null)
			{
				continue;
			}

			sig = (WizardSignature)WizardUtil.createObject(cls, this.getClassLoader());
			if (sig == null)
			{
				// Entries whose class cannot be created are dropped without a log line here.
				continue;
			}
			sig.setConfiguration(e);
			sig.setWizardInfo(this);

			// Signatures are grouped by type. The list is put back on every pass because a newly
			// created list is not yet in the map; two signatures of type "linux" end up in one
			// two-item list.
			typeSignatures = (ArrayList)this.wizardSignatures.get(sig.getType());
			if (typeSignatures == null)
			{
				typeSignatures = new ArrayList();
			}

			typeSignatures.add(sig);

			this.wizardSignatures.put(sig.getType(), typeSignatures);
		}
	}

	/**
	 * Rebuilds a Wizard element. Null strings are written as empty attributes and booleans as
	 * "true" or "false". The children follow a fixed order: properties, signatures, metadata,
	 * repository, reports, then the builder's own element.
	 */
	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(WIZARD_ELE);

		elem.setAttribute(NAME_ATT, this.name != null ? this.name : "");
		elem.setAttribute(TYPE_ATT, this.type != null ? this.type : "");
		elem.setAttribute(ID_ATT, this.id != null ? this.id : "");
		elem.setAttribute(DESC_ATT, this.desc != null ? this.desc : "");
		elem.setAttribute(WIZARD_PATH_ATT, this.wizardPath != null ? this.wizardPath : "");
		elem.setAttribute(JARS_ATT, this.jars != null ? this.jars : "");
		elem.setAttribute(START_PATH_ATT, this.startsPath != null ? this.startsPath : "");
		elem.setAttribute(VERSION_ATT, this.version != null ? this.version : "");
		elem.setAttribute(VISIBLE_ATT, String.valueOf(this.isVisible));
		elem.setAttribute(EDITABLE_ATT, String.valueOf(this.editable));
		elem.setAttribute(STARTUP_ATT, String.valueOf(this.startup));
		elem.setAttribute(SUPPORTED_OS_ATT, this.supportedOS);

		this.addPropetyElements(doc, elem);

		this.addWizardSignaturesElements(doc, elem);

		if (this.metaData != null)
		{
			Element mdElem = this.metaData.getConfiguration(doc);
			if (mdElem != null)
			{
				elem.appendChild(mdElem);
			}
		}

		if (this.dataRepository != null)
		{
			Element repElem = this.dataRepository.getConfiguration(doc);
			if (repElem != null)
			{
				elem.appendChild(repElem);
			}
		}

		if (this.reports != null)
		{
			Element repElem = this.getReportsElement(doc);
			if (repElem != null)
			{
				elem.appendChild(repElem);
			}
		}

		Element wizElem = null;

		// Only a builder that has already been created or set is written; this method never
		// creates one, so the WizardBuilder child is absent until getWizardBuilder or setBuilder
		// has run.
		if (this.builder != null)
		{
			wizElem = this.builder.getConfiguration(doc);
		}

		if (wizElem != null)
		{
			elem.appendChild(wizElem);
		}

		return elem;
	}

	protected void addPropetyElements(Document doc, Element elem)
	{
		if (this.properties == null)
		{
			return;
		}

		// Properties is hash based, so Property elements can come out in a different order from
		// the one they were read in.
		Iterator it = this.properties.keySet().iterator();
		Element e = null;

		while (it.hasNext())
		{
			String key = (String)it.next();
			String value = this.properties.getProperty(key);

			if (key == null || value == null)
			{
				continue;
			}

			e = doc.createElement(PROPERTY_ELE);
			e.setAttribute(PROPERTY_KEY_ATT, key);
			e.setAttribute(PROPERTY_VALUE_ATT, value);
			elem.appendChild(e);
		}
	}

	protected void addWizardSignaturesElements(Document doc, Element elem)
	{
		if (this.wizardSignatures == null)
		{
			return;
		}

		// Signatures are written group by group in the HashMap's order, not in their original
		// document order.
		Iterator it = this.wizardSignatures.values().iterator();
		Element e = null;
		WizardSignature sig = null;
		ArrayList typeSignatures = null;

		while (it.hasNext())
		{
			typeSignatures = (ArrayList)it.next();

			if (typeSignatures == null)
			{
				continue;
			}

			for (int i = 0; i < typeSignatures.size(); i++)
			{
				sig = (WizardSignature)typeSignatures.get(i);
				e = sig.getConfiguration(doc);
				if (e != null)
				{
					elem.appendChild(e);
				}
			}
		}

	}

	/**
	 * Returns an empty Reports element when there are no wizard reports; it returns null only when
	 * the reports map itself is null.
	 */
	protected Element getReportsElement(Document doc)
	{
		if (this.reports == null)
		{
			return null;
		}

		Element elem = doc.createElement(REPORTS_ELE);

		Iterator it = this.wizardReports.values().iterator();
		WizardReport wizReport = null;
		Element e = null;

		while (it.hasNext())
		{
			wizReport = (WizardReport)it.next();
			e = wizReport.getConfiguration(doc);
			if (e != null)
			{
				elem.appendChild(e);
			}
		}

		return elem;
	}

	public boolean isInitValidationOK()
	{
		return this.initValidion;
	}

	public String getName()
	{
		return this.name;
	}

	public String getDescription()
	{
		return this.desc;
	}

	public String getWizardPath()
	{
		return this.wizardPath;
	}

	public String getJars()
	{
		return this.jars;
	}

	public String getStartsPath()
	{
		return this.startsPath;
	}

	public String getType()
	{
		return this.type;
	}

	public String getID()
	{
		return this.id;
	}

	public boolean isVisible()
	{
		return this.isVisible;
	}

	public File getParentDirectory()
	{
		return this.parentRootDir;
	}

	public void setParentRootDirectory(File f)
	{
		this.parentRootDir = f;
	}

	public String getParentDirString()
	{
		return this.parentRootDirString;
	}

	public void setParentRootDirString(String parentRootDirString)
	{
		this.parentRootDirString = parentRootDirString;
	}

	/**
	 * Splits the comma-separated jars attribute. For example "a.jar,,b.jar" gives two entries,
	 * because StringTokenizer skips empty tokens, and spaces around names are kept.
	 */
	protected String[] getJarsList()
	{
		StringTokenizer tokens = new StringTokenizer(this.getJars(), ",");

		int num = tokens.countTokens();

		String[] result = new String[num];

		for (int i = 0; i < result.length; i++)
		{
			result[i] = tokens.nextToken();
		}

		return result;
	}

	/**
	 * The first call builds a URLClassLoader whose parent is this class's own loader, and later
	 * calls return the cached instance.
	 */
	public ClassLoader getClassLoader()
	{
		if (this.loader == null)
		{
			this.loader = this.getClass().getClassLoader();

			// Create class loader
			try
			{
				String[] jars = this.getJarsList();

				// Two extra slots hold the wizard directory and its classes folder; "x.jar,y.jar"
				// therefore gives four URLs, searched in the order dir, classes, x.jar, y.jar.
				URL[] urls = new URL[jars.length + 2];

				// The path is formed by plain string concatenation, so WIZARD_DIR_PATH must end
				// with a separator or wizardPath must start with one.
				File wizardPath = new File(WizardManager.WIZARD_DIR_PATH + this.getWizardPath() + "/");
				File classesPath = new File(WizardManager.WIZARD_DIR_PATH + this.getWizardPath() + "/" + "classes");

				urls[0] = wizardPath.toURL();
				urls[1] = classesPath.toURL();

				for (int i = 0; i < jars.length; i++)
				{
					// Jar names are resolved relative to the wizard directory, not the classes
					// folder.
					urls[i + 2] = new File(wizardPath, jars[i]).toURL();
				}

				this.loader = new URLClassLoader(urls, this.loader);
			}
			catch (Exception e)
			{
				log.error("Failed to create class loader", e);
				e.printStackTrace();
			}
		}

		return this.loader;
	}

	/**
	 * Creates the builder named by the WizardBuilder child of the stored element and hands it this
	 * WizardInfo. Returns null when there is no such child or when creation throws, since the
	 * error is only logged.
	 */
	public WizardBuilder createWizardBuilder()
	{
		WizardBuilder result = null;

		try
		{
			Element e = WizardUtil.getFirstElementByTagName(this.wizardElement, WIZARD_BUILDER_ELE);
			if (e != null)
			{
				ClassLoader loader = this.getClassLoader();

				result = (WizardBuilder)WizardUtil.createWizardBuilder(e.getAttribute("class"), loader);
				if (result != null)
				{
					result.setConfiguration(e, this);
				}
			}
		}
		catch (Exception e)
		{
			log.error("Failed while try to create wizard builder", e);
			e.printStackTrace();
		}

		return result;
	}

	public WizardBuilder getWizardBuilder()
	{
		// A null result is not cached, so each call retries creation until one succeeds.
		if (this.builder == null)
		{
			this.builder = this.createWizardBuilder();
		}

		return this.builder;
	}

	public String getBaseDirectory()
	{
		return this.baseDirectory;
	}

	public void setBaseDirectory(String baseDirectory)
	{
		this.baseDirectory = baseDirectory;
	}

	public Properties getExternalProperties()
	{
		return this.externalProperties;
	}

	public String getExternalProperty(String key)
	{
		return this.externalProperties.getProperty(key);
	}

	public void setExternalProperties(Properties externalProperties)
	{
		this.externalProperties = externalProperties;
	}

	public void addExternalProperties(Properties externalProperties)
	{
		this.externalProperties.putAll(externalProperties);
	}

	/**
	 * Looks up the merged metadata stored for object type "Wizard" and this wizard's id, and
	 * returns null when there is none.
	 */
	public ModuleMemberPermissions getPermissions()
	{
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		MetaData metaData = metaDataMgr.getMergedMetaDataByXplgObjectAndType("Wizard",
			this.id, true, false);
		if (metaData != null)
		{
			return metaData.getPermissions();
		}
		return null;
	}

	/**
	 * Tries each signature registered under the given OS key in list order and returns the path of
	 * the first application signature from the first helper that reports a discovery; otherwise
	 * returns null.
	 */
	public String getFileLocationFromSignature(String os)
	{
		if (os == null || os.length() == 0)
		{
			return null;
		}

		if (this.wizardSignatures == null)
		{
			return null;
		}

		ArrayList typeSignatures = (ArrayList)this.wizardSignatures.get(os);
		ArrayList applicationSignatures = null;
		WizardSignature sig = null;
		WizardSignatureHelper helper = null;
		ApplicationDiscoveryResult result = null;

		if (typeSignatures == null || typeSignatures.size() <= 0)
		{
			return null;
		}

		for (int i = 0; i < typeSignatures.size(); i++)
		{
			sig = (WizardSignature)typeSignatures.get(i);

			helper = sig.getWizardSignatureHelper();
			// Unix helpers are told the running JVM's lower-cased os.name before discovery, which
			// lets one signature type serve several Unix flavours.
			if (helper instanceof UnixSignatureHelper)
			{
				((UnixSignatureHelper)helper).setOsType(System.getProperty("os.name").toLowerCase());
			}

			result = helper.discover();

			if (result.isDiscovered())
			{
				applicationSignatures = result.getApplicationSignatures();
				if (applicationSignatures != null && applicationSignatures.size() > 0)
				{
					return ((ApplicationSignature)applicationSignatures.get(0)).getPath();
				}
			}

		}

		return null;
	}

	public void setBuilder(WizardBuilder builder)
	{
		this.builder = builder;
	}

	public String getDesc()
	{
		return this.desc;
	}

	public void setDesc(String desc)
	{
		this.desc = desc;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public ClassLoader getLoader()
	{
		return this.loader;
	}

	public void setLoader(ClassLoader loader)
	{
		this.loader = loader;
	}

	public MetaData getMetaData()
	{
		return metaData;
	}

	public void setMetaData(MetaData metaData)
	{
		this.metaData = metaData;
	}

	public String getVersion()
	{
		return version;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	public void setVisible(boolean isVisible)
	{
		this.isVisible = isVisible;
	}

	public void setJars(String jars)
	{
		this.jars = jars;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setStartsPath(String startsPath)
	{
		this.startsPath = startsPath;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public void setWizardPath(String wizardPath)
	{
		this.wizardPath = wizardPath;
	}

	public Account getAccount()
	{
		return account;
	}

	public void setAccount(Account account)
	{
		this.account = account;
	}

	/**
	 * Returns null when no account is set or the media manager finds no media for it. Otherwise it
	 * returns a new WizardMedia instance that is not linked to the media found.
	 */
	public WizardMedia getWizardMedia()
	{
		if (this.account == null)
		{
			return null;
		}

		Media media = MediaManager.newInstace().getMediaByAccount(this.account);
		if (media != null)
		{
			return new WizardMedia();
		}
		else
		{
			return null;
		}
	}

	public boolean isEditable()
	{
		return editable;
	}

	public void setEditable(boolean editable)
	{
		this.editable = editable;
	}

	public boolean isStartup()
	{
		return startup;
	}

	public void setStartup(boolean startup)
	{
		this.startup = startup;
	}

	public String getSupportedOS()
	{
		return supportedOS;
	}

	public void setSupportedOS(String supportedOS)
	{
		this.supportedOS = supportedOS;
	}

	public Properties getProperties()
	{
		return properties;
	}

	public void setProperties(Properties properties)
	{
		this.properties = properties;
	}

	public HashMap getWizardSignatures()
	{
		return wizardSignatures;
	}

	public void setWizardSignatures(HashMap wizardSignatures)
	{
		this.wizardSignatures = wizardSignatures;
	}

	/**
	 * Free-form per-run storage; null keys are ignored by both the getter and the setter, while
	 * null values are stored as given.
	 */
	public Object getWizardData(String key)
	{
		if (key == null)
		{
			return null;
		}

		return this.wizardData.get(key);
	}

	public void setWizardData(String key, Object value)
	{
		if (key == null)
		{
			return;
		}

		this.wizardData.put(key, value);
	}

	public DataRepository getDataRepository()
	{
		return dataRepository;
	}

	public void setDataRepository(DataRepository dataRepository)
	{
		this.dataRepository = dataRepository;
	}

	/**
	 * Makes a file named by an account's path available locally. Accounts of type "ssh" copy it
	 * into a new temp folder, accounts of type "winAuthentication" connect to its parent folder,
	 * and any other type returns null.
	 */
	public File updateFileFromMedia(String sourceFile)
	{
		if (this.account == null)
		{
			return null;
		}

		File result = null;

		if (this.account.getType().equals("ssh"))
		{
			Media media = MediaManager.newInstace().getMediaByAccount(this.account);

			try
			{
				// The target folder is created before connecting, so it exists even when the
				// connection then fails and null is returned.
				String target = this.createUniqueDirLocation();

				if (!media.connect(this.account))
				{
					return null;
				}

				TimedPumperManager mgr = new TimedPumperManager();

				File f = new File(sourceFile);

				// The parent folder becomes the source directory and the file name becomes the
				// pattern. For "/var/log/app.log" that gives "/var/log" and "app.log", and the
				// result is the target folder plus "app.log".
				String sourceDir = f.getParent();
				if (sourceDir != null)
				{
					// Backslashes are turned into forward slashes so the remote side receives a
					// Unix-style path.
					sourceDir = sourceDir.replaceAll("\\\\", "/");
				}

				String filePattern = f.getName();

				mgr.setSourceDirLocation(sourceDir);
				mgr.setSourceFilePattern(filePattern);
				mgr.setAccount(this.account);
				mgr.setMedia(media);
				mgr.setTargetLocation(target);

				// The administration flag is on only while startPumpingData runs and is switched
				// off again right after.
				mgr.setDuringAdministration(true);

				mgr.startPumpingData();

				mgr.setDuringAdministration(false);

				// The returned path is built from the target folder and pattern; whether the copy
				// actually produced the file is not checked here.
				result = new File(new File(target), filePattern);
			}
			finally
			{
				// Media is closed on every path out of this branch, including a failed connect and
				// any exception.
				if (media != null)
				{
					media.close();
				}
			}
		}
		else if (this.account.getType().equals("winAuthentication"))
		{
			WinAuthenticationMedia winAuthMedia = null;
			try
			{
				result = new File(sourceFile);
				// A path that already exists locally is returned without connecting at all.
				if (result.exists())
				{
					return result;
				}

				String parent = result.getParent();

				winAuthMedia = new WinAuthenticationMedia();

				winAuthMedia.setPath(parent);

				// The connection is made against the parent folder and then closed in finally. The
				// returned File is the original path whether or not it exists afterwards.
				winAuthMedia.connect(this.account);
			}
			finally
			{
				if (winAuthMedia != null)
				{
					winAuthMedia.close();
				}
			}

		}

		return result;
	}

	/**
	 * Uses createTempFile only to reserve a unique "data_" name in the temp folder. It deletes
	 * that file and creates a directory with the same name in its place.
	 */
	protected String createUniqueDirLocation()
	{
		File dir = null;
		try
		{
			File file = File.createTempFile("data_", "", new File(Configuration.ZALMERIO_TEMP_PATH));
			String name = file.getName();
			String p = file.getParent();
			file.delete();

			dir = new File(p + File.separator + name);
			dir.mkdirs();

		}
		catch (Exception e)
		{
			// In this branch the directory is not created. The name is appended straight to
			// ZALMERIO_TEMP_PATH, so that path must end with a separator.
			String name = "data_" + System.currentTimeMillis();

			dir = new File(Configuration.ZALMERIO_TEMP_PATH + name);
		}

		return dir.getPath();
	}

	public void removeCurrentLog(String logId)
	{
		this.currentWizardLogs.remove(logId);
	}

	public HashMap getReports()
	{
		return reports;
	}

	public void setReports(HashMap reports)
	{
		this.reports = reports;
	}

	public HashMap getWizardReports()
	{
		return wizardReports;
	}

	public void setWizardReports(HashMap wizardReports)
	{
		this.wizardReports = wizardReports;
	}

	public void addCreatedLog(LogBrowsingManager lbm)
	{
		if (lbm != null)
		{
			this.createdLogs.put(lbm.getId(), lbm);
		}
	}

	public LogBrowsingManager getCreatedLog(String lbmId)
	{
		return (LogBrowsingManager)this.createdLogs.get(lbmId);
	}

	public HashMap getCreatedLogs()
	{
		return createdLogs;
	}

	public void setCreatedLogs(HashMap createdLogs)
	{
		this.createdLogs = createdLogs;
	}

	public void addCreatedModule(Module module)
	{
		if (module != null)
		{
			this.createdModules.put(module.getId(), module);
		}
	}

	public Module getCreatedModule(String moduleId)
	{
		return (Module)this.createdModules.get(moduleId);
	}

	public HashMap getCreatedModules()
	{
		return createdModules;
	}

	public void setCreatedModules(HashMap createdModules)
	{
		this.createdModules = createdModules;
	}

	public void addLogIdMapping(String fromLogId, String toLogId)
	{
		this.logsIdsMap.put(fromLogId, toLogId);
	}

	public HashMap getLogsIdsMap()
	{
		return logsIdsMap;
	}

	public void setLogsIdsMap(HashMap logsIdsMap)
	{
		this.logsIdsMap = logsIdsMap;
	}

	/**
	 * Adds logId to the set kept for repId, creating the set on first use; duplicate log ids
	 * collapse in the HashSet and null arguments are ignored.
	 */
	public void addLogIdToRepId(String logId, String repId)
	{
		if (repId == null || logId == null)
		{
			return;
		}

		HashSet logIds = (HashSet)this.repIdsToLogsIds.get(repId);
		if (logIds == null)
		{
			logIds = new HashSet();
			this.repIdsToLogsIds.put(repId, logIds);
		}

		logIds.add(logId);
	}

	public HashMap getRepIdsToLogsIds()
	{
		return repIdsToLogsIds;
	}

	public void setRepIdsToLogsIds(HashMap repIdsToLogsIds)
	{
		this.repIdsToLogsIds = repIdsToLogsIds;
	}

	public HashSet getLogIdsByRepId(String repId)
	{
		return (HashSet)this.repIdsToLogsIds.get(repId);
	}

	/**
	 * Forward mapping from a log to its repository, one repository per log; a second call for the
	 * same log replaces the first.
	 */
	public void addRepIdToLbmId(String repId, String logId)
	{
		if (logId == null || repId == null)
		{
			return;
		}

		this.logsIdsToRepIds.put(logId, repId);
	}

	public HashMap getLogsIdsToRepIds()
	{
		return logsIdsToRepIds;
	}

	public void setLogsIdsToRepIds(HashMap logsIdsToRepIds)
	{
		this.logsIdsToRepIds = logsIdsToRepIds;
	}

	public String getRepIdByLogId(String logId)
	{
		return (String)this.logsIdsToRepIds.get(logId);
	}

	public boolean isInAdministration()
	{
		return this.inAdministration;
	}

	public void setInAdministration(boolean inAdministration)
	{
		this.inAdministration = inAdministration;
	}

	public HashMap getGroupIdsToLogsIds()
	{
		return groupIdsToLogsIds;
	}

	public void setGroupIdsToLogsIds(HashMap groupIdsToLogsIds)
	{
		this.groupIdsToLogsIds = groupIdsToLogsIds;
	}

	/**
	 * Same one-to-many pattern as addLogIdToRepId, keyed by group id.
	 */
	public void addLogIdToGroupId(String logId, String groupId)
	{
		if (groupId == null || logId == null)
		{
			return;
		}

		HashSet logIds = (HashSet)this.groupIdsToLogsIds.get(groupId);
		if (logIds == null)
		{
			logIds = new HashSet();
			this.groupIdsToLogsIds.put(groupId, logIds);
		}

		logIds.add(logId);
	}

	public void addGroupIdToLbmId(String groupId, String logId)
	{
		if (logId == null || groupId == null)
		{
			return;
		}

		this.logsIdsToGroupIds.put(logId, groupId);
	}

	public HashMap getLogsIdsToGroupIds()
	{
		return logsIdsToGroupIds;
	}

	public void setLogsIdsToGroupIds(HashMap logsIdsToGroupIds)
	{
		this.logsIdsToGroupIds = logsIdsToGroupIds;
	}

	public String getGroupIdByLbmId(String logId)
	{
		if (this.logsIdsToGroupIds == null)
		{
			return null;
		}

		return (String)this.logsIdsToGroupIds.get(logId);
	}

	/**
	 * Removes each log listed in currentWizardLogs that this run did not create, and writes an
	 * audit entry for each removal. A failure is logged and the loop moves on to the next id.
	 */
	public void removeNonCreatedLogs()
	{
		HashSet previousScannerLogs = this.getCurrentWizardLogs();
		if (previousScannerLogs == null || previousScannerLogs.size() <= 0)
		{
			return;
		}

		HashMap createdLogs = this.getCreatedLogs();
		Set createdLogsIds = (createdLogs != null ? createdLogs.keySet() : null);

		SiteManagment mgmt = SiteManagment.getInstance();
		SiteAdministrator admin = SiteManagment.getAdminInstance();

		Iterator it = previousScannerLogs.iterator();
		while (it.hasNext())
		{
			String lbmId = (String)it.next();
			String lbmName = lbmId;
			try
			{
				ModuleMember mm = mgmt.getModuleMember(lbmId);
				// The readable name is resolved before the skip check so that both the audit text
				// and the error message can use it; an unknown member falls back to "with id "
				// plus the id.
				lbmName = (mm != null ? mm.getName() : "with id " + lbmId);

				if (createdLogsIds != null && createdLogsIds.contains(lbmId))
				{
					continue;
				}

				admin.removeLogBrowser(lbmId);
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(),
					"CHANGE", "Scanner task", "WIZARDS", "Removing log " + lbmName);

			}
			catch (Exception e)
			{
				String msg = "Failed to remove log browsing manager " + lbmName;

				log.error(msg, e);
			}
		}
	}

	/**
	 * Calls dispose on every created log and then empties the map, so a second call finds nothing
	 * to dispose.
	 */
	public void disposeLogs()
	{
		Iterator iter = this.createdLogs.values().iterator();
		LogBrowsingManager lbm = null;
		while (iter.hasNext())
		{
			lbm = (LogBrowsingManager)iter.next();
			lbm.dispose();
		}

		this.createdLogs.clear();
	}

	/**
	 * Disposes the created logs and empties the signature, report and id maps. createdModules,
	 * currentWizardLogs and currentWizardModules are left as they are.
	 */
	public void dispose()
	{
		this.disposeLogs();

		this.wizardSignatures.clear();

		this.reports.clear();
		this.wizardReports.clear();

		this.createdLogs.clear();

		this.logsIdsMap.clear();
		this.repIdsToLogsIds.clear();
		this.logsIdsToRepIds.clear();
		this.groupIdsToLogsIds.clear();
		this.logsIdsToGroupIds.clear();
	}

	/**
	 * The setters store the other instance's maps themselves, so both objects then share them;
	 * clearing or disposing through one, as dispose does, empties them for the other too.
	 */
	public void updateFromWizardInfo(WizardInfo wizardInfo)
	{
		this.setDataRepository(wizardInfo.getDataRepository());

		this.setCreatedLogs(wizardInfo.getCreatedLogs());

		this.setLogsIdsMap(wizardInfo.getLogsIdsMap());

		this.setLogsIdsToRepIds(wizardInfo.getLogsIdsToRepIds());

		this.setRepIdsToLogsIds(wizardInfo.getRepIdsToLogsIds());

		this.setGroupIdsToLogsIds(wizardInfo.getGroupIdsToLogsIds());

		this.setLogsIdsToGroupIds(wizardInfo.getLogsIdsToGroupIds());

		this.setAccount(wizardInfo.getAccount());

		this.setUserContext(wizardInfo.getUserContext());
	}

	public boolean isCurrentWizardModule(String moduleId)
	{
		return this.currentWizardModules.contains(moduleId);
	}

	public int getWizardMode()
	{
		return wizardMode;
	}

	public void setWizardMode(int wizardMode)
	{
		this.wizardMode = wizardMode;
	}

	public UserContext getUserContext()
	{
		return userContext;
	}

	public void setUserContext(UserContext userContext)
	{
		this.userContext = userContext;
	}

	public FileFilterConfiguration getFileFilterConfiguration()
	{
		return fileFilterConfiguration;
	}

	public void setFileFilterConfiguration(FileFilterConfiguration fileFilterConfiguration)
	{
		this.fileFilterConfiguration = fileFilterConfiguration;
	}

	public HashSet getCurrentWizardLogs()
	{
		return currentWizardLogs;
	}

	public void setCurrentWizardLogs(HashSet currentWizardLogs)
	{
		this.currentWizardLogs = currentWizardLogs;
	}

	public HashSet getCurrentWizardModules()
	{
		return currentWizardModules;
	}

	public void setCurrentWizardModules(HashSet currentWizardModules)
	{
		this.currentWizardModules = currentWizardModules;
	}

}
