/*
 * Address filter that accepts only accounts whose type is "snmp", the SNMPAccount type.
 */
package zalmerio.eye.media.snmp;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressFilter;

public class SNMPAccountFilter implements AddressFilter {

	public boolean isAccepted(Account acc) {
		return acc.getType().equals(SNMPAccount.TYPE_SNMP);
	}

}
