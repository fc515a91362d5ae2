/*
 * Sets how one cell's value gives the other's and whether the cell joins the key. EqualsOP passes
 * values through as a key cell; NullOP yields null and is not a key.
 */
package zalmerio.logic.functions.op;

import java.io.Serializable;

/**
 * The relation a function sets between a source cell and a target cell.
 */
public interface OP extends Serializable {

	public String getType();

	/**
	 * @return the value the other cell has, given the value of this one
	 */
	public Object apply(Object value);

	/**
	 * @return whether the cell takes part in the correlation key
	 */
	public boolean isKey();
}
