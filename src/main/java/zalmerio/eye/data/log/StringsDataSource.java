/*
 * Serves an in-memory string array as a log source, walking it with one cursor, location, which is
 * an index from 0 to the array length. nextLogResult reads at the cursor and then moves it
 * forward, while prevLogResult moves back first and then reads, so the cursor sits between
 * entries. References are FileDataReference objects whose line number and pointer both hold the
 * index. The comparator and reference builder come from a new FileDataSource.
 */
package zalmerio.eye.data.log;

import java.io.File;
import java.util.Comparator;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.log.files.FileDataReference;
import zalmerio.eye.data.log.files.FileDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataReferenceBuilder;

/**
* Data source from array of string
*
*/
public class StringsDataSource extends LogDataSource
{
    private static final long serialVersionUID = 7399473893210676186L;
    protected String[] strings = null;
    protected int location = 0;

    public StringsDataSource()
    {
        strings = new String[0];
    }

    /**
     * A null array leaves strings null, unlike the no-argument constructor's empty array; the read
     * methods then return null.
     */
    public StringsDataSource(String[] _strings)
    {
        if (_strings != null)
        {
            strings = _strings;
        }
    }

    public String getID()
    {
        return "StringsDataSource";
    }

    public long getSize()
    {
        if (strings == null)
        {
            return 0;
        }
        return strings.length;
    }

    public String getName()
    {
        return "StringsDataSource";
    }

    /**
     * At the end, where location equals the length, this returns null without moving the cursor.
     */
    public LogDataSourceResult nextLogResult() throws Exception
    {
        if (strings == null || strings.length == 0 || location == strings.length)
        {
            return null;
        }
        LogDataSourceResult res = new LogDataSourceResult();
        res.setLineNumber(location);
        res.setValue(strings[location]);
        res.setID("Rapid Eye");
        location++;
        return res;
    }

    /**
     * Example: with three strings after goEnd, location is 3, so this returns index 2 and leaves
     * location at 2.
     */
    public LogDataSourceResult prevLogResult() throws Exception
    {
        if (strings == null || strings.length == 0 || location < 1)
        {
            return null;
        }
        location--;
        LogDataSourceResult res = new LogDataSourceResult();
        res.setLineNumber(location);
        res.setValue(strings[location]);
        res.setID("Rapid Eye");
        return res;
    }


    /**
     * The reference must be a FileDataReference. An index from 0 to the array length inclusive is
     * accepted, with the length meaning after the last entry. Any other index leaves the cursor
     * unchanged.
     */
    public void goToByRef(DataReference ref) throws Exception
    {
        int loc =    ((FileDataReference)ref).getLineNumber();
        if (strings == null || loc < 0 || loc > strings.length)
        {
            return;
        }
        location = loc;
    }

    public DataReference getRef() throws Exception
    {
        return createDataReference(location);
    }

    protected DataReference createDataReference(int lineNumber)
    {
        FileDataReference ref = new FileDataReference();
        ref.setLineNumber(lineNumber);
        ref.setPointer(lineNumber);
        return ref;
    }

    public DataReference getMedianRef(DataReference from, DataReference to) throws Exception
    {
        FileDataReference fileRefFrom = (FileDataReference)from;
        FileDataReference fileRefTo = (FileDataReference)to;

        int lineFrom = fileRefFrom == null ? 0 : fileRefFrom.getLineNumber();
        int lineTo = fileRefTo == null ? strings.length : fileRefTo.getLineNumber();
        if (lineTo >= lineFrom)
        {
            int lineMiddle = lineFrom + (lineTo - lineFrom) / 2;
            if (lineMiddle == lineFrom)
            {
                return from;
            }

            return createDataReference(lineMiddle);
        }
        else
        {
            int lineMiddle = lineTo + (lineFrom - lineTo) / 2;
            if (lineMiddle == lineTo)
            {
                return to;
            }


            return createDataReference(lineMiddle);
        }

    }

    /**
     * After dispose the read methods return null and goEnd does nothing.
     */
    public void dispose()
    {
    	strings = null;
    }

    public void goStart() throws Exception
    {
        location = 0;
    }

    /**
     * Puts the cursor after the last string, so the next call to prevLogResult returns the last
     * string.
     */
    public void goEnd() throws Exception
    {
        if (strings == null)
        {
            return;
        }
        location = strings.length;
    }

    public Comparator getDataRefComparator()
    {
        FileDataSource fd = new FileDataSource();
        return fd.getDataRefComparator();

    }

    public File[] getDataAsFiles()
    {
        return new File[0];
    }

    public DataReferenceBuilder getDataReferenceBuilder()
    {
        FileDataSource fd = new FileDataSource();
        return fd.getDataReferenceBuilder();
    }

    public void setRootDirectory(File f)
    {
    }

    public JobStatus getJobStatus()
    {
        return null;
    }

    public String[] getStrings()
    {
        return strings;
    }

    public void setStrings(String[] strings)
    {
        this.strings = strings;
    }
}
