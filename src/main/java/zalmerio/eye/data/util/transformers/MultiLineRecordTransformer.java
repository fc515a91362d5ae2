/*
 * Expands a log record whose fields hold lists into a MultiLogRecord with one LogRecord per list
 * position. The j-th value of each list field goes into the j-th sub-record. Records of special
 * type 2, records of a type other than "LogRecord" and records with no list field come back as
 * they were.
 */
package zalmerio.eye.data.util.transformers;

import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.Record;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.log.MultiLogRecord;
import zalmerio.eye.data.util.RecordTransformer;

public class MultiLineRecordTransformer extends RecordTransformer
{	
	protected Logger log = Logger.getLogger(MultiLineRecordTransformer.class);
	
	public MultiLineRecordTransformer() {
		super();
	}
	
	public Record transformRecord(Record rec)
	{
		if (rec == null || rec.isSpecialType(2)) {
			return rec;
		}
		
		LogRecord origRec = (LogRecord)rec;
		Record result = rec;

		Object[] fields = rec.getAllFields();
		MultiLogRecord multiRecord = null;
		if (fields != null && fields.length > 0 && rec.getType().equals("LogRecord")) {
			for(int i=0; i<fields.length; i++) {
				if (fields[i] == null || !(fields[i] instanceof List)) {
					continue;
				}
				//one of the fields has many values
				List list = (List)fields[i];
				// The container is built once, on the first list field, and copies the original's
				// position, source and line data so it can stand in for it.
				if (multiRecord == null) {
					multiRecord = new MultiLogRecord();
					multiRecord.setAllFields(fields);				
					multiRecord.setDataReference(origRec.getDataReference());
					multiRecord.setTotalLength(origRec.getTotalLength());
					multiRecord.setPercent(origRec.getPercent());
					multiRecord.setTotalPercent(origRec.getTotalPercent());
					multiRecord.setTotalPosition(origRec.getTotalPosition());
					multiRecord.setSourceID(origRec.getSourceID());
					multiRecord.setLineNumber(origRec.getLineNumber());
					multiRecord.setSpecialTypeMask(origRec.getSpecialTypeMask());
					result = multiRecord;
				}
				
				for (int j=0; j<list.size(); j++) {
					Object obj = list.get(j);
					// Sub-records are shared across list fields, and a missing one is cloned from
					// the original, or created empty if cloning fails; fields [a, [x,y]] yield
					// sub-records [a,x] and [a,y].
					LogRecord logRec = multiRecord.getRecordAt(j);
					if (logRec == null) {
						try {
							logRec = (LogRecord)rec.clone();
						} catch (Exception e) {
							log.error("Failed to clone record", e);
							logRec = new LogRecord();
						}
						// A private copy of the field array keeps the write to field i from
						// reaching other sub-records or the original.
						Object[] newFields = new Object[fields.length];
						System.arraycopy(fields,0,newFields,0,fields.length);
						
						logRec.setAllFields(newFields);
						multiRecord.addRecord(logRec);
					}
					logRec.getAllFields()[i] = obj;
				}
			}
			return result;
		}
		

		return result;
	}

	public Element getConfiguration(Document doc) {
		return super.getConfiguration(doc);
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
	}         
}
