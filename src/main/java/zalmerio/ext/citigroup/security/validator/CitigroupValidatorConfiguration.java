package zalmerio.ext.citigroup.security.validator;

import java.io.File;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.ext.citigroup.security.thirdparty.CitiGroupTicketValidation;
import zalmerio.eye.jaas.SecurityFactoryConfiguration;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * Citigroup validator configurator.
 * Holds the validator configuration data. 
 *
 */
public class CitigroupValidatorConfiguration implements SecurityFactoryConfiguration
{
	/**
	 * setConfiguration falls back to NONE_LEVEL when the debug attribute is absent.
	 */
	public static final int NONE_LEVEL = 0;
	public static final int BASIC_LEVEL = 1;
	public static final int DETAILS_LEVEL = 2;
	
	protected static Logger log = Logger.getLogger(CitigroupValidatorConfiguration.class);
	
	/**
	 * Element key
	 */
	public static final String CITIGROUP_VALIDATOR_CONF_ELE = "CitigroupValidatorConf";
	/**
	 * Attribute that holds the debug level.
	 */
	public static final String DEBUG_LEVEL_ATT = "debugLevel";
	/**
	 * Attribute that holds the validation URL.
	 */
	public static final String VALIDATION_URL_ATT = "validationUrl";
	/**
	 * Attribute that holds the validation URL action.
	 */
	public static final String VALIDATION_URL_ACTION_ATT = "validationUrlAction";
	/**
	 * Attribute that holds the redirected URL.
	 */
	public static final String REDIRECT_URL_ATT = "redirectUrl";
	/**
	 * Tag that holds the roles that uses the validation.
	 */
	public static final String ROLES_ELE = "Roles";
	/**
	 * Tag that holds a role that uses the validation.
	 */
	public static final String ROLE_ELE = "Role";
	/**
	 * Attribute that holds the role name.
	 */
	public static final String ROLE_NAME_ATT = "name";
	/**
	 * Attribute that holds whether the role uses the validator.
	 */
	public static final String USE_VALIDATOR_ATT = "useValidator";
	/**
	 * Attribute that holds the whether to validate ticket.
	 */
	public static final String IGNORE_TICKET_VALIDATION_ATT = "ignoreTicketValidation";
	/**
	 * Tag that holds the ticket validation.
	 */
	public static final String CITIGROUP_TICKET_VALIDATION_ELE = "CitigroupTicketValidation";
	
	protected int debugLevel = NONE_LEVEL;
	protected String validationUrl = "";
	protected String validationUrlAction = "";
	protected String redirectUrl = "";
	/**
	 * Keyed by role name. This is null until setConfiguration or setRoles runs, and getRoleByName
	 * treats null as empty.
	 */
	protected HashMap roles;
	protected CitiGroupTicketValidation cgTicketValidation;
	protected String cgTicketValidationClass;
	protected boolean ignoreTicketValidation = false;
	
	/**
	 * Set the object configuration from XML element.
	 * @param elem XML element that holds the configuration data
	 */
	public void setConfiguration(Element elem)
	{
		setDebugLevel(XMLUtil.getAttribute(elem, DEBUG_LEVEL_ATT, NONE_LEVEL));
		setValidationUrl(XMLUtil.getAttribute(elem, VALIDATION_URL_ATT, ""));
		setValidationUrlAction(XMLUtil.getAttribute(elem, VALIDATION_URL_ACTION_ATT, ""));
		setRedirectUrl(XMLUtil.getAttribute(elem, REDIRECT_URL_ATT, ""));
		setIgnoreTicketValidation(XMLUtil.getAttribute(elem, IGNORE_TICKET_VALIDATION_ATT, false));
		
		// The map persists across calls. It is cleared only when a Roles element with at least one
		// child is present, so a missing or empty Roles element keeps the earlier roles.
		if (roles == null)
		{
			roles = new HashMap();
		}
		
		Element rolesElem = XMLUtil.getElementByTagName(elem, ROLES_ELE);
		if (rolesElem != null)
		{
			List list = XMLUtil.getChildsElements(rolesElem);
			if (list != null && list.size() > 0)
			{
				roles.clear();
				Role r = null;
				for (int i = 0; i < list.size(); i++)
				{
					Element e = (Element)list.get(i);
					if (e != null)
					{
						r = new Role();
						r.setConfiguration(e);
						// A later Role with the same name replaces the earlier one. A Role without
						// a name is stored under a null key, which getRoleByName never looks up.
						roles.put(r.getRole(), r);
					}
				}
			}
		}
		
		Element ticketValidationElem = XMLUtil.getFirstElementByTagName(elem, CITIGROUP_TICKET_VALIDATION_ELE);
		if (ticketValidationElem != null)
		{
			// This is replaced only when the element exists. The class name is kept so
			// updateConfiguration can write it back.
			cgTicketValidation = (CitiGroupTicketValidation)Configurator.createInstance(ticketValidationElem);
			
			if (cgTicketValidation != null)
			{
				setCgTicketValidationClass(cgTicketValidation.getClass().getName());
			}
		}	
	}
	
