/*
 * Drives the collection subsystem end to end from a main run in a prepared product root. Units
 * saves a scheduled unit, checks that the scheduler holds an operation for it, and queues the
 * unit's collection job directly while waiting for its output. It then edits and deletes the
 * unit's XML file, calling reInit after each change so the manager reloads from disk. Each step
 * prints a key=value line that the test asserts; root and localFiles are shared with the other
 * collection tests.
 */
package com.zalmerio.logcollection;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zalmerio.logcollection.admin.builders.CollectionUnitBuilder;
import com.zalmerio.logcollection.scheduler.CollectionUnitJob;

import zalmerio.eye.TestProduct;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.builders.ZalmeRioCollectionJobBuilder;
import zalmerio.eye.logcollection.ZalmerioCollectionUnitAdminRequest;
import zalmerio.eye.logcollection.admin.builders.CollectionUnitJobBuilder;
import zalmerio.eye.logcollection.admin.builders.DefaultDSCollectionAdapterBuilder;
import zalmerio.eye.scheduler.SchedulingMgr;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;

/**
 * The collection subsystem started from its unit files: a unit saved with its schedule is
 * scheduled with its collection job; the job (from just behind its licence check) queues the unit
 * on the job queue, which collects it; a changed unit file is taken on reload, and a removed one
 * loses its schedule.
 */
public class LogCollectionManagerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Units
	{
		public static void main(String[] args) throws Exception
		{
			CollectionUnitBuilder cuBuilder = new CollectionUnitBuilder();
			DefaultDSCollectionAdapterBuilder caBuilder = localFiles(cuBuilder, "applogs", "app.log");
			cuBuilder.setCuName("app");
			CollectionUnitJobBuilder schedule = new CollectionUnitJobBuilder();
			// A seconds-first cron expression for 03:00 daily; the run below does not wait for it
			// but queues the job itself, so only the registration of the schedule is checked.
			schedule.putFromCronExp("0 0 3 * * ?");
			cuBuilder.setSchedOp(schedule.buildXpoSchedOp());
			cuBuilder.updateBuilder();
			CollectionUnitsManager units = LogCollectionManager.getInstance().getCollectionUnitsManager();
			units.saveCollectionUnit(cuBuilder.getCu(), new ZalmerioCollectionUnitAdminRequest(1));
			String id = cuBuilder.getCu().getId();
			// The operation id comes from the unit's schedule details and is the key for finding
			// the same operation in the scheduler, now and again after the unit is removed.
			String opId = cuBuilder.getCu().getSchedOp().getDetails().getId();
			SchedulingMgr scheduler = ZalmeRioScheduleFactory.getSchdulingManager();
			XpoScheduledOperation op = scheduler.getScheduedOp(opId);
			System.out.println("scheduled=" + ((CollectionUnitJob) op.getDetails().getXpoJob()).getCuId().equals(id));

			// what the collection job does behind its licence check
			ZalmeRioCollectionJobBuilder job = new ZalmeRioCollectionJobBuilder();
			job.setCollectionId(id);
			job.setCollectionUnit(units.getCollectionUnit(id));
			ZalmeRioJobsManager.getInstance().addJob(job.createZalmeRioQueueJob());
			File out = new File("collection/data/" + id + "/0");
			// Polls every 50 ms, at most 200 times (about 10 s), until the output folder exists
			// and holds a file; list() returns null while the folder is missing.
			for (int i = 0; i < 200 && (out.list() == null || out.list().length == 0); i++)
				Thread.sleep(50);
			// The wait above ends as soon as a file exists, which says nothing of its content
			// being complete; the extra 300 ms gives the writer time before the content is read.
			Thread.sleep(300);
			System.out.println("collected=" + TestProduct.read(out.listFiles()[0]).replace('\n', '|'));

			// another node changed the unit's file, then removed it
			File unitFile = new File(CollectionUnitsManager.UNITS_DIR, id + ".xml");
			// Renames the unit by editing its saved XML text directly, so the change reaches the
			// manager only through reInit; the expected result is the name renamed with still
			// exactly 1 unit.
			Files.write(unitFile.toPath(), TestProduct.read(unitFile).replace("name=\"app\"", "name=\"renamed\"").getBytes("UTF-8"));
			LogCollectionManager.getInstance().reInit();
			System.out.println("reloaded=" + units.getCollectionUnit(id).getName() + " " + units.getAllCollectionUnits().length);
			unitFile.delete();
			LogCollectionManager.getInstance().reInit();
			// After the file is deleted and reInit runs, both the unit and its scheduled operation
			// are expected to be gone, printed as null null.
			System.out.println("removed=" + units.getCollectionUnit(id) + " " + scheduler.getScheduedOp(opId));
			System.exit(0);
		}
	}

	/** A collection adapter of the local files of dir matching pattern, added to the unit's builder. */
	public static DefaultDSCollectionAdapterBuilder localFiles(CollectionUnitBuilder cuBuilder, String dir, String pattern)
	{
		// The adapter builder is added to the unit builder before it is configured, and every
		// caller calls updateBuilder on the unit builder after this; it is returned so callers can
		// set more on it, such as dynamic files or writers.
		DefaultDSCollectionAdapterBuilder caBuilder = new DefaultDSCollectionAdapterBuilder();
		cuBuilder.addCaBuilder(caBuilder);
		caBuilder.setDsType("file");
		NameExpression files = new NameExpression();
		// The folder is made absolute against the working directory and given a trailing slash, so
		// applogs becomes <root>/applogs/ when the main runs in the product root.
		files.setDirectory(new File(dir).getAbsolutePath() + "/");
		files.setZalmerioNamePatternsStr(pattern);
		ArrayList list = new ArrayList();
		list.add(files);
		caBuilder.setNameExprList(list);
		return caBuilder;
	}

	/** A product root (TestProduct.make) with the shipped collection configuration (product/collection). */
	public static File root(File dir) throws Exception
	{
		File root = TestProduct.make(dir);
		Path from = new File("product/collection").toPath();
		try (Stream<Path> s = Files.walk(from))
		{
			// Files.walk yields every path under product/collection; only regular files are
			// written, each under collection/ at the same relative path, with its content passed
			// through a UTF-8 string; the try block closes the stream.
			for (Path p : (Iterable<Path>) s::iterator)
				if (!Files.isDirectory(p))
					TestProduct.write(root, "collection/" + from.relativize(p), new String(Files.readAllBytes(p), "UTF-8"));
		}
		return root;
	}

	@Test
	public void unitsAreLoadedScheduledRunAndReloaded() throws Exception
	{
		File root = root(tmp.getRoot());
		TestProduct.write(root, "license/license.lic", "Licensee=Acme\nSignature=00AB\n");
		TestProduct.write(root, "applogs/app.log", "r1\nr2\n");
		String out = TestProduct.run(root, Units.class);
		assertEquals(out, "true", TestProduct.value(out, "scheduled"));
		assertEquals(out, "r1|r2|", TestProduct.value(out, "collected"));
		assertEquals(out, "renamed 1", TestProduct.value(out, "reloaded"));
		assertEquals(out, "null null", TestProduct.value(out, "removed"));
	}
}
