/*
 * Accepts only accounts whose type is exactly winAuthentication; a null account or type throws.
 */
package zalmerio.eye.media.auth.win;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressFilter;

public class WinAuthenticationAccountFilter implements AddressFilter
{

	public boolean isAccepted(Account acc)
	{
		return (acc.getType()
				.equals("winAuthentication")) ? true : false;
	}
}
