/*
 * Turns one aggregated function result into over-time line graphs and grid tables for display.
 * setResult must be called before init or initBasic, because both do nothing while the result is
 * null; init also records the result count and builds the graphs. initGraphs collects the distinct
 * formats of the functions and draws one line graph per format. getTableViewer formats each
 * function result and routes it to a shared Name/Value table or to a table of its own. Every table
 * is built through getTableFunctionViewer, which sets columns, then filters, then data.
 */
package zalmerio.eye.reports.agg.result.view;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.data.util.functions.formats.DefaultZalmeRioFunctionFormat;
import zalmerio.eye.data.util.functions.formats.FunctionFormatTableModel;
import zalmerio.eye.data.util.functions.formats.SimpleFunctionFormat;
import zalmerio.eye.data.util.functions.formats.ZalmeRioFunctionFormat;
import zalmerio.eye.data.util.functions.formats.ZalmeRioFunctionFormatResult;
import zalmerio.eye.reports.agg.admin.LogAggReportGroup;
import zalmerio.eye.reports.agg.result.AggFunctionResult;
import zalmerio.eye.reports.agg.result.AggReportHelper;
import zalmerio.eye.reports.agg.result.FunctionResult;
import zalmerio.eye.reports.agg.result.LogFunctionExpressionInfo;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridValue;

public class FunctionsAggReportViewer extends AggCaseResultViewer {

	/**
	 * Stays null until setResult is called, and while it is null init and initBasic skip all their
	 * work.
	 */
	protected AggFunctionResult result = null;

	public FunctionsAggReportViewer() {
		super();
		// Chart size comes from configuration and defaults to 1000 by 250 pixels when the
		// properties are absent.
		lineGraphWidth = Configuration.getInstance().getPropertiesManager()
				.getPropertyAsInt("report.ui.lineCustomChartWidth", 1000);
		lineGraphHeight = Configuration.getInstance().getPropertiesManager()
				.getPropertyAsInt("report.ui.lineCustomChartHeight", 250);
	}

	@Override
	public void initBasic() {
		if (result != null) {
			initAggCaseResult(result);
			updateName();
		}
	}

	@Override
	public void init() {
		if (result != null) {
			initAggCaseResult(result);
			updateName();
			setTotalOfResults(result.getFunctionResults().length);
			initGraphs();
		}
	}

	protected void updateName() {
		// Only when the report is a LogAggReportGroup is the source report's name added in
		// parentheses, so a viewer named "Errors" over report "R" becomes "Errors (R)".
		if (report instanceof LogAggReportGroup) {
			setName(getName() + " ("
					+ result.getSourceUnit().getReport().getReportName() + ")");
		}
	}

