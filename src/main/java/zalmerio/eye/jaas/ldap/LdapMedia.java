package zalmerio.eye.jaas.ldap;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.AuthenticationException;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.log4j.Logger;

import zalmerio.eye.jaas.search.PrincipalSearchResult;
import zalmerio.eye.jaas.search.PrincipalSearchResults;
import zalmerio.eye.jaas.search.PrincipalSearcher;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * The LdapMedia class represents an ldap media
 */
public class LdapMedia implements PrincipalSearcher {
  
  /**
   * log of this class
   */
  protected Logger log = Logger.getLogger(LdapMedia.class);
  
  /**
   * Holds the last failure from connect or login(Hashtable). It is never cleared on success.
   */
  protected String errorMessage = null;
  
  /**
   * The zalmerio ldap configuration
   */
  protected LdapConfiguration ldapConf;
  
  /**
   * The ldap administration context connected
   */
  protected DirContext ctx = null;
  
  /**
   * The user context after login
   */
  protected DirContext userCtx = null;
  
  /**
   * DN the user logged in with. After login it is the first path in the list that bound, or the
   * last one tried. getGroupId reads it.
   */
  protected String pathName = null;
  
  /**
   * Attributes of the user's directory entry from the search. getGroupsIds reads it.
   */
  protected Attributes attr;
  
  /**
   * Constructs a LdapMedia with null LdapConfiguration.
   * It the ldap configuration is null, Any method invoke will always return null or false
   */
  public LdapMedia() {
  }
  
  /**
   * Constructs a LdapMedia with ldapConf
   * @param ldapConf  the LdapConfiguration
   */
  public LdapMedia(LdapConfiguration ldapConf) {
    
    setLdapConf(ldapConf);
  } 

  public LdapConfiguration getLdapConf() {
    return ldapConf;
  }

  public void setLdapConf(LdapConfiguration ldapConf) {
    this.ldapConf = ldapConf;
  }
  
  /**
   * Tells if this ldap media is connected
   * @return true if this ldap media is connected, false otherwise
   */
  public boolean isConnected() {
    
    // ldap administration context connected or user context logined
    if(ctx==null && userCtx==null) {
      return false;
    }
    else {
      return true;
    }
  }  // end of isConnected method
  
  /**
   * Connects to ldap server using the ldap conf
   * @return true if connect to ldap server successfully, false otherwise
   */
  public boolean connect() {
    
    if(ldapConf==null) {
      return false;
    }
    
    // A null init environment means no administrative bind. login then skips the DN search and
    // uses userPath.
    Hashtable env = ldapConf.getInitEnv();
    if(env!=null) {
      try {
        ctx = new InitialDirContext(env);
        return true;
      }
      catch(AuthenticationException authExc) {
        errorMessage = authExc.getMessage();
        log.warn("Failed to connect ldap server from the authenticate reason: " + errorMessage);
        return false;
      }
      catch(Exception e) {
        log.error("Failed to connect to ldap server", e);
        return false;
      }
    }
    else {
      return false;
    }
  }  // end of connect method
  
