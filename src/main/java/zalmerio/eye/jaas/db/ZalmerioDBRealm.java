/*
 * Keeps the memory realm's three XML repositories in the database table ZALMERIO_REALM, one row
 * per repository, keyed by NAME with the XML text in DATA. load copies the rows into files in a
 * temporary directory and lets the memory realm parse those files. Each save method lets the
 * memory realm write its file, then copies that file back into its row. Manual and timed reloads
 * share the synchronized load, and change detection always reports no change.
 */
package zalmerio.eye.jaas.db;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

import zalmerio.eye.jaas.base.ZalmerioMemoryRealm;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;

/**
 * A realm kept in a database: the users, groups and policies repositories (the same XML as the
 * memory realm's files) are rows of the table ZALMERIO_REALM (NAME, DATA). They are read into
 * work files that the memory realm loads, and written back to the table on every change.
 */
public class ZalmerioDBRealm extends ZalmerioMemoryRealm
{
	protected static Logger log = Logger.getLogger(ZalmerioDBRealm.class);

	public static final String REALM_TABLE = "ZALMERIO_REALM";
	protected static final String USERS = "users";
	protected static final String GROUPS = "groups";
	protected static final String POLICIES = "policies";

	protected DBAccount dbAccount;
	protected Timer updateTimer;

	public ZalmerioDBRealm(DBAccount dbAccount)
	{
		this.dbAccount = dbAccount;
		try
		{
			// createTempFile gives a unique name; deleting that file and making a directory in its
			// place yields a unique work directory.
			File dir = File.createTempFile("dbRealm", "");
			dir.delete();
			dir.mkdirs();
			// deleteOnExit removes entries in reverse order of registration, so the files
			// registered after the directory go first and the directory is empty when its turn
			// comes.
			dir.deleteOnExit();
			usersFile = new File(dir, USERS + ".xml");
			groupsFile = new File(dir, GROUPS + ".xml");
			policiesFile = new File(dir, POLICIES + ".xml");
			usersFile.deleteOnExit();
			groupsFile.deleteOnExit();
			policiesFile.deleteOnExit();
		}
		catch (Exception e)
		{
			log.error("Failed to create the db realm work files", e);
		}
	}

	protected DBMedia connect() throws Exception
	{
		DBMedia media = new DBMedia();
		// Connection failures become an exception carrying the media's last error, so load fails,
		// while writeRow only logs.
		if (!media.connect(dbAccount))
			throw new Exception("Failed to connect to the realm database: " + media.getLastErrorMessage());
		return media;
	}

	/**
	 * Reads the three repositories from the database, then loads them.
	 */
	public synchronized void load() throws Exception
	{
		DBMedia media = connect();
		try
		{
			Connection conn = media.getConnection();
			createTableIfMissing(conn);
			// Policies, then groups, then users are copied. All three files are in place, and the
			// connection is closed, before super.load parses them.
			readRow(conn, POLICIES, policiesFile);
			readRow(conn, GROUPS, groupsFile);
			readRow(conn, USERS, usersFile);
		}
		finally
		{
			media.close();
		}
		super.load();
	}

	protected void createTableIfMissing(Connection conn)
	{
		Statement st = null;
		try
		{
			st = conn.createStatement();
			// Probes the table with a query that matches no row. Any error, not only a missing
			// table, leads to the CREATE attempt.
			st.executeQuery("SELECT NAME FROM " + REALM_TABLE + " WHERE 1=0").close();
		}
		catch (Exception e)
		{
			try
			{
				// NAME holds the repository name (users, groups or policies), and DATA holds its
				// whole XML text.
				st.executeUpdate("CREATE TABLE " + REALM_TABLE + " (NAME VARCHAR(32) PRIMARY KEY, DATA LONGVARCHAR)");
			}
			catch (Exception e2)
			{
				log.error("Failed to create the realm table " + REALM_TABLE, e2);
			}
		}
		finally
		{
			try { if (st != null) st.close(); } catch (Exception e) {}
		}
	}