	protected void initGraphs() {
		FunctionResult[] funcs = result.getFunctionResults();
		ArrayList<ZalmeRioFunctionFormat> formats = new ArrayList<ZalmeRioFunctionFormat>();

		// Functions without expression info are skipped, so no graph is drawn for their format;
		// contains relies on the format's equals to keep each format in the list once.
		for (int f = 0; f < funcs.length; f++) {
			LogFunctionExpressionInfo info = result.getFunctionInfo(funcs[f].getFunctionKey());
			if (info != null) {
				ZalmeRioFunctionFormat format = info.getFormat();
				if (format == null)
					format = new DefaultZalmeRioFunctionFormat();
				if (!formats.contains(format))
					formats.add(format);
			}
		}
		// Counts the functions flagged to show over time; with more than one, each graph is drawn
		// at half width so two fit side by side.
		List list = result.getFunctions();
		int overTimeGraphs = 0;
		for (int i = 0; i < list.size(); i++) {
			FunctionResult funcR = (FunctionResult) list.get(i);
			String functionKey = funcR.getFunctionKey();
			LogFunctionExpressionInfo info = result.getFunctionInfo(functionKey);
			if (info != null && info.isShowOverTime())
				overTimeGraphs++;

		}
		
		for (int f = 0; f < formats.size(); f++) {
			AggReportHelper.OverTimeChartInfo info = AggReportHelper.genFunctionXYChartInfo(getReportRuntime(), getSubReportRuntime(), result, 250, 200, formats.get(f));

			// With the default width of 1000 and two over-time functions, each graph is drawn 500
			// pixels wide. A graph is listed only when a path came back and the viewer is in
			// over-time mode.
			String path = AggReportHelper.genFunctionLineGraph(getReportRuntime(), getSubReportRuntime(), result, Color.decode("#FFFFFF"), colors, overTimeGraphs > 1 ? (getLineGraphWidth() / 2) : getLineGraphWidth(), getLineGraphHeight(), formats.get(f));
			if (path != null && isOverTime())
				graphsList.add(new AggResultViewerGraph("Computation Over time", getBaseDirectory() + path, info));
		}
		// Only one graph came out although several were expected: redraw it at full width
		if (overTimeGraphs > 1 && graphsList.size() == 1) {
			// Clearing the list and setting the count to 1 makes the width expression pick the
			// full width, and the same per-format generation is then run again.
			graphsList.clear();
			overTimeGraphs = 1;
			for (int f = 0; f < formats.size(); f++) {
				AggReportHelper.OverTimeChartInfo info = AggReportHelper.genFunctionXYChartInfo(getReportRuntime(), getSubReportRuntime(), result, 250, 200, formats.get(f));

				String path = AggReportHelper.genFunctionLineGraph(getReportRuntime(), getSubReportRuntime(), result, Color.decode("#FFFFFF"), colors, overTimeGraphs > 1 ? (getLineGraphWidth() / 2) : getLineGraphWidth(), getLineGraphHeight(), formats.get(f));
				if (path != null && isOverTime())
					graphsList.add(new AggResultViewerGraph("Computation Over time", getBaseDirectory() + path, info));
			}
		}
	}

	public AggFunctionResult getResult() {
		return result;
	}

	public void setResult(AggFunctionResult result) {
		this.result = result;
	}

	@Override
	public AggResultViewerTable[] getTableViewer() {
		FunctionResult[] funcs = result.getFunctionResults();
		ArrayList<String[]> globalData = new ArrayList<String[]>();
		ArrayList<AggResultViewerTable> list = new ArrayList<AggResultViewerTable>();

		// Results are handled in array order, which fixes the order of the per-function tables
		// that follow the summary table.
		for (int i = 0; i < funcs.length; i++) {
			FunctionResult functionResult = funcs[i];
			String key = functionResult.getFunctionKey();

			LogFunctionExpressionInfo info = result.getFunctionInfo(key);

			String name = info == null ? "" : info.getDisplayName();
			ZalmeRioFunctionFormat format = info == null ? null : info.getFormat();
			ZalmeRioFunctionFormatResult formatResult = AggReportHelper.getFormatedFunctionResult(functionResult.getData(), info, true);
			if (formatResult != null) {
				if (!formatResult.isMultiLineView()) {
					// A single-line result becomes one row of the form name and formatted value; a
					// function without info gets an empty name.
					String[] data = { name, formatResult.getResultFomat() };
					globalData.add(data);
				} else {
					FunctionFormatTableModel tableModel = formatResult.getTableModel();
					if (tableModel != null) {
						AggResultViewerTable tableViewer = getTableFunctionViewer(tableModel, name, format);
						if (tableViewer != null)
							list.add(tableViewer);
					}
				}
			}
		}

		// Inserted at index 0, the summary table comes first. For example, three single-line
		// results and two multi-line results give a three-row Name/Value table followed by two
		// tables.
		if (globalData.size() > 0) {
			String[] names = { "Name", "Value" };
			String[][] data = new String[globalData.size()][names.length];
			for (int i = 0; i < globalData.size(); i++) {
				String[] arr = globalData.get(i);
				data[i] = arr;
			}
			FunctionFormatTableModel funcModel = new FunctionFormatTableModel();
			funcModel.setData(data);
			funcModel.setHeaderNames(names);
			// With a null format, the Value column gets the number filter.
			AggResultViewerTable tableViewer = getTableFunctionViewer(funcModel, "", null);
			if (tableViewer != null)
				list.add(0, tableViewer);
		}

		return list.toArray(new AggResultViewerTable[list.size()]);

	}

