/*
 * Relates nothing: apply gives null for any input, and the cell is left out of the correlation
 * key.
 */
package zalmerio.logic.functions.op;

/**
 * No relation: nothing is known of one cell from the other.
 */
public class NullOP implements OP {

	private static final long serialVersionUID = 7390254453208049718L;

	public static final String NULL_OP = "null";

	public String getType() {
		return NULL_OP;
	}

	public Object apply(Object value) {
		return null;
	}

	public boolean isKey() {
		return false;
	}
}
