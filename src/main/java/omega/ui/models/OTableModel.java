/*
 * Read-only table data addressed by row and column index, with column names and a whole-row
 * lookup.
 */
package omega.ui.models;

/**
 * The data of a table rendered to HTML.
 */
public interface OTableModel
{
	public int getColumnCount();

	public String getColumnName(int columnIndex);

	public int getRowCount();

	public Object getValueAt(int rowIndex, int columnIndex);

	/**
	 * @return the values of the row, or null when there is no such row
	 */
	public Object[] getRowColumns(int rowIndex);
}
