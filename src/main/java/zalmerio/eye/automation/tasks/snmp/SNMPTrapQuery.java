/*
 * Holds the fields of one SNMP trap for a sender to read and renders them as one line of text; it
 * sends and checks nothing itself.
 */
package zalmerio.eye.automation.tasks.snmp;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

/**
 * One trap to send: the trap OID (the enterprise of a v1 trap, snmpTrapOID of a v2c trap), the v1
 * generic and specific trap ids, the community and the variable bindings.
 */
public class SNMPTrapQuery {

	/**
	 * Null until set; toString then prints "null".
	 */
	protected OID oid = null;
	// Enterprise Specific
	protected int genericTrapId = 6;
	/**
	 * Meaningful for v1 traps whose generic id is 6, the default.
	 */
	protected int specificTrapId = 0;
	protected String community = null;
	/**
	 * Null means no bindings; toString then prints an empty list.
	 */
	protected VariableBinding[] variableBindings = null;

	public OID getOid() {
		return oid;
	}

	public void setOid(OID oid) {
		this.oid = oid;
	}

	public int getGenericTrapId() {
		return genericTrapId;
	}

	public void setGenericTrapId(int genericTrapId) {
		this.genericTrapId = genericTrapId;
	}

	public int getSpecificTrapId() {
		return specificTrapId;
	}

	public void setSpecificTrapId(int specificTrapId) {
		this.specificTrapId = specificTrapId;
	}

	public String getCommunity() {
		return community;
	}

	public void setCommunity(String community) {
		this.community = community;
	}

	public VariableBinding[] getVariableBindings() {
		return variableBindings;
	}

	public void setVariableBindings(VariableBinding[] variableBindings) {
		this.variableBindings = variableBindings;
	}

	public String toString() {
		// Example: with only community "c" set, the text is "oid=null, generic=6, specific=0,
		// community=c, variables=[]".
		StringBuffer sb = new StringBuffer();
		sb.append("oid=").append(oid);
		sb.append(", generic=").append(genericTrapId);
		sb.append(", specific=").append(specificTrapId);
		sb.append(", community=").append(community);
		sb.append(", variables=[");
		for (int i = 0; variableBindings != null && i < variableBindings.length; i++) {
			if (i > 0)
				sb.append(", ");
			sb.append(variableBindings[i]);
		}
		sb.append("]");
		return sb.toString();
	}
}
