/*
 * Holds SMTP settings (host, port, credentials, authentication and TLS flags, system and admin
 * addresses) read from XML, and writes them back. setConfiguration uses the standalone
 * mailSettings.xml under the ZalmeRio root when it exists and otherwise the MailConfigSection of
 * the main configuration. Both paths end in setMailConfiguration, which fills the fields.
 * getConfiguration and saveMailSettings produce the same section element that loadMailSettings
 * later reads back as a document root. getSmtpHost and getSystemMailAddress poll a FileWatcher on
 * the settings file and reload it when it changes, so edits to that file reach callers without a
 * restart. A separate indicator file records that the demo-mode mail settings prompt has been
 * shown.
 */
package zalmerio.config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.crypto.CryptoUtil;

/**
 * <p>A class for maintaining common mail configuration like:</p>
 * <ol>
 * <li>SMTP host name</li>
 * <li>Authentication 'user name' and 'password'</li>
 * <li>The data feed implementation class which could override</li>
 * <li>the value of the 'SMTP host name'</li>
 * </ol>
 */
public class MailConfig implements XmlCofingFile {

    protected static final Logger log = Logger.getLogger(MailConfig.class);
    public final String MAIL_CONF_TAG = "MailConfigSection";
    public final String DATA_FEED_CLASS_ATT = "DataFeedClass";
    public final String SMTP_HOST_ATT = "SmtpHost";
    public final String SMTP_PORT_ATT = "SmtpPort";
    public final String SMTP_USER_ATT = "SmtpUser";
    public final String SMTP_PWD_ATT = "SmtpPwd";
    public final String SMTP_ISAuth_ATT = "SmtpIsAuth";
    public final String SYSTEM_MAIL_ADDRESS_ATT = "systemMailAddress";
    
    public final String ADMIN_MAIL_ATT = "adminMail";
    
    public final String IS_TLS_ATT = "isTLS";
    public final String USE_ENCRYPT_PWD = "useEncrypt";
    
    public static final String SHOW_MAIL_SETTINGS_INDICATOR_FILE = "showMailSettings.log";
    public static final String DEF_SMTP_ADDRESS = "my.domain.com";
    /**
     * The settings file is resolved against the ZalmeRio root and made absolute. When it exists, it
     * takes precedence over any MailConfigSection inside the main configuration element.
     */
    protected File settingsFile = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/settings/mailSettings.xml").getAbsoluteFile();
    /**
     * Watches the same absolute file as settingsFile; checkForChanged polls it and triggers
     * loadMailSettings when it reports a change.
     */
    protected FileWatcher fileWatcher = new FileWatcher(settingsFile);
    protected String smtpHost = "";
    /**
     * Stays -1 until a configuration is loaded; setMailConfiguration replaces it with the parsed
     * SmtpPort value.
     */
    protected int smtpPort = -1;
    protected boolean isAtuhent = false;
    protected String user;
    protected String password;
    
    protected String systemMailAddress = "";
    protected String adminMail = "";
    

    protected boolean isTLS = false;
    protected boolean useEncrypt = false;
    
    /**
     * When mailSettings.xml exists, elem is ignored entirely. Otherwise the first
     * MailConfigSection under elem is used; if there is none, item(0) gives null and
     * setMailConfiguration fails with a NullPointerException that is not caught here.
     */
    public void setConfiguration(Element elem) {
       
        if (settingsFile.exists()) {
           loadMailSettings();
       }
       else {
        Element cone = (Element) elem.getElementsByTagName(MAIL_CONF_TAG).item(0);
        setMailConfiguration(cone);
    }
    }

