/*
 * Adds one field, a raw list of pie categories, to the report data result.
 */
package zalmerio.eye.reports.ui.model.result;

import java.util.List;

/**
 * A report widget's pie: its categories (PieChartData).
 */
public class UIReportPieChartDataResult extends UIReportDataResult
{
	private static final long serialVersionUID = 1L;

	/**
	 * Unlike the table and chart fields it is not transient, so the list is serialized with the
	 * result.
	 */
	protected List pieCategories;

	public List getPieCategories()
	{
		return pieCategories;
	}

	public void setPieCategories(List pieCategories)
	{
		this.pieCategories = pieCategories;
	}
}
