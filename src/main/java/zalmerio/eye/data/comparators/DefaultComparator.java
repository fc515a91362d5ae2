package zalmerio.eye.data.comparators;

import java.util.Comparator;

/**
 * default comparator compares two objects
 * the objects will be converted toString() and compared
 * 
 */
public class DefaultComparator implements Comparator{

    protected boolean ascend;    
    
    /**
     * create the comparator
     * @param ascend order of sorting asc => true <- otherwise => false 
     */
    public DefaultComparator(boolean ascend){
        this.ascend=ascend;
    }
    
    public int compare(Object obj1, Object obj2) {
        int result=compare0(obj1,obj2);
        
        // Negating reverses the whole order, including the null case. The -1 from compare0 for a
        // null first operand becomes 1 when sorting descending.
        return (ascend) ? result : -result;
    }

    /**
     * compare without check the ascendance criterion
     */
    public int compare0(Object obj1, Object obj2) {
        if (obj1==null || obj2==null)
            return (obj1==obj2) ? 0 : (obj1==null ? -1 : 1);
            
        // The comparison is lexicographic on toString and case sensitive, so "10" sorts before
        // "9".
        return obj1.toString().compareTo(obj2.toString());
    }

}
