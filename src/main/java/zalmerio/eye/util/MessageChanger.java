/*
 * A one-method hook that turns a message into the text that is shown in its place.
 */
package zalmerio.eye.util;

/**
 * Rewrites messages (an error message of a database, for instance) before they are shown.
 */
public interface MessageChanger
{
	public String getUpdatedMessage(String message);
}
