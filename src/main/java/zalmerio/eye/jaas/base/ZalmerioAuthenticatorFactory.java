/*
 * Creates ZalmerioLogin authenticators whose validator comes from configured validator factories.
 * setConfiguration loads the factories, indexes them by id, and turns the comma-separated
 * selectedID attribute into positions in the factory array. createLogin then uses createValidator
 * to pick one selected factory, a combined MultiValdiatorsFactory over several, or the first
 * factory. A selected factory in the "external" group is remembered by id so getExternalValidator
 * can build its validator on its own.
 */
package zalmerio.eye.jaas.base;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.jaas.Authenticator;
import zalmerio.eye.jaas.AuthenticatorFactory;
import zalmerio.eye.jaas.SecurityInfo;
import zalmerio.eye.jaas.Validator;
import zalmerio.eye.jaas.ValidatorFactory;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.util.XMLUtil;

/**
 * Builds an ZalmerioLogin whose validator comes from the selected factories. The factories must be
 * loaded before setSelectedID, because selection is resolved to indexes into validatorsFactory.
 */
public class ZalmerioAuthenticatorFactory implements AuthenticatorFactory
{

	protected static final String SELECTED_ID_ATT = "selectedID";
	protected static final String EXT_USERS_TEMP_ATT = "externalUsersTemp";
	protected static final String AUTO_CONNECT_APP_ATT = "autoConnectApp";
	
	protected static Logger log = Logger.getLogger(ZalmerioAuthenticatorFactory.class);

	/**
	 * Array order defines the numbers stored in selectedIndexes, and updateConfiguration writes
	 * the factories in that order so they read back with the same positions.
	 */
	protected ValidatorFactory[] validatorsFactory;
	/**
	 * Positions in validatorsFactory, in the order the ids were selected; null until a selection
	 * is resolved.
	 */
	int[] selectedIndexes;
	
	/**
	 * Passed to every login created; true when the attribute is absent.
	 */
	protected boolean externalUsersTemp = true;
	protected boolean autoConnectApp = false;
	
	/**
	 * Keyed by factory id; when two factories share an id, the later one wins in the map, while
	 * both stay in the array.
	 */
	protected HashMap validatorsFactoryMap = new HashMap();

	/**
	 * Holds an id only while an external-group factory is among the selected ids; otherwise null.
	 */
	protected String externalValidatorId = null;

	public void setConfiguration(Element elem)
	{
		List l = null;
		
		FileInputStream fi = null;
		File f = new File(ZalmerioSecurityManager.AUTHENTICATOR_FACTORY_CONFIG_PATH);
		
		// a separate authenticator factory file takes precedence over the given element
		if(f.exists())
		{
			try
			{
				fi = new FileInputStream(f);
				DocumentBuilder builder = XMLUtil.createDocumentBuilder();
				Document doc = builder.parse(fi);				
				if(doc != null)
				{
					NodeList list = doc.getElementsByTagName("AuthenticatorFactory");
					if(list != null && list.getLength() > 0)
					{
						Element e = (Element)list.item(0);
						if(e != null)
						{
							l = XMLUtil.getChildsElementsByTagName(e, "ValidatorFactory"); 
						}
					}
				}
			}
			catch(Exception e)
			{
				// A read or parse failure is only logged. l stays null, so no factories load and
				// the given element is not used as a fallback.
				log.error(e);
			}
			finally
			{
				// The stream is closed whether or not parsing succeeded, and errors from closing
				// are ignored.
				try
				{
					if(fi != null)
						fi.close();
				}
				catch(Exception e){}				
			}
			
		}
		else
		{
			l = XMLUtil.getChildsElementsByTagName(elem, "ValidatorFactory");
		}
		if (l == null)
		{
			l = new ArrayList();
		}
		ArrayList list = new ArrayList();
		for (int i = 0; i < l.size(); i++)
		{
			Element e = (Element) l.get(i);
			if (e == null)
			{
				continue;
			}
			// A class that fails to load is logged and skipped, so positions count only loaded
			// factories. Example: elements A, B (fails), C give A position 0 and C position 1.
			try
			{
				ValidatorFactory validatorFactory = (ValidatorFactory) ClassResourceManager
						.createObject(e.getAttribute("class"));
				if (validatorFactory != null)
				{
					validatorFactory.setConfiguration(e);
					list.add(validatorFactory);
				}
			}
			catch (Exception exc)
			{
				log.error(
						"Failed to load validator"
								+ e.getAttribute("class"), exc);
			}
		}
		validatorsFactory = (ValidatorFactory[]) list
				.toArray(new ValidatorFactory[list.size()]);
		for (int i = 0; i < validatorsFactory.length; i++)
		{
			validatorsFactoryMap.put(validatorsFactory[i]
					.getId(), validatorsFactory[i]);
		}	
		
		// Selection and both flags always come from the given element, even when the factories
		// came from the separate file.
		String selectedId = elem.getAttribute(SELECTED_ID_ATT);		

		setSelectedID(selectedId);
		externalUsersTemp = XMLUtil.getAttribute(elem, EXT_USERS_TEMP_ATT, true);
		autoConnectApp = XMLUtil.getAttribute(elem, AUTO_CONNECT_APP_ATT, false);
	}

