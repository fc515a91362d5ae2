/*
 * Abstract base for character streams that turn data records into parser text. It holds the
 * settings its subclasses share: the delimiter set from the search configuration, a per-block
 * record count, and flags for writing empty values and for skipping unparsed records.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.io;

import org.apache.log4j.Logger;
import org.apache.lucene.queryParser.CharStream;

import zalmerio.eye.data.index.SearchEngineConfiguration;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.adapters.defaultadapter.ZalmerioCharStream;

public abstract class RecordCharStream implements CharStream, ZalmerioCharStream {

	protected SearchEngineConfiguration searchConfig = SearchEngineManager.getInstance().getConfiguration();

	protected long lastStartTimeByStep = -1;
	boolean useLastRecord = false;

	protected String delims = searchConfig.getIndexSpecialChars();
	protected int recordNumber = 0;
	protected boolean writeNullValues = false;
	protected boolean ignoreUnparsedRecords = false;


	protected int NUMBER_RECORDS_TO_SEARCH_FOR_DATE = 100;

	protected Logger log = Logger.getLogger(this.getClass());

	/**
	 * Replaces each character of token that appears in delims with a space. It returns the
	 * original string when nothing matched or no delimiter set is configured; for example, with
	 * delims "-/" the token "a-b" becomes "a b".
	 */
	protected String splitToken(String payloadStr, String token) {
		if (delims == null)
			return token;
		char t[] = token.toCharArray();
		boolean changed = false;
		for (int i = 0; i < t.length; i++) {
			if (delims.indexOf(t[i]) != -1) {
				t[i] = ' ';
				changed = true;
			}
		}
		if (!changed)
			return token;
		return new String(t);
	}

	/**
	 * Counts runs of non-whitespace characters, counting each run when whitespace or the end of
	 * the text follows it. So "  ab cd" gives 2, and null or blank text gives 0.
	 */
	protected int getNumberOfTokens(String buffer) {
		int result = 0;
		boolean lastCharIsSpace = true;
		char ch;

		if (buffer != null) {
			int len = buffer.length();
			for (int i = 0; i < len; i++) {
				ch = buffer.charAt(i);
				if (Character.isWhitespace(ch)) {
					if (!lastCharIsSpace) {
						result++;
					}
					lastCharIsSpace = true;

				} else {
					lastCharIsSpace = false;
				}
			}
		}

		if (!lastCharIsSpace) {
			result++;
		}
		return result;
	}

	public int getNumberOfRecords() {
		return recordNumber;
	}


	public boolean isIgnoreUnparsedRecords() {
		return ignoreUnparsedRecords;
	}

	public void setIgnoreUnparsedRecords(boolean ignoreUnparsedRecords) {
		this.ignoreUnparsedRecords = ignoreUnparsedRecords;
	}
}
