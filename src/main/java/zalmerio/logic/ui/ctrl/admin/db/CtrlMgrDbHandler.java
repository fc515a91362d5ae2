/*
 * Checks and clears the control manager's persistence in the logic database, on top of the XML
 * handler's keeping of workspaces and sessions. setConfiguration picks the account id, and
 * getDbAccount resolves it through the address book on every call. Each check or delete opens its
 * own connection to that account and closes it before returning. The two delete methods share
 * deleteTransactions and differ only in the statement key and in whether a time bound is bound as
 * the second parameter.
 */
package zalmerio.logic.ui.ctrl.admin.db;

import java.sql.PreparedStatement;

import org.w3c.dom.Element;

import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.ui.ctrl.admin.xml.CtrlMgrXMLHandler;

/**
 * The control manager's handler when the transactions live in the logic database: workspaces and
 * data sessions are kept as by the XML handler, the medium is the database account (by default
 * "xpologicDB"), and clearing a session runtime also deletes its transactions from the database.
 */
public class CtrlMgrDbHandler extends CtrlMgrXMLHandler {

	public static final String ACCOUNT_ATT = "accountId";

	public static final String DEFAULT_ACCOUNT_ID = "xpologicDB";

	protected static final String CTRL_MGR_SQL_MODULE = "ctrlMgr";

	/**
	 * Stays at the default until setConfiguration reads the attribute; every later account lookup
	 * uses this id.
	 */
	protected String accountId = DEFAULT_ACCOUNT_ID;

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		// An element without the attribute gives the default id back.
		accountId = XMLUtil.getAttribute(elem, ACCOUNT_ATT, DEFAULT_ACCOUNT_ID);
	}

	public DBAccount getDbAccount() {
		Object acc = AddressBook.getInstance().getAccountById(accountId);
		// Null both when the address book has no account with this id and when the account is not
		// a database account; callers treat null as failure.
		return acc instanceof DBAccount ? (DBAccount) acc : null;
	}

	/**
	 * @return true when the database account answers
	 */
	public boolean persistencyMediumOk() {
		DBAccount account = getDbAccount();
		if (account == null) {
			return false;
		}
		// A fresh connection is opened only to prove the account answers, then closed at once.
		DBMedia db = new DBMedia();
		if (!db.connect(account)) {
			return false;
		}
		db.close();
		return true;
	}

	public boolean deleteAllTransactionFromSessionRuntime(String sessionRunId) {
		// -1 tells deleteTransactions not to bind a time, so only the session runtime id is bound.
		return deleteTransactions(sessionRunId, "deleteAllTransactionFromSessionRuntime", -1);
	}

	/**
	 * Deletes the transactions of the runtime older than the time to keep (ms).
	 */
	public boolean deleteAllTransactionFromSessionRuntimeByTime(String sessionRunId, long timeToKeep) {
		// The bound time is a cut-off, not a duration: for a current time of 1,000,000 ms and
		// timeToKeep 600,000 the cut-off is 400,000.
		return deleteTransactions(sessionRunId, "deleteAllTransactionFromSessionRuntimeByTime", System.currentTimeMillis() - timeToKeep);
	}

	protected boolean deleteTransactions(String sessionRunId, String sqlKey, long olderThan) {
		DBAccount account = getDbAccount();
		if (account == null) {
			return false;
		}
		DBMedia db = new DBMedia();
		if (!db.connect(account)) {
			return false;
		}
		PreparedStatement ps = null;
		try {
			ps = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, CTRL_MGR_SQL_MODULE, sqlKey));
			ps.setString(1, sessionRunId);
			// Only the timed delete gets a second parameter; the -1 from the full delete skips it.
			if (olderThan >= 0) {
				ps.setLong(2, olderThan);
			}
			ps.executeUpdate();
			return true;
		} catch (Exception e) {
			log.error("Failed to delete the transactions of session runtime " + sessionRunId, e);
			return false;
		} finally {
			// Close failures are swallowed so the connection below is always closed and the
			// outcome already chosen stands.
			if (ps != null) try { ps.close(); } catch (Exception e) {}
			db.close();
		}
	}
}
