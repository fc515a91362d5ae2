/*
 * Turns a whitespace-separated list of converter keys into the parser's converter list: parse
 * splits the pattern with StringTokenizer, looks up each key through getConverterByKey and appends
 * the converters with addToList in pattern order.
 */
package zalmerio.eye.admin.parsers;

import java.util.StringTokenizer;

import zalmerio.eye.admin.converters.ZalmerioConverter;

/**
 * Parser of a plain list of field keys separated by spaces (for example "date string"), one
 * converter a key, with no literal text; also used alone to find a converter by its key.
 */
public class SimpleZalmerioParser extends ZalmerioParser {

	protected String pattern;

	public SimpleZalmerioParser() {
	}

	public SimpleZalmerioParser(String pattern) {
		this.pattern = pattern;
	}

	public void parse() throws ZalmerioParserException {
		// A parser built without a pattern adds nothing.
		if (pattern == null) {
			return;
		}
		StringTokenizer tokens = new StringTokenizer(pattern);
		while (tokens.hasMoreTokens()) {
			String key = tokens.nextToken();
			ZalmerioConverter converter = getConverterByKey(key);
			// The first unknown key stops parsing, after the converters for earlier keys were
			// already added.
			if (converter == null) {
				throw new ZalmerioParserException("Illegal field type - " + key + ", Fileds = [" + getKeysListStr() + "]");
			}
			addToList(converter);
		}
	}
}
