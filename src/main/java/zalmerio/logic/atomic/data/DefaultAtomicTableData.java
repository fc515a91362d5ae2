/*
 * Keeps a grid of cell objects in memory, addressed by row and column. Reads outside the grid give
 * null and writes outside it are dropped. merge fills only this table's null cells from another
 * table model. Column names are optional; a column without one is named by its index.
 */
package zalmerio.logic.atomic.data;

import zalmerio.logic.atomic.model.AtomicTableDataModel;
import zalmerio.logic.common.DataModel;

/**
 * Atomic table data held in memory, as made by a function from another node's data. Cells not
 * known are null.
 */
public class DefaultAtomicTableData extends AbstractAtomicTableData {

	private static final long serialVersionUID = -4411946683720858106L;

	protected Object[][] values;
	protected String[] columnNames;

	public DefaultAtomicTableData(int rows, int cols) {
		// Negative sizes are raised to zero, so new DefaultAtomicTableData(-1, 3) gives an empty
		// table instead of throwing.
		values = new Object[Math.max(rows, 0)][Math.max(cols, 0)];
	}

	public DefaultAtomicTableData(Object[][] values) {
		// A null array becomes an empty 0x0 table. A given array is kept by reference, so later
		// changes to it show in this table.
		this.values = values == null ? new Object[0][0] : values;
	}

	public int getRowCount() {
		return values.length;
	}

	public int getColumnCount() {
		// The width is read from the first row only, so rows of uneven length all report the first
		// row's length.
		return values.length == 0 ? 0 : values[0].length;
	}

	public String getColumnName(int columnIndex) {
		if (columnNames != null && columnIndex >= 0 && columnIndex < columnNames.length) {
			return columnNames[columnIndex];
		}
		// A column with no name falls back to its number, so column 2 is named "2".
		return String.valueOf(columnIndex);
	}

	public void setColumnNames(String[] columnNames) {
		this.columnNames = columnNames;
	}

	public Class getColumnClass(int columnIndex) {
		// The class comes from the cell in row 0, so a null first cell gives null even when later
		// rows hold values.
		Object obj = getValueAt(0, columnIndex);
		return obj == null ? null : obj.getClass();
	}

	/**
	 * A cell outside the table reads as null.
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
		if (rowIndex < 0 || rowIndex >= values.length || columnIndex < 0 || columnIndex >= values[rowIndex].length) {
			return null;
		}
		return values[rowIndex][columnIndex];
	}

	/**
	 * A cell outside the table is ignored.
	 */
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		if (rowIndex < 0 || rowIndex >= values.length || columnIndex < 0 || columnIndex >= values[rowIndex].length) {
			return;
		}
		values[rowIndex][columnIndex] = value;
	}

	public Object[] getRowColumns(int rowIndex) {
		if (rowIndex < 0 || rowIndex >= values.length) {
			return null;
		}
		return values[rowIndex];
	}

	/**
	 * Fills the cells still unknown here from the same cells of the given table data.
	 */
	public void merge(DataModel model) {
		if (!(model instanceof AtomicTableDataModel)) {
			return;
		}
		AtomicTableDataModel other = (AtomicTableDataModel) model;
		for (int i = 0; i < values.length; i++) {
			for (int j = 0; j < values[i].length; j++) {
				// Cells already set here are kept. Only this table's own extent is walked, so
				// extra rows or columns of the other table are never taken.
				if (values[i][j] == null) {
					values[i][j] = other.getValueAt(i, j);
				}
			}
		}
	}
}
