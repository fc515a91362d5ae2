/*
 * Accepts database accounts except the one with id defaultSqlDb; the id is read only for accounts
 * of database type.
 */
package zalmerio.eye.media.db;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressFilter;

public class DBAccountFilter implements AddressFilter
{

	public boolean isAccepted(Account acc)
	{
		return (acc.getType().equals(DBAccount.TYPE_DB) && !acc.getId().equals("defaultSqlDb")) ? true : false;
	}

}
