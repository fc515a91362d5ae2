package zalmerio.config.image;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zalmerio.config.image.nodes.ConfImageTask;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.admin.wizards.common.WizardManager;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.pack.MetaDataPackingUnit;
import zalmerio.eye.pack.ModulePackingUnit;
import zalmerio.eye.pack.PackUnitFactory;
import zalmerio.eye.pack.PackingUnit;
import zalmerio.eye.pack.PackingUnitIdsMaps;
import zalmerio.eye.pack.ReportPackingUnit;
import zalmerio.eye.pack.TaskPackingUnit;
import zalmerio.eye.pack.TemplatePackingUnit;
import zalmerio.eye.pack.VerifierPackingUnit;
import zalmerio.eye.pack.WizardPackingUnit;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.template.Template;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.util.XMLUtil;

/**
 * Packs a configuration image: the selected module tree (its folders and logs), the selected
 * tasks, monitors, reports, templates, wizards and metadata, the accounts and nodes it names, and the publisher's
 * properties, described by a ConfigurationImage element in meta/Descriptor.xml; and unpacks such
 * an image into a module.
 */
public class ConfigurationImagePackingUnit extends ModulePackingUnit
{
	public static final String CONFIGURATION_IMAGE_TAG = "ConfigurationImage";
	public static final String CLASS_ATT = "class";
	public static final String VERSION_ATT = "version";
	public static final String OVERRIDE_ATT = "override";
	public static final String IMAGE_VERSION = "1.0";
	public static final String PROPERTIES_ENTRY = "meta/imageProperties.prop";
	public static final String ACCOUNT_TAG = "Account";
	public static final String XPLG_NODE_TAG = "XplgNode";

	protected PackingUnitIdsMaps idsMaps = new PackingUnitIdsMaps();

	protected HashMap overrideAccounts = new HashMap();
	protected HashMap overrideTasks = new HashMap();
	protected HashMap overrideSched = new HashMap();
	protected HashMap separatedTransToExp = new HashMap();
	protected HashMap overrideXplgNodes = new HashMap();

	/**
	 * Accounts and nodes the image names but this node does not have (id to name)
	 */
	protected HashMap illegalAccountsMap = new HashMap();
	protected HashMap illegalXplgNodesMap = new HashMap();

	protected int imagePackingMode = 0;

	public void setVerificationMaps(HashMap logs, HashMap mods, HashMap accounts, HashMap overrideAccounts, HashMap wizards,
			HashMap reports, HashMap tasks, HashMap overrideTasks, HashMap verifiers, HashMap templates, HashMap schedulers,
			HashMap overrideSched, HashMap separatedTrans, HashMap trans, HashMap projects, HashMap workspaces,
			HashMap metaDatas, HashMap xplgNodes, HashMap overrideXplgNodes)
	{
		setVerificationMaps(logs, mods);
		if (accounts != null)
			idsMaps.setAccountsIdsMapping(accounts);
		if (wizards != null)
			idsMaps.setWizardsIdsMapping(wizards);
		if (reports != null)
			idsMaps.setReportsIdsMapping(reports);
		if (tasks != null)
			idsMaps.setTasksIdsMapping(tasks);
		if (verifiers != null)
			idsMaps.setVerifiersIdsMapping(verifiers);
		if (templates != null)
			idsMaps.setTemplatesIdsMapping(templates);
		if (schedulers != null)
			idsMaps.setSchedulersIdsMapping(schedulers);
		if (trans != null)
			idsMaps.setTransactionsIdsMapping(trans);
		if (projects != null)
			idsMaps.setProjectsIdsMapping(projects);
		if (workspaces != null)
			idsMaps.setWorkspacesIdsMapping(workspaces);
		if (metaDatas != null)
			idsMaps.setMetaDataIdsMapping(metaDatas);
		if (xplgNodes != null)
			idsMaps.setXplgNodesIdsMapping(xplgNodes);
		this.overrideAccounts = overrideAccounts == null ? new HashMap() : overrideAccounts;
		this.overrideTasks = overrideTasks == null ? new HashMap() : overrideTasks;
		this.overrideSched = overrideSched == null ? new HashMap() : overrideSched;
		this.separatedTransToExp = separatedTrans == null ? new HashMap() : separatedTrans;
		this.overrideXplgNodes = overrideXplgNodes == null ? new HashMap() : overrideXplgNodes;
	}

