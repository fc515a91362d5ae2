/*
 * Runs the 4.0 to 4.2 data upgrade: it audits the start through writeSystem, deletes every entry
 * under the indexing path, records an "index" action in the upgrade actions file, then audits the
 * finish. The actions file is written even when the index folder is missing, so the action is
 * recorded whether or not anything was deleted.
 */
package zalmerio.eye.admin.upgrade;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.util.FileUtil;

/**
 * upgrader to handle certain upgrade procedures
 *
 */
public class DataUpgrade4_0To4_2 {
	private static Logger log = Logger.getLogger(DataUpgrade3_7To4_0.class);

	public void doUpgrade(){
		AuditManager.getInstance().writeSystem(AuditConstants.BASIC_AUDIT_LEVEL, null,
						"CHANGE", "upgrade 4.0 to 4.2", "UPGRADE", 
						"started upgrade from 4.0 to 4.2");
	
		
		deleteIndexData();
		
		writeUpgradeActionsFile();
		
		AuditManager.getInstance().writeSystem(AuditConstants.BASIC_AUDIT_LEVEL, null, 
						"CHANGE", "upgrade 4.0 to 4.2", "UPGRADE", 
						"finished upgrade from 4.0 to 4.2");
		
	}
	
	
	protected void deleteIndexData() {
		
		File indexFolder = new File(Configuration.ZALMERIO_INDEXING_PATH);
		if(!indexFolder.exists()){
			return ;
		}

		// Only the contents are deleted; the index folder itself remains.
		File[] indexFolders = indexFolder.listFiles();
		
		File tmp;
		for (int i = 0; i < indexFolders.length; i++) {
			tmp = indexFolders[i];
			try {
				FileUtil.deleteFile(tmp);
			} catch (IOException e) {
				log.error("Failed to delete index folder " + tmp.getName(), e);
			}
		}
		
		// Written when entries were listed, even if some of them could not be deleted.
		if(indexFolders.length > 0) {
			AuditManager.getInstance().writeSystem(AuditConstants.BASIC_AUDIT_LEVEL, null,
					"CHANGE", "upgrade 4.0 to 4.2", "UPGRADE", 
					"deleted logs index");
		}
	}
	
	
	protected void writeUpgradeActionsFile() {
	
		Properties properties = new Properties();
		// records the index action in the upgrade actions file
		properties.put("index", String.valueOf(true));
		
		UpgradeActions.writeUpgradeActionsFile(properties);
	}
	
	
	public static void main(String[] args){
	
		DataUpgrade4_0To4_2 upgrader = new DataUpgrade4_0To4_2();
		
		upgrader.doUpgrade();
	}
}
