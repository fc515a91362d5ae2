/*
 * Makes every read of DbTransactionHandler run unchanged but with the hsql statements, by
 * overriding only the statement lookup.
 */
package zalmerio.logic.ui.data.hsql;

import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.data.DbTransactionHandler;

/**
 * The session-bound transaction reads of the views, reports and dashboards on an hsqldb account,
 * which the repository handler factory creates for the database type "hsql" (the account's driver
 * type, or its database type for a data source or other driver): the statements of the hsql
 * "applicationTransaction" module, whatever the driver type of the account.
 */
public class HsqlDbTransactionHandler extends DbTransactionHandler {

	public HsqlDbTransactionHandler(DataSessionRuntime dataSessionRuntime) {
		super(dataSessionRuntime);
	}

	protected String getSql(DBMedia db, String key) {
		// Uses the fixed database type "hsql" rather than deriving it from the connection, so the
		// driver in use does not change the statements.
		return SQLManager.getInstance().getSql("hsql", APPLICATION_TRANSACTION_SQL_MODULE, key);
	}
}
