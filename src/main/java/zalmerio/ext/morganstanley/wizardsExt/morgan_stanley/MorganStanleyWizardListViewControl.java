/*
 * On the wizard's Next step, builds the logs described by the wizard tree. Created logs are
 * gathered in createdLogs, keyed by merge log name, with each value a map from log id to log. One
 * merged log browser is then created per group. A failure while building logs records messages in
 * errorModel and returns false. A failure while building a merge log is only written to the log.
 */
package zalmerio.ext.morganstanley.wizardsExt.morgan_stanley;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

import zalmerio.eye.Module;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.builders.BuildersColumnsInfo;
import zalmerio.eye.admin.builders.MergedLogBrowserBuilder;
import zalmerio.eye.admin.helpers.MergeAdminHelper;
import zalmerio.eye.admin.wizards.common.WizardNode;
import zalmerio.eye.admin.wizards.common.controlers.WizardListViewControl;
import zalmerio.eye.data.util.MergeDescriptor;
import zalmerio.eye.data.util.MergeIndexing;
import zalmerio.eye.merge.MergeCustomizationManager;
import zalmerio.eye.merge.MergedLogBrowserManager;

public class MorganStanleyWizardListViewControl extends WizardListViewControl
{
	private static Logger log = Logger.getLogger(MorganStanleyWizardListViewControl.class);
	HashMap createdLogs;
	 
	
	public boolean doNext()
	{
		
		// A fresh map on each call keeps groups from an earlier attempt from being merged again.
		createdLogs =  new HashMap();
		clearErrorModel();
		try
		{
			WizardNode node = getData();
			createMetaData();
			// createdLogs is passed down so log nodes can record each log they add under its merge
			// log name.
			node.updateNodeData(createdLogs);
		}
		catch(Throwable e)
		{
			errorModel.addError("Wizard encountered building logs problems:");
			errorModel.addError(e.getMessage());
			log.error("Failed to create hosts",e );
			return false;
		}
		
		// create a merge log for each group of created logs
		Iterator it = createdLogs.keySet().iterator();
		while(it.hasNext())
		{
			String logName = (String)it.next();
			HashMap logs = (HashMap)createdLogs.get(logName);
			if(logs != null)
			{
				// Example: the group "Errors" produces a merged browser named "MergeErrorsAll".
				addMergeLogs("Merge" + logName +"All", logs);
			}
		}

		return true;
	}
	
	/**
	 * Builds a merged browser over every log in logs and adds it under the parent module of the
	 * first log id. If that lookup fails, parent stays null and the browser is built but not
	 * added.
	 */
	protected void addMergeLogs(String logName, HashMap logs)
	{
		
		MergedLogBrowserBuilder builder = new MergedLogBrowserBuilder();
		builder.setName(logName);
		String logIds [] = (String [])logs.keySet().toArray(new String[logs.size()]);
		Module parent = null;
		try
		{
			parent = SiteManagment.getInstance().getParentModule(logIds[0]);
		}
		catch (Exception e)
		{
			log.error("Failed to get parent module", e );
		}
		
		// The merge uses the "default" time zone id.
		builder.setTimeZoneId("default");
		builder.setLogsToMergeIds(logIds);
		try
		{
			builder.updateBuilder();
			MergedLogBrowserManager lbm =  
			builder.getMergeLogBrowser();
			
			//Setting recordMask.
			BuildersColumnsInfo info = builder.initAutomaticMergeRecordMask();
			lbm.setRecordMask(info.getRecordMask());
			// Set merge descriptor.
			MergeIndexing mergeIndexing = MergeAdminHelper.getMergeIndexing(lbm);
			// Copies each descriptor from the automatically built record mask into the browser's
			// own merge indexing.
			int size = info.getMergeIndexing().getDescriptorCount();
			MergeDescriptor md [] = new MergeDescriptor[size];
			for(int i=0; i< md.length; i++)
			{
				md[i] = info.getMergeIndexing().getDescriptorAt(i);
			}
			mergeIndexing.setDescriptors(md);
			
			
			//Setting MCM
			MergeCustomizationManager mcm = 
				builder.initCustomizationManager(info.getRecordMask());
			lbm.setCustomizationManager(mcm);
			String [] colors = {
				"#eeeeee"};
			// The count is the smaller of the colour and log counts. With one colour, only
			// logIds[0] gets a colour.
			int number = (colors.length <= logIds.length ? colors.length : logIds.length); 
			for (int j = 0; j < number; j++) {
				mcm.setLogColor(logIds[j], colors[j % colors.length]);
			}
			lbm.updateLegend();
			if(parent != null && lbm != null)
			{
				SiteManagment.getAdminInstance().addLogBrowser(lbm,parent);
			}
		}
		catch (Exception e)
		{
			log.error("Failed to update buider", e );
		}
		
	}

}
