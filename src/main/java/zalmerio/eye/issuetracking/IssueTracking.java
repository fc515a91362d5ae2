/*
 * Abstract base for one issue-tracking connection that reads and writes its identity and settings
 * as DOM XML and creates its client lazily. setConfiguration copies the basic attributes, then
 * asks the subclass's createSettings for a settings object and fills it from the
 * IssueTrackingConfig child. getConfiguration writes the same data back, adding the runtime class
 * name as classKey. getClient builds the client on first use through createClient. A clone gets
 * its own settings copy but shares the client, and it is marked as not owning that client so its
 * finalize does not dispose it.
 */
package zalmerio.eye.issuetracking;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;

public abstract class IssueTracking implements Cloneable {

	protected Logger log = Logger.getLogger(this.getClass());

	public static final String ISSUE_TRACKING_ELE = "IssueTracking";
	public static final String CLASS_KEY_ATT = "classKey";
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String DESC_ATT = "desc";
	public static final String TEMPLATE_ID_ATT = "templateId";
	public static final String EDIT_URL_ATT = "editURL";
	/**
	 * Empty-string defaults mean that unset values serialize as empty attributes, not missing
	 * ones.
	 */
	protected String id = "";
	protected String name = "";
	protected String desc = "";
	protected String templateId = "";
	protected String editURL = "";

	protected File baseDir;
	protected IssueTrackingConfiguration config;
	protected IssueTrackingClient client;
	protected FileWatcher fileWatcher;
	/**
	 * Cleared in clones and checked by finalize to decide whether garbage collection disposes the
	 * client.
	 */
	private boolean ownsClient = true;

	public IssueTracking() {
		baseDir = null;
		config = null;
		client = null;
		fileWatcher = null;
	}

	public boolean checkForChanged() {
		return false;
	}

	/**
	 * Basic attributes must be read before settings; each call replaces any earlier config with a
	 * fresh one from createSettings.
	 */
	public void setConfiguration(Element elem) {
		setBasicConfiguration(elem);
		initSettings(elem);
	}

	protected void setBasicConfiguration(Element elem) {
		setId(XMLUtil.getAttribute(elem, ID_ATT, ""));
		setName(XMLUtil.getAttribute(elem, NAME_ATT, ""));
		setDesc(XMLUtil.getAttribute(elem, DESC_ATT, ""));
		setTemplateId(XMLUtil.getAttribute(elem, TEMPLATE_ID_ATT, ""));
		setEditURL(XMLUtil.getAttribute(elem, EDIT_URL_ATT, ""));
	}

	/**
	 * If createSettings returns null, config stays null and nothing is saved later; if the child
	 * element is missing, config keeps the values createSettings gave it.
	 */
	protected void initSettings(Element elem) {
		config = createSettings();
		if (config != null) {
			Element e = XMLUtil.getElementByTagName(elem, IssueTrackingConfiguration.ISSUE_TRACKING_CONFIG_ELE);
			if (e != null) {
				config.setConfiguration(e);
			}
		}
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(IssueTracking.ISSUE_TRACKING_ELE);

		updateBasicConfiguration(doc, elem);
		updateSettingConfiguration(doc, elem);

		return elem;
	}

	protected void updateBasicConfiguration(Document doc, Element elem) {
		// Writes the runtime subclass's name, not IssueTracking's.
		elem.setAttribute(CLASS_KEY_ATT, getClass().getName());

		elem.setAttribute(ID_ATT, getId());
		elem.setAttribute(NAME_ATT, getName());
		elem.setAttribute(DESC_ATT, getDesc());
		elem.setAttribute(TEMPLATE_ID_ATT, getTemplateId());
		elem.setAttribute(EDIT_URL_ATT, getEditURL());
	}

	protected void updateSettingConfiguration(Document doc, Element elem) {
		// Goes through the getter rather than the field, so a subclass that overrides getConfig
		// controls what is written.
		IssueTrackingConfiguration config = getConfig();

		if (config != null) {
			Element e = config.getConfiguration(doc);
			if (e != null) {
				elem.appendChild(e);
			}
		}
	}

	public void init() {
	}

	protected abstract IssueTrackingClient createClient();

	protected abstract IssueTrackingConfiguration createSettings();

	public abstract boolean validateSettings();

	public boolean isLoginNeeded() {
		return false;
	}

	public boolean isConnected() {
		// Does not create a client, so it reports false until getClient or setClient has supplied
		// one.
		if (client != null && client.isConnected()) {
			return true;
		}

		return false;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public File getBaseDir() {
		return baseDir;
	}

	public void setBaseDir(File baseDir) {
		this.baseDir = baseDir;
	}

	public IssueTrackingConfiguration getConfig() {
		return config;
	}

	public void setConfig(IssueTrackingConfiguration config) {
		this.config = config;
	}

	public IssueTrackingClient getClient() {
		// The client is created on first request only; setClient does not change ownsClient.
		if (client == null) {
			client = createClient();
			ownsClient = true;
		}
		return client;
	}

	public void setClient(IssueTrackingClient client) {
		this.client = client;
	}

	@Override
	public Object clone() {
		IssueTracking result = null;

		try {
			// The copy is shallow: client, baseDir and fileWatcher stay shared with the original.
			result = (IssueTracking) super.clone();
			result.ownsClient = false;

			if (this.config != null) {
				result.config = (IssueTrackingConfiguration) config.clone();
			}
		} catch (Exception e) {
			// If super.clone fails, null is returned; if only the config clone fails, the copy is
			// returned still sharing the original's configuration.
			log.error(("Failed to clone issue tracking " + this.id), e);
		}

		return result;
	}

	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	public String getEditURL() {
		return editURL;
	}

	public void setEditURL(String editURL) {
		this.editURL = editURL;
	}

	/**
	 * The client reference is kept after dispose, so later getClient calls return the same
	 * disposed client.
	 */
	public synchronized void dispose() {
		if (this.client != null) {
			this.client.dispose();;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// Also runs dispose when the object is garbage collected, unless the client is shared from a clone.
		super.finalize();

		if (ownsClient) {
			dispose();
		}
	}

	public boolean isSupportsAttachments() {
		return false;
	}
}
