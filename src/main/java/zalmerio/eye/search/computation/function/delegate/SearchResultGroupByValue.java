/*
 * Wraps one event's group-by column values as a map key. Equality and hashing compare the values
 * element by element.
 */
package zalmerio.eye.search.computation.function.delegate;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The values of the group-by columns of one event, used as the key of its group.
 */
public class SearchResultGroupByValue implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Stored as given, not copied. Changing the array after use as a key changes its hash.
	 */
	protected Object[] data;

	public SearchResultGroupByValue(Object[] data) {
		// Null becomes an empty array, so equals, hashCode and toString need no null checks.
		this.data = data == null ? new Object[0] : data;
	}

	public Object[] getData() {
		return data;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof SearchResultGroupByValue))
			return false;
		return Arrays.equals(data, ((SearchResultGroupByValue) obj).data);
	}

	public int hashCode() {
		return Arrays.hashCode(data);
	}

	public String toString() {
		return Arrays.toString(data);
	}
}
