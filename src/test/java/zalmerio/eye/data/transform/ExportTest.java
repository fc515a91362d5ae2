package zalmerio.eye.data.transform;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.CustomizationManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.TestProduct;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.RecordsResult;
import zalmerio.eye.data.filters.NumberFilter;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.masks.DateMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.NumberMask;
import zalmerio.eye.data.masks.StringMask;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.data.util.converters.ZalmerioSqlConverterFactory;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBManager;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.pack.ArchiveService;

/**
 * A page of a log shown as a table of masked columns and exported by the transformers of
 * TransformationFactory (text, CSV, TAB, XML, SQL inserts run on hsqldb with a filter turned into
 * SQL by the converters of conf/general/zalmerioSqlConverters.xml). The page is the one the log's
 * paging hands the exporters just behind its licence check.
 */
public class ExportTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Export {
		public static void main(String[] args) throws Exception {
			RecordMask mask = new RecordMask();
			NumberMask ms = new NumberMask();
			ms.setName("took ms");
			mask.setColumns(new MaskColumn[] { new DateMask("yyyy-MM-dd HH:mm:ss"), new StringMask("level"),
					new StringMask("message"), ms });
			LogBrowsingManager lbm = new LogBrowsingManager();
			lbm.setRecordMask(mask);
			lbm.setID("app");
			lbm.setName("app");
			CustomizationManager custom = new CustomizationManager();
			custom.setMask(mask);
			custom.setCustomizationColumns(new int[] { 0, 1, 2, 3 }, new int[] { 0, 1, 2, 3 });
			lbm.setCustomizationManager(custom);
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			RecordsResult page = new RecordsResult();
			page.add(new LogRecord(new Object[] { f.parse("2024-01-05 10:00:00"), "ERROR", "disk's \"full\"", "250" }));
			page.add(new LogRecord(new Object[] { f.parse("2024-01-05 10:01:00"), "INFO", "a\tb <ok>", "20" }));
			RecordsMaskTableModel model = new RecordsMaskTableModel(page, mask, custom, null);
			System.out.println("table=" + model.getColumnName(3) + ":" + model.getValueAt(0, 0) + "," + model.getValueAt(1, 3));

			Integer[] types = { TransformationFactory.TRAN_TYPE_FILE, TransformationFactory.TRAN_TYPE_CSV,
					TransformationFactory.TRAN_TYPE_TAB, TransformationFactory.TRAN_TYPE_XML };
			for (Integer type : types) {
				TextTransformer t = (TextTransformer) TransformationFactory.getTransformaerByType(type);
				t.setLogBrowsingManager(lbm);
				StringWriter text = new StringWriter();
				PrintWriter out = new PrintWriter(text);
				t.writeHeaderToFile(out, model);
				for (Object line : t.transformModel(model))
					out.println(line);
				t.writeFooterToFile(out);
				out.flush();
				System.out.println(t.getFilePostFix() + type + "=" + text.toString().replace("\r", "").replace("\n", "|"));
			}

			// SQL inserts, as the SQL-on-logs manager runs them
			DBAccount account = new DBAccount();
			account.setDriverName("org.hsqldb.jdbcDriver");
			account.setConnectionString("jdbc:hsqldb:mem:export");
			account.setUserName("sa");
			account.setPassword("");
			DBMedia media = new DBMedia();
			media.setAccount(account);
			DBManager db = new DBManager();
			db.setMedia(media);
			db.setLogBrowsingManager(lbm);
			db.setTrans((SQLTransformer) TransformationFactory.getTransformaerByType(TransformationFactory.TRAN_TYPE_SQL));
			db.updateTransformer();
			db.updateDefaultStatements();
			db.updateTransStatements();
			Class.forName("org.hsqldb.jdbcDriver");
			Connection c = DriverManager.getConnection("jdbc:hsqldb:mem:export", "sa", "");
			Statement st = c.createStatement();
			st.execute(db.getCreateTableStmt());
			for (Object rec : page.getRecords())
				st.execute(db.transformRecordToInsertStatement((LogRecord) rec));
			ZalmerioSqlConverterFactory sql = db.getSqlConvFactory();
			String where = sql.getFilterConverterByType("number").getFilterAsString(new NumberFilter("100", 3, 2), "took_ms");
			ResultSet rs = st.executeQuery("SELECT level, message, took_ms FROM app WHERE " + where);
			while (rs.next())
				System.out.println("sql=" + where + ":" + rs.getString(1) + "," + rs.getString(2) + "," + rs.getDouble(3));
			c.close();
		}
	}

	/** A log saved under the id TransformationFactory's main names, then exported as TAB by the main. */
	public static class FactoryMain {
		public static void main(String[] args) throws Exception {
			SimpleLogBrowserBuilder builder = new SimpleLogBrowserBuilder();
			builder.setName("client");
			NameExpression files = new NameExpression();
			files.setDirectory(new File("logs").getAbsolutePath());
			files.setZalmerioNamePatternsStr("app.log");
			builder.setNameExprList(new ArrayList(Arrays.asList(files)));
			builder.setRecordPattern("{date:Date,yyyy-MM-dd HH:mm:ss} [{string:Level}] {string:Message}");
			builder.updateBuilder();
			LogBrowsingManager defined = builder.getLogBrowserManager();
			defined.setID("Client_Log_1023870655");
			SiteManagment.getAdminInstance().saveLogBrowser(defined, SiteManagment.LOGS_CONF_DIR + defined.getId() + ".xml");
			defined.dispose();
			TransformationFactory.main(new String[0]);
			File[] out = new File(ArchiveService.getTempSiteRootDir()).listFiles();
			for (File f : out)
				System.out.println("export=" + f.getName().startsWith("Client_Log_1023870655") + ":"
						+ new String(Files.readAllBytes(f.toPath()), "UTF-8").replace("\r", "").replace("\n", "|"));
			System.exit(0);
		}
	}

	@Test
	public void factoryMainExportsTheLogAsTab() throws Exception {
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.write(root, "logs/app.log", "2024-01-05 10:00:00 [ERROR] disk full\n2024-01-05 10:01:00 [INFO] ok\n");
		new File(root, "defaultroot/logeye/temp").mkdirs();
		String out = TestProduct.run(root, FactoryMain.class);
		// the file is named after the log and has its columns; the rows stop at the log view's
		// licence check, which no licence passes
		assertEquals(out, "true:Date\tLevel\tMessage\t|", TestProduct.value(out, "export"));
	}

	@Test
	public void pageAsTableAndExports() throws Exception {
		String out = TestProduct.run(TestProduct.make(tmp.getRoot()), Export.class);
		assertEquals(out, "took ms:2024-01-05 10:00:00,20", TestProduct.value(out, "table"));
		assertEquals(out, "Date level message took ms |2024-01-05 10:00:00 ERROR disk's \"full\" 250|"
				+ "2024-01-05 10:01:00 INFO a\tb <ok> 20|", TestProduct.value(out, ".txt0"));
		assertEquals(out, "\"Date\",\"level\",\"message\",\"took ms\",|\"2024-01-05 10:00:00\",\"ERROR\",\"disk's \"\"full\"\"\",250|"
				+ "\"2024-01-05 10:01:00\",\"INFO\",\"a\tb <ok>\",20|", TestProduct.value(out, ".csv2"));
		// a tab inside a value becomes a space
		assertEquals(out, "Date\tlevel\tmessage\ttook ms\t|2024-01-05 10:00:00\tERROR\tdisk's \"full\"\t250|"
				+ "2024-01-05 10:01:00\tINFO\ta b <ok>\t20|", TestProduct.value(out, ".txt4"));
		assertEquals(out, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>|<ZalmeRioDataTransform>|<DataRecord ><Date>2024-01-05 10:00:00</Date>"
				+ "<level>ERROR</level><message>disk's &quot;full&quot;</message><took_ms>250</took_ms></DataRecord>|"
				+ "<DataRecord ><Date>2024-01-05 10:01:00</Date><level>INFO</level><message>a\tb &lt;ok&gt;</message>"
				+ "<took_ms>20</took_ms></DataRecord>|</ZalmeRioDataTransform>|", TestProduct.value(out, ".xml1"));
		assertEquals(out, "took_ms > 100:ERROR,disk's \"full\",250.0", TestProduct.value(out, "sql"));
	}
}