	/**
	 * Describes the image: the module tree under a ConfigurationImage element, then the tasks; and
	 * packs the publisher's properties.
	 */
	public void scanEntityForPackInfo() throws Exception
	{
		super.scanEntityForPackInfo();
		Document doc = getDocument();
		Element moduleElem = elemDescriptor;
		if (moduleElem.getParentNode() == doc)
			doc.removeChild(moduleElem);
		Element imageElem = doc.createElement(CONFIGURATION_IMAGE_TAG);
		imageElem.setAttribute(CLASS_ATT, getClass().getName());
		imageElem.setAttribute(VERSION_ATT, IMAGE_VERSION);
		imageElem.setAttribute(OVERRIDE_ATT, String.valueOf(isOverrideConfImage()));
		imageElem.appendChild(moduleElem);
		HashMap tasks = idsMaps.getTasksIdsMapping();
		if (tasks != null)
		{
			XpoTaskManager taskMgr = XpoTaskManager.getInstance();
			for (Iterator it = tasks.keySet().iterator(); it.hasNext();)
			{
				String id = (String) it.next();
				XpoTask task = taskMgr.getXpoTaskById(id);
				if (task == null)
				{
					log.warn("No task " + id + " for configuration image");
					continue;
				}
				ConfImageTask confTask = new ConfImageTask();
				confTask.setTask(task);
				confTask.setOverride(overrideTasks.containsKey(id));
				Element e = confTask.getConfiguration(doc);
				if (e != null)
					imageElem.appendChild(e);
			}
		}
		PackUnitFactory factory = PackUnitFactory.newInstance();
		for (Iterator it = idsMaps.getVerifiersIdsMapping().keySet().iterator(); it.hasNext();)
		{
			String id = (String) it.next();
			Verifier verifier = SiteManagment.getInstance().getVerifierManager().getVerfierFromId(id);
			if (verifier == null)
				continue;
			VerifierPackingUnit unit = (VerifierPackingUnit) factory.getPackByType("Verifier");
			unit.setDocDescriptor(doc);
			unit.setVerifier(verifier);
			unit.scanEntityForPackInfo();
			imageElem.appendChild(unit.getElemDescriptor());
			packsList.addAll(unit.getPackList());
		}
		for (Iterator it = idsMaps.getReportsIdsMapping().keySet().iterator(); it.hasNext();)
		{
			Report report = ReportsManager.getInstance().getReportById((String) it.next());
			if (report == null)
				continue;
			ReportPackingUnit unit = (ReportPackingUnit) factory.getPackByType("Report");
			unit.setDocDescriptor(doc);
			unit.setReport(report);
			unit.scanEntityForPackInfo();
			imageElem.appendChild(unit.getElemDescriptor());
			packsList.addAll(unit.getPackList());
		}
		for (Iterator it = idsMaps.getTemplatesIdsMapping().keySet().iterator(); it.hasNext();)
		{
			Template template = SiteManagment.getInstance().getTemplateManager().getTemplateById((String) it.next());
			if (template == null)
				continue;
			TemplatePackingUnit unit = (TemplatePackingUnit) factory.getPackByType("Template");
			unit.setDocDescriptor(doc);
			unit.setTemplate(template);
			unit.scanEntityForPackInfo();
			if (unit.getElemDescriptor() != null)
				imageElem.appendChild(unit.getElemDescriptor());
			packsList.addAll(unit.getPackList());
		}
		WizardManager wizardMgr = new WizardManager();
		for (Iterator it = idsMaps.getWizardsIdsMapping().keySet().iterator(); it.hasNext();)
		{
			WizardInfo wizard = wizardMgr.getWizardById((String) it.next());
			if (wizard == null)
				continue;
			WizardPackingUnit unit = (WizardPackingUnit) factory.getPackByType("Wizard");
			unit.setDocDescriptor(doc);
			unit.setWizardInfo(wizard);
			unit.scanEntityForPackInfo();
			imageElem.appendChild(unit.getElemDescriptor());
			packsList.addAll(unit.getPackList());
		}
		// each metadata's file, and once the repository of what the metadata are attached to
		MetaDataPackingUnit metaUnit = (MetaDataPackingUnit) factory.getPackByType("MetaData");
		for (Iterator it = idsMaps.getMetaDataIdsMapping().keySet().iterator(); it.hasNext();)
		{
			MetaData meta = SiteManagment.getInstance().getMetaDataMgr().getMetaData((String) it.next());
			if (meta == null)
				continue;
			metaUnit.setDocDescriptor(doc);
			metaUnit.setMeta(meta);
			metaUnit.scanEntityForPackInfo();
			imageElem.appendChild(metaUnit.getElemDescriptor());
		}
		if (!metaUnit.getPackList().isEmpty())
		{
			metaUnit.packMetaRepositoryFile();
			packsList.addAll(metaUnit.getPackList());
		}
		// accounts and nodes are named only: the node the image goes to checks it has them
		for (Iterator it = idsMaps.getAccountsIdsMapping().keySet().iterator(); it.hasNext();)
		{
			Account account = AddressBook.getInstance().getAccountById((String) it.next());
			if (account == null)
				continue;
			Element e = doc.createElement(ACCOUNT_TAG);
			e.setAttribute("id", account.getId());
			e.setAttribute("name", account.getAccountName());
			e.setAttribute(ConfigurationImage.OVERRIDE_ACCOUNT_ELE, String.valueOf(overrideAccounts.containsKey(account.getId())));
			imageElem.appendChild(e);
		}
		for (Iterator it = idsMaps.getXplgNodesIdsMapping().keySet().iterator(); it.hasNext();)
		{
			XplgNode node = SiteManagment.getInstance().getCloudMgr().getNodeById((String) it.next());
			if (node == null)
				continue;
			Element e = doc.createElement(XPLG_NODE_TAG);
			e.setAttribute("id", node.getId());
			e.setAttribute("name", node.getName());
			imageElem.appendChild(e);
		}
		// the paradigms, projects and workspaces are packed by the logic part of the image
		if (!idsMaps.getTransactionsIdsMapping().isEmpty() || !idsMaps.getProjectsIdsMapping().isEmpty()
				|| !idsMaps.getWorkspacesIdsMapping().isEmpty())
		{
			PackingUnit logicUnit = factory.getPackByType("LogicConfigurationImage");
			logicUnit.setData(doc);
			logicUnit.setData(imageElem);
			logicUnit.setData(idsMaps);
			logicUnit.scanEntityForPackInfo();
			packsList.addAll(logicUnit.getPackList());
		}
		elemDescriptor = imageElem;
		if (isRoot)
			doc.appendChild(imageElem);
		if (getProperties() != null)
		{
			metaInfo = new MetaInfo();
			metaInfo.name = PROPERTIES_ENTRY;
			metaInfo.prop = getProperties();
			metaInfo.header = "configuration image properties";
		}
	}

