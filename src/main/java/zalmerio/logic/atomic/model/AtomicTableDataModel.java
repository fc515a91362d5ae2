/*
 * Read-only table view of atomic data: its sizes, column names and classes, single cells and whole
 * rows.
 */
package zalmerio.logic.atomic.model;

/**
 * Atomic data laid out as a table of rows and columns.
 */
public interface AtomicTableDataModel extends AtomicDataModel {

	public int getRowCount();

	public int getColumnCount();

	public String getColumnName(int columnIndex);

	public Class getColumnClass(int columnIndex);

	public Object getValueAt(int rowIndex, int columnIndex);

	public Object[] getRowColumns(int rowIndex);
}
