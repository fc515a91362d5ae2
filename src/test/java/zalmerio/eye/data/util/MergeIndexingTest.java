package zalmerio.eye.data.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The columns of a merged log mapped to the columns of each log it merges, as the merged log's
 * configuration stores them.
 */
public class MergeIndexingTest {

	@Test
	public void mergedColumnsTakeEachLogsOwn() throws Exception {
		String xml = "<MergeIndexing>"
				+ "<MergeColumnDescriptor MergeColumnIndex=\"1\"><SingleDescriptor sourceId=\"a\" indexAtSource=\"2\"/>"
				+ "<SingleDescriptor sourceId=\"b\" indexAtSource=\"0\"/></MergeColumnDescriptor>"
				+ "<MergeColumnDescriptor MergeColumnIndex=\"0\"><SingleDescriptor sourceId=\"a\" indexAtSource=\"1\"/>"
				+ "<SingleDescriptor sourceId=\"b\" indexAtSource=\"3\"/></MergeColumnDescriptor>"
				+ "<MergeColumnDescriptor MergeColumnIndex=\"2\"><SingleDescriptor sourceId=\"a\" indexAtSource=\"0\"/>"
				+ "</MergeColumnDescriptor></MergeIndexing>";
		Element elem = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
		MergeIndexing indexing = new MergeIndexing();
		indexing.setConfiguration(elem);

		// merged columns: level, message, host (only log a has a host)
		assertArrayEquals(new Object[] { "ERROR", "disk full", "h1" },
				indexing.transformVirtualDataToReal(new Object[] { "h1", "ERROR", "disk full" }, "a", ""));
		assertArrayEquals(new Object[] { "WARN", "slow", "" },
				indexing.transformVirtualDataToReal(new Object[] { "slow", "x", "y", "WARN" }, "b", ""));
		assertEquals(-1, indexing.getRealIndex("b", 2));
		assertEquals("{0=1, 3=0}", new java.util.TreeMap(indexing.getPatternRealIndex("b")).toString());
	}
}
