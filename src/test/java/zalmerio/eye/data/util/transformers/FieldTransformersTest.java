/*
 * Builds a three-field pattern parser with a chain of five transformers, stores its configuration
 * as XML and reads it into a second parser. It then parses two log lines with the restored parser
 * and compares every field. The round trip checks that each transformer keeps its columns and
 * settings through storage, and the parse checks what each one adds or replaces.
 */
package zalmerio.eye.data.util.transformers;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.w3c.dom.Element;

import zalmerio.eye.data.Record;
import zalmerio.eye.data.log.LogRecordBuilder;
import zalmerio.eye.data.log.StringsDataSource;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.MultiPatternsParser;
import zalmerio.eye.data.util.PatternsParser;
import zalmerio.eye.data.util.SubPatternParser;
import zalmerio.eye.data.util.transformers.mapping.DefaultMessageMapping;
import zalmerio.eye.data.util.transformers.virtual.VirtualColumnDataTransformer;
import zalmerio.eye.data.util.transformers.virtual.VirtualFunction;
import zalmerio.eye.util.XMLUtil;

/**
 * Field values transformed while a log is parsed, by the transformers of the log's pattern as its
 * configuration stores them: the year completed, a lookup, an expression column, a regular
 * expression and a virtual column.
 */
public class FieldTransformersTest {

	@Test
	public void transformersOfTheStoredPattern() throws Exception {
		PatternsParser parser = new PatternsParser();
		// The pattern yields three fields: the date without a year at 0, the bracketed level at 1
		// and the rest of the line at 2.
		parser.setSubPatterns(new SubPatternParser[] { new SubPatternParser("{0,date,MMM dd HH:mm:ss} [{1}] {2}") });
		Properties severity = new Properties();
		severity.setProperty("ERROR", "3");
		severity.setProperty("INFO", "1");
		RegExpDataTransformer user = new RegExpDataTransformer();
		user.setColIndex(2);
		user.setRegexp("user=(\\w+)");
		// The chain runs in this order, and later transformers read columns that earlier ones set:
		// the expression reads the severity written to column 3, and the virtual column reads the
		// expression's column 4.
		parser.setTransformer(new MultiDataTransformer(new DataPatternTransformer[] {
				new NoYearDataTransformer(0, "MMM dd HH:mm:ss"),
				new StringMapDataTransformer(new DefaultMessageMapping(severity), 3, 1, null),
				new ExpressionDataTransformer("n4 * 10", 4), user,
				new VirtualColumnDataTransformer(5, new int[] { 2, 4 },
						new VirtualFunction.Expression("kind", "if n2 > 10 then \"alert\" else \"note\"")) }));
		Element stored = parser.getConfiguration(XMLUtil.buildXml());
		PatternsParser read = new PatternsParser();
		read.setConfiguration(stored);
		// The three pattern fields plus columns 3, 4 and 5, added by the transformers, make six.
		assertEquals(6, read.getTotalFieldsCount());

		MultiPatternsParser parsers = new MultiPatternsParser();
		parsers.setPatternsParsers(new PatternsParser[] { read });
		LogRecordBuilder builder = new LogRecordBuilder();
		builder.setPatternParser(parsers);
		builder.setDataSource(new StringsDataSource(new String[] { "Jan 01 00:00:01 [ERROR] login failed user=bob",
				"Jan 01 00:00:02 [INFO] user=alice in" }));
		SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		List<String> recs = new ArrayList<String>();
		Record r;
		while ((r = builder.buildNextRecord()) != null) {
			Object[] f = r.getAllFields();
			// Field 0 is a date and is printed with its full year; the other fields are listed as
			// they come, from the level at 1 to the virtual column at 5.
			recs.add(date.format(f[0]) + " " + Arrays.asList(f).subList(1, f.length));
		}
		// The year comes from the clock because the year-less timestamp is completed with the
		// current year, as the expected text shows.
		int year = Calendar.getInstance().get(Calendar.YEAR);
		// ERROR maps to 3 and its expression gives 3 * 10 = 30.0, while INFO gives 1 * 10 = 10.0;
		// the regular expression replaces the message with the captured user name.
		assertEquals("[" + year + "-01-01 00:00:01 [ERROR, bob, 3, 30.0, alert], " + year
				+ "-01-01 00:00:02 [INFO, alice, 1, 10.0, note]]", recs.toString());
	}
}
