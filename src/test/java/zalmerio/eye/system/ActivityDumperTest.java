/*
 * Loads the configuration to get the run's start time, then creates the site, which starts the
 * activity dumper. The main waits for the processes dump and then exits. The test sets a short
 * dump interval and a keep time, and puts one old and one recent run folder under log/dump
 * beforehand. It then checks that every dump file exists in the new run's folder and that only the
 * old folder was purged.
 */
package zalmerio.eye.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;

/**
 * The activity dumper, started as the site starts it, writes its dumps every interval under
 * log/dump/&lt;start time&gt;/ and purges the folders of older runs.
 */
public class ActivityDumperTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Dump
	{
		public static void main(String[] args) throws Exception
		{
			// The start time names both the run's dump folder and the suffix of every dump file.
			long started = zalmerio.config.Configuration.getInstance().getStartedTime();
			System.out.println("started=" + started);
			// the site starts the dumper (a second dumper would write over the same files)
			zalmerio.eye.SiteManagment.getInstance();
			// a loaded machine lists its processes slowly: wait for its processes dump
			File last = new File("log/dump/" + started + "/processesDump_" + started + ".log");
			// Polls up to 100 times, 150 ms apart (about 15 s), for the processes dump. The extra
			// 500 ms then gives the file time to be written before exit.
			for (int i = 0; i < 100 && !last.exists(); i++)
				Thread.sleep(150);
			Thread.sleep(500);
			System.exit(0);
		}
	}

	@Test
	public void dumpsAreWrittenPerRunAndOldRunsPurged() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		// Dumps are written every 200 ms, and run folders older than 60000 ms are purged.
		TestProduct.write(root, "conf/general/ZalmerioPropDef.properties",
				"system.activityDumper.interval=200\nsystem.activityDumper.timeToKeep=60000\n");
		File old = new File(root, "log/dump/1000");
		old.mkdirs();
		// The old folder's modification time is set 120000 ms back, twice the keep time, so it is
		// expected to be purged. The recent folder, made just now, is expected to stay.
		old.setLastModified(System.currentTimeMillis() - 120000);
		File recent = new File(root, "log/dump/2000");
		recent.mkdirs();

		String out = TestProduct.run(root, Dump.class);
		String id = TestProduct.value(out, "started");
		File dir = new File(root, "log/dump/" + id);
		for (String name : new String[] { "environmentDump", "processesDump", "threadsDump", "jobsDump", "httpSessionsDump" })
			assertTrue(out + Arrays.toString(dir.list()), new File(dir, name + "_" + id + ".log").exists());
		String threads = TestProduct.read(new File(dir, "threadsDump_" + id + ".log"));
		assertTrue(threads, threads.contains("main"));
		String env = TestProduct.read(new File(dir, "environmentDump_" + id + ".log"));
		assertTrue(env.contains("java.version="));
		assertFalse("older than timeToKeep", old.exists());
		assertTrue(recent.exists());
		// No .ser files are expected directly under log/dump after the run.
		assertEquals(0, new File(root, "log/dump").listFiles((d, n) -> n.endsWith(".ser")).length);
	}
}
