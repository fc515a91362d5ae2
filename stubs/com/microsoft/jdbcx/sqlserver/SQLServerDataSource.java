/*
 * Stand-in for the pooled data source of the old Microsoft SQL Server 2000 JDBC driver
 * (com.microsoft.jdbcx.sqlserver.SQLServerDataSource), which no package registry serves. It keeps
 * the settings it is given and opens its connections through java.sql.DriverManager with the URL
 * of that driver, so it works with whatever SQL Server driver is registered for that URL.
 */
package com.microsoft.jdbcx.sqlserver;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

public class SQLServerDataSource implements ConnectionPoolDataSource {

	public static final String URL_PREFIX = "jdbc:microsoft:sqlserver://";

	protected String user;
	protected String password;
	protected String databaseName;
	protected String serverName;
	protected int portNumber = 1433;
	protected int loginTimeout = 0;
	protected PrintWriter logWriter;

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	/**
	 * @return the driver URL, for example "jdbc:microsoft:sqlserver://host:1433;DatabaseName=db"
	 */
	public String getURL() {
		StringBuilder url = new StringBuilder(URL_PREFIX).append(serverName).append(":").append(portNumber);
		if (databaseName != null && databaseName.length() > 0) {
			url.append(";DatabaseName=").append(databaseName);
		}
		return url.toString();
	}

	public PooledConnection getPooledConnection() throws SQLException {
		return getPooledConnection(user, password);
	}

	public PooledConnection getPooledConnection(String user, String password) throws SQLException {
		if (loginTimeout > 0) {
			DriverManager.setLoginTimeout(loginTimeout);
		}
		return new SimplePooledConnection(DriverManager.getConnection(getURL(), user, password));
	}

	public PrintWriter getLogWriter() {
		return logWriter;
	}

	public void setLogWriter(PrintWriter out) {
		this.logWriter = out;
	}

	public void setLoginTimeout(int seconds) {
		this.loginTimeout = seconds;
	}

	public int getLoginTimeout() {
		return loginTimeout;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * One physical connection handed out again and again; closing it tells the listeners.
	 */
	protected static class SimplePooledConnection implements PooledConnection {
		protected Connection connection;
		protected List listeners = new ArrayList();

		protected SimplePooledConnection(Connection connection) {
			this.connection = connection;
		}

		/**
		 * Returns the physical connection itself, so closing it closes that connection and fires
		 * no event; under the javax.sql contract this gives a handle whose close fires
		 * connectionClosed and keeps the physical connection.
		 */
		public Connection getConnection() throws SQLException {
			if (connection == null) {
				throw new SQLException("Pooled connection is closed");
			}
			return connection;
		}

		public void close() throws SQLException {
			if (connection != null) {
				connection.close();
				connection = null;
				for (int i = 0; i < listeners.size(); i++) {
					((ConnectionEventListener) listeners.get(i)).connectionClosed(new ConnectionEvent(this));
				}
			}
		}

		public void addConnectionEventListener(ConnectionEventListener listener) {
			listeners.add(listener);
		}

		public void removeConnectionEventListener(ConnectionEventListener listener) {
			listeners.remove(listener);
		}

		/**
		 * Statement listeners are dropped here, whereas the javax.sql contract tells them when a
		 * pooled statement is closed or fails.
		 */
		public void addStatementEventListener(StatementEventListener listener) {
		}

		public void removeStatementEventListener(StatementEventListener listener) {
		}
	}
}
