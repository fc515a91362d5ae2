/*
 * Builds the header of a log data source: its id, the fields of the first ordinary record and a
 * data source date. With a configured LogRecordBuilder the source is rewound, records are read
 * until a usable one appears, and the earlier position is restored afterwards. Without a builder
 * the file's modification time can serve as the date. Settings and the nested RecordBuilder
 * element are read from and written to XML.
 */
package zalmerio.eye.data.log.files;

import java.io.File;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.log.AbstractLogDSHeaderBuilder;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.LogDataSourceHeader;
import zalmerio.eye.data.log.LogRecordBuilder;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.util.XMLUtil;

public class FileDSHeaderBuilder extends AbstractLogDSHeaderBuilder{

    public static final String RECORDS_TO_CHECK_ATT= "recordsToCheck";
    public static final String DATE_INDEX_ATT= "dateIndex";
    public static final String USE_FILE_TIME_ATT= "useFileTime";
    
    protected LogRecordBuilder builder;
    
    /**
     * Upper bound on records read while looking for the first usable one; 1000 unless configured.
     */
    int numberOfRecordsToCheck = 1000;
    
    /**
     * Index of the Date field in the header record; -1 means the first Date field found is used.
     */
    protected int dateIndex = -1;
    protected boolean useFileTime = false;
    
    public Element getConfiguration(Document doc){
        Element e = super.getConfiguration(doc);
        if (builder != null){
            e.appendChild(builder.getConfiguration(doc));
        }
        e.setAttribute(RECORDS_TO_CHECK_ATT, String.valueOf(numberOfRecordsToCheck));
        e.setAttribute(DATE_INDEX_ATT, String.valueOf(dateIndex));
        e.setAttribute(USE_FILE_TIME_ATT, String.valueOf(isUseFileTime()));
        return e;
    }

    /**
     * Missing attributes fall back to 1000, -1 and false. Without a RecordBuilder element the
     * current builder is kept; with one, the field is replaced by whatever the class resource
     * manager creates for its classKey under DATA_BUILDER, and only a non-null result is
     * configured.
     */
    public void setConfiguration(Element elem){
        super.setConfiguration(elem);
        this.setNumberOfRecordsToCheck(XMLUtil.getAttribute(
                        elem, 
                        RECORDS_TO_CHECK_ATT, 
                        1000));
        this.setDateIndex(XMLUtil.getAttribute(
                        elem, 
                        DATE_INDEX_ATT, 
                        -1));
        this.setUseFileTime(XMLUtil.getAttribute(
                elem, 
                USE_FILE_TIME_ATT, 
                false));
        
        Element builderElem = XMLUtil.getFirstElementByTagName(
                                            elem, 
                                            "RecordBuilder");
        if (builderElem != null){
            builder = (LogRecordBuilder)Configuration.getInstance().getClassResourceManager().createObjectByKey(
                    "DATA_BUILDER", 
                    builderElem.getAttribute("classKey"));
            if (builder != null){
                builder.setConfiguration(builderElem);
                this.setBuilder(builder);
            }
        }
    }
    
    /**
     * A null data source gives null. The header always carries the id; data and date are filled
     * only when a builder or the file time supplies them, and a builder takes precedence over
     * useFileTime.
     */
    public LogDataSourceHeader createHeader(LogDataSource ds){
        if (ds == null)
            return null;
        LogDataSourceHeader result = new LogDataSourceHeader();
        result.setDataSourceId(ds.getID());
        if (builder != null) {
	        DataReference ref = null;
	        try {
	        	// The position is saved before rewinding so the caller's read position can be
	        	// restored after the scan, both on success and on failure.
	        	ref = ds.getRef();
	        	ds.goStart();
	            //use the builder to build the first record and extract its time
	            builder.reset();
	            builder.setDataSource(ds);
	    
	            //read several records, skipping special records of type 2
	            Record rec = null;
	            // Null results and type-2 special records are skipped, and rec is cleared each
	            // time so it stays null if none of the first numberOfRecordsToCheck records
	            // qualifies. With records special, null, ordinary, the third one is used.
	            for (int i = 0; i < numberOfRecordsToCheck; i++){
	                rec = builder.buildNextRecord();
		            if ((rec != null) && !rec.isSpecialType(2)){
		                break;
	            	}
		            rec = null;
	            }
	
	            Object[] data;
	            if (rec != null){
	                data = rec.getAllFields();
	                if (data != null){
	                    result.setHeaderData(data);
	                    // With the default -1 the first Date field wins; an explicit index is cast
	                    // directly, so an index out of range or a non-Date field throws into the
	                    // catch below, leaving the header data set but no date.
	                    if (dateIndex == -1){ //find the first time type
	                        for (int i = 0; i < data.length; i++){
	                            if (data[i] instanceof Date){
	                                result.setDataSourceDate((Date)data[i]);
	                                break;
	                            }
	                        }
	                    } else {
	                        result.setDataSourceDate((Date)data[dateIndex]);
	                    }
	                }
	            }
	            if (ref != null)
	            	ds.goToByRef(ref);
	            return result;
	        } catch (Exception e){
	            // After logging and restoring the position, control falls through to return the
	            // partly filled result.
	            log.error("Failed to create meta data with builder", e);
	            if (ref != null) {
	                try {
	                    ds.goToByRef(ref);
	                } catch (Exception e2) {
	                    log.error("Failed to restore data source position", e2);
	                }
	            }
	        }
        } else if (this.isUseFileTime() && ds instanceof  FileDataSource){
            FileDataSource fds = (FileDataSource)ds;
            File f = fds.getFile();
            if (f != null){
                long time = f.lastModified();
                if (time > 0){
                    result.setDataSourceDate(new Date(time));
                    result.setDateForward(false);
                }
            }
        }
        return result;
    }

    public LogRecordBuilder getBuilder() {
        return builder;
    }
    
    public void setBuilder(LogRecordBuilder builder) {
        this.builder = builder;
    }

    public int getDateIndex() {
        return dateIndex;
    }
    
    public void setDateIndex(int dateIndex) {
        this.dateIndex = dateIndex;
    }
    public int getNumberOfRecordsToCheck() {
        return numberOfRecordsToCheck;
    }
    public void setNumberOfRecordsToCheck(int numberOfRecordsToCheck) {
        this.numberOfRecordsToCheck = numberOfRecordsToCheck;
    }

    public boolean isUseFileTime() {
        return useFileTime;
    }
    public void setUseFileTime(boolean useFileTime) {
        this.useFileTime = useFileTime;
    }
}
