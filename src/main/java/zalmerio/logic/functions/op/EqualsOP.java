/*
 * Implements the identity relation: apply returns its argument unchanged, null included, and the
 * cell counts toward the correlation key.
 */
package zalmerio.logic.functions.op;

/**
 * The two cells hold the same value.
 */
public class EqualsOP implements OP {

	private static final long serialVersionUID = -1915735117227736290L;

	public static final String EQUALS_OP = "equals";

	public String getType() {
		return EQUALS_OP;
	}

	public Object apply(Object value) {
		return value;
	}

	public boolean isKey() {
		return true;
	}
}
