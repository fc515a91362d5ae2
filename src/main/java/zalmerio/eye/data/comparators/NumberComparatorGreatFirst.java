package zalmerio.eye.data.comparators;

import java.util.Comparator;

/**
 * this comparator will do the comparing by putting the 
 * greater one first. which means:
 * if there are two numbers: 10,100 . this comparator will put 
 * the second as (0) (and the first as 1) because the second is greater than the
 * first. this leads to that the sorting will be from the greatest values to
 * lowest values (desc).
 * this comparator assume that the Objects are Strings and will parse them to
 * see if they can be converted to numbers.
 * The greater means the numeric value.
 */
public class NumberComparatorGreatFirst implements Comparator {
    public NumberComparatorGreatFirst() {
    }
    public int compare(Object obj1, Object obj2) {
        Double firstValue=null;
        Double secondValue=null;
        
        if (obj1==null || obj2==null)
            return -1;
        if (!((obj1 instanceof String) && (obj2 instanceof String)))
            return -1;
        
        firstValue=getFromString((String)obj1);
        secondValue=getFromString((String)obj2);
        
        // A string that cannot be parsed is placed after any number, and two such strings
        // compare as equal.
        if (firstValue==null || secondValue==null)
            return firstValue==null ? (secondValue==null ? 0 : 1) : -1;

        // The operands are swapped so larger numbers come first. For example, "100" is placed
        // before "10".
        return secondValue.compareTo(firstValue);
    }
    
    public Double getFromString(String _str){
        Double _val =null;

        try{
            // Double.valueOf ignores surrounding whitespace and accepts forms such as "1e3"
            // (1000.0) or "NaN". Any parse failure is turned into null.
            _val = Double.valueOf(_str);
        }
        catch(Exception ee){_val=null;}
        
        return _val;
    }
}
