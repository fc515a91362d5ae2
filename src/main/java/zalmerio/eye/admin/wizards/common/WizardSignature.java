/*
 * Abstract base for a wizard's application signature. It reads the common discovery attributes
 * from a WizardSignature element into fields and writes them back; subclasses supply the host
 * type, the test of host properties and the helper that does the search. setSignatureAttributes
 * keeps the element and copies each attribute, with null as the fallback for a missing one.
 * getConfiguration writes the class name, the type from getType and every field that is not null,
 * so attributes that were absent stay absent. The WizardInfo is not read from the element and is
 * set separately through setWizardInfo.
 */
package zalmerio.eye.admin.wizards.common;

import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.wizards.common.signatures.helpers.WizardSignatureHelper;
import zalmerio.eye.util.XMLUtil;

/**
 * How a wizard recognizes its application installed on a host: a WizardSignature element of the
 * wizard's wizard.xml (its "class" attribute names the concrete signature). The attributes say
 * where the application usually is (defaultPath), which file proves it is there (checkFile), how
 * its version is read (a readme file and a version regular expression, an XML file element
 * attribute, or a web container system property) and which versions the wizard supports. The
 * concrete signature gives the helper that does the discovery on its kind of host.
 */
public abstract class WizardSignature {

	/**
	 * Fields hold the element's attribute values as plain strings; nothing here checks or
	 * interprets them.
	 */
	protected String id;
	protected String name;
	protected String defaultPath;
	protected String checkFile;
	protected String canBeExecutedCheck;
	protected String readmeFileName;
	protected String versionRegexp;
	protected String versionFile;
	protected String xmlFileName;
	protected String xmlElementTagName;
	protected String xmlElementAttributeName;
	protected String webContainerProperty;
	protected String webContainerPropertyRegexp;
	/**
	 * The supported version bounds and the default version, kept as strings; this class does no
	 * comparison on them.
	 */
	protected String fromVersion;
	protected String toVersion;
	protected String defaultVersion;

	protected WizardInfo wizardInfo;
	/**
	 * The element from the last setConfiguration, held by reference; getConfiguration builds a new
	 * element instead of returning this one.
	 */
	protected Element configuration;

	/**
	 * The helper that looks for the application on a host.
	 */
	public abstract WizardSignatureHelper getWizardSignatureHelper();

	/**
	 * The signature type (the host kind it applies to, for example "unix" or "windows").
	 */
	public abstract String getType();

	/**
	 * Whether the signature applies to a host described by the properties (for example its
	 * "osType").
	 */
	public abstract boolean accept(Properties props);

	/**
	 * Reads the attributes every signature has; subclasses read theirs after calling this.
	 */
	public void setConfiguration(Element elem) {
		// A subclass that overrides this should call it first, so the common fields are filled
		// before it reads its own attributes.
		setSignatureAttributes(elem);
	}

	/**
	 * The attributes every signature has.
	 */
	protected void setSignatureAttributes(Element elem) {
		// The element is stored before any attribute is read.
		configuration = elem;
		// Each read passes null as the fallback, so an attribute missing from the element leaves
		// its field null.
		id = XMLUtil.getAttribute(elem, "id", null);
		name = XMLUtil.getAttribute(elem, "name", null);
		defaultPath = XMLUtil.getAttribute(elem, "defaultPath", null);
		checkFile = XMLUtil.getAttribute(elem, "checkFile", null);
		canBeExecutedCheck = XMLUtil.getAttribute(elem, "canBeExecutedCheck", null);
		readmeFileName = XMLUtil.getAttribute(elem, "readmeFileName", null);
		versionRegexp = XMLUtil.getAttribute(elem, "versionRegexp", null);
		versionFile = XMLUtil.getAttribute(elem, "versionFile", null);
		xmlFileName = XMLUtil.getAttribute(elem, "xmlFileName", null);
		xmlElementTagName = XMLUtil.getAttribute(elem, "xmlElementTagName", null);
		xmlElementAttributeName = XMLUtil.getAttribute(elem, "xmlElementAttributeName", null);
		webContainerProperty = XMLUtil.getAttribute(elem, "webContainerProperty", null);
		webContainerPropertyRegexp = XMLUtil.getAttribute(elem, "webContainerPropertyRegexp", null);
		fromVersion = XMLUtil.getAttribute(elem, "fromVersion", null);
		toVersion = XMLUtil.getAttribute(elem, "toVersion", null);
		defaultVersion = XMLUtil.getAttribute(elem, "defaultVersion", null);
	}

