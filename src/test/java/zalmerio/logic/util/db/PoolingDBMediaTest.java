package zalmerio.logic.util.db;

import static org.junit.Assert.assertEquals;

import javax.sql.ConnectionPoolDataSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.microsoft.jdbcx.sqlserver.SQLServerDataSource;

import zalmerio.eye.TestProduct;

/**
 * Pooled database media: two accounts on two databases each get connections to their own
 * database.
 */
public class PoolingDBMediaTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A pooling media whose data source opens the account's connection string (an hsqldb one here). */
	public static class Scenario extends PoolingDBMedia
	{
		protected ConnectionPoolDataSource createConnectionPoolDataSource()
		{
			final String url = account.getConnectionString();
			SQLServerDataSource ds = new SQLServerDataSource()
			{
				public String getURL()
				{
					return url;
				}
			};
			ds.setUser(account.getUserName());
			ds.setPassword(account.getPassword());
			return ds;
		}

		static String connect(String db) throws Exception
		{
			PoolingDBAccount account = new PoolingDBAccount();
			account.setConnectionString("jdbc:hsqldb:mem:" + db);
			account.setUserName("sa");
			account.setPassword("");
			Scenario media = new Scenario();
			return media.connect(account) + " " + media.getConnection().getMetaData().getURL();
		}

		public static void main(String[] args) throws Exception
		{
			Class.forName("org.hsqldb.jdbcDriver");
			System.out.println("first=" + connect("first"));
			System.out.println("second=" + connect("second"));
			System.exit(0);
		}
	}

	@Test
	public void eachAccountGetsItsOwnDatabase() throws Exception
	{
		String out = TestProduct.run(TestProduct.make(tmp.getRoot()), Scenario.class);
		assertEquals(out, "true jdbc:hsqldb:mem:first", TestProduct.value(out, "first"));
		assertEquals(out, "true jdbc:hsqldb:mem:second", TestProduct.value(out, "second"));
	}
}