	/**
	 * Unpacks an image extracted into the directory: its properties, its module tree (into the
	 * module set), its templates, monitors, reports, wizards and metadata, its transaction
	 * paradigms with their projects and workspaces (by the logic part of the image), then its tasks.
	 */
	public void unpackFromData(String directory) throws Exception
	{
		Element imageElem = readImageDescriptor(directory);
		setOverrideConfImage("true".equals(imageElem.getAttribute(OVERRIDE_ATT)));
		PropertiesPackingUnit propunit = new PropertiesPackingUnit(this);
		propunit.unpackFromData(directory);
		if (propunit.getProperties() != null)
			setProperties(propunit.getProperties());
		NodeList children = imageElem.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node n = children.item(i);
			if (n instanceof Element && MODULE_TAG.equals(((Element) n).getTagName()))
			{
				isRoot = false;
				elemDescriptor = (Element) n;
				super.unpackFromData(directory, idsMaps);
				break;
			}
		}
		List named = XMLUtil.getChildsElementsByTagName(imageElem, ACCOUNT_TAG);
		for (int i = 0; i < named.size(); i++)
		{
			Element e = (Element) named.get(i);
			if (AddressBook.getInstance().getAccountById(e.getAttribute("id")) == null)
				illegalAccountsMap.put(e.getAttribute("id"), e.getAttribute("name"));
		}
		named = XMLUtil.getChildsElementsByTagName(imageElem, XPLG_NODE_TAG);
		for (int i = 0; i < named.size(); i++)
		{
			Element e = (Element) named.get(i);
			if (SiteManagment.getInstance().getCloudMgr().getNodeById(e.getAttribute("id")) == null)
				illegalXplgNodesMap.put(e.getAttribute("id"), e.getAttribute("name"));
		}
		if (new File(directory, "templates").exists())
			new TemplatePackingUnit().unpackFromData(directory, idsMaps);
		named = XMLUtil.getChildsElementsByTagName(imageElem, VerifierPackingUnit.VERIFIER_TAG);
		for (int i = 0; i < named.size(); i++)
		{
			VerifierPackingUnit unit = new VerifierPackingUnit();
			unit.setVerifierDirName(((Element) named.get(i)).getAttribute("id"));
			unit.setOverrideConfImage(isOverrideConfImage());
			unit.unpackFromData(directory, idsMaps);
		}
		named = XMLUtil.getChildsElementsByTagName(imageElem, ReportPackingUnit.REPORT_TAG);
		for (int i = 0; i < named.size(); i++)
		{
			ReportPackingUnit unit = new ReportPackingUnit();
			unit.setReportId(((Element) named.get(i)).getAttribute("id"));
			unit.setOverrideConfImage(isOverrideConfImage());
			unit.unpackFromData(directory, idsMaps);
		}
		if (!XMLUtil.getChildsElementsByTagName(imageElem, WizardPackingUnit.WIZARD_TAG).isEmpty())
			new WizardPackingUnit().unpackFromData(directory, idsMaps);
		named = XMLUtil.getChildsElementsByTagName(imageElem, MetaDataPackingUnit.METADATA_TAG);
		for (int i = 0; i < named.size(); i++)
		{
			MetaDataPackingUnit unit = new MetaDataPackingUnit();
			unit.setMetaId(((Element) named.get(i)).getAttribute("id"));
			unit.setMetaExist(SiteManagment.getInstance().getMetaDataMgr().getMetaData(unit.getMetaId()) != null);
			unit.setOverrideConfImage(isOverrideConfImage());
			unit.unpackFromData(directory, idsMaps);
		}
		if (new File(directory, "transactions").exists())
		{
			PackingUnit logicUnit = PackUnitFactory.newInstance().getPackByType("LogicConfigurationImage");
			logicUnit.setData(imageElem);
			logicUnit.setData(idsMaps);
			logicUnit.unpackFromData(directory);
		}
		TaskPackingUnit taskUnit = new TaskPackingUnit();
		taskUnit.setElemDescriptor(imageElem);
		taskUnit.setOverrideConfImage(isOverrideConfImage());
		taskUnit.unpackFromData(directory, idsMaps);
		elemDescriptor = imageElem;
	}

	protected Element readImageDescriptor(String directory) throws Exception
	{
		File descfile = new File(new File(directory, "meta"), DESCRIPTOR_NAME);
		if (!descfile.exists())
			throw new Exception("The file is not a valid configuration image archive.");
		Document doc = XMLUtil.parseXML(descfile.getAbsolutePath());
		NodeList nl = doc == null ? null : doc.getElementsByTagName(CONFIGURATION_IMAGE_TAG);
		if (nl == null || nl.getLength() == 0)
			throw new Exception("The archive holds no configuration image.");
		return (Element) nl.item(0);
	}

	public void reset()
	{
		super.reset();
		metaInfo = null;
		illegalAccountsMap = new HashMap();
		illegalXplgNodesMap = new HashMap();
	}

	public PackingUnitIdsMaps getPackingUnitIdsMap()
	{
		return idsMaps;
	}

	public HashMap getIllegalAccountsMap()
	{
		return illegalAccountsMap;
	}

	public HashMap getIllegalXplgNodesMap()
	{
		return illegalXplgNodesMap;
	}

	public int getImagePackingMode()
	{
		return imagePackingMode;
	}

	public void setImagePackingMode(int imagePackingMode)
	{
		this.imagePackingMode = imagePackingMode;
	}

	/**
	 * The properties of a configuration image (the publisher's settings: log locations, module
	 * names...), kept as meta/imageProperties.prop in the archive.
	 */
	public static class PropertiesPackingUnit
	{
		protected ConfigurationImagePackingUnit parent;
		protected Properties properties;

		public PropertiesPackingUnit(ConfigurationImagePackingUnit parent)
		{
			this.parent = parent;
		}

		public void unpackFromData(String directory) throws Exception
		{
			File f = new File(directory, PROPERTIES_ENTRY);
			if (!f.exists())
				return;
			Properties prop = new Properties();
			FileInputStream in = new FileInputStream(f);
			try
			{
				prop.load(in);
			}
			finally
			{
				in.close();
			}
			properties = prop;
		}

		public Properties getProperties()
		{
			return properties;
		}
	}
}
