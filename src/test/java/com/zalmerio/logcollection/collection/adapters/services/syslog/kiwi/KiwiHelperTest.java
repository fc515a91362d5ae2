package com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;

/**
 * The clean-up of a Kiwi rule's old syslog files (a Windows path, here relative to the product
 * root): only the rule's files past the age limit go, the folder's other entries stay.
 */
public class KiwiHelperTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Remove
	{
		public static void main(String[] args) throws Exception
		{
			KiwiHelper.removeSyslogLogs("logs\\SyslogCatchAll.txt_%DateISO_%TimeHH", 60000L);
			System.exit(0);
		}
	}

	@Test
	public void removesOnlyTheRulesOldFiles() throws Exception
	{
		File root = tmp.getRoot();
		String[] names = { "SyslogCatchAll.txt_2020-01-01_10", "SyslogCatchAll.txt_" + System.currentTimeMillis(), "notes.txt", "old/a.txt" };
		for (String name : names)
			TestProduct.write(root, "logs/" + name, "x\n");
		for (String name : new String[] { names[0], names[2], "old/a.txt", "old" })
			new File(root, "logs/" + name).setLastModified(System.currentTimeMillis() - 3600000L);
		TestProduct.run(root, Remove.class);
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], i > 0, new File(root, "logs/" + names[i]).exists());
	}
}
