package zalmerio.eye.data.comparators;

import java.util.Comparator;

/**
 * this comparator will do the comparing by putting the 
 * greater one last. which means:
 * if there are two Strings: 'aaa' , 'bbb'. this comparator will put 
 * the first as (0) (and the second as 1) because the first is lower than the
 * latter. this leads to that the sorting will be from the lowest value to
 * the highest (asc).
 * The lower means the alpha value of the comparison. Numbers are not
 * supported.
 */
public class StringComparatorGreatLast implements Comparator {
    public StringComparatorGreatLast() {
    }
    public int compare(Object obj1, Object obj2) {
        if (obj1==null || obj2==null)
            return (obj1 instanceof String ? 1 : 0) - (obj2 instanceof String ? 1 : 0);
        // A null or non-String argument ranks below any String, and two such values compare as
        // equal.
        if (!((obj1 instanceof String) && (obj2 instanceof String)))
            return (obj1 instanceof String ? 1 : 0) - (obj2 instanceof String ? 1 : 0);

        // Ascending order by character code and case sensitive, so "B" comes before "a" and "10"
        // comes before "9".
        return ((String)obj1).compareTo((String)obj2);
    }
}