	protected void readRow(Connection conn, String name, File file) throws Exception
	{
		PreparedStatement ps = conn.prepareStatement("SELECT DATA FROM " + REALM_TABLE + " WHERE NAME = ?");
		try
		{
			ps.setString(1, name);
			ResultSet rs = ps.executeQuery();
			String data = rs.next() ? rs.getString(1) : null;
			rs.close();
			// A missing row or empty DATA deletes the work file, so no copy from an earlier load
			// is left behind.
			if (data == null || data.length() == 0)
			{
				file.delete();
				return;
			}
			OutputStream out = new FileOutputStream(file);
			try
			{
				// Written as UTF-8, the same encoding writeRow uses when it reads the file back.
				out.write(data.getBytes("UTF-8"));
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			ps.close();
		}
	}

	protected void writeRow(String name, File file)
	{
		try
		{
			// The whole file is read into a buffer of its length. The loop repeats reads because
			// one read may return fewer bytes, and it stops early at end of file.
			byte[] buf = new byte[(int) file.length()];
			InputStream in = new FileInputStream(file);
			try
			{
				int off = 0;
				while (off < buf.length)
				{
					int n = in.read(buf, off, buf.length - off);
					if (n < 0)
						break;
					off += n;
				}
			}
			finally
			{
				in.close();
			}
			String data = new String(buf, "UTF-8");
			DBMedia media = connect();
			try
			{
				Connection conn = media.getConnection();
				createTableIfMissing(conn);
				// Update first, and insert only when no row matched. The first save of a
				// repository therefore creates its row, and later saves replace DATA.
				PreparedStatement ps = conn.prepareStatement("UPDATE " + REALM_TABLE + " SET DATA = ? WHERE NAME = ?");
				ps.setString(1, data);
				ps.setString(2, name);
				int count = ps.executeUpdate();
				ps.close();
				if (count == 0)
				{
					ps = conn.prepareStatement("INSERT INTO " + REALM_TABLE + " (NAME, DATA) VALUES (?, ?)");
					ps.setString(1, name);
					ps.setString(2, data);
					ps.executeUpdate();
					ps.close();
				}
			}
			finally
			{
				media.close();
			}
		}
		catch (Exception e)
		{
			// Errors are only logged; the work file keeps the change while the row does not.
			log.error("Failed to save the realm " + name + " to the database", e);
		}
	}

	protected void savePolicies()
	{
		// The memory realm writes the work file first, and then its contents are copied to the
		// row; groups and users follow the same order.
		super.savePolicies();
		writeRow(POLICIES, policiesFile);
	}

	protected void saveGroups()
	{
		super.saveGroups();
		writeRow(GROUPS, groupsFile);
	}

	protected void saveUsers()
	{
		super.saveUsers();
		writeRow(USERS, usersFile);
	}

	/**
	 * Reloads the realm from the database every period.
	 * @param period in milliseconds
	 */
	public synchronized void startUpdateRealm(long period)
	{
		// Restarting cancels the previous timer, so only one reload schedule runs.
		if (updateTimer != null)
			updateTimer.cancel();
		// A daemon timer, so it does not keep the JVM alive. The first reload comes after one
		// period; a period of 60000, for example, gives one reload a minute.
		updateTimer = new Timer("ZalmerioDBRealm update", true);
		updateTimer.schedule(new TimerTask()
		{
			public void run()
			{
				try
				{
					// Calls the synchronized load, so a reload waits for any other load or timer
					// restart on this realm.
					load();
				}
				catch (Exception e)
				{
					log.error("Failed to update the db realm", e);
				}
			}
		}, period, period);
	}

	public void dispose()
	{
		// Stops the reload timer before the memory realm releases its state.
		if (updateTimer != null)
			updateTimer.cancel();
		super.dispose();
	}

	/**
	 * The database is the store, so only a reload tells of its changes.
	 */
	public boolean isRealmChanged(boolean doUpdate)
	{
		// Always false, so callers never reload through this check; only load and the timer read
		// the database.
		return false;
	}
}
