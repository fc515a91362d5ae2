/*
 * Defines alert directory paths: a base under the configured root and a data subfolder.
 */
package zalmerio.eye.alerts;

import zalmerio.config.Configuration;

public class AlertsManager {
	
	public final static String ALERTS_BASE_DIR = Configuration.ZALMERIO_ROOT_PATH + "conf/alerts/";
	public final static String ALERTS_DIR = "data/";

}
