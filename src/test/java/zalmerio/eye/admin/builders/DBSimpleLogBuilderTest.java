package zalmerio.eye.admin.builders;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.TestProduct;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;

/**
 * A database log over a query (hsqldb in memory): its default pattern comes from the query's
 * columns, and the rows are fetched into the log's data and read as records.
 */
public class DBSimpleLogBuilderTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** An in-memory hsqldb database of that name with the table EVENTS (TS, LVL, MSG) of two rows; connected. */
	public static DBMedia events(String db) throws Exception
	{
		DBAccount account = new DBAccount();
		account.setDriverName("org.hsqldb.jdbcDriver");
		account.setConnectionString("jdbc:hsqldb:mem:" + db);
		account.setUserName("sa");
		account.setPassword("");
		DBMedia media = new DBMedia();
		media.connect(account);
		Statement st = media.getConnection().createStatement();
		st.execute("CREATE TABLE EVENTS (TS TIMESTAMP, LVL VARCHAR(10), MSG VARCHAR(100))");
		st.execute("INSERT INTO EVENTS VALUES ('2024-01-01 10:00:00', 'INFO', 'started')");
		st.execute("INSERT INTO EVENTS VALUES ('2024-01-01 10:01:00', 'ERROR', 'failed')");
		return media;
	}

	/** The log's records: whether the first field is a date, and the other two. */
	static String records(LogBrowsingManager lbm)
	{
		StringBuilder sb = new StringBuilder();
		for (Object o : lbm.getRecordsResult(lbm.createQuery(10, 4)).getRecords())
		{
			Object[] f = ((zalmerio.eye.data.Record) o).getAllFields();
			sb.append(f[0] instanceof java.util.Date).append('|').append(f[1]).append('|').append(f[2]).append(';');
		}
		return sb.toString();
	}

	public static class Define
	{
		public static void main(String[] args) throws Exception
		{
			DBMedia media = events("events");
			DBAccount account = media.getAccount();

			DBSimpleLogBuilder builder = new DBSimpleLogBuilder();
			builder.setName("events");
			builder.setAccount(account);
			builder.setMedia(media);
			builder.setQuery("SELECT * FROM EVENTS");
			NameExpression files = new NameExpression();
			files.setDirectory(new File("dbdata").getAbsolutePath());
			files.setZalmerioNamePatternsStr("{string}");
			ArrayList list = new ArrayList();
			list.add(files);
			builder.setNameExprList(list);
			builder.updateBuilder();
			System.out.println("pattern=" + builder.DEFAULT_ZALMERIO_PATTERN);
			System.out.println("records=" + records(builder.getLogBrowserManager()));
			System.exit(0);
		}
	}

	@Test
	public void readsTheRowsOfAQueryByItsColumns() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.write(root, "license/license.lic", "Licensee=Acme\nSignature=00AB\n");
		String out = TestProduct.run(root, Define.class);
		assertEquals(out, "(-START_DELIM-){timestamp:TS,yyyy-MM-dd HH:mm:ss}(-DELIM-){string:LVL}(-DELIM-){string:MSG}(-END_DELIM-)",
				TestProduct.value(out, "pattern"));
		assertEquals(out, "true|INFO|started;true|ERROR|failed;", TestProduct.value(out, "records"));
	}
}
