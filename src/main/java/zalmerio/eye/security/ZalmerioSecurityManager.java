/*
 * Loads the security section of the application configuration, builds the pluggable realm,
 * authenticator, principal-searcher and data-encryption objects, and can write that state back to
 * XML. setConfiguration reads the element's flags and creates the factories, loading realm,
 * authenticator and searcher factories through a class loader over external client jars, and only
 * then asks the realm factory for a realm. The resulting realm is stored in the shared
 * SecurityInfo that createZalmerioLogin hands to each new authenticator. A nested permission-group
 * tree is read from nested Permissions elements and indexed by name for lookup. The servlet
 * container's web.xml is read and rewritten to get and set the session timeout.
 */
package zalmerio.eye.security;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.config.SecurityConfigurator;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.jaas.Authenticator;
import zalmerio.eye.jaas.AuthenticatorFactory;
import zalmerio.eye.jaas.Realm;
import zalmerio.eye.jaas.RealmFactory;
import zalmerio.eye.jaas.SecurityInfo;
import zalmerio.eye.jaas.base.ZalmerioRealm;
import zalmerio.eye.jaas.search.PrincipalSearcherFactory;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.crypto.DataEncryption;
import zalmerio.eye.util.crypto.DataEncryptionFactory;

/**
 * Implements SecurityConfigurator, and getInstance retrieves the single instance through
 * Configuration rather than creating one itself.
 */
public class ZalmerioSecurityManager implements SecurityConfigurator {

    static Logger log = Logger.getLogger("class");

    public static final String IS_ENABLED_ATT = "isEnabled";
    public static final String IS_START_SSL_ATT = "isStartSSL";
    public static final String LOGIN_URL_ATT = "loginURL";
    public static final String VERIFY_EXTERNAL_LOGIN_ATT = "verifyExternalLogin";
    public static final String VERIFY_EXTERNAL_URL_ATT = "verifyExternalUrl";

    private static ZalmerioSecurityManager manager = null;

    public static final String AUTHENTICATOR_FACTORY_CONFIG_PATH = Configuration.ZALMERIO_ROOT_PATH
            + "conf/general/validators.xml";
    /**
     * Raised by the isEnabled attribute during setConfiguration; setEnabled also recomputes the
     * realm unless told not to.
     */
    protected boolean isEnabled = false;
    protected boolean isSSL = false;

    /**
     * Replaced with a fresh object on every setConfiguration call, so authenticators created
     * earlier keep the previous instance.
     */
    protected SecurityInfo info;
    /**
     * Holds the realm only when it is a ZalmerioRealm; otherwise null even if a realm of another
     * type is active.
     */
    protected ZalmerioRealm zalmerioRealm;
    protected RealmFactory realmFactory;
    protected AuthenticatorFactory authenticatorFactory;
    protected PrincipalSearcherFactory searcherFactory;
    protected ZalmerioPermissionGroup permissionsGroup;
    /**
     * Maps each permission group name to its group across the whole tree; filled by
     * mapPermissions.
     */
    protected HashMap permissionsMap = new HashMap();
    /**
     * The servlet session-timeout value in minutes, kept as the text read from or written to
     * web.xml, with "30" until one is read.
     */
    protected String sessionTimeout = "30";
    protected String loginURL = null;
    protected boolean verifyExternalLogin = true;
    protected String verifyExternalUrl = "";
    /**
     * While true, setFactoroesConfiguration may install a new default HTTPS socket factory at the
     * end of configuration.
     */
    protected boolean useDefaultSSLFactory = true;
    protected boolean isEnablingSecurity = false;

    public ZalmerioSecurityManager() {

    }

    /**
     * Order matters: factories must exist before updateRealm runs, because it asks realmFactory to
     * create the realm and only does so when enabled.
     */
    public void setConfiguration(Element elem) {
        this.info = new SecurityInfo();
        this.setFactoroesConfiguration(elem);
        this.updateRealm();
    }

    public void setIsStartSSL(boolean isSsl) {
        this.isSSL = isSsl;
    }

    public boolean isStartSSL() {
        return this.isSSL;
    }