	/**
	 * Update the configuration to XML.
	 * @param doc XML document.
	 * @param elem XML element to update.
	 */
	public void updateConfiguration(Document doc, Element elem)
	{
		elem.setAttribute(DEBUG_LEVEL_ATT, String.valueOf(getDebugLevel()));
		elem.setAttribute(VALIDATION_URL_ATT, getValidationUrl());
		elem.setAttribute(VALIDATION_URL_ACTION_ATT, getValidationUrlAction());
		elem.setAttribute(REDIRECT_URL_ATT, getRedirectUrl());
		elem.setAttribute(IGNORE_TICKET_VALIDATION_ATT, String.valueOf(isIgnoreTicketValidation()));
		
		// The Roles element is always written, even when empty. Reading an empty one back leaves
		// the map unchanged.
		Element rolesElem = doc.createElement(ROLES_ELE);
		
		if (roles != null)
		{
			Iterator it = roles.values().iterator();
			Role r = null;
			Element e = null;
			while (it.hasNext())
			{
				r = (Role)it.next();
				if (r != null)
				{
					// Roles come out in HashMap iteration order. Unnamed roles return null and are
					// left out.
					e = r.getConfiguration(doc);
					if (e != null)
					{
						rolesElem.appendChild(e);
					}
				}
			}
		}
		
		elem.appendChild(rolesElem);

		if (getCgTicketValidationClass() != null)
		{
			Element ticketValidationElem = doc.createElement(CITIGROUP_TICKET_VALIDATION_ELE);
			// Only the class name is written, as classKey. Other settings of the instance are not
			// saved.
			ticketValidationElem.setAttribute("classKey", getCgTicketValidationClass());
			elem.appendChild(ticketValidationElem);
		}
		
	}
	
	/**
	 * Create the default validator configuration.
	 * @param cgValidatorConfPath Path to the default XML configuration file.
	 * @return The default validator configuration.
	 */
	public static CitigroupValidatorConfiguration createCGValidatorConf(String cgValidatorConfPath)
	{
		// A null or empty path falls back to the default file. Every path is relative to
		// ZALMERIO_ROOT_PATH.
		if (cgValidatorConfPath == null || cgValidatorConfPath.length() == 0)
		{
			cgValidatorConfPath = "conf/general/security/cgValidatorConf.xml";
		}
		
		CitigroupValidatorConfiguration result = new CitigroupValidatorConfiguration();
		// If parsing yields null, a default instance is returned, never null: it has no roles,
		// empty URLs and no ticket validation.
		Document doc = XMLUtil.parseXML(Configuration.ZALMERIO_ROOT_PATH + cgValidatorConfPath);
		if (doc != null)
		{
			Element e = doc.getDocumentElement();
			if (e != null)
			{
				// A class attribute on the root selects a subclass. If that class cannot be
				// created, the base class is used instead.
				if (e.hasAttribute("class"))
				{
					result = (CitigroupValidatorConfiguration)ClassResourceManager.createObject(e.getAttribute("class"));
					if (result == null)
					{
						result = new CitigroupValidatorConfiguration();
					}
				}
				result.setConfiguration(e);
			}
		}
		
		return result;
	}
	
