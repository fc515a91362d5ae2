/*
 * Configures and builds a database-backed realm from XML. setConfiguration reads an optional
 * PasswordEncoder child, the case flag, the database account (by id, then by name, else a new
 * account built from the element) and the update interval. createRealm passes these to a new
 * ZalmerioDBRealm, loads it and, for a positive interval, starts periodic updates.
 * updateConfiguration writes the same settings back as attributes and child elements.
 */
package zalmerio.eye.jaas.db;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.jaas.Realm;
import zalmerio.eye.jaas.RealmFactory;
import zalmerio.eye.jaas.base.PasswordEncoder;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * Realm Factory for DBRealm
 */
public class ZalmerioDBRealmFactory implements RealmFactory{
	protected static final String IGNORE_CASE_SENS_ATT = "ignoreCaseSensitive";
	protected static final String UPDATE_TIME_ATT = "updateTime";
	
	/**
	 * Stays null when no Account child was configured and is then passed to the realm as null.
	 */
	protected DBAccount dbAcc;
	
	
	protected PasswordEncoder passwordEncoder;
	
	protected boolean ignoreCaseSensitive = true;
	
	/**
	 * Realm update interval in seconds, not positive means no periodic update.
	 */
	protected long updateRealmTime = -1;
	
	public Realm createRealm() throws Exception {
		ZalmerioDBRealm realm = new ZalmerioDBRealm(dbAcc);
		if(passwordEncoder != null){
			realm.setPasswordEncoder(passwordEncoder);
		}
		
		realm.setIgnoreCaseSensitive(ignoreCaseSensitive);
		// The realm is loaded before periodic updates start, so it holds data from the first use.
		realm.load();
		
		if(updateRealmTime > 0){
			// The interval is kept in seconds and multiplied by 1000 here, so updateTime="60"
			// becomes 60000.
			realm.startUpdateRealm(updateRealmTime*1000);
		}
		
		return realm;
	}

	public void setConfiguration(Element elem) {
		Element encoderElem = XMLUtil.getFirstElementByTagName(elem, "PasswordEncoder");
	    if(encoderElem != null){
	    	// Configurator picks the encoder class from the element, which then configures the new
	    	// instance; with no PasswordEncoder child an earlier encoder is kept.
	    	passwordEncoder = (PasswordEncoder)Configurator.createInstance(encoderElem);
	    	passwordEncoder.setConfiguration(encoderElem);
	    }
	    
	    // A missing attribute leaves case-insensitive matching on.
	    ignoreCaseSensitive = XMLUtil.getAttribute(elem, IGNORE_CASE_SENS_ATT, true);
		
        Element e = XMLUtil.getFirstElementByTagName(elem, "Account");
		if(e != null){
			AddressBook book = AddressBook.getInstance();
			String id = XMLUtil.getAttribute(e, "id", null);
			if(id != null){
				dbAcc = (DBAccount)book.getAccountById(id);
			}

			//fall back to lookup by account name
			if(dbAcc == null){
				String name = XMLUtil.getAttribute(e, "name", null);
				if(name != null){
					List list = book.getAllAccountList();
					for(int i=0;i < list.size();i++){
						Account acc = (Account)list.get(i);
						if(name.equalsIgnoreCase(acc.getAccountName())){
							if(acc instanceof DBAccount){
								dbAcc = (DBAccount)acc;
								break;
							}
						}
					}
				}
			}
			
			//no existing account found, build one from the element
			if(dbAcc == null){
				dbAcc = new DBAccount();
				dbAcc.setConfiguration(e);
			}
		}
        
        // A missing updateTime gives -1, and like 0 it turns periodic updates off.
        updateRealmTime = XMLUtil.getAttribute(elem, UPDATE_TIME_ATT, -1L);
	}

	public void updateConfiguration(Document doc, Element elem) {
		if(passwordEncoder != null){
			Element e = passwordEncoder.getConfiguration(doc);
			if(e != null){
				elem.appendChild(e);
			}
		}
		
		elem.setAttribute(IGNORE_CASE_SENS_ATT, String.valueOf(ignoreCaseSensitive));
		if(dbAcc != null){
			Element e = dbAcc.getConfiguration(doc);
			if(e != null){
				elem.appendChild(e);
			}
		}
		
		// The interval is written unchanged, so -1 reads back as no periodic update.
		elem.setAttribute(UPDATE_TIME_ATT, String.valueOf(updateRealmTime));
	}

}
