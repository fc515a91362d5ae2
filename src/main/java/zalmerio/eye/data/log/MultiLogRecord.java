/*
 * Groups several log records under one record with its own type. They are kept in an untyped list
 * that callers can read by index, copy into an array, or take as the live list.
 */
package zalmerio.eye.data.log;

import java.util.ArrayList;
import java.util.List;

/**
* Composite multi log record
*
*/
public class MultiLogRecord extends LogRecord
{
    public static final String MULTI_LOG_RECORD_TYPE = "MultiLogRecord";
    protected ArrayList records= new ArrayList();

    public void addRecord(LogRecord record)
    {
        records.add(record);
    }

    public int getRecordsCount()
    {
        // The list can become null through setRecords(null); the count is then 0 and getRecordAt
        // returns null.
        if (records==null)
        {
            return 0;
        }
        return records.size();
    }

    public List getRecrodsList()
    {
        return records;
    }

    public LogRecord getRecordAt(int i)
    {
        if (records==null || i <0 || i >= records.size())
        {
            return null;
        }
        return (LogRecord)records.get(i);

    }

    public String getType()
    {
        return MULTI_LOG_RECORD_TYPE;
    }

    public LogRecord[] getRecords()
    {
        return (LogRecord[]) records.toArray(new LogRecord[records.size()]);
    }

    public void setRecords(ArrayList records)
    {
        this.records = records;
    }
}
