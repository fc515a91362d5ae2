package zalmerio.eye.reports.agg.result.view;

import zalmerio.eye.site.ui.grid.GridTableModel;

/**
 * The HTML grid model of a table of case results, filled by the case result viewers.
 */
public class AggCaseTableModel extends GridTableModel
{
}
