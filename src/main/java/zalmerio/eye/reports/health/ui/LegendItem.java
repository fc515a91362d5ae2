/*
 * A two-field mutable bean: both strings start null and are stored and returned as given, with no
 * check that the color name is known.
 */
package zalmerio.eye.reports.health.ui;

/**
 * An item of the health view legend: its name and the name of its color.
 */
public class LegendItem
{
	protected String name;
	protected String color;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getColor()
	{
		return color;
	}

	public void setColor(String color)
	{
		this.color = color;
	}
}
