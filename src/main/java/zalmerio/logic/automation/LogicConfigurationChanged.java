/*
 * Scheduled task that, in cluster mode and once the process has run for at least ten seconds,
 * checks for configuration changes under one shared lock, provided the transaction component is
 * valid and present. Each run refreshes the configuration, then the controls, then the
 * data-service files, and only the master node also checks the online execution configuration.
 * Exceptions inside the try block are logged, not thrown.
 */
package zalmerio.logic.automation;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.data.DataServicesConfiguration;
import zalmerio.logic.exe.OnlineExeMgr;

public class LogicConfigurationChanged extends XpoTask
{
	static Logger                 log                        = Logger.getLogger(LogicConfigurationChanged.class);
	protected static Object                    lock = new Object ();
	static Class classCache;


	public LogicConfigurationChanged()
	{
	}


	public void execute()
	{
		boolean transactionExpoValidAndComponentExists = SiteManagment.getInstance().getZalmerioManagment().isTransactionExpoValidAndComponentExists ();

		if (!transactionExpoValidAndComponentExists)
		{
			return;
		}
    	
		try
		{

			// skip the check during the first seconds after startup
			if (System.currentTimeMillis() - Configuration.getInstance().getStartedTime () < 10000)
				return;
			
			if (Configuration.getInstance ().isCluster ())
			{
				// The lock is static, so runs from every instance of this task are serialized and
				// no two refreshes overlap.
				synchronized (lock)
				{
	
					// When an account change is detected, the rest of the refresh is skipped for
					// this run.
					if (ConfigMgr.getInstance ().checkForAccountChange ())
						return;
					
					ConfigMgr.getInstance ().CheckForupdateConfiguration (true);
					ConfigMgr.getInstance ().getCtrlMgr ().checkForChanged ();
					
					DataServicesConfiguration.getInstance ().checkForFileChanged ();
					if (Configuration.getInstance ().isMaster ())
						OnlineExeMgr.getInstace ().checkForConfigurationChanged ();
				}
				
			}

		}
		catch (Exception e)
		{
			// An exception from any step abandons the steps after it until the next run.
			log.error("Failed to check for conf changed", e);
		}
	}
	
	public Element getConfiguration (Document doc)
	{
		Element elem = super.getConfiguration (doc);
		// Records the fully qualified class name under classKey in the element built by the
		// superclass.
		elem.setAttribute ("classKey", "zalmerio.logic.automation.LogicConfigurationChanged");
		return elem;
	}

}
