package zalmerio.eye.media;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.config.XmlCofingFile;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.managment.ZalmerioManagment;
import zalmerio.eye.media.auth.win.WinAuthenticationAccountFilter;
import zalmerio.eye.media.db.DBAccountFilter;
import zalmerio.eye.media.fs.FSAccountFilter;
import zalmerio.eye.media.ftp.FTPAccountFilter;
import zalmerio.eye.media.http.HttpAccountFilter;
import zalmerio.eye.media.jms.JMSAccountFilter;
import zalmerio.eye.media.mail.MailAccountFilter;
import zalmerio.eye.media.remote.RemoteXplgAccountFilter;
import zalmerio.eye.media.sms.SmsAccountFilter;
import zalmerio.eye.media.snmp.SNMPAccountFilter;
import zalmerio.eye.media.telsh.TelnetAccountFilter;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;

/**
 * Loads , saves and gives acess to the AddresBook.It is a repository of data sources
 *            
 */
public class AddressBook implements XmlCofingFile{

    /**
     * Guards `current` in getInstance and saveAddressBook. It is shared across all instances, so
     * replacing or clearing the singleton is serialized.
     */
    protected static Object lock = new Object();
    protected static AddressBook current = null;
    

    /**
     * HTML fragment meant to be shown as is in a page, including its markup and link.
     */
    public static String MAX_DATA_SOURCES_WARN_MSG = "<span class=\"ERRORMESSAGE\">Note that you have reached" +
    		"the number of data sources permitted in your license. You will not be" +
    		"able to save them.<br> In order to increase" +
    		"the number of logs in your license please visit us at &nbsp;" +
    		"<a href=\"http://www.logvendor.example\" class=\"LINK\" target=\"_new\">" +
    		"http://www.logvendor.example</a></span>";
    
    /**
     * Map of all AddressBook objects Can be Account or MailAccount or FSAccount.
     */
    Hashtable idToAccount=null;
    
    /**
     * Maps an account type to the id of that type's default account, so there is at most one
     * default per type.
     */
    HashMap defaultAccounts = null;
    
    public final  String ADDRESS_BOOK_TAG = "AddressBook";
    
    public final String ADDRESS_FILE =   
	    Configuration.ZALMERIO_ROOT_PATH + 
	    "./conf/general/addressBook.xml";
    
    public final String DEFAULT_ACC_TAG = "DefaultAccounts";
    public final String TYPE_ATT = "type";
    public final String ID_ATT = "id";
    
    /**
     * Tracks ADDRESS_FILE so getInstance can detect edits made outside this instance and rebuild
     * the book.
     */
    protected FileWatcher fileWatcher = new FileWatcher(ADDRESS_FILE);
    
    /**
     * Builds the book from the file at construction. If loading fails, the book starts with no
     * accounts.
     */
    public AddressBook(){
        idToAccount = new Hashtable();
        defaultAccounts =  new HashMap();
        loadAddressBook();
    }
    
    /**
     * returns singleton instance, reloaded when the address book file changes
     * @return addressBook instance
     */
    public static AddressBook getInstance(){
        synchronized(lock){
            // A new instance is built either on first use or when the file has changed.
            // saveAddressBook also clears `current`, so the next call after any save reads the
            // file again.
            if(current == null || current.fileWatcher.isFileChanged(true)){
                current = new AddressBook();
            }
            
            return current;
        }
    }
    
    /**
     * returns copy of list of all AddressBook objects 
     * @return array of all AddresBook objects Can be Account or MailAccount or FSAccount.
     */
    public List getAllAccountList() {
        return getAccountsByFilter(null, null);
    }
    
    /**
     * returns array  of all filtered accounts
     * @return array o all filtered accounts
     */
    public List getAccountsByFilter(AddressFilter filter){
        return getAccountsByFilter(filter, null);
    }
    
