/*
 * Runs one log collection unit twice over a growing local file, in a product root prepared by
 * LogCollectionManagerTest.root. Collect builds a unit with dynamic files over
 * applogs/app.log{string}, saves it, prints its id and runs it. It then rewrites app.log with one
 * more record and runs the saved unit again. The test reads the id back from the printed output
 * and expects one collected file holding each record exactly once.
 */
package com.zalmerio.logcollection;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zalmerio.logcollection.admin.builders.CollectionUnitBuilder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.logcollection.ZalmerioCollectionUnitAdminRequest;
import zalmerio.eye.logcollection.admin.builders.DefaultDSCollectionAdapterBuilder;

/**
 * A log collection unit over a local log folder, defined by the admin builders and saved, then run
 * as the collection job runs it: the records go to the system's default writer, and a later run
 * collects only what was added since.
 */
public class CollectionUnitTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Collect
	{
		/**
		 * Looks the unit up by id in the units manager, so it only works after saveCollectionUnit,
		 * then takes it through init, start and dispose in that order as one complete run.
		 */
		private static void run(String id)
		{
			CollectionUnit cu = LogCollectionManager.getInstance().getCollectionUnitsManager().getCollectionUnit(id);
			cu.init();
			cu.start();
			cu.dispose();
		}

		public static void main(String[] args) throws Exception
		{
			CollectionUnitBuilder cuBuilder = new CollectionUnitBuilder();
			DefaultDSCollectionAdapterBuilder caBuilder = LogCollectionManagerTest.localFiles(cuBuilder, "applogs", "app.log{string}");
			caBuilder.setDynamicFiles(true);
			cuBuilder.setCuName("app");
			cuBuilder.updateBuilder();
			CollectionUnit cu = cuBuilder.getCu();
			LogCollectionManager.getInstance().getCollectionUnitsManager().saveCollectionUnit(cu, new ZalmerioCollectionUnitAdminRequest(1));
			System.out.println("id=" + cu.getId());
			run(cu.getId());
			// r1 and r2 stay as they were and r3 is added, so a second run that takes only the new
			// part leaves r1\nr2\nr3\n in the one output file the test checks, not a second copy
			// of r1 and r2.
			TestProduct.write(new File("."), "applogs/app.log", "r1\nr2\nr3\n");
			run(cu.getId());
			// System.exit ends the process even if threads started by the collection subsystem are
			// still alive, so the caller sees the main finish.
			System.exit(0);
		}
	}

	@Test
	public void collectsALogFolderAndThenOnlyWhatWasAdded() throws Exception
	{
		File root = LogCollectionManagerTest.root(tmp.getRoot());
		// a licence file the stand-in refuses, as an unlicensed installation has
		TestProduct.write(root, "license/license.lic", "Licensee=Acme\nExpiration=2099-12-31\nSignature=00AB\n");
		TestProduct.write(root, "applogs/app.log", "r1\nr2\n");
		String out = TestProduct.run(root, Collect.class);
		String id = TestProduct.value(out, "id");
		// The unit's output sits in a folder named by its id, in its subfolder 0; listFiles gives
		// null if that folder was never made, and reading its length then fails.
		File[] collected = new File(root, "collection/data/" + id + "/0").listFiles();
		assertEquals(out, 1, collected.length);
		assertEquals(true, collected[0].getName().startsWith("app.log_"));
		assertEquals("r1\nr2\nr3\n", TestProduct.read(collected[0]));
	}
}
