/*
 * Mutable integer status value that can be serialized and cloned; since the single int field is
 * copied, a clone is fully independent.
 */
package zalmerio.logic.status;

import java.io.Serializable;

/**
 * A status value of a logic entity in one status dimension. 0 means no status yet.
 */
public class Status implements Serializable, Cloneable {

	static final long serialVersionUID = 1532846237765263541L;

	protected int status = 0;

	public Status() {
	}

	public Status(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// The class implements Cloneable, so this branch cannot run; it only turns the checked
			// exception into an error.
			throw new InternalError();
		}
	}

	public String toString() {
		return String.valueOf(status);
	}
}
