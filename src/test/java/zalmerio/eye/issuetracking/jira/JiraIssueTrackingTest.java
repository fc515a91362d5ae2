/*
 * Runs a loopback HTTP server that answers the issue tracker's SOAP calls in Axis style, with
 * beans sent as multiRef elements that return values point to by href. It drives JIRAIssueTracking
 * through init, login, the issue form and creation. The calls list records each method and, for
 * createIssue, the summary and project sent. The static form, create and reply helpers are shared
 * with the Bugzilla test.
 */
package zalmerio.eye.issuetracking.jira;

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

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import zalmerio.eye.issuetracking.IssueTrackingClient;
import zalmerio.eye.issuetracking.ui.IssueTrackingUIElement;
import zalmerio.eye.issuetracking.util.IssueTrackingClientActionRequest;
import zalmerio.eye.issuetracking.util.IssueTrackingClientActionResult;

/**
 * An issue opened in JIRA through its SOAP service (a stand-in on loopback answering as the Axis
 * service does, beans as multiRef elements): login, the form built from the projects and
 * priorities, and the created issue's key and link.
 */
public class JiraIssueTrackingTest
{
	/**
	 * Opens every reply envelope and declares the soapenv, xsd, xsi and soapenc prefixes that the
	 * return elements use; the body and envelope are closed after the multiRef.
	 */
	static final String ENV = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
			+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
			+ " xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\"><soapenv:Body>";

	/**
	 * Created fresh before each test on a free port, and stopped after it.
	 */
	HttpServer jira;
	final List<String> calls = new ArrayList<String>();

	@Before
	public void startJira() throws Exception
	{
		jira = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		jira.createContext("/rpc/soap/jirasoapservice-v2", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// The greedy match keeps the last ns1-prefixed element followed by a space, whose name
			// selects the answer.
			String method = body.replaceAll("(?s).*<ns1:(\\w+) .*", "$1");
			calls.add(method + (method.equals("createIssue") ? "(" + body.replaceAll("(?s).*<summary[^>]*>([^<]*)<.*", "$1") + ","
					+ body.replaceAll("(?s).*<project[^>]*>([^<]*)<.*", "$1") + ")" : ""));
			String ret;
			switch (method)
			{
				case "login":
					ret = "<loginReturn xsi:type=\"xsd:string\">token1</loginReturn>";
					break;
				case "getProjectsNoSchemes":
					// Projects come back as an array holding one href to id0; the project itself,
					// with key ZAL, is in the multiRef below.
					ret = "<getProjectsNoSchemesReturn soapenc:arrayType=\"ns2:RemoteProject[1]\" xsi:type=\"soapenc:Array\">"
							+ "<getProjectsNoSchemesReturn href=\"#id0\"/></getProjectsNoSchemesReturn>";
					break;
				case "getPriorities":
					// Priorities are sent inline, with no multiRef.
					ret = "<getPrioritiesReturn soapenc:arrayType=\"ns2:RemotePriority[2]\" xsi:type=\"soapenc:Array\">"
							+ "<getPrioritiesReturn><id>2</id><name>Critical</name></getPrioritiesReturn>"
							+ "<getPrioritiesReturn><id>3</id><name>Major</name></getPrioritiesReturn></getPrioritiesReturn>";
					break;
				case "createIssue":
					// The new issue is also returned by href to id0, whose multiRef carries the
					// key ZAL-7.
					ret = "<createIssueReturn href=\"#id0\"/>";
					break;
				default:
					// Every other method gets an empty array of anyType, named after the method's
					// return element.
					ret = "<" + method + "Return soapenc:arrayType=\"xsd:anyType[0]\" xsi:type=\"soapenc:Array\"/>";
			}
			// Only the two methods whose return points to id0 get a multiRef; the others send
			// none.
			String multiRef = method.equals("getProjectsNoSchemes")
					? "<multiRef id=\"id0\" soapenc:root=\"0\" xsi:type=\"ns3:RemoteProject\" xmlns:ns3=\"http://beans.soap.rpc.jira.atlassian.com\">"
							+ "<id xsi:type=\"xsd:string\">10000</id><key xsi:type=\"xsd:string\">ZAL</key><name xsi:type=\"xsd:string\">Zalmerio</name></multiRef>"
					: method.equals("createIssue")
							? "<multiRef id=\"id0\" soapenc:root=\"0\" xsi:type=\"ns3:RemoteIssue\" xmlns:ns3=\"http://beans.soap.rpc.jira.atlassian.com\">"
									+ "<key xsi:type=\"xsd:string\">ZAL-7</key><attachmentNames xsi:type=\"soapenc:Array\"/></multiRef>"
							: "";
			// The response element is named after the method plus "Response" and is followed by
			// the multiRef, inside the same body.
			byte[] reply = (ENV + "<ns1:" + method + "Response xmlns:ns1=\"http://soap.rpc.jira.atlassian.com\">" + ret + "</ns1:" + method
					+ "Response>" + multiRef + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
			reply(exchange, "text/xml; charset=utf-8", reply);
		});
		jira.start();
	}

