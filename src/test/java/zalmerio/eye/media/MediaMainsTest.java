/*
 * Runs the main methods of SshUtil, XpoDriversManager and TelShScriptsManager from a prepared
 * product root. The test checks what each one prints or leaves behind. Output is compared through
 * lines, which keeps only the last few printed lines, so anything printed earlier does not matter.
 */
package zalmerio.eye.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.media.db.XpoDriversManager;
import zalmerio.eye.media.telsh.TelShScriptsManager;
import zalmerio.eye.media.telsh.config.SshUtil;

/**
 * The command-line mains of the media, each run from a product root as its body does. The mains of
 * PostOffice and DBMedia dial the fixed server their bodies name, which no setting of the program
 * points elsewhere: they are not run.
 */
public class MediaMainsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainsRunTheirBodies() throws Exception
	{
		File root = TestProduct.make(tmp.newFolder("root"));
		// the host's own ssh configuration over the default one
		TestProduct.write(root, "conf/general/ssh/hosts/sshserver.example/ssh.xml", "<SshConfiguration id=\"sshserver.example\"><Properties>"
				+ "<Property key=\"terminalType\" value=\"vt220\"/><Property key=\"blockSize\" value=\"4096\"/>"
				+ "<Property key=\"lessVersionCommand\" value=\"less -V\"/></Properties></SshConfiguration>");
		assertEquals("vt220\n4096\nless -V", lines(TestProduct.run(root, SshUtil.class), 3));

		// the drivers of the shipped xpoDrivers.xml load without error
		TestProduct.run(root, XpoDriversManager.class);
		File log = new File(root, "log/zalmerio.log");
		// This passes when the log was never written, or was written without an error line from
		// XpoDriversManager.
		assertTrue(!log.exists() || !TestProduct.read(log).contains("ERROR zalmerio.eye.media.db.XpoDriversManager"));

		// an account that logs in by password alone: connect answers, the script is refused by the licence and never runs
		TestProduct.write(root, "conf/general/addressBook.xml", "<AddressBook><Account classKey=\"zalmerio.eye.media.telsh.TelnetAccount\""
				+ " id=\"1149548653359\" name=\"h\" NetAddress=\"127.0.0.1\" Port=\"22\" UserName=\"u\" Password=\"p\"/></AddressBook>");
		// The script writes its arguments to ran.txt, so that file existing would show the script
		// was run.
		TestProduct.write(root, "bin/ssh/linux/sftp/openCon.sh", "#!/bin/sh\necho \"$@\" > " + new File(root, "ran.txt") + "\n");
		// The script is made executable, so its not running cannot come from a missing permission.
		new File(root, "bin/ssh/linux/sftp/openCon.sh").setExecutable(true);
		assertEquals("true", lines(TestProduct.run(root, TelShScriptsManager.class), 1));
		assertTrue(!new File(root, "ran.txt").exists());
	}

	/**
	 * Returns the last n lines joined with '\n', after trimming and splitting on either line
	 * ending. For example, "a\nb\nc\nd" with n 3 gives "b\nc\nd". An n larger than the line count
	 * makes the start index negative and throws.
	 */
	static String lines(String out, int n)
	{
		String[] all = out.trim().split("\r?\n");
		StringBuilder sb = new StringBuilder();
		for (int i = all.length - n; i < all.length; i++)
			sb.append(i > all.length - n ? "\n" : "").append(all[i]);
		return sb.toString();
	}
}
