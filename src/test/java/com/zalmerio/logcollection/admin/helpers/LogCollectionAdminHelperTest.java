/*
 * Calls the static admin helpers with form requests built from name and value pairs, in a main run
 * in a fresh product root, and prints one line per helper. Field names carry a suffix that picks
 * the form instance (fullPath_w for suffix w), so each helper is called with the suffix the form
 * used. The later steps save a unit and read its adapter back for editing. They also move a
 * downloaded source's local copy folders after its remote folders change.
 */
package com.zalmerio.logcollection.admin.helpers;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zalmerio.logcollection.CollectionUnitsManager;
import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.admin.builders.CollectionUnitBuilder;
import com.zalmerio.logcollection.collection.CollectionAdapter;
import com.zalmerio.logcollection.collection.CollectionSourcesTest;
import com.zalmerio.logcollection.data.writers.FilePacketWriter;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.storage.StoragePolicy;

import zalmerio.eye.TestProduct;
import zalmerio.eye.automation.tasks.mail.MailTask;
import zalmerio.eye.data.log.external.IntervalDataSource;
import zalmerio.eye.data.log.external.TimedPumperManager;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.logcollection.ZalmerioCollectionUnitAdminRequest;
import zalmerio.eye.logcollection.adapters.DataSourceCollectionAdapter;
import zalmerio.eye.logcollection.admin.builders.DefaultDSCollectionAdapterBuilder;
import zalmerio.eye.logcollection.admin.helpers.DsColAdapterAdminHelper;
import zalmerio.eye.logcollection.admin.helpers.IntervalDsCollectionAdminHelper;
import zalmerio.eye.logcollection.admin.helpers.ZalmerioCollectionAdminHelper;
import zalmerio.eye.logcollection.data.DataSourceLocationInfo;

/**
 * The collection admin forms: a writer's target with its rotation (by size, by date, compressed)
 * and size limit, an SSH target without its account, a storage policy, the mail task, a writer
 * asked for by the unit form; a local files source read back for editing, and a downloaded
 * source's local copies kept in step when its folders are edited.
 */
public class LogCollectionAdminHelperTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Forms
	{
		static HttpServletRequest form(String... params)
		{
			Map<String, String> map = new HashMap<String, String>();
			// Arguments alternate name, value, name, value; a name later in the list replaces an
			// earlier one with the same name.
			for (int i = 0; i < params.length; i += 2)
				map.put(params[i], params[i + 1]);
			return TestProduct.request(map, new HashMap<String, String>(), null, null, new HttpSession[1]);
		}

		static String target(HttpServletRequest request, String writerType)
		{
			ErrorModel errors = new ErrorModel();
			// Suffix w selects fields such as fullPath_w and rotateBy_w; app is the name that
			// appears in the generated file name pattern, as in app_[SEQ].log.
			FileLocationInfo info = LogCollectionAdminHelper.getFileLocationInfo(request, "w", "app", writerType, errors);
			// Joins path, pattern, rotation as type/size/unit, maximum size and error count with
			// spaces, writing - for a missing rotation policy or missing constraints, so one
			// string shows the whole result.
			return info.getPath(false) + " " + info.getFileNamePattern() + " " + (info.getRotationPolicy() == null ? "-"
					: info.getRotationPolicy().getRotationType() + "/" + info.getRotationPolicy().getFileSize() + "/"
							+ info.getRotationPolicy().getFileSizeUnit()) + " " + (info.getConstraints() == null ? "-" : info.getConstraints().getMaxSize())
					+ " " + errors.getErrorCount();
		}

		public static void main(String[] args) throws Exception
		{
			// Size rotation at 10 of unit 3 with a maximum of 500 gives byFileSize/10/3 and the
			// numbered pattern app_[SEQ].log.
			System.out.println("bySize=" + target(form("fullPath_w", "/data/out", "rotateBy_w", "byFileSize", "sizeRotation_w", "10",
					"sizeRotationUnit_w", "3", "maxSize_w", "500", "sizeUnitType_w", "3"), null));
			System.out.println("byDate=" + target(form("infoType_w", "default", "rotateBy_w", "byDate", "dateRotation_w", "daily",
					"compress_w", "true"), null));
			// The SshPacketWriter type makes the helper check fields that this form leaves out, so
			// errors are counted while hourly date rotation still sets the pattern.
			System.out.println("ssh=" + target(form("rotateBy_w", "byDate", "dateRotation_w", "hourly"), "SshPacketWriter"));
			// The policy fields use suffix s; each age is paired with a unit number, and the empty
			// deleteFilesAge is the case under check.
			StoragePolicy policy = LogCollectionAdminHelper.getStoragePolicy(form("archiveFilesAge_s", "7", "archiveAgeTimeUnitType_s", "5",
					"deleteFilesAge_s", "", "deleteAgeTimeUnitType_s", "7"), "s");
			System.out.println("policy=" + policy.getArchiveFilesAge() + "/" + policy.getArchiveFilesTimeUnitType() + " "
					+ policy.getDeleteFilesAge() + "/" + policy.getDeleteFilesTimeUnitType());

			// the security form's mail task
			ArrayList tasks = LogCollectionAdminHelper.getTasksFromRequest(form("mailTo", "ops@test.local", "mailSubject", "CUSTOM", "subjectCustom",
					"Collected"), new ErrorModel());
			MailTask mail = (MailTask) tasks.get(0);
			System.out.println("mail=" + tasks.size() + " " + mail.getToId() + " " + mail.getSubject() + " " + mail.getBody() + " "
					+ LogCollectionAdminHelper.getTasksFromRequest(form(), new ErrorModel()).size());

			// the unit form's writer, asked for by its check box
			ErrorModel errors = new ErrorModel();
			// The check box field is named FilePacketWriter_x, while its detail fields use
			// FilePacketWriter followed directly by the suffix x, as in
			// fullPath_FilePacketWriterx.
			FilePacketWriter writer = ZalmerioCollectionAdminHelper.createFilePacketWriter(form("FilePacketWriter_x", "true", "fullPath_FilePacketWriterx",
					"/data/out", "rotateBy_FilePacketWriterx", "byDate", "dateRotation_FilePacketWriterx", "daily", "checkSum_FilePacketWriterx", "MD5"),
					"log1", "x", errors);
			// Without the check box the helper returns null instead of a writer and adds no error
			// to the shared ErrorModel, whose count stays 0 across both calls.
			System.out.println("writer=" + writer.getFileLocationInfo().getPath(false) + " " + writer.getFileLocationInfo().getFileNamePattern() + " "
					+ writer.getCheckSumAlgorithm() + " " + (ZalmerioCollectionAdminHelper.createFilePacketWriter(form(), "log1", "x", errors) == null)
					+ " " + errors.getErrorCount());

			// a local files source, saved, then opened again for editing
			DefaultDSCollectionAdapterBuilder local = new DefaultDSCollectionAdapterBuilder();
			local.setNameExprList(CollectionSourcesTest.Collect.files("logs", "a{string}.log"));
			CollectionUnitBuilder unit = CollectionSourcesTest.Collect.unit(local, "local");
			CollectionUnitsManager units = LogCollectionManager.getInstance().getCollectionUnitsManager();
			units.saveCollectionUnit(unit.getCu(), new ZalmerioCollectionUnitAdminRequest(1));
			// The adapter is taken from the unit as the manager returns it by id after saving.
			CollectionAdapter ca = LogCollectionHelper.getAdapterFromCollectionUnit(units.getCollectionUnit(unit.getCu().getId()));
			DefaultDSCollectionAdapterBuilder edit = new DefaultDSCollectionAdapterBuilder(ca);
			// updateFromCollectionAdapter fills the new builder's fields from the adapter, among
			// them its name expression list, whose size of 1 is printed.
			edit.updateFromCollectionAdapter();
			// isFilesExists and readLines see logs/a1.log, which the test writes before the run;
			// readLines(ca, 1) is printed as a one-element array holding the file's first line.
			System.out.println("source=" + new File(DsColAdapterAdminHelper.getLogDirectory(ca)).getName() + " " + DsColAdapterAdminHelper.getLogFilesPattern(ca)
					+ " " + DsColAdapterAdminHelper.isFilesExists(ca) + " " + Arrays.toString(DsColAdapterAdminHelper.readLines(ca, 1)) + " "
					+ edit.getNameExprList().size());

			// a downloaded source edited: /srv/a is dropped, /srv/b moves to the first location
			File copies = new File("temp/externalData/remote");
			new File(copies, "Location_0").mkdirs();
			new File(copies, "Location_1").mkdirs();
			TestProduct.write(copies, "Location_1/b.log", "b");
			// Old locations are /srv/a and /srv/b, new only /srv/b: the copy of /srv/b, held in
			// Location_1, is expected to become Location_0 with b.log inside, taking the place of
			// the dropped /srv/a's folder.
			IntervalDsCollectionAdminHelper.updateLocationsChanges(remote(copies, "/srv/a", "/srv/b"), remote(copies, "/srv/b"));
			// The interval of 300000 ms is reported as 5, that is 300000 / 60000 minutes.
			System.out.println("moved=" + Arrays.toString(copies.list()) + " " + new File(copies, "Location_0/b.log").exists() + " "
					+ IntervalDsCollectionAdminHelper.getIntervalRefresh(remote(copies, "/srv/b"), true));
			System.exit(0);
		}

		/** a source downloaded every 5 minutes from the given folders into the log's Location_<i> folders */
		static CollectionAdapter remote(File copies, String... folders)
		{
			// Location i holds the local copy of folders[i], so the order of the arguments decides
			// which Location_<i> folder belongs to which remote folder.
			ArrayList nexprs = new ArrayList();
			for (int i = 0; i < folders.length; i++)
			{
				NameExpression copy = new NameExpression();
				// Backslashes become forward slashes, so the directory string has the same form on
				// every platform.
				copy.setDirectory(new File(copies, "Location_" + i).getAbsolutePath().replace('\\', '/'));
				nexprs.add(copy);
			}
			IntervalDataSource ds = new IntervalDataSource();
			ds.setNameExpressionList(nexprs);
			TimedPumperManager pumper = new TimedPumperManager();
			pumper.setSourceDirLocationList(new ArrayList(Arrays.asList(folders)));
			pumper.setInterval(300000);
			ds.setPumperManager(pumper);
			DataSourceCollectionAdapter ca = new DataSourceCollectionAdapter();
			// The adapter reaches the source only through a DataSourceLocationInfo of type ftp
			// that wraps the interval data source and its pumper.
			ca.setLocationInfo(new DataSourceLocationInfo("ftp", ds));
			return ca;
		}
	}

	@Test
	public void formsGiveTargetsAndPolicies() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.write(root, "logs/a1.log", "2024-01-01 10:00:00 [INFO] a1\n");
		String out = TestProduct.run(root, Forms.class);
		assertEquals(out, "/data/out app_[SEQ].log byFileSize/10/3 500 0", TestProduct.value(out, "bySize"));
		// compressed files of a date are also cut by size (10 MB by default), numbered
		assertEquals(out, "[DEFAULT_COLLECTION_PATH] app_[date,yyyyMMdd]_[SEQ].log byDateAndFileSize/10/3 - 0", TestProduct.value(out, "byDate"));
		// an SSH target needs its account and a path
		assertEquals(out, "null app_[date,yyyyMMddHH].log byDate/0/0 - 2", TestProduct.value(out, "ssh"));
		// a blank age is no age: 0, whatever its unit
		assertEquals(out, "7/5 0/0", TestProduct.value(out, "policy"));
		assertEquals(out, "1 ops@test.local Collected [MESSAGE] 0", TestProduct.value(out, "mail"));
		assertEquals(out, "/data/out [FILE_NAME]_[date,yyyyMMdd].log MD5 true 0", TestProduct.value(out, "writer"));
		assertEquals(out, "logs [a{string}.log] true [2024-01-01 10:00:00 [INFO] a1] 1", TestProduct.value(out, "source"));
		assertEquals(out, "[Location_0] true 5", TestProduct.value(out, "moved"));
	}
}
