/*
 * Wraps one LogRecord as a collection data packet; getData and setData route through the logRecord
 * field, and getBytes emits the record's original data rather than the record itself.
 */
package zalmerio.eye.logcollection.data;

import com.zalmerio.logcollection.data.DataPacket;

import zalmerio.eye.data.log.LogRecord;

public class LogRecordDataPacket extends DataPacket {
    
    protected LogRecord logRecord;
    
    public byte[] getBytes() {
        Object origData = null;
        // Null without a record or without original data; otherwise the toString of that data,
        // encoded in the platform default charset.
        if (logRecord!=null && (origData=logRecord.getOriginalData())!=null) {
            return origData.toString().getBytes();
        } 
        
        return null;
    }
    
    public Object getData() {
        return getLogRecord();
    }
    
    /**
     * Values that are neither null nor a LogRecord are ignored and the current record stays.
     */
    public void setData(Object data) {
        if (data==null || data instanceof LogRecord)
            setLogRecord((LogRecord)data);
    }
    
    public LogRecord getLogRecord() {
        return logRecord;
    }
    
    public void setLogRecord(LogRecord logRecord) {
        this.logRecord = logRecord;
    }

}
