/*
 * Seeds the user search engine configuration by copying the default file to the user path, only
 * when the user file is missing and the default exists, with an audit entry before and after.
 */
package zalmerio.eye.admin.upgrade;

import java.io.File;

import org.apache.log4j.Logger;

import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.util.FileUtil;

public class DataUpgradeSearchEngineConfiguration {
	protected Logger log = Logger.getLogger(DataUpgradeSearchEngineConfiguration.class);
	
	public static final String SEARCH_ENGINE_FILE = SearchEngineManager.SEARCH_ENGINE_FILE;
	public static final String SEARCH_ENGINE_USER_FILE = SearchEngineManager.SEARCH_ENGINE_USER_FILE;

	public void doUpgrade() {
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, null, "CONFIGURATION", "upgrade search engine configuration", "WIZARDS", "started copying search engine configuration");
		
		File searchEngineUserConfigurationFile = new File(SEARCH_ENGINE_USER_FILE);
		// An existing user file is kept, so repeated runs leave user changes intact.
		if(!searchEngineUserConfigurationFile.exists()){
			File searchEngineConfigurationFile = new File(SEARCH_ENGINE_FILE);
			if(searchEngineConfigurationFile.exists()){
				try{
					FileUtil.copy(searchEngineConfigurationFile, searchEngineUserConfigurationFile, false);
				}catch(Throwable t){
					log.error("Failed to save search engine configuration to file " + SEARCH_ENGINE_USER_FILE, t);
				}
			}	
		}

		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, null, "CONFIGURATION", "upgrade search engine configuration", "WIZARDS", "finished copying search engine configuration");
	}
	
	
	public static void main(String[] args) {
		DataUpgradeSearchEngineConfiguration upgrader = new DataUpgradeSearchEngineConfiguration();
		upgrader.doUpgrade();
	}

}
