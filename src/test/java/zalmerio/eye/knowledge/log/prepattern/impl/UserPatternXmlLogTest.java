/*
 * Builds an XML log definition in code and checks UserPatternLogAdminHandler.verifyPattern against
 * pasted lines. The definition reads "event" elements, taking a date from "time" and a message
 * from "msg". The pasted lines hold one event split over four lines and one event on a single
 * line, so both layouts must parse. The test expects full accuracy and two columns.
 */
package zalmerio.eye.knowledge.log.prepattern.impl;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.PatternToLogInfo;
import zalmerio.eye.TestProduct;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.xml.ElementPatternsParser;
import zalmerio.eye.data.xml.SubElementPatternParser;
import zalmerio.eye.data.xml.XMLElementDataSource;
import zalmerio.eye.data.xml.XMLRecordBuilder;
import zalmerio.eye.util.XMLUtil;

/**
 * Testing an XML log's pattern against pasted lines: the handler swaps the log's files for the
 * lines and reads them as the log's elements.
 */
public class UserPatternXmlLogTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Verify
	{
		public static void main(String[] args) throws Exception
		{
			// The configuration singleton is created before any data source or parser is set up.
			zalmerio.config.Configuration.getInstance();
			XMLElementDataSource ds = new XMLElementDataSource();
			ds.setDataSource(new MultiFilesDataSource());
			ds.setElementTagName("event");
			SubElementPatternParser time = new SubElementPatternParser(), msg = new SubElementPatternParser();
			time.setElementTagName("time");
			// Indexes 0 and 1 number the columns across the two sub-elements, which gives the two
			// columns the test expects.
			time.setPattern("{0,date,yyyy-MM-dd HH:mm:ss}");
			msg.setElementTagName("msg");
			msg.setPattern("{1}");
			ElementPatternsParser parser = new ElementPatternsParser();
			parser.setSubElementPatterns(new SubElementPatternParser[] { time, msg });
			XMLRecordBuilder builder = new XMLRecordBuilder();
			builder.setDataSource(ds);
			builder.setElementPatternsParser(parser);
			PatternToLogInfo info = new PatternToLogInfo();
			// The handler gets the log only as the builder's configuration element, not as the
			// builder object.
			info.setLinearBuilderElem(builder.getConfiguration(XMLUtil.buildXml()));
			UserPatternLogAdminHandler.VerifyResult r = new UserPatternLogAdminHandler().verifyPattern(info, new String[] {
					"<event>", "  <time>2024-01-01 10:00:00</time>", "  <msg>disk full</msg>", "</event>",
					"<event><time>2024-01-01 10:01:00</time><msg>ready</msg></event>" });
			System.out.println("accuracy=" + r.accuracy);
			System.out.println("columns=" + r.columnsCount);
		}
	}

	@Test
	public void pastedElementsMatchTheXmlLogsPattern() throws Exception
	{
		String out = TestProduct.run(TestProduct.make(tmp.getRoot()), Verify.class);
		assertEquals(out, "100.0", TestProduct.value(out, "accuracy"));
		assertEquals(out, "2", TestProduct.value(out, "columns"));
	}
}
