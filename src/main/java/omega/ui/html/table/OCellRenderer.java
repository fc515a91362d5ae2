/*
 * Contract for producing TD cells; data cells get row and column index, header cells only the
 * column.
 */
package omega.ui.html.table;

import org.apache.ecs.html.TD;

/**
 * Creates the cells of a rendered table.
 */
public interface OCellRenderer
{
	public TD createTableCell(int rowIndex, int columnIndex, Object value);

	public TD createTableCellHeader(int columnIndex, Object value);
}
