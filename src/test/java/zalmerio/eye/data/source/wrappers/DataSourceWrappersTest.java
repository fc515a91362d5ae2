package zalmerio.eye.data.source.wrappers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.TestProduct;
import zalmerio.eye.admin.builders.RemoteLogBuilder;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.linear.LinearDataQuery;
import zalmerio.eye.data.log.files.FileDataSource;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.ZalmeRioDataSourceWrapper;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.remote.ProxyLinearDataSource;
import zalmerio.eye.remote.ProxyLogBrowser;

/**
 * A file log handed to the background computation through its data-source wrapper: the wrapper
 * picked by the source's class, its size, its files walked one by one, and a file found again by
 * its metadata after the log rotated.
 */
public class DataSourceWrappersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void write(File f, String text, long time) throws Exception {
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		f.setLastModified(time);
	}

	private static MultiFilesDataSource log(File dir) throws Exception {
		MultiFilesDataSource ds = new MultiFilesDataSource();
		ds.setNameExpressionList(new ArrayList(Arrays.asList(new NameExpression(dir.getPath(),
				new ArrayList(Arrays.asList("app{0}.log")), new ArrayList(Arrays.asList("app*.log"))))));
		ds.update();
		return ds;
	}

	@Test
	public void feedsAFileLogFileByFile() throws Exception {
		File dir = tmp.newFolder("logs");
		write(new File(dir, "app.1.log"), "2024-01-01 09:00:00 [INFO] old\n", 1704099600000L);
		write(new File(dir, "app.log"), "2024-01-01 10:00:00 [INFO] new one\n", 1704103200000L);

		ZalmeRioLinearDataSourceWrapper wrapper = ZalmeRioDataSourceWrapper.createInstanceByDataSource(log(dir), "app");
		assertTrue(wrapper instanceof ZalmeRioMultiFilesDataSourceWrapper);
		wrapper.init();
		wrapper.update(true);
		assertEquals(31 + 35, wrapper.getTotalSize());
		wrapper.gotoStart();
		List<String> names = new ArrayList<String>();
		LinearDataSource ds;
		while ((ds = wrapper.getNextDataSource()) != null)
			names.add(((FileDataSource) ds).getFile().getName());
		assertEquals("[app.1.log, app.log]", names.toString());
		assertEquals("app.log", wrapper.getDataSourceName());
		DataSourceMetaData current = wrapper.getMetaData();
		wrapper.close();

		// the log rotates: app.log becomes app.2.log and a new app.log starts
		new File(dir, "app.log").renameTo(new File(dir, "app.2.log"));
		write(new File(dir, "app.log"), "2024-01-01 11:00:00 [INFO] newest\n", 1704106800000L);
		ZalmeRioLinearDataSourceWrapper rotated = ZalmeRioDataSourceWrapper.createInstanceByDataSource(log(dir), "app");
		rotated.update(true);
		HashSet mapped = new HashSet();
		FileDataSource found = (FileDataSource) rotated.getDataSourceByMetaData(current, mapped);
		assertEquals("app.2.log", found.getFile().getName());
		assertNull(rotated.getDataSourceByMetaData(current, mapped));
		rotated.close();
	}

	/** the remote log as the site opens it, its pages read from just behind the licence check */
	public static class BehindLicence extends ProxyLogBrowser {
		protected RecordsMaskTableModel getEntries0(LinearDataQuery query) {
			return createTableModel(getRecordsResult(query), getRecordMask(), getCustomizationManager(), null);
		}
	}

	/** A log of another server (the webapp on loopback) read by this one through its proxy's wrapper. */
	public static class Remote {
		public static void main(String[] args) throws Exception {
			String port = String.valueOf(TestProduct.startWebapp());
			SimpleLogBrowserBuilder builder = new SimpleLogBrowserBuilder();
			builder.setName("app");
			builder.setID("app");
			NameExpression files = new NameExpression();
			files.setDirectory(new File("logs").getAbsolutePath());
			files.setZalmerioNamePatternsStr("app.log");
			builder.setNameExprList(new ArrayList(Arrays.asList(files)));
			builder.setRecordPattern("{date:Date,yyyy-MM-dd HH:mm:ss} [{priority:Level,DEBUG;INFO;WARN;ERROR}] {string:Message}");
			builder.updateBuilder();
			new File(SiteManagment.LOGS_CONF_DIR).mkdirs();
			SiteManagment.getAdminInstance().saveLogBrowser(builder.getLogBrowserManager(), SiteManagment.LOGS_CONF_DIR + "app.xml");
			RemoteLogBuilder remote = new RemoteLogBuilder();
			remote.setHostAddr("127.0.0.1");
			remote.setPort(port);
			remote.setRemoteContext("logeye");
			remote.setUserName("admin");
			remote.setPassword("admin");
			remote.setRemoteLogId("app");
			remote.setName("");
			remote.updateBuilder();
			String id = remote.getLogBrowserManager().getId();
			SiteManagment.getAdminInstance().saveLogBrowser(remote.getLogBrowserManager(), SiteManagment.LOGS_CONF_DIR + id + ".xml");

			LogBrowsingManager proxy = SiteManagment.getInstance().getLogBrowserManager(id);
			ZalmeRioRemoteDataSourceWrapper wrapper = (ZalmeRioRemoteDataSourceWrapper) ZalmeRioDataSourceWrapper
					.createInstanceByDataSource(proxy.getLinearDataBuilder().getLinearDataSource(), id);
			wrapper.init();
			System.out.println("proxy=" + (wrapper.getProxyLinearDataSource() instanceof ProxyLinearDataSource));
			System.out.println("refused=" + (wrapper.getNextRecord() == null));
			wrapper.remoteLbm = new BehindLicence();
			wrapper.remoteLbm.setConfiguration(SiteManagment.getInstance().getBrowserElem(id));
			wrapper.setLds(wrapper.remoteLbm.getLinearDataBuilder().getLinearDataSource());
			wrapper.init();
			wrapper.gotoStart();
			StringBuilder sb = new StringBuilder();
			Record r;
			for (int i = 0; i < 10 && (r = wrapper.getNextRecord()) != null; i++)
				sb.append(r.getFieldAt(2)).append(',');
			System.out.println("records=" + sb);
			// back to the start with a batch read only in part
			wrapper.gotoStart();
			wrapper.getNextRecord();
			wrapper.gotoStart();
			System.out.println("again=" + wrapper.getNextRecord().getFieldAt(2));
			wrapper.dispose();
			System.exit(0);
		}
	}

	@Test
	public void feedsALogOfAnotherServer() throws Exception {
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.addWebapp(root);
		String log = "2024-01-01 10:00:00 [INFO] started\n2024-01-01 10:01:00 [ERROR] disk full\n2024-01-01 10:02:00 [INFO] good\n";
		TestProduct.write(root, "logs/app.log", log);
		String out = TestProduct.run(root, Remote.class);
		assertEquals(out, "true", TestProduct.value(out, "proxy"));
		assertEquals(out, "true", TestProduct.value(out, "refused"));
		assertEquals(out, "started,disk full,good,", TestProduct.value(out, "records"));
		assertEquals(out, "started", TestProduct.value(out, "again"));
	}
}
