/*
 * Base for server-side column filters. The model-level accept reads the value at the filter's
 * column for the given row and passes it to the subclass check, which decides on the grid value
 * alone.
 */
package zalmerio.eye.site.ui.grid;

/**
 * 
 * GridColumnFilter
 *
 * A server side filter on one column of the grid table model (see GridTableModel.doFilters)
 * 
 * 
 */
public abstract class GridColumnFilter
{
	/**
	 * The index of the filtered column in the grid's columns
	 */
	protected int column = 0;
	
	/**
	 * Checks whether the given row of the model is accepted by the filter
	 * 
	 * @param model
	 * @param row
	 * @param filterData	filter data, null accepts every row
	 * @return
	 */
	public boolean accept(GridTableModel model, int row, Object filterData)
	{
		// No filter data means no filtering, so every row passes without the model being read.
		if (filterData == null)
		{
			return true;
		}
		return accept(model.getValueAt(row, column), filterData);
	}
	
	/**
	 * Checks whether the column value is accepted by the filter data
	 * 
	 * @param value
	 * @param filterData
	 * @return
	 */
	public abstract boolean accept(GridValue value, Object filterData);

	public int getColumn()
	{
		return column;
	}

	public void setColumn(int column)
	{
		this.column = column;
	}
}
