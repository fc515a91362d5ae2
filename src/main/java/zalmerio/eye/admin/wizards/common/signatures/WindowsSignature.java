/*
 * Describes how a Windows application is found: a registry key and data name for its install path,
 * with an optional regular expression over that value, a registry data name for its version, and
 * default paths that can be matched with a regular expression. setConfiguration and
 * getConfiguration map these to element attributes on top of the base signature. accept limits the
 * signature to hosts whose osType starts with "windows". getWizardSignatureHelper hands the
 * signature to a new WindowsSignatureHelper, which does the search with these values.
 */
package zalmerio.eye.admin.wizards.common.signatures;

import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.wizards.common.WizardSignature;
import zalmerio.eye.admin.wizards.common.signatures.helpers.WindowsSignatureHelper;
import zalmerio.eye.admin.wizards.common.signatures.helpers.WizardSignatureHelper;
import zalmerio.eye.util.XMLUtil;

/**
 * Signature of an application on a Windows host: the registry value holding its install path
 * (key, data name and an optional regular expression over the value), the registry value holding
 * its version, and the default paths (";" separated, "*" matching folder name ends), optionally
 * matched with a regular expression.
 */
public class WindowsSignature extends WizardSignature {

	public static final String TYPE_WINDOWS = "windows";

	protected String registryKey;
	protected String registryDataName;
	protected String registryRegexp;
	protected String registryVersionDataName;
	/**
	 * When true, defaultPathRegexp is applied to the default paths; it is false unless the element
	 * says otherwise.
	 */
	protected boolean useRegexpOnDefaultPath = false;
	protected String defaultPathRegexp;

	public void setConfiguration(Element elem) {
		// The base attributes are read first; a missing attribute here becomes null, or false for
		// the flag.
		super.setConfiguration(elem);
		registryKey = XMLUtil.getAttribute(elem, "registryKey", null);
		registryDataName = XMLUtil.getAttribute(elem, "registryDataName", null);
		registryRegexp = XMLUtil.getAttribute(elem, "registryRegexp", null);
		registryVersionDataName = XMLUtil.getAttribute(elem, "registryVersionDataName", null);
		useRegexpOnDefaultPath = XMLUtil.getAttribute(elem, "useRegexpOnDefaultPath", false);
		defaultPathRegexp = XMLUtil.getAttribute(elem, "defaultPathRegexp", null);
	}

	public Element getConfiguration(Document doc) {
		// The base element is extended; the flag is written only when it is true, which reads back
		// as the default false when it is absent.
		Element elem = super.getConfiguration(doc);
		setAttribute(elem, "registryKey", registryKey);
		setAttribute(elem, "registryDataName", registryDataName);
		setAttribute(elem, "registryRegexp", registryRegexp);
		setAttribute(elem, "registryVersionDataName", registryVersionDataName);
		if (useRegexpOnDefaultPath)
			elem.setAttribute("useRegexpOnDefaultPath", "true");
		setAttribute(elem, "defaultPathRegexp", defaultPathRegexp);
		return elem;
	}

	public String getType() {
		return TYPE_WINDOWS;
	}

	/**
	 * Accepts hosts whose "osType" starts with "windows".
	 */
	public boolean accept(Properties props) {
		// A missing property set or osType rejects the host. The test ignores case, so "Windows
		// Server" and "WINDOWS" pass, while "linux" does not.
		String osType = props != null ? props.getProperty("osType") : null;
		return osType != null && osType.toLowerCase().startsWith(TYPE_WINDOWS);
	}

	public WizardSignatureHelper getWizardSignatureHelper() {
		// A new helper is made on every call, bound to this signature and its current values.
		return new WindowsSignatureHelper(this);
	}

	public String getRegistryKey() {
		return registryKey;
	}

	public void setRegistryKey(String registryKey) {
		this.registryKey = registryKey;
	}

	public String getRegistryDataName() {
		return registryDataName;
	}

	public void setRegistryDataName(String registryDataName) {
		this.registryDataName = registryDataName;
	}

	public String getRegistryRegexp() {
		return registryRegexp;
	}

	public void setRegistryRegexp(String registryRegexp) {
		this.registryRegexp = registryRegexp;
	}

	public String getRegistryVersionDataName() {
		return registryVersionDataName;
	}

	public void setRegistryVersionDataName(String registryVersionDataName) {
		this.registryVersionDataName = registryVersionDataName;
	}

	public boolean isUseRegexpOnDefaultPath() {
		return useRegexpOnDefaultPath;
	}

	public void setUseRegexpOnDefaultPath(boolean useRegexpOnDefaultPath) {
		this.useRegexpOnDefaultPath = useRegexpOnDefaultPath;
	}

	public String getDefaultPathRegexp() {
		return defaultPathRegexp;
	}

	public void setDefaultPathRegexp(String defaultPathRegexp) {
		this.defaultPathRegexp = defaultPathRegexp;
	}
}
