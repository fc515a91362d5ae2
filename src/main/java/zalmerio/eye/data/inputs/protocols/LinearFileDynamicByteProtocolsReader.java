/*
 * Presents a binary file of fixed-length records as lines, one record per line. Pointer, line
 * numbers and last-line bookkeeping inherited from the byte reader are all kept on record
 * boundaries within the whole records.
 */
package zalmerio.eye.data.inputs.protocols;

import java.io.File;
import java.io.IOException;


import zalmerio.eye.data.inputs.io.LinearFileDynamicByteReader;

/**
 * Reads a binary file of fixed-length records, each made of the given protocol fields, as text:
 * every record is one line, its field values joined by the delimiter. Line numbers are record
 * numbers; a record starts at a multiple of the record length, and trailing bytes too few for a
 * record are not read.
 */
public class LinearFileDynamicByteProtocolsReader extends LinearFileDynamicByteReader {

	/**
	 * An empty field list gives a record length of 0, which makes every read return null.
	 */
	protected ProtocolField[] fields = new ProtocolField[0];
	protected String delim = "\t";

	public LinearFileDynamicByteProtocolsReader() {
	}

	public LinearFileDynamicByteProtocolsReader(File f) {
		super(f);
	}

	public void setFields(ProtocolField[] fields) {
		this.fields = fields == null ? new ProtocolField[0] : fields;
	}

	public void setDelim(String delim) {
		this.delim = delim;
	}

	/**
	 * Recomputed on each call, so a later setFields takes effect at once: an int and a long field
	 * give 4 + 8 = 12.
	 */
	protected int getRecordLength() {
		int len = 0;
		for (int i = 0; i < fields.length; i++)
			len += fields[i].getLength();
		return len;
	}

	/**
	 * @return the length of the whole records of the file
	 */
	protected long getRecordsLength() throws IOException {
		int recLen = getRecordLength();
		long len = length();
		// Trailing bytes too few for a record are cut off: a 30-byte file of 12-byte records gives
		// 24.
		return recLen <= 0 || len <= 0 ? 0 : (len / recLen) * recLen;
	}

	/**
	 * reads the record at the pointer as a line; the pointer moves to the next record
	 */
	protected String readRecord() throws IOException {
		int recLen = getRecordLength();
		// Null once no whole record remains: with two 12-byte records, a pointer of 24 reads
		// nothing.
		if (recLen <= 0 || pointer + recLen > getRecordsLength())
			return null;
		byte[] bytes = new byte[recLen];
		read(bytes);
		StringBuilder line = new StringBuilder();
		int offset = 0;
		for (int i = 0; i < fields.length; i++) {
			if (i > 0)
				line.append(delim);
			line.append(fields[i].getValue(bytes, offset));
			offset += fields[i].getLength();
		}
		return line.toString();
	}

	protected void updateLineNumber() {
		// After a read the pointer sits at the next record, so the number becomes that of the
		// record after the one returned.
		if (currentLineNumber >= 0 && updateLines)
			currentLineNumber = (int) (pointer / getRecordLength());
	}

	public String readLine(boolean forwardReadingOnly, boolean keepTerminatingChars) throws IOException {
		isError = false;
		String line = readRecord();
		if (line != null && !forwardReadingOnly)
			updateLineNumber();
		return line;
	}

	/**
	 * reads the record before the pointer; the pointer moves to its start
	 */
	public String prevLine() throws IOException {
		isError = false;
		int recLen = getRecordLength();
		long end = Math.min(pointer, getRecordsLength());
		if (recLen <= 0 || end <= 0)
			return null;
		// Start of the record holding the byte before end: with 12-byte records, end 13 or 24
		// gives 12.
		long start = ((end - 1) / recLen) * recLen;
		pointer = start;
		String line = readRecord();
		// The read moved the pointer on; resetting it means the next readLine returns this record
		// again.
		pointer = start;
		updateLineNumber();
		return line;
	}

	public long getBeginOfLine(long pointer) throws IOException {
		int recLen = getRecordLength();
		if (pointer <= 0 || recLen <= 0)
			return 0;
		return (Math.min(pointer, getRecordsLength()) / recLen) * recLen;
	}

	protected void updateLastLineNumber(long pointer) throws IOException {
		int recLen = getRecordLength();
		long end = recLen <= 0 ? 0 : Math.min(pointer, getRecordsLength());
		lastLineNumber = end <= 0 ? 0 : (int) ((end - 1) / recLen);
		lastLineNumberLength = (long) lastLineNumber * recLen;
	}

	protected void goToLine(int lineNumber, boolean isForward) throws IOException {
		int recLen = getRecordLength();
		if (recLen <= 0)
			return;
		pointer = Math.min((long) Math.max(lineNumber, 0) * recLen, getRecordsLength());
		currentLineNumber = (int) (pointer / recLen);
	}
}
