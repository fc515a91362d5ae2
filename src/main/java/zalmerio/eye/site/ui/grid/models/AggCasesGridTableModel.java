/*
 * Builds the grid of aggregation cases. The case builders either come from setCases or, when none
 * were given, are gathered from the report builder by index, and each one becomes a row with name,
 * type name, source log, description, and edit and delete actions. init must define the columns
 * before the filters and the data, since both index into the column array. When neither cases nor
 * a builder are set, initData returns early and no data is set.
 */
package zalmerio.eye.site.ui.grid.models;

import java.util.ArrayList;

import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;
import zalmerio.eye.reports.agg.admin.AggBuilderHelper;
import zalmerio.eye.reports.agg.admin.AggCaseBuilder;
import zalmerio.eye.reports.agg.admin.AggCaseDefinition;
import zalmerio.eye.reports.agg.admin.AggCaseTask;
import zalmerio.eye.reports.agg.admin.AggReportBuilder;
import zalmerio.eye.reports.agg.admin.DefaultLogAggCaseBuilder;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;

/**
 * Initializes aggregation reports table model
 */
public class AggCasesGridTableModel extends GridTableModel {

	protected AggCaseBuilder[] reportTypes;

	protected AggReportBuilder builder;

	/**
	 * Initializes all required data
	 */
	public void init() {
		initColumns();
		initFilters();
		initReportsRuntime();
		initData();
	}

	/**
	 * Defined column data for Grid table
	 */
	protected void initColumns() {
		ArrayList list = new ArrayList();

		list.add(GridTableHelper.createGridColumn(1, "Name", 250));
		list.add(GridTableHelper.createGridColumn(1, "Type", 150));
		list.add(GridTableHelper.createGridColumn(1, "Log", 200));
		list.add(GridTableHelper.createGridColumn(1,
				"Description", -1));

		// initData writes cells 0 through 6, so the helper must leave at least seven columns in
		// the list.
		GridTableHelper.addActionsGridColumn(3, 20, list);

		setColumns((GridColumn[]) list.toArray(new GridColumn[list.size()]));
	}

	/**
	 * Initializes filters for every column
	 */
	protected void initFilters() {
		if (columns != null) {
			columns[0].setClientColumnFilter("text");
			// set select for case types
			columns[1]
					.setClientColumnFilter("select");
			columns[2].setClientColumnFilter("text");

		}
	}

	protected void initReportsRuntime() {
		// Cases set through setCases take precedence; the builder is read only when none are
		// present.
		if (reportTypes == null && builder != null) {
			ArrayList list = new ArrayList();
			for (int i = 0; i < builder.getReportTypesCount(); i++) {
				list.add(builder.getReportTypeBuilderAt(i));
			}
			reportTypes = (AggCaseBuilder[]) list
					.toArray(new AggCaseBuilder[list.size()]);
		}
	}

	/**
	 * Initialize Grid Rows data
	 */
	protected void initData() {
		if (reportTypes == null)
			return;
		GridValue[][] data = new GridValue[reportTypes.length][columns.length];
		for (int i = 0; i < reportTypes.length; i++) {
			AggCaseBuilder caseBuilder = reportTypes[i];
			AggCaseDefinition caseDef = caseBuilder.getCaseDef();
	
			data[i][0] = new GridValue(caseDef.getName());
			data[i][1] = new GridValue(getTypeName(caseDef.getType()));
			data[i][2] = new GridValue(getSource(caseBuilder));
			data[i][3] = new GridValue(caseDef.getDesc());
			// Cell 4 is given an empty value; cells 5 and 6 hold the edit and delete actions.
			data[i][4] = new GridValue("");
			// Every value placed inside the quoted JavaScript arguments goes through escapeJs, so
			// quotes or backslashes in an id, type or name cannot end the string early.
			data[i][5] = GridTableHelper.createActionGridValue(getBaseDirectory(),
					1, "javascript:editCase(\""
									+ escapeJs(caseDef.getId()) + "\",\""
									+ escapeJs(caseDef.getType()) + "\",\""
									+ escapeJs(getTypeName(caseDef.getType())) + "\")");
			
			// The [GRID_ROW_ID] token is written as is; only the case id and name are escaped.
			data[i][6] = GridTableHelper.createActionGridValue(getBaseDirectory(),
					4,
					"javascript:doReportTypeDelete(\"[GRID_ROW_ID]\",\"" + escapeJs(caseDef.getId())
							+ "\",\"" + escapeJs(caseDef.getName()) + "\")");

		}
		// Only data is set here, with no GridRow array.
		setData(data);
	}

	protected String getTypeName(String type) {
		return AggBuilderHelper.getCaseTypeName(type);
	}

	private static String escapeJs(String text) {
		if (text == null)
			return null;
		StringBuffer buffer = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9') || c == '_' || c == '-'
					|| c == '.' || c == ' ') {
				buffer.append(c);
			} else {
				String hex = Integer.toHexString(c);
				buffer.append("\\u");
				for (int j = hex.length(); j < 4; j++)
					buffer.append('0');
				buffer.append(hex);
			}
		}
		return buffer.toString();
	}

	protected String getSource(AggCaseBuilder caseBuilder) {
		String logId = null;
		AggCaseTask task = caseBuilder.getTask();
		// A task whose configuration is a LogAggregationConf wins; the builder's own log id is
		// used only when that check fails and the builder is a DefaultLogAggCaseBuilder.
		if (task != null && task.getConf() instanceof LogAggregationConf) {
			LogAggregationConf aggConf = (LogAggregationConf)task.getConf();
			logId = aggConf.getLogId();
		}
		else if (caseBuilder instanceof DefaultLogAggCaseBuilder) {
			DefaultLogAggCaseBuilder logBuilder = (DefaultLogAggCaseBuilder)caseBuilder;
			logId = logBuilder.getLogId();
		}
		// A missing or empty log id, an unknown module member, or a failed lookup (which is
		// logged) all give an empty source cell.
		if (logId != null && logId.length() > 0) {
			try {
				ModuleMember member = SiteManagment.getInstance().getModuleMember(
						logId);
				if (member == null) {
					return "";
				}
				else {
					return member.getName();
				}
			} catch (Exception e) {
				log.error("Failed to get log name " + logId, e);
			}
		}

		return "";
	}

	public AggCaseBuilder[] getCases() {
		return reportTypes;
	}

	public void setCases(AggCaseBuilder[] cases) {
		this.reportTypes = cases;
	}

	public AggReportBuilder getBuilder() {
		return builder;
	}

	public void setBuilder(AggReportBuilder builder) {
		this.builder = builder;
	}
}
