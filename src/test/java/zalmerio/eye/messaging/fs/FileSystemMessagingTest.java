/*
 * Exercises messaging through a shared queue folder. ClientAndServer.main takes the folder, a
 * response timeout and a serve flag. When asked, it starts a ZalmeRioJobFSServer subclass on that
 * folder; it then connects a file system message client and sends one getLogsList message,
 * printing the session id and the reply's data. The first test expects the reply [log1] and both
 * queue folders empty afterwards. The second runs with no server and a short timeout: it expects
 * connect to fail and the unanswered message to remain in incoming.
 */
package zalmerio.eye.messaging.fs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.eye.TestProduct;
import zalmerio.eye.jobs.workers.com.server.impl.ZalmeRioJobFSServer;

/**
 * Messaging through a shared folder: the client writes its messages into incoming/, the file
 * system server of the job workers hands each to its handler (messagesHandlers.properties) and
 * writes the reply into outgoing/ for the client.
 */
public class FileSystemMessagingTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The job workers' file system server on the queue folder args[0]. */
	static class Server extends ZalmeRioJobFSServer
	{
		Server(File dir)
		{
			// Points the inherited server at the queue folder; init and start are still needed
			// before it serves.
			setFSQueueDir(dir);
		}
	}

	public static class ClientAndServer
	{
		public static void main(String[] args) throws Exception
		{
			File dir = new File(args[0]);
			Properties prop = new Properties();
			prop.setProperty("messagesDirectory", dir.getAbsolutePath());
			prop.setProperty("responseTimeout", args[1]);
			prop.setProperty("user", "admin");
			ZalmerioFileSystemMessageClient client = new ZalmerioFileSystemMessageClient(prop);
			Server server = new Server(dir);
			// For any value other than serve, the server is built but never started, so nothing
			// answers the client.
			if (args[2].equals("serve"))
			{
				server.init();
				server.start();
			}
			try
			{
				// connect already waits for a reply through the queue. On failure the message is
				// printed and the process ends, since there is no session to send on.
				client.connect();
			}
			catch (Exception e)
			{
				System.out.println("connect=" + e.getMessage());
				System.exit(0);
			}
			System.out.println("session=" + client.getSessionId());
			ZalmeRioMessageExecuter exe = client.createZalmeRioMessageExecuter();
			ZalmeRioMessage msg = new ZalmeRioMessage();
			msg.setHandlerKey("getLogsList");
			msg.setSessionId(client.getSessionId());
			exe.sendMessage(msg);
			ZalmeRioMessage reply = exe.receiveMessage();
			// The reply's data is printed as an array, e.g. [log1], or null if no reply came back.
			System.out.println("logs=" + (reply == null ? null : java.util.Arrays.toString((Object[]) reply.getData())));
			System.exit(0);
		}
	}

	@Test
	public void messagesGoThroughTheSharedFolder() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.rootMembers(root, "<ModuleMember id=\"log1\" name=\"Application log\" type=\"Log\"/>");
		File dir = new File(root, "queue");
		String out = TestProduct.run(root, ClientAndServer.class, dir.getPath(), "20000", "serve");
		assertNotNull(out, TestProduct.value(out, "session"));
		assertEquals(out, "[log1]", TestProduct.value(out, "logs"));
		// Both folders end up empty, so each message file is gone once handled and each reply once
		// read.
		assertEquals(0, new File(dir, "incoming").list().length);
		assertEquals(0, new File(dir, "outgoing").list().length);
	}

	@Test
	public void noServerMeansNoReplyAfterTheTimeout() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		File dir = new File(root, "queue");
		String out = TestProduct.run(root, ClientAndServer.class, dir.getPath(), "300", "none");
		assertEquals(out, "problem to receive msg", TestProduct.value(out, "connect"));
		assertEquals("the unanswered message stays queued", 1, new File(dir, "incoming").list().length);
	}
}
