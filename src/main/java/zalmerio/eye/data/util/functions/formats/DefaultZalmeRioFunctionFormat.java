/*
 * Decides whether a result is one value or a set of keyed values. Data that is a map, or text
 * shaped like "{k=v, ...}", becomes a sorted two-column table when the query asks for a table or
 * the format is multi line; everything else goes to SimpleFunctionFormat. Sorting, header names
 * and number formatting come from the inherited properties and decFormat.
 */
package zalmerio.eye.data.util.functions.formats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The format used when a function has none: a single value is formatted as by
 * SimpleFunctionFormat; a result of several keys (a map, or its text "{key=value, ...}") becomes
 * a table of key and value when a table is asked for or the format is multi line.
 */
public class DefaultZalmeRioFunctionFormat extends SimpleFunctionFormat {

	public static final String DEFAULT_TYPE = "default";

	public DefaultZalmeRioFunctionFormat() {
		setType(DEFAULT_TYPE);
	}

	protected void format(ZalmeRioFunctionFormatQuery query, ZalmeRioFunctionFormatResult result) {
		Map map = toMap(query.getData());
		// toMap runs first, so text that does not parse as a map falls back to the single value
		// path, as does a map when no table is wanted.
		if (map == null || !(query.isTableModel() || isMultiLine())) {
			super.format(query, result);
			return;
		}
		List keys = new ArrayList(map.keySet());
		final Map values = map;
		// Sorting is by key unless the sort-by property is "value"; it is descending only when the
		// ascend property is "false", in any letter case.
		final boolean byValue = "value".equalsIgnoreCase(getProp().getProperty(SORT_BY_PROPERTY, "key"));
		final boolean ascend = !"false".equalsIgnoreCase(getProp().getProperty(SORT_ASCEND_PROPERTY, "true"));
		Collections.sort(keys, new Comparator() {
			public int compare(Object o1, Object o2) {
				int c;
				if (byValue) {
					c = compareValues(values.get(o1), values.get(o2));
				} else {
					// Keys sort as text, so "10" comes before "9"; sorted by value, compareValues
					// puts 9 before 10.
					c = String.valueOf(o1).compareTo(String.valueOf(o2));
				}
				return ascend ? c : -c;
			}
		});
		String[][] data = new String[keys.size()][2];
		for (int i = 0; i < keys.size(); i++) {
			Object value = map.get(keys.get(i));
			data[i][0] = String.valueOf(keys.get(i));
			data[i][1] = formatValue(value);
		}
		FunctionFormatTableModel model = new FunctionFormatTableModel();
		model.setHeaderNames(getHeaderNames());
		model.setData(data);
		result.setTableModel(model);
		result.setMultiLineView(true);
		// The result keeps the map itself, while the display text is built from the table.
		result.setResult(map);
		result.setResultFomat(getDisplayString(model));
	}

	protected String[] getHeaderNames() {
		String names = getProp().getProperty(HEADER_NAMES_PROPERTY);
		if (names != null && names.length() > 0) {
			String[] result = names.split(";");
			if (result.length >= 2)
				return new String[] { result[0].trim(), result[1].trim() };
		}
		// Fewer than two names separated by ";" fall back to these defaults; any names after the
		// second are ignored.
		return new String[] { "Key", "Value" };
	}

	protected String formatValue(Object value) {
		if (value instanceof Number)
			return decFormat.format(((Number) value).doubleValue());
		if (value instanceof String) {
			try {
				return decFormat.format(Double.parseDouble(((String) value).trim()));
			} catch (NumberFormatException e) {
				return (String) value;
			}
		}
		// Anything else, null included, becomes its String.valueOf text, for example "null".
		return String.valueOf(value);
	}

	protected static int compareValues(Object v1, Object v2) {
		try {
			// The comparison is numeric when both sides parse as doubles, else both compare as
			// text; "2" against "abc" compares as text.
			return Double.compare(Double.parseDouble(String.valueOf(v1).trim()), Double.parseDouble(String.valueOf(v2).trim()));
		} catch (NumberFormatException e) {
			return String.valueOf(v1).compareTo(String.valueOf(v2));
		}
	}

	/**
	 * @return the map of the data (a map, or the text of a map "{key=value, ...}"), or null
	 */
	protected static Map toMap(Object data) {
		if (data instanceof Map)
			return (Map) data;
		if (!(data instanceof String))
			return null;
		String text = ((String) data).trim();
		if (!text.startsWith("{") || !text.endsWith("}"))
			return null;
		Map result = new LinkedHashMap();
		String body = text.substring(1, text.length() - 1).trim();
		if (body.length() == 0)
			return result;
		Iterator iter = splitEntries(body).iterator();
		while (iter.hasNext()) {
			String entry = (String) iter.next();
			// The last "=" splits key from value, so "b=x=2" gives key "b=x" and value "2"; an
			// entry like "=5", or one without "=", makes the whole text no map.
			int index = entry.lastIndexOf('=');
			if (index <= 0)
				return null;
			result.put(entry.substring(0, index).trim(), entry.substring(index + 1).trim());
		}
		return result;
	}

	protected static List splitEntries(String body) {
		List result = new ArrayList();
		int start = 0;
		for (int i = 0; i < body.length(); i++) {
			// Only a comma followed by a space ends an entry, the separator Map.toString writes:
			// "a=1, b=2,c=3" gives "a=1" and "b=2,c=3".
			if (body.charAt(i) == ',' && i + 1 < body.length() && body.charAt(i + 1) == ' ') {
				result.add(body.substring(start, i));
				start = i + 2;
			}
		}
		result.add(body.substring(start));
		return result;
	}
}
