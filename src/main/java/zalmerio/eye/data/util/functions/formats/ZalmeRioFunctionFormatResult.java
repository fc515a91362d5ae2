/*
 * Filled in by a format's format method and read by whatever shows the value; fields the format
 * does not set keep their defaults.
 */
package zalmerio.eye.data.util.functions.formats;

/**
 * A formatted function result: the value, its display text, the unit it is expressed in and,
 * for results of several keys, a table.
 */
public class ZalmeRioFunctionFormatResult {
	protected String type;
	protected Object result;
	/**
	 * Starts as the empty text, so a result that was never formatted displays as nothing rather
	 * than as null.
	 */
	protected String resultFomat = "";
	protected String unit;
	protected String displayUnit;
	/**
	 * Set to true by DefaultZalmeRioFunctionFormat whenever it builds a table.
	 */
	protected boolean multiLineView = false;
	/**
	 * Stays null unless a result of several keys is shown as a table.
	 */
	protected FunctionFormatTableModel tableModel;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	public String getResultFomat() {
		return resultFomat;
	}

	public void setResultFomat(String resultFomat) {
		this.resultFomat = resultFomat;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getDisplayUnit() {
		return displayUnit;
	}

	public void setDisplayUnit(String displayUnit) {
		this.displayUnit = displayUnit;
	}

	public boolean isMultiLineView() {
		return multiLineView;
	}

	public void setMultiLineView(boolean multiLineView) {
		this.multiLineView = multiLineView;
	}

	public FunctionFormatTableModel getTableModel() {
		return tableModel;
	}

	public void setTableModel(FunctionFormatTableModel tableModel) {
		this.tableModel = tableModel;
	}
}
