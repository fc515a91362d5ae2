/*
 * Reads a file of fixed-length binary records through ProtocolFileDataSourceFactory and pages it
 * like a text log. The test writes three records and a truncated tail. The factory's ProtocolField
 * list cuts each record into time, code and text, and the factory's delim attribute joins them
 * with '|'. The same pattern chain as FileLogBrowsingTest parses these lines into records.
 */
package zalmerio.eye.data.log.files;

import static org.junit.Assert.assertEquals;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.data.Record;
import zalmerio.eye.data.linear.DefaultLinearDataBuilder;
import zalmerio.eye.data.linear.LinearDataQuery;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.util.XMLUtil;

/**
 * A log of binary protocol files: the factory's ProtocolField-s cut each fixed-length record
 * into fields, turned into one delimited line a record, which the log's pattern parses.
 */
public class ProtocolFileLogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsBinaryRecordsAsLines() throws Exception {
		File dir = tmp.newFolder("logs");
		DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "app.dat")));
		String[] texts = { "start", "stop", "crash" };
		// Each record is 4 + 2 + 8 = 14 bytes: a big-endian int of seconds, a 2-byte code and 8
		// bytes of text padded with zero bytes.
		for (int i = 0; i < texts.length; i++) {
			out.writeInt(1704103200 + 60 * i); // 2024-01-01 10:00:00 UTC + i minutes
			// DataOutputStream writes big-endian, so the bytes are reversed first. For i = 0 the
			// file holds 300 low byte first, which the field's reverse="true" reads back as 300.
			out.writeShort(Short.reverseBytes((short) (300 + i))); // little-endian code
			byte[] text = new byte[8];
			System.arraycopy(texts[i].getBytes("US-ASCII"), 0, text, 0, texts[i].length());
			out.write(text);
		}
		// Five bytes are fewer than one 14-byte record, and the pages below show only three
		// records, so the tail is not read as a record.
		out.write(new byte[5]); // a record cut short at the end
		out.close();

		ProtocolFileDataSourceFactory factory = new ProtocolFileDataSourceFactory();
		factory.setConfiguration(XMLUtil.parseString("<DataSourceFactory delim=\"|\">"
				+ "<ProtocolField name=\"time\" type=\"date\" length=\"4\" format=\"yyyy-MM-dd HH:mm:ss Z\"/>"
				+ "<ProtocolField name=\"code\" type=\"short\" reverse=\"true\"/>"
				+ "<ProtocolField name=\"text\" type=\"string\" length=\"8\"/></DataSourceFactory>"));
		MultiFilesDataSource ds = new MultiFilesDataSource();
		ds.setDataSourceFactory(factory);
		ds.setNameExpressionList(new ArrayList(Arrays.asList(new NameExpression(dir.getPath(),
				new ArrayList(Arrays.asList("app.dat")), new ArrayList(Arrays.asList("app.dat"))))));
		ds.update();

		// The pattern's '|' separators match the factory's delim, so {0}, {1} and {2} take the
		// time, code and text.
		DefaultLinearDataBuilder builder = FileLogBrowsingTest.pages(ds, "{0,date,yyyy-MM-dd HH:mm:ss Z}|{1}|{2}");

		// The time field comes back in milliseconds: 1704103200 seconds becomes 1704103200000. The
		// text loses its zero padding ("start", not eight bytes).
		assertEquals("[300 start 1704103200000, 301 stop 1704103260000]", page(builder, 4, 2));
		assertEquals("[302 crash 1704103320000]", page(builder, 0, 2));
		assertEquals("[301 stop 1704103260000, 302 crash 1704103320000]", page(builder, 3, 2));
	}

	private static String page(DefaultLinearDataBuilder builder, int type, int number) {
		LinearDataQuery query = new LinearDataQuery(type);
		query.setRecordsNumber(number);
		List<String> list = new ArrayList<String>();
		for (Object o : builder.getLinearRecords(query).getRecords()) {
			Record rec = (Record) o;
			// Field 0 is a Date; getTime gives the epoch milliseconds compared in the assertions.
			list.add(rec.getFieldAt(1) + " " + rec.getFieldAt(2) + " " + ((java.util.Date) rec.getFieldAt(0)).getTime());
		}
		return list.toString();
	}
}
