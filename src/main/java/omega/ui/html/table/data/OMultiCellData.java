/*
 * Cell of type "multi" whose content is the array of sub-cells, held as given; its own value is
 * empty.
 */
package omega.ui.html.table.data;

/**
 * A cell made of several cells shown side by side.
 */
public class OMultiCellData extends OCellData
{
	public final static String MULTI_CELL_DATA = "multi";

	protected OCellData[] multiCells;

	public OMultiCellData(OCellData[] multiCells)
	{
		super(MULTI_CELL_DATA, "", null);
		this.multiCells = multiCells;
	}

	public OCellData[] getMultiCells()
	{
		return multiCells;
	}
}
