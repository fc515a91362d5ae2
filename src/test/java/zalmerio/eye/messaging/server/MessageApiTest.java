package zalmerio.eye.messaging.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.ZalmeRioClientCommunicationFactory;
import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.TestProduct;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.messaging.producers.data.GetLogsListMessageProducerHandler;
import zalmerio.eye.reports.PagedLog;
import zalmerio.eye.search.execute.SearchQueryExecuterTest;
import zalmerio.eye.security.WebSecurityManager;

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
			exe.sendMessage(new GetLogsListMessageProducerHandler());

			ZalmeRioMessage unknown = new ZalmeRioMessage();
			unknown.setHandlerKey("noSuchHandler");
			exe.sendMessage(unknown);
			System.out.println("unknown=" + exe.receiveMessage().getError());

			// closing the connection ends the client's session on the server
			String id = comm.getSessionId();
			boolean open = ZalmeRioServerSessionManager.getInstance().getSession(id) != null;
			comm.close();
			System.out.println("closed=" + open + "," + (ZalmeRioServerSessionManager.getInstance().getSession(id) == null));
			System.exit(0);
		}
	}

	/**
	 * With security on: bob (no permissions) and a wrong password against the admin handlers and
	 * the log records, and the admin's records of two logs in one session (the session's log).
	 */
	public static class Secured
	{
		static ZalmeRioClientCommunication connect(String user, String password) throws Exception
		{
			Properties prop = new Properties();
			prop.setProperty("port", System.getProperty("port"));
			prop.setProperty("user", user);
			prop.setProperty("password", password);
			ZalmeRioClientCommunication comm = ZalmeRioClientCommunicationFactory.createZalmeRioClientCommunication("http", prop);
			comm.connect();
			return comm;
		}

		static ZalmeRioMessage send(ZalmeRioClientCommunication comm, String key, String data)
		{
			ZalmeRioMessageExecuter exe = comm.createZalmeRioMessageExecuter();
			ZalmeRioMessage msg = new ZalmeRioMessage();
			msg.setHandlerKey(key);
			msg.setData(data);
			exe.sendMessage(msg);
			return exe.receiveMessage();
		}

		public static void main(String[] args) throws Exception
		{
			System.setProperty("port", String.valueOf(TestProduct.startWebapp()));
			WebSecurityManager.getInstance().setUser(null, new ZalmerioUser("bob"), "secret");
			System.out.println("bobPatch=" + send(connect("bob", "secret"), "addPatch", null).getError());
			System.out.println("adminPatch=" + send(connect("admin", "admin"), "addPatch", null).getData());
			// the logs, read from just behind the licence check
			for (String id : new String[] { "a", "b" })
			{
				SearchQueryExecuterTest.definedLog(id, "{string:Message}");
				Path conf = new File(SiteManagment.LOGS_CONF_DIR + id + ".xml").toPath();
				Files.write(conf, new String(Files.readAllBytes(conf), StandardCharsets.UTF_8).replaceFirst("classKey=\"" + LogBrowsingManager.class.getName(),
						"classKey=\"" + PagedLog.class.getName()).getBytes(StandardCharsets.UTF_8));
			}
			ZalmeRioMessage records = send(connect("admin", "wrong"), "getLogRecords", "a");
			System.out.println("records=" + records.getError() + "," + (records.getData() != null));
			ZalmeRioClientCommunication admin = connect("admin", "admin");
			send(admin, "getLogRecords", "a");
			System.out.println("admin=" + (send(admin, "getLogRecords", "b").getData() != null) + ","
					+ ((LogBrowsingManager) ZalmeRioServerSessionManager.getInstance().getSession(admin.getSessionId()).getObject("lbm")).getId());
			System.exit(0);
		}
	}

	@Test
	public void logRecordsAndPatchesAreGivenToTheirUsersOnly() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.addWebapp(root);
		TestProduct.write(root, "conf/general/Zalmerio.xml",
				TestProduct.read(new File(root, "conf/general/Zalmerio.xml")).replace("isEnabled=\"false\"", "isEnabled=\"true\""));
		TestProduct.write(root, "logs/a.log", "a1\na2\n");
		TestProduct.write(root, "logs/b.log", "b1\nb2\n");
		String out = TestProduct.run(root, Secured.class);
		assertEquals(out, "Operation is denied.", TestProduct.value(out, "bobPatch"));
		assertEquals(out, "No patch file was delivered", TestProduct.value(out, "adminPatch"));
		assertEquals(out, "Failed to get user,false", TestProduct.value(out, "records"));
		assertEquals(out, "true,b", TestProduct.value(out, "admin"));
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
