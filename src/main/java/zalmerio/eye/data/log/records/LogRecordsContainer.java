/*
 * Adapts a LogRecordsDataSource over an in-memory record array to the linear record builder: next
 * and previous requests move the array's cursor, and parsing from a string returns null.
 */
package zalmerio.eye.data.log.records;

import zalmerio.eye.data.Record;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.source.LinearDataSource;

public class LogRecordsContainer extends LinearRecordBuilder {

	private LogRecordsDataSource ds;
		
	public LogRecordsContainer(){
		ds = new LogRecordsDataSource();
	}
	
	public LogRecordsContainer(Record[] records){
		ds = new LogRecordsDataSource(records);		
	}
	
	@Override
	public Record buildRecordFromStringData(String str) {
		return null;
	}
	
	@Override
	public LinearDataSource getLinearDataSource() {
		return ds;
	}

	@Override
	public Record buildNextRecord() {
		return ds.nextRecord();
	}

	@Override
	public Record buildPrevRecord() {
		return ds.prevRecord();
	}
}
