/*
 * Checks that a collection unit collects every file on its first run and only new content on its
 * second, locally and over ssh. The test writes app1.log and app2.log into both applogs and remote
 * and runs Twice.main. main saves both units, runs each, appends a line to app1.log and adds
 * app3.log in both directories, then runs each again. After each run it prints the unit's
 * collected files, so anything collected twice would show up as repeated lines.
 */
package zalmerio.eye.logcollection.adapters;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.CollectionUnitsManager;
import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.LogCollectionManagerTest;
import com.zalmerio.logcollection.collection.CollectionSourcesTest;

import zalmerio.eye.TestProduct;
import zalmerio.eye.logcollection.ZalmerioCollectionUnitAdminRequest;
import zalmerio.eye.logcollection.admin.builders.DefaultDSCollectionAdapterBuilder;

/**
 * A unit over a set of files, run twice, locally and over SSH (MINA sshd on loopback): the first
 * run collects every file, the second only what is new since (lines appended to an old file, a new
 * file), each once.
 */
public class ZalmerioDataSourceReaderTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Twice
	{
		/** Runs the unit and prints what each of its files holds, file by file. */
		static void run(String key, CollectionUnit unit) throws Exception
		{
			// The unit is fetched again from the manager by id, so the run uses the saved unit
			// rather than the object passed in.
			CollectionUnitsManager units = LogCollectionManager.getInstance().getCollectionUnitsManager();
			CollectionUnit cu = units.getCollectionUnit(unit.getId());
			// The files are listed right after dispose, so whatever start collected must be on
			// disk by then.
			cu.init();
			cu.start();
			cu.dispose();
			// Collected files are under collection/data/<unit id>/0, and sorting by name keeps
			// app1, app2 and app3 in order.
			File[] files = new File("collection/data/" + unit.getId() + "/0").listFiles();
			Arrays.sort(files);
			StringBuilder all = new StringBuilder();
			for (File f : files)
				all.append(f.getName().replaceAll("_\\d+\\.log", "")).append(':').append(TestProduct.read(f).replace('\n', '|')).append(' ');
			System.out.println(key + "=" + all.toString().trim());
		}

		static CollectionUnit save(DefaultDSCollectionAdapterBuilder source, String dir, String name) throws Exception
		{
			// Both units match app{string}.log in their directory, so app3.log, added later, is
			// matched as well.
			source.setNameExprList(CollectionSourcesTest.Collect.files(dir, "app{string}.log"));
			CollectionUnit cu = CollectionSourcesTest.Collect.unit(source, name).getCu();
			LogCollectionManager.getInstance().getCollectionUnitsManager().saveCollectionUnit(cu, new ZalmerioCollectionUnitAdminRequest(1));
			return cu;
		}

		static void change(String dir) throws Exception
		{
			// Append mode adds "a3" after the existing lines, so only that line is new in
			// app1.log.
			try (FileWriter w = new FileWriter(dir + "/app1.log", true))
			{
				w.write("a3\n");
			}
			// Written relative to the current directory, which the run uses as its root.
			TestProduct.write(new File("."), dir + "/app3.log", "c1\n");
		}

		public static void main(String[] args) throws Exception
		{
			CollectionUnit local = save(new DefaultDSCollectionAdapterBuilder(), "applogs", "local");
			CollectionUnit remote = save(CollectionSourcesTest.Collect.ssh(), "remote", "ssh");
			run("local1", local);
			run("ssh1", remote);
			change("applogs");
			change("remote");
			run("local2", local);
			run("ssh2", remote);
			System.exit(0);
		}
	}

	@Test
	public void collectsEveryNewOrChangedFileOnce() throws Exception
	{
		File root = LogCollectionManagerTest.root(tmp.getRoot());
		for (String dir : new String[] { "applogs", "remote" })
		{
			TestProduct.write(root, dir + "/app1.log", "a1\na2\n");
			TestProduct.write(root, dir + "/app2.log", "b1\n");
		}
		String out = TestProduct.run(root, Twice.class);
		String first = "app1.log:a1|a2| app2.log:b1|";
		String second = "app1.log:a1|a2|a3| app2.log:b1| app3.log:c1|";
		assertEquals(out, first, TestProduct.value(out, "local1"));
		assertEquals(out, first, TestProduct.value(out, "ssh1"));
		assertEquals(out, second, TestProduct.value(out, "local2"));
		assertEquals(out, second, TestProduct.value(out, "ssh2"));
	}
}