	/**
	 * @param selectedId
	 *            comma separated list of validator factory ids
	 */
	public void setSelectedID(String selectedId)
	{
		// Null or empty input leaves the current selection unchanged. Ids are not trimmed, so
		// "ldap, db" looks up " db".
		if (selectedId != null && selectedId.length() > 0)
		{
			String[] selectedIds = selectedId.split(",");
			setSelectedIDs(selectedIds);

		}
	}

	public void setSelectedIDs(String[] selectedIds)
	{
		// With no factories the call returns before touching selectedIndexes or
		// externalValidatorId.
		if (validatorsFactory.length <= 0)
		{
			return;
		}
		HashMap set = new HashMap();
		String extValidatorId = null;
		// Clears the external id first, so it stays set only if this selection names the external
		// factory.
		setExternalValidatorId(extValidatorId);
		for (int i = 0; i < validatorsFactory.length; i++)
		{
			set.put(validatorsFactory[i].getId(), new Integer(i));
			// With several external-group factories, the last one in array order is the only one
			// that can become the external validator.
			if(validatorsFactory[i].getGroup() != null 
					&& validatorsFactory[i].getGroup().equals("external"))
			{
				extValidatorId = validatorsFactory[i].getId();
			}
		}
		ArrayList indexList = new ArrayList();
		for (int i = 0; i < selectedIds.length; i++)
		{
			// Unknown ids are ignored. Example: factories [ldap, db, ext (external)] and ids
			// "db,ext,x" give selectedIndexes [1, 2] and externalValidatorId "ext".
			if (set.containsKey(selectedIds[i]))
			{
				indexList.add(set.get(selectedIds[i]));
				if(extValidatorId != null && selectedIds[i].equals(extValidatorId))
				{
					setExternalValidatorId(extValidatorId);
				}
			}
		}
		selectedIndexes = new int[indexList.size()];
		for (int i = 0; i < indexList.size(); i++)
		{
			Integer verIndex = (Integer) indexList.get(i);
			selectedIndexes[i] = verIndex.intValue();
		}
	}

