/*
 * Adds one field, the case's table model, to the report data result.
 */
package zalmerio.eye.reports.ui.model.result;

import zalmerio.eye.reports.agg.result.view.AggCaseTableModel;

/**
 * A report widget's table: the table model of the case result.
 */
public class UIReportTableDataResult extends UIReportDataResult
{
	private static final long serialVersionUID = 1L;

	/**
	 * Transient: a deserialized copy of the result has no table model and returns null here until
	 * it is set again.
	 */
	protected transient AggCaseTableModel tableModel;

	public AggCaseTableModel getTableModel()
	{
		return tableModel;
	}

	public void setTableModel(AggCaseTableModel tableModel)
	{
		this.tableModel = tableModel;
	}
}
