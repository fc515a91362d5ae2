package zalmerio.eye.jaas.ldap;

import java.io.File;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.eye.jaas.SecurityFactoryConfiguration;
import zalmerio.eye.util.XMLUtil;

/**
 * The LdapConfiguration class contains the configuration information of
 * ldap connection
 */
public class LdapConfiguration implements SecurityFactoryConfiguration {

  /**
   * log of this class
   */
  protected static Logger log = Logger.getLogger(LdapConfiguration.class);
  
  /**
   * This name is used only when saving. Loading takes the document's root element, whatever its
   * name.
   */
  public static final String LDAP_CONF_ELE = "LdapConf";
  
  /**
   * The init env begin element in the configuration xml file
   */
  public static final String LDAP_INIT_ENV_ELE = "LdapInitEnv";
  
  /**
   * The user env begin element in the configuration xml file
   */
  public static final String LDAP_USER_ENV_ELE = "LdapUserEnv";
  
  /**
   * The attribute name indicates the root path when search
   */
  public static final String ROOT_PATH_ATT = "rootPath";
  
  /**
   * The attribute name indicates the search filter pattern when search
   * user in ldap
   */
  public static final String SEARCH_FILTER_ATT = "searchFilter";
  
  /**
   * The attribute name indicates the static pattern used to format the user
   * path when search and login user in ldap
   */
  public static final String USER_PATH_ATT = "userPath";
  
  /**
   * The attribute name indicates the ldap attribute holding the user id in search results
   */
  public static final String SEARCH_UID_ATT = "searchUid";
  
  /**
   * The attribute name search for the name used to display when search user
   */
  public static final String SEARCH_DISPLAY_NAME_ATT = "searchDisplayName";
  
  /**
   * Regex pattern in which {0} marks the group id. It is matched against the user DN in
   * LdapMedia.getGroupId.
   */
  protected static final String GROUP_ID_PATTERN_ATT = "groupIdPattern";
  
  /**
   * Names the LDAP attribute listing the user's groups, read by LdapMedia.getGroupsIds.
   */
  protected static final String GROUPS_ATTIBUTE_ATT = "groupsAttribute";
  
  protected static final String ROOT_DOMAIN_ATTRIBUTE_ATT = "rootDomainAttribute";
  
  /**
   * The init environment properties used for connect
   */
  protected Hashtable initEnv = null;
  
  /**
   * Kept beside initEnv because only these properties are written back on save. Entries put
   * straight into initEnv are not saved.
   */
  protected Properties initProp = null;

  /**
   * The user environment properties used for login
   */
  protected Hashtable userEnv = null;
  
  /**
   * Kept beside userEnv because only these properties are written back on save. Credentials put
   * into userEnv at login are not saved.
   */
  protected Properties userProp = null;
  
  /**
   * The root path when search the ldap server
   */
  protected String rootPath = "";
  
  /**
   * search filter pattern when search the ldap server
   */
  protected String searchFilter = "";
  
  /**
   * The user path for format when login ldap server
   */
  protected String userPath;
  
  /**
   * The ldap attribute holding the user id in search results
   */
  protected String searchUid;
  
  /**
   * The ldap attribute holding the display name in search results
   */
  protected String searchDisplayName;
  
  /**
   * Stays null unless configured, in which case getGroupId returns null.
   */
  protected String groupIdPattern;
  
  protected String groupsAttribute;
  
  /**
   * The attribute name indicate the root domain from the ldap server
   */
  protected String rootDomainAttribute;
  
