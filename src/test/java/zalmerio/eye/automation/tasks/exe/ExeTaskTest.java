package zalmerio.eye.automation.tasks.exe;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Properties;

import org.apache.sshd.server.SshServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.automation.tasks.TaskData;
import zalmerio.eye.site.SshTestServer;

/**
 * A program run by the exe task (from just behind its licence check) on this host and over SSH
 * (an SSH server on loopback offering the old algorithms of the j2ssh client), with its output
 * read back, and written to the output file with the account's placeholders.
 */
public class ExeTaskTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Scenario
	{
		public static void main(String[] args) throws Exception
		{
			SshServer sshd = SshTestServer.start(new File("."), "ops", "secret");
			TestProduct.write(new File("."), "conf/general/addressBook.xml", "<AddressBook><Account classKey=\"zalmerio.eye.media.telsh.TelnetAccount\""
					+ " id=\"host1\" name=\"host1\" NetAddress=\"127.0.0.1\" Port=\"" + sshd.getPort() + "\" UserName=\"ops\" Password=\"secret\"/>"
					+ "</AddressBook>");

			ExeTask local = new ExeTask();
			local.setExePath("echo");
			local.setExeArgs("hello local");
			local.setRetriveOutput(true);
			local.executeExe();
			System.out.println("local=" + local.getOutput().trim());
			// args: the values of [HOST] in the task data of the local task's successive runs
			local.setExeArgs("hello [HOST]");
			for (int i = 0; i < args.length; i++)
			{
				Properties data = new Properties();
				data.setProperty("[HOST]", args[i]);
				local.setTaskData(new TaskData(data));
				local.executeExe();
				System.out.println("run" + i + "=" + local.getOutput().trim());
			}

			ExeTask ssh = new ExeTask();
			ssh.setAccountId("host1");
			ssh.setExePath("echo");
			ssh.setExeArgs("hello remote");
			ssh.setRetriveOutput(true);
			ssh.setExeOutputTargetFile(new File("out/[USERNAME]-[HOST_NAME].txt").getAbsolutePath());
			ssh.setAddOptionalParams(false);
			ssh.executeSshExe();
			System.out.println("ssh=" + ssh.getOutput().trim());
			System.out.println("file=" + TestProduct.read(new File("out/ops-127.0.0.1.txt")).trim());
			sshd.stop(true);
			System.exit(0);
		}
	}

	@Test
	public void programRunsLocallyAndOverSsh() throws Exception
	{
		File root = TestProduct.make(tmp.newFolder("root"));
		String out = TestProduct.run(root, Scenario.class);
		assertEquals("hello local", TestProduct.value(out, "local"));
		assertEquals("hello remote", TestProduct.value(out, "ssh"));
		assertEquals("hello remote", TestProduct.value(out, "file"));
	}

	@Test
	public void eachRunUsesItsOwnTaskData() throws Exception
	{
		File root = TestProduct.make(tmp.newFolder("root"));
		String out = TestProduct.run(root, Scenario.class, "web1", "web2");
		assertEquals(out, "hello web1", TestProduct.value(out, "run0"));
		assertEquals(out, "hello web2", TestProduct.value(out, "run1"));
	}
}
