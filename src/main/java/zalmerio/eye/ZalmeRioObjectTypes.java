/*
 * Defines the string keys that tag each kind of object and turns an (id, type) pair into a
 * human-readable name. getName compares the type against these keys, asks the matching manager or
 * singleton for the object by id, and returns that object's name. It returns null when nothing is
 * found, when the type has no lookup, or when any exception is thrown. getTypeDisplayName maps
 * four of the keys to UI labels and every other key to an empty string. Nothing is cached, so each
 * call does a fresh lookup.
 */
package zalmerio.eye;

import zalmerio.config.image.ConfigurationImage;
import zalmerio.config.image.ConfigurationImageManager;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.template.Template;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.verifiers.Verifier;

public class ZalmeRioObjectTypes {
	public static final String MODULE_TYPE="Module";
	public static final String LOG_TYPE="Log";
	public static final String VERIFIER_TYPE="Verifier";
	public static final String ACCOUNT_TYPE="Account";
	public static final String REPORT_TYPE="Report";
	public static final String TASK_TYPE="Task";
	public static final String SCHEDULER_TYPE="Scheduler";
	public static final String WIZARD_TYPE="Wizard";
	public static final String TEMPLATE_TYPE="Template";
	public static final String XPLG_NODE_TYPE="XplgNode";
	public static final String CONF_IMAGE_TYPE="ConfigImage";
	/**
	 * The stored value differs from the constant name, so callers must compare against the
	 * constant, never the name.
	 */
	public static final String TRANSACTION_TYPE="TransactionParadigm";
	public static final String PROJECT_TYPE="DataSession";
	public static final String WORKSAPCE_TYPE="Workspace";
	public static final String SESSION_RUNTIME_TYPE="SessionRuntime";
	public static final String FILTER_TYPE="Filter";
	public static final String COLUMN_TYPE="Column";
	public static final String META_DATA_TYPE = "MetaData";
	public static final String CATEGORY_TYPE = "Category";
	public static final String APPLICATION_TYPE = "Application";
	public static final String COMPUTATION_RESULT_TYPE = "CompResult";
	/**
	 * These values start with a lowercase letter, and getName compares with the case-sensitive
	 * equals, so "EnvVariable" would not match.
	 */
	public static final String ENVIRONMENT_VARIABLE_TYPE = "envVariable";
	public static final String KNOWLEDGE_TYPE = "knowledge";
	public static final String HOST_TYPE = "Host";
	public static final String SUBJECT_TYPE = "Subject";
	public static final String COLLECTION_UNIT_TYPE = "CollectionUnit";
	public static final String COLLECTION_HANDLER_TYPE = "CollectionHandler";
	public static final String COLLECTION_ADAPTER_TYPE = "CollectionAdapter";
	public static final String ANALYTICS_TYPE = "Analytics";
	public static final String SNAPSHOT_TYPE = "Snapshot";
	public static final String ANOMALY_TYPE = "Anomaly";
	public static final String HOST_MEASUREMENT_TYPE = "HostMeasurement";
	public static final String GENERAL_TYPE = "General";
	public static final String STATISTICS_TYPE = "Statistics";
	public static final String WIDGET_TYPE = "Widget";
	public static final String GADGET_TYPE = "Gadget";
	public static final String SAVED_SEARCHES_TYPE = "SavedSearches";
	
	
	/**
	 * @param id
	 * @param type
	 * @return name of the object with the given id and type
	 * 			or null if none found
	 */
	public static String getName(String id, String type){
		// Fetched once before branching; the module, log, verifier, application, template, node
		// and metadata branches use it, while the other branches go through their own singletons.
		final SiteManagment mgmt = SiteManagment.getInstance();
		// Every lookup sits inside this try. A null type makes type.equals throw, and the catch
		// below turns that into null rather than an exception.
		try {
			if (type.equals(ZalmeRioObjectTypes.MODULE_TYPE)){
				ModuleMember member =  mgmt.getModuleMember(id);
				// The root check runs only after the lookup, so "rootModule" gets its fixed label
				// only if a member with that id exists.
				if (member==null)
					return null;
				else if (id.equals("rootModule"))
					return "Folders and Logs";
				else
					return member.getName();
										
				
			} 
			
			else if (type.equals(ZalmeRioObjectTypes.LOG_TYPE)) {
				// Uses the same module-member lookup as the Module branch, but has no special case
				// for the root.
				ModuleMember member =  mgmt.getModuleMember(id);
				return (member==null)?null:member.getName();

			} else if (type.equals(ZalmeRioObjectTypes.VERIFIER_TYPE)){
		    	Verifier verifier = mgmt.getVerifierManager().getVerfierFromId(id);
		    	return (verifier==null)?null:verifier.getName();
		    	
		    } else if (type.equals(ZalmeRioObjectTypes.ACCOUNT_TYPE)){
		    	Account acc = AddressBook.getInstance().getAccountById(id);
		    	return (acc==null)? null:acc.getAccountName();
		    	
		    } 
		    
		    else if (type.equals(ZalmeRioObjectTypes.APPLICATION_TYPE)){
		    	// Application and MetaData ids both resolve through the metadata manager and give
		    	// the same name.
		    	MetaData md = mgmt.getMetaDataMgr().getMetaData(id);
		    	return (md==null)? null:md.getName();
		    	
		    }
		    
		    else if (type.equals(ZalmeRioObjectTypes.REPORT_TYPE)){
		    	Report report=ReportsManager.getInstance().getReportById(id, true);
		    	return (report==null)?null:report.getReportName();
		    	
		    }  else if (type.equals(ZalmeRioObjectTypes.TASK_TYPE)){
		    	 XpoTask task = XpoTaskManager.getInstance().getXpoTaskById(id);
		    	 return (task==null)?null:task.getName();
		    	 
		    } else if (type.equals(ZalmeRioObjectTypes.SCHEDULER_TYPE)){
		    	XpoScheduledOperation op = ZalmeRioScheduleFactory.getSchdulingManager().getScheduedOp(id);
		    	// Only op is checked for null. If getDetails() returned null, the exception would
		    	// be caught below and null returned.
		    	return (op==null)?null:op.getDetails().getName();
		    	
		    }  else if (type.equals(ZalmeRioObjectTypes.WIZARD_TYPE)){
		    	// Wizard, transaction, project and workspace types have no lookup and give the
		    	// same null as an unknown type.
		    	return null;
		    	
		    } else if (type.equals(ZalmeRioObjectTypes.TEMPLATE_TYPE)){
		    	Template temp = mgmt.getTemplateManager().getTemplateById(id);
		    	return (temp==null)?null:temp.getName();
		    	
		    } else if (type.equals(ZalmeRioObjectTypes.XPLG_NODE_TYPE)){
		    	XplgNode node = mgmt.getCloudMgr().getNodeById(id);
		    	return (node==null)?null:node.getName();
		    	
		    } else if (type.equals(ZalmeRioObjectTypes.CONF_IMAGE_TYPE)){
		    	ConfigurationImage img = ConfigurationImageManager.getInstance()
		    			.getConfigurationImageById(id);
		    	return (img==null)?null:img.getName();
		    	
		    } else if (type.equals(ZalmeRioObjectTypes.TRANSACTION_TYPE)){
		    	return null;
		    	
		    } else if (type.equals(ZalmeRioObjectTypes.PROJECT_TYPE)){
		    	return null;
		    	
		    } else if (type.equals(ZalmeRioObjectTypes.WORKSAPCE_TYPE)){
		    	return null;
		    	
		    } else if (type.equals(ZalmeRioObjectTypes.META_DATA_TYPE)){
		    	MetaData md = mgmt.getMetaDataMgr().getMetaData(id);
		    	return (md==null)?null:md.getName();
		    	
		    } else if (type.equals(ZalmeRioObjectTypes.HOST_TYPE)){
		    	HostInfo hostInfo = HostsManager.getInstance().getHostInfo(id);
		    	return (hostInfo==null)?null:hostInfo.getName();
		    	
		    }
		    else {
				// Reached by every key without a branch, such as Filter, Column or Widget.
				return null;
			}
		      
		
		} catch (Exception e){
			// Lookup failures are hidden from the caller and look the same as "not found".
			return null;
		}
	}
	
	/**
	 * Only Log, Module, MetaData and Host get labels. For example, "MetaData" gives "Application",
	 * but APPLICATION_TYPE itself ("Application") falls through and gives "".
	 */
	public static String getTypeDisplayName(String type){
		// Unlike getName, a null type gives an empty label, not null.
		if (type==null)
			return "";
		if (type.equals(ZalmeRioObjectTypes.LOG_TYPE)){
			return "Log";
		} else if (type.equals(ZalmeRioObjectTypes.MODULE_TYPE)){
			return "Folder";
			
		} else if (type.equals(ZalmeRioObjectTypes.META_DATA_TYPE)){
			return "Application";
			
		} else if (type.equals(ZalmeRioObjectTypes.HOST_TYPE)){
			// Host objects are shown to users as "Server".
			return "Server";
			
		} else
			return "";
		
		
		
	}
	
	
}
