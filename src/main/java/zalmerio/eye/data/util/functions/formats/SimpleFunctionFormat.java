/*
 * Normalizes the data before the inherited three-argument format: numeric text and all number
 * types become a Double, and other text stays as it is.
 */
package zalmerio.eye.data.util.functions.formats;

/**
 * Formats a single function value: a number (also one given as text) with at most two decimals,
 * anything else as text.
 */
public class SimpleFunctionFormat extends ZalmeRioFunctionFormat {

	public static final String SIMPLE_TYPE = "simple";

	public SimpleFunctionFormat() {
		setType(SIMPLE_TYPE);
	}

	protected void format(ZalmeRioFunctionFormatQuery query, ZalmeRioFunctionFormatResult result) {
		Object data = query.getData();
		// Null data gives no value and an empty display text, and the unit is left unset.
		if (data == null) {
			result.setResult(null);
			result.setResultFomat("");
			return;
		}
		if (data instanceof String) {
			try {
				// Surrounding spaces are trimmed first, so " 7 " becomes the Double 7.0.
				data = new Double(((String) data).trim());
			} catch (NumberFormatException e) {
				// kept as text
			}
		} else if (data instanceof Number && !(data instanceof Double)) {
			data = new Double(((Number) data).doubleValue());
		}
		result.setUnit(query.getUnit());
		format(query, result, data);
	}
}