	/**
	 * Update the citigroup configuration to XML file.
	 * @param cgValidatorConfPath Path to the default XML configuration file.
	 */
	public void saveCitigroupConf(String cgValidatorConfPath)
	{
		try 
		{
			// updateConfiguration fills the element before it becomes the document root.
			// Exceptions are logged, not thrown, so callers cannot tell that a save failed.
			Document doc = XMLUtil.buildXml();
			Element elem = doc.createElement(CITIGROUP_VALIDATOR_CONF_ELE);
			updateConfiguration(doc, elem);
			doc.appendChild(elem);
			XMLUtil.saveXml(doc, new File(Configuration.ZALMERIO_ROOT_PATH + cgValidatorConfPath));
		}
		catch (Exception e) 
		{
			log.error("Failed to save siteminder conf", e);
		}
	}
	
	/**
	 * Check whether the roles use the validator.
	 * @param roles Collection of the relevant roles.
	 * @return False if one of the roles does not use the validator.
	 */
	public boolean rolesUseValidator(Collection roles)
	{
		// A null role collection requires validation. Example: with Role admin set to
		// useValidator=false, roles [admin, dev] give false, and [dev] gives true because unlisted
		// roles use the validator.
		if (roles == null) return true;
		
		String role = null;
		for (Iterator it =  roles.iterator(); it.hasNext();)
		{
			role = (String)it.next();
			if (role != null)
			{
				if (!roleUsesValidator(role))
				{
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Check whether a given role uses the validator.
	 * @param roleName Name of the role.
	 * @return True if the role uses the validator.
	 */
	public boolean roleUsesValidator(String roleName)
	{
		Role r = getRoleByName(roleName);
		// A role missing from the configuration uses the validator.
		if (r == null) return true;
		
		return r.useValidator;
	}

	/**
	 * Get the configuration of a given role.
	 * @param roleName The role name.
	 * @return The role configuration.
	 */
	public Role getRoleByName(String roleName)
	{
		if (roles != null && roleName != null)
		{
			return (Role)roles.get(roleName);
		}
		
		return null;
	}

	/**
	 * Citigroup role class.
	 * Used as storage for the role configuration.
	 *
	 */
	public static class Role implements Cloneable
	{
		protected String role;
		protected boolean useValidator;
		
		/**
		 * Default constructor.
		 *
		 */
		public Role()
		{
			super();
		}
		
		/**
		 * Constructor
		 * @param role Name of the role.
		 * @param useValidator Whether the role uses the validator.
		 */
		public Role(String role, boolean useValidator)
		{
			super();
			this.role = role;
			this.useValidator = useValidator;
		}
		
		/**
		 * Set the role configuration from the XML document.
		 * @param elem XML element that holds the configuration
		 */
		public void setConfiguration(Element elem)
		{
			setRole(XMLUtil.getAttribute(elem, ROLE_NAME_ATT, (String)null));
			// useValidator defaults to true when the attribute is absent. A missing name leaves
			// role null.
			setUseValidator(XMLUtil.getAttribute(elem, USE_VALIDATOR_ATT, true));
		}
		
		/**
		 * Get the role configuration as XML element.
		 * @param doc XML document.
		 * @return The role configuration as XML element
		 */
		public Element getConfiguration(Document doc)
		{
			// Returns null for a role whose name is null or empty, so callers must skip null
			// results.
			Element elem = doc.createElement(ROLE_ELE);
			
			// Check to see that the role name has been allocated
			if (role != null && role.length() > 0)
			{
				elem.setAttribute(ROLE_NAME_ATT, getRole());
				elem.setAttribute(USE_VALIDATOR_ATT, String.valueOf(isUseValidator()));
			}
			else
			{
				return null;
			}
			
			return elem;
		}
		
		/**
		 * Clone the current role configuration
		 */
		@Override
		public Object clone()
		{
			Role r = null;
			try 
			{
				r = (Role)super.clone();
			} 
			catch (Exception e) 
			{
				log.error("Failed to cloe role " + r.getRole(), e);
			}
			
			return r;
		}
		
		public String getRole() 
		{
			return role;
		}
		
		public void setRole(String role) 
		{
			this.role = role;
		}
		
		public boolean isUseValidator() 
		{
			return useValidator;
		}
		
		public void setUseValidator(boolean useValidator) 
		{
			this.useValidator = useValidator;
		}
	}
	
	/**
	 * Orders roles by name, with nulls first. The role names must be non-null.
	 */
	protected class RoleComparator implements Comparator
	{

		public int compare(Object o1, Object o2)
		{
			if (o1 == o2)
			{
				return 0;
			}
			if (o1 == null)
			{
				return -1;
			}
			if (o2 == null)
			{
				return 1;
			}
			
			Role r1 = (Role)o1;			
			Role r2 = (Role)o2;
			
			return r1.getRole().compareTo(r2.getRole());
		}
		
	}

	/**
	 * Get the current debug level
	 * @return Debug level.
	 */
	public int getDebugLevel()
	{
		return debugLevel;
	}

	/**
	 * Set the debug level 
	 * @param debugLevel New debug level
	 */
	public void setDebugLevel(int debugLevel)
	{
		this.debugLevel = debugLevel;
	}

	/**
	 * Get the redirection URL.
	 * @return The redirection URL
	 */
	public String getRedirectUrl()
	{
		return redirectUrl;
	}

	/**
	 * Set the redirection URL.
	 * @param redirectUrl New redirection URL.
	 */
	public void setRedirectUrl(String redirectUrl)
	{
		this.redirectUrl = redirectUrl;
	}

	/**
	 * Get the validation URL.
	 * @return The validation URL
	 */
	public String getValidationUrl()
	{
		return validationUrl;
	}

	/**
	 * Set the validation URL.
	 * @param validationUrl New validation URL.
	 */
	public void setValidationUrl(String validationUrl)
	{
		this.validationUrl = validationUrl;
	}
	
	/**
	 * Get the validation URL action.
	 * @return The validation URL action.
	 */
	public String getValidationUrlAction()
	{
		return validationUrlAction;
	}

	/**
	 * Set the validation URL action.
	 * @param validationUrlAction New validation URL action.
	 */
	public void setValidationUrlAction(String validationUrlAction)
	{
		this.validationUrlAction = validationUrlAction;
	}

	/**
	 * Whether should ignore the ticket validation.
	 * @return True to ignore ticket validation.
	 */
	public boolean isIgnoreTicketValidation()
	{
		return ignoreTicketValidation;
	}

	/**
	 * Set whether to ignore ticket validation.
	 * @param ignoreTicketValidation True to ignore ticket validation.
	 */
	public void setIgnoreTicketValidation(boolean ignoreTicketValidation)
	{
		this.ignoreTicketValidation = ignoreTicketValidation;
	}

	/**
	 * Get the ticket validation implementation.
	 * @return Ticket Validation.
	 */
	public CitiGroupTicketValidation getCgTicketValidation()
	{
		return cgTicketValidation;
	}

	/**
	 * Set the ticket validation implementation.
	 * @param cgTicketValidation New ticket validation.
	 */
	public void setCgTicketValidation(CitiGroupTicketValidation cgTicketValidation)
	{
		this.cgTicketValidation = cgTicketValidation;
	}

	/**
	 * Get the ticket validation class.
	 * @return The ticket validation class.
	 */
	public String getCgTicketValidationClass()
	{
		return cgTicketValidationClass;
	}

	/**
	 * Set the ticket validation class.
	 * @param cgTicketValidationClass New ticket validation class.
	 */
	public void setCgTicketValidationClass(String cgTicketValidationClass)
	{
		this.cgTicketValidationClass = cgTicketValidationClass;
	}
	
	/**
	 * Get the configuration roles.
	 * @return The configuration roles.
	 */
	public HashMap getRoles()
	{
		return roles;
	}

	/**
	 * Set the configuration roles.
	 * @param roles New configuration roles.
	 */
	public void setRoles(HashMap roles)
	{
		this.roles = roles;
	}
}
