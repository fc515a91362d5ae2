/*
 * Accepts only JMSAccount instances whose type equals TYPE_JMS; null and other account classes are
 * rejected.
 */
package zalmerio.eye.media.jms;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressFilter;

public class JMSAccountFilter implements AddressFilter {

    public boolean isAccepted(Account acc) {
        if (acc != null && acc instanceof JMSAccount) {
            return JMSAccount.TYPE_JMS.equals(acc.getType());
        }
        return false;
    }

}
