package zalmerio.eye.data.comparators;

import java.util.Comparator;

/**
 * this comparator will do the comparing by putting the 
 * greater one first. which means:
 * if there are two Strings: 'aaa' , 'bbb'. this comparator will put 
 * the second as (0) (and the first as 1) because the second is greater than the
 * first. this leads to that the sorting will be from the greatest values to
 * lowest values (desc).
 * The greater means the alpha value of the comparison. Numbers are not 
 * supported.
 */
public class StringComparatorGreatFirst implements Comparator {
    public StringComparatorGreatFirst() {
    }
    public int compare(Object obj1, Object obj2) {
        if (obj1==null || obj2==null)
            return (obj1 instanceof String ? 0 : 1) - (obj2 instanceof String ? 0 : 1);
        // A null or non-String argument ranks after any String, and two such values compare as
        // equal.
        if (!((obj1 instanceof String) && (obj2 instanceof String)))
            return (obj1 instanceof String ? 0 : 1) - (obj2 instanceof String ? 0 : 1);

        // The operands are swapped for descending order. The comparison is case sensitive by
        // character code, so "a" comes before "B".
        return ((String)obj2).compareTo((String)obj1);
    }
}
