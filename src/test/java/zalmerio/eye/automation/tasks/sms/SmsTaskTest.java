/*
 * Sends one SMS with the SMS task through an HTTP gateway served by the JDK HttpServer on
 * loopback, and records the query string of each request it gets. The scenario writes an address
 * book whose SMS account has a gateway URL with [USER], [PASSWORD], [NUMBER] and [MESSAGE]
 * placeholders. It then runs the task and prints the recorded queries, so the test can check that
 * each placeholder was filled with the account's and the task's values.
 */
package zalmerio.eye.automation.tasks.sms;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import zalmerio.eye.TestProduct;

/**
 * An SMS sent by the SMS task through the HTTP gateway of its account (a gateway stand-in on
 * loopback): the number and the message reach the gateway URL's variables.
 */
public class SmsTaskTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Scenario
	{
		public static void main(String[] args) throws Exception
		{
			final List<String> sent = new ArrayList<String>();
			// Port 0 lets the system pick a free port; the URL written below reads that port back
			// from getAddress.
			HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			gateway.createContext("/cgi-bin/sendsms", exchange -> {
				// The raw query is stored still encoded, which is why the expected value shows +
				// as %2B and the spaces of the message as +.
				sent.add(exchange.getRequestURI().getRawQuery());
				byte[] reply = "0: Accepted for delivery".getBytes();
				// The reply is a 202 with a text body; its length goes into the headers before the
				// body is written.
				exchange.sendResponseHeaders(202, reply.length);
				exchange.getResponseBody().write(reply);
				exchange.close();
			});
			gateway.start();
			// The &amp; entities are XML escapes, so the URL the account reads has plain & between
			// its parameters.
			TestProduct.write(new File("."), "conf/general/addressBook.xml", "<AddressBook><Account classKey=\"zalmerio.eye.media.sms.SmsAccount\""
					+ " id=\"oncall\" name=\"on call\" Number=\"+15550100\" UserName=\"zal\" Password=\"pw\" GatewayUrl=\"http://127.0.0.1:"
					+ gateway.getAddress().getPort() + "/cgi-bin/sendsms?username=[USER]&amp;password=[PASSWORD]&amp;to=[NUMBER]&amp;text=[MESSAGE]\"/>"
					+ "</AddressBook>");
			SmsTask task = new SmsTask();
			task.setSmsAccountId("oncall");
			task.setSmsMessage("disk is full");
			task.execute();
			// The list prints in brackets through its toString, matching the brackets in the
			// expected value.
			System.out.println("sent=" + sent);
			gateway.stop(0);
			System.exit(0);
		}
	}

	@Test
	public void messageReachesTheGateway() throws Exception
	{
		File root = TestProduct.make(tmp.newFolder("root"));
		String out = TestProduct.run(root, Scenario.class);
		assertEquals("[username=zal&password=pw&to=%2B15550100&text=disk+is+full]", TestProduct.value(out, "sent"));
	}
}
