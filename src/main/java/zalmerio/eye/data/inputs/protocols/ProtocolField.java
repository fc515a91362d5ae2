/*
 * Describes one field of a binary record and decodes its bytes to text. Its settings round-trip
 * through an XML element, and getLength, not the raw length attribute, decides how many bytes the
 * field takes.
 */
package zalmerio.eye.data.inputs.protocols;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * One field of a binary protocol record: its name, type, length in bytes and byte order. The
 * types are byte, short, int and long (signed numbers), string (text, trailing zero bytes
 * dropped), hex (the bytes in hex) and date (seconds in 4 bytes or milliseconds in 8 bytes since
 * 1970, written with the field's format).
 */
public class ProtocolField implements XmlCofingFile, Serializable {
	private static final long serialVersionUID = 1L;

	public static final String PROTOCOL_FIELD_TAG = "ProtocolField";
	public static final String NAME_ATT = "name";
	public static final String TYPE_ATT = "type";
	public static final String LENGTH_ATT = "length";
	public static final String REVERSE_ATT = "reverse";
	public static final String FORMAT_ATT = "format";

	public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	protected String name = "";
	protected String type = "string";
	protected int length = 1;
	/** true for little-endian numbers */
	protected boolean reverse = false;
	protected String format;

	public void setConfiguration(Element elem) {
		name = XMLUtil.getAttribute(elem, NAME_ATT, "");
		// Lower-cased so the type checks below match any case used in the configuration.
		type = XMLUtil.getAttribute(elem, TYPE_ATT, "string").toLowerCase();
		length = XMLUtil.getAttribute(elem, LENGTH_ATT, 1);
		reverse = XMLUtil.getAttribute(elem, REVERSE_ATT, false);
		format = XMLUtil.getAttribute(elem, FORMAT_ATT, null);
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(PROTOCOL_FIELD_TAG);
		elem.setAttribute(NAME_ATT, name);
		elem.setAttribute(TYPE_ATT, type);
		elem.setAttribute(LENGTH_ATT, String.valueOf(length));
		elem.setAttribute(REVERSE_ATT, String.valueOf(reverse));
		// Written only when set, so reading the element back gives null again.
		if (format != null)
			elem.setAttribute(FORMAT_ATT, format);
		return elem;
	}

	/**
	 * @return the number of bytes the field takes in a record: fixed for byte, short, int and long
	 */
	public int getLength() {
		// Numeric types ignore the length attribute; string, hex and date use it.
		if (type.equals("byte"))
			return 1;
		if (type.equals("short"))
			return 2;
		if (type.equals("int"))
			return 4;
		if (type.equals("long"))
			return 8;
		return length;
	}

	/**
	 * @return the field's text from the record bytes starting at offset
	 */
	public String getValue(byte[] record, int offset) {
		byte[] bytes = new byte[getLength()];
		System.arraycopy(record, offset, bytes, 0, bytes.length);
		if (type.equals("string")) {
			int end = bytes.length;
			// Trailing zero bytes are padding and are dropped; zeros inside the text stay. The
			// platform's default charset decodes it.
			while (end > 0 && bytes[end - 1] == 0)
				end--;
			return new String(bytes, 0, end);
		}
		if (reverse)
			bytes = FileUtil.updateReverseBytes(bytes);
		if (type.equals("hex"))
			return ZalmerioUtil.bytesToHex(bytes);
		// The first byte is taken signed and the rest unsigned: bytes FF FE give -1, then -2.
		long value = 0;
		// big-endian, signed by the first byte
		for (int i = 0; i < bytes.length; i++)
			value = i == 0 ? bytes[0] : (value << 8) | (bytes[i] & 0xff);
		if (type.equals("date")) {
			// Up to four bytes are unsigned seconds turned into milliseconds (00 00 00 3C gives
			// 60000); longer fields are already milliseconds.
			long time = bytes.length <= 4 ? (value & 0xffffffffL) * 1000 : value;
			// A new formatter per call, in the default time zone.
			return new SimpleDateFormat(format == null ? DEFAULT_DATE_FORMAT : format).format(new Date(time));
		}
		return String.valueOf(value);
	}
}