	public Element getConfiguration(Document doc) {
		// A new element in the given document on each call; attributes of the kept element that
		// have no field here are not carried over.
		Element elem = doc.createElement("WizardSignature");
		// The runtime class name is recorded, so the concrete subclass is named.
		elem.setAttribute("class", getClass().getName());
		setAttribute(elem, "id", id);
		setAttribute(elem, "name", name);
		// The type is written from getType() and is not read back by setSignatureAttributes; after
		// a reload it comes from the subclass again.
		setAttribute(elem, "type", getType());
		setAttribute(elem, "defaultPath", defaultPath);
		setAttribute(elem, "checkFile", checkFile);
		setAttribute(elem, "canBeExecutedCheck", canBeExecutedCheck);
		setAttribute(elem, "readmeFileName", readmeFileName);
		setAttribute(elem, "versionRegexp", versionRegexp);
		setAttribute(elem, "versionFile", versionFile);
		setAttribute(elem, "xmlFileName", xmlFileName);
		setAttribute(elem, "xmlElementTagName", xmlElementTagName);
		setAttribute(elem, "xmlElementAttributeName", xmlElementAttributeName);
		setAttribute(elem, "webContainerProperty", webContainerProperty);
		setAttribute(elem, "webContainerPropertyRegexp", webContainerPropertyRegexp);
		setAttribute(elem, "fromVersion", fromVersion);
		setAttribute(elem, "toVersion", toVersion);
		setAttribute(elem, "defaultVersion", defaultVersion);
		return elem;
	}

	/**
	 * Skipping null values keeps the element round trip stable: an attribute missing on read gives
	 * a null field, which is again left out on write.
	 */
	protected static void setAttribute(Element elem, String name, String value) {
		if (value != null)
			elem.setAttribute(name, value);
	}

	public WizardInfo getWizardInfo() {
		return wizardInfo;
	}

	/**
	 * Set by the caller; it is not part of the saved element.
	 */
	public void setWizardInfo(WizardInfo wizardInfo) {
		this.wizardInfo = wizardInfo;
	}

	public String getId() {
		return id;
	}

	/**
	 * Setters change only the field, not the kept element, and the change appears in the next
	 * element getConfiguration builds.
	 */
	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDefaultPath() {
		return defaultPath;
	}

	public void setDefaultPath(String defaultPath) {
		this.defaultPath = defaultPath;
	}

	public String getCheckFile() {
		return checkFile;
	}

	public void setCheckFile(String checkFile) {
		this.checkFile = checkFile;
	}

	public String getCanBeExecutedCheck() {
		return canBeExecutedCheck;
	}

	public void setCanBeExecutedCheck(String canBeExecutedCheck) {
		this.canBeExecutedCheck = canBeExecutedCheck;
	}

	public String getReadmeFileName() {
		return readmeFileName;
	}

	public void setReadmeFileName(String readmeFileName) {
		this.readmeFileName = readmeFileName;
	}

	public String getVersionRegexp() {
		return versionRegexp;
	}

	public void setVersionRegexp(String versionRegexp) {
		this.versionRegexp = versionRegexp;
	}

	public String getVersionFile() {
		return versionFile;
	}

	public void setVersionFile(String versionFile) {
		this.versionFile = versionFile;
	}

	public String getXmlFileName() {
		return xmlFileName;
	}

	public void setXmlFileName(String xmlFileName) {
		this.xmlFileName = xmlFileName;
	}

	public String getXmlElementTagName() {
		return xmlElementTagName;
	}

	public void setXmlElementTagName(String xmlElementTagName) {
		this.xmlElementTagName = xmlElementTagName;
	}

	public String getXmlElementAttributeName() {
		return xmlElementAttributeName;
	}

	public void setXmlElementAttributeName(String xmlElementAttributeName) {
		this.xmlElementAttributeName = xmlElementAttributeName;
	}

	public String getWebContainerProperty() {
		return webContainerProperty;
	}

	public void setWebContainerProperty(String webContainerProperty) {
		this.webContainerProperty = webContainerProperty;
	}

	public String getWebContainerPropertyRegexp() {
		return webContainerPropertyRegexp;
	}

	public void setWebContainerPropertyRegexp(String webContainerPropertyRegexp) {
		this.webContainerPropertyRegexp = webContainerPropertyRegexp;
	}

	public String getFromVersion() {
		return fromVersion;
	}

	public void setFromVersion(String fromVersion) {
		this.fromVersion = fromVersion;
	}

	public String getToVersion() {
		return toVersion;
	}

	public void setToVersion(String toVersion) {
		this.toVersion = toVersion;
	}

	public String getDefaultVersion() {
		return defaultVersion;
	}

	public void setDefaultVersion(String defaultVersion) {
		this.defaultVersion = defaultVersion;
	}
}
