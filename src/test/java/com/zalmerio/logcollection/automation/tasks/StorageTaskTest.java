package com.zalmerio.logcollection.automation.tasks;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zalmerio.logcollection.storage.StorageHandler;

import zalmerio.eye.TestProduct;
import zalmerio.eye.util.XMLUtil;

/**
 * The storage task over collected files (one folder per unit and adapter): files older than the
 * archive age are copied to the archive folder (its unit folders made as needed), files older than
 * the delete age are removed, newer ones stay; from just behind the task's licence check.
 */
public class StorageTaskTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Store extends StorageTask
	{
		public static void main(String[] args) throws Exception
		{
			String root = new File(".").getAbsoluteFile().getParent();
			String location = "<LocationInfo classKey=\"com.zalmerio.logcollection.locations.files.FileLocationInfo\" action=\"%s\""
					+ " path=\"%s\" fileNamePattern=\"[FILE_NAME]\" recurseSubDirs=\"true\"/>";
			// args: the collected files' folder, when not data/
			String data = args.length > 0 ? args[0] : root + "/data/";
			Store task = new Store();
			task.setConfiguration(XMLUtil.parseString("<xpoTask classKey=\"" + StorageTask.class.getName() + "\" id=\"st\" name=\"Storage\">"
					+ "<StorageHandler id=\"st\"><StorageFlow><StorageAdapterTask synchronic=\"true\">"
					+ "<StorageAdapter classKey=\"com.zalmerio.logcollection.storage.adapters.FilesStorageAdapter\" id=\"files\">"
					// archive after a day, delete after three (unit 5 = days)
					+ "<StoragePolicy archiveFilesAge=\"1\" archiveFilesTimeUnit=\"5\" deleteFilesAge=\"3\" deleteFilesTimeUnit=\"5\"/>"
					+ String.format(location, "read", data) + String.format(location, "delete", data)
					+ String.format(location, "write", root + "/archive/") + "</StorageAdapter></StorageAdapterTask></StorageFlow>"
					+ "</StorageHandler></xpoTask>"));
			System.out.println("licensed=" + task.shouldBeExecutedByLicense());
			// what execute does once the licence check has passed
			task.storageHandler.init();
			task.storageHandler.run();
			System.exit(0);
		}
	}

	public static class ById
	{
		public static void main(String[] args) throws Exception
		{
			String adapter = "<StorageAdapterTask><StorageAdapter classKey=\"com.zalmerio.logcollection.storage.adapters.FilesStorageAdapter\""
					+ " id=\"%s\"/></StorageAdapterTask>";
			StorageHandler handler = new StorageHandler();
			handler.setConfiguration(XMLUtil.parseString("<StorageHandler id=\"st\"><StorageFlow>" + String.format(adapter, "first")
					+ String.format(adapter, "second") + "</StorageFlow></StorageHandler>"));
			System.out.println("second=" + handler.getStorageAdapterById("second").getId());
			System.exit(0);
		}
	}

	@Test
	public void archivesAndDeletesCollectedFilesByAge() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.write(root, "license/license.lic", "Licensee=Acme\nSignature=00AB\n");
		long day = 24L * 3600 * 1000;
		for (String[] f : new String[][] { { "new", "0" }, { "twoDays", "2" }, { "fiveDays", "5" } })
		{
			TestProduct.write(root, "data/cu1/0/" + f[0] + ".log", f[0] + "\n");
			new File(root, "data/cu1/0/" + f[0] + ".log").setLastModified(System.currentTimeMillis() - Long.parseLong(f[1]) * day - 60000);
		}
		String out = TestProduct.run(root, Store.class);
		assertEquals(out, "false", TestProduct.value(out, "licensed"));
		String[] kept = new File(root, "data/cu1/0").list();
		String[] archived = new File(root, "archive/cu1/0").list();
		Arrays.sort(kept);
		Arrays.sort(archived);
		assertEquals("[new.log, twoDays.log]", Arrays.toString(kept));
		assertEquals("[fiveDays.log, twoDays.log]", Arrays.toString(archived));
		assertEquals("fiveDays\n", TestProduct.read(new File(root, "archive/cu1/0/fiveDays.log")));
	}

	@Test
	public void storesTheFilesOfTheDefaultCollectionPath() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.write(root, "collection/conf/system/system.xml", TestProduct.read(new File("product/collection/conf/system/system.xml")));
		TestProduct.write(root, "collection/data/cu1/0/old.log", "old\n");
		new File(root, "collection/data/cu1/0/old.log").setLastModified(System.currentTimeMillis() - 5 * 24L * 3600 * 1000);
		String out = TestProduct.run(root, Store.class, "[DEFAULT_COLLECTION_PATH]");
		assertEquals(out, "old\n", TestProduct.read(new File(root, "archive/cu1/0/old.log")));
		assertEquals(out, false, new File(root, "collection/data/cu1/0/old.log").exists());
	}

	@Test
	public void findsTheStorageAdapterOfTheIdAsked() throws Exception
	{
		String out = TestProduct.run(TestProduct.make(tmp.getRoot()), ById.class);
		assertEquals(out, "second", TestProduct.value(out, "second"));
	}
}
