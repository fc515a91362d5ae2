/*
 * Accepts only accounts whose type string is exactly "fs", compared case-sensitively.
 */
package zalmerio.eye.media.fs;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressFilter;

public class FSAccountFilter implements AddressFilter { 

	public boolean isAccepted(Account acc) {
		return acc.getType().equals("fs");
	}

}
