/*
 * Built by the caller and read by the format; the unit stays null with the one-argument
 * constructor, and a table is wanted only after setTableModel(true).
 */
package zalmerio.eye.data.util.functions.formats;

/**
 * What a function format formats: the function result data, an optional unit to express it in,
 * and whether a table is wanted for results of several keys.
 */
public class ZalmeRioFunctionFormatQuery {
	protected Object data;
	protected String unit;
	/**
	 * DefaultZalmeRioFunctionFormat builds a table only when this is true or the format is multi
	 * line.
	 */
	protected boolean tableModel = false;

	public ZalmeRioFunctionFormatQuery(Object data) {
		this.data = data;
	}

	public ZalmeRioFunctionFormatQuery(Object data, String unit) {
		this.data = data;
		this.unit = unit;
	}

	public Object getData() {
		return data;
	}

	public String getUnit() {
		return unit;
	}

	public boolean isTableModel() {
		return tableModel;
	}

	public void setTableModel(boolean tableModel) {
		this.tableModel = tableModel;
	}
}
