/*
 * Describes one remote host and the applications found on it. Lookups walk the application list in
 * insertion order: getAppByType returns the first match of a type, and isAppExists needs both type
 * and path to be equal. A null type or path never matches. Hosts are equal when their names match
 * ignoring case, and StartupViewModel.removeNetworkHost relies on that.
 */
package zalmerio.eye.site.startup;

import java.util.ArrayList;
import java.util.Properties;

import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.media.Account;

/**
 * A network host searched for applications: its name, the account used to connect to it, its
 * os type and properties (osType), the applications detected on it, and the message of a
 * connection problem (null when none).
 */
public class NetworkHost {

	protected String host;
	protected Account account;
	protected String osType;
	protected Properties properties = new Properties();
	protected String message = null;
	/**
	 * New hosts start selected; StartupViewModel.getSelectedNetworkHosts keeps only the selected
	 * ones.
	 */
	protected boolean selected = true;
	protected ArrayList networkApps = new ArrayList();

	public NetworkHost() {
	}

	public NetworkHost(String host, Account account) {
		this.host = host;
		this.account = account;
	}

	public void addApp(StartupApplication app) {
		networkApps.add(app);
	}

	/**
	 * Returns the first application of the type (only among those that cannot be executed when
	 * notExecutableOnly), null when none
	 */
	public StartupApplication getAppByType(String type, boolean notExecutableOnly) {
		for (int i = 0; i < networkApps.size(); i++) {
			StartupApplication app = (StartupApplication)networkApps.get(i);
			// Take two apps of one type, where the first can be executed and the second cannot.
			// With notExecutableOnly false the first is returned, and with true the second.
			if (type != null && type.equals(app.getType()) && (!notExecutableOnly || !app.isCanBeExecuted())) {
				return app;
			}
		}
		return null;
	}

	/**
	 * Returns if an application of the type and path was detected on the host
	 */
	public boolean isAppExists(String type, String path) {
		for (int i = 0; i < networkApps.size(); i++) {
			StartupApplication app = (StartupApplication)networkApps.get(i);
			if (type != null && type.equals(app.getType()) && path != null && path.equals(app.getPath())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A wizard without a supported os is supported on any host, otherwise the host's os type
	 * (lower-cased) must start with it
	 */
	public boolean isWizardSupportedByHost(WizardInfo wizardInfo) {
		String supportedOS = wizardInfo.getSupportedOS();
		if (supportedOS == null || supportedOS.length() == 0) {
			return true;
		}
		// An osType entry in the properties wins over the field; the field is used when the entry
		// is missing or the properties are null.
		String os = (properties != null) ? properties.getProperty("osType", osType) : osType;
		// The os type is lower-cased but supportedOS is not, so os "Windows 2003" matches "win"
		// but never "Win"; a host with no os type is unsupported.
		return os != null && os.toLowerCase().startsWith(supportedOS);
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	public String getOsType() {
		return osType;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public ArrayList getNetworkApps() {
		return networkApps;
	}

	public void setNetworkApps(ArrayList networkApps) {
		this.networkApps = networkApps;
	}

	/**
	 * Hosts are equal by host name (ignoring case)
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof NetworkHost)) {
			return false;
		}
		String other = ((NetworkHost)obj).host;
		return host == null ? other == null : host.equalsIgnoreCase(other);
	}

	public int hashCode() {
		// Lower-cases before hashing, so hosts that are equal ignoring case also hash alike.
		return host == null ? 0 : host.toLowerCase().hashCode();
	}
}
