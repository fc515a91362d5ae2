/*
 * Tracks which column a table is sorted by and in which direction, with -1 in both fields meaning
 * no sort. doSort on the current column flips the direction, and a new column starts at
 * DIRECTION_GREAT_LAST.
 */
package zalmerio.eye;

public class SortingManager
{

    protected int colSortIndex;
    protected int sortDirection;
    public static final int DIRECTION_GREAT_LAST = 1;
    public static final int DIRECTION_GREAT_FIRST = 2;

    public SortingManager()
    {
        colSortIndex = -1;
        sortDirection = -1;
    }

    public void cancelSort()
    {
        colSortIndex = -1;
        sortDirection = -1;
    }

    public int getSortColumnIndex()
    {
        return colSortIndex;
    }

    public int getSortDirection()
    {
        return sortDirection;
    }

    /**
     * Judged by the column alone; the direction is not checked.
     */
    public boolean isSorting()
    {
        if(colSortIndex != -1)
            return true;
        else
            return false;
    }

    public boolean isDirectionGreatFirst()
    {
        if(sortDirection == DIRECTION_GREAT_FIRST)
            return true;
        else
            return false;
    }

    public boolean isDirectionGreatLast()
    {
        if(sortDirection == DIRECTION_GREAT_LAST)
            return true;
        else
            return false;
    }

    /**
     * Case labels 1 and 2 are the two direction constants. Trace: from unsorted, doSort(3) gives
     * column 3 with direction 1; doSort(3) again gives 2, then 1 again. doSort(5) then gives
     * column 5 with direction 1. From unsorted, doSort(-1) sets the direction to 1 while isSorting
     * stays false.
     */
    public void doSort(int colIndex)
    {
        if(colSortIndex == colIndex)
            switch(sortDirection)
            {
            case 1:
                sortDirection = DIRECTION_GREAT_FIRST;
                break;

            case 2:
                sortDirection = DIRECTION_GREAT_LAST;
                break;

            default:
                sortDirection = DIRECTION_GREAT_LAST;
                break;
            }
        else
            sortDirection = DIRECTION_GREAT_LAST;
        colSortIndex = colIndex;
    }
}
