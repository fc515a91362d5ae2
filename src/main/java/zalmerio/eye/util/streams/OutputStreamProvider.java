/*
 * Sends text lines to an output stream and logs write failures under the stream's type label
 * instead of throwing them.
 */
package zalmerio.eye.util.streams;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Writes the answers of a stream interaction to the process's input, a line each.
 */
public class OutputStreamProvider
{
	protected static final Logger log = Logger.getLogger(OutputStreamProvider.class);

	protected OutputStream out;
	protected String type;

	public OutputStreamProvider(OutputStream out, String type)
	{
		this.out = out;
		this.type = type;
	}

	/**
	 * Writes the text and a line end, and flushes.
	 */
	public synchronized void write(String text)
	{
		// A null stream or null text is ignored silently; the method is synchronized so lines
		// written from several threads do not interleave.
		if (out == null || text == null)
			return;
		try
		{
			// Uses the platform default charset; adding "\n" and flushing on every call lets the
			// reader see each line at once.
			out.write((text + "\n").getBytes());
			out.flush();
		}
		catch (IOException e)
		{
			log.error("Failed to write to " + type + " stream", e);
		}
	}

	public String getType()
	{
		return type;
	}
}
