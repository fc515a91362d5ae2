package zalmerio.config.env;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;
import zalmerio.eye.util.XMLUtil;

/**
 * DB based implementation of the zalmerio Environment interface. It loads and 
 * saves environment variables to Zalmerio DB using an account. It is designed 
 * to be used collecting environment variables defined in any account (not necessary
 * the Zalmerio site account). It could be used by any zalmerio site to collect values 
 * defined on another zalmerio site. An example use could be to gather any physical 
 * files location on one site and gather them on another site on another machine or
 * another DB
 *
 * The structure of the configuration element in XML format is:
 * 
 * <Environment class="zalmerio.config.env.ZalmerioDbEnvironment">
 * 		<Account name="env_accunt"/>
 * </Environment> 
 *
 */
public class ZalmerioDbEnvironment extends ZalmerioMemoryEnvironment {

	protected final static String ZALMERIO_DB_ENV_SQL_MODULE = "zalmerioEnvironment";
	
	private static Logger log = Logger.getLogger(ZalmerioDbEnvironment.class);
 
	protected DBAccount account = null;
	protected DBMedia media = null;
	
	/**
	 * Lazily resolves the DB media for the configured account, checking again under the account's
	 * lock so concurrent callers create it only once. The result is null while no account is set.
	 */
	protected DBMedia getMedia()
	{
		if(media == null && account != null)
		{
			synchronized(account)
			{
				if(media == null) { 
					this.media = (DBMedia)MediaManager.newInstace().getMediaByAccount(account);
					
					if(this.media != null) {
						this.media.setAccount(this.account);
					} 
				}
			}
		}
		
		return this.media;
	}
	
	/**
	 * The superclass constructor already ran loadEnvironmentVars before setConfiguration, when
	 * there was no account yet, so that load produced an empty set. This reload is the first one
	 * that reads the DB.
	 */
	public void init()
	{
		loadEnvironmentVars();
	}

	

	/**
	 * Replaces the variables with the rows returned by "getEnvVars", where column 1 is the key and
	 * column 2 the value. Rows with a null key or value are skipped. An unreachable DB gives an
	 * empty set, and a failure partway keeps the rows read so far.
	 */
	public synchronized void loadEnvironmentVars() {
     
		DBMedia db = getMedia();
		Properties prop = new Properties();
		
		if(db!=null && db.connect())
        {
			try {
				
				PreparedStatement stmt = db.getConnection().prepareStatement
										(SQLManager.getInstance().getSql(db, ZALMERIO_DB_ENV_SQL_MODULE, "getEnvVars"));
				ResultSet rs = stmt.executeQuery();
				while(rs.next())
                {
                    String key = rs.getString(1);
                    String value = rs.getString(2);
                    
                    if(key != null && value != null)
                    	prop.put(key,value);
                }
                
				rs.close();
				stmt.close();
			
			} catch (Exception e) {  
				log.error("failed to load Zalmerio environment variables",e);
			} finally {  
				db.close();
			}
        }
		
		this.envVariables = prop;
	}

	/**
	 * The account is looked up by id first, then as the first DBAccount whose name matches without
	 * regard to case. If neither is found, a new DBAccount is built from the Account element
	 * itself. Without an Account element the current account is kept.
	 */
	public void setConfiguration(Element elem) {
    	Element e = XMLUtil.getFirstElementByTagName(elem, "Account");
    	if(e != null)
    	{
    		AddressBook book = AddressBook.getInstance();
    		String id = XMLUtil.getAttribute(e,"id",null);
    		if(id != null)
    			account = (DBAccount)book.getAccountById(id);
    		
    		if(account == null)
    		{
    			String name = XMLUtil.getAttribute(e, "name", null);
    			if(name != null)
    			{
    				List list = book.getAllAccountList();
    				for(int i=0; i<list.size(); i++)
    				{
    					Account acc = (Account)list.get(i);
    					if(name.equalsIgnoreCase(acc.getAccountName()) && acc instanceof DBAccount)
    					{
    						account = (DBAccount)acc;
    						break;
    					}
    				}
    			}
    		}
    		
    		if(account == null)
    		{
    			account = new DBAccount();
    			account.setConfiguration(e);
    		}
    	}
	}

	/**
	 * The stored set is rewritten in full. Every row is deleted, then one row is inserted per
	 * in-memory variable, and a value that is not a String is written as "".
	 */
	public synchronized void saveEnvironmentVars() {
		DBMedia db = getMedia();
		
		if(db!=null && db.connect())
        {
			Connection conn = null;
			boolean autoCommit = true;
			try {
				conn = db.getConnection();
				autoCommit = conn.getAutoCommit();
				conn.setAutoCommit(false);
				
				//delete all vars
				PreparedStatement stmt = db.getConnection().prepareStatement
							(SQLManager.getInstance().getSql(db, ZALMERIO_DB_ENV_SQL_MODULE, "deleteAllEnvVars"));
				stmt.execute();
				
				//insert new ones
				stmt = db.getConnection().prepareStatement
							(SQLManager.getInstance().getSql(db, ZALMERIO_DB_ENV_SQL_MODULE, "addEnvVar"));
			
		        Iterator it = this.envVariables.keySet().iterator();
		        String key = null;
		        String value = null;
		        
		        while(it.hasNext())
		        {
		        	key = (String)it.next();
		        	value = this.envVariables.getProperty(key,"");
		        	stmt.setString(1, key);
		        	stmt.setString(2, value);
		        	stmt.execute();
		        }
		        
				stmt.close();
				conn.commit();
			
			} catch (Exception e) {  
				log.error("failed to load Zalmerio environment variables",e);
				if(conn != null) {
					try { conn.rollback(); } catch (Exception re) { log.error("rollback of Zalmerio environment variables failed", re); }
				}
			} finally {  
				if(conn != null) {
					try { conn.setAutoCommit(autoCommit); } catch (Exception ae) { log.error("could not restore auto-commit", ae); }
				}
				db.close();
			}
        }
	}

	public Element getConfiguration(Document doc) {
		return null;
	}

}
