package zalmerio.eye.site.ui.grid;

/**
 * 
 * GridValue.java
 *
 * A grid value used to configure a grid cell
 * 
 * 
 */
public class GridValue
{
	protected Object value = null;
	protected String gridText = "";
	protected String tooltip = "";
	
	/**
	 * No argument
	 */
	public GridValue()
	{
	}

	/**
	 * Construct with VALUE
	 * @param value
	 */
	public GridValue(Object value)
	{
		setValue(value);
	}

	/**
	 * Gets grid text
	 * 
	 * @return Returns the gridText.
	 */
	public String getGridText()
	{
		return gridText;
	}
	
	/**
	 * Returns the value to show in the grid
	 * 
	 * @return Returns the value.
	 */
	public Object getValue()
	{
		return value;
	}
	
	/**
	 * Sets the value to show in the grid
	 * 
	 * @param value The value to set.
	 */
	public void setValue(Object value)
	{
		this.value = value;
		// gridText follows value: "" for null, otherwise value.toString(). A later setGridText
		// changes the display text without changing value.
		this.setGridText((value == null)?"":value.toString());
	}
	
	/**
	 * Set the grid text value 
	 * @param gridText
	 */
	public void setGridText(String gridText)
	{
		this.gridText = gridText;
	}
	
	/**
	 * Return the tooltip
	 * 
	 * @return
	 */
	public String getTooltip()
	{
		return tooltip;
	}

	/**
	 * Set the tooltip of the grid
	 * 
	 * @param tooltip
	 */
	public void setTooltip(String tooltip)
	{
		this.tooltip = tooltip;
	}
	
	/**
	 * overrides the to string method
	 */
	public String toString()
	{
		// Falls back to Object.toString only when gridText has been set to null.
		return gridText != null?gridText:super.toString(); 
	}
}
