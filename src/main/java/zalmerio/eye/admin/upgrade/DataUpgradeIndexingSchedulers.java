/*
 * Creates the user system scheduler file from the system one, and only when it does not exist yet.
 * If the user file is absent and the system file exists, the indexing ScheduleOp entries of the
 * first Scheduler element are copied into a new Scheduler document, which is then saved. Two audit
 * entries wrap the step, and an existing user file is never touched.
 */
package zalmerio.eye.admin.upgrade;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.util.XMLUtil;

public class DataUpgradeIndexingSchedulers {
	protected Logger log = Logger.getLogger(DataUpgradeIndexingSchedulers.class);
	
	public static final String USER_SYSTEM_SCHEDULER_FILE = Configuration.ZALMERIO_ROOT_PATH + "./conf/automation/systemScheduler.user.xml";
	public static final String SYSTEM_SCHEDULER_FILE = Configuration.ZALMERIO_ROOT_PATH + "./conf/automation/systemScheduler.xml";
	public static final String SCHEDULER_TAG = "Scheduler";

	public void doUpgrade() {
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, null, "CONFIGURATION", "upgrade indexing system schedulers", "WIZARDS", "started copying indexing system schedulers");
		
		File userSystemSchedulerFile = new File(USER_SYSTEM_SCHEDULER_FILE);
		if(!userSystemSchedulerFile.exists()){
			File systemSchedulerFile = new File(SYSTEM_SCHEDULER_FILE);
			if(systemSchedulerFile.exists()){
				try{
					Document doc = XMLUtil.buildXml();
				    Element elem = doc.createElement(SCHEDULER_TAG);
				    
				    Document oldDoc = XMLUtil.parseXML(systemSchedulerFile.getAbsolutePath());
				    NodeList nl = oldDoc.getElementsByTagName(SCHEDULER_TAG);
				    // If the system file has no Scheduler element, an empty Scheduler root is
				    // still saved as the user file.
				    if(nl.getLength() > 0){ 
				    	Element oldElem = (Element)nl.item(0);
				    	List oldList = XMLUtil.getChildsElementsByTagName(oldElem, "ScheduleOp");
				    	
				    	Element oldScheduleOpElem = null;
				    	Element oldJobDetailsElem = null;
				    	String id = null;
				    	for(int i=0; i<oldList.size(); i++){
				    		oldScheduleOpElem = (Element)oldList.get(i);
				    		oldJobDetailsElem = XMLUtil.getElementByTagName(oldScheduleOpElem, "JobDetails");
				    		if(oldJobDetailsElem == null) continue;
				    		
				    		id = oldJobDetailsElem.getAttribute("id");
				    		if(id == null) continue;
				    		
				    		// Only ScheduleOp entries whose JobDetails id is '4', '5' or
				    		// 'systemStorageHandler' are kept, in their original order; all others
				    		// are left out of the user file.
				    		if(id.equals("4") || id.equals("5") || id.equals("systemStorageHandler")){
				    			// A deep importNode is needed because the element belongs to the
				    			// parsed document, not to the new one.
				    			Element imported = (Element)doc.importNode(oldScheduleOpElem, true);
				    			elem.appendChild(imported);
				    		}
				    	}
				    }
			    	
				    //save doc
				    doc.appendChild(elem);
				    XMLUtil.saveXml(doc, userSystemSchedulerFile);
				}catch(Throwable t){
					log.error("Failed to save indexing schedulers to file " + USER_SYSTEM_SCHEDULER_FILE, t);
				}
			}	
		}

		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, null, "CONFIGURATION", "upgrade indexing system schedulers", "WIZARDS", "finished copying indexing system schedulers");
	}
	
	
	public static void main(String[] args) {
		DataUpgradeIndexingSchedulers upgrader = new DataUpgradeIndexingSchedulers();
		upgrader.doUpgrade();
	}

}