  /**
   * Validates the user login using the username and password with
   * authticate user context
   * @param username the username used for login
   * @param passwd   the login user's password
   * @return return true if login successfully, false otherwise
   */
  public boolean login(String username, String passwd, boolean overrideUserEnv) {
    
    if(ldapConf==null) {
      return false;
    }
    
    // pathName and attr are reset so no value from an earlier call is kept.
    pathName = null;
    attr = null;
    if(passwd == null || passwd.length() == 0) {
      return false;
    }
    if (ctx != null) {
      String rootPath = ldapConf.getRootPath();
      try {
        String filter = ldapConf.getSearchFilter();
        SearchControls control = new SearchControls();
        control.setSearchScope(SearchControls.SUBTREE_SCOPE);
        // The filter arguments fill {0} in the filter, so the user name is not formatted into it
        // here.
        NamingEnumeration answer = ctx.search(rootPath, filter, new Object[]{username}, control);
        if(answer.hasMore()) {
          SearchResult sr = (SearchResult)answer.next();
          String rootName = ctx.getNameInNamespace();
          // The full DN is built from the relative name, rootPath and the context root. For
          // example, "uid=jdoe" + ",ou=people" + ",dc=corp" gives "uid=jdoe,ou=people,dc=corp".
          StringBuffer buffer = new StringBuffer();
          buffer.append(sr.getName());
          if(rootPath != null && rootPath.length() > 0) {
            buffer.append(",");
            buffer.append(rootPath);
          }
          if(rootName != null && rootName.length() > 0) {
            buffer.append(",");
            buffer.append(rootName);
          }
          pathName = buffer.toString();
          
          this.attr = sr.getAttributes();
        }
      }catch (Exception e) {
        // login with user without the searchpath.
        if(rootPath != null && rootPath.length() > 0)
          log.error("Failed to search in ldap server", e);
      }
    }
    
    log.info("user path = " + ldapConf.getUserPath());
    log.info("username = " + username);
    log.info("path name after search is " + pathName);
    if(pathName == null) {
      pathName = ldapConf.getUserPath();
      // MessageFormat puts the user name in place of {0}. For example, "uid={0},ou=people" with
      // "jdoe" gives "uid=jdoe,ou=people". Single quotes in userPath are MessageFormat quote
      // characters.
      pathName = pathName == null ? null :MessageFormat.format(pathName, username);
      if(pathName == null) {
        return false;
      } else {
        log.info("path name after format user path is " + pathName);
      }
    }
    
    // Several candidate DNs may be separated by ';'. Each is tried in order until one binds.
    String[] pathes = pathName.split(";");
    boolean result = false;
    for(int i = 0; i < pathes.length; i++) {
      pathName = pathes[i];
      
      // When overrideUserEnv is true, the credentials are written into the configuration's own
      // table and reused by a later login(). Otherwise they go into a copy.
      Hashtable env = overrideUserEnv ? ldapConf.getUserEnv() : (Hashtable)ldapConf.getUserEnv().clone();
      
      env.put("java.naming.security.principal", pathName);
      env.put("java.naming.security.credentials", passwd);
      result = login(env);
      log.info("User login " + pathName + " result is " + result);
      if(result) break;
    }
    
    // the search for the pathname failed and login result true, user by UPN
    if(result && attr == null) {
      try {
        String rootDomain = "";
        // This local attr hides the field. The field changes only at the assignment after the
        // search below.
        Attributes attr = userCtx.getAttributes("");
        Attribute att = attr.get("rootDomainNamingContext");
        if(att != null) {
          rootDomain = att.get().toString();
        }
        
        // Searches again as the logged-in user, starting at the root domain. The entry's
        // attributes are needed for group lookup.
        String rootPath = rootDomain;
        String filter = ldapConf.getSearchFilter();
        SearchControls control = new SearchControls();
        control.setSearchScope(SearchControls.SUBTREE_SCOPE);
        NamingEnumeration answer = userCtx.search(rootPath, filter, new Object[]{username}, control);
        if(answer.hasMore()) {
          SearchResult sr = (SearchResult)answer.next();
          String rootName = userCtx.getNameInNamespace();
          StringBuffer buffer = new StringBuffer();
          buffer.append(sr.getName());
          if(rootPath != null && rootPath.length() > 0) {
            buffer.append(",");
            buffer.append(rootPath);
          }
          if(rootName != null && rootName.length() > 0) {
            buffer.append(",");
            buffer.append(rootName);
          }
          pathName = buffer.toString();
          
          this.attr = sr.getAttributes();
        }
        
        log.info("Search for user path name after login result = " + pathName + 
          " for user " + username);
      } 
      catch(Exception e) {
        log.warn("Failed to getAttributes");
      }
    }
    
    return result;
  }  // end of login method
 
  /**
   * Login from user context according the user environment in ldap conf 
   */
  public boolean login() {
    
    if(ldapConf==null) {
      return false;
    }
    
    Hashtable env = ldapConf.getUserEnv();
    return login(env);
  }
  
  
  public boolean login(Hashtable env) {
    
    try {
      // The bind with the given principal and credentials happens here. A failure leaves its
      // message in errorMessage.
      userCtx = new InitialDirContext(env);
    }
    catch(Exception e) {
      errorMessage = e.getMessage();
      log.warn("Failed to login ldap server from the authenticate reason: " + errorMessage);
      return false;
    }
    
    if(userCtx!=null) {
      return true;
    }
    else {
      return false;
    }
  }
  
  /**
   * Closes the connection with ldap directory server
   */
  public boolean close() {
    
    // close the ldap administration context connection
    if(ctx!=null) {
      try {
        // Close errors are ignored. The fields are cleared, so isConnected() reports false
        // afterwards.
        ctx.close();
      }catch(Exception e) {}
      ctx = null;
    }
    
    // close the ldap user context connection
    if(userCtx!=null) {
      try {
        userCtx.close();
      }catch(Exception e) {}
      userCtx = null;
    }
    
    return true;
  }  // end of close method

  public DirContext getUserCtx() {
    
    return userCtx;
  }
  
  public String getErrorMessage() {
    
    return errorMessage;
  }
  
