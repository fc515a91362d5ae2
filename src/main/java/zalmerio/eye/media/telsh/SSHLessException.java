/*
 * An IOException subtype, so callers that catch IOException also catch it; it carries only a
 * message.
 */
package zalmerio.eye.media.telsh;

import java.io.IOException;

/**
 * The remote less command gave no usable output (no data, or data of a wrong range)
 */
public class SSHLessException extends IOException
{
	private static final long serialVersionUID = -1203446317051342270L;

	public SSHLessException(String message)
	{
		super(message);
	}
}
