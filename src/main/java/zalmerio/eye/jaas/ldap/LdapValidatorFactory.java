/*
 * Builds LDAP validators from factory settings kept in an XML element. setConfiguration reads the
 * validator class name and LDAP configuration path, and updateConfiguration writes them back.
 * createValidator uses those fields, so configuration must be set first.
 */
package zalmerio.eye.jaas.ldap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.jaas.SecurityInfo;
import zalmerio.eye.jaas.Validator;
import zalmerio.eye.jaas.base.ZalmerioValidatorFactory;
import zalmerio.eye.util.XMLUtil;

/**
 * The ldap validator factory creates ldap validators configured with the ldap configuration
 */
public class LdapValidatorFactory extends ZalmerioValidatorFactory {
  
  protected static final String VALIDATOR_CLASS_ATT = "validatorClass";
  protected static final String LDAP_CONF_PATH_ATT = "ldapConfPath";
  
  protected String validatorClass;
  
  protected String ldapConfPath;
  
  @Override
  public void setConfiguration(Element elem) {
    
    super.setConfiguration(elem);
    
    validatorClass = elem.getAttribute(VALIDATOR_CLASS_ATT);
    // A blank or whitespace-only attribute becomes null, so createValidator falls back to the
    // default LdapValidator.
    if(validatorClass!=null && validatorClass.trim().length()==0) {
      validatorClass = null;
    }
    
    ldapConfPath = XMLUtil.getAttribute(elem, LDAP_CONF_PATH_ATT, null);
  }
  
  @Override
  public void updateConfiguration(Document doc, Element elem) {
    
    super.updateConfiguration(doc, elem);
    if(validatorClass!=null) {
      elem.setAttribute(VALIDATOR_CLASS_ATT, validatorClass);
    }
    else {
      // Null is saved as an empty attribute, which setConfiguration reads back as null, keeping
      // the default on a round trip.
      elem.setAttribute(VALIDATOR_CLASS_ATT, "");
    }
    
    if(ldapConfPath != null)
      elem.setAttribute(LDAP_CONF_PATH_ATT, ldapConfPath);
  }  // end of updateConfiguration 
  
  
  public Validator createValidator(SecurityInfo info) throws Exception {
    
    LdapValidator result = null;
    if(validatorClass!=null && validatorClass.length()>0) {
      // A named class that is not an LdapValidator fails this cast with ClassCastException.
      result = (LdapValidator)ClassResourceManager.createObject(validatorClass);
    }
    else {
      result = new LdapValidator();
    }
    
    if(result != null) {
      // The configuration file is parsed again on every call; a null or empty path loads
      // conf/general/security/ldapConf.xml.
      LdapConfiguration ldapConf =  LdapConfiguration.createLdapConf(ldapConfPath);
      result.setLdapConf(ldapConf);
    }
    
    return result;
  }

  public String getLdapConfPath() {
    return ldapConfPath;
  }

  public void setLdapConfPath(String ldapConfPath) {
    this.ldapConfPath = ldapConfPath;
  }
  
}
