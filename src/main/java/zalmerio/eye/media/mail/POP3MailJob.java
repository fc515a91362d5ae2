/*
 * Supplies the POP3 store and folder that the inherited mail check connects to, opens and reads.
 */
package zalmerio.eye.media.mail;

import javax.mail.Folder;
import javax.mail.Session;
import javax.mail.Store;

public class POP3MailJob extends MailJob{

    @Override
    protected Store createStore(Session session) throws Exception
    {
       return session.getStore("pop3");
    }

    @Override
    protected Folder getFolder(Store store) throws Exception
    {
        // POP3 offers one mailbox, which JavaMail names INBOX.
        return store.getFolder("INBOX");
    }

}
