/*
 * Passive holder of a table; both fields start empty, so a model that was never filled reads as no
 * headers and no rows.
 */
package zalmerio.eye.data.util.functions.formats;

/**
 * A function result shown as a table: header names and rows of texts.
 */
public class FunctionFormatTableModel {
	protected String[] headerNames = new String[0];
	protected String[][] data = new String[0][];

	public String[] getHeaderNames() {
		return headerNames;
	}

	public void setHeaderNames(String[] headerNames) {
		this.headerNames = headerNames;
	}

	public String[][] getData() {
		return data;
	}

	public void setData(String[][] data) {
		this.data = data;
	}
}
