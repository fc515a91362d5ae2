/*
 * Base for database-backed configuration sections: holds a change counter that subclasses advance
 * while loading and pass to change checks, and finds a DBMedia for the repository's data account.
 */
package zalmerio.logic.brain.admin.db;

import java.sql.SQLException;

import org.apache.log4j.Logger;

import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.util.LogicDBUtil;
import zalmerio.logic.util.LogicMediaManager;

public abstract class DBConfigurationBuilder {

	protected Logger log = Logger.getLogger(getClass());
	/**
	 * Highest change counter seen so far; 0 after construction or resetCounter.
	 */
	protected int counter = 0;

	public DBConfigurationBuilder() {
		super();
	}
	
	public abstract void loadConfiguration(DBMedia db);
	public abstract void saveConfiguration(DBMedia db);
	protected DBMedia getAdminMedia() {
		return LogicMediaManager.getInstance().getDBMedia(BrainConfigurationRepository.getRepository().getDbDataAccount());
	}
	/**
	 * Prefers the media LogicMediaManager holds for the repository's data account; otherwise opens
	 * a new connection, returning null when there is no account or the connect fails.
	 */
	protected DBMedia getMedia() {
		DBMedia result = getAdminMedia();
		if (result != null) return result;
		
		DBAccount account = BrainConfigurationRepository.getRepository().getDbDataAccount();
		if (account != null) {
			result = new DBMedia();
			if (!result.connect(account)) return null;
		}
		
		return result;
	}
	/**
	 * Reports no change when no media can be obtained.
	 */
	public boolean isConfigurationChanged() {
		boolean result = false;
		DBMedia db = getMedia();
		if (db != null) {
			result = isConfigurationChanged(db);
			db.close();
		}
		return result;
	}
	/**
	 * Default reports no change; subclasses override with their own SQL key.
	 */
	public boolean isConfigurationChanged(DBMedia db) {
		return false;
	}
	public boolean isConfigurationChanged(DBMedia db, String sqlModuleName, String sqlKey) {

		try {
			// SQL errors are logged and reported as no change.
			return LogicDBUtil.isConfigurationChanged(db, sqlModuleName, sqlKey, counter);
		} catch(SQLException e) {
			log.error("Failed to check if configuration was changed for sql ("+sqlModuleName+","+sqlKey+") and counter "+counter,e);
			return false;
		}
	}
	public void resetCounter() {
		counter = 0;
	}
}
