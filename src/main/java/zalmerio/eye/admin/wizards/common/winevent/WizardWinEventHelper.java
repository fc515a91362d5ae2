/*
 * Builds the wizard's node tree for collecting Windows event logs: one module node per configured
 * host, with one child node per enabled event type. Hosts and event-type flags are set through
 * setters, then configure() rebuilds the list that getWizardNodes() returns. The same WizardInfo
 * is attached to every node, and its metadata is updated with each host's id, name and properties.
 */
package zalmerio.eye.admin.wizards.common.winevent;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import zalmerio.eye.Module;
import zalmerio.eye.admin.wizards.common.WizardException;
import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.admin.wizards.common.nodes.WizardModuleNode;
import zalmerio.eye.meta.MetaData;

public class WizardWinEventHelper {
	
	public static final String WIZARD_IMPORT_ELE = "WizardImport";
	public static final String CONFIGURATOR_ELE = "Configurator";

	public static final String PERFFIX_ATT = "perffix";
	public static final String WIZARD_CONF_PATH_ATT = "wizardConfigPath";
	
	protected String[] hosts;
	
	protected boolean applicationEvents;
	protected boolean systemEvents;
	protected boolean securityEvents;
	
	protected WizardInfo wizardInfo;
	
	protected List nodes = null;
	protected boolean includeHostNameModule;
	
	protected String actualRootDir;
	
	public WizardWinEventHelper()
	{
		this.wizardInfo = new WizardInfo();
		nodes = new ArrayList();
	}
	
	public void setConfiguration(Element elem, WizardInfo wizardInfo )
	{
		this.wizardInfo = wizardInfo;
		setConfiguration(elem);
	}
	
	/**
	 * Does nothing here; the public overload stores the wizard info first and then calls this.
	 */
	protected void setConfiguration(Element elem) {
		
	}

	public List getWizardNodes()
	{
		return nodes;
	}
	
	/**
	 * hosts must be set before this runs; each call discards the previous node list.
	 */
	public void configure() throws WizardException
	{
		String host;
		
		nodes=new ArrayList();
		
		for (int i=0; i < hosts.length; i++)
		{
			host=hosts[i];
			
			// A null or empty host entry stands for the local machine.
			if (host == null || host.length() == 0)
			{
				host="localhost";
			}
			
			WizardModuleNode modNode = new WizardModuleNode();
			modNode.setSelected(true);
			Module mod = new Module();
			
			// A remote host names its own module only when that option is on; otherwise the module
			// is named "Windows Event Logs".
			if (isIncludeHostNameModule() && !host.equals("localhost"))
				mod.setName(host);
			else
				mod.setName("Windows Event Logs");

			modNode.setValue(mod);
			
			MetaData md = wizardInfo.getMetaData();
			if (md != null)
			{
				// The metadata id gets the host as a prefix unless it already starts with it, e.g.
				// id "winlog" on host "srv1" becomes "srv1_winlog"; the name gets a
				// space-separated host prefix only for remote hosts.
				if (!md.getId().startsWith(host))
					md.setId(host+"_"+md.getId());
				if (!host.equals("localhost"))
				{
					if (!md.getName().startsWith(host))
						md.setName(host+" "+md.getName());
				}
				
				// The root directory, when set, and the host are recorded as metadata properties.
				if (actualRootDir != null)
					md.setProperty("path",actualRootDir);
				
				md.setProperty("host",host);
			}
			
			modNode.setWizardInfo(wizardInfo);
			
			boolean atLeastOneEventType=false;
			
			// Children are added in the order Application, Security, System; each info gets an
			// empty log name, with the event type as its log type.
			if (applicationEvents)
			{
				atLeastOneEventType=true;
				WizardWinEventPatternInfo info = new WizardWinEventPatternInfo(host,"","Application");
				info.setName("Application");
				info.setDescription("Windows application events for host "+host);
				WinEventWizardConfigureNode node = new WinEventWizardConfigureNode(info);
				node.setSelected(true);
				node.setWizardInfo(wizardInfo);
				modNode.addChild(node);
			}
			
			if (securityEvents)
			{
				atLeastOneEventType=true;
				WizardWinEventPatternInfo info = new WizardWinEventPatternInfo(host,"","Security");
				info.setName("Security");
				info.setDescription("Windows security events for host "+host);
				WinEventWizardConfigureNode node = new WinEventWizardConfigureNode(info);
				node.setSelected(true);
				node.setWizardInfo(wizardInfo);
				modNode.addChild(node);
			}
			
			if (systemEvents)
			{
				atLeastOneEventType=true;
				WizardWinEventPatternInfo info = new WizardWinEventPatternInfo(host,"","System");
				info.setName("System");
				info.setDescription("Windows system events for host "+host);
				WinEventWizardConfigureNode node = new WinEventWizardConfigureNode(info);
				node.setSelected(true);
				node.setWizardInfo(wizardInfo);
				modNode.addChild(node);
			}
			
			// A host with no event type enabled contributes no module node.
			if (atLeastOneEventType)
			{
				nodes.add(modNode);
			}
			
			
		}
		
	}
	
		
	
	public boolean isApplicationEvents() {
		return applicationEvents;
	}
	public void setApplicationEvents(boolean applicationEvents) {
		this.applicationEvents = applicationEvents;
	}

	public String[] getHosts() {
		return hosts;
	}
	public void setHosts(String[] hosts) {
		this.hosts = hosts;
	}

	public boolean isSecurityEvents() {
		return securityEvents;
	}

	public void setSecurityEvents(boolean securityEvents) {
		this.securityEvents = securityEvents;
	}

	public boolean isSystemEvents() {
		return systemEvents;
	}

	public void setSystemEvents(boolean systemEvents) {
		this.systemEvents = systemEvents;
	}

	public boolean isIncludeHostNameModule() {
		return includeHostNameModule;
	}

	public void setIncludeHostNameModule(boolean includeHostNameModule) {
		this.includeHostNameModule = includeHostNameModule;
	}

	public String getActualRootDir() {
		return actualRootDir;
	}

	public void setActualRootDir(String actualRootDir) {
		this.actualRootDir = actualRootDir;
	}

	public WizardInfo getWizardInfo() {
		return wizardInfo;
	}
}
