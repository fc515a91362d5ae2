/*
 * Checks the HTTP messaging client against an in-process HttpServer that serves the messageApi.jsp
 * path. A send request carries a serialized message. The server builds the handler named by the
 * message's key through a MessageManager, runs it at once, and keeps it in
 * HttpCommunicationManager under the request's messageId. The following receive request for that
 * messageId takes the handler out and writes its response back gzipped. Connecting goes through
 * the "createConnection" handler, which creates the session that later messages find through the
 * shared session manager.
 */
package zalmerio.common.messaging.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import zalmerio.common.messaging.MessageConsumerHandler;
import zalmerio.common.messaging.MessageManager;
import zalmerio.common.messaging.MessageProducerHandler;
import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.ZalmeRioClientCommunicationFactory;
import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.common.messaging.ZalmeRioMessageSession;
import zalmerio.common.messaging.ZalmeRioMessageSessionManager;
import zalmerio.common.messaging.util.MessageFileUtil;

/**
 * The HTTP messaging client against a loopback server that answers as message/messageApi.jsp
 * does: send hands the message to the handler its key names, receive returns the handler's
 * reply, gzipped.
 */
public class HttpMessagingTest
{
	private HttpServer server;
	/**
	 * The same manager is given to MessageManager, so the session registered by ConnectHandler is
	 * the one EchoHandler later looks up.
	 */
	private ZalmeRioMessageSessionManager sessions = new ZalmeRioMessageSessionManager();

	/** Registers a session for the user, as the createConnection handler does. */
	public static class ConnectHandler extends MessageConsumerHandler
	{
		public void messageArrived(ZalmeRioMessage message)
		{
			// The connect message's data is a map; its "user" entry, "alice" from the client's
			// properties, is stored in the new session.
			Map map = (Map) message.getData();
			ZalmeRioMessageSession session = new ZalmeRioMessageSession();
			session.registerObject("user", map.get("user"));
			responseMessage.setSessionId(sesMgr.registerSession(session));
		}
	}

	/** Answers with the session's user and the message data. */
	public static class EchoHandler extends MessageConsumerHandler
	{
		public void messageArrived(ZalmeRioMessage message)
		{
			ZalmeRioMessageSession session = getSession(message);
			// A message whose session id is not registered gets an error reply instead of data;
			// messageWithoutSessionGetsTheHandlersError relies on this exact text.
			if (session == null)
			{
				responseMessage.setError("No session");
				return;
			}
			responseMessage.setData(session.getObject("user") + ":" + message.getData());
		}
	}

	/** Answers with the text of each attached file. */
	public static class FilesHandler extends MessageConsumerHandler
	{
		public void messageArrived(ZalmeRioMessage message)
		{
			String text = "";
			for (File f : message.getAttachedFiles())
				text += (f == null ? null : MessageFileUtil.getStringFormFile(f)) + ";";
			responseMessage.setData(text);
		}
	}

