/*
 * Holds the SQL text and database account used by a database-backed principal searcher, read from
 * and written back to an XML element on top of the base JAAS configuration. setConfiguration
 * resolves the account from an "Account" child: first by id through the AddressBook singleton,
 * then by a case-insensitive name match among DBAccount entries, and only if both fail does it
 * build a new DBAccount from that element. updateConfiguration writes the sql attribute and
 * appends the account's element. createDBConf loads an instance from a path, falling back to a
 * default path.
 */
package zalmerio.eye.jaas.db;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.jaas.base.ZalmerioJaasConfiguration;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.util.XMLUtil;

public class DBPrincipalSearcherConfiguration extends ZalmerioJaasConfiguration{

	
	public static final String SQL_ATT = "sql";
	
	protected String sql = "";
	
	protected DBAccount dbAccount;
	
	
	public DBAccount getDbAccount() {
		return dbAccount;
	}

	
	public void setDbAccount(DBAccount dbAccount) {
		this.dbAccount = dbAccount;
	}

	
	public String getSql() {
		return sql;
	}

	
	public void setSql(String sql) {
		this.sql = sql;
	}
	
	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		
		// A missing sql attribute yields the empty string, matching the field's default.
		sql = XMLUtil.getAttribute(elem, SQL_ATT, "");
		
		Element e = XMLUtil.getFirstElementByTagName(elem, "Account");
		// With no Account child, dbAccount keeps whatever value it held before this call.
		if(e != null){
			AddressBook book = AddressBook.getInstance();
			String id = XMLUtil.getAttribute(e, "id", null);
			if(id != null){
				dbAccount = (DBAccount)book.getAccountById(id);
			}

			//fall back to lookup by account name
			if(dbAccount == null){
				String name = XMLUtil.getAttribute(e, "name", null);
				if(name != null){
					List list = book.getAllAccountList();
					for(int i=0;i < list.size();i++){
						Account acc = (Account)list.get(i);
						// The first account whose name matches ignoring case and which is a
						// DBAccount wins; a matching account of another type is skipped and the
						// search goes on.
						if(name.equalsIgnoreCase(acc.getAccountName())){
							if(acc instanceof DBAccount){
								dbAccount = (DBAccount)acc;
								break;
							}
						}
					}
				}
			}
			
			//no existing account found, build one from the element
			if(dbAccount == null){
				dbAccount = new DBAccount();
				dbAccount.setConfiguration(e);
			}
		}
	}

	@Override
	public void updateConfiguration(Document doc, Element elem) {
		super.updateConfiguration(doc, elem);
		
		elem.setAttribute(SQL_ATT, sql);
		
		// The account element is written only when an account is set, so a configuration read
		// without an Account child writes none back.
		if(dbAccount != null){
			Element e = dbAccount.getConfiguration(doc);
			if(e != null){
				elem.appendChild(e);
			}
		}
	}
	
	public static DBPrincipalSearcherConfiguration createDBConf(String confPath){
		// A null or empty path both select the default configuration file.
		if(confPath == null || confPath.length() == 0){
			confPath = "conf/general/security/dbSearhcerConf.xml";
		}
		
		return (DBPrincipalSearcherConfiguration)createConf(confPath , new DBPrincipalSearcherConfiguration());
	}
}
