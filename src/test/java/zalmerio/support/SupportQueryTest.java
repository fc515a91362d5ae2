package zalmerio.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.util.HashMap;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

import zalmerio.eye.TestProduct;
import zalmerio.eye.cloud.CloudMgrTest;
import zalmerio.eye.support.SupportQueryExecuter;
import zalmerio.eye.util.XMLUtil;

/**
 * The support report: the query of the handlers named in conf/general/supportManager.xml, sent to
 * each node by messaging and run there by the support manager; a node that does not answer gives a
 * failed result.
 */
public class SupportQueryTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Report
	{
		public static void main(String[] args) throws Exception
		{
			TestProduct.startWebapp(Integer.parseInt(args[0]));
			SupportQueryExecuter exe = new SupportQueryExecuter(new String[] { "up", "down" }, new String[] { "system", "logs" });
			exe.executeQuery();
			HashMap results = exe.getResults();
			for (String node : new String[] { "up", "down" })
			{
				SupportResult result = (SupportResult) results.get(node);
				Element e = result.getAsXML(XMLUtil.buildXml());
				StringWriter w = new StringWriter();
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(e), new StreamResult(w));
				System.out.println(node + "=" + result.isFailed() + "," + w.toString().replaceAll("[\r\n]", ""));
			}
			System.exit(0);
		}
	}

	@Test
	public void reportIsGatheredFromTheNodes() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.addWebapp(root);
		TestProduct.rootMembers(root, "<ModuleMember id=\"log1\" name=\"Application log\" type=\"Log\"/>");
		int port;
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		CloudMgrTest.nodes(root, port);
		String out = TestProduct.run(root, Report.class, String.valueOf(port));
		String up = TestProduct.value(out, "up");
		assertTrue(out, up.startsWith("false,"));
		assertTrue(up, up.contains("key=\"system\""));
		assertTrue(up, up.contains("key=\"logs\""));
		assertTrue(up, up.contains("4.3"));
		assertTrue(out, TestProduct.value(out, "down").startsWith("true,"));
	}

	@Test
	public void nestedGroupResultKeepsItsKey()
	{
		SupportQueryHandlerGroup inner = new SupportQueryHandlerGroup();
		inner.setKey("inner");
		inner.setName("Inner");
		SupportQueryHandlerGroup outer = new SupportQueryHandlerGroup();
		outer.addChild(inner);
		outer.process(outer.createSupportQuery());
		assertEquals("Inner", ((MultiSupportResult)outer.getQueryResult()).getResultByKey("inner").getQueryName());
	}
}
