/*
 * Wraps ZalmerioPrincipal.compareTo and negates its result when ascend is false, giving descending
 * display-name order.
 */
package zalmerio.eye.entities;

import java.util.Comparator;

public class ZalmerioPrincipalComparator implements Comparator{
	boolean ascend = true;
	
	public ZalmerioPrincipalComparator(boolean ascend){
		this.ascend = ascend;
	}

	
	
	/* (non-Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	public int compare(Object o1, Object o2){
		ZalmerioPrincipal principal1 = (ZalmerioPrincipal)o1;
		
		int result = principal1.compareTo(o2);
		return ascend ? result : -result;
	}
}