	@Before
	public void startServer() throws Exception
	{
		Properties handlers = new Properties();
		handlers.setProperty("createConnection", ConnectHandler.class.getName());
		handlers.setProperty("echo", EchoHandler.class.getName());
		handlers.setProperty("files", FilesHandler.class.getName());
		final MessageManager mgr = new MessageManager(handlers, sessions);
		// Port 0 lets the system choose a free port; connect() reads the actual port back from
		// getAddress().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/logeye/message/messageApi.jsp", exchange -> {
			try
			{
				serve(exchange, mgr);
			}
			catch (Exception e)
			{
				// Any failure while serving answers 500 with no body, since a length of -1 means
				// no response body.
				exchange.sendResponseHeaders(500, -1);
			}
			exchange.close();
		});
		server.start();
	}

	private void serve(HttpExchange exchange, MessageManager mgr) throws Exception
	{
		Map params = new HashMap();
		// Each parameter is split at its first '=' and not URL-decoded. A query without a
		// messageId leaves it null.
		for (String p : exchange.getRequestURI().getQuery().split("&"))
			params.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
		String messageId = (String) params.get("messageId");
		HttpCommunicationManager commMgr = HttpCommunicationManager.getInstance();
		if ("send".equals(params.get("action")))
		{
			// The body starts with an int; only the value 1 means a message follows. It is
			// followed by the message object and then the attached files, in the order the client
			// writes them.
			ObjectInputStream in = new ObjectInputStream(exchange.getRequestBody());
			if (in.readInt() == 1)
			{
				ZalmeRioMessage message = (ZalmeRioMessage) in.readObject();
				MessageFileUtil.readFiles(in, message);
				MessageConsumerHandler handler = mgr.createMessageHandler(message);
				handler.messageArrived(message);
				// The handler has already run, so what is stored under messageId is a response
				// ready for the receive call.
				commMgr.addHandler(messageId, handler);
			}
			exchange.sendResponseHeaders(200, -1);
		}
		else
		{
			// The handler is removed as it is read, so each response can be received only once.
			MessageConsumerHandler handler = commMgr.getHandler(messageId);
			commMgr.removeHandler(messageId);
			// A length of 0 sends the body chunked, because the size of the gzipped stream is not
			// known beforehand.
			exchange.sendResponseHeaders(200, 0);
			ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(exchange.getResponseBody()));
			out.writeInt(1);
			out.writeObject(handler.getResponse());
			MessageFileUtil.writeFiles(out, handler.getResponse());
			// Closing the stream finishes the gzip trailer; without it the client could not read
			// the object.
			out.close();
		}
	}

	@After
	public void stopServer()
	{
		server.stop(0);
	}

	private ZalmeRioClientCommunication connect() throws Exception
	{
		Properties prop = new Properties();
		prop.setProperty("host", "127.0.0.1");
		prop.setProperty("port", String.valueOf(server.getAddress().getPort()));
		prop.setProperty("context", "logeye");
		prop.setProperty("protocol", "http");
		prop.setProperty("user", "alice");
		// The "http" key selects the HTTP implementation, which is given the same context the
		// server's path begins with.
		ZalmeRioClientCommunication comm = ZalmeRioClientCommunicationFactory.createZalmeRioClientCommunication("http", prop);
		comm.connect();
		return comm;
	}

	@Test
	public void connectsThenSendsInItsSession() throws Exception
	{
		ZalmeRioClientCommunication comm = connect();
		// connect() goes through the createConnection handler, so a session id set here means the
		// server registered a session.
		assertNotNull(comm.getSessionId());

		final String[] reply = new String[1];
		MessageProducerHandler echo = new MessageProducerHandler()
		{
			protected ZalmeRioMessage getRequest()
			{
				ZalmeRioMessage msg = new ZalmeRioMessage();
				msg.setHandlerKey("echo");
				msg.setData("hello");
				return msg;
			}

			protected void responseArrived(ZalmeRioMessage response)
			{
				updateError(response);
				reply[0] = (String) response.getData();
			}
		};
		ZalmeRioMessageExecuter exe = comm.createZalmeRioMessageExecuter();
		// sendMessage with a producer returns the same producer after its responseArrived has run,
		// so reply[0] is filled by then.
		assertTrue(exe.sendMessage(echo) == echo);
		assertNull(echo.getError());
		// "alice" comes from the session made at connect time and "hello" from the message, joined
		// by EchoHandler's ':'.
		assertEquals("alice:hello", reply[0]);
	}

	@Test
	public void messageWithoutSessionGetsTheHandlersError() throws Exception
	{
		ZalmeRioClientCommunication comm = connect();
		// Clearing the id on the client makes the server's getSession find nothing for this
		// message.
		comm.setSessionId(null);
		ZalmeRioMessageExecuter exe = comm.createZalmeRioMessageExecuter();
		ZalmeRioMessage msg = new ZalmeRioMessage();
		msg.setHandlerKey("echo");
		exe.sendMessage(msg);
		ZalmeRioMessage response = exe.receiveMessage();
		assertTrue(response.containsError());
		assertEquals("No session", response.getError());
	}

	@Test
	public void attachedFileWithAShortNameArrives() throws Exception
	{
		// The file sits in a fresh temp directory under the short name a.txt, and only its text is
		// checked on arrival.
		File file = new File(Files.createTempDirectory("msg").toFile(), "a.txt");
		try (FileWriter w = new FileWriter(file))
		{
			w.write("one");
		}
		ZalmeRioMessageExecuter exe = connect().createZalmeRioMessageExecuter();
		ZalmeRioMessage msg = new ZalmeRioMessage();
		msg.setHandlerKey("files");
		msg.setAttachedFiles(new File[] { file });
		exe.sendMessage(msg);
		assertEquals("one;", exe.receiveMessage().getData());
	}
}
