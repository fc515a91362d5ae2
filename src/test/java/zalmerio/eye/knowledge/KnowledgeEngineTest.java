/*
 * Drives the knowledge engine end to end from a product root. The test copies in the shipped base,
 * writes the three lines as a log, and builds a zip holding one extra package descriptor. It then
 * runs Knowledge.main there with the zip's path as its only argument. main prints one key=value
 * line per step, and the test reads each value back with TestProduct.value. The steps share the
 * KnowledgeEngine singleton, so their order matters: the base is listed before the update, and the
 * change check runs against the updated instance.
 */
package zalmerio.eye.knowledge;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.TestProduct;
import zalmerio.eye.admin.patterns.PatternAdminHelper;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.Record;
import zalmerio.eye.knowledge.common.KnowledgeDataProcessing;
import zalmerio.eye.knowledge.common.KnowledgeDataRequest;
import zalmerio.eye.knowledge.common.KnowledgeResult;
import zalmerio.eye.knowledge.helpers.KnowledgeLogHelper;
import zalmerio.eye.knowledge.log.KnowledgeLogAdminProcessing;
import zalmerio.eye.knowledge.log.LogAdminRequest;
import zalmerio.eye.knowledge.log.LogAdminResult;

/**
 * The knowledge engine with the shipped knowledge base (product/knowledge): a log's date format
 * and its month names' locale detected from its lines, a log's type recognised from its path
 * (a log template of the base), a log's events annotated with what the base knows of them, and
 * the base loaded, checked and updated from a knowledge archive.
 */
