package zalmerio.eye.util;

import java.util.Comparator;

/**
 * This class is like a chain of comparators. If the first Comparator in chain back 
 * equal eaquals then next is asked, and so on.
 * 
 *
 */
public class MultiComparator implements Comparator
{
	protected Comparator[] comparators = null;

	public MultiComparator() {
		super();
	}

	/**
	 * Creates MultiComparator with given comparator array
	 * @param comparators Comparators array
	 */
	public MultiComparator(Comparator[] comparators) {
		this.comparators = comparators;
	}

	/**
	 * Compares two objects
	 */
	public int compare(Object o1, Object o2) {
		// With no chain every pair compares equal.
		if( comparators == null )
			return 0;
			
		int result = 0;

		// Stops at the first non-zero result, and an empty chain gives 0. With a name comparator
		// then a date comparator, dates decide only between equal names.
		for (int i = 0; result == 0 && i < comparators.length; i++) {
			Comparator comp = comparators[i];
			
			result = comp.compare(o1, o2);
		}

		return result;
	}

	/**
	 * Returns chain of comparators
	 * @return Comparator chain
	 */
	public Comparator[] getComparators() {
		return comparators;
	}

	/**
	 * Sets chain of comparators
	 * @param comparators Comparator chian
	 */
	public void setComparators(Comparator[] comparators) {
		this.comparators = comparators;
	}
}
