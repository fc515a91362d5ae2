package zalmerio.logic.util.db;

import java.util.Arrays;
import java.util.List;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;

public abstract class PoolingDBMedia extends DBMedia {
	/**
	 * Static, so one pooled connection serves every instance and subclass that connects with the
	 * settings it was created from (poolConSettings); other settings replace it.
	 */
	protected static PooledConnection poolCon;
	protected static List poolConSettings;
	static Class poolingDBMediaClass;

	protected abstract ConnectionPoolDataSource createConnectionPoolDataSource()
			throws Exception;

	protected PooledConnection createPooledConnection() throws Exception {
		ConnectionPoolDataSource poolDS = createConnectionPoolDataSource();
		// Obtain a pooled connection from the data source
		return poolDS.getPooledConnection();
	}

	protected PoolingDBAccount getPoolingAccount() {
		return (PoolingDBAccount) account;
	}

	/** What a pooled connection is created from: the account's database, server and login. */
	protected List getPoolSettings() {
		PoolingDBAccount acc = getPoolingAccount();
		return Arrays.asList(new Object[] { acc.getConnectionString(), acc.getServerHost(), acc.getDbName(),
				acc.getUserName(), acc.getPassword() });
	}

	@Override
	public boolean connect(Account _account) {
		// A null or non-pooling account returns false and leaves the shared pool untouched.
		if (_account != null && _account instanceof PoolingDBAccount) {
			this.account = (PoolingDBAccount) _account;
			dbStatus = new JobStatus();
			try {
				dbStatus.addStatus("Connecting");
				// the pooled connection is shared by all instances of the same settings
				synchronized (PoolingDBMedia.class) {

					// An open connection from the existing pool of the same settings is reused; a
					// closed one or other settings cause the shared pool to be replaced.
					if (poolCon != null && getPoolSettings().equals(poolConSettings)) {
						conn = poolCon.getConnection();
						if (!conn.isClosed())
							return true;
					}

					poolCon = createPooledConnection();
					poolConSettings = getPoolSettings();
					if (poolCon != null)
						conn = poolCon.getConnection();

				}
			} catch (Exception e) {
				// The user name is added only when non-empty; the password is never put in the
				// message.
				if (account.getUserName() != null
						&& !account.getUserName().equals("")) {
					errorMessage = "Failed to connect to database: connection string = "
							+ account.getConnectionString()
							+ " User Name: "
							+ account.getUserName();
				} else {
					errorMessage = "Failed to connect to database: connection string = "
							+ account.getConnectionString();
				}
				e.printStackTrace();
				dbStatus.addStatus("Connection Failed");
				dbStatus.setFailed(true);
				return false;
			}

			dbStatus.addStatus("DB Connected");
			return true;
		} else
			return false;
	}

}
