/*
 * Serves a fixed array of records as a log data source, with location acting as a cursor between
 * records in the range 0 to length. nextRecord returns records[location] and then advances;
 * prevRecord steps back and then returns. References are FileDataReferences whose line number and
 * pointer both hold the array index. The comparator and reference builder are taken from a new
 * FileDataSource.
 */
package zalmerio.eye.data.log.records;

import java.io.File;
import java.util.Comparator;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.log.files.FileDataReference;
import zalmerio.eye.data.log.files.FileDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataReferenceBuilder;

public class LogRecordsDataSource extends LogDataSource {

	private static final long serialVersionUID = -6365554429716169423L;

	protected Record[] records = null;

	protected int location = 0;
	
	public LogRecordsDataSource(){
		records = new Record[0];
	}
	
	/**
	 * A null array leaves records null, so nextRecord and prevRecord return null and getSize
	 * returns 0.
	 */
	public LogRecordsDataSource(Record[] _records){
		if(_records != null){
			records = _records;	
		}
	}
	
	public String getID() {		
		return "recordsDataSource";
	}

	public String getName() {		
		return "recordsDataSource";
	}

	public Record nextRecord(){
		if(records == null || records.length == 0){
			return null;
		}else{
			// location equal to length means the cursor is past the last record.
			if(location == records.length){
				return null;
			}else{
				Record rec = records[location];
				location++;
				return rec;
			}
		}
		
	}

	public Record prevRecord(){
		if(records == null || records.length == 0){
			return null;
		}else{
			// After two nextRecord calls location is 2; prevRecord then sets it to 1 and returns
			// records[1].
			if(location <= 0){
				return null;
			}else{
				location--;
				Record rec = records[location];
				return rec;
			}
		}
	}
	
	public LogDataSourceResult nextLogResult() throws Exception {
		return null;
	}

	public LogDataSourceResult prevLogResult() throws Exception {
		return null;
	}

	public void goToByRef(DataReference ref) throws Exception {
		// The reference's line number is an array index. Values outside 0..length are ignored
		// and location is kept.
		int loc = ((FileDataReference)ref).getLineNumber();
		if(loc >= 0 && loc <= records.length ){
			this.location = loc;
		}
	}

	public DataReference getRef() throws Exception {
		return createDataReference(location);
	}

	protected DataReference createDataReference(int lineNumber){
		FileDataReference ref = new FileDataReference();
		ref.setLineNumber(lineNumber);
		ref.setPointer(lineNumber);
		return ref;
	}
	
	public DataReference getMedianRef(DataReference from, DataReference to)
			throws Exception {
		FileDataReference fileRefFrom = (FileDataReference)from;
		FileDataReference fileRefTo = (FileDataReference)to;
		
		// A null from-reference means 0 and a null to-reference means records.length.
		int lineFrom = fileRefFrom == null ? 0 : fileRefFrom.getLineNumber();
		int lineTo = fileRefTo == null ? records.length : fileRefTo.getLineNumber(); 

		if(lineTo >= lineFrom){
			// From 2 to 7 gives 2 + 5/2 = 4; from 2 to 3 gives 2, which equals from, so from
			// itself is returned because the range cannot be split further.
			int lineMiddle = lineFrom  + (lineTo - lineFrom)/2;
			
			if(lineMiddle == lineFrom){
				return from;
			}
			
			return createDataReference(lineMiddle);
		}else{
			// Reversed bounds are handled the same way, measured up from the lower to-index.
			int lineMiddle = lineTo  + (lineFrom - lineTo)/2;
			
			if(lineMiddle == lineTo){
				return to;
			}
			
			return createDataReference(lineMiddle);			
		}

	}

	public void dispose() {
		records = null;
	}

	public void goStart() throws Exception {
		location = 0;
	}

	public void goEnd() throws Exception {
		if(records == null){
			return;
		}
		// Sets the cursor past the end, so the next prevRecord returns the last record.
		location = records.length;		
	}

	public Comparator getDataRefComparator() {
		FileDataSource fd = new FileDataSource();
		return fd.getDataRefComparator();
		
	}

	public File[] getDataAsFiles() {
		return new File[0];
	}

	public DataReferenceBuilder getDataReferenceBuilder() {
		FileDataSource fd = new FileDataSource();
		return fd.getDataReferenceBuilder();
	}

	public void setRootDirectory(File f) {
		
	}

	public JobStatus getJobStatus() {
		return null;
	}

	public long getSize() {
		if(records == null){
			return 0;
		}
		return records.length;
	}

}
