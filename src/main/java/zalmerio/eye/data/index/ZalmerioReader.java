/*
 * Adapts an indexing char stream to a Reader by pulling chars until the stream signals the end of
 * the block; after that, every read returns -1. A whitespace char marks the next char as a token
 * start, so the stream's BeginToken is called there instead of readChar.
 */
package zalmerio.eye.data.index;

import java.io.IOException;
import java.io.Reader;

import zalmerio.eye.data.index.adapters.defaultadapter.ZalmerioCharStream;

/**
 * Reads the characters of the current block of an indexing char stream, so that one block becomes
 * the contents of one index document. The block ends where the stream says so: a char of -1, or an
 * IOException from the stream (past the end of the block, the buffer or the data).
 */
public class ZalmerioReader extends Reader {

	protected ZalmerioCharStream cs;

	protected boolean eob = false;

	/**
	 * True when the next char starts a token, so the stream is asked with BeginToken and can end
	 * the block there.
	 */
	protected boolean tokenStart = true;

	public ZalmerioReader(ZalmerioCharStream cs) {
		this.cs = cs;
	}

	public ZalmerioCharStream getCs() {
		return cs;
	}

	public int read(char[] cbuf, int off, int len) throws IOException {
		if (eob) {
			return -1;
		}
		int count = 0;
		while (count < len) {
			char c;
			try {
				c = tokenStart ? cs.BeginToken() : cs.readChar();
			} catch (IOException e) {
				eob = true;
				break;
			}
			// The cast makes -1 the char 0xFFFF, which is the value the stream returns at the end
			// of the block.
			if (c == (char) -1) {
				eob = true;
				break;
			}
			tokenStart = c == ' ' || c == '\r' || c == '\n' || c == '\t';
			cbuf[off + count++] = c;
		}
		// A read that reaches the end after copying some chars returns their count, and the next
		// call returns -1 through eob.
		return count == 0 && eob ? -1 : count;
	}

	/**
	 * @return true once the current block was read to its end
	 */
	public boolean isEob() {
		return eob;
	}

	/**
	 * Only sets eob; the char stream itself is not closed here.
	 */
	public void close() throws IOException {
		eob = true;
	}
}
