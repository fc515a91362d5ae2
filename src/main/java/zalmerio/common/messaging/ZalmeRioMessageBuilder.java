package zalmerio.common.messaging;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Turns messages into text and back, for the channels that carry text only:
 * <ul>
 * <li>a console line: "msg:[" + base64 of the gzipped serialized message + "]MSG_END", optionally
 * broken into lines of a given length (the reader joins the trimmed lines);</li>
 * <li>XML (mail): &lt;ZalmeRioMessage&gt; with a &lt;Property name value/&gt; a property and
 * the data in &lt;Data&gt; (text as is, other objects serialized, base64).</li>
 * </ul>
 * A message is read back with classes of the JDK and the product alone (MessageInputStream).
 */
public class ZalmeRioMessageBuilder
{
	public static final String MSG_START = "msg:[";
	public static final String MSG_END = "]MSG_END";

	public static final String MESSAGE_ELE = "ZalmeRioMessage";
	public static final String PROPERTY_ELE = "Property";
	public static final String DATA_ELE = "Data";
	public static final String NAME_ATT = "name";
	public static final String VALUE_ATT = "value";
	public static final String ENCODING_ATT = "encoding";
	public static final String BASE64_ENCODING = "base64";

	/**
	 * @param splitLines break the text into lines
	 * @param lineLength the length of a line when split
	 */
	public static String createMessageString(ZalmeRioMessage msg, boolean splitLines, int lineLength) throws Exception
	{
		if (msg == null)
			return null;
		String encoded = Base64.getEncoder().encodeToString(serialize(msg, true));
		StringBuffer sb = new StringBuffer(MSG_START);
		if (splitLines && lineLength > 0)
		{
			for (int i = 0; i < encoded.length(); i += lineLength)
			{
				if (i > 0)
					sb.append('\n');
				sb.append(encoded, i, Math.min(encoded.length(), i + lineLength));
			}
		}
		else
		{
			sb.append(encoded);
		}
		sb.append(MSG_END);
		return sb.toString();
	}

	/**
	 * @param str the text of createMessageString, its lines joined
	 */
	public static ZalmeRioMessage createMessageFromString(String str) throws Exception
	{
		if (str == null)
			return null;
		String s = str.trim();
		int start = s.indexOf(MSG_START);
		int end = s.lastIndexOf(MSG_END);
		if (start < 0 || end < start)
			throw new ZalmeRioMessagingException("Not a message: " + (s.length() > 50 ? s.substring(0, 50) : s));
		String encoded = s.substring(start + MSG_START.length(), end).replaceAll("\\s", "");
		return (ZalmeRioMessage) deserialize(Base64.getDecoder().decode(encoded), true);
	}

	public static Element getMessageAsXml(ZalmeRioMessage msg, Document doc) throws Exception
	{
		if (msg == null)
			return null;
		Element elem = doc.createElement(MESSAGE_ELE);
		for (Iterator it = msg.getProperties().entrySet().iterator(); it.hasNext();)
		{
			Map.Entry entry = (Map.Entry) it.next();
			if (!(entry.getValue() instanceof String))
				continue;
			Element e = doc.createElement(PROPERTY_ELE);
			e.setAttribute(NAME_ATT, entry.getKey().toString());
			e.setAttribute(VALUE_ATT, (String) entry.getValue());
			elem.appendChild(e);
		}
		Object data = msg.getData();
		if (data != null)
		{
			Element e = doc.createElement(DATA_ELE);
			if (data instanceof String)
			{
				e.appendChild(doc.createTextNode((String) data));
			}
			else
			{
				e.setAttribute(ENCODING_ATT, BASE64_ENCODING);
				e.appendChild(doc.createTextNode(Base64.getEncoder().encodeToString(serialize(data, false))));
			}
			elem.appendChild(e);
		}
		return elem;
	}

	public static ZalmeRioMessage createMessageFromXml(Element elem) throws Exception
	{
		if (elem == null)
			return null;
		ZalmeRioMessage msg = new ZalmeRioMessage();
		NodeList children = elem.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node node = children.item(i);
			if (!(node instanceof Element))
				continue;
			Element e = (Element) node;
			if (PROPERTY_ELE.equals(e.getTagName()))
			{
				String name = e.getAttribute(NAME_ATT);
				if (name.length() > 0)
					msg.setProperty(name, e.getAttribute(VALUE_ATT));
			}
			else if (DATA_ELE.equals(e.getTagName()))
			{
				String text = e.getTextContent();
				if (BASE64_ENCODING.equals(e.getAttribute(ENCODING_ATT)))
					msg.setData((Serializable) deserialize(Base64.getMimeDecoder().decode(text.trim()), false));
				else
					msg.setData(text);
			}
		}
		return msg;
	}

	protected static byte[] serialize(Object obj, boolean zip) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream gzip = zip ? new GZIPOutputStream(bytes) : null;
		ObjectOutputStream out = new ObjectOutputStream(zip ? (java.io.OutputStream) gzip : bytes);
		out.writeObject(obj);
		out.close();
		return bytes.toByteArray();
	}

	protected static Object deserialize(byte[] data, boolean zip) throws Exception
	{
		ByteArrayInputStream bytes = new ByteArrayInputStream(data);
		ObjectInputStream in = new MessageInputStream(zip ? (java.io.InputStream) new GZIPInputStream(bytes) : bytes);
		try
		{
			return in.readObject();
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Reads the classes that messages carry, of the JDK and the product; refuses any other
	 */
	public static class MessageInputStream extends ObjectInputStream
	{
		public MessageInputStream(InputStream in) throws IOException
		{
			super(in);
		}

		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
		{
			String name = desc.getName().replaceFirst("^\\[+L?", "");
			if (name.length() > 1 && !name.startsWith("java.") && !name.startsWith("zalmerio."))
				throw new InvalidClassException(desc.getName(), "not a class of a message");
			return super.resolveClass(desc);
		}
	}
}