public class KnowledgeEngineTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Three lines in one date format with levels INFO, SEVERE and WARNING. Only the SEVERE line
	 * names an out-of-memory error, which is the one record the annotation step expects knowledge
	 * for.
	 */
	static final String[] LINES = { "15-Jan-2024 10:00:00.123 INFO [main] Server startup",
			"15-Jan-2024 10:01:00.456 SEVERE [http-1] OutOfMemoryError while serving a request",
			"15-Jan-2024 10:02:00.789 WARNING [http-2] slow request" };

	public static class Knowledge
	{
		public static void main(String[] args) throws Exception
		{
			// the date format and locale of the lines
			List suggestions = PatternAdminHelper.getPatternSuggestions(LINES);
			// Only the first suggestion is printed, and the test expects it to carry both the date
			// format and the level values.
			System.out.println("pattern=" + ((LogAdminResult) suggestions.get(0)).getZalmerioPattern());

			// the type of a log from its path: the base's Tomcat template
			LogAdminRequest req = new LogAdminRequest();
			// The logAdmin type with template detection on makes the processor match the file's
			// path against the base's log templates; the lines are passed along with it.
			req.setKnowledgeTypes(new String[] { "logAdmin" });
			req.setEvents(LINES);
			req.setFile(new File("/var/log/tomcat/catalina.2024-01-15.log"));
			req.setDoTemplatesDetection(true);
			KnowledgeResponse res = new KnowledgeLogAdminProcessing().processRequest(req, new JobStatus());
			StringBuilder sb = new StringBuilder();
			// Only the first result-data set is read, and each of its results may or may not carry
			// a template's XML.
			List results = res.getAllResultsData()[0].getAllResponseResults();
			for (int i = 0; i < results.size(); i++)
			{
				String xml = ((LogAdminResult) results.get(i)).getXmlLogTemplate();
				if (xml != null)
					sb.append(xml.replaceAll("(?s).*<DataBrowsingManager[^>]* name=\"([^\"]*)\".*", "$1"));
			}
			System.out.println("template=" + sb);

			// the events of a log annotated with knowledge
			LogBrowsingManager lbm = PatternSuggestionTest.log("tomcat", "catalina.log",
					"{date:Date,dd-MMM-yyyy HH:mm:ss.SSS} {priority:Level,FINE;INFO;WARNING;SEVERE} [{string:Thread}] {string:Message}");
			// as the dashboard's knowledge aggregation asks it, record by record
			KnowledgeDataRequest dataReq = new KnowledgeDataRequest();
			// Meta data comes from the log's manager once, while the per-record data is refilled
			// on every pass of the loop.
			dataReq.setRequestMetData(KnowledgeLogHelper.createMetaData(lbm));
			KnowledgeDataProcessing process = null;
			StringBuilder annotations = new StringBuilder();
			for (Object rec : lbm.getRecordsResult(lbm.createQuery(10, 4)).getRecords())
			{
				// Cleared before each record, so each request holds that one record's data only.
				dataReq.clearData();
				KnowledgeLogHelper.upadteRequestData(dataReq, lbm, (Record) rec);
				// The processor is made and initialised from the first record's request and then
				// reused; with no records it is never made and annotations stays empty.
				if (process == null)
				{
					process = new KnowledgeDataProcessing();
					process.init(dataReq);
				}
				// Each record's response adds one "index:...;" group, so three records with one
				// result-data set each give "0:;0:Out of memory/8 ;0:;" when only the middle one
				// is known.
				annotations.append(annotations(process.processRequest(dataReq, new JobStatus())));
			}
			System.out.println("annotations=" + annotations);

			// the base: valid, updated from an archive with a new package, checked for changes
			KnowledgeEngine engine = KnowledgeEngine.getInstance();
			System.out.println("valid=" + engine.isValid() + " packages=" + packages(engine));
			// getInstance is asked again after the update because the test expects a different
			// engine object, compared by identity.
			KnowledgeEngine.updateKnowledge(new File(args[0]));
			KnowledgeEngine updated = KnowledgeEngine.getInstance();
			System.out.println("updated=" + (updated != engine) + " packages=" + packages(updated));
			// a change in the repository found by the check: the engine is made again
			File changed = new File("knowledge/repository/system/extra/syntax.xml");
			changed.getParentFile().mkdirs();
			Files.write(changed.toPath(), "<SyntaxConfig/>".getBytes("UTF-8"));
			changed.setLastModified(System.currentTimeMillis() + 60000);
			KnowledgeEngine.checkForChanged();
			System.out.println("checked=" + (KnowledgeEngine.getInstance() != updated));
			System.exit(0);
		}

		/**
		 * Ids go into a TreeSet so the printed list is sorted and stable, e.g. "[base, extra]"
		 * after the update.
		 */
		static String packages(KnowledgeEngine engine)
		{
			TreeSet names = new TreeSet();
			KnowledgePackage[] p = engine.getKnowledgeConfig().getPackages();
			for (int i = 0; i < p.length; i++)
				names.add(p[i].getId());
			return names.toString();
		}

		/**
		 * Formats each result-data set as its index, a colon, then "name/risk " per result and a
		 * closing ';'. A null data array prints as just "index:;".
		 */
		static String annotations(KnowledgeResponse res)
		{
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < res.getAllResultsData().length; i++)
			{
				KnowledgeResult[] r = res.getAllResultsData()[i].getAllResponseData();
				sb.append(i).append(':');
				for (int j = 0; r != null && j < r.length; j++)
					sb.append(r[j].getName()).append('/').append(r[j].getRiskLevel()).append(' ');
				sb.append(';');
			}
			return sb.toString();
		}
	}

	@Test
	public void detectsRecognisesAnnotatesAndUpdates() throws Exception
	{
		File root = TestProduct.make(tmp.newFolder("root"));
		PatternSuggestionTest.knowledge(root);
		// Lines are joined with '\n' and end with one, so the log holds exactly three records.
		TestProduct.write(root, "logs/catalina.log", String.join("\n", LINES) + "\n");
		// a knowledge archive with one more package
		File zip = tmp.newFile("knowledge.zip");
		// The archive's single entry is a package descriptor under repository/system/extra, which
		// is what makes "extra" appear in the updated package list.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
		{
			out.putNextEntry(new ZipEntry("repository/system/extra/package.xml"));
			out.write("<KnowledgePackage id=\"extra\" name=\"Extra\" desc=\"more\"/>".getBytes("UTF-8"));
			out.closeEntry();
		}
		String out = TestProduct.run(root, Knowledge.class, zip.getAbsolutePath());
		// the day and month name (English) of the lines' dates, and their levels
		assertEquals(out, "{date:Date,dd-MMM-yyyy' 'HH:mm:ss.SSS} {priority,FINE;INFO;WARNING;SEVERE} {string}", TestProduct.value(out, "pattern"));
		assertEquals(out, "Tomcat", TestProduct.value(out, "template"));
		assertEquals(out, "0:;0:Out of memory/8 ;0:;", TestProduct.value(out, "annotations"));
		assertEquals(out, "true packages=[base]", TestProduct.value(out, "valid"));
		assertEquals(out, "true packages=[base, extra]", TestProduct.value(out, "updated"));
		assertEquals(out, "true", TestProduct.value(out, "checked"));
	}
}
