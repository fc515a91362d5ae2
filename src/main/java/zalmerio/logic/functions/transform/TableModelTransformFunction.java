/*
 * Maps a source table to a target table, and back, through a list of cell computations.
 * getTargetResult reads each computation's source cell, applies its operation and writes the
 * result to its target cell; getSourceResult does the same in reverse with the same operation.
 * getDataFromSource and getDataFromTarget instead gather the trimmed values of the key cells of
 * one side into a one-row table. The protected getSourceTable and getTargetTable hooks pick the
 * table out of the given data, so subclasses can change where the tables come from.
 */
package zalmerio.logic.functions.transform;

import java.util.ArrayList;

import zalmerio.logic.atomic.data.DefaultAtomicTableData;
import zalmerio.logic.atomic.model.AtomicTableDataModel;
import zalmerio.logic.common.DataModel;
import zalmerio.logic.functions.Function;
import zalmerio.logic.functions.op.OP;

/**
 * A function between two table data: each cell computation relates a source cell to a target cell
 * by an operation. The cells whose operation is a key operation correlate the two nodes.
 */
public class TableModelTransformFunction extends Function {

	private static final long serialVersionUID = -6526311460521493563L;

	public static final String TABLE_TRANSFORM_TYPE = "tableTransform";

	/**
	 * Declared sizes of each side; the result tables grow beyond them when a computation points
	 * outside.
	 */
	protected int sourceRows;
	protected int sourceCols;
	protected int targetRows;
	protected int targetCols;
	/**
	 * Never null through the setter; an empty array gives result tables of just the declared size
	 * with no values written, and no key data.
	 */
	protected TableCellComputation[] cellsTransform = new TableCellComputation[0];

	public String getType() {
		return TABLE_TRANSFORM_TYPE;
	}

	public int getSourceRows() {
		return sourceRows;
	}

	public void setSourceRows(int sourceRows) {
		this.sourceRows = sourceRows;
	}

	public int getSourceCols() {
		return sourceCols;
	}

	public void setSourceCols(int sourceCols) {
		this.sourceCols = sourceCols;
	}

	public int getTargetRows() {
		return targetRows;
	}

	public void setTargetRows(int targetRows) {
		this.targetRows = targetRows;
	}

	public int getTargetCols() {
		return targetCols;
	}

	public void setTargetCols(int targetCols) {
		this.targetCols = targetCols;
	}

	public TableCellComputation[] getCellsTransform() {
		return cellsTransform;
	}

	public void setCellsTransform(TableCellComputation[] cellsTransform) {
		this.cellsTransform = cellsTransform == null ? new TableCellComputation[0] : cellsTransform;
	}

	/**
	 * @return the source table within the given data, or null
	 */
	protected AtomicTableDataModel getSourceTable(DataModel data) {
		return data instanceof AtomicTableDataModel ? (AtomicTableDataModel) data : null;
	}

	/**
	 * @return the target table within the given data, or null
	 */
	protected AtomicTableDataModel getTargetTable(DataModel data) {
		return data instanceof AtomicTableDataModel ? (AtomicTableDataModel) data : null;
	}

	public DataModel getTargetResult(DataModel sourceData) {
		AtomicTableDataModel source = getSourceTable(sourceData);
		if (source == null) {
			return null;
		}
		// The result is sized to cover every target cell: for example with 2 by 2 declared and a
		// computation targeting row 3, column 0, rows becomes 4 and cols stays 2.
		int rows = targetRows, cols = targetCols;
		for (int i = 0; i < cellsTransform.length; i++) {
			rows = Math.max(rows, cellsTransform[i].getTargetRowIndex() + 1);
			cols = Math.max(cols, cellsTransform[i].getTargetColumnIndex() + 1);
		}
		DefaultAtomicTableData result = new DefaultAtomicTableData(rows, cols);
		// Computations are applied in array order, so when two of them target the same cell the
		// later one wins.
		for (int i = 0; i < cellsTransform.length; i++) {
			TableCellComputation cell = cellsTransform[i];
			Object value = source.getValueAt(cell.getSourceRowIndex(), cell.getSourceColumnIndex());
			result.setValueAt(cell.getOperation().apply(value), cell.getTargetRowIndex(), cell.getTargetColumnIndex());
		}
		return result;
	}

	public DataModel getSourceResult(DataModel targetData) {
		AtomicTableDataModel target = getTargetTable(targetData);
		if (target == null) {
			return null;
		}
		// Sized like the target side above, from the declared source size and the highest source
		// indices.
		int rows = sourceRows, cols = sourceCols;
		for (int i = 0; i < cellsTransform.length; i++) {
			rows = Math.max(rows, cellsTransform[i].getSourceRowIndex() + 1);
			cols = Math.max(cols, cellsTransform[i].getSourceColumnIndex() + 1);
		}
		DefaultAtomicTableData result = new DefaultAtomicTableData(rows, cols);
		for (int i = 0; i < cellsTransform.length; i++) {
			TableCellComputation cell = cellsTransform[i];
			Object value = target.getValueAt(cell.getTargetRowIndex(), cell.getTargetColumnIndex());
			// The same operation is applied in this direction too, not an inverse of it.
			result.setValueAt(cell.getOperation().apply(value), cell.getSourceRowIndex(), cell.getSourceColumnIndex());
		}
		return result;
	}

	public DataModel getDataFromSource(DataModel sourceData) {
		return getKeyData(getSourceTable(sourceData), true);
	}

	public DataModel getDataFromTarget(DataModel targetData) {
		return getKeyData(getTargetTable(targetData), false);
	}

	/**
	 * The key cells of one side, in the order of the computations. Null when a key cell is unknown
	 * or no cell is a key cell.
	 */
	protected DataModel getKeyData(AtomicTableDataModel table, boolean source) {
		if (table == null) {
			return null;
		}
		ArrayList values = new ArrayList();
		for (int i = 0; i < cellsTransform.length; i++) {
			TableCellComputation cell = cellsTransform[i];
			OP op = cell.getOperation();
			if (op == null || !op.isKey()) {
				continue;
			}
			Object value = source ? table.getValueAt(cell.getSourceRowIndex(), cell.getSourceColumnIndex())
					: table.getValueAt(cell.getTargetRowIndex(), cell.getTargetColumnIndex());
			// One blank or missing key value voids the whole key rather than giving a partial one.
			if (value == null || value.toString().trim().length() == 0) {
				return null;
			}
			// Values are stored trimmed as strings, so 12 and " 12 " give the same key.
			values.add(value.toString().trim());
		}
		if (values.isEmpty()) {
			return null;
		}
		// Key values become the columns of a single row, in computation order: keys a and b give a
		// 1 by 2 table [a, b].
		Object[][] data = new Object[1][values.size()];
		for (int i = 0; i < values.size(); i++) {
			data[0][i] = values.get(i);
		}
		return new DefaultAtomicTableData(data);
	}

	public Object clone() throws CloneNotSupportedException {
		TableModelTransformFunction result = (TableModelTransformFunction) super.clone();
		// The copy gets its own array of cloned computations, so editing a cell of the copy leaves
		// the original untouched; the operations themselves stay shared.
		result.cellsTransform = new TableCellComputation[cellsTransform.length];
		for (int i = 0; i < cellsTransform.length; i++) {
			result.cellsTransform[i] = (TableCellComputation) cellsTransform[i].clone();
		}
		return result;
	}
}