    /**
     * returns array  of all filtered accounts
     * @return array o all filtered accounts
     */
    public List getAccountsByFilter(AddressFilter filter,UserContext userContext){
        // Builds a new list on each call, so adding to or removing from the result never changes
        // the book.
        Account acc = null;
        LinkedList acctogo = new LinkedList();
        Enumeration enumeration = this.idToAccount.keys();
        Object obj = null;
        while ( enumeration.hasMoreElements() ) {
            obj = enumeration.nextElement();
            acc = (Account)this.idToAccount.get(obj);
            // With a user context, accounts that context can't see are dropped before the filter
            // runs. A null context skips this check.
            if(userContext != null && acc != null && !userContext.isAccountVisible(acc.getId()))
        	continue;
            
            // A null filter accepts every account.
            if(filter == null ){
                acctogo.add(acc);
            }
            else{
                if(filter.isAccepted(acc))
                    acctogo.add(acc);
            }
        }
         
        // Hashtable order is arbitrary, so the result is sorted by name to give callers a stable
        // order.
        Collections.sort(acctogo,accountComp);
        
        return acctogo;
    }//end of getAccountsByFilter method
    
    /**
     * Orders accounts by lower-cased account name, e.g. "beta" comes after "Alpha". Null entries
     * sort first.
     */
    public static  Comparator accountComp = new Comparator(){

        /* (non-Javadoc)
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        public int compare(Object o1, Object o2) {
        if(o1 == null && o2 == null)
        	return 0;
            if(o1 == null) return -1;
            if(o2 == null) return 1;
            
            Account acc1 = (Account)o1;
            Account acc2 = (Account)o2;
            return acc1.getAccountName().toLowerCase().compareTo(
                    acc2.getAccountName().toLowerCase());
        }
    };
    
    //end of Account Comparator 
    //------------------------------------------------------------------------------------------------------
    
    /**
     * Adds an Address object to Address book.
     * @param acc the <code>Account</code> to add to Address Book.
     * @return false when the address book was not saved
     */
    public boolean addAccount(Account acc){
	return addAccount(acc, null);
    }

    /**
     * Adds an Address object to Address book.
     * @param acc the <code>Account</code> to add to Address Book.
     * @return false when the address book was not saved
     */
    public boolean addAccount(Account acc,UserContext userContext){
        // Null accounts are ignored.
        if(acc == null) return false;
        
        String id=acc.getId();
        boolean isNew = false;

        // An account with a null or empty id is new. It gets the current time in milliseconds, as
        // decimal text, as its id. An existing entry with the same id is replaced by the put.
        if(id == null || id.equals("")) {
        	id = String.valueOf( System.currentTimeMillis() );
        	acc.setId(id);
        	isNew = true;
        }
        
        // The account goes into the map before the limit check, so the host count includes its
        // host.
        this.idToAccount.put(id, acc);

        // Over the limit, the file is not written; then, or when it cannot be written, no metadata is
        // created for the account and false is returned.
        if(!this.validateMaxHosts())
        	return false;

        if(!saveAddressBook())
        	return false;
        
        // Metadata is created only for accounts that got an id here, and only when a user context
        // is given.
        if(isNew && userContext != null){
            MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
            mdMgr.addXplgObjMetaData("Account", 
                    id, userContext, true, true);
        }
        return true;
    }//end of addAcount method

    
    /**
     * Returns if the id exists in the addressbook
     * @param id
     */
    public boolean exsit(String id)
    {
	if(id == null)
	    return false;
	
	// Uses Hashtable lookup, so only exact string ids match.
	if(idToAccount.containsKey(id))
	    return true;
	else
	    return false;
    }

    
    /**
     * Gets an Account by id. Account is a common root, for both Mail and FS accounts.
     * @param id the id of the <code>Account</code> to retreive from the AddressBook.
     */
    public Account getAccountById(String id)
    {
        if(id == null) return null;
        Account acc = (Account)this.idToAccount.get(id);
        try{
            // Callers get the result of clone() instead of the stored object. On any clone failure
            // the stored instance itself is returned.
            return acc == null ? null : (Account)acc.clone();
        }
        catch(Exception e){
            return acc;
        }
    }
    
    
    /**
     * Gets an Account by name. 
     * @param name the name of the <code>Account</code> to retreive from the AddressBook.
     */
    public Account getAccountByName(String name)
    {
        if(name == null) return null;
        Account acc = null;
        Enumeration accEnum = this.idToAccount.elements();
        
        while(accEnum.hasMoreElements()){
            acc = (Account)accEnum.nextElement();
            // Returns the first match in Hashtable order, compared case-sensitively. Duplicate
            // names give no defined winner.
            if(acc.getAccountName().equals(name)){
                try{
                    return acc == null ? null : (Account)acc.clone();
                }
                catch(Exception e){
                    return acc;
                }
            }
        }
        
        return null ;
    }

    
    /**
     * Removes an Account from the Address Book.
     * @param id the id of the account to remove.
     * @return false when the address book was not saved
     */
    public boolean removeAccount(String id){
	return removeAccount(id, null);
    }//end of removeAccount
    /**
     * Removes an Account from the Address Book.
     * @param id the id of the account to remove.
     * @return false when the address book was not saved
     */
    public boolean removeAccount(String id,UserContext userContext){
	    if(id==null)
	        return true;
	
	    // Unknown ids return early, so nothing is saved and no metadata is removed.
	    Object obj = this.idToAccount.get(id);
	    if(obj == null){
	        return true;
	    }
	        
	    // The account is removed, then the file is saved, then its metadata is dropped (kept when
	    // the file cannot be written). Its entry in the default-accounts map is left unchanged.
	    this.idToAccount.remove(id);
	    if(!saveAddressBook())
	        return false;
	    MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
	    mdMgr.removeXplgObjectMetaData("Account", 
		    id,userContext, true);
	    return true;
    }//end of removeAccount

    
    //------------------------------------------------------------------------------------ 
    //--------------------------------------------------------------------- 
    //                configuration management metods
    //---------------------------------------------------------------------------------------------
    //============================================================================================
    
    
    /**
     * @return false when the file could not be written
     */
    public boolean saveAddressBook()
    {
        // A write failure gives false. The singleton is still cleared below, so the next
        // getInstance reads the file as it is.
        boolean saved = false;
        try{
            Document doc = XMLUtil.buildXml();
            Element elem = getConfiguration(doc);
            doc.appendChild(elem);
            saved = XMLUtil.saveXml(doc, new File(ADDRESS_FILE));
            
        }catch(Exception e){e.printStackTrace();}
        
        // Forces the next getInstance to reload the file just written.
        synchronized(lock){
            current = null;
        }
        return saved;
    }//end of saveAddressBook method
            
    
    public void loadAddressBook()
    {
        loadAddressBook(new File(this.ADDRESS_FILE));
    }//end of loadAddressBook method
  
    
    public void loadAddressBook(File source)
    {
        // Parse failures are only printed and leave the book empty. Only the first AddressBook
        // element is read. If it is missing, item(0) gives null and nothing loads.
        try{
            Document doc = XMLUtil.parseXML(source.getAbsolutePath());
            NodeList nl = doc.getElementsByTagName(ADDRESS_BOOK_TAG);
            setConfiguration((Element)nl.item(0));
        }catch(Exception e){e.printStackTrace();}
    }//end of loadAddressBook method

    
    public void setConfiguration (Element elem){
        if(elem == null)
            return;
        	
        NodeList nodes = 
            elem.getElementsByTagName("Account");
        
        Element el = null;
        Object obj = null;
        Account acc = null;
        
        for(int i=0;i<nodes.getLength();i++){
            el =(Element)nodes.item(i);
            obj = Configurator.createInstance(el);
            // Elements Configurator can't instantiate are skipped. When ids repeat, the later
            // element replaces the earlier one.
            if(obj == null)
                continue;
            acc = (Account)obj;
            acc.setConfiguration(el);
            this.idToAccount.put(acc.getId(),acc);
        }   
        
        // Default accounts are read after the accounts themselves.
        setDefAccElements(elem);
    }//end of setConfiguration method
    
    protected void setDefAccElements(Element elem){
        if(defaultAccounts != null){
            defaultAccounts = new HashMap();
        }
        
        List list = XMLUtil.getChildsElementsByTagName(elem ,DEFAULT_ACC_TAG);
        for(int i=0;i<list.size();i++){
            Element e = (Element)list.get(i);
            if(e == null)continue;
            
            String type = e.getAttribute(TYPE_ATT);
            String id = e.getAttribute(ID_ATT);
            
            if(type == null || id == null)continue;
            
            // If a type appears more than once, the last element wins.
            defaultAccounts.put(type,id);
        }
    }//end of setDefAccElements method
    
    
    public Element getConfiguration(Document doc){
    	Element elem = doc.createElement(ADDRESS_BOOK_TAG);
	
    	// Default-account elements are written before the accounts, in HashMap order.
    	getDefAccElements(elem,doc);
	    	
    	Account acc = null;
    	Element ae = null;
    	Enumeration enumeration = this.idToAccount.keys();
    	Object obj = null;
    	
    	// Accounts are written in Hashtable order, not sorted.
    	while ( enumeration.hasMoreElements() ) {
    	    obj = enumeration.nextElement();
    	    acc = (Account)this.idToAccount.get(obj);
    	    ae = acc.getConfiguration(doc);
    	    elem.appendChild(ae);
    	}
	
    	return elem;
    }//end of getConfiguration method
        
    public void getDefAccElements(Element elem,Document doc){
        if(defaultAccounts != null){
            Iterator it = defaultAccounts.keySet().iterator();
            while (it.hasNext()) {
                String type = (String)it.next();
                String id = (String)defaultAccounts.get(type);
                
                if(type == null || id == null) continue;
                // Writes one DefaultAccounts element per type, with its type and id attributes.
                Element e = doc.createElement(DEFAULT_ACC_TAG);
                e.setAttribute(TYPE_ATT, type);
                e.setAttribute(ID_ATT,id);
                
                elem.appendChild(e);
            }
        }
    }
    
    
    /**
     * Creates a filter for account object 
     * @param acc
     */
    public AddressFilter createFileByAccount(Account acc){
        if(acc == null) return null;
        
        // Covers only these eight types. Any other type gets null.
        if(acc.getType().equals("http"))
            return new HttpAccountFilter();
        
        if(acc.getType().equals("ftp"))
            return new FTPAccountFilter();
        
        if(acc.getType().equals("ssh"))
            return new TelnetAccountFilter();
        
        if(acc.getType().equals("fs"))
            return new FSAccountFilter();
        
        if(acc.getType().equals("email"))
            return new MailAccountFilter();
        
        if(acc.getType().equals("db"))
            return new DBAccountFilter();
        
        if(acc.getType().equals("jms"))
            return new JMSAccountFilter();
        
        if(acc.getType().equals("snmp"))
            return new SNMPAccountFilter();
        
        return null;
    }
    
    /**
     * Is the account defined as default.One Account can be default for
     * each type (like email,fs,http , etc...)
     * @param acc
     */
    public boolean isDefaultAccount(Account acc){
        if(acc == null)
            return false;
        
        String defAccId = this.getDefaultAccount(acc.getType());
        if(defAccId == null)
            return false;
        
        // Matching is by id only. The account must have a non-null id here.
        return acc.getId().equals(defAccId);
    }
    
    
    /**
     * Gives the default account id  for a specified type. 
     * @param accountType The type of the <code>Account</code>.
     * @return the id of the default Account or null if there is no one.
     */
    public String getDefaultAccount(String accountType){
        return (String)defaultAccounts.get(accountType);
    }
    
    
    
    /**
     * Removes an account from the default accounts map
     * @param acc the <code>Account</code> to remove as default. 
     */
    public void removeAsDefault(Account acc){
        if(acc == null)
            return;
        
        // The default is cleared only if this account is the current default for its type.
        String defAccId = (String)defaultAccounts.get(acc.getType());
        if(defAccId != null && defAccId.equals(acc.getId()))
            defaultAccounts.remove(acc.getType());
    }//end of removeAsDefault method
    
    
    /**
     * Sets a default Account for
     * each type (like email,fs,http , etc...) it overwrites the curent one 
     * @param acc the <code>Account</code> to set as default 
     */
    public void setAsDefault(Account acc){
        if(acc == null)
            return;
        
        // Replaces any earlier default for the type. The change exists only in memory until the
        // next save.
        defaultAccounts.put(acc.getType(), acc.getId());
    }//end of setAsDefault method
    
    
    /**
     * Gets the number of hosts in App. 
     * @return the number of distinct hosts of all accounts 
     */
    public int getAcountsHostsCount(){
    	// Counts distinct non-null hosts. For example, accounts on hosts a, a and b count as 2.
    	HashSet set = new HashSet();
    	
    	 List list = this.getAllAccountList();
    	 for(int i=0;i<list.size();i++)
    	 {
    		 Account acc = (Account)list.get(i);
    		 String host = acc.getHost();
    		 if(host != null)
    			 set.add(host);
    	 }
    	 
    	 return set.size();
    }//end getAcountsHostsCount

    
    /**
     * Validates if App has more hosts then possible in License 
     * @return true if in score
     */
    public boolean validateMaxHosts() 
    {
        SiteManagment sm = SiteManagment.getInstance();
        ZalmerioManagment  zalmerioMgr = sm.getZalmerioManagment();
	
        int maxDS = zalmerioMgr.getAllowedNumberOfDS();
        // A negative allowance means no limit. The check fails only when the count is strictly
        // greater, so a count of 5 with a maximum of 5 passes.
        if(maxDS >= 0)
        {
            int currDSCount = getAcountsHostsCount();
            if(currDSCount > maxDS)
        	return false;
	}

        return true;
    }//end of validateMaxHosts method
    
    
    /**
     * Returns account from account book if equals members to this account
     * @param acc
     */
    public Account getAccountByProperties(Account acc){
        if(acc == null) return null;
        
        // When the id is already in the book, the argument itself is returned, not the stored
        // account.
        if(exsit(acc.getId()))
            return acc;
        
        AddressFilter filter = getFilterByAccount(acc);
        Account account = null;
        
        if(filter != null){
            List accounts = getAccountsByFilter(filter);
            // Among accounts of the same type, the first in name order with the same settings
            // wins. null means no match or an unsupported type.
            if(accounts != null && accounts.size() > 0){
                for(int i=0;i<accounts.size();i++){
                    account = (Account)accounts.get(i);
                    if(account.hasSameSettings(acc))
                        return account;
                }
                
                return null;
            }
        }
        
        return null;
    }
    
    
    /**
     * Return filter corresponding to type of account
     * @param acc
     */
    public AddressFilter getFilterByAccount(Account acc){
        if(acc == null)
            return null;
        
        String accountType = acc.getType();
        
        AddressFilter filter = null;
        
        if(accountType.equals("http"))
            filter = new HttpAccountFilter();
        else if(accountType.equals("ftp"))
            filter = new FTPAccountFilter();
        else if(accountType.equals("ssh"))
            filter = new TelnetAccountFilter();
        else if(accountType.equals("fs"))
            filter = new FSAccountFilter();
        else if(accountType.equals("email"))
            filter = new MailAccountFilter();
        else if(accountType.equals("db"))
            filter = new DBAccountFilter();
        else if(accountType.equals("sms"))
            filter = new SmsAccountFilter();
        else if(accountType.equals("jms"))
            filter = new JMSAccountFilter();
        else if(accountType.equals("snmp"))
            filter = new SNMPAccountFilter();
        else if(accountType.equals("remote"))
            filter = new RemoteXplgAccountFilter();
        else if(accountType.equals("auth")||accountType.equals("winEvent")||accountType.equals("winAuthentication"))
            filter = new WinAuthenticationAccountFilter();
        
        return filter;
    }//end of getFilterByAccount method
    
}//end of AddressBook class
