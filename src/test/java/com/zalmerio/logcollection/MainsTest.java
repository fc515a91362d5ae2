/*
 * Runs several command-line mains in one product root and checks what they print. Ended wraps a
 * main so that an exception it throws becomes a printed line instead of a failed run, letting the
 * test tell a normal end from a failure.
 */
package com.zalmerio.logcollection;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zalmerio.logcollection.collection.adapters.services.syslog.syslogd.SyslogdConfiguration;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;

import zalmerio.eye.TestProduct;
import zalmerio.eye.logcollection.util.AccountsConverter;

/**
 * The command-line mains of the log collection part, each run from a product root made for it,
 * and what each prints or does. Executable.main dials the fixed host its body names, which no
 * setting of the program points elsewhere: it is not run.
 */
public class MainsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs the main of class args[0] and prints how it ended. */
	public static class Ended
	{
		public static void main(String[] args) throws Exception
		{
			try
			{
				// main is static, hence the null receiver; the empty array is cast to Object so
				// invoke takes it as the single String[] argument rather than as its own varargs
				// array.
				Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
				System.out.println("ended=normally");
			}
			catch (java.lang.reflect.InvocationTargetException e)
			{
				// InvocationTargetException wraps what main itself threw, so the cause's simple
				// class name is printed, for example ended=NullPointerException.
				System.out.println("ended=" + e.getCause().getClass().getSimpleName());
			}
			System.exit(0);
		}
	}

	@Test
	public void mainsDoWhatTheirBodiesSay() throws Exception
	{
		File root = LogCollectionManagerTest.root(tmp.newFolder("root"));

		// [FILE_NAME]_[date,MMddyyyyHH].log for the current hour, with no file name given
		String name = TestProduct.run(root, FileLocationInfo.class).replaceAll("(?m)^(SLF4J|log4j).*\n?", "").trim();
		// MMddyyyyHH gives 2 + 2 + 4 + 2 = 10 digits, hence \d{10}.
		assertEquals(name, true, name.matches("null_\\d{10}\\.log"));
		assertEquals("normally", TestProduct.value(TestProduct.run(root, Ended.class, LogCollectionManager.class.getName()), "ended"));
		// the account id its body names, an SSH account of the address book: it has no log
		// collection counterpart, so nothing is read
		TestProduct.write(root, "conf/general/addressBook.xml", "<AddressBook><Account classKey=\"zalmerio.eye.media.telsh.TelnetAccount\""
				+ " id=\"1213687907288\" name=\"syslog host\" NetAddress=\"127.0.0.1\" Port=\"22\" UserName=\"root\" Password=\"x\" isSsh=\"true\"/></AddressBook>");
		assertEquals("normally", TestProduct.value(TestProduct.run(root, Ended.class, AccountsConverter.class.getName()), "ended"));
		// the configuration of the file its body names ("C:\temp\syslog.conf"), read locally
		TestProduct.write(root, "C:\\temp/syslog.conf", "*.info\t/var/log/messages\n");
		String out = TestProduct.run(root, SyslogdConfiguration.class);
		// The main is only expected to print its start and end markers, with no exception text
		// anywhere in the output.
		assertEquals(out, true, out.contains("start\n") && out.contains("end\n") && !out.contains("Exception"));
	}
}
