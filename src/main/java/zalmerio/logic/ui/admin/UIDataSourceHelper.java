/*
 * A single constant: the templates folder, placed under the configured root path.
 */
package zalmerio.logic.ui.admin;

import zalmerio.config.Configuration;

/**
 * Where the admin screens keep the sample (template) XML of the data sources of atomic paradigms.
 */
public class UIDataSourceHelper {

	public static final String TEMPLATES_DIR = Configuration.ZALMERIO_ROOT_PATH + "conf/logic/templates/";
}
