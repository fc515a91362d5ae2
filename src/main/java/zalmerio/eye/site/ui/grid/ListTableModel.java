package zalmerio.eye.site.ui.grid;

import java.util.ArrayList;

/**
 * 
 * ListTableModel
 * 
 * The data contains a single column list of data instead of the grid table data
 * 
 * 
 */
public class ListTableModel extends GridTableModel
{
	/**
	 * dataList and rowsList are parallel. addValue appends to both, so row i's GridRow and value
	 * share the same index.
	 */
	protected ArrayList dataList = new ArrayList();
	protected ArrayList rowsList = new ArrayList();
	
	/**
	 * Creates the model with a single name column
	 */
	public ListTableModel()
	{
		// A single string column whose width -1 becomes "*".
		GridColumn [] columns = 
		{
			GridTableHelper.createGridColumn(1, "Name", -1),
		};
		
		setColumns(columns);
	}
	
	/**
	 * Returns the grid rows count
	 * 
	 * @return
	 */
	public int getRowsCount()
	{
		return (dataList == null)?0:((filterIndexes == null)?dataList.size():filterIndexes.length);
	}
	
	/**
	 * Returns the grid value on the given coordinates
	 * 
	 * @param row
	 * @param col
	 * @return
	 */
	public GridValue getValueAt(int row, int col)
	{
		if (
			(row >= 0 && row < getRowsCount()) &&
			(col >= 0 && col < getColumnsCount())
			)
		{
			// Each row holds one GridValue, so every valid col returns the same value; col is only
			// bounds-checked.
			return (GridValue)dataList.get((filterIndexes == null)?row:filterIndexes[row]);
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Get the GridRow of the given index
	 * 
	 * @param row
	 * @return
	 */
	public GridRow getRowAt(int row)
	{
		// row is a visible position; filterIndexes translates it into the index in rowsList.
		int index = (filterIndexes == null)?row:((row >= 0 && row < filterIndexes.length)?filterIndexes[row]:-1);
		if (rowsList == null || rowsList.size() == 0 || index < 0 || index >= rowsList.size())
		{
			return new GridRow("rowmodel_"+row);
		}
		
		return (GridRow)rowsList.get(index);
	}

	/**
	 * Adds a row value to the table
	 * 
	 * @param id
	 * @param name
	 */
	public void addValue(String id, String name)
	{
		rowsList.add(new GridRow(id));
		GridValue value = new GridValue(name);
		dataList.add(value);
	}
	
}