	public void updateConfiguration(Document doc, Element elem)
	{
		if (validatorsFactory != null)
		{
			for (int i = 0; i < validatorsFactory.length; i++)
			{
				Element e = doc.createElement("ValidatorFactory");
				e
						.setAttribute("class", validatorsFactory[i].getClass()
								.getName());
				validatorsFactory[i].updateConfiguration(doc, e);
				elem.appendChild(e);
			}
		}

		if (selectedIndexes != null && selectedIndexes.length >= 0)
		{
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < selectedIndexes.length; i++)
			{
				if (i > 0)
				{
					buffer.append(",");
				}
				// Indexes are written back as ids. Example: [1, 2] over [ldap, db, ext] gives
				// "db,ext".
				buffer.append(validatorsFactory[selectedIndexes[i]].getId());
			}
			elem.setAttribute(SELECTED_ID_ATT, buffer.toString());
		}
		elem.setAttribute(EXT_USERS_TEMP_ATT, String.valueOf(externalUsersTemp));
		elem.setAttribute(AUTO_CONNECT_APP_ATT, String.valueOf(autoConnectApp));
	}

	/**
	 * @see zalmerio.eye.jaas.AuthenticatorFactory#createLogin(zalmerio.eye.jaas.SecurityInfo)
	 */
	public Authenticator createLogin(SecurityInfo info) throws Exception
	{
		ZalmerioLogin login = new ZalmerioLogin();
		login.setSecurityInfo(info);
		// When no factory is available, the login is returned without a validator being set.
		ValidatorFactory factory = createValidator();
		if(factory != null)
			login.setValidator(factory.createValidator(info));
		
		login.setExternalUsersTemp(externalUsersTemp);
		login.setAutoConnectApp(autoConnectApp);
		return login;
	}

	/**
	 * @return the selected factory, a combined factory when several are
	 *         selected, or the first factory when nothing is selected
	 */
	protected ValidatorFactory createValidator()
	{
		ValidatorFactory result = null;		
		if (selectedIndexes == null || selectedIndexes.length <= 0)
		{
			if (validatorsFactory != null && validatorsFactory.length > 0)
			{
				result = validatorsFactory[0];
			}
		}
		else if (selectedIndexes.length == 1)
		{
			result = validatorsFactory[selectedIndexes[0]];
		}
		else
		{
			// A fresh combined factory is built on each call without setConfiguration, so its
			// validFromAll stays false and its createValidator leaves out any external-group
			// factory among the selected ones.
			MultiValdiatorsFactory multiValidator = new MultiValdiatorsFactory();
			ArrayList list = new ArrayList();
			for (int i = 0; i < selectedIndexes.length; i++)
			{
				list.add(validatorsFactory[selectedIndexes[i]]);
			}
			multiValidator
					.setValidatorsFactory((ValidatorFactory[]) list
							.toArray(new ValidatorFactory[list.size()]));
			result = multiValidator;
		}

		return result;
	}

    public ExternalValidator getExternalValidator(SecurityInfo info)
    {
    	// Returns null when no external factory is selected, its id is not in the map, the created
    	// validator is not an ExternalValidator, or creation throws; the exception is discarded.
    	if(getExternalValidatorId() != null)
    	{
    		ValidatorFactory factory = getValidatorById(getExternalValidatorId());
    		if(factory != null)
    		{
    			try
    			{
    				Validator v = factory.createValidator(info);
    				if(v != null && v instanceof ExternalValidator)
    					return (ExternalValidator)v;
    				else
    					return null;
    			}
    			catch (Exception e)
    			{
    				return null;
    			}
    		}    			
    		else
    		{
    			return null;
    		}
    	}
    	else
    	{
    		return null;
    	}
    }
    
	/**
	 * @return the validatorsFactory
	 */
	public ValidatorFactory[] getValidatorsFactory()
	{
		return validatorsFactory;
	}

	/**
	 * @return the selectedIndexes
	 */
	public int[] getSelectedIndexes()
	{
		return selectedIndexes;
	}

	/**
	 * @param selectedIndexes
	 *            the selectedIndexes to set
	 */
	public void setSelectedIndexes(int[] selectedIndexes)
	{
		// Callers must pass valid positions in validatorsFactory; externalValidatorId is not
		// recomputed here.
		this.selectedIndexes = selectedIndexes;
	}
	
	public ValidatorFactory getValidatorById(String id)
	{
		// Looks up the map filled by setConfiguration and returns null for an unknown id.
		return (ValidatorFactory)validatorsFactoryMap.get(id);
	}

	/**
	 * @return the externalValidatorId
	 */
	public String getExternalValidatorId()
	{
		return externalValidatorId;
	}

	/**
	 * @param externalValidatorId the externalValidatorId to set
	 */
	public void setExternalValidatorId(String externalValidatorId)
	{
		this.externalValidatorId = externalValidatorId;
	}

}