  /**
   * Sets the ldap configuration from the elem.
   * @param elem  the ldap configuration element
   */
  public void setConfiguration(Element elem) {
    
    // Without LdapInitEnv, initEnv is left as it was, so a new instance keeps it null.
    // LdapMedia.connect then fails and login falls back to userPath.
    Element e = XMLUtil.getFirstElementByTagName(elem, LDAP_INIT_ENV_ELE);
    if(e!=null) {
      initEnv = new Hashtable();
      initProp = XMLUtil.getPropertiesFromElement(e);
      if(initProp!=null) {
        initEnv.putAll(initProp);
      }
    }
    
    // userEnv is always a table after this call, even when LdapUserEnv is absent. LdapMedia.login
    // relies on it being non-null when cloning.
    userEnv = new Hashtable();
    e = XMLUtil.getFirstElementByTagName(elem, LDAP_USER_ENV_ELE);
    if(e != null) {
      userProp = XMLUtil.getPropertiesFromElement(e);
      if(userProp != null)
        userEnv.putAll(userProp);
    }
    
    // An empty rootPath searches from the context root. LdapMedia appends rootPath to the found DN
    // only when it is non-empty.
    setRootPath(XMLUtil.getAttribute(elem, ROOT_PATH_ATT, ""));
    // {0} is replaced with the user name or search term. For example, "jdoe" gives "uid=jdoe".
    setSearchFilter(XMLUtil.getAttribute(elem, SEARCH_FILTER_ATT, "uid={0}"));
    
    setUserPath(XMLUtil.getAttribute(elem, USER_PATH_ATT, null));
    setSearchUid(XMLUtil.getAttribute(elem, SEARCH_UID_ATT, null));
    setSearchDisplayName(XMLUtil.getAttribute(elem, SEARCH_DISPLAY_NAME_ATT, null));
    setGroupIdPattern(XMLUtil.getAttribute(elem, GROUP_ID_PATTERN_ATT, null));
    setGroupsAttribute(XMLUtil.getAttribute(elem, GROUPS_ATTIBUTE_ATT, null));
    setRootDomainAttribute(XMLUtil.getAttribute(elem, ROOT_DOMAIN_ATTRIBUTE_ATT, 
        "rootDomainNamingContext"));
  } // end of setConfiguration
  
  /**
   * Updates the ldap configuration element from this configuration.
   * @param elem  the ldap configuration element
   */
  public void updateConfiguration(Document doc, Element elem) {
    
    // The concrete class name is written so createLdapConf re-creates the same subclass on load.
    elem.setAttribute("class", getClass().getName());
    
    // The element is written whenever the table exists, even if it has no properties. After
    // setConfiguration this always holds for userEnv.
    if(initEnv!=null) {
      Element e = doc.createElement(LDAP_INIT_ENV_ELE);
      if(initProp!=null) {
        Element propElem = XMLUtil.getElementFromProperties(doc, initProp);
        if(propElem!=null) {
          e.appendChild(propElem);
        }
      }
      
      elem.appendChild(e);
    }
    
    if(userEnv!=null) {
      Element e = doc.createElement(LDAP_USER_ENV_ELE);
      if(userProp!=null) {
        Element propElem = XMLUtil.getElementFromProperties(doc, userProp);
        if(propElem!=null) {
          e.appendChild(propElem);
        }
      }
      
      elem.appendChild(e);
    }
    
    if(getRootPath()!=null) {
      elem.setAttribute(ROOT_PATH_ATT, getRootPath());
    }
    
    if(getSearchFilter()!=null) {
      elem.setAttribute(SEARCH_FILTER_ATT, getSearchFilter());
    }
    
    if(getUserPath()!=null) {
      elem.setAttribute(USER_PATH_ATT, getUserPath());
    }
    
    if(getSearchUid()!=null) {
      elem.setAttribute(SEARCH_UID_ATT, getSearchUid());
    }
    
    if(getSearchDisplayName()!=null) {
      elem.setAttribute(SEARCH_DISPLAY_NAME_ATT, getSearchDisplayName());
    }
    
    if(getGroupIdPattern()!=null) {
      elem.setAttribute(GROUP_ID_PATTERN_ATT, getGroupIdPattern());
    }
    
    if(getGroupsAttribute()!=null) {
      elem.setAttribute(GROUPS_ATTIBUTE_ATT, getGroupsAttribute());
    }
    
    if(getRootDomainAttribute()!=null) {
      elem.setAttribute(ROOT_DOMAIN_ATTRIBUTE_ATT, getRootDomainAttribute());
    }
  } 
  
