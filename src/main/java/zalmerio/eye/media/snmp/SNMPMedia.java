/*
 * Sends SNMP traps to one SNMPAccount's receiver through snmp4j. connect must run first: it picks
 * a TCP or UDP transport from the account, starts it, and keeps the Snmp instance, the account and
 * the last error in fields. sendSNMPTrapToAccount then builds a community target and a v1 or v2c
 * trap PDU from an SNMPTrapQuery and sends it. close releases the transport, and because connect
 * calls close first, one instance can be reconnected to another account.
 */
package zalmerio.eye.media.snmp;

import java.io.IOException;
import java.net.InetAddress;

import org.apache.log4j.Logger;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultTcpTransportMapping;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import zalmerio.eye.automation.tasks.snmp.SNMPTrapQuery;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Sends SNMP traps (v1 or v2c, as the account says) to the trap receiver of an SNMPAccount, over
 * UDP or TCP.
 */
public class SNMPMedia {
	static Logger log = Logger.getLogger(SNMPMedia.class);

	/** the v2c trap OIDs of the v1 generic traps 0..5 */
	protected static final OID[] GENERIC_TRAP_OIDS = new OID[] { SnmpConstants.coldStart, SnmpConstants.warmStart,
			SnmpConstants.linkDown, SnmpConstants.linkUp, SnmpConstants.authenticationFailure,
			new OID("1.3.6.1.6.3.1.1.5.6") };

	/**
	 * Fixed when the class loads; trap uptime is measured from this moment.
	 */
	protected static final long START_TIME = System.currentTimeMillis();

	/**
	 * Set by connect, even to null, and read by every send.
	 */
	protected SNMPAccount account = null;
	protected Snmp snmp = null;
	protected TransportMapping transport = null;
	protected String errorMessage = null;

	/**
	 * Opens the local transport (udp or tcp, as the account's protocol) used to send traps to the
	 * account's receiver.
	 */
	public boolean connect(SNMPAccount acc) {
		// Releases any previous transport before opening the new one.
		close();
		account = acc;
		if (acc == null) {
			errorMessage = "Missing SNMP account";
			return false;
		}
		try {
			if (SNMPAccount.PROTOCOL_TCP.equalsIgnoreCase(acc.getProtocol()))
				transport = new DefaultTcpTransportMapping();
			else
				transport = new DefaultUdpTransportMapping();
			snmp = new Snmp(transport);
			// Starts the transport. An IOException here falls to the catch, which records the
			// message and closes everything again.
			transport.listen();
			return true;
		} catch (IOException e) {
			errorMessage = e.getMessage();
			log.error("Failed to open SNMP transport for account " + acc.getAccountName(), e);
			close();
			return false;
		}
	}

	protected Address getTargetAddress() {
		String protocol = SNMPAccount.PROTOCOL_TCP.equalsIgnoreCase(account.getProtocol()) ? "tcp" : "udp";
		String host = ZalmerioUtil.replaceWithEnvVariables(account.getNetAddress());
		return GenericAddress.parse(protocol + ":" + host + "/" + account.getPort());
	}

	/**
	 * Builds the trap PDU of the account's version and sends it. Traps have no response.
	 * @throws IOException when not connected or when the send fails
	 */
	public boolean sendSNMPTrapToAccount(SNMPTrapQuery query) throws IOException {
		// Fails at once when connect was never called, failed, or close has run since.
		if (snmp == null || account == null)
			throw new IOException("SNMP media is not connected");

		// The community comes from the query first, then from the account. "public" is used only
		// when the account's community is null.
		String community = query.getCommunity();
		if (community == null || community.length() == 0)
			community = account.getCommunity();

		CommunityTarget target = new CommunityTarget();
		target.setCommunity(new OctetString(community != null ? community : "public"));
		target.setAddress(getTargetAddress());
		target.setRetries(account.getRetries());
		target.setTimeout(account.getTimeout());

		// Uptime is in hundredths of a second, the unit of TimeTicks: 65 seconds after class load
		// gives 6500.
		long upTime = (System.currentTimeMillis() - START_TIME) / 10;
		PDU pdu = null;

		// Only version 1 builds a v1 trap; every other version value builds a v2c trap.
		if (account.getVersion() == 1) {
			target.setVersion(SnmpConstants.version1);
			PDUv1 pdu1 = new PDUv1();
			pdu1.setType(PDU.V1TRAP);
			// Without a query OID, the PDUv1 keeps whatever enterprise OID it was created with.
			if (query.getOid() != null)
				pdu1.setEnterprise(query.getOid());
			pdu1.setGenericTrap(query.getGenericTrapId());
			pdu1.setSpecificTrap(query.getSpecificTrapId());
			pdu1.setTimestamp(upTime);
			try {
				// A failed local address lookup is only logged at debug level, and the trap is
				// still sent without an agent address.
				pdu1.setAgentAddress(new IpAddress(InetAddress.getLocalHost()));
			} catch (Exception e) {
				log.debug("Failed to get the local address for the trap agent address", e);
			}
			pdu = pdu1;
		} else {
			target.setVersion(SnmpConstants.version2c);
			pdu = new PDU();
			pdu.setType(PDU.TRAP);
			// A v2c trap carries sysUpTime and snmpTrapOID first, in this order, before the
			// query's own bindings.
			pdu.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(upTime)));
			OID trapOid = query.getOid();
			// Without an explicit OID, a generic trap id is looked up in GENERIC_TRAP_OIDS, so 2
			// gives linkDown. An id outside 0 to 5 leaves no OID, and the send fails below.
			if (trapOid == null && query.getGenericTrapId() >= 0 && query.getGenericTrapId() < GENERIC_TRAP_OIDS.length)
				trapOid = GENERIC_TRAP_OIDS[query.getGenericTrapId()];
			if (trapOid == null)
				throw new IOException("A trap OID is required for an SNMP v2c trap");
			pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, trapOid));
		}

		// Query bindings are appended after the header bindings. A null array and null entries are
		// skipped.
		VariableBinding[] vbs = query.getVariableBindings();
		for (int i = 0; vbs != null && i < vbs.length; i++) {
			if (vbs[i] != null)
				pdu.add(vbs[i]);
		}

		if (log.isDebugEnabled())
			log.debug("Sending SNMP trap to " + target.getAddress() + ": " + pdu);
		// Returns true whenever snmp.send returns; failures surface only as its IOException.
		snmp.send(pdu, target);
		return true;
	}

	public String getLastErrorMessage() {
		return errorMessage;
	}

	/**
	 * Closing the Snmp instance also closes its transport, so the transport is closed on its own
	 * only when no Snmp instance was created. Both fields are cleared even when closing fails, and
	 * the result is always true.
	 */
	public boolean close() {
		try {
			if (snmp != null)
				snmp.close();
			else if (transport != null)
				transport.close();
		} catch (IOException e) {
			log.debug("Failed to close SNMP transport", e);
		}
		snmp = null;
		transport = null;
		return true;
	}
}