  /**
   * Search users which match with condition indicate in searchTerm element
   * @param searchTerm  the search condtion
   * @return PrincipalSearchResult array contains the user names and user's 
   * display names indicate in ldap conf
   */
  public PrincipalSearchResults search(String searchTerm) {
    
    PrincipalSearchResults result = new PrincipalSearchResults();
    
    // Records the state before the call, so finally only closes a connection opened by this
    // search.
    boolean isConnected = isConnected(); // note down the connection
    if(!isConnected() && !connect()) {  // not connected and 
      return result; // cannot connect
    }
    
    try {
      String rootPath = ldapConf.getRootPath();
      String filter = ldapConf.getSearchFilter();
      String searchUid = ldapConf.getSearchUid();
      String searchDisplayName = ldapConf.getSearchDisplayName();
      
      SearchControls control = new SearchControls(); 
      control.setSearchScope(SearchControls.SUBTREE_SCOPE);
      
      ArrayList list = new ArrayList();
      // The escaped term fills {0}. For example, "a(b" with "uid={0}" gives "uid=a\28b".
      filter = MessageFormat.format(filter, escapeFilterValue(searchTerm));
      NamingEnumeration answer = ctx.search(rootPath, filter, control);
      // Without a configured searchUid, no entries are read and the result is empty.
      while(searchUid != null && searchUid.length() > 0
          && answer.hasMore()) {
        
        SearchResult sr = (SearchResult)answer.next();
        Attribute att = sr.getAttributes().get(searchUid);
        Object obj = att == null ? null : att.get();
        
        if(obj != null) {
          PrincipalSearchResult principal = new PrincipalSearchResult(obj.toString());
          if(searchDisplayName != null && searchDisplayName.length() > 0) {
            att = sr.getAttributes().get(searchDisplayName);
            obj = att == null ? null : att.get();
            if(obj!=null && obj.toString().length()>0) {
              principal.setDisplayName(obj.toString());
            }
            else {
              // The display name falls back to the id when the display attribute is missing or
              // empty.
              principal.setDisplayName(principal.getName());
            }
          }
          else {
            principal.setDisplayName(principal.getName());
          }
        
          list.add(principal);
        }
      }
      
      result.addResults((PrincipalSearchResult[])list.toArray(
        new PrincipalSearchResult[list.size()]));
    }
    catch(Exception e) {
      log.error("Failed to search in ldap server " + searchTerm, e);
    }
    finally {
      if(!isConnected) {
        close();
      }
    }
    
    return result;
  }  // end of search method

  /**
   * Escapes the LDAP filter special characters of a search term (RFC 4515),
   * keeping '*' so that wildcard searches still work
   */
  private static String escapeFilterValue(String value) {
    if(value == null)
      return null;
    StringBuffer sb = new StringBuffer(value.length());
    for(int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch(c) {
        case '\\': sb.append("\\5c"); break;
        case '(': sb.append("\\28"); break;
        case ')': sb.append("\\29"); break;
        case '\0': sb.append("\\00"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  public String getGroupId() {
    
    if(ldapConf == null || pathName == null || pathName.length() == 0)
        return null;
    
    String groupIdPattern = ldapConf.getGroupIdPattern();
    if(groupIdPattern == null)
      return null;
    
    // {0} becomes the capture group (\w+). The pattern must contain {0}, or group(1) throws. Other
    // characters keep their regex meaning.
    groupIdPattern = ZalmerioUtil.replaceAll(groupIdPattern, "{0}", "(\\w+)");
    
    // The first attempt requires a separator before the match, so "ou={0}" on "uid=jdoe,ou=admins"
    // finds "admins". A second attempt without the separator follows.
    Pattern p = Pattern.compile("[\\W]+" + groupIdPattern);
    Matcher m = p.matcher(pathName);
    
    if (m.find()) {
        return m.group(1);
    } 
    
    p = Pattern.compile(groupIdPattern);
    m = p.matcher(pathName);
    
    if (m.find()) 
        return m.group(1);
    return null;
  }
    
  public String[] getGroupsIds() {
    
    if(ldapConf == null || attr==null)
      return null;
    
    String attId = ldapConf.getGroupsAttribute();
    if(attId == null || attId.length() == 0)
      return null;
    
    try {
      Attribute att = attr.get(attId);
      if(att!=null) {
        ArrayList list = new ArrayList();
        for(NamingEnumeration e = att.getAll(); e.hasMoreElements(); ) {
          Object obj = e.nextElement();
          String str = obj.toString();
          // Only the value of the first RDN is kept. For example, "CN=Admins,OU=Groups" gives
          // "Admins". Values without '=' are kept whole, and empty ones are dropped.
          String[] ids = str.split(",");
          if(ids.length>0) {
            if(ids[0].indexOf("=")>=0) {
              ids[0] = ids[0].substring(ids[0].indexOf("=")+1).trim();
            }
            
            if(ids[0].length() != 0) {
              list.add(ids[0]);
            }
          }
        }
        
        return (String[])list.toArray(new String[list.size()]);
      }
    }catch(Exception e) {}
    
    return null;
  }
  
}  // end of LdapMedia
