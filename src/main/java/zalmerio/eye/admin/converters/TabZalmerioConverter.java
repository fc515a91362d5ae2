/*
 * Fixes its literal to one tab whatever data is given. It is written back as {tab} and reports the
 * type tab.
 */
package zalmerio.eye.admin.converters;

/**
 * A tab character between fields ("{tab}"); like literal text it makes no column.
 */
public class TabZalmerioConverter extends LiteralZalmerioConverter {

	public TabZalmerioConverter() {
		super("\t");
	}

	/**
	 * The field keeps no data: it is always one tab.
	 */
	@Override
	public void setData(String data) {
		super.setData("\t");
	}

	@Override
	public String getZalmerioPattern() {
		return "{tab}";
	}

	@Override
	public String getType() {
		return "tab";
	}
}
