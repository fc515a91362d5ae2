package zalmerio.eye.data.comparators;

import java.util.Comparator;

/**
 * this comparator will do the comparing by putting the 
 * greater one last. which means:
 * if there are two numbers: 10,100 . this comparator will put 
 * the first as (0) (and the second as 1) because the first is lower than the
 * latter. this leads to that the sorting will be from the lowest value to
 * highest (asc).
 * this comparator assume that the Objects are Strings and will parse them to
 * see if they can be converted to numbers.
 * The lower means the numeric value.
 */
public class NumberComparatorGreatLast implements Comparator {
    public NumberComparatorGreatLast() {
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
        
        // A string that cannot be parsed is placed before any number, and two such strings
        // compare as equal.
        if (firstValue==null || secondValue==null)
            return firstValue==null ? (secondValue==null ? 0 : -1) : 1;

        // Numeric order is used, so "10" is placed before "100", although a text comparison would
        // also put "100" before "9".
        return firstValue.compareTo(secondValue);
    }
    
    public Double getFromString(String _str){
        Double _val =null;

        try{
            // Double.valueOf ignores surrounding whitespace and accepts forms such as "1e3"
            // (1000.0). Any parse failure is turned into null.
            _val = Double.valueOf(_str);
        }
        catch(Exception ee){_val=null;}
        
        return _val;
    }
}
