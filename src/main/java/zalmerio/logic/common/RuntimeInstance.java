/*
 * Extends LogicEntity with an int system state that starts at 0 and is changed only through its
 * setter.
 */
package zalmerio.logic.common;

/**
 * An instance created while data is processed (routine, transaction, edge, atomic model). Its
 * system state tells whether it is new (0), used (2), unused (4) or deleted (1); a closed
 * transaction is written finished (1) or failed (3).
 */
public class RuntimeInstance extends LogicEntity {

	private static final long serialVersionUID = 4529961240723718101L;

	protected int systemState = 0;

	public RuntimeInstance() {
	}

	public int getSystemState() {
		return systemState;
	}

	public void setSystemState(int systemState) {
		this.systemState = systemState;
	}

	public String toString() {
		// Prints the simple class name and the id, for example Transaction(42).
		return getClass().getName().substring(getClass().getName().lastIndexOf('.') + 1) + "(" + id + ")";
	}
}