	/**
	 * Linear search that returns the first result whose key matches, or null when none does.
	 */
	public FunctionResult getFunctionResult(String functionKey) {

		FunctionResult[] funcs = result.getFunctionResults();
		for (int i = 0; i < funcs.length; i++) {
			FunctionResult functionResult = funcs[i];
			if (functionResult.getFunctionKey().equals(functionKey)) {
				return functionResult;
			}
		}
		return null;
	}

	public AggResultViewerTable getTableFunctionViewer(String functionKey) {
		FunctionResult functionResult = getFunctionResult(functionKey);
		if (functionResult != null)
			return getTableFunctionViewer(functionResult);
		return null;
	}

	/**
	 * Unlike getTableViewer, this builds a table for any result whose formatted form carries a
	 * table model, whether or not it is multi-line. It returns null if formatting or the model is
	 * missing.
	 */
	public AggResultViewerTable getTableFunctionViewer(FunctionResult functionResult) {
		String key = functionResult.getFunctionKey();

		LogFunctionExpressionInfo info = result.getFunctionInfo(key);

		String name = info == null ? "" : info.getDisplayName();
		ZalmeRioFunctionFormat format = info == null ? null : info.getFormat();
		ZalmeRioFunctionFormatResult formatResult = AggReportHelper.getFormatedFunctionResult(functionResult.getData(), info, true);
		if (formatResult == null)
			return null;

		FunctionFormatTableModel tableModel = formatResult.getTableModel();
		if (tableModel == null)
			return null;

		return getTableFunctionViewer(tableModel, name, format);
	}

	/**
	 * The order matters: initFilters reads the columns set by initColumns, and initData sizes each
	 * row by the column count.
	 */
	public AggResultViewerTable getTableFunctionViewer(FunctionFormatTableModel tableModel, String name, ZalmeRioFunctionFormat format) {
		AggCaseTableModel model = new AggCaseTableModel();
		model.setBaseDirectory(baseDirectory);
		model.setUserContext(userContext);
		initColumns(model, tableModel);
		initFilters(model, tableModel, format);
		initData(model, tableModel);

		return new AggResultViewerTable(model, name);
	}

	protected void initColumns(AggCaseTableModel model, FunctionFormatTableModel tableModel) {

		ArrayList<GridColumn> list = new ArrayList<GridColumn>();

		if (tableModel != null) {
			String[] names = tableModel.getHeaderNames();
			for (int i = 0; i < names.length; i++) {
				// One grid column per header name, in header order.
				GridColumn col = GridTableHelper.createGridColumn(1, names[i], -1);
				list.add(col);
			}
		}

		model.setColumns(list.toArray(new GridColumn[list.size()]));
	}

	protected void initFilters(AggCaseTableModel model, FunctionFormatTableModel tableModel, ZalmeRioFunctionFormat format) {
		GridColumn[] columns = model.getColumns();
		if (columns != null) {
			for (int i = 0; i < columns.length; i++) {
				columns[i].setClientColumnFilter("text");
				// Every column gets a text filter, and the last one is switched to a number filter
				// when the format is null or a SimpleFunctionFormat. In a Name/Value table, Name
				// filters as text and Value as a number.
				if (i == columns.length - 1 && (format == null || format instanceof SimpleFunctionFormat))
					columns[i].setClientColumnFilter("number");
			}
		}
	}

	protected void initData(AggCaseTableModel model, FunctionFormatTableModel tableModel) {
		String[][] funcData = tableModel.getData();

		// Row width follows the model's column count, so extra cells in a data row are dropped,
		// and a row shorter than the header list throws ArrayIndexOutOfBoundsException.
		GridValue[][] data = new GridValue[funcData.length][model.getColumnsCount()];
		for (int i = 0; i < data.length; i++) {
			for (int j = 0; j < data[i].length; j++) {
				data[i][j] = new GridValue(funcData[i][j]);
			}
		}
		model.setData(data);
	}

	public void removeOther(String functionKey) {
		// Passes the request to the held result and does nothing when no result is set.
		if (result != null)
			result.removeOther(functionKey);
	}
}