    /**
     * Fields are assigned one at a time in order, so an exception part way through leaves the
     * earlier fields updated and the later ones from the previous load. Synchronized together with
     * checkForChanged so a reload triggered by a getter does not interleave with another load.
     */
    public synchronized void setMailConfiguration(Element cone) {
        smtpHost = cone.getAttribute(SMTP_HOST_ATT);
        String port = cone.getAttribute(SMTP_PORT_ATT);
       
        user = cone.getAttribute(SMTP_USER_ATT);
        if (user == null) {
            user = "";
        }
        
       
        String isAtuh = cone.getAttribute(SMTP_ISAuth_ATT);
        if (isAtuh != null) {
            try {
                // Only the exact lowercase string "true" enables authentication; "True" or "yes"
                // give false. The TLS flag below follows the same rule.
                isAtuhent = isAtuh.equals("true");
            } catch(Exception e) {
                isAtuhent = false;
            }
        }
        else {
            isAtuhent = false;
        }
        
        String isTLSStr = cone.getAttribute(IS_TLS_ATT);
        if (isTLSStr != null) {
            try {
                isTLS = isTLSStr.equals("true");
            } catch(Exception e) {
                isTLS = false;
            }
        }
        else {
            isTLS = false;
        }
        
        String useEncryptStr = cone.getAttribute(USE_ENCRYPT_PWD);
        // A blank or missing useEncrypt attribute means the SmtpPwd value is taken as the password
        // exactly as stored.
        if ( (useEncryptStr != null) && (useEncryptStr.trim().length() > 0)) {
             useEncrypt = useEncryptStr.equals("true");
        }
        else {
            useEncrypt = false;
        }
        
        String passwd = cone.getAttribute(SMTP_PWD_ATT);
        
        
        
        // If decryption returns null or throws, the stored text is used unchanged as the password,
        // and only an error is logged.
        if (useEncrypt) {
            try {
                 String result = CryptoUtil.decryptFromHex(passwd);
                 if (result != null) {
                     passwd = result;
                 }
            } catch(Exception e) {
                log.error("Failed to decrypt password",e);
            }
        }
        password = passwd;
        
       
     
        // The feed class needs a public no-argument constructor and must implement
        // ZalmeRioConfigurationFeeder. A non-null host from it overrides the SmtpHost attribute. Any
        // failure to load, create or cast it is logged, and the attribute value stays.
        String classFeed = cone.getAttribute(DATA_FEED_CLASS_ATT);
        if ((classFeed != null) && ! classFeed.trim().equals("")) {
            try {
                ZalmeRioConfigurationFeeder feed = (ZalmeRioConfigurationFeeder) Class.forName(classFeed).newInstance();
                if ((feed != null) && (feed.getSmtpHost() != null)) {
                     smtpHost = feed.getSmtpHost();   
                 }
            }
            catch(Exception e) {
                log.error("Failed to set smtp host",e);
            }
        }
        
        // Parsed after the feeder step: an empty or non-numeric SmtpPort throws
        // NumberFormatException here, which leaves systemMailAddress and adminMail at their
        // previous values. loadMailSettings catches and logs it; the fallback path in
        // setConfiguration does not.
        smtpPort = Integer.parseInt(port);
        
        systemMailAddress = cone.getAttribute(SYSTEM_MAIL_ADDRESS_ATT);
        if (systemMailAddress == null) {
           systemMailAddress = "";
        }
        
         adminMail = cone.getAttribute(ADMIN_MAIL_ATT);
        if (adminMail == null) {
           adminMail = "";
        }
    }

    /**
     * Reads the host through getSmtpHost, which may first reload the settings file. A null user or
     * password is replaced with an empty string on this object itself, not only in the output
     * element.
     */
    public Element getConfiguration(Document doc) {
        Element elem = doc.createElement(MAIL_CONF_TAG);                
        elem.setAttribute(SMTP_HOST_ATT, getSmtpHost());
        elem.setAttribute(SMTP_PORT_ATT, String.valueOf(getSmtpPort()));
        if (getUser() == null) {
            setUser("");
        }
        elem.setAttribute(SMTP_USER_ATT,getUser());
        
        if (getPassword() == null) {
            setPassword("");
        }
        
        String passwd = getPassword();
        // With useEncrypt on, the password is written as hex cipher text; if encryption throws or
        // yields null, the plain password is written instead.
        if ( useEncrypt ) {
            try {
                 String result = CryptoUtil.encryptToHex(passwd);
                 if (result != null) {
                     passwd = result;
                 }
            } catch(Exception e) {
                log.error("Failed to encrypt password",e);
            }
        }
        elem.setAttribute(SMTP_PWD_ATT, passwd);
        elem.setAttribute(USE_ENCRYPT_PWD,String.valueOf(true));
        
        elem.setAttribute(SMTP_ISAuth_ATT,String.valueOf(isAtuhenticate()));
        elem.setAttribute(IS_TLS_ATT,String.valueOf(isTLS()));
        if (systemMailAddress != null) {
             elem.setAttribute(SYSTEM_MAIL_ADDRESS_ATT, systemMailAddress);
        }
        
        if (adminMail != null) {
             elem.setAttribute(ADMIN_MAIL_ATT, adminMail);
        }
        return elem;
    }    
    
    public String getSmtpHost() {
        // Polling here means a changed settings file is reloaded before the host is returned; the
        // port, user and password getters do not poll.
        checkForChanged();
        return smtpHost;
    }