    /**
     * The path is relative, so web.xml is looked up under the process working directory. On a
     * missing file, a missing session-config element or any parse error, the last cached value is
     * returned unchanged. When the file is missing, fi stays null and the close in the finally
     * block throws, which the empty catch absorbs.
     */
    public String getSessionTimeout() {
        FileInputStream fi = null;
        try {
            File f = new File("ServletContainer/conf/web.xml");
            if (f.exists()) {
                fi = new FileInputStream(f.getAbsoluteFile());
                DocumentBuilder builder = DocumentBuilderFactory.newInstance()
                        .newDocumentBuilder();
                Document doc = builder.parse(fi);
                if (doc != null) {
                    NodeList list = doc.getElementsByTagName("session-config");
                    if (list.getLength() > 0) {
                        Element elem = (Element) list.item(0);
                        elem = XMLUtil.getFirstElementByTagName(elem, "session-timeout");
                        // Takes the first child node's text, so for
                        // <session-timeout>20</session-timeout> the cached value becomes "20".
                        this.sessionTimeout = elem.getFirstChild().getNodeValue();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                fi.close();
            } catch (Exception e2) {
            }
        }
        return this.sessionTimeout;
    }

    /**
     * Serialises the DOM unchanged through an identity transformer, overwriting the named file
     * with indentation enabled.
     */
    public void saveXml(Document doc, String name) throws Exception {
        String file = name;
        // Transform the document to XML format
        TransformerFactory tFactory = TransformerFactory.newInstance();
        Transformer transformer = tFactory.newTransformer();
        DOMSource source = new DOMSource(doc);
        StreamResult result = new StreamResult(new File(file));
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(source, result);

    }

    /**
     * The field is set before any file work, so with no web.xml a call with "45" still makes
     * getSessionTimeout return "45"; when the file exists, the getter re-reads it and the file
     * value wins.
     */
    public void setSesionTimeut(String sesTime) {
        this.sessionTimeout = sesTime;

        FileInputStream fi = null;
        try {
            File f = new File("ServletContainer/conf/web.xml");
            if (f.exists()) {
                fi = new FileInputStream(f);
                DocumentBuilder builder = DocumentBuilderFactory.newInstance()
                        .newDocumentBuilder();
                Document doc = builder.parse(fi);

                if (doc != null) {
                    NodeList list = doc.getElementsByTagName("session-config");
                    if (list.getLength() > 0) {
                        Element elem = (Element) list.item(0);
                        elem = XMLUtil.getFirstElementByTagName(elem, "session-timeout");
                        elem.getFirstChild().setNodeValue(this.sessionTimeout);
                    }

                }
                // Runs whenever the file parsed, even if it had no session-config element, so the
                // file is then rewritten in re-indented form without content changes.
                saveXml(doc, "ServletContainer/conf/web.xml");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                fi.close();
            } catch (Exception e2) {
            }
        }
    }

    public String getLoginURL() {
        return loginURL;
    }

    public void setLoginURL(String loginURL) {
        this.loginURL = loginURL;
    }

    public boolean isVerifyExternalLogin() {
        return verifyExternalLogin;
    }

    public void setVerifyExternalLogin(boolean verifyExternalLogin) {
        this.verifyExternalLogin = verifyExternalLogin;
    }

    public String getVerifyExternalUrl() {
        return verifyExternalUrl;
    }

    public void setVerifyExternalUrl(String verifyExternalUrl) {
        this.verifyExternalUrl = verifyExternalUrl;
    }

    /**
     * Writes the current in-memory security state into elem, delegating to
     * updateFactoroesConfiguration.
     */
    public void updateConfiguration(Document doc, Element elem) {
        this.updateFactoroesConfiguration(doc, elem);
    }

    /**
     * Lazily fetches the configured SecurityConfigurator from Configuration and casts it, so the
     * configured implementation must be this class or a subclass.
     */
    public static ZalmerioSecurityManager getInstance() {
        if (manager == null) {
            manager = (ZalmerioSecurityManager) Configuration.getInstance()
                    .getSecurityConfigurator();
        }
        return manager;
    }

    /**
     * Every failure in this method is caught: the data-encryption block logs and continues, and
     * anything else escaping the sequence stops the remaining steps and is only printed.
     */
    protected void setFactoroesConfiguration(Element elem) {
        try {

            // Flags are only ever switched on here; an attribute of "false" or an absent attribute
            // (DOM returns an empty string) leaves the current value. setEnabled is called with
            // false because the realm is built later by setConfiguration.
            String str = elem.getAttribute(IS_ENABLED_ATT);
            if (str != null && str.equals("true")) {
                this.setEnabled(true, false);
            }
            str = elem.getAttribute(IS_START_SSL_ATT);
            if (str != null && str.equals("true")) {
                this.setIsStartSSL(true);
            }
            str = elem.getAttribute(LOGIN_URL_ATT);
            if (str != null && str.trim().length() > 0) {
                this.setLoginURL(str);
            }
            str = elem.getAttribute(VERIFY_EXTERNAL_LOGIN_ATT);
            // Unlike the other flags this one can be turned off, but only for the exact strings
            // "true" or "false"; any other value keeps the default of true.
            if (str != null && (str.equals("true") || str.equals("false"))) {
                this.setVerifyExternalLogin(str.equals("true"));
            }

            Element e = XMLUtil.getFirstElementByTagName(elem, "DataEncryption");
            if (e != null) {
                try {
                    DataEncryption dataEnc = (DataEncryption) ClassResourceManager
                            .createObject(e.getAttribute("class"));
                    if (dataEnc != null) {
                        dataEnc.setConfiguration(e);
                        if (dataEnc.init()) {
                            AddressBook adb = null;
                            // The address book is loaded before the new encryption is installed,
                            // so its data is read under the previous encryption and then saved
                            // under the new one.
                            if (dataEnc.isEncryptionChanged()) {
                                try {
                                    adb = AddressBook.getInstance();
                                } catch (Throwable e2) {
                                    log.error("Failed to load addressbook for upgrade encryption", e2);
                                }
                            }
                            // Installed whenever init succeeds, whether or not the address book
                            // could be loaded.
                            DataEncryptionFactory.getInstance().setDataEncryption(dataEnc);
                            if (adb != null) {
                                try {
                                    adb.saveAddressBook();
                                    AuditManager
                                            .getInstance()
                                            .write(
                                                    10,
                                                    null,
                                                    "CHANGE",
                                                    "data upgrade",
                                                    "CONFIGURATION",
                                                    "updating addressbook data encryption");
                                } catch (Throwable e2) {
                                    log.error("Failed to update encryption for addressbook", e2);
                                }
                            }
                        }
                    }
                } catch (Throwable e2) {
                    log.error("Failed to create data encryption implementation - "
                            + e, e2);
                }
            }

            // getElementsByTagName searches all descendants, and only the first match is used.
            NodeList list = elem.getElementsByTagName("RealmFactory");
            File f = new File(Configuration.ZALMERIO_ROOT_PATH
                    + "conf/general/security/realm/securityRealm.xml");
            // A securityRealm.xml file under the root path takes precedence over the RealmFactory
            // inside elem; if it fails to parse, the inline element is still used.
            if (f.exists()) {
                try {
                    Document doc = XMLUtil.parseXML(f.getAbsolutePath());
                    if (doc != null) {
                        list = doc.getElementsByTagName("RealmFactory");
                    }
                } catch (Exception e2) {
                    log.error("Failed to load custom security realm from " + f, e2);
                }
            }

            // The loader is null when lib/ext/client does not exist or its creation failed; the
            // same loader serves the realm, authenticator and searcher factories.
            ClassLoader loader = getExtJarsClassLoader();
            if (list.getLength() > 0) {
                e = (Element) list.item(0);
                this.realmFactory = (RealmFactory) ClassResourceManager.createObject(
                        e.getAttribute("class"), loader);
                if (this.realmFactory != null) {
                    this.realmFactory.setConfiguration(e);
                }
            }

            // The three factory blocks follow the same pattern: a missing element keeps the
            // previous factory, and a factory is configured only if creation returned non-null.
            list = elem.getElementsByTagName("AuthenticatorFactory");
            if (list.getLength() > 0) {
                e = (Element) list.item(0);
                this.authenticatorFactory = (AuthenticatorFactory) ClassResourceManager
                        .createObject(e.getAttribute("class"), loader);
                if (this.authenticatorFactory != null) {
                    this.authenticatorFactory.setConfiguration(e);
                }
            }

            list = elem.getElementsByTagName("PrincipalSearcherFactory");
            if (list.getLength() > 0) {
                e = (Element) list.item(0);
                this.searcherFactory = (PrincipalSearcherFactory) ClassResourceManager
                        .createObject(e.getAttribute("class"), loader);
                if (this.searcherFactory != null) {
                    this.searcherFactory.setConfiguration(e);
                }
            }

            // Rebuilding the tree clears the name index first, so groups from a previous
            // configuration cannot be looked up afterwards; without a Permissions element the old
            // tree and index remain.
            e = XMLUtil.getFirstElementByTagName(elem, "Permissions");
            if (e != null) {
                this.permissionsGroup = new ZalmerioPermissionGroup();
                this.permissionsGroup.setConfiguration(e);
                this.permissionsMap.clear();
                this.mapPermissions(this.permissionsGroup);
            }

            // The SSL context is replaced unless the application runs as a WAR and the
            // security.useApplicationServerSSL property is "true"; for example a standalone run
            // always replaces it.
            boolean useApplicationServerSSL = Configuration.getInstance()
                    .getPropertiesManager()
                    .getProperty("security.useApplicationServerSSL", "false")
                    .equals("true");
            if (useDefaultSSLFactory) {
                if (!Configuration.isWar() || !useApplicationServerSSL) {
                    updateSSLSecurity();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a class loader over every jar or zip accepted by DBMedia.JarZipFilter in
     * lib/ext/client, parented by the system class loader. Returns null when the directory is
     * missing or on any error, which is only logged.
     */
    public static ClassLoader getExtJarsClassLoader() {
        URLClassLoader temp = null;
        try {
            File f = new File(Configuration.ZALMERIO_ROOT_PATH + "lib/ext/client");
            if (!f.exists()) {
                return null;
            }
            File[] allJars = f
                    .listFiles(new DBMedia.JarZipFilter());
            // listFiles can return null, in which case the loader is created with no URLs.
            URL[] urls = new URL[allJars == null ? 0 : allJars.length];
            for (int i = 0; i < urls.length; i++) {
                urls[i] = allJars[i].toURL();
            }
            temp = new URLClassLoader(urls, ClassLoader.getSystemClassLoader());
        } catch (Throwable e) {
            log.error("Failed to extJarsClassLoader", e);
        }
        return temp;
    }

    /**
     * Any failure while creating or installing the context is swallowed, leaving the previous
     * default socket factory in place.
     */
    protected void updateSSLSecurity() throws Exception {
        // Install an SSL context backed by the platform's default trust managers
        try {
            // Initialising with null key and trust managers makes the context use the platform
            // defaults, and the resulting factory then applies to every later HttpsURLConnection
            // in the JVM.
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
        }
    }

    /**
     * Walks the tree depth first, parent before children. Names are keys, so a duplicate name
     * keeps the group visited last: a root "A" with a child "A" leaves the child in the map.
     */
    private void mapPermissions(ZalmerioPermissionGroup group) {
        this.permissionsMap.put(group.getName(), group);
        for (int i = 0; i < group.getPermissionsChildsCount(); i++) {
            this.mapPermissions(group.getPermissionChildAt(i));
        }
    }

    /**
     * The realm is null when security is disabled, no realm factory is set, or creation fails.
     * zalmerioRealm is kept only when the realm is an ZalmerioRealm, otherwise cleared.
     */
    protected void updateRealm() {
        Realm realm = null;
        // Realm creation errors are logged and leave realm null, so the shared info ends up with
        // no realm rather than a stale one.
        if (this.isEnabled() && this.realmFactory != null) {
            try {
                realm = this.realmFactory.createRealm();
            } catch (Exception e) {
                log.error("Failed to update realm", e);
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("zalmerio security manager update realm " + realm
                    + " ,isEnabled=" + this.isEnabled() + " ,factory="
                    + this.realmFactory);
        }
        // Always overwrites the realm in info, so disabling security clears the realm seen by
        // authenticators created with this info.
        this.info.setRealm(realm);
        if (realm != null && realm instanceof ZalmerioRealm) {
            this.zalmerioRealm = (ZalmerioRealm) realm;
        } else {
            this.zalmerioRealm = null;
        }
    }

    /**
     * Writes the flags as attributes and appends one child per configured object, in the order
     * AuthenticatorFactory, PrincipalSearcherFactory, RealmFactory, Permissions, DataEncryption;
     * existing children of elem are not removed here.
     */
    protected void updateFactoroesConfiguration(Document doc, Element elem) {
        elem.setAttribute(IS_ENABLED_ATT, String.valueOf(this.isEnabled()));
        elem.setAttribute(IS_START_SSL_ATT, String.valueOf(this.isStartSSL()));
        // loginURL is written only when set, matching the read side, which ignores blank values.
        if (getLoginURL() != null) {
            elem.setAttribute(LOGIN_URL_ATT, getLoginURL());
        }
        elem.setAttribute(VERIFY_EXTERNAL_LOGIN_ATT,
                String.valueOf(isVerifyExternalLogin()));

        Element e;
        if (this.authenticatorFactory != null) {
            e = doc.createElement("AuthenticatorFactory");
            // The class name is stored so setFactoroesConfiguration can recreate the same
            // implementation through ClassResourceManager.
            e.setAttribute("class", this.authenticatorFactory.getClass().getName());
            this.authenticatorFactory.updateConfiguration(doc, e);
            elem.appendChild(e);
        }
        if (this.searcherFactory != null) {
            e = doc.createElement("PrincipalSearcherFactory");
            e.setAttribute("class", this.searcherFactory.getClass().getName());
            this.searcherFactory.updateConfiguration(doc, e);
            elem.appendChild(e);
        }
        if (this.realmFactory != null) {
            e = doc.createElement("RealmFactory");
            e.setAttribute("class", this.realmFactory.getClass().getName());
            this.realmFactory.updateConfiguration(doc, e);
            elem.appendChild(e);
        }

        if (this.permissionsGroup != null) {
            e = this.permissionsGroup.getConfiguration(doc);
            elem.appendChild(e);
        }

        // The encryption is taken from DataEncryptionFactory rather than a field of this class, so
        // it reflects whatever was last installed there.
        DataEncryption dataEnc = DataEncryptionFactory.getInstance()
                .getDataEncription();
        if (dataEnc != null) {
            e = doc.createElement("DataEncryption");
            e.setAttribute("class", dataEnc.getClass().getName());
            dataEnc.updateConfiguration(doc, e);
            elem.appendChild(e);
        }
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * Public entry point that also recomputes the realm, so enabling security at run time builds a
     * realm immediately if a realm factory exists.
     */
    public void setEnabled(boolean isEnabled) {
        setEnabled(isEnabled, true);
    }

    protected void setEnabled(boolean isEnabled, boolean updateRealm) {
        this.isEnabled = isEnabled;
        if (updateRealm) {
            this.updateRealm();
        }
    }

    public SecurityInfo getInfo() {
        return info;
    }

    /**
     * Returns null when no authenticator factory is configured; callers must handle that case. The
     * login receives the shared info, and so the current realm.
     */
    public Authenticator createZalmerioLogin() throws Exception {
        if (this.authenticatorFactory != null) {
            return this.authenticatorFactory.createLogin(this.info);
        } else {
            return null;
        }
    }

    public ZalmerioRealm getZalmerioRealm() {
        return zalmerioRealm;
    }

    public ZalmerioPermissionGroup getPermissionsRootGroup() {
        return this.permissionsGroup;
    }

    /**
     * Returns null for an unknown name or when no Permissions element has been configured.
     */
    public ZalmerioPermissionGroup getPermissionGroupByName(String name) {
        return (ZalmerioPermissionGroup) this.permissionsMap.get(name);
    }

    /**
     * One node of the permission tree, read from a Permissions element whose nested Permissions
     * elements become children. level counts depth from the root, which is 0 when built with the
     * no-argument constructor, so a grandchild has level 2.
     */
    public static class ZalmerioPermissionGroup {

        public static final String PERMISSIONS_TAG = "Permissions";

        public static final String NAME_ATT = "name";
        public static final String DISPLAY_NAME_ATT = "displayName";
        public static final String COMP_ATT = "component";
        public static final String REF_ATT = "ref";

        String name;
        String displayName;
        String component;
        String ref;
        int level = 0;

        ZalmerioPermissionGroup[] permissions = new ZalmerioPermissionGroup[0];
        ZalmerioPermissionGroup parent;

        public ZalmerioPermissionGroup() {
        }

        public ZalmerioPermissionGroup(int level, ZalmerioPermissionGroup parent) {
            this.level = level;
            this.parent = parent;
        }

        /**
         * A ref attribute swaps elem for the root of the referenced file, resolved against
         * ZALMERIO_ROOT_PATH. If that file yields no document, elem itself is read. Only direct
         * Permissions children become child groups.
         */
        public void setConfiguration(Element elem) {
            // The ref path is prefixed with ZALMERIO_ROOT_PATH, so for ref "conf/p.xml" the file
            // read is the root path followed by conf/p.xml.
            this.ref = XMLUtil.getAttribute(elem, REF_ATT, null);
            if (this.ref != null) {
                Document doc = XMLUtil.parseXML(Configuration.ZALMERIO_ROOT_PATH
                        + this.ref);
                if (doc != null) {
                    elem = doc.getDocumentElement();
                }
            }

            this.name = elem.getAttribute(NAME_ATT);
            this.displayName = elem.getAttribute(DISPLAY_NAME_ATT);
            this.component = XMLUtil.getAttribute(elem, COMP_ATT, null);
            List list = XMLUtil.getChildsElementsByTagName(elem,
                    ZalmerioPermissionGroup.PERMISSIONS_TAG);
            // The children array is replaced, not appended to, so reconfiguring a group drops its
            // previous children.
            this.permissions = new ZalmerioPermissionGroup[list.size()];
            for (int i = 0; i < list.size(); i++) {
                // Each child gets its parent's level plus one and a back reference before it reads
                // its own element, so nested refs are resolved recursively.
                this.permissions[i] = new ZalmerioPermissionGroup(this.level + 1, this);
                this.permissions[i].setConfiguration((Element) list.get(i));
            }
        }

        /**
         * A group loaded through ref is written back as a bare ref element, because its content
         * lives in the referenced file; its name, display name and children are omitted.
         */
        public Element getConfiguration(Document doc) {
            Element e = doc.createElement(PERMISSIONS_TAG);
            if (this.ref != null && this.ref.length() > 0) {
                e.setAttribute(REF_ATT, this.ref);
                return e;
            }
            e.setAttribute(NAME_ATT, this.name);
            e.setAttribute(DISPLAY_NAME_ATT, this.displayName);
            if (this.component != null) {
                e.setAttribute(COMP_ATT, this.component);
            }

            for (int i = 0; i < this.permissions.length; i++) {
                Element groupElem = this.permissions[i].getConfiguration(doc);
                e.appendChild(groupElem);
            }
            return e;
        }

        public String getName() {
            return name;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getComponent() {
            return component;
        }

        public void setComponent(String component) {
            this.component = component;
        }

        /**
         * Returns the internal array itself, so changes through it alter the tree.
         */
        public ZalmerioPermissionGroup[] getPermissionsChilds() {
            return this.permissions;
        }

        public int getPermissionsChildsCount() {
            return this.permissions.length;
        }

        public ZalmerioPermissionGroup getPermissionChildAt(int index) {
            return this.permissions[index];
        }

        public boolean hasChilds() {
            if (this.permissions.length > 0) {
                return true;
            } else {
                return false;
            }
        }

        public int getLevel() {
            return this.level;
        }

        /**
         * Shows the display name, which is an empty string when the attribute was missing, since
         * DOM getAttribute returns an empty string for absent attributes.
         */
        public String toString() {
            return this.getDisplayName();
        }

        public ZalmerioPermissionGroup getParent() {
            return parent;
        }

    }

    public AuthenticatorFactory getAuthenticatorFactory() {
        return authenticatorFactory;
    }

    public PrincipalSearcherFactory getSearcherFactory() {
        return searcherFactory;
    }

    /**
     * Replaces the searcher without reconfiguring it; the new one is written out by the next
     * updateConfiguration.
     */
    public void setSearcherFactory(PrincipalSearcherFactory searcherFactory) {
        this.searcherFactory = searcherFactory;
    }

    /**
     * A plain flag stored and returned here; nothing in this class reads it.
     */
    public boolean isEnablingSecurity() {
        return this.isEnablingSecurity;
    }

    public void setEnablingSecurity(boolean isEnabling) {
        this.isEnablingSecurity = isEnabling;
    }
}
