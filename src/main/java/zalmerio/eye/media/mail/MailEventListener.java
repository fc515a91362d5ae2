/*
 * Callback interface that receives each read message wrapped in an XplgMailEvent.
 */
package zalmerio.eye.media.mail;

import java.util.EventListener;

/**
 * Notified of each mail message a MailJob reads from the mail server
 */
public interface MailEventListener extends EventListener
{
	public void mailArrived(XplgMailEvent event);
}
