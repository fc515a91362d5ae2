/*
 * Pins its stored text to the empty string whatever data is given, so it adds no characters to the
 * generated match pattern. It is written back as {eoe} and reports the type eoe.
 */
package zalmerio.eye.admin.converters;

/**
 * The end of the entry ("{eoe}") at the end of a pattern: the record is the matched text alone,
 * and lines that follow without matching are not added to it; it matches no text itself.
 */
public class EOEZalmerioConverter extends LiteralZalmerioConverter {

	public EOEZalmerioConverter() {
		super("");
	}

	@Override
	public void setData(String data) {
		super.setData("");
	}

	@Override
	public String getZalmerioPattern() {
		return "{eoe}";
	}

	@Override
	public String getType() {
		return "eoe";
	}
}
