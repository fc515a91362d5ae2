/*
 * Starts the product's webapp on the port given as args[0], then asks the cloud nodes "up" and
 * "down" (written by CloudMgrTest.nodes) for support data. Results are keyed by node name, and
 * each holds a MultiSupportResult with one SupportResult per query key. Collect also runs a
 * logs-only query with parameters and exports the first results to a zip. OneThread checks that a
 * node that is down does not stop the query of the next node, and what happens to a node that is
 * not in the cloud.
 */
package zalmerio.eye.support;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeMap;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.cloud.CloudMgrTest;
import zalmerio.eye.site.SiteTestLogs;
import zalmerio.support.basic.ZalmerioLogResultData;
import zalmerio.support.MultiSupportResult;
import zalmerio.support.SupportResult;

/**
 * Support data collected from the nodes of the cloud (a node served by the product's webapp on
 * loopback, which answers the support query through its message page, and a node that is down),
 * and the collected data exported.
 */
public class SupportQueryExecuterTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Collect
	{
		public static void main(String[] args) throws Exception
		{
			// The webapp listens on the same port that runOnTheNodes wrote into the node
			// configuration.
			TestProduct.startWebapp(Integer.parseInt(args[0]));
			SupportQueryExecuter executer = new SupportQueryExecuter(new String[] { "up", "down" }, new String[] { "system", "logs" });
			executer.executeQuery();
			HashMap results = executer.getResults();
			// The TreeMap sorts the node names, so "down" is printed before "up".
			for (Object node : new TreeMap(results).keySet())
			{
				MultiSupportResult multi = (MultiSupportResult) results.get(node);
				StringBuilder sb = new StringBuilder(String.valueOf(multi.isFailed()));
				for (String key : new String[] { "system", "logs" })
				{
					SupportResult result = multi.getResultByKey(key);
					// Prints the simple class name of each key's data, or null when the node
					// returned no result for that key.
					sb.append(' ').append(key).append(':').append(result == null ? null : result.getData().getClass().getSimpleName());
				}
				System.out.println(node + "=" + sb);
			}
			// a query of the logs alone, for the log app
			String app = SiteTestLogs.addLog("app", "app.log", null);
			HashMap logs = new HashMap();
			logs.put("lbmsIds", new HashSet(Collections.singleton(app)));
			// The third argument gives parameters per key. Here the "logs" key is limited to a set
			// of log ids holding only the app log, and the test expects the returned log data to
			// be keyed by exactly that set.
			executer = new SupportQueryExecuter(new String[] { "up" }, new String[] { "logs" }, new HashMap(Collections.singletonMap("logs", logs)));
			executer.executeQuery();
			SupportResult logsOnly = ((MultiSupportResult) executer.getResults().get("up")).getResultByKey("logs");
			System.out.println("logs alone=" + (logsOnly == null ? null : ((ZalmerioLogResultData) logsOnly.getData()).getLogsData().keySet().equals(Collections.singleton(app))));
			// Exports the results of the first query, both nodes and both keys, and reads the
			// Support.xml entry of the zip.
			File zip = SupportQueryExecuter.exportResults(results);
			try (ZipFile z = new ZipFile(zip))
			{
				String xml = new String(z.getInputStream(z.getEntry("Support.xml")).readAllBytes(), "UTF-8");
				// Removing the whitespace between tags and the XML declaration lets the test match
				// fragments on one line with contains.
				System.out.println("export=" + xml.replaceAll(">\\s+<", "><").replaceAll("<\\?xml[^>]*>", ""));
			}
			System.exit(0);
		}
	}

	public static class OneThread
	{
		public static void main(String[] args) throws Exception
		{
			TestProduct.startWebapp(Integer.parseInt(args[0]));
			// one handler, so one thread queries both nodes, the first of them down
			SupportQueryExecuter executer = new SupportQueryExecuter(new String[] { "down", "up" }, new String[] { "system" });
			executer.executeQuery();
			System.out.println("nodes=" + new TreeMap(executer.getResults()).keySet());
			// a node that is no longer in the cloud: its thread dies on it, and says so on a line of its own
			Thread.setDefaultUncaughtExceptionHandler((th, e) -> System.out.println("uncaught=" + e));
			executer = new SupportQueryExecuter(new String[] { "gone" }, new String[] { "system" });
			executer.executeQuery();
			System.out.println("gone=" + executer.getResults().keySet());
			System.exit(0);
		}
	}

	/** runs the scenario beside the cloud's nodes "up" (this product's webapp) and "down" */
	private String runOnTheNodes(Class scenario) throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.addWebapp(root);
		TestProduct.write(root, "license/license.lic", "Licensee=Acme\nSignature=00AB\n");
		int port;
		// Binds port 0 to get a free port and closes the socket at once. The same port is then
		// given both to the node configuration and to the scenario, which starts the webapp on it.
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		CloudMgrTest.nodes(root, port);
		return TestProduct.run(root, scenario, String.valueOf(port));
	}

	@Test
	public void queriesTheNodesAfterOneThatIsDownAndEndsForAGoneNode() throws Exception
	{
		String out = runOnTheNodes(OneThread.class);
		assertEquals(out, "[down, up]", TestProduct.value(out, "nodes"));
		assertEquals(out, "[]", TestProduct.value(out, "gone"));
	}

	@Test
	public void collectsTheSupportDataOfTheNodes() throws Exception
	{
		String out = runOnTheNodes(Collect.class);
		// The reachable node is not failed and returns data for both keys.
		assertEquals(out, "false system:ZalmerioInfo logs:ZalmerioLogResultData", TestProduct.value(out, "up"));
		// a node that cannot be reached: failed, with no data
		assertEquals(out, "true system:null logs:null", TestProduct.value(out, "down"));
		// one key: that query's data, the log asked for
		assertEquals(out, "true", TestProduct.value(out, "logs alone"));
		String export = TestProduct.value(out, "export");
		// The exported node names are prefixed with "Node", and a node with no results is written
		// as an empty SupportResults element.
		assertEquals(out, true, export.contains("<XplgNode name=\"Node up\"><SupportResults><SupportResult healthState=\"0\" key=\""));
		assertEquals(out, true, export.contains("<ZalmerioInfo build=\"0\" version=\"4.3\"/>"));
		assertEquals(out, true, export.contains("<XplgNode name=\"Node down\"><SupportResults/></XplgNode>"));
	}
}
