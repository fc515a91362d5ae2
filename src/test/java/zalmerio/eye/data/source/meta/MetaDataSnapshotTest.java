package zalmerio.eye.data.source.meta;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.data.log.files.FileDataSource;

/**
 * The .meta snapshot of a log file (sampled blocks of its content), written and read back, tells
 * the same file after it grew or was renamed by a rotation from a new file under the old name.
 */
public class MetaDataSnapshotTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static FileDataSource file(File f) throws Exception {
		FileDataSource ds = new FileDataSource();
		ds.setDynamicFile(true);
		ds.setFile(f);
		return ds;
	}

	@Test
	public void rotatedAndChangedFilesAreTold() throws Exception {
		File log = tmp.newFile("app.log");
		StringBuilder lines = new StringBuilder();
		for (int i = 0; i < 300; i++)
			lines.append("2024-01-01 10:00:00 [INFO] line ").append(i).append('\n');
		Files.write(log.toPath(), lines.toString().getBytes("UTF-8"));
		File metaDir = new File(tmp.getRoot(), "meta");
		new MetaDataWriter(file(log).getMetaData(), metaDir).writeMetaData();
		DataSourceMetaData snapshot = MetaDataReader.readMetaData(new File(metaDir, "app.log" + DataSourceMetaData.META_DATA_EXTENSION));

		Files.write(log.toPath(), "2024-01-01 10:00:01 [INFO] appended\n".getBytes("UTF-8"), StandardOpenOption.APPEND);
		assertTrue(file(log).metaDataMatches(snapshot));
		File rotated = new File(tmp.getRoot(), "app.1.log");
		assertTrue(log.renameTo(rotated));
		Files.write(log.toPath(), "2024-01-02 00:00:00 [INFO] new file\n".getBytes("UTF-8"));
		assertTrue(file(rotated).metaDataMatches(snapshot));
		assertFalse(file(log).metaDataMatches(snapshot));
	}
}
