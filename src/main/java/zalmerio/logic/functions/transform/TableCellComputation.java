/*
 * Holds one mapping of a table transform: the operation applied to the value read at a source row
 * and column, and the row and column of the target cell that receives the result. The operation
 * defaults to a NullOP and the setter never stores null, so callers can apply it without a null
 * check.
 */
package zalmerio.logic.functions.transform;

import java.io.Serializable;

import zalmerio.logic.functions.op.NullOP;
import zalmerio.logic.functions.op.OP;

/**
 * Relates one cell of the source table to one cell of the target table through an operation.
 */
public class TableCellComputation implements Serializable, Cloneable {

	private static final long serialVersionUID = 2894137788432316690L;

	protected OP operation = new NullOP();
	protected int sourceRowIndex;
	protected int sourceColumnIndex;
	protected int targetRowIndex;
	protected int targetColumnIndex;

	public OP getOperation() {
		return operation;
	}

	public void setOperation(OP operation) {
		this.operation = operation == null ? new NullOP() : operation;
	}

	public int getSourceRowIndex() {
		return sourceRowIndex;
	}

	public void setSourceRowIndex(int sourceRowIndex) {
		this.sourceRowIndex = sourceRowIndex;
	}

	public int getSourceColumnIndex() {
		return sourceColumnIndex;
	}

	public void setSourceColumnIndex(int sourceColumnIndex) {
		this.sourceColumnIndex = sourceColumnIndex;
	}

	public int getTargetRowIndex() {
		return targetRowIndex;
	}

	public void setTargetRowIndex(int targetRowIndex) {
		this.targetRowIndex = targetRowIndex;
	}

	public int getTargetColumnIndex() {
		return targetColumnIndex;
	}

	public void setTargetColumnIndex(int targetColumnIndex) {
		this.targetColumnIndex = targetColumnIndex;
	}

	/**
	 * Field-by-field copy: the indices are copied, while the operation object is shared by the
	 * original and the copy.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
	}
}
