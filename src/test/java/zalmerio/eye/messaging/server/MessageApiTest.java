/*
 * Starts the webapp with TestProduct.startWebapp and talks to it through the http client
 * communication, logged in as admin. It connects, sends a GetLogsListMessageProducerHandler, then
 * sends a message with an unknown handler key and prints that reply's error. Finally it checks
 * that the server-side session exists before close and is gone after it. The test reads the
 * printed lines back, including the log ids the producer handler prints after logs:.
 */
package zalmerio.eye.messaging.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.ZalmeRioClientCommunicationFactory;
import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.eye.TestProduct;
import zalmerio.eye.messaging.producers.data.GetLogsListMessageProducerHandler;

/**
 * The server side of the remote messaging: the webapp's message/messageApi.jsp, served by Tomcat
 * on loopback, hands each message to the handler messagesHandlers.properties names, and the HTTP
 * client gets the replies.
 */
public class MessageApiTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class ServerAndClient
	{
		public static void main(String[] args) throws Exception
		{
			int port = TestProduct.startWebapp();

			Properties prop = new Properties();
			prop.setProperty("host", "127.0.0.1");
			prop.setProperty("port", String.valueOf(port));
			prop.setProperty("context", "logeye");
			prop.setProperty("protocol", "http");
			prop.setProperty("user", "admin");
			prop.setProperty("password", "admin");
			ZalmeRioClientCommunication comm = ZalmeRioClientCommunicationFactory.createZalmeRioClientCommunication("http", prop);
			comm.connect();
			System.out.println("session=" + comm.getSessionId());
			ZalmeRioMessageExecuter exe = comm.createZalmeRioMessageExecuter();
			System.out.println("logs:");
			// No receiveMessage follows this send. The log ids appear in the output right after
			// the logs: line, which the test checks as logs:\nlog1\n.
			exe.sendMessage(new GetLogsListMessageProducerHandler());

			ZalmeRioMessage unknown = new ZalmeRioMessage();
			unknown.setHandlerKey("noSuchHandler");
			exe.sendMessage(unknown);
			// An unknown key still gets a reply, carrying an error that starts with No handler for
			// message.
			System.out.println("unknown=" + exe.receiveMessage().getError());

			// closing the connection ends the client's session on the server
			String id = comm.getSessionId();
			// The server's session manager singleton is queried in this same process, where
			// startWebapp runs the webapp.
			boolean open = ZalmeRioServerSessionManager.getInstance().getSession(id) != null;
			comm.close();
			// Prints whether the session existed before close and whether it is gone after; the
			// test expects true,true.
			System.out.println("closed=" + open + "," + (ZalmeRioServerSessionManager.getInstance().getSession(id) == null));
			System.exit(0);
		}
	}

	@Test
	public void clientMessagesAreHandledByTheServersPage() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.addWebapp(root);
		TestProduct.rootMembers(root, "<ModuleMember id=\"log1\" name=\"Application log\" type=\"Log\"/>");
		String out = TestProduct.run(root, ServerAndClient.class);
		assertNotNull(out, TestProduct.value(out, "session"));
		assertTrue(out, out.contains("logs:\nlog1\n"));
		assertTrue(out, TestProduct.value(out, "unknown").startsWith("No handler for message "));
		assertEquals(out, "true,true", TestProduct.value(out, "closed"));
	}
}