  public static LdapConfiguration createLdapConf(String ldapConfPath) {
    // A null or empty path falls back to the default file under ZALMERIO_ROOT_PATH.
    if(ldapConfPath == null || ldapConfPath.length() == 0)
      ldapConfPath = "conf/general/security/ldapConf.xml";
    
    LdapConfiguration result = new LdapConfiguration();
    Document doc = XMLUtil.parseXML(Configuration.ZALMERIO_ROOT_PATH + ldapConfPath);
    
    // If the file cannot be parsed, setConfiguration is never called. The result then has null
    // initEnv and userEnv and an empty searchFilter.
    if(doc != null) {
      // The root element is used even when comments or a DOCTYPE precede it.
      Element e = doc.getDocumentElement();
      if(e != null) {
        if(e.hasAttribute("class")) {
          // The named class must extend LdapConfiguration or the cast throws. A null from
          // createObject falls back to the base class.
          result =  (LdapConfiguration)ClassResourceManager.createObject(
            e.getAttribute("class"));
          if(result == null)
            result = new LdapConfiguration();
        }
        
        result.setConfiguration(e);
      }
    }
    
    return result;
  }
  
  /**
   * Saves the ldap configuration to the file path indicated
   * @param ldapConfPath  the ldap configuration file path
   */
  public void saveLdapConf(String ldapConfPath) {
    // Failures are logged and not thrown, so callers cannot tell whether the save succeeded.
    try {
      
      Document doc = XMLUtil.buildXml();
      Element elem = doc.createElement(LDAP_CONF_ELE);
      updateConfiguration(doc, elem);
        
      doc.appendChild(elem);
      // The path is not defaulted here as it is in createLdapConf, so pass the same path that was
      // loaded.
      XMLUtil.saveXml(doc, new File(Configuration.ZALMERIO_ROOT_PATH + ldapConfPath));
    }
    catch(Exception e) {
      log.error("Failed to save ldap conf", e);
    }
  }  // end of saveLdapConf method
  
  public Hashtable getInitEnv() {
    return initEnv;
  }

  public void setInitEnv(Hashtable initEnv) {
    this.initEnv = initEnv;
  }

  public Hashtable getUserEnv() {
    return userEnv;
  }

  public void setUserEnv(Hashtable userEnv) {
    this.userEnv = userEnv;
  }

  public Properties getInitProp() {
    return initProp;
  }

  public void setInitProp(Properties initProp) {
    this.initProp = initProp;
  }

  public Properties getUserProp() {
    return userProp;
  }

  public void setUserProp(Properties userProp) {
    this.userProp = userProp;
  }

  public String getRootPath() {
    return rootPath;
  }

  public void setRootPath(String rootPath) {
    this.rootPath = rootPath;
  }

  public String getSearchFilter() {
    return searchFilter;
  }

  public void setSearchFilter(String searchFilter) {
    this.searchFilter = searchFilter;
  }

  public String getUserPath() {
    return userPath;
  }

  public void setUserPath(String userPath) {
    this.userPath = userPath;
  }

  public String getSearchUid() {
    return searchUid;
  }

  public void setSearchUid(String searchUid) {
    this.searchUid = searchUid;
  }

  public String getSearchDisplayName() {
    return searchDisplayName;
  }

  public void setSearchDisplayName(String searchDisplayName) {
    this.searchDisplayName = searchDisplayName;
  }

  public String getGroupIdPattern() {
    return groupIdPattern;
  }

  public void setGroupIdPattern(String groupIdPattern) {
    this.groupIdPattern = groupIdPattern;
  }

  public String getGroupsAttribute() {
    return groupsAttribute;
  }

  public void setGroupsAttribute(String groupsAttribute) {
    this.groupsAttribute = groupsAttribute;
  }
  
  public String getRootDomainAttribute() {
    return rootDomainAttribute;
  }

  public void setRootDomainAttribute(String rootDomainAttribute) {
    this.rootDomainAttribute = rootDomainAttribute;
  }

}  // end of LdapConfiguration
