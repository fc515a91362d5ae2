/*
 * Reverses ChoiceComparatorGreatLast by swapping the arguments, so later choices, and values that
 * are not choices, sort first.
 */
package zalmerio.eye.data.comparators;

/**
 * Compares values of a choice column by the order of the choices, the later choice first (desc).
 */
public class ChoiceComparatorGreatFirst extends ChoiceComparatorGreatLast {
	private static final long serialVersionUID = -2766000963806154407L;

	public ChoiceComparatorGreatFirst(String[] choices) {
		super(choices);
	}

	public int compare(Object obj1, Object obj2) {
		// Nulls are decided before the swap and always sort after every value.
		if (obj1 == null || obj2 == null)
			return obj1 == obj2 ? 0 : (obj1 == null ? 1 : -1);
		return super.compare(obj2, obj1);
	}
}
