/*
 * Tests XMLUtil's parsing, typed attribute reads, child and descendant lookups, element text and a
 * save-and-reparse round trip. Parse failures must return null instead of throwing, so callers
 * have to check the result.
 */
package zalmerio.eye.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Log holds text attributes, an empty one, one that is not a number and one too large for int.
	 * It has one direct Pattern with text, CDATA and an Inner child, and a second Pattern nested
	 * under Group; the lookup tests count on exactly this shape.
	 */
	private static final String XML = "<Zalmerio version=\"4.3\">"
			+ "<Log id=\"a\" leap=\"20\" size=\"12345678901\" ratio=\"0.5\" active=\"TRUE\" bad=\"x\" empty=\"\">"
			+ "<Pattern>first<![CDATA[ <second> ]]><Inner>deep</Inner></Pattern>"
			+ "<Group><Pattern>nested</Pattern></Group>"
			+ "</Log></Zalmerio>";

	@Test
	public void parseFailuresGiveNull() throws Exception {
		File bad = tmp.newFile("bad.xml");
		// An unclosed root is not well-formed, so parsing must give null, just as a missing file
		// or a non-XML string does.
		Files.write(bad.toPath(), "<Zalmerio>".getBytes(StandardCharsets.UTF_8));
		assertNull(XMLUtil.parseXML(bad.getAbsolutePath()));
		assertNull(XMLUtil.parseXML(new File(tmp.getRoot(), "missing.xml").getAbsolutePath()));
		assertNull(XMLUtil.parseString("not xml"));
	}

	@Test
	public void attributesFallBackToTheirTypedDefaults() {
		Element log = XMLUtil.getFirstElementByTagName(XMLUtil.parseString(XML), "Log");
		assertEquals("a", XMLUtil.getAttribute(log, "id", "def"));
		// A present but empty attribute returns the empty string; only an absent one falls back to
		// the default.
		assertEquals("", XMLUtil.getAttribute(log, "empty", "def"));
		assertEquals("def", XMLUtil.getAttribute(log, "missing", "def"));
		assertEquals(20, XMLUtil.getAttribute(log, "leap", 5));
		// The overload is chosen by the default's type: "x" cannot be read as an int, so 5 comes
		// back; size needs the long overload because 12345678901 exceeds the int range.
		assertEquals(5, XMLUtil.getAttribute(log, "bad", 5));
		assertEquals(12345678901L, XMLUtil.getAttribute(log, "size", -1L));
		assertEquals(0.5d, XMLUtil.getAttribute(log, "ratio", 1d), 0d);
		assertEquals(true, XMLUtil.getAttribute(log, "active", false));
		assertEquals(true, XMLUtil.getAttribute(log, "missing", true));
	}

	@Test
	public void childLookupsAndElementText() {
		Element log = XMLUtil.getFirstElementByTagName(XMLUtil.parseString(XML), "Log");
		// Only direct children count here, so there is one Pattern, while getElementsByTagName
		// also finds the one under Group; Log's direct elements are Pattern and Group.
		List children = XMLUtil.getChildsElementsByTagName(log, "Pattern");
		assertEquals(1, children.size());
		assertEquals(2, XMLUtil.getElementsByTagName(log, "Pattern").size());
		assertEquals(2, XMLUtil.getChildsElements(log).size());
		Element pattern = XMLUtil.getFirstElementByTagName(log, "Pattern");
		// Without the deep flag only the element's own text and CDATA are joined; with true,
		// Inner's text is appended after them.
		assertEquals("first <second> ", XMLUtil.getElementData(pattern));
		assertEquals("first <second> deep", XMLUtil.getElementData(pattern, true));
		assertNull(XMLUtil.getFirstElementByTagName(log, "None"));
	}

	@Test
	public void savedDocumentReadsBackTheSame() throws Exception {
		Document doc = XMLUtil.buildXml();
		Element root = XMLUtil.createZalmerioElement(doc);
		doc.appendChild(root);
		Properties prop = new Properties();
		prop.setProperty("java.naming.provider.url", "ldap://127.0.0.1:389");
		root.appendChild(XMLUtil.getElementFromProperties(doc, prop));
		Element msg = XMLUtil.createCDataElementValue(doc, "Message", "a < b & \"c\"");
		root.appendChild(msg);
		// The sub folder does not exist yet, so saveXml has to create the parent folders or the
		// reparse below gets null.
		File f = new File(tmp.getRoot(), "sub/saved.xml");

		XMLUtil.saveXml(doc, f);
		Element read = XMLUtil.parseXML(f.getAbsolutePath()).getDocumentElement();

		assertEquals("4.3", read.getAttribute("version"));
		// The properties, and CDATA text holding <, & and quotes, must survive the write and
		// reparse unchanged.
		assertEquals(prop, XMLUtil.getPropertiesFromElement(read));
		assertEquals("a < b & \"c\"", XMLUtil.getElementData(XMLUtil.getFirstElementByTagName(read, "Message")));
		assertTrue(XMLUtil.getXml(read, true).startsWith("<Zalmerio"));
	}
}
