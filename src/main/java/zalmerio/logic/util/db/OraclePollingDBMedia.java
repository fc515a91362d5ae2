/*
 * Supplies the Oracle data source and pooled connection that the inherited connect method asks for
 * when it builds the shared pool. createConnectionPoolDataSource sets an
 * OracleConnectionPoolDataSource from the account's connection string, user name and password.
 * createPooledConnection wraps that source in the inner manager, which serves connections from an
 * Oracle connection cache; its close and listener methods do nothing.
 */
package zalmerio.logic.util.db;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

import oracle.jdbc.pool.OracleConnectionCacheImpl;
import oracle.jdbc.pool.OracleConnectionPoolDataSource;

public class OraclePollingDBMedia extends PoolingDBMedia {
	private static final long serialVersionUID = -9012066290436372592L;

	@Override
	protected synchronized ConnectionPoolDataSource createConnectionPoolDataSource()
			throws Exception {
		OracleConnectionPoolDataSource result = new OracleConnectionPoolDataSource();

		result.setURL(account.getConnectionString());
		result.setUser(account.getUserName());
		result.setPassword(account.getPassword());

		// Builds a connection cache over the data source; the instance is not kept
		new OracleConnectionCacheImpl(result);

		return result;
	}

	@Override
	protected PooledConnection createPooledConnection() throws Exception {
		ConnectionPoolDataSource poolDS = createConnectionPoolDataSource();
		// The cast relies on createConnectionPoolDataSource returning an
		// OracleConnectionPoolDataSource, as this class's version always does; an override
		// returning another type would throw ClassCastException here.
		PooledConnection result = new OraclePooledConnectionmanager(
				(OracleConnectionPoolDataSource) poolDS);
		return result;
	}

	protected class OraclePooledConnectionmanager implements PooledConnection {
		protected OracleConnectionCacheImpl ocacheimpl = null;

		public OraclePooledConnectionmanager(OracleConnectionPoolDataSource ds)
				throws Exception {
			// Each manager builds its own cache over the given source, and that cache serves every
			// getConnection call on this manager.
			ocacheimpl = new OracleConnectionCacheImpl(ds);
		}

		@Override
		public void addConnectionEventListener(ConnectionEventListener listener) {
		}

		@Override
		public void close() throws SQLException {
		}

		@Override
		public Connection getConnection() throws SQLException {
			// Connections come from the cache rather than from one physical connection, so
			// repeated calls may return different connections.
			return ocacheimpl.getConnection();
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
