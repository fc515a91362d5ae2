/*
 * Accepts an account only when its type is exactly "email", compared case-sensitively.
 */
package zalmerio.eye.media.mail;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressFilter;

public class MailAccountFilter implements AddressFilter {

     public boolean isAccepted(Account acc){
         return acc.getType().equals("email");
     }
}
