/*
 * Static helpers for issue tracking clients. They provide shared comparators that sort options by
 * id or by text, a reader that loads a whole file into memory, and a Base64 encoder, so an
 * attachment file can be read and then encoded.
 */
package zalmerio.eye.issuetracking.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;

import zalmerio.eye.issuetracking.ui.IssueTrackingUIElementOptionsIdComparator;
import zalmerio.eye.issuetracking.ui.IssueTrackingUIElementOptionsTextComparator;

/**
 * Helpers of the issue tracking clients: option comparators, reading attachment files and their
 * Base64 encoding.
 */
public class IssueTrackingHelper
{
	public static final Comparator optionsIdComparator = new IssueTrackingUIElementOptionsIdComparator();

	public static final Comparator optionsTextComparator = new IssueTrackingUIElementOptionsTextComparator();

	private static final char[] BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	public static byte[] getBytesFromFile(File file) throws IOException
	{
		InputStream in = new FileInputStream(file);
		try
		{
			// The buffer is presized to the file length (at least 16 bytes), so a whole file
			// normally fits without the buffer growing.
			ByteArrayOutputStream out = new ByteArrayOutputStream((int)Math.max(file.length(), 16));
			byte[] buf = new byte[8192];
			int n;
			// read returns -1 at end of file; the loop stops on that and also on a zero-length
			// read.
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return out.toByteArray();
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Base64 encoding (RFC 2045 alphabet, with padding, no line breaks)
	 */
	public static char[] encode(byte[] data)
	{
		// Every 3 input bytes, with the last group padded, give 4 characters. For example, 4 bytes
		// give ((4+2)/3)*4 = 8 characters.
		char[] out = new char[((data.length + 2) / 3) * 4];
		int o = 0;
		for (int i = 0; i < data.length; i += 3)
		{
			int b0 = data[i] & 0xff;
			// Bytes past the end count as zero, so the shifts still produce the high bits of the
			// last real byte.
			int b1 = i + 1 < data.length ? data[i + 1] & 0xff : 0;
			int b2 = i + 2 < data.length ? data[i + 2] & 0xff : 0;
			out[o++] = BASE64[b0 >> 2];
			out[o++] = BASE64[((b0 & 0x03) << 4) | (b1 >> 4)];
			// A lone last byte makes the third and fourth characters '=', and two last bytes make
			// only the fourth '='. For example, the single byte 0x4D gives 19 and 16, which encode
			// as TQ==.
			out[o++] = i + 1 < data.length ? BASE64[((b1 & 0x0f) << 2) | (b2 >> 6)] : '=';
			out[o++] = i + 2 < data.length ? BASE64[b2 & 0x3f] : '=';
		}
		return out;
	}
}
