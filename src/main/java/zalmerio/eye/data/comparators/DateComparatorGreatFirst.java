package zalmerio.eye.data.comparators;

import java.util.Comparator;
import java.util.Date;

/**
 * this comparator will do the comparing by putting the 
 * greater one first. which means:
 * if there are two date: 01/01/2006 , 02/02/2006. this comparator will put 
 * the second as (0) (and the first as 1) because the second is greater than the
 * first. this leads to that the sorting will be from the greatest values to
 * lowest values (desc).
 * The greater means the date value. alpha values are not supported
 */
public class DateComparatorGreatFirst implements Comparator {
    public DateComparatorGreatFirst() {
    }
    public int compare(Object obj1, Object obj2) {
        // Null values rank after non-Date values, which rank after dates; two nulls or two
        // non-Date values compare as equal.
        if (obj1==null || obj2==null)
            return (obj1==null ? 1 : 0) - (obj2==null ? 1 : 0);
        if (!((obj1 instanceof Date) && (obj2 instanceof Date)))
            return (obj1 instanceof Date ? 0 : 1) - (obj2 instanceof Date ? 0 : 1);

        // cast first to a date value
        Date _date1 = (Date)obj1;
        // cast second to a date value
        Date _date2 = (Date)obj2;

        // The operands are swapped so later dates come first. For example, 02/02/2006 is placed
        // before 01/01/2006.
        return _date2.compareTo(_date1);
    }
}
