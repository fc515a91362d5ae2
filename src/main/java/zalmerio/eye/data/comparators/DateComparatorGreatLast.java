package zalmerio.eye.data.comparators;

import java.util.Comparator;
import java.util.Date;

/**
 * this comparator will do the comparing by putting the 
 * greater one last. which means:
 * if there are two date: 01/01/2006 , 02/02/2006. this comparator will put 
 * the first as (0) (and the second as 1) because the first is lower than the
 * latter. this leads to that the sorting will be from the lowest value to
 * the highest (asc).
 * The lower means the date value. alpha values are not supported
 */
public class DateComparatorGreatLast implements Comparator {
    public DateComparatorGreatLast() {
    }
    public int compare(Object obj1, Object obj2) {
        // Null values rank below non-Date values, which rank below dates; two nulls or two
        // non-Date values compare as equal.
        if (obj1==null || obj2==null)
            return (obj1==null ? 0 : 1) - (obj2==null ? 0 : 1);
        if (!((obj1 instanceof Date) && (obj2 instanceof Date)))
            return (obj1 instanceof Date ? 1 : 0) - (obj2 instanceof Date ? 1 : 0);

        // cast first to a date value
        Date _date1 = (Date)obj1;
        // cast second to a date value
        Date _date2 = (Date)obj2;

        // Natural Date order is used, so earlier dates come first. For example, 01/01/2006 is
        // placed before 02/02/2006.
        return _date1.compareTo(_date2);
    }
}
