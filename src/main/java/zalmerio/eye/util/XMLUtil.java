package zalmerio.eye.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

import zalmerio.config.Configuration;

/**
 * Static helpers for reading, building and writing the DOM documents of the configuration files
 */
public class XMLUtil {

	static Logger log = Logger.getLogger(XMLUtil.class);

	/** The root tag of the configuration files */
	public static final String ZALMERIO_TAG = "Zalmerio";
	public static final String VERSION_ATT = "version";

	public static final String PROPERTIES_TAG = "Properties";
	public static final String PROPERTY_TAG = "Property";
	public static final String NAME_ATT = "name";
	public static final String VALUE_ATT = "value";

	private static final String DEFAULT_ENCODING = "UTF-8";

	/**
	 * A new document builder; null when the parser cannot be configured
	 */
	public static DocumentBuilder createDocumentBuilder() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			// parse errors are thrown to the caller (and logged there), not printed
			builder.setErrorHandler(new DefaultHandler());
			return builder;
		} catch (Exception e) {
			log.error("Failed to create a document builder", e);
			return null;
		}
	}

	public static TransformerFactory getTransformerFactory() {
		return TransformerFactory.newInstance();
	}

	/**
	 * A new, empty document
	 */
	public static Document buildXml() {
		DocumentBuilder builder = createDocumentBuilder();
		return builder == null ? null : builder.newDocument();
	}

	/**
	 * Parses the file at the given path; null when the file is missing or is not well formed
	 */
	public static Document parseXML(String path) {
		if (path == null) {
			return null;
		}
		File f = new File(path);
		if (!f.exists()) {
			log.debug("XML file not found " + path);
			return null;
		}
		try {
			return createDocumentBuilder().parse(f);
		} catch (Exception e) {
			log.error("Failed to parse XML file " + path, e);
			return null;
		}
	}

	/**
	 * Parses the file; null on failure
	 */
	public static Document parseXML(File file) {
		return file == null ? null : parseXML(file.getAbsolutePath());
	}

	/**
	 * Parses the stream (not closed here); null on failure
	 */
	public static Document parseXML(InputStream in) {
		if (in == null) {
			return null;
		}
		try {
			return createDocumentBuilder().parse(in);
		} catch (Exception e) {
			log.error("Failed to parse XML stream", e);
			return null;
		}
	}

	/**
	 * Parses an XML string and returns its document element; null on failure
	 */
	public static Element parseString(String xml) {
		return parseString(xml, DEFAULT_ENCODING);
	}

	public static Element parseString(String xml, String encoding) {
		if (xml == null) {
			return null;
		}
		try {
			byte[] bytes = encoding == null ? xml.getBytes(DEFAULT_ENCODING) : xml.getBytes(encoding);
			Document doc = createDocumentBuilder().parse(new ByteArrayInputStream(bytes));
			return doc.getDocumentElement();
		} catch (Exception e) {
			log.error("Failed to parse XML string", e);
			return null;
		}
	}

	/**
	 * Writes the document to the file (indented, UTF-8), creating the parent folders; false when it
	 * could not be written
	 */
	public static boolean saveXml(Document doc, File file) {
		FileOutputStream fos = null;
		try {
			File parent = file.getAbsoluteFile().getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			fos = new FileOutputStream(file);
			return saveXml(doc, fos);
		} catch (Exception e) {
			log.error("Failed to save XML file " + file, e);
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Writes the node (indented, UTF-8) to the stream, which stays open; false when it could not
	 * be written
	 */
	public static boolean saveXml(Node node, OutputStream out) {
		try {
			transform(node, new StreamResult(out), false, true);
			out.flush();
			return true;
		} catch (Exception e) {
			log.error("Failed to write XML", e);
			return false;
		}
	}

	/**
	 * The node as an XML string, without the XML declaration when omitDeclaration is true; null on
	 * failure
	 */
	public static String getXml(Node node, boolean omitDeclaration) {
		if (node == null) {
			return null;
		}
		try {
			StringWriter w = new StringWriter();
			transform(node, new StreamResult(w), omitDeclaration, false);
			return w.toString();
		} catch (Exception e) {
			log.error("Failed to convert XML to string", e);
			return null;
		}
	}

	private static void transform(Node node, Result result, boolean omitDeclaration, boolean indent) throws Exception {
		Transformer t = getTransformerFactory().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, DEFAULT_ENCODING);
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitDeclaration ? "yes" : "no");
		Node source = node;
		if (indent) {
			// whitespace text left from a parsed file would be doubled by the indentation
			source = node.cloneNode(true);
			removeBlankText(source);
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		}
		t.transform(new DOMSource(source), result);
	}

	private static void removeBlankText(Node node) {
		NodeList list = node.getChildNodes();
		for (int i = list.getLength() - 1; i >= 0; i--) {
			Node n = list.item(i);
			if (n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().length() == 0) {
				node.removeChild(n);
			} else if (n.hasChildNodes()) {
				removeBlankText(n);
			}
		}
	}

	/**
	 * The attribute value, or the default when the element or attribute is absent
	 */
	public static String getAttribute(Element elem, String name, String defaultValue) {
		if (elem == null || !elem.hasAttribute(name)) {
			return defaultValue;
		}
		return elem.getAttribute(name);
	}

	/**
	 * The attribute value, trimmed when trim is set, or the default when it is absent
	 */
	public static String getAttribute(Element elem, String name, String defaultValue, boolean trim) {
		String val = getAttribute(elem, name, defaultValue);
		return trim && val != null ? val.trim() : val;
	}

	public static boolean getAttribute(Element elem, String name, boolean defaultValue) {
		String val = getAttribute(elem, name, (String) null);
		if (val == null || val.trim().length() == 0) {
			return defaultValue;
		}
		return val.trim().equalsIgnoreCase("true");
	}

	public static int getAttribute(Element elem, String name, int defaultValue) {
		String val = getAttribute(elem, name, (String) null);
		if (val != null) {
			try {
				return Integer.parseInt(val.trim());
			} catch (NumberFormatException e) {
			}
		}
		return defaultValue;
	}

	public static long getAttribute(Element elem, String name, long defaultValue) {
		String val = getAttribute(elem, name, (String) null);
		if (val != null) {
			try {
				return Long.parseLong(val.trim());
			} catch (NumberFormatException e) {
			}
		}
		return defaultValue;
	}

	public static double getAttribute(Element elem, String name, double defaultValue) {
		String val = getAttribute(elem, name, (String) null);
		if (val != null) {
			try {
				return Double.parseDouble(val.trim());
			} catch (NumberFormatException e) {
			}
		}
		return defaultValue;
	}

	/**
	 * The direct child elements of elem
	 */
	public static List getChildsElements(Element elem) {
		List result = new ArrayList();
		if (elem == null) {
			return result;
		}
		NodeList list = elem.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			if (list.item(i).getNodeType() == Node.ELEMENT_NODE) {
				result.add(list.item(i));
			}
		}
		return result;
	}

	/**
	 * The direct child elements of elem with the given tag
	 */
	public static List getChildsElementsByTagName(Element elem, String tag) {
		List result = new ArrayList();
		if (elem == null) {
			return result;
		}
		NodeList list = elem.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node n = list.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE && tag.equals(n.getNodeName())) {
				result.add(n);
			}
		}
		return result;
	}

	/**
	 * All descendant elements with the given tag, in document order
	 */
	public static List getElementsByTagName(Element elem, String tag) {
		List result = new ArrayList();
		if (elem == null) {
			return result;
		}
		NodeList list = elem.getElementsByTagName(tag);
		for (int i = 0; i < list.getLength(); i++) {
			result.add(list.item(i));
		}
		return result;
	}

	/**
	 * The first child element with the given tag; null when none
	 */
	public static Element getFirstElementByTagName(Element elem, String tag) {
		List list = getChildsElementsByTagName(elem, tag);
		return list.size() > 0 ? (Element) list.get(0) : null;
	}

	/**
	 * The first descendant element with the given tag, in document order; null when none
	 */
	public static Element getElementByTagName(Element elem, String tag) {
		if (elem == null) {
			return null;
		}
		NodeList list = elem.getElementsByTagName(tag);
		return list.getLength() > 0 ? (Element) list.item(0) : null;
	}

	/**
	 * The text (and CDATA) held directly by the element; null for a null element
	 */
	public static String getElementData(Element elem) {
		if (elem == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		NodeList list = elem.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node n = list.item(i);
			if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				sb.append(n.getNodeValue());
			}
		}
		return sb.toString();
	}

	/**
	 * The element text; with includeInnerElements the text of all inner elements is included too
	 */
	public static String getElementData(Element elem, boolean includeInnerElements) {
		if (elem == null) {
			return null;
		}
		return includeInnerElements ? elem.getTextContent() : getElementData(elem);
	}

	/**
	 * Replaces the element content with the given text
	 */
	public static void setElementValue(Element elem, String value) {
		while (elem.getFirstChild() != null) {
			elem.removeChild(elem.getFirstChild());
		}
		if (value != null) {
			elem.appendChild(elem.getOwnerDocument().createTextNode(value));
		}
	}

	/**
	 * A new element holding the text
	 */
	public static Element createElementValue(Document doc, String tag, String value) {
		Element e = doc.createElement(tag);
		if (value != null) {
			e.appendChild(doc.createTextNode(value));
		}
		return e;
	}

	/**
	 * A new element holding the text as CDATA
	 */
	public static Element createCDataElementValue(Document doc, String tag, String value) {
		Element e = doc.createElement(tag);
		if (value != null) {
			e.appendChild(doc.createCDATASection(value));
		}
		return e;
	}

	/**
	 * A new root element of a configuration file, carrying the product version (not appended)
	 */
	public static Element createZalmerioElement(Document doc) {
		Element e = doc.createElement(ZALMERIO_TAG);
		String version = Configuration.getVersion();
		if (version != null) {
			e.setAttribute(VERSION_ATT, version);
		}
		return e;
	}

	/**
	 * The root element of a configuration document; null for a null document
	 */
	public static Element getZalmerioElement(Document doc) {
		return doc == null ? null : doc.getDocumentElement();
	}

	/**
	 * Escapes the characters that may not stand as they are inside an attribute value
	 */
	public static String replaceXmlAttributeSpecialChar(String str) {
		if (str == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Reads the &lt;Property name value&gt; elements under elem
	 */
	public static Properties getPropertiesFromElement(Element elem) {
		if (elem == null) {
			return null;
		}
		Properties prop = new Properties();
		List list = getElementsByTagName(elem, PROPERTY_TAG);
		for (int i = 0; i < list.size(); i++) {
			Element e = (Element) list.get(i);
			String name = getAttribute(e, NAME_ATT, (String) null);
			if (name != null) {
				prop.setProperty(name, getAttribute(e, VALUE_ATT, ""));
			}
		}
		return prop;
	}

	/**
	 * A &lt;Properties&gt; element with one &lt;Property name value&gt; per entry
	 */
	public static Element getElementFromProperties(Document doc, Properties prop) {
		if (prop == null) {
			return null;
		}
		Element elem = doc.createElement(PROPERTIES_TAG);
		Enumeration en = prop.propertyNames();
		while (en.hasMoreElements()) {
			String name = (String) en.nextElement();
			Element e = doc.createElement(PROPERTY_TAG);
			e.setAttribute(NAME_ATT, name);
			e.setAttribute(VALUE_ATT, prop.getProperty(name));
			elem.appendChild(e);
		}
		return elem;
	}

	/**
	 * @return the attribute as a float, defaultValue when missing or not a number
	 */
	public static float getAttribute(Element elem, String name, float defaultValue) {
		return (float) getAttribute(elem, name, (double) defaultValue);
	}
}
