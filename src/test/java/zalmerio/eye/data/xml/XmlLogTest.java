/*
 * Reads an XML file through a files data source wrapped by an element source that yields one
 * element per tag. Sub-element patterns turn each element into a record, and the linear data
 * builder pages through the records. The first test mixes an element spread over several lines
 * with single-line ones, an escaped entity and a CDATA section. The second checks that the
 * encoding set on the files source is used when element text is decoded.
 */
package zalmerio.eye.data.xml;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

import zalmerio.eye.data.Record;
import zalmerio.eye.data.linear.DefaultLinearDataBuilder;
import zalmerio.eye.data.linear.LinearDataQuery;
import zalmerio.eye.data.linear.LinearRecordsBuilder;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.util.NameExpression;

/**
 * An XML log: one record per element of the log's tag, its fields taken from sub-elements and
 * attributes by the element patterns, over elements written on one line or several.
 */
public class XmlLogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds one field rule for the element whose tag it names. When an attribute is given, the
	 * value comes from that attribute, as with the event's level; otherwise the element's text is
	 * used. The pattern places the value by its index.
	 */
	private static SubElementPatternParser field(String tag, String attribute, String pattern) {
		SubElementPatternParser p = new SubElementPatternParser();
		p.setElementTagName(tag);
		if (attribute != null)
			p.setKeyProperty(attribute);
		p.setPattern(pattern);
		return p;
	}

	/**
	 * Asks the builder for a page of at most two records of the given query type and renders each
	 * record as the time of field 0, then fields 1 and 2. The three calls in the test share one
	 * builder, and the expected pages show each call depending on the ones before.
	 */
	private static String page(DefaultLinearDataBuilder builder, int type) {
		LinearDataQuery query = new LinearDataQuery(type);
		query.setRecordsNumber(2);
		SimpleDateFormat f = new SimpleDateFormat("HH:mm");
		List<String> recs = new ArrayList<String>();
		for (Object o : builder.getLinearRecords(query).getRecords()) {
			Record r = (Record) o;
			// Only the hour and minute of field 0 are shown, so the date part of the timestamps
			// plays no part in the comparison.
			recs.add(f.format(r.getFieldAt(0)) + " " + r.getFieldAt(1) + " " + r.getFieldAt(2));
		}
		return recs.toString();
	}

	@Test
	public void oneRecordPerElement() throws Exception {
		File dir = tmp.newFolder("logs");
		Files.write(new File(dir, "events.xml").toPath(), ("<?xml version=\"1.0\"?>\n<events>\n"
				+ "<event level=\"ERROR\">\n  <time>2024-01-01 10:00:00</time>\n  <msg>disk full</msg>\n</event>\n"
				+ "<event level=\"INFO\"><time>2024-01-01 10:01:00</time><msg>started &amp; ready</msg></event>\n"
				+ "<event level=\"WARN\"><time>2024-01-01 10:02:00</time><msg><![CDATA[a <b> c]]></msg></event>\n"
				+ "</events>\n").getBytes(StandardCharsets.UTF_8));
		MultiFilesDataSource files = new MultiFilesDataSource();
		// Both lists hold only events.xml, so this source reads that one file from the folder.
		files.setNameExpressionList(new ArrayList(Arrays.asList(new NameExpression(dir.getPath(),
				new ArrayList(Arrays.asList("events.xml")), new ArrayList(Arrays.asList("events.xml"))))));
		// update runs after the name list is set and before any element is read.
		files.update();
		XMLElementDataSource ds = new XMLElementDataSource();
		ds.setDataSource(files);
		// Every event element becomes one record; the enclosing events element does not.
		ds.setElementTagName("event");
		ElementPatternsParser parser = new ElementPatternsParser();
		// Field 0 is the time text parsed as a date, field 1 is the level attribute of the event
		// itself, and field 2 is the message text.
		parser.setSubElementPatterns(new SubElementPatternParser[] { field("time", null, "{0,date,yyyy-MM-dd HH:mm:ss}"),
				field("event", "level", "{1}"), field("msg", null, "{2}") });
		XMLRecordBuilder recordBuilder = new XMLRecordBuilder();
		recordBuilder.setDataSource(ds);
		recordBuilder.setElementPatternsParser(parser);
		LinearRecordsBuilder recordsBuilder = new LinearRecordsBuilder();
		recordsBuilder.setLinearRecordBuilder(recordBuilder);
		DefaultLinearDataBuilder builder = new DefaultLinearDataBuilder();
		builder.setLinearRecordsBuilder(recordsBuilder);

		// The entity in the second event reads back as "&", and the CDATA section keeps "<b>" as
		// text rather than markup.
		assertEquals("[10:00 ERROR disk full, 10:01 INFO started & ready]", page(builder, 4));
		assertEquals("[10:02 WARN a <b> c]", page(builder, 0));
		assertEquals("[10:01 INFO started & ready, 10:02 WARN a <b> c]", page(builder, 3));
	}

	@Test
	public void elementsOfALatin1Log() throws Exception {
		File dir = tmp.newFolder("latin1");
		Files.write(new File(dir, "events.xml").toPath(),
				"<events>\n<event><msg>caf\u00e9 ferm\u00e9</msg></event>\n</events>\n".getBytes(StandardCharsets.ISO_8859_1));
		MultiFilesDataSource files = new MultiFilesDataSource();
		// The encoding is set before update, so the single byte that é takes in ISO-8859-1 decodes
		// to the right character.
		files.setEncoding("ISO-8859-1");
		files.setNameExpressionList(new ArrayList(Arrays.asList(new NameExpression(dir.getPath(),
				new ArrayList(Arrays.asList("events.xml")), new ArrayList(Arrays.asList("events.xml"))))));
		files.update();
		XMLElementDataSource ds = new XMLElementDataSource();
		ds.setDataSource(files);
		ds.setElementTagName("event");
		// The element's text is compared when the value is a DOM element, and the value itself
		// otherwise, so either form passes.
		Object elem = ds.nextLogResult().getValue();
		assertEquals("caf\u00e9 ferm\u00e9", elem instanceof Element ? ((Element) elem).getTextContent() : elem);
	}
}
