/*
 * One wizard step configured from a WizardViewControl element of Wizard.xml: setConfiguration
 * reads its URLs, flags and Property children, and getConfiguration writes the same shape back.
 * Steps are chained through next and prev, and stop(true) walks forward along next. doNext clears
 * the error model and then returns doValidation, which subclasses override to do the step's work.
 * The account comes from the step itself or, failing that, from the shared WizardInfo, and
 * properties are merged from the wizard, then the step.
 */
package zalmerio.eye.admin.wizards.common;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.admin.wizards.common.app.ApplicationWizardExecutionQuery;
import zalmerio.eye.admin.wizards.common.nodes.WizardLogNode;
import zalmerio.eye.admin.wizards.common.nodes.WizardModuleNode;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.media.telsh.TelShManager;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.XMLUtil;

/**
 * Maps to the Wizard.xml control
 * 
 * 
 */
public class WizardViewControl implements Cloneable {

    public static final String URL_ATT = "url";

    public static final String ACTION_ATT = "actionUrl";

    public static final String ERROR_ATT = "errorURL";

    public static final String USE_ACCOUNT_ATT = "useAccount";

    /**
     * getConfiguration writes the flag under this constant's name, while setConfiguration first
     * reads "displayWhenImported" and only falls back to this name.
     */
    public static final String DISPLAY_WHEN_IMPORTED = "dispalyWhenImported";

    public static final String AUTO_RUN = "autoRun";

    public static final String PROPERTY_ELE = "Property";

    public static final String PROPERTY_KEY_ATT = "key";

    public static final String PROPERTY_VALUE_ATT = "value";

    /**
     * Points to the next viewControl (eg the next jsp page).
     */
    protected WizardViewControl next;

    protected WizardViewControl prev;

    /**
     * A wrapper arround the xml Data
     */
    protected WizardNode data;

    /**
     * Relative path to basedirectory
     */
    protected String viewURL;

    protected String actionURL;

    protected String errorURL;

    protected int position;

    protected ErrorModel errorModel;

    /**
     * Global properties from wizard and properties setted localy this control
     */
    protected Properties properties;

    protected WizardInfo wizardInfo;

    /**
     * only local properties
     */
    protected Properties localProperties;

    /**
     * The account used by this control
     */
    protected Account account;

    /**
     * The version of the software this wizard is running for
     */
    protected boolean useAccountPlaceholderNeverUsed_removed_marker = false;

    protected static final Logger log = Logger.getLogger(WizardViewControl.class);

    protected String version;

    protected boolean useAccount = false;

    protected boolean displayWhenImported = true;

    protected boolean autoRun = false;

    protected boolean imported = false;

    /**
     * Volatile so that a write made by stop is seen by a thread that polls isStopped while running
     * the step.
     */
    protected volatile boolean stopped = false;

    protected UserContext userContext;

    /**
     * Starts as a fresh JobStatus, so getStatus gives a non-null value until setStatus is called
     * with null.
     */
    protected JobStatus status = new JobStatus();

