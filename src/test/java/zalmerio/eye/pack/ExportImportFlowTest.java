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
import zalmerio.eye.SiteManagment;
import zalmerio.eye.TestProduct;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.data.transform.TransformationFactory;
import zalmerio.eye.data.util.NameExpression;

/**
 * A log exported to a zip (its configuration; the records themselves come only under a valid
 * licence), a folder exported with its logs, and the log's zip imported again as a new log over
 * the same files.
 */
public class ExportImportFlowTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Flows
	{
		static String entries(File zip) throws Exception
		{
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
			SiteManagment.getAdminInstance().saveLogBrowser(builder.getLogBrowserManager(), SiteManagment.LOGS_CONF_DIR + "log1.xml");
			LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager("log1");

			ExportFlow export = new ExportFlow();
			export.setLogBrowsingManager(lbm);
			export.setTransformer(TransformationFactory.getTransformaerByType(TransformationFactory.TRAN_TYPE_FILE));
			File logZip = export.execute();
			System.out.println("log=" + entries(logZip));

			ExportModuleFlow folder = new ExportModuleFlow();
			folder.setModule(SiteManagment.getInstance().getModuleFromId("rootModule"));
			HashMap logs = new HashMap();
			logs.put("log1", "log1");
			HashMap modules = new HashMap();
			modules.put("rootModule", "rootModule");
			folder.setLogModulesMap(logs, modules);
			System.out.println("folder=" + entries(folder.execute()));

			File archive = new File("temp/app.zip");
			Files.copy(logZip.toPath(), archive.toPath());
			ImportFlow imp = new ImportFlow();
			imp.setFile(archive);
			imp.executeImport();
			LogBrowsingManager imported = imp.getLog();
			System.out.println("imported=" + imported.getId().startsWith("app_") + " " + imported.getName() + " "
					+ imported.getRecordsResult(imported.createQuery(10, 4)).getRecords().size() + " " + archive.exists());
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
		TestProduct.write(root, "conf/modules/rootModule.xml", "<Zalmerio><Module id=\"rootModule\" name=\"Top\" type=\"Module\">"
				+ "<ModuleMember id=\"log1\" name=\"app\" type=\"Log\"/></Module></Zalmerio>");
		TestProduct.write(root, "logs/app.log", "2024-01-01 10:00:00 [INFO] a1\n2024-01-01 10:02:00 [ERROR] a2\n");
		String out = TestProduct.run(root, Flows.class);
		assertEquals(out, "log1.zip [logs/log1/conf/log1.xml, logs/log1/conf/metaInfo]", TestProduct.value(out, "log"));
		assertEquals(out, "rootModule.zip [logs/log1/conf/log1.xml, logs/log1/conf/metaInfo, meta/Descriptor.xml]",
				TestProduct.value(out, "folder"));
		assertEquals(out, "true app 2 false", TestProduct.value(out, "imported"));
	}
}
