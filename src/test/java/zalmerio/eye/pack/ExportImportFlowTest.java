/*
 * Runs the pack flows end to end in one process. Flows.main defines log1 over logs/app.log, saves
 * it, and rewrites its saved class key to SearchQueryExecuterTest.BehindLicence before reopening
 * it through the site. It exports the log and then the root folder to zips, printing their sorted
 * entries. It imports the log zip as a new log, unpacks the folder zip and hands it to the
 * FolderImport unit, and finally exports the log's records as CSV. Each step prints one key=value
 * line for the test to compare, and every read of records finds two, since app.log holds two
 * lines.
 */
package zalmerio.eye.pack;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.TestProduct;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.data.transform.TransformationFactory;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.search.execute.SearchQueryExecuterTest;

/**
 * A log exported to a zip (its configuration and its own files) and its records as CSV (read from
 * just behind the licence check), a folder exported with its logs, the log's zip imported again as
 * a new log, and the folder's zip imported as the folder import unpacks it (a log over the files
 * unpacked, its records read).
 */
public class ExportImportFlowTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The folder import's unit; each log it hands to the site's add is kept as the add keeps it just behind its licence check. */
	public static class FolderImport extends ModulePackingUnit
	{
		/**
		 * Id of the last log this unit added. It is static so main can read it after
		 * unpackFromData returns.
		 */
		static String added;

		/**
		 * Lets the superclass add the log, then saves its configuration under LOGS_CONF_DIR by id
		 * so the site can open it by that id. A save failure is rethrown unchecked, because the
		 * overridden signature declares no exception.
		 */
		protected String addLog(LogBrowsingManager lbm, Module parent, boolean useLogName)
		{
			String id = super.addLog(lbm, parent, useLogName);
			try
			{
				SiteManagment.getAdminInstance().saveLogBrowser(lbm, SiteManagment.LOGS_CONF_DIR + lbm.getId() + ".xml");
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
			added = lbm.getId();
			return id;
		}
	}

	public static class Flows
	{
		static String entries(File zip) throws Exception
		{
			// A TreeSet sorts the entry names, so the printed line stays the same whatever order
			// the archive stores them in.
			TreeSet<String> names = new TreeSet<String>();
			try (ZipFile z = new ZipFile(zip))
			{
				for (Enumeration e = z.entries(); e.hasMoreElements();)
					names.add(((ZipEntry) e.nextElement()).getName());
			}
			return zip.getName() + " " + names;
		}

		public static void main(String[] args) throws Exception
		{
			SimpleLogBrowserBuilder builder = new SimpleLogBrowserBuilder();
			builder.setID("log1");
			builder.setName("app");
			NameExpression files = new NameExpression();
			files.setDirectory(new File("logs").getAbsolutePath());
			files.setZalmerioNamePatternsStr("app.log");
			ArrayList list = new ArrayList();
			list.add(files);
			builder.setNameExprList(list);
			builder.setRecordPattern("{date:Date,yyyy-MM-dd HH:mm:ss} [{priority:Level,DEBUG;INFO;WARN;ERROR}] {string:Message}");
			builder.updateBuilder();
			// Saved as log1.xml, matching the root member log1 that the test writes.
			SiteManagment.getAdminInstance().saveLogBrowser(builder.getLogBrowserManager(), SiteManagment.LOGS_CONF_DIR + "log1.xml");
			// the site opens the log to read its records from just behind the licence check of its paging
			File conf = new File(SiteManagment.LOGS_CONF_DIR + "log1.xml");
			// Swaps the saved class key so the site builds the BehindLicence subclass when it
			// reads the file. The replace changes nothing unless the saved file carries exactly
			// that LogBrowsingManager class key.
			Files.write(conf.toPath(), TestProduct.read(conf).replace("classKey=\"zalmerio.eye.LogBrowsingManager\"",
					"classKey=\"" + SearchQueryExecuterTest.BehindLicence.class.getName() + "\"").getBytes("UTF-8"));
			// The log is read back through the site rather than taken from the builder, so every
			// export below uses the rewritten class.
			LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager("log1");

			ExportFlow export = new ExportFlow();
			export.setLogBrowsingManager(lbm);
			// The file transformer exports the configuration and the raw files: the expected
			// entries are the conf xml, metaInfo and app.log under data/Location_0.
			export.setTransformer(TransformationFactory.getTransformaerByType(TransformationFactory.TRAN_TYPE_FILE));
			File logZip = export.execute();
			System.out.println("log=" + entries(logZip));

			ExportModuleFlow folder = new ExportModuleFlow();
			folder.setModule(SiteManagment.getInstance().getModuleFromId("rootModule"));
			HashMap logs = new HashMap();
			logs.put("log1", "log1");
			HashMap modules = new HashMap();
			modules.put("rootModule", "rootModule");
			// Both maps name the ids to include, here only log1 and rootModule itself. The folder
			// zip adds meta/Descriptor.xml to the log's entries.
			folder.setLogModulesMap(logs, modules);
			File folderZip = folder.execute();
			System.out.println("folder=" + entries(folderZip));

			File archive = new File("temp/app.zip");
			// The import works on a copy in temp/. The expected output shows that copy deleted
			// afterwards, printed as false.
			Files.copy(logZip.toPath(), archive.toPath());
			ImportFlow imp = new ImportFlow();
			imp.setFile(archive);
			imp.executeImport();
			LogBrowsingManager imported = imp.getLog();
			// The imported log gets a fresh id starting with app_, keeps the name app, and reads
			// both records.
			System.out.println("imported=" + imported.getId().startsWith("app_") + " " + imported.getName() + " "
					+ imported.getRecordsResult(imported.createQuery(10, 4)).getRecords().size() + " " + archive.exists());

			// the folder's archive imported into the top folder as the folder import unpacks it
			File dir = new File("temp/folder").getAbsoluteFile();
			dir.mkdirs();
			// The archive is unpacked into temp/folder first. unpackFromData then reads from that
			// directory, with the unit set as root over the top folder.
			new ArchiveService(folderZip).extractAllToLocation(dir);
			FolderImport unit = new FolderImport();
			unit.setModule(SiteManagment.getInstance().getModuleFromId("rootModule"));
			unit.setIsRoot(true);
			unit.unpackFromData(dir.getAbsolutePath());
			imported = SiteManagment.getInstance().getLogBrowserManager(FolderImport.added);
			// The imported log's first file list must lie under the unpack directory and keep the
			// app.log pattern; the printed flag checks this by comparing absolute paths.
			NameExpression dataFiles = (NameExpression) LogAdminHelper.getLogNerxprList(imported).get(0);
			System.out.println("folderImported=" + imported.getName() + " " + imported.isImported() + " "
					+ new File(dataFiles.getRootPath()).getAbsolutePath().startsWith(dir.getPath()) + " " + dataFiles.getZalmerioNamePatternsStr() + " "
					+ imported.getRecordsResult(imported.createQuery(10, 4)).getRecords().size());

			// the log's records exported as CSV (into the archive named after the log)
			ExportFlow csv = new ExportFlow();
			csv.setLogBrowsingManager(lbm);
			csv.setTransformer(TransformationFactory.getTransformaerByType(TransformationFactory.TRAN_TYPE_CSV));
			File csvZip = csv.execute();
			// Only the first entry is read. Carriage returns are dropped and newlines become | so
			// the text fits on one printed line.
			try (ZipFile z = new ZipFile(csvZip))
			{
				ZipEntry e = z.entries().nextElement();
				System.out.println("csv=" + e.getName() + " " + new String(z.getInputStream(e).readAllBytes(), "UTF-8").replace("\r", "").replace('\n', '|'));
			}
			System.exit(0);
		}
	}

	@Test
	public void exportsALogAndAFolderAndImportsTheLog() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.addWebapp(root);
		TestProduct.write(root, "license/license.lic", "Licensee=Acme\nSignature=00AB\n");
		new File(root, "temp").mkdirs();
		TestProduct.rootMembers(root, "<ModuleMember id=\"log1\" name=\"app\" type=\"Log\"/>");
		TestProduct.write(root, "logs/app.log", "2024-01-01 10:00:00 [INFO] a1\n2024-01-01 10:02:00 [ERROR] a2\n");
		String out = TestProduct.run(root, Flows.class);
		assertEquals(out, "log1.zip [logs/log1/conf/log1.xml, logs/log1/conf/metaInfo, logs/log1/data/Location_0/app.log]", TestProduct.value(out, "log"));
		assertEquals(out, "rootModule.zip [logs/log1/conf/log1.xml, logs/log1/conf/metaInfo, logs/log1/data/Location_0/app.log, meta/Descriptor.xml]",
				TestProduct.value(out, "folder"));
		assertEquals(out, "true app 2 false", TestProduct.value(out, "imported"));
		// the folder's log, over the files unpacked from the archive
		assertEquals(out, "app true true app.log 2", TestProduct.value(out, "folderImported"));
		// endsWith is used because the name before .csv is not fixed. Each row ends with a
		// trailing comma, with date and level quoted and the message unquoted.
		assertEquals(out, true, TestProduct.value(out, "csv").endsWith(".csv \"Date\",\"Level\",\"Message\",|\"2024-01-01 10:00:00\",\"INFO\",a1|"
				+ "\"2024-01-01 10:02:00\",\"ERROR\",a2|"));
	}
}
