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
		return records(lbm, 10, 4);
	}

	/** The same for a query of that size and type. */
	static String records(LogBrowsingManager lbm, int number, int type)
	{
		StringBuilder sb = new StringBuilder();
		for (Object o : lbm.getRecordsResult(lbm.createQuery(number, type)).getRecords())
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

	/** The same table read online, with the sequence columns of the argument (none by default): first page, the page before it, last pages (the first followed by the current page again), previous page. */
	public static class Online
	{
		public static void main(String[] args) throws Exception
		{
			DBMedia media = events("online");
			OnlineDBSimpleLogBuilder builder = new OnlineDBSimpleLogBuilder();
			builder.setName("online");
			builder.setAccount(media.getAccount());
			builder.setMedia(media);
			builder.setQuery("SELECT * FROM EVENTS");
			if (args.length > 0)
				builder.setSeqColumns(args[0]);
			builder.updateBuilder();
			LogBrowsingManager lbm = builder.getLogBrowserManager();
			System.out.println("records=" + records(lbm));
			records(lbm, 1, 1);
			System.out.println("last=" + records(lbm, 10, 3));
			records(lbm, 1, 2);
			System.out.println("last1=" + records(lbm, 1, 3));
			System.out.println("prev1=" + records(lbm, 1, 1));
			System.exit(0);
		}
	}

	/** The same table read online with its original data, through a pattern whose message field takes its length from a header. */
	public static class OnlineOriginalData
	{
		public static void main(String[] args) throws Exception
		{
			DBMedia media = events("original");
			media.getConnection().createStatement().execute("UPDATE EVENTS SET MSG = '7#started' WHERE LVL = 'INFO'");
			OnlineDBSimpleLogBuilder builder = new OnlineDBSimpleLogBuilder();
			builder.setName("original");
			builder.setAccount(media.getAccount());
			builder.setMedia(media);
			builder.setQuery("SELECT * FROM EVENTS");
			builder.setUsePattern(false);
			builder.setZalmerioPattern("(-START_DELIM-){timestamp:TS,yyyy-MM-dd HH:mm:ss}(-DELIM-){string:LVL}(-DELIM-){string:MSG,charsLength=(\\d+)#}(-END_DELIM-)");
			builder.buildPatternFields();
			builder.updateBuilder();
			LogBrowsingManager lbm = builder.getLogBrowserManager();
			lbm.setAddOrigDataToResult(true);
			StringBuilder sb = new StringBuilder();
			for (Object o : lbm.getRecordsResult(lbm.createQuery(10, 4)).getRecords())
				sb.append(((zalmerio.eye.data.log.LogRecord) o).getOriginalData()).append(';');
			System.out.println("records=" + sb);
			System.exit(0);
		}
	}

	@Test
	public void readsTheOriginalDataOfTheRowsOnline() throws Exception
	{
		String out = TestProduct.run(TestProduct.make(tmp.getRoot()), OnlineOriginalData.class);
		// the message field has no fixed length: its value is written as it is
		assertEquals(out, "@XPLG@1704103260000*;*ERROR*;*@XPLG@;@XPLG@1704103200000*;*INFO*;*started@XPLG@;", TestProduct.value(out, "records"));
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

	@Test
	public void readsTheRowsOfAQueryOnlineWithTheirTimesOnce() throws Exception
	{
		String out = TestProduct.run(TestProduct.make(tmp.getRoot()), Online.class);
		assertEquals(out, "true|INFO|started;true|ERROR|failed;", TestProduct.value(out, "records"));
	}

	@Test
	public void readsTheLastRowsOfAQueryOnlineWithOrWithoutASequenceColumn() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		for (String[] seq : new String[][] { {}, { "0" } })
		{
			String out = TestProduct.run(root, Online.class, seq);
			assertEquals(out, "true|INFO|started;true|ERROR|failed;", TestProduct.value(out, "last"));
			assertEquals(out, "true|ERROR|failed;", TestProduct.value(out, "last1"));
			assertEquals(out, "true|INFO|started;", TestProduct.value(out, "prev1"));
		}
	}
}
