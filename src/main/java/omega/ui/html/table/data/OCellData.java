/*
 * Value holder for one table cell, with a type string that selects how it is rendered; subclasses
 * fix the type and add their own fields.
 */
package omega.ui.html.table.data;

/**
 * The value of a table cell with its render type ("default", "link", "image", "multi"), tooltip
 * and column span.
 */
public class OCellData
{
	/**
	 * Type given when only a value is passed.
	 */
	public final static String DEFAULT_CELL_DATA = "default";

	protected String type;
	protected String value;
	protected String tooltTipString;
	/**
	 * Starts at 1, a single column; setColumnSpan widens the cell.
	 */
	protected int columnSpan = 1;

	public OCellData(String value)
	{
		// The one-argument form gives the default type and no tooltip.
		this(DEFAULT_CELL_DATA, value, null);
	}

	public OCellData(String type, String value, String tooltip)
	{
		this.type = type;
		this.value = value;
		this.tooltTipString = tooltip;
	}

	public String getType()
	{
		return type;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public String getTooltTipString()
	{
		return tooltTipString;
	}

	public void setTooltTipString(String tooltTipString)
	{
		this.tooltTipString = tooltTipString;
	}

	public int getColumnSpan()
	{
		return columnSpan;
	}

	public void setColumnSpan(int columnSpan)
	{
		this.columnSpan = columnSpan;
	}

	public String toString()
	{
		// A null value prints as an empty string, so toString never yields "null".
		return value == null ? "" : value;
	}
}
