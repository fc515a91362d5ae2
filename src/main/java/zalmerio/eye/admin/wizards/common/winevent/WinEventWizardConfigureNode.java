/*
 * Wizard node for one Windows event log on one host. Construction stores the pattern info, sets
 * the node's log name and description, and gives the info a repository id built from its log type.
 * When current data is applied, updateLogBrowser builds a log browsing manager from the info and
 * stores it as the node value before the parent's update runs. updateModule later attaches that
 * manager to the selected parent module.
 */
package zalmerio.eye.admin.wizards.common.winevent;

import java.util.HashMap;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.LogBrowserBuilderFactory;
import zalmerio.eye.admin.builders.WinEventLogBuilder;
import zalmerio.eye.admin.wizards.common.WizardNode;
import zalmerio.eye.admin.wizards.common.nodes.WizardLogNode;
import zalmerio.eye.admin.wizards.common.nodes.WizardModuleNode;
import zalmerio.eye.media.auth.win.WinAuthenticationAccount;
import zalmerio.eye.repository.DataRepository;
import zalmerio.eye.repository.RepositoryInfo;

public class WinEventWizardConfigureNode extends WizardLogNode {

	protected WizardWinEventPatternInfo info;
	
	
	public WinEventWizardConfigureNode(WizardWinEventPatternInfo info)
	{
		setConfigurationInfo(info);
	}
	
	public void setConfigurationInfo(WizardWinEventPatternInfo info)
	{
		this.info=info;

		setLogInfo(info.getName(), info.getDescription(), null);	
		
		// The id is "winEvent" followed by the log type, e.g. "winEventSecurity" for the Security
		// log.
		updateRepositoryInfo(info,"winEvent"+info.getLogType());
	}
	
	/**
	 * A null id falls back to the info's name, and a null info leaves nothing to update.
	 */
	protected void updateRepositoryInfo(WizardWinEventPatternInfo info, String repInfoId)
	{
		if (info != null)
		{
			RepositoryInfo repInfo = new RepositoryInfo();
			if (repInfoId == null)
				repInfoId = info.getName();
			repInfo.setId(repInfoId);
			info.setRepInfo(repInfo);
		}
	}
	
	@Override
	protected void updateCurrentData(HashMap map) throws Exception
	{
		updateCurrentData();
	}
	
	@Override
	protected void updateCurrentData() throws Exception
	{
		// The log browser is built first so the node value is in place before the parent's update
		// runs.
		updateLogBrowser();
		super.updateCurrentData();
	}
	
	/**
	 * Adds the log only when the first selected parent is a module node and both values are
	 * non-null; the parent module is fetched again by id from SiteManagment before the log is
	 * attached.
	 */
	protected void updateModule() throws Exception
	{
		SiteAdministrator admin = SiteManagment.getAdminInstance();
		LogBrowsingManager log = (LogBrowsingManager)getValue();
		WizardNode parentNode = getFirstSelectedParent();
		if (parentNode != null && parentNode instanceof WizardModuleNode)
		{
			Module modParent = (Module)parentNode.getValue();
			if (modParent != null)
			{
				modParent = SiteManagment.getInstance().getModuleFromId(modParent.getId());
			}
			
			if (log != null && modParent != null)
			admin.addLogBrowser(log, modParent);
		}
	}
	
	protected void updateLogBrowser() throws Exception
	{
		if (info != null)
		{
			try
			{
				WizardWinEventPatternInfo winEventInfo = info;
				
				WinEventLogBuilder builder = (WinEventLogBuilder)LogBrowserBuilderFactory.getLogBroserBuilderByType("eventViewerLog");
				String dataPat = builder.createDefaultPattern();
				builder.setName(info.getName());
				builder.setRecordPattern(dataPat);
				builder.setLogDescription(info.getDescription());
				String machineName = winEventInfo.getMachineName();
				// "localhost" is passed to the builder as an empty machine name.
				if (machineName != null && machineName.equals("localhost") ) machineName = "";
				builder.setMachineName(machineName);
				builder.setLogName(winEventInfo.getLogType());
				builder.setUseIndexing(true);
				builder.setLogType("");
				builder.setRepositoryInfo(info.getRepInfo());
				
				//set account
				if (wizardInfo != null && wizardInfo.getAccount() instanceof WinAuthenticationAccount)
				{
					// Only Windows authentication accounts are handed to the builder; other
					// account types are ignored.
					builder.setAuthenticationAccount((WinAuthenticationAccount)wizardInfo.getAccount());
				}
				
				builder.updateBuilder();
				LogBrowsingManager lbm = builder.getLogBrowserManager();
	
				addToRepositoryMap(lbm);
				
				// Outside administration, and only when the repository is in use, the manager is
				// replaced by the result of merging it with the wizard's data repository.
				if (!wizardInfo.isInAdministration() && useRepository)
				{
					DataRepository dataRep = wizardInfo.getDataRepository();
					
					//put new LBM into repository;
					lbm = updateLbmFromRepository(lbm, dataRep, false);
				}
				
				setValue(lbm);
				wizardInfo.addCreatedLog(lbm);
				
				
			}
			catch(Exception e)
			{
				// Failures are printed and swallowed, so the node value is left as it was and no
				// created log is recorded.
				e.printStackTrace();
			}
		}
	}

}
