/*
 * Orders values by the position of their trimmed text in the choices array, ignoring case. Nulls
 * come first, and values that are not choices come after all choices, ordered by their untrimmed
 * text.
 */
package zalmerio.eye.data.comparators;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Compares values of a choice column by the order of the choices, the later choice last (asc).
 * Values that are no choice come after all choices, in text order.
 */
public class ChoiceComparatorGreatLast implements Comparator, Serializable {
	private static final long serialVersionUID = 4601488393470216624L;

	protected String[] choices;

	public ChoiceComparatorGreatLast(String[] choices) {
		// A null array becomes empty, so every non-null value then falls back to text order.
		this.choices = choices == null ? new String[0] : choices;
	}

	public int compare(Object obj1, Object obj2) {
		if (obj1 == null || obj2 == null)
			return obj1 == obj2 ? 0 : (obj1 == null ? -1 : 1);
		int index1 = indexOf(obj1.toString());
		// For example, with the choices low, medium and high, " High" maps to 2 and "low" to 0, so
		// "low" sorts first; "x" and "y" both map to 3 and are compared as text.
		int index2 = indexOf(obj2.toString());
		if (index1 != index2)
			return index1 < index2 ? -1 : 1;
		if (index1 == choices.length)
			return obj1.toString().compareTo(obj2.toString());
		return 0;
	}

	protected int indexOf(String value) {
		String trimmed = value.trim();
		for (int i = 0; i < choices.length; i++) {
			if (choices[i] != null && choices[i].equalsIgnoreCase(trimmed))
				return i;
		}
		// The array length stands for every value that is not a choice; null entries in the array
		// never match.
		return choices.length;
	}
}
