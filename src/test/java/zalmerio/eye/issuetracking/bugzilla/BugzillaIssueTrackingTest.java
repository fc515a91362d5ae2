/*
 * Runs a loopback HTTP server that answers the issue tracker's XML-RPC calls, then drives
 * BugzillaIssueTracking through settings validation, init, login, the issue form and creation.
 * Each request's method name is recorded in calls; for Bug.create, the summary and product it
 * carried are recorded too, so the test can check what was sent. Replies are built with the value
 * and struct helpers and sent through JiraIssueTrackingTest.reply.
 */
package zalmerio.eye.issuetracking.bugzilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpServer;

import zalmerio.eye.issuetracking.IssueTracking;
import zalmerio.eye.issuetracking.IssueTrackingClient;
import zalmerio.eye.issuetracking.jira.JiraIssueTrackingTest;
import zalmerio.eye.issuetracking.util.IssueTrackingClientActionResult;

/**
 * A bug opened in Bugzilla through its XML-RPC interface (a stand-in on loopback): login, the form
 * built from the products and legal values, the created bug's number and link.
 */
public class BugzillaIssueTrackingTest
{
	/**
	 * Created fresh before each test on a free port, and stopped after it.
	 */
	HttpServer bugzilla;
	/**
	 * Filled by the handler as requests arrive, then read by the test once the client calls have
	 * returned.
	 */
	final List<String> calls = new ArrayList<String>();

	static String value(String v)
	{
		return "<value>" + v + "</value>";
	}

	/**
	 * Takes names and values alternately, so the count must be even; for example, struct("id",
	 * "<int>5</int>") gives one member named id.
	 */
	static String struct(String... members)
	{
		StringBuilder sb = new StringBuilder("<struct>");
		for (int i = 0; i < members.length; i += 2)
			sb.append("<member><name>").append(members[i]).append("</name>").append(value(members[i + 1])).append("</member>");
		return sb.append("</struct>").toString();
	}

	@Before
	public void startBugzilla() throws Exception
	{
		bugzilla = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		bugzilla.createContext("/xmlrpc.cgi", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// Regular expressions pull single values out of the request text without parsing it:
			// the method name and, for Bug.legal_values, the field asked for, with or without a
			// string tag around it.
			String method = body.replaceAll("(?s).*<methodName>([^<]*)</methodName>.*", "$1");
			String field = body.replaceAll("(?s).*<name>field</name><value>(?:<string>)?(\\w+).*", "$1");
			// For Bug.create, the summary and product are recorded, for example "Bug.create(Disk
			// full on host1,Zalmerio)"; every other call records only its method name.
			calls.add(method.equals("Bug.create") ? method + "(" + body.replaceAll("(?s).*<name>summary</name><value>(?:<string>)?([^<]*)<.*", "$1") + ","
					+ body.replaceAll("(?s).*<name>product</name><value>(?:<string>)?([^<]*)<.*", "$1") + ")" : method);
			String ret;
			switch (method)
			{
				case "User.login":
					ret = struct("id", "<int>5</int>");
					break;
				case "Product.get_enterable_products":
					ret = struct("ids", "<array><data><value><int>1</int></value></data></array>");
					break;
				case "Product.get":
					// Product.get returns one product, id 1 named Zalmerio, which matches the
					// single id that Product.get_enterable_products lists.
					ret = struct("products", "<array><data>" + value(struct("id", "<int>1</int>", "name", "<string>Zalmerio</string>")) + "</data></array>");
					break;
				case "Bug.legal_values":
					// Each field gets a one-value list. Any field not named here gets P2, which is
					// the value the form later shows for priority.
					String v = field.equals("component") ? "Monitors" : field.equals("version") ? "4.3" : field.equals("severity") ? "normal"
							: field.equals("platform") ? "PC" : field.equals("op_sys") ? "Linux" : "P2";
					ret = struct("values", "<array><data><value><string>" + v + "</string></value></data></array>");
					break;
				case "Bug.create":
					ret = struct("id", "<int>42</int>");
					break;
				// Any other method gets a version struct.
				default:
					ret = struct("version", "<string>3.4</string>");
			}
			// Every answer is wrapped as the single parameter of a methodResponse.
			byte[] reply = ("<?xml version=\"1.0\"?><methodResponse><params><param>" + value(ret) + "</param></params></methodResponse>")
					.getBytes(StandardCharsets.UTF_8);
			JiraIssueTrackingTest.reply(exchange, "text/xml", reply);
		});
		bugzilla.start();
	}

	@After
	public void stopBugzilla()
	{
		bugzilla.stop(0);
	}

	@Test
	public void bugIsCreatedWithTheFormValues() throws Exception
	{
		String url = "http://127.0.0.1:" + bugzilla.getAddress().getPort();
		IssueTracking tracking = new BugzillaIssueTracking();
		tracking.setConfiguration(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
				"<IssueTracking id=\"bz\" name=\"Bugzilla\"><IssueTrackingConfig serverUrl=\"" + url + "\"/></IssueTracking>"))).getDocumentElement());
		// The configuration names only the server URL, which the client uses for every call and
		// for the bug link.
		assertTrue(tracking.validateSettings());
		IssueTrackingClient client = tracking.getClient();
		assertTrue(client.init().isSuccessful());
		assertTrue(client.login("jdoe", "secret").isSuccessful());
		assertTrue(client.isConnected());

		// The form string is taken before the values are put in, so summary and description show
		// empty, while each field asked through Bug.legal_values holds the single value offered
		// for it.
		assertEquals("product=Zalmerio;component=Monitors;version=4.3;severity=normal;platform=PC;op_sys=Linux;priority=P2;bug_status=NEW;assigned_to=;summary=;description=;",
				JiraIssueTrackingTest.form(client, "summary", "Disk full on host1", "description", "seen by the disk monitor"));
		IssueTrackingClientActionResult result = JiraIssueTrackingTest.create(client);
		assertEquals("42", result.getIssueKey());
		// The link is the server URL followed by show_bug.cgi and the new id, 42.
		assertEquals(url + "/show_bug.cgi?id=42&GoAheadAndLogIn=1", result.getGotoURL());
		// The last call must be the creation, carrying the summary put into the form and the
		// product chosen in it.
		assertEquals("Bug.create(Disk full on host1,Zalmerio)", calls.get(calls.size() - 1));
	}
}
