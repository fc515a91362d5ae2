/*
 * One slice of a pie, with an optional link wrapper. Label and value are untyped objects, so
 * whoever reads them decides how to convert them.
 */
package zalmerio.eye.site.ui.charts.view.data;

import zalmerio.eye.site.ui.grid.types.GridValueWrapper;

/**
 * The PieChartData represents one slice of a pie chart: its label, value and link
 */
public class PieChartData extends ZalmeRioChartData
{
	protected Object label = null;
	protected Object value = null;
	/**
	 * Stays null unless setLinkWrapper is called; the two-argument constructor leaves it unset.
	 */
	protected GridValueWrapper linkWrapper = null;

	public PieChartData()
	{
	}

	public PieChartData(Object label, Object value)
	{
		this.label = label;
		this.value = value;
	}

	public Object getLabel()
	{
		return label;
	}

	public void setLabel(Object label)
	{
		this.label = label;
	}

	public Object getValue()
	{
		return value;
	}

	public void setValue(Object value)
	{
		this.value = value;
	}

	public GridValueWrapper getLinkWrapper()
	{
		return linkWrapper;
	}

	public void setLinkWrapper(GridValueWrapper linkWrapper)
	{
		this.linkWrapper = linkWrapper;
	}
}