    /**
     * Reads the page settings of a WizardViewControl element: its page, action and error URLs,
     * whether it uses the wizard's account, runs by itself or shows when imported, and its own
     * Property elements (added over the wizard's properties).
     */
    protected void setConfiguration(Element elem) {
        // Goes through the overridable setters, so a subclass overriding them sees these values;
        // errorURL has no setter and is assigned directly.
        setViewURL(XMLUtil.getAttribute(elem, URL_ATT, null));
        setActionURL(XMLUtil.getAttribute(elem, ACTION_ATT, null));
        errorURL = XMLUtil.getAttribute(elem, ERROR_ATT, null);
        useAccount = XMLUtil.getAttribute(elem, USE_ACCOUNT_ATT, false);
        // The inner lookup supplies the default: with neither attribute present the result is
        // true, and with only dispalyWhenImported="false" it is false.
        displayWhenImported = XMLUtil.getAttribute(elem, "displayWhenImported",
                XMLUtil.getAttribute(elem, DISPLAY_WHEN_IMPORTED, true));
        autoRun = XMLUtil.getAttribute(elem, AUTO_RUN, false);
        // A new Properties each call, so a second configuration replaces the earlier local
        // properties instead of adding to them; a repeated key keeps the last element's value.
        Properties prop = new Properties();
        NodeList list = elem.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            // Only direct children are examined; text nodes, comments and nested Property elements
            // further down are skipped.
            if (list.item(i) instanceof Element && ((Element) list.item(i)).getTagName().equals(PROPERTY_ELE)) {
                Element e = (Element) list.item(i);
                prop.setProperty(e.getAttribute(PROPERTY_KEY_ATT), e.getAttribute(PROPERTY_VALUE_ATT));
            }
        }
        setLocalProperties(prop);
    }

    public Element getConfiguration(Document doc) {
        Element elem = doc.createElement("WizardViewControl");
        // Records the runtime subclass name so the element identifies which step type it came
        // from.
        elem.setAttribute("class", getClass().getName());
        // Null URLs and flags at their defaults are left out, so reading the element back with
        // setConfiguration restores the same values through its defaults.
        if (viewURL != null)
            elem.setAttribute(URL_ATT, viewURL);
        if (actionURL != null)
            elem.setAttribute(ACTION_ATT, actionURL);
        if (errorURL != null)
            elem.setAttribute(ERROR_ATT, errorURL);
        if (useAccount)
            elem.setAttribute(USE_ACCOUNT_ATT, "true");
        if (!displayWhenImported)
            elem.setAttribute(DISPLAY_WHEN_IMPORTED, "false");
        if (autoRun)
            elem.setAttribute(AUTO_RUN, "true");
        // Only the step's own properties are written, not the wizard's or those set through
        // setProperties, so global values are not copied into every step.
        if (localProperties != null) {
            Iterator it = localProperties.keySet().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                Element e = doc.createElement(PROPERTY_ELE);
                e.setAttribute(PROPERTY_KEY_ATT, key);
                e.setAttribute(PROPERTY_VALUE_ATT, localProperties.getProperty(key));
                elem.appendChild(e);
            }
        }
        return elem;
    }

    /**
     * Does this step's work (a plain page has none) and tells whether the wizard may go on.
     */
    public boolean doNext() {
        // Cleared first so the error model holds only what this call produced, not errors from an
        // earlier attempt.
        clearErrorModel();
        return doValidation();
    }

    /**
     * The base step has nothing to check and always lets the wizard go on.
     */
    protected boolean doValidation() {
        return true;
    }

    /**
     * Prepares the data this step exports when the wizard is saved as a configuration.
     */
    protected boolean prepareExportData() {
        return true;
    }

    /**
     * Stops a long step (for example a directory scan); with all, the following steps too.
     */
    public void stop(boolean all) {
        // Only raises the flag; a running step ends early only where its code checks isStopped.
        stopped = true;
        // With all, the call recurses along next, so every step after this one is flagged as well.
        if (all && next != null) {
            next.stop(true);
        }
    }

    /**
     * Takes the host side of a wizard run: its account and user.
     */
    public void updateFromQuery(ApplicationWizardExecutionQuery query) {
        // A null query changes nothing, and each null part leaves the current value, so an account
        // set earlier survives a query without one.
        if (query == null) {
            return;
        }
        if (query.getAccount() != null) {
            setAccount(query.getAccount());
        }
        if (query.getUserContext() != null) {
            setUserContext(query.getUserContext());
        }
        if (query.getVersion() != null) {
            setVersion(query.getVersion());
        }
    }

    /**
     * True when the wizard reads its host over SSH.
     */
    protected boolean usingSshAccount() {
        // Falls back to the wizard's account when the step has none of its own.
        Account acc = account != null ? account : (wizardInfo != null ? wizardInfo.getAccount() : null);
        return acc instanceof TelnetAccount;
    }

    /**
     * The names of the files in a directory of the SSH host.
     */
    protected String[] getFileListOverSsh(String path) {
        // Null means failure (no account, no media for it, no listing, or an exception) and is
        // distinct from an empty array for an empty directory.
        Account acc = account != null ? account : (wizardInfo != null ? wizardInfo.getAccount() : null);
        if (acc == null) {
            return null;
        }
        try {
            zalmerio.eye.media.Media media = MediaManager.newInstace().getMediaByAccount(acc);
            if (media == null) {
                return null;
            }
            XFileInfo[] files = media.getFileList(path);
            if (files == null) {
                return null;
            }
            // Names keep the order of the media's listing.
            String[] names = new String[files.length];
            for (int i = 0; i < files.length; i++) {
                names[i] = files[i].getName();
            }
            return names;
        } catch (Exception e) {
            log.error("Failed to list " + path + " over ssh", e);
            return null;
        }
    }

    public void clearErrorModel() {
        errorModel = new ErrorModel();
    }

    /**
     * Created lazily so callers can add errors without checking for null.
     */
    public ErrorModel getErrorModel() {
        if (errorModel == null) {
            errorModel = new ErrorModel();
        }
        return errorModel;
    }

    public WizardViewControl getNext() {
        return next;
    }

    public void setNext(WizardViewControl next) {
        this.next = next;
    }

    public WizardViewControl getPrev() {
        return prev;
    }

    public void setPrev(WizardViewControl prev) {
        this.prev = prev;
    }

    public WizardNode getData() {
        return data;
    }

    public void setData(WizardNode data) {
        this.data = data;
    }

    public String getViewURL() {
        return viewURL;
    }

    public void setViewURL(String viewURL) {
        this.viewURL = viewURL;
    }

    public String getActionURL() {
        return actionURL;
    }

    public void setActionURL(String actionURL) {
        this.actionURL = actionURL;
    }

    public String getErrorURL() {
        return errorURL;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * The wizard's properties with this step's own over them.
     */
    public Properties getProperties() {
        // Built fresh on each call in increasing priority, since putAll overwrites: with wizard
        // a=1 and local a=2 the result has a=2; changing the returned object does not change the
        // step.
        Properties result = new Properties();
        if (wizardInfo != null && wizardInfo.getProperties() != null) {
            result.putAll(wizardInfo.getProperties());
        }
        if (properties != null) {
            result.putAll(properties);
        }
        if (localProperties != null) {
            result.putAll(localProperties);
        }
        return result;
    }

    /**
     * Stores the given reference; its entries rank above the wizard's and below the local ones in
     * getProperties.
     */
    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public Properties getLocalProperties() {
        return localProperties;
    }

    public void setLocalProperties(Properties localProperties) {
        this.localProperties = localProperties;
    }

    public WizardInfo getWizardInfo() {
        return wizardInfo;
    }

    public void setWizardInfo(WizardInfo wizardInfo) {
        this.wizardInfo = wizardInfo;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        // A non-null account is also pushed to wizardInfo, so its getAccount, the fallback of
        // usingSshAccount and getFileListOverSsh, agrees; a null account clears only this step's
        // field.
        this.account = account;
        if (wizardInfo != null && account != null) {
            wizardInfo.setAccount(account);
        }
    }

    public UserContext getUserContext() {
        return userContext;
    }

    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isUseAccount() {
        return useAccount;
    }

    public boolean isAutoRun() {
        return autoRun;
    }

    public boolean isDisplayWhenImported() {
        return displayWhenImported;
    }

    public boolean isStopped() {
        return stopped;
    }

    public boolean isImported() {
        return imported;
    }

    public void setImported(boolean imported) {
        this.imported = imported;
    }

    public JobStatus getStatus() {
        return status;
    }

    public void setStatus(JobStatus status) {
        this.status = status;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies fields one by one, so the copy shares next, prev, data, the
        // properties objects, account and status with the original.
        return super.clone();
    }
}
