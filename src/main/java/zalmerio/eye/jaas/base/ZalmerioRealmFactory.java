package zalmerio.eye.jaas.base;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.jaas.Realm;
import zalmerio.eye.jaas.RealmFactory;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * ZalmeRio's RealmFactory.
 * It creates an in-memory Realm ({@link ZalmerioMemoryRealm}).
 */
public class ZalmerioRealmFactory implements RealmFactory{
	/**
	 * User file attribute.
	 */
	protected static final String USERS_FILE_ATT = "usersFile";
	/**
	 * Groups file attribute.
	 */
	protected static final String GROUPS_FILE_ATT = "groupsFile";
	/**
	 * Policy file attribute.
	 */
	protected static final String POLICIES_FILE_ATT = "policiesFile";
	
	/**
	 * Is realm ignoring case sensitive.
	 * If true, when checking a group or role name and user name
	 * upper or lower cases will be ignored.
	 */
	protected static final String IGNORE_CASE_SENS_ATT = "ignoreCaseSensitive";
	
	/**
	 * Users file name.
	 */
	protected String usersFile;
	
	/**
	 * Groups file name.
	 */
	protected String groupsFile;
	
	/**
	 * Policies file name.
	 */
	protected String policiesFile;
	
	/**
	 * Password encoder.
	 */
	protected PasswordEncoder passwordEncoder;
	
	/**
	 * Is realm ignoring case sensitive.
	 * If true, when checking a group or role name and user name
	 * upper or lower cases will be ignored.
	 */
	protected boolean ignoreCaseSensitive = true;
	
	

	/**
	 * @see zalmerio.eye.jaas.RealmFactory#setConfiguration(org.w3c.dom.Element)
	 */
	public void setConfiguration(Element elem) {
		// DOM getAttribute returns an empty string for a missing attribute, so an absent file
		// attribute leaves the field empty rather than null.
		usersFile = elem.getAttribute(USERS_FILE_ATT);
		groupsFile = elem.getAttribute(GROUPS_FILE_ATT);
		policiesFile = elem.getAttribute(POLICIES_FILE_ATT);
		Element encoderElem = XMLUtil.getFirstElementByTagName(elem, "PasswordEncoder");
	    if(encoderElem != null){
	    	// The instance is created from the element's class setting and then configured from
	    	// the same element. Without a PasswordEncoder element any encoder already held is
	    	// kept.
	    	passwordEncoder = (PasswordEncoder)Configurator.createInstance(encoderElem);
	    	passwordEncoder.setConfiguration(encoderElem);
	    }
	    
	    // Missing attribute defaults to true, matching the field's initial value.
	    ignoreCaseSensitive = XMLUtil.getAttribute(elem, IGNORE_CASE_SENS_ATT, true);
	}

	/**
	 * @see zalmerio.eye.jaas.RealmFactory#updateConfiguration(org.w3c.dom.Document, org.w3c.dom.Element)
	 */
	public void updateConfiguration(Document doc, Element elem) {
		elem.setAttribute(USERS_FILE_ATT, usersFile);
		elem.setAttribute(GROUPS_FILE_ATT, groupsFile);
		elem.setAttribute(POLICIES_FILE_ATT, policiesFile);
		if(passwordEncoder != null){
			Element e = passwordEncoder.getConfiguration(doc);
			if(e != null){
				elem.appendChild(e);
			}
		}
		
		elem.setAttribute(IGNORE_CASE_SENS_ATT, String.valueOf(ignoreCaseSensitive));
	}

	/**
	 * @see zalmerio.eye.jaas.RealmFactory#createRealm()
	 */
	public Realm createRealm() throws Exception {
		// Each file name is appended to ZALMERIO_ROOT_PATH with no separator added, so names are
		// taken relative to that root.
		ZalmerioMemoryRealm realm = new ZalmerioMemoryRealm(new File(Configuration.ZALMERIO_ROOT_PATH + usersFile),
				new File(Configuration.ZALMERIO_ROOT_PATH + groupsFile),
				new File(Configuration.ZALMERIO_ROOT_PATH + policiesFile));
		if(passwordEncoder != null){
			realm.setPasswordEncoder(passwordEncoder);
		}
		
		// Encoder and case mode are set before load so that loading already uses them.
		realm.setIgnoreCaseSensitive(ignoreCaseSensitive);
		realm.load();
		
		return realm;
	}

}
