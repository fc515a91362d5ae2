/*
 * Reads and writes a WizardImport element, which points from one wizard to another wizard. It
 * holds the imported wizard's id, its configuration file and the application configuration file it
 * reads. setCurrentConfiguration and getConfiguration mirror each other: attributes that are
 * absent are read as null, and null values are not written, so an element saved and read back
 * keeps the same attributes.
 */
package zalmerio.eye.admin.wizards.common.nodes;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.wizards.common.WizardNode;
import zalmerio.eye.util.XMLUtil;

/**
 * A wizard imported into another wizard (a WizardImport element): the imported wizard's
 * configuration file (wizardConfigPath, relative to the importing wizard) and the application
 * configuration file it reads (configFilePath).
 */
public class WizardImportNode extends WizardNode {

	public static final String WIZARD_IMPORT_NODE_TYPE = "WizardImport";
	public static final String WIZARD_ID_ATT = "wizardId";
	public static final String CONFIG_FILE_PATH_ATT = "configFilePath";
	public static final String WIZARD_CONF_PATH_ATT = "wizardConfigPath";

	protected String wizardId;
	protected String configFilePath;
	protected String wizardConfigPath;

	protected void setCurrentConfiguration(Element elem) {
		// The base class reads its own attributes first; only the three import attributes are read
		// here.
		super.setCurrentConfiguration(elem);
		wizardId = XMLUtil.getAttribute(elem, WIZARD_ID_ATT, null);
		configFilePath = XMLUtil.getAttribute(elem, CONFIG_FILE_PATH_ATT, null);
		wizardConfigPath = XMLUtil.getAttribute(elem, WIZARD_CONF_PATH_ATT, null);
	}

	public Element getConfiguration(Document doc) {
		// The element comes from the base class with its attributes already set, and only the
		// non-null import attributes are added to it.
		Element elem = super.getConfiguration(doc);
		if (wizardId != null)
			elem.setAttribute(WIZARD_ID_ATT, wizardId);
		if (configFilePath != null)
			elem.setAttribute(CONFIG_FILE_PATH_ATT, configFilePath);
		if (wizardConfigPath != null)
			elem.setAttribute(WIZARD_CONF_PATH_ATT, wizardConfigPath);
		return elem;
	}

	public String getType() {
		return WIZARD_IMPORT_NODE_TYPE;
	}

	public String getWizardId() {
		return wizardId;
	}

	public void setWizardId(String wizardId) {
		this.wizardId = wizardId;
	}

	public String getConfigFilePath() {
		return configFilePath;
	}

	public void setConfigFilePath(String configFilePath) {
		this.configFilePath = configFilePath;
	}

	public String getWizardConfigPath() {
		return wizardConfigPath;
	}

	public void setWizardConfigPath(String wizardConfigPath) {
		this.wizardConfigPath = wizardConfigPath;
	}
}
