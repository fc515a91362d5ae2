/*
 * Drives the PatchPublisherRunner singleton against a ConfigurationPublisher that names nodes. The
 * publish test starts a second product as a server process on a free port and registers the nodes
 * with CloudMgrTest.nodes. It then runs Publish.main with nodes up and down, expecting execute to
 * return true, node down to report failed to connect, and the remote root to hold the patched
 * file. CancelWhileRunning marks the runner as running and cancels it. It checks that the patch
 * builder and publisher are kept and that execute refuses a second start.
 */
package zalmerio.eye.patch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.config.image.ConfigurationImageTest;
import zalmerio.config.image.ConfigurationPublisher;
import zalmerio.eye.TestProduct;
import zalmerio.eye.cloud.CloudMgrTest;

/**
 * A patch published to the nodes of a publisher: a node that answers gets it through its
 * api/patchApi.jsp and runs it; a node that does not answer is reported.
 */
public class PatchPublisherRunnerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Publish
	{
		public static void main(String[] args) throws Exception
		{
			PatchPublisherRunner runner = PatchPublisherRunner.getInstance();
			ConfigurationPublisher publisher = new ConfigurationPublisher();
			publisher.getXplgNodes().put("up", "up");
			publisher.getXplgNodes().put("down", "down");
			runner.init(new PatchBuilder(new File(args[0])), publisher);
			// Synchronic mode is set before execute so the call returns after every node is
			// handled and the status read next is final.
			runner.setSynchronic(true);
			System.out.println("execute=" + runner.execute());
			// Everything from the first " (" on is cut off, leaving only the reason, e.g. failed
			// to connect.
			System.out.println("down=" + runner.getStatusForXplgNode("down").replaceAll(" \\(.*", ""));
			System.exit(0);
		}
	}

	/** a cancel while a publish runs: the run keeps what it publishes, and no second run starts */
	public static class CancelWhileRunning
	{
		public static void main(String[] args) throws Exception
		{
			PatchPublisherRunner runner = PatchPublisherRunner.getInstance();
			ConfigurationPublisher publisher = new ConfigurationPublisher();
			publisher.getXplgNodes().put("down", "down");
			runner.init(new PatchBuilder(new File(args[0])), publisher);
			// Sets isRunning directly so cancel acts as it would during a publish, with no publish
			// actually started.
			runner.isRunning = true;
			runner.cancel();
			System.out.println("kept=" + (runner.getPatchBuilder() != null) + "," + (runner.getPublisher() != null));
			// execute returns false because the runner still counts as running.
			System.out.println("again=" + runner.execute());
			System.exit(0);
		}
	}

	@Test
	public void cancelLeavesTheRunningPublishItsPatchAndPublisher() throws Exception
	{
		File local = TestProduct.make(tmp.newFolder("local"));
		// This patch has no patch.xml; nothing is published in this test, so the descriptor alone
		// is enough.
		File patch = PatchBuilderTest.zip(tmp.getRoot(), "patch1.zip", "patchDesc.txt", "version=4.3\nbuild=101\ndescription=First fix\n");
		String out = TestProduct.run(local, CancelWhileRunning.class, patch.getPath());
		assertEquals(out, "true,true", TestProduct.value(out, "kept"));
		assertEquals(out, "false", TestProduct.value(out, "again"));
	}

	@Test
	public void patchIsPublishedToTheNodesThatAnswer() throws Exception
	{
		File local = TestProduct.make(tmp.newFolder("local"));
		TestProduct.addWebapp(local);
		File remote = TestProduct.make(tmp.newFolder("remote"));
		TestProduct.addWebapp(remote);
		new File(remote, "temp").mkdirs();
		File patch = PatchBuilderTest.zip(tmp.getRoot(), "patch1.zip", "patch.xml",
				"<project name=\"patch\" default=\"install\" basedir=\".\"><target name=\"install\">"
						+ "<copy file=\"files/fix.txt\" todir=\"${basedir}/../../../conf/fixes\"/></target></project>",
				"files/fix.txt", "fixed", "patchDesc.txt", "version=4.3\nbuild=101\ndescription=First fix\n");
		int port;
		try (ServerSocket s = new ServerSocket(0))
		{
			// A free port is found by binding port 0 and closing the socket before the server
			// process binds it.
			port = s.getLocalPort();
		}
		CloudMgrTest.nodes(local, port);
		// The remote product runs in its own JVM from the remote root, with stdout and stderr
		// merged. It uses the surefire class path when that property is set and java.class.path
		// otherwise.
		Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				ConfigurationImageTest.Server.class.getName(), String.valueOf(port)).directory(remote).redirectErrorStream(true).start();
		try
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream()));
			// Blocks until the server prints started, so publishing never begins before it
			// listens; a null line, meaning the process ended, also ends the wait.
			for (String line; (line = in.readLine()) != null && !line.equals("started");)
				;
			// Keeps draining the server's output on another thread so that a full pipe buffer
			// never stalls the server process.
			new Thread(() -> {
				try
				{
					while (in.readLine() != null)
						;
				}
				catch (Exception e)
				{
				}
			}).start();
			String out = TestProduct.run(local, Publish.class, patch.getPath());
			assertEquals(out, "true", TestProduct.value(out, "execute"));
			assertEquals(out, "failed to connect", TestProduct.value(out, "down"));
		}
		finally
		{
			// The server is destroyed and awaited even when an assertion fails, so no process
			// outlives the test.
			server.destroy();
			server.waitFor();
		}
		// The patch ran on the remote root, where its Ant copy put fix.txt into conf/fixes.
		assertEquals("fixed", TestProduct.read(new File(remote, "conf/fixes/fix.txt")));
	}
}
