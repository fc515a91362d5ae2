/*
 * Builds a new DB media, manager and SQL transformer on every call and caches nothing. Each caller
 * gets its own media, bound to the given account, and a manager bound to the given log.
 */
package zalmerio.eye.media.db;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.transform.SQLTransformer;

/**
 * Builds the DB managers that copy the records of a log into a database table
 */
public class DBHelper
{
	/**
	 * A manager with a DB media of the account, the log and an SQL transformer of its records
	 */
	public static DBManager getDBManager(DBAccount account, LogBrowsingManager lbm)
	{
		DBMedia media = new DBMedia();
		media.setAccount(account);
		DBManager manager = new DBManager();
		manager.setMedia(media);
		manager.setLogBrowsingManager(lbm);
		manager.setTrans(new SQLTransformer());
		return manager;
	}
}
