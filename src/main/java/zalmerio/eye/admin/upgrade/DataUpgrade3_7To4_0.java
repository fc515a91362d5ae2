/*
 * Runs the 3.7 to 4.0 data upgrade: it audits the start, empties the computation/logs and
 * statistics/data folders under the reports path, then audits the finish. Each entry is deleted on
 * its own, so a failure is logged and the remaining entries are still tried. The start and finish
 * entries are written even when the reports folder does not exist. main lets the upgrade run as a
 * standalone program.
 */
package zalmerio.eye.admin.upgrade;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.util.FileUtil;

/**
 * upgrader to handle certain upgrade procedures
 *
 */
public class DataUpgrade3_7To4_0 {
	private static Logger log = Logger.getLogger(DataUpgrade3_7To4_0.class);

	public void doUpgrade(){
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, null,
				"CONFIGURATION", "upgrade 3.7 to 4.0", "WIZARDS", "started upgrade from 3.7 to 4.0"); 
	
		
		deleteDashboardData();
		
		
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, null,
				"CONFIGURATION", "upgrade 3.7 to 4.0", "WIZARDS", "finished upgrade from 3.7 to 4.0");
		
	}
	
	
	protected void deleteDashboardData() {
		
		// When the reports folder is missing, neither subfolder is looked at.
		File reportsFolder = new File(ReportsManager.reportsPath);
		if(!reportsFolder.exists()){
			return;
		}

		File tmp;
		File logsComputationFolder = new File(reportsFolder, "computation/logs");
		if(logsComputationFolder.exists()){
			File[] logsComputationFolders = logsComputationFolder.listFiles();
			for (int i = 0; i < logsComputationFolders.length; i++) {
				tmp = logsComputationFolders[i];
				try {
					// The subfolder itself is kept; only its contents are removed.
					FileUtil.deleteFile(tmp);
				} catch (IOException e) {
					log.error("Failed to delete log computation folder " + tmp.getName(), e);
				}
			}
			
			// The count is of entries listed, not deleted, so this entry is also written when some
			// deletions failed.
			if(logsComputationFolders.length > 0) {
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, null,
						"CONFIGURATION", "upgrade 3.7 to 4.0", "WIZARDS", "deleted logs computation");
			}
		}
		
		
		File statisticsDataFolder = new File(reportsFolder, "statistics/data");
		if(statisticsDataFolder.exists()){
			File[] statisticsDataFolders = statisticsDataFolder.listFiles();
			for (int i = 0; i < statisticsDataFolders.length; i++) {
				tmp = statisticsDataFolders[i];
				try {
					FileUtil.deleteFile(tmp);
				} catch (IOException e) {
					log.error("Failed to delete statistics folder " + tmp.getName(), e);
				}
			}
			
			if(statisticsDataFolders.length > 0) {
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, null,
						"CONFIGURATION", "upgrade 3.7 to 4.0", "WIZARDS", "deleted statistics");
			}
		}
		
	}
	
	
	public static void main(String[] args){
	
		DataUpgrade3_7To4_0 upgrader = new DataUpgrade3_7To4_0();
		
		upgrader.doUpgrade();
	}
}
