/*
 * Feeds XML-parsed records into the shared record char stream, building each record from the file
 * data source and taking positions and start keys from the reader and the data source.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.io;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.log.files.FileDataSource;
import zalmerio.eye.data.xml.XMLRecordBuilder;

public class ZalmerioXMLCharStream extends ZalmerioRecordCharStream {

	protected XMLRecordBuilder xmlBuilder;

	public ZalmerioXMLCharStream() {
	}

	public ZalmerioXMLCharStream(final XMLRecordBuilder builder,
			final FileDataSource ds, final RecordMask mask,
			boolean writeNullValues) throws Exception {
		super(builder, ds, mask, writeNullValues);
	}

	protected void setLinearRecordBuilder(LinearRecordBuilder builder) {
		super.setLinearRecordBuilder(builder);
		// Kept as XMLRecordBuilder so getNextBuilder can pass the data source to buildNextRecord;
		// a builder of another type fails this cast.
		xmlBuilder = (XMLRecordBuilder) builder;
	}

	protected LogRecord getNextBuilder() {
		return (LogRecord) xmlBuilder.buildNextRecord(ds);
	}

	protected long getReaderPointer() {
		long pointer = -1;
		try {
			// Any failure reading the reader position is reported as -1.
			return reader.getPointer();
		} catch (Exception e) {
			return pointer;
		}
	}

	public void updateStartRefKey() {

		try {
			startRefKey = ds.getRef().getKey();
		} catch (Exception e) {
		}
	}
}
