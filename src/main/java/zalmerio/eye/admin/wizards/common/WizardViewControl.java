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

    /**
     * Attribute names read from the control element in the wizard XML. XML attribute names are
     * case-sensitive, so each string must match the XML exactly.
     */
    public static final String URL_ATT = "url";

    public static final String ACTION_ATT = "actionUrl";

    public static final String ERROR_ATT = "errorURL";

    public static final String USE_ACCOUNT_ATT = "useAccount";

    public static final String DISPLAY_WHEN_IMPORTED = "dispalyWhenImported";

    public static final String AUTO_RUN = "autoRun";

    /**
     * Name of the child element that holds one pair; its key and value are read from the two
     * attributes below.
     */
    public static final String PROPERTY_ELE = "Property";

    public static final String PROPERTY_KEY_ATT = "key";

    public static final String PROPERTY_VALUE_ATT = "value";

    /**
     * Points to the next viewControl (eg the next jsp page).
     */
    protected WizardViewControl next;

    /**
     * Points back to the previous control, so together with next the controls form a chain that
     * can be walked both ways.
     */
    protected WizardViewControl prev;

    /**
     * A wrapper arround the xml Data
     */
    protected WizardNode data;

    /**
     * Relative path to basedirectory
     */
    protected String viewURL;

    /**
     * Set from the actionUrl attribute, separate from viewURL.
     */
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
}
