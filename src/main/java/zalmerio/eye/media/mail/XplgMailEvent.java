/*
 * Event object that pairs a read message with the object that produced it.
 */
package zalmerio.eye.media.mail;

import java.util.EventObject;

import javax.mail.Message;

/**
 * A mail message read by a MailJob (the source of the event)
 */
public class XplgMailEvent extends EventObject
{
	private static final long serialVersionUID = -3620214436104451827L;

	/**
	 * Transient, so a serialized event loses its message, and getMessage returns null after
	 * deserializing.
	 */
	protected transient Message message;

	public XplgMailEvent(Object source, Message message)
	{
		super(source);
		this.message = message;
	}

	public Message getMessage()
	{
		return message;
	}
}
