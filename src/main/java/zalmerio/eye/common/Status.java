package zalmerio.eye.common;

import java.io.Serializable;

/**
 * Something that can tell the current state of its work as a line of text.
 */
public interface Status extends Serializable
{
	/**
	 * @return the current status text, or null when nothing is known yet
	 */
	public String getCurrentStatus();
}
