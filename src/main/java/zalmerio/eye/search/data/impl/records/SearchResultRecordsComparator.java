/*
 * Orders search result records by record date, ascending when forward and descending otherwise. At
 * each level a null object, a null result or a null record sorts after a non-null one. Records
 * without a date go first or last according to a configuration property that defaults to first,
 * independent of direction.
 */
package zalmerio.eye.search.data.impl.records;

import java.util.Comparator;
import java.util.Date;

import zalmerio.config.Configuration;
import zalmerio.eye.data.Record;
import zalmerio.eye.search.ui.SearchResultRecord;

public class SearchResultRecordsComparator implements Comparator
{
    /**
     * Read from configuration when each comparator is created, defaulting to true.
     */
    protected boolean sortNoDateFirst = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.merge.sortNoDateFirst",true);

    protected boolean forward = true;

    public SearchResultRecordsComparator()
    {
    }


    public SearchResultRecordsComparator(boolean forward)
    {
        this.forward = forward;
    }

    public int compare(Object o1, Object o2)
    {
        if(o1==o2) return 0;

        if(o1==null) return 1;
        if(o2==null) return -1;

        SearchResultRecord srr1 = (SearchResultRecord)o1;
        SearchResultRecord srr2 = (SearchResultRecord)o2;

        if(srr1==srr2) return 0;

        if(srr1==null) return 1;
        if(srr2==null) return -1;

        Record rec1 = srr1.getRecord();
        Record rec2 = srr2.getRecord();

        // Two results sharing one record, or both without one, compare equal without looking at
        // dates.
        if(rec1==rec2) return 0;

        if(rec1==null) return 1;
        if(rec2==null) return -1;


        Date date1 = srr1.getRecordDate();
        Date date2 = srr2.getRecordDate();

        // The same Date instance or two null dates compare equal here; distinct but equal dates
        // reach compareTo, which returns 0.
        if(date1==date2) return 0;

        if(date1==null)
        {
            if(isSortNoDateFirst()) return -1;
            return 1;
        }

        if(date2==null)
        {
            if(isSortNoDateFirst()) return 1;
            return -1;
        }

        // Reverse order swaps the arguments, e.g. dates of 10 and 20 ms give a negative result
        // forward and a positive one backward.
        if(isForward())
        {
            return date1.compareTo(date2);
        }
        else
        {
            return date2.compareTo(date1);
        }
    }

    public boolean isSortNoDateFirst()
    {
        return sortNoDateFirst;
    }

    public void setSortNoDateFirst(boolean sortNoDateFirst)
    {
        this.sortNoDateFirst = sortNoDateFirst;
    }

    public boolean isForward()
    {
        return forward;
    }

    public void setForward(boolean forward)
    {
        this.forward = forward;
    }
}
