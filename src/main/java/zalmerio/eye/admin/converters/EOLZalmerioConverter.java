/*
 * Always holds a single newline as its literal and ignores the data passed to setData, so the
 * generated pattern contains the line break. It is written back as {eol}.
 */
package zalmerio.eye.admin.converters;

/**
 * The end of a line inside a record pattern ("{eol}"): a record spans several lines, and the
 * pattern is split into one sub-pattern a line there.
 */
public class EOLZalmerioConverter extends LiteralZalmerioConverter {

	public EOLZalmerioConverter() {
		super("\n");
	}

	@Override
	public void setData(String data) {
		super.setData("\n");
	}

	@Override
	public String getZalmerioPattern() {
		return "{eol}";
	}

	@Override
	public String getType() {
		return "eol";
	}
}
