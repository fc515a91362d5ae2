/*
 * Address filter that accepts only accounts whose type is "sms", the SmsAccount type.
 */
package zalmerio.eye.media.sms;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressFilter;

public class SmsAccountFilter implements AddressFilter {

	public boolean isAccepted(Account acc) {
		return acc.getType().equals(SmsAccount.TYPE_SMS);
	}

}
