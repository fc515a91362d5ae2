/*
 * Accepts an account only when its type string equals "http".
 */
package zalmerio.eye.media.http;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressFilter;

public class HttpAccountFilter implements AddressFilter{

	public boolean isAccepted(Account acc) {
	    return acc.getType().equals("http");
	}

}
