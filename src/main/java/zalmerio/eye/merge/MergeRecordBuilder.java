/*
 * Turns results from a multi-log merging data source into LogRecord objects for step-by-step
 * browsing. Each record gets the result's data reference, line number, source ID, metadata and
 * position. The data source is created from the "DataSource" child element in setConfiguration, or
 * given through setDataSource, and is then used by next/prev navigation, reset and per-log
 * lookups. String data tied to a MultiLogBrowingDataReference is parsed by the sub-log's own
 * browsing manager, chosen by that reference's selected index.
 */
package zalmerio.eye.merge;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.log.MultiLogRecord;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.util.XMLUtil;

public class MergeRecordBuilder extends LinearRecordBuilder {

    /**
     * Null until setConfiguration or setDataSource assigns it; shared by navigation, reset,
     * configuration output and per-log lookups.
     */
    protected MultiLogBrowsingDataSource ds;
    /**
     * Build the next record and return null for error.
     */
    public Record buildNextRecord() {
        try {
            // createRecord returns null when the source yields no result, so a null here means
            // either end of data or a logged exception.
            return createRecord(ds.nextLogResult());
        } catch (Exception e) {
            log.error("Error on build Prev record",e);
        }
        return null;
    }

    /**
     * @see zalmerio.eye.data.linear.LinearRecordBuilder#getLinearDataSource()
     */
    public LinearDataSource getLinearDataSource() {
        return ds;
    }

    /**
     * Build the prev record and return null for error.
     */
    public Record buildPrevRecord() {
        try {
            return createRecord(ds.prevLogResult());
        } catch (Exception e) {
            log.error("Error on build Prev record", e);
        }
        return null;
    }

    /**
     * @see zalmerio.eye.data.linear.LinearRecordBuilder#reset()
     */
    public void reset() throws Exception {
        ds.clear();
    }

    public void setDataSource(MultiLogBrowsingDataSource ds) {
        this.ds = ds;
    }

    /**
     * Set the configuration for the recordBuilder object.
     */
    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);
        Element dataElem = XMLUtil.getFirstElementByTagName(elem, "DataSource");
        if (dataElem != null) {
            // The concrete class comes from the classKey attribute via the "DATA_SOURCE" group of
            // the class resource manager; a key mapping to another type makes this cast throw.
            MultiLogBrowsingDataSource lds = (MultiLogBrowsingDataSource)Configuration.getInstance(
                    ).getClassResourceManager().createObjectByKey("DATA_SOURCE",dataElem.getAttribute("classKey"));
            if (lds != null) {
                // Configured before it is assigned, so an instance whose configuration throws is
                // never installed.
                lds.setConfiguration(dataElem);
                setDataSource(lds);
            } else {
                log.error("Can't find log data source for element " + dataElem);
            }
        }

    }

    /**
     * Return the configuration of this merging record builder.
     */
    public Element getConfiguration(Document doc) {
        Element elem = super.getConfiguration(doc);
        if (ds != null) {
            Element dsElem = ds.getConfiguration(doc);
            if (dsElem != null) {
                // Nested as a child of the builder's element; skipped when no source is set or it
                // returns no element.
                elem.appendChild(dsElem);
            }
        }
        return elem;
    }
    
    public Record buildRecordFromStringData(String str){
	    throw new UnsupportedOperationException();
    }

    protected LogRecord createRecord(LogDataSourceResult result) {
        if (result == null) {
            return null;
        }
        LogRecord value = (LogRecord)result.getValue();
        LogRecord rec = null;

        // A merged entry is rebuilt as a fresh MultiLogRecord, and each sub-record gets the same
        // reference, line number, source ID and metadata as the whole.
        if (value.getType() != null && value.getType().equals("MultiLogRecord")) {
            MultiLogRecord multiValue = (MultiLogRecord) value;
            MultiLogRecord multiRec = new MultiLogRecord();
            multiRec.setAllFields(value.getAllFields());
            LogRecord[] records = multiValue.getRecords();
            for (int i = 0; i < records.length; i++) {
                LogRecord tmpRec = new LogRecord(records[i].getAllFields());
                tmpRec.setDataReference(result.getDataReference());
                tmpRec.setLineNumber(result.getLineNumber());
                tmpRec.setSourceID(result.getID());
                tmpRec.setMetaDataProp(result.getMetaDataProp());
                multiRec.addRecord(tmpRec);
            }
            rec = multiRec;
        } else {
            rec = new LogRecord(value.getAllFields());
        }
        // Special type 2 is the only special type copied onto the new record.
        if(value.isSpecialType(2)){
            rec.setSpecialType(2);
        }
        rec.setDataReference(result.getDataReference());
        rec.setLineNumber(result.getLineNumber());
        rec.setSourceID(result.getID());
        rec.setMetaDataProp(result.getMetaDataProp());
        if (isAddOrigDataToResult()) {
            rec.setOriginalData(value.getOriginalData());
        }
        long len =0;
        long pos= 0;
        // len keeps the total length, so the percent is copied only when that length is nonzero;
        // with length 0 the percent is left unset.
        rec.setTotalLength((len = result.getTotalLength()));
        rec.setTotalPosition((pos = result.getTotalPosition()));
        if (len != 0) {
            // XX : should count from total..
            rec.setTotalPercent(result.getTotalPrecent());
        }
        return rec;
    }

	public Record buildRecordFromStringData(String str, DataReference ref) {
		if(ref != null && ref instanceof MultiLogBrowingDataReference){
			MultiLogBrowingDataReference multiRef = (MultiLogBrowingDataReference) ref;
			// A negative index, such as the default -1, means no sub-log is chosen, and the method
			// returns null.
			int index = multiRef.getSelectedIndex();
			if(index >= 0){
				String id = multiRef.getIDAt(index);
				DataReference df = multiRef.getDataReferenceAt(index);
				if(id != null){
					// The sub-log source is looked up by ID, and df from the same index is passed
					// with it; only the first parsed row is returned.
					LogBrowsingDataSource logDS = ds.getLogBrowsingDataSourceAt(id);
					if(logDS != null){
						RecordsMaskTableModel model = logDS.getLogBrowsingManager().getResultFromStringData(str,df);
						if(model != null && model.getRowCount() > 0){
							return model.getRecordAt(0);
						}
					}
				}
			}
			return null;
		}
	    // Other references, including null, go to the one-argument overload, which throws
	    // UnsupportedOperationException.
	    return buildRecordFromStringData(str);
    }

	public void setAddOrigDataToResult(boolean addOrigDataToResult) {
		super.setAddOrigDataToResult(addOrigDataToResult);
		MultiLogBrowsingDataSource ds = this.ds; 
		if(ds != null){
			// The flag is pushed down to every non-null sub-log source; a source set later through
			// setDataSource does not get it.
			for (int i = 0; i < ds.getLogBrowingDataSourceCount(); i++) {
				LogBrowsingDataSource lds = ds.getLogBrowsingDataSource(i);
				if(lds != null){
					lds.setAddOrigDataToResult(addOrigDataToResult);
				}
        	}
		}
	}

	
}
