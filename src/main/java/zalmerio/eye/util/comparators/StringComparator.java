/*
 * Orders objects by their toString texts, with case optionally ignored. compare applies the
 * direction on top of doCompare, which always works in ascending order, so a subclass overrides
 * doCompare only and gets descending order for free.
 */
package zalmerio.eye.util.comparators;

import java.util.Comparator;

/**
 * Compares objects by their texts, ascending or descending, case ignored or not. Subclasses
 * compare other objects by overriding doCompare to pass their texts on. Nulls come last.
 */
public class StringComparator implements Comparator
{
	protected boolean ascend;
	protected boolean isIgnoreCase;

	public StringComparator(boolean ascend, boolean isIgnoreCase)
	{
		this.ascend = ascend;
		this.isIgnoreCase = isIgnoreCase;
	}

	public int compare(Object o1, Object o2)
	{
		int result = doCompare(o1, o2);
		// Negating reverses the whole order, so with ascend false the nulls come first rather than
		// last.
		return ascend ? result : -result;
	}

	/**
	 * Compares in ascending order.
	 */
	public int doCompare(Object o1, Object o2)
	{
		// Two nulls are equal, and a single null sorts after any object: (null, "a") gives 1 and
		// ("a", null) gives -1.
		if (o1 == null || o2 == null)
			return o1 == o2 ? 0 : (o1 == null ? 1 : -1);
		String s1 = o1.toString();
		String s2 = o2.toString();
		return isIgnoreCase ? s1.compareToIgnoreCase(s2) : s1.compareTo(s2);
	}
}
