/*
 * Checks an SQL log over the hsqldb table of DBSimpleLogBuilderTest.events, queried for ERROR rows
 * only. Define builds the log and prints its pattern and records. The test also reads the table
 * file the builder wrote, sqldata/errors.tbl, named after the log and placed in the name
 * expression's directory.
 */
package zalmerio.eye.admin.builders;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.TestProduct;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;

/**
 * An SQL log (hsqldb in memory): the query's result is pumped into the log's table file, one
 * delimited line a row, and read as records by the pattern taken from the query's columns.
 */
public class SQLLogSimpleBuilderTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Define
	{
		public static void main(String[] args) throws Exception
		{
			DBMedia media = DBSimpleLogBuilderTest.events("sqllog");
			DBAccount account = media.getAccount();

			SQLLogSimpleBuilder builder = new SQLLogSimpleBuilder();
			builder.setName("errors");
			builder.setAccount(account);
			builder.setMedia(media);
			// no logs of the site taken into the query, only the database's own table
			builder.setLogsInfo(new String[0], new String[0]);
			builder.setQuery("SELECT * FROM EVENTS WHERE LVL = 'ERROR'");
			NameExpression files = new NameExpression();
			files.setDirectory(new File("sqldata").getAbsolutePath());
			files.setZalmerioNamePatternsStr("{string}");
			ArrayList list = new ArrayList();
			list.add(files);
			builder.setNameExprList(list);
			builder.updateBuilder();
			LogBrowsingManager lbm = builder.getLogBrowserManager();
			// The pattern is read back from the built log rather than from the builder, and it
			// must equal the one derived for a plain database log.
			System.out.println("pattern=" + LogAdminHelper.getZalmerioPattern(lbm));
			System.out.println("records=" + DBSimpleLogBuilderTest.records(lbm));
			System.exit(0);
		}
	}

	@Test
	public void pumpsTheRowsOfAQueryIntoTheLog() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.write(root, "license/license.lic", "Licensee=Acme\nSignature=00AB\n");
		// the row's time is written in milliseconds, so the zone is fixed
		String out = TestProduct.run(root, new String[] { "-Duser.timezone=UTC" }, Define.class);
		assertEquals(out, "(-START_DELIM-){timestamp:TS,yyyy-MM-dd HH:mm:ss}(-DELIM-){string:LVL}(-DELIM-){string:MSG}(-END_DELIM-)",
				TestProduct.value(out, "pattern"));
		assertEquals(out, "true|ERROR|failed;", TestProduct.value(out, "records"));
		// Only one line, since the WHERE clause keeps just the ERROR row: TS as a number, then LVL
		// and MSG, between the pattern's delimiters.
		assertEquals("(-START_DELIM-)1704103260000(-DELIM-)ERROR(-DELIM-)failed(-END_DELIM-)\n",
				TestProduct.read(new File(root, "sqldata/errors.tbl")));
	}
}
