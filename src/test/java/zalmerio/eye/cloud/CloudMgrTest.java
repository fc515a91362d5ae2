/*
 * Lists the remote nodes the cloud manager reads from the address book and checks whether each
 * answers over HTTP. The nodes helper writes two node accounts on loopback, up on a given port and
 * down on a port that was free and then closed. Nodes starts the webapp on the up port, sorts the
 * nodes by name, and prints each one's id, name, URL and check result. The test asserts that up
 * answers at its built URL and down does not.
 */
package zalmerio.eye.cloud;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.TestProduct;

/**
 * The remote nodes of the address book listed by the cloud manager, and checked: a node served on
 * loopback answers, a node whose port is closed does not.
 */
public class CloudMgrTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Writes an address book with a node on the given port and a node on a closed port. */
	public static void nodes(File root, int upPort) throws Exception
	{
		int downPort;
		// A server socket on port 0 finds a free port, and try-with-resources closes it right
		// away, so nothing listens there when down is checked.
		try (ServerSocket s = new ServerSocket(0))
		{
			downPort = s.getLocalPort();
		}
		// The %s, %s and %d slots take the id, the name and the port, in that order.
		String node = "<Account classKey=\"zalmerio.eye.media.remote.RemoteXplgAccount\" id=\"%s\" name=\"%s\" host=\"127.0.0.1\""
				+ " port=\"%d\" context=\"logeye\" contype=\"http\" UserName=\"admin\" Password=\"admin\"/>";
		TestProduct.write(root, "conf/general/addressBook.xml", "<AddressBook>" + String.format(node, "up", "Node up", upPort)
				+ String.format(node, "down", "Node down", downPort) + "</AddressBook>");
	}

	/** Serves the webapp on the port of the node "up" (args[0]), then lists and checks the nodes. */
	public static class Nodes
	{
		public static void main(String[] args) throws Exception
		{
			TestProduct.startWebapp(Integer.parseInt(args[0]));
			// Sorting by name keeps the output order the same from run to run.
			for (XplgNode node : CloudUtil.sortArrayByName(SiteManagment.getInstance().getCloudMgr().getAllXplgNodes()))
				System.out.println(node.getId() + "=" + node.getName() + "," + CloudUtil.createUrl(node) + ","
						+ CloudUtil.checkConnection(CloudUtil.createUrl(node)));
			System.exit(0);
		}
	}

	@Test
	public void nodesAreListedAndCheckedForAnAnswer() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		TestProduct.addWebapp(root);
		int port;
		// The port is released before the run so that the webapp can bind to it in the scenario.
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		nodes(root, port);
		String out = TestProduct.run(root, Nodes.class, String.valueOf(port));
		assertEquals(out, "Node up,http://127.0.0.1:" + port + "/logeye/,true", TestProduct.value(out, "up"));
		// The greedy .*, removes everything up to the last comma, which leaves only the check
		// result of down.
		assertEquals(out, "false", TestProduct.value(out, "down").replaceAll(".*,", ""));
	}
}
