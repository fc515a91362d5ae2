/*
 * Checks that the SNMP task's v1 and v2c traps reach an snmp4j receiver on a loopback UDP port.
 * The receiver's responder adds every PDU it gets to a shared list and notifies waiters. For each
 * trap, send configures a task from an XML element, runs it, and waits until the list holds the
 * expected count. Traps accumulate in that list in send order, so indexes 0, 1 and 2 belong to the
 * first, second and third send. The address book defines one account per SNMP version on the same
 * port.
 */
package zalmerio.eye.automation.tasks.snmp;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.StringReader;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.xml.sax.InputSource;

import zalmerio.eye.TestProduct;

/**
 * SNMP traps sent by the SNMP task to the receiver of its account (an snmp4j listener on loopback):
 * a v1 trap with its enterprise OID and specific id, and a v2c trap with its trap OID and a text
 * variable.
 */
public class SNMPTaskTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Scenario
	{
		public static void main(String[] args) throws Exception
		{
			// Binding a socket to port 0 and closing it finds a free port for the receiver to
			// listen on.
			DatagramSocket probe = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
			int port = probe.getLocalPort();
			probe.close();
			final List<PDU> traps = new ArrayList<PDU>();
			DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/" + port));
			Snmp receiver = new Snmp(transport);
			receiver.addCommandResponder(new CommandResponder() {
				public void processPdu(CommandResponderEvent event)
				{
					// The list is locked both when a trap is added and when send waits, and
					// notifyAll wakes the waiting send as soon as a trap arrives.
					synchronized (traps)
					{
						traps.add(event.getPDU());
						traps.notifyAll();
					}
				}
			});
			transport.listen();
			TestProduct.write(new File("."), "conf/general/addressBook.xml", "<AddressBook>"
					+ "<Account classKey=\"zalmerio.eye.media.snmp.SNMPAccount\" id=\"v1\" name=\"v1\" host=\"127.0.0.1\" port=\"" + port + "\" version=\"1\"/>"
					+ "<Account classKey=\"zalmerio.eye.media.snmp.SNMPAccount\" id=\"v2\" name=\"v2\" host=\"127.0.0.1\" port=\"" + port + "\" version=\"2\"/>"
					+ "</AddressBook>");
			// The OID holds an enterprise OID and, after the comma, a specific trap id. The test
			// expects the v1 trap to carry enterprise 1.3.6.1.4.1.99, generic trap 6, the
			// enterprise-specific kind, and specific trap 5.
			send("<xpoTask id=\"t1\" name=\"v1 trap\" snmpAccountId=\"v1\" snmpOid=\"1.3.6.1.4.1.99,5\" snmpCommunity=\"public\"/>", traps, 1);
			send("<xpoTask id=\"t2\" name=\"v2 trap\" snmpAccountId=\"v2\" snmpOid=\"1.3.6.1.4.1.99.0.7\" snmpCommunity=\"public\"><SNMPTaskVariables>"
					+ "<SNMPTaskVariable classKey=\"zalmerio.eye.automation.tasks.snmp.SNMPTaskVariable\" oid=\"1.3.6.1.4.1.99.1\" type=\"TEXT\" message=\"disk is full\"/></SNMPTaskVariables></xpoTask>", traps, 2);
			PDUv1 v1 = (PDUv1)traps.get(0);
			System.out.println("v1=" + v1.getEnterprise() + "," + v1.getGenericTrap() + "," + v1.getSpecificTrap());
			PDU v2 = traps.get(1);
			StringBuilder vbs = new StringBuilder();
			// Skipping that one binding leaves only the trap OID binding and the task's own
			// variable, which is the text the v2 assertion expects.
			for (Object vb : v2.getVariableBindings())
				if (!((VariableBinding)vb).getOid().toString().equals("1.3.6.1.2.1.1.3.0"))
					vbs.append(vb).append(";");
			System.out.println("v2=" + v2.getType() + "," + vbs);
			// args: the message of an address variable
			for (int i = 0; i < args.length; i++)
			{
				send("<xpoTask id=\"t3\" name=\"v2 trap\" snmpAccountId=\"v2\" snmpOid=\"1.3.6.1.4.1.99.0.7\" snmpCommunity=\"public\"><SNMPTaskVariables>"
						+ "<SNMPTaskVariable classKey=\"zalmerio.eye.automation.tasks.snmp.SNMPTaskVariable\" oid=\"1.3.6.1.4.1.99.2\" type=\"SMI_ADDRESS\" message=\"" + args[i] + "\"/></SNMPTaskVariables></xpoTask>", traps, 3);
				System.out.println("address=" + traps.get(2).get(2));
			}
			receiver.close();
			System.exit(0);
		}

		/**
		 * count is the total number of traps expected in the list after this send, not the number
		 * this send adds.
		 */
		static void send(String xml, List<PDU> traps, int count) throws Exception
		{
			SNMPTask task = new SNMPTask();
			task.setConfiguration(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement());
			task.execute();
			synchronized (traps)
			{
				// The wait is bounded at 10 s from now, and wait(500) releases the lock, so the
				// responder can add traps while the deadline is checked again every half second.
				long end = System.currentTimeMillis() + 10000;
				while (traps.size() < count && System.currentTimeMillis() < end)
					traps.wait(500);
			}
			// isFailed is printed whether or not the trap arrived within the deadline.
			System.out.println("failed" + count + "=" + task.isFailed());
		}
	}

	@Test
	public void v1AndV2cTrapsReachTheReceiver() throws Exception
	{
		File root = TestProduct.make(tmp.newFolder("root"));
		String out = TestProduct.run(root, Scenario.class);
		assertEquals("false", TestProduct.value(out, "failed1"));
		assertEquals("1.3.6.1.4.1.99,6,5", TestProduct.value(out, "v1"));
		assertEquals("-89,1.3.6.1.6.3.1.1.4.1.0 = 1.3.6.1.4.1.99.0.7;1.3.6.1.4.1.99.1 = disk is full;", TestProduct.value(out, "v2"));
	}

	@Test
	public void anAddressVariableCarriesItsOwnAddress() throws Exception
	{
		File root = TestProduct.make(tmp.newFolder("root"));
		String out = TestProduct.run(root, Scenario.class, "127.0.0.1/161");
		// snmp4j 1.9 sends a transport address as its IP address
		assertEquals(out, "1.3.6.1.4.1.99.2 = 127.0.0.1", TestProduct.value(out, "address"));
	}
}
