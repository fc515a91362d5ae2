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

import zalmerio.eye.data.log.files.FileDataSource;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.ZalmeRioDataSourceWrapper;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.data.util.NameExpression;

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
}
