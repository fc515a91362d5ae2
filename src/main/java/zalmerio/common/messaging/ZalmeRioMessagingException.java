/*
 * Checked exception for messaging failures, with or without an underlying cause; the builder
 * throws it for text lacking the message markers.
 */
package zalmerio.common.messaging;

/**
 * A failure of the messaging itself (no handler for a key, a class that cannot be loaded...).
 */
public class ZalmeRioMessagingException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ZalmeRioMessagingException(String message)
	{
		super(message);
	}

	public ZalmeRioMessagingException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
