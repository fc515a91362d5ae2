/*
 * A wizard log node that turns one template log configuration into a log for a specific host.
 * updateCurrentData first rebuilds the log from its XML, with every [HOST] placeholder replaced by
 * host. If that gives a browser, it renames it and appends host to its log directory. Otherwise it
 * copies the template through a SimpleLogBrowserBuilder, replacing hostPattern in the record
 * pattern. The result is added under the first selected module parent and, when createdLogs is
 * given, recorded under mergeLogName.
 */
package zalmerio.ext.morganstanley.wizardsExt.morgan_stanley;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.admin.wizards.common.WizardNode;
import zalmerio.eye.admin.wizards.common.nodes.WizardLogNode;
import zalmerio.eye.admin.wizards.common.nodes.WizardModuleNode;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class MorganStanleyWizardLogNode extends WizardLogNode
{
	public static final String MORGAN_STANLEY_WIZARD_LOG_NODE_TYPE = "MorganStanleyWizardLog";
	public static final String HOST_PATTERN_ATT = "hostPattern";
	
	protected String hostPattern = null;
	protected String host;
	protected String mergeLogName = null;
	
	protected void updateCurrentData() throws Exception
	{
		// Passes null, so the log is added but not recorded for merging.
		updateCurrentData(null);
	}
	
	protected void updateCurrentData(HashMap createdLogs) throws Exception
	{
		SiteAdministrator admin = SiteManagment.getAdminInstance();
		LogBrowsingManager log = (LogBrowsingManager)getValue();
		LogBrowsingManager tmpLog = null;
		Document doc = XMLUtil.buildXml();
		// When the template has no configuration element, tmpLog stays null and the builder path
		// is used.
		Element element = log.getConfiguration(doc);
		if(element!=  null)
		{
			// replace all [HOST] placeholders in the configuration
			String xml = XMLUtil.getXml(element, true);
			xml = ZalmerioUtil.replaceAll(xml, "[HOST]", host); 
			element = XMLUtil.parseString(xml);
			if(element != null)
			{
				tmpLog = (LogBrowsingManager)SiteManagment.getInstance().getDataBrowserFromElement(element);
			}
		}
		
		SimpleLogBrowserBuilder builder = new SimpleLogBrowserBuilder();
		
		if(tmpLog != null)
		{
			log = tmpLog;
			// update log dir
			String logDir = LogAdminHelper.getLogDirectory(log);
			if(logDir != null)
			{
				// The separator follows the directory's own style. "C:\logs" with host "h1"
				// becomes "C:\logs\h1", and "/var/logs/" becomes "/var/logs/h1".
				if(logDir.indexOf("\\") != -1)
				{
					if(!logDir.endsWith("\\"))
					{
						logDir += "\\" + host;
					}
					else
					{
						logDir += host;
					}
				}
				else
				{
					if(!logDir.endsWith("/"))
					{
						logDir += "/" + host;
					}
					else
					{
						logDir += host;
					}	
				}
			}
			
			
			LogAdminHelper.setLogDirectory(log, logDir);
			log.setName( host + " " + log.getName());
			builder.setName( host + " " + log.getName());
			// Gives the rebuilt log a new id from the builder so it does not reuse the template's
			// id.
			log.setID(builder.generateID());
		}
		else
		{
			builder.setLogBrowserManager(log);
			//update builder
			builder.updateFromLogBrowserManager();
			builder.setName( host + " " + log.getName());
			String pattern = LogAdminHelper.getZalmerioPattern(log);
			// hostPattern comes from the hostPattern attribute of the node's element and is
			// replaced by the host inside the record pattern.
			pattern = ZalmerioUtil.replaceAll(pattern, hostPattern, host);
			builder.setRecordPattern(pattern);
			
			String logDir = LogAdminHelper.getLogDirectory(log);
			if(logDir != null)
			{
				if(logDir.indexOf("\\") != -1)
				{
					if(!logDir.endsWith("\\"))
					{
						logDir += "\\" + host;
					}
					else
					{
						logDir += host;
					}
				}
				else
				{
					if(!logDir.endsWith("/"))
					{
						logDir += "/" + host;
					}
					else
					{
						logDir += host;
					}	
				}
			}
			builder.setLogsDirectory(logDir);
			builder.updateBuilder();
			log = builder.getLogBrowserManager();
		}
		
		WizardNode parentNode = getFirstSelectedParent();
		// The log is added only when the first selected parent is a module node.
		if(parentNode != null && parentNode instanceof WizardModuleNode)
		{
			Module modParent = (Module)parentNode.getValue();
			if(modParent != null)
			{
				// Looks the module up again by id to get the instance currently held by
				// SiteManagment.
				modParent = SiteManagment.getInstance().getModuleFromId(modParent.getId());
			}
			if(log != null && modParent != null)
			{
				admin.addLogBrowser(log, modParent);
				if(createdLogs != null)
				{
					// Logs from every host that share a merge log name end up in one map, keyed by
					// log id, which becomes one merged browser later.
					HashMap logs = (HashMap)createdLogs.get(mergeLogName);
					if(logs == null)
					{
						logs = new HashMap();
						createdLogs.put(mergeLogName, logs);
					}
					logs.put(log.getId(), log);
				}
			}
		}	
	}
	
	/**
	 * Clears the template log's ID after loading the configuration, and reads hostPattern with a
	 * null default when the attribute is absent.
	 */
	protected void setCurrentConfiguration(Element elem)
	{
		super.setCurrentConfiguration(elem);
		if(getValue() instanceof LogBrowsingManager)
		{
			LogBrowsingManager log = (LogBrowsingManager)getValue();
			log.setID(null);
		}
		hostPattern = XMLUtil.getAttribute(elem, HOST_PATTERN_ATT, null);
	}
	
	
	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}
	
	/**
	 * MorganStanleyWizardApplicationHelper compares against this constant to decide which nodes to
	 * expand per host.
	 */
	public String getType()
	{
		return MORGAN_STANLEY_WIZARD_LOG_NODE_TYPE;
	}

	public String getHostPattern()
	{
		return hostPattern;
	}

	public void setHostPattern(String hostPattern)
	{
		this.hostPattern = hostPattern;
	}

	public String getMergeLogName() {
		return mergeLogName;
	}

	public void setMergeLogName(String mergeLogName) {
		this.mergeLogName = mergeLogName;
	}
}