	@After
	public void stopJira()
	{
		jira.stop(0);
	}

	@Test
	public void issueIsCreatedWithTheFormValues() throws Exception
	{
		String url = "http://127.0.0.1:" + jira.getAddress().getPort();
		JIRAIssueTracking tracking = new JIRAIssueTracking();
		tracking.setConfiguration(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
				"<IssueTracking id=\"jira\" name=\"JIRA\"><IssueTrackingConfig webServiceUrl=\"" + url + "\"/></IssueTracking>"))).getDocumentElement());
		IssueTrackingClient client = tracking.getClient();
		// init counts as passing when it reports no errors.
		assertTrue(client.init().getErrors().isEmpty());
		assertTrue(client.login("jdoe", "secret").isSuccessful());

		// The form is taken before the summary is put in, so summary shows empty. The project key
		// ZAL comes from the projects answer, and the reporter is the user name given to login.
		assertEquals("pid=ZAL;issuetype=1;summary=;priority=3;components=-1;versions=-1;reporter=jdoe;description=;",
				form(client, "summary", "Disk full on host1"));
		IssueTrackingClientActionResult result = create(client);
		assertEquals("ZAL-7", result.getIssueKey());
		// The link is the service URL followed by browse/ and the issue key.
		assertEquals(url + "/browse/ZAL-7", result.getGotoURL());
		// createIssue must carry the summary set in the form and the project key ZAL.
		assertEquals("createIssue(Disk full on host1,ZAL)", calls.get(calls.size() - 1));
	}

	/** The client's issue form as key=value; pairs, with the given values (key, value, ...) then put into it. */
	public static String form(IssueTrackingClient client, String... values) throws Exception
	{
		// A refresh-view request asks the client for the form's current elements.
		IssueTrackingClientActionRequest request = new IssueTrackingClientActionRequest();
		request.setActionType(IssueTrackingClient.ACTION_TYPE_REFRESH_VIEW);
		StringBuilder form = new StringBuilder();
		for (Object o : client.getActionElements(request).getActionElements())
		{
			IssueTrackingUIElement element = (IssueTrackingUIElement)o;
			// Each element's value is appended before a given value replaces it, so the returned
			// text shows the form as the client built it. The summary recorded by createIssue
			// shows that the new values reach the creation.
			form.append(element.getKey()).append('=').append(element.getValue()).append(';');
			// Values come in key, value pairs; a key that no element has is ignored.
			for (int i = 0; i < values.length; i += 2)
				if (element.getKey().equals(values[i]))
					element.setValue(values[i + 1]);
		}
		return form.toString();
	}

	/** Creates the issue of the form filled before; it must succeed. */
	public static IssueTrackingClientActionResult create(IssueTrackingClient client) throws Exception
	{
		IssueTrackingClientActionRequest request = new IssueTrackingClientActionRequest();
		request.setActionType(IssueTrackingClient.ACTION_TYPE_CREATE_ISSUE);
		// The request carries no values itself; the client uses those put into its elements by
		// form.
		IssueTrackingClientActionResult result = client.doAction(request);
		// If the creation fails, its errors become the failure message.
		assertTrue(result.getErrors().toString(), result.isSuccessful());
		return result;
	}

	/** Answers the exchange with the reply's bytes. */
	public static void reply(HttpExchange exchange, String contentType, byte[] reply) throws java.io.IOException
	{
		exchange.getResponseHeaders().add("Content-Type", contentType);
		// The body length is given up front, and close ends the exchange so the client receives a
		// complete reply.
		exchange.sendResponseHeaders(200, reply.length);
		exchange.getResponseBody().write(reply);
		exchange.close();
	}
}