    public void setSmtpHost(String host) {
        this.smtpHost = host;
    }
    
    

    public int getSmtpPort() {
        return smtpPort;
    }

    public void setSmtpPort(int port) {
        this.smtpPort = port;
    }

    public boolean isAtuhenticate() {
        return this.isAtuhent;
    }

    public void setAtuhenticate(boolean isAtuhent) {
        this.isAtuhent = isAtuhent;
    }

    

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    
    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }
    

    public String getSystemMailAddress() {
        checkForChanged();
        return systemMailAddress;
    }

    public void setSystemMailAddress(String systemMailAddress) {
        this.systemMailAddress = systemMailAddress;
    }
    
    public String getAdminMail() {
        return adminMail;
    }

    public void setAdminMail(String adminMail) {
        this.adminMail = adminMail;
    }
    
    /**
     * A missing file or any parse or load failure leaves the current fields in place and is only
     * logged. The document element itself is passed as the section, which matches the root that
     * saveMailSettings writes.
     */
    public void loadMailSettings() {
        if(settingsFile.exists()) {
            try {
                Document doc = XMLUtil.parseXML(settingsFile.getAbsolutePath());
                if(doc != null) {
                    Element e = doc.getDocumentElement();
                    if(e != null) {
                        setMailConfiguration(e);
                    }
                }
            } catch(Exception e) {
                log.error("Failed to load mail config elment",e);
            }
    }
    }
    
   
    /**
     * Returns true only after saveXml completes. It returns false if getConfiguration gives null,
     * the parent directory cannot be created, or any exception is thrown. The written root element
     * is the MailConfigSection, so loadMailSettings can read it back directly.
     */
    public boolean saveMailSettings() {
        try {
            Document doc = XMLUtil.buildXml();
            Element elem = getConfiguration(doc);
            if(elem != null) {
                doc.appendChild(elem);        
                if (!settingsFile.getParentFile().exists()) {
                    boolean success = settingsFile.getParentFile().mkdirs();
                    if (!success) {                        
                        return false;
                    }
                }
                XMLUtil.saveXml(doc, settingsFile);
                return true;
            }
        } catch(Exception e) {
            log.error("Failed to save saveMailSettings",e);
        }  
        return false;
    }
    
    
    /**
     * True only when the licence is in demo mode, the indicator file does not yet exist and the
     * licence is valid. The && chain stops at the first false, so a non-demo licence skips the
     * file and validity checks.
     */
    public boolean displayMailSettings() {      
        File showMailSettingsIndicatorFile = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/" + SHOW_MAIL_SETTINGS_INDICATOR_FILE);
        boolean showMailSettings = false;
        boolean isDemo = ZalmerioLicenseManager.getInstance().isDemo();
        if (isDemo && (!showMailSettingsIndicatorFile.getAbsoluteFile().exists()) &&  SiteManagment.getInstance().getZalmerioManagment().isLicenseValid()) {
                 showMailSettings = true;
        }  
        return showMailSettings;
    }
    
    /**
     * Creating this file makes displayMailSettings return false from then on; only its existence
     * matters, not its content. A failure to open, write or close is logged and not rethrown.
     */
    public void writeMailSettingsIndicatorFile() {
         File showMailSettingsIndicatorFile = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/" + SHOW_MAIL_SETTINGS_INDICATOR_FILE);
         FileOutputStream fos = null;
         try {
         fos = new FileOutputStream(showMailSettingsIndicatorFile);
         fos.write("Mail settings displayed".getBytes());
         }
         catch(Exception e) {
             log.error("Failed to save mail settings indicator file " + showMailSettingsIndicatorFile,e);
         }
         finally {
         if (fos != null) {
            try {
             fos.close();
            }catch(IOException e) {
                log.error("Failed to close output stream for file " + showMailSettingsIndicatorFile,e);
            }
          }
         }            
    }
    
    /**
     * The whole file is reloaded through loadMailSettings whenever isFileChanged(true) reports a
     * change; otherwise the fields stay as they are.
     */
    public synchronized  void checkForChanged() {
        if (fileWatcher.isFileChanged(true)) {
          loadMailSettings();    
      }
     }

    public boolean isTLS() {
        return isTLS;
    }

    public void setTLS(boolean isTLS) {
        this.isTLS = isTLS;
    }

    public boolean isUseEncrypt() {
        return useEncrypt;
    }

    public void setUseEncrypt(boolean useEncrypt) {
        this.useEncrypt = useEncrypt;
    }

}
