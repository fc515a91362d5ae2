/*
 * Supplies the SQL Server data source that the inherited connect method pools, set from the
 * account's user name, password, database name and server host. This class does not override
 * createPooledConnection, so the base version asks this data source directly for its pooled
 * connection.
 */
package zalmerio.logic.util.db;

import com.microsoft.jdbcx.sqlserver.SQLServerDataSource;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

public class SQLServerPollingDBMedia extends PoolingDBMedia {
	private static final long serialVersionUID = 7189181453314148617L;

	@Override
	protected synchronized ConnectionPoolDataSource createConnectionPoolDataSource()
			throws Exception {
		SQLServerDataSource result = new SQLServerDataSource();
		result.setUser(account.getUserName());
		result.setPassword(account.getPassword());
		result.setDatabaseName(getPoolingAccount().getDbName());
		// No connection string is set here; the server host and database name address the database
		// instead, and both are among the pool settings, so changing either one replaces the
		// shared pool.
		result.setServerName(getPoolingAccount().getServerHost());

		return result;
	}

	protected class SQLServerPooledConnectionmanager implements PooledConnection {
		protected ConnectionPoolDataSource ds = null;

		public SQLServerPooledConnectionmanager(ConnectionPoolDataSource ds)
				throws Exception {
			this.ds = ds;
		}

		@Override
		public void addConnectionEventListener(ConnectionEventListener listener) {
		}

		@Override
		public void close() throws SQLException {
		}

		@Override
		public Connection getConnection() throws SQLException {
			return null;
		}

		@Override
		public void removeConnectionEventListener(
				ConnectionEventListener listener) {
		}

		@Override
		public void addStatementEventListener(StatementEventListener listener) {
		}

		@Override
		public void removeStatementEventListener(
				StatementEventListener listener) {
		}
	}
}
