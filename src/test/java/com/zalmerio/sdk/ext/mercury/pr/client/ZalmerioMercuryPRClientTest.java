package com.zalmerio.sdk.ext.mercury.pr.client;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;

/**
 * The pattern-report client against the product's webapp on loopback: its request reaches the
 * server's message page, which has no handler for it in this product and answers so; the client
 * turns that answer into its exception. The links of results are made absolute with the
 * configured product URL.
 */
public class ZalmerioMercuryPRClientTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Ask
	{
		public static void main(String[] args) throws Exception
		{
			int port = TestProduct.startWebapp();
			Properties prop = new Properties();
			prop.setProperty("host", "127.0.0.1");
			prop.setProperty("port", String.valueOf(port));
			prop.setProperty("context", "logeye");
			prop.setProperty("protocol", "http");
			prop.setProperty("zalmerioURL", "http://127.0.0.1:" + port + "/logeye");
			ZalmerioMercuryPRClient client = new ZalmerioMercuryPRClient(prop)
			{
				{
					PRAggResult relative = new PRAggResult();
					relative.setReturnLink("aggView.jsp?id=1");
					PRAggResult absolute = new PRAggResult();
					absolute.setReturnLink("https://other/agg.jsp");
					updateResultsLink(new PRAggResult[] { relative, absolute });
					System.out.println("links=" + relative.getReturnLink().replace(String.valueOf(port), "PORT") + " " + absolute.getReturnLink());
				}
			};
			client.connect();
			try
			{
				client.getAggResult("10.1.1.1", "status=500", null, 0, System.currentTimeMillis());
				System.out.println("answer=result");
			}
			catch (Exception e)
			{
				System.out.println("answer=" + e.getMessage());
			}
			client.close();
			System.exit(0);
		}
	}

	@Test
	public void asksTheServerAndMakesLinksAbsolute() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.addWebapp(root);
		String out = TestProduct.run(root, Ask.class);
		assertEquals(out, "http://127.0.0.1:PORT/logeye/aggView.jsp?id=1 https://other/agg.jsp", TestProduct.value(out, "links"));
		assertEquals(out, true, TestProduct.value(out, "answer").startsWith("No handler for message "));
	}
}
