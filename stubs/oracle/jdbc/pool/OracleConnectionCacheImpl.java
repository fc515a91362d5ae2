/*
 * Stand-in for OracleConnectionCacheImpl, the connection cache of old Oracle JDBC drivers (gone
 * from the drivers that a package registry serves). It hands out the connections of pooled
 * connections taken from the data source, reusing a pooled connection once its connection is
 * closed.
 */
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

public class OracleConnectionCacheImpl implements ConnectionEventListener
{
	private final ConnectionPoolDataSource dataSource;
	private final List idle = new ArrayList();

	public OracleConnectionCacheImpl(ConnectionPoolDataSource dataSource)
	{
		this.dataSource = dataSource;
	}

	public synchronized Connection getConnection() throws SQLException
	{
		PooledConnection pooled = idle.isEmpty() ? null : (PooledConnection) idle.remove(idle.size() - 1);
		if (pooled == null)
		{
			pooled = dataSource.getPooledConnection();
			pooled.addConnectionEventListener(this);
		}
		return pooled.getConnection();
	}

	public synchronized void connectionClosed(ConnectionEvent event)
	{
		idle.add(event.getSource());
	}

	public synchronized void connectionErrorOccurred(ConnectionEvent event)
	{
		idle.remove(event.getSource());
	}
}
