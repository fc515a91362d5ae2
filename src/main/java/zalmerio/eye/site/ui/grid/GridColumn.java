/*
 * Describes one column of the grid table as strings and flags: header name, width, client cell
 * data type, value and sort type, alignment, optional client filter, and whether cells hold HTML.
 * The defaults give a read-only string column of flexible width, left aligned, with no filter.
 */
package zalmerio.eye.site.ui.grid;

/**
 * 
 * GridColumn
 *
 * A column of the grid table: its header name, width and the client grid types
 * (see GridTableHelper.createGridColumn)
 * 
 * 
 */
public class GridColumn
{
	/**
	 * Defaults to 1; the code that reads it decides what each value means.
	 */
	protected int type = 1;
	protected String id = null;
	protected String name = "";
	/**
	 * The width is kept as text, with an asterisk as the default, and is not parsed here.
	 */
	protected String width = "*";
	protected String dataType = "ro";			// ro, link, img, ch, tree
	protected String columnType = "str";		// str, number
	protected String sortType = "str";			// str, int, na
	protected String align = "left";
	/**
	 * Null means the column has no client filter.
	 */
	protected String clientColumnFilter = null;	// text, select, number
	protected boolean isHTML = false;
	
	/**
	 * No argument
	 */
	public GridColumn()
	{
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	/**
	 * Returns the column id, the column name when no id was set
	 * 
	 * @return
	 */
	public String getId()
	{
		// Falls back to the name only when the id is null, so an empty id string is returned as it
		// is. For example, a column named 'Host' with no id has the id 'Host'.
		return (id == null)?name:id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getWidth()
	{
		return width;
	}

	public void setWidth(String width)
	{
		this.width = width;
	}

	public String getDataType()
	{
		return dataType;
	}

	public void setDataType(String dataType)
	{
		this.dataType = dataType;
	}

	public String getColumnType()
	{
		return columnType;
	}

	public void setColumnType(String columnType)
	{
		this.columnType = columnType;
	}

	public String getSortType()
	{
		return sortType;
	}

	public void setSortType(String sortType)
	{
		this.sortType = sortType;
	}

	public String getAlign()
	{
		return align;
	}

	public void setAlign(String align)
	{
		this.align = align;
	}

	public String getClientColumnFilter()
	{
		return clientColumnFilter;
	}

	public void setClientColumnFilter(String clientColumnFilter)
	{
		this.clientColumnFilter = clientColumnFilter;
	}

	/**
	 * Returns if the column cells hold html
	 * 
	 * @return
	 */
	public boolean isHTML()
	{
		return isHTML;
	}

	public void setHTML(boolean isHTML)
	{
		this.isHTML = isHTML;
	}
}
