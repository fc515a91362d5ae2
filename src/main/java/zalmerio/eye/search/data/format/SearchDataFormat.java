/*
 * Base class and factory for formatters that turn a search result value into display output.
 * createSearchDataFormat reads a specification string and picks a subclass by its type keyword. It
 * then calls init, which subclasses use to parse the argument text with parseArgs and build their
 * helpers. format maps each value, and here returns it unchanged. The args and columns fields are
 * filled by init and read by the subclass format methods.
 */
package zalmerio.eye.search.data.format;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.format.units.BytesSearchDataFormat;
import zalmerio.eye.search.data.format.units.TimeSearchDataFormat;
import zalmerio.eye.search.data.format.units.UnitsSearchDataFormat;
import zalmerio.eye.util.ZalmerioUtil;

public class SearchDataFormat implements Serializable {

	private static final long serialVersionUID = -3933665626474334142L;

	/**
	 * For "number format(#.##)", group 1 is "number" and group 2 is "(#.##)"; group 2 is empty
	 * when nothing follows "format".
	 */
	protected static final Pattern formatPattern = Pattern
			.compile("(\\S+)\\s+format(.*)");

	protected transient Logger log = Logger.getLogger(getClass());

	protected String format = "";

	protected String[] args = null;

	protected SearchComputationColumnInfo[] columns = null;

	public SearchDataFormat() {
		super();
	}

	public SearchDataFormat(String format) {
		setFormat(format);
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	/**
	 * Reads a copy of format, so a later init parses the same text: it is trimmed and one outer
	 * pair of parentheses is removed. Then it is split on commas, and each argument is trimmed,
	 * has one pair of surrounding quotes removed, and has \" turned into ".
	 */
	protected void parseArgs() throws Exception {
		if (format != null) {
			String format = this.format.trim();

			if (format.startsWith("(") && format.endsWith(")")) {
				format = format.substring(1, format.length() - 1);
				format = format.trim();
			}

			args = ZalmerioUtil.splitNotInEquals(format, ',');
			if (args != null) {
				for (int i = 0; i < args.length; i++) {
					String arg = args[i];
					arg = arg.trim();
					if (arg.startsWith("\"") && arg.endsWith("\"")) {
						arg = arg.substring(1, arg.length() - 1);
					}

					arg = ZalmerioUtil.replaceAll(arg, "\\\"", "\"");
					args[i] = arg;
				}
			}
		}
	}

	public void init() throws Exception {
	}

	public Object format(Object data, SearchDataModelEvent event) {
		return data;
	}

	/**
	 * Returns null for null or blank input. Otherwise the formatter comes back already
	 * initialized, so a failing init, such as a regexp format with no argument, surfaces here as
	 * an exception.
	 */
	public static SearchDataFormat createSearchDataFormat(String searchFormat)
			throws Exception {
		if (searchFormat == null)
			return null;

		searchFormat = searchFormat.trim();

		if (searchFormat.length() == 0)
			return null;

		Matcher matcher = formatPattern.matcher(searchFormat);

		SearchDataFormat result = null;
		if (matcher.matches()) {
			String formatType = matcher.group(1);
			String val = matcher.group(2);

			if (val == null)
				val = "";

			result = getSearchDataFormat(formatType, val);

			// An unknown type in the "X format ..." form is an error, whereas the other forms fall
			// back to a text format.
			if (result == null) {
				throw new IllegalArgumentException("Unknown format type "
						+ formatType);
			}
		} else {
			// Check if its a simple format
			result = getSearchDataFormat(searchFormat, "");

			if (result == null) {
				// need to check for new type format
				int sind = searchFormat.indexOf(":");
				// The colon must come after at least one character. For example, "number:#,##0"
				// gives type "number" and argument text "#,##0"; parseArgs accepts it with or
				// without parentheses.
				if (sind > 0) {
					String formatType = searchFormat.substring(0, sind);
					String val = searchFormat.substring(sind + 1);

					if (val != null) {
						result = getSearchDataFormat(formatType, val);
					}
				} else {
					result = getSearchDataFormat(searchFormat.trim(), "");
				}
			}

			// Text that names no known type becomes a text format whose template is the whole
			// specification.
			if (result == null) {
				result = new SearchDataTextFormat(searchFormat);
			}
		}

		if (result != null) {
			result.init();
		}

		return result;
	}

	/**
	 * Type keywords match case-insensitively, and "bytes" and "volume" share one class. The
	 * formatter is returned without init, and an unknown keyword gives null so each caller can
	 * choose its fallback.
	 */
	protected static SearchDataFormat getSearchDataFormat(String formatType,
			String val) {
		SearchDataFormat result = null;
		if (formatType.equalsIgnoreCase("number")) {
			result = new NumberSearchDataFormat(val);
		} else if (formatType.equalsIgnoreCase("expression")) {
			result = new ExpressionSearchDataFormat(val);
		} else if (formatType.equalsIgnoreCase("simple")) {
			result = new SearchDataTextFormat(val);
		} else if (formatType.equalsIgnoreCase("regexp")) {
			result = new SearchDataRegExpFormat(val);
		} else if (formatType.equalsIgnoreCase("time")) {
			result = new TimeSearchDataFormat(val);
		} else if (formatType.equalsIgnoreCase("date")) {
			result = new DateSearchDataFormat(val);
		} else if (formatType.equalsIgnoreCase("bytes")
				|| formatType.equalsIgnoreCase("volume")) {
			result = new BytesSearchDataFormat(val);
		} else if (formatType.equalsIgnoreCase("unit")) {
			result = new UnitsSearchDataFormat(val);
		}
		return result;
	}

	public String[] getArgs() {
		return args;
	}

	public void setArgs(String[] args) {
		this.args = args;
	}

	protected int getArgsCount() {
		return args == null ? 0 : args.length;
	}

	/**
	 * Out-of-range indexes give null instead of throwing, so init methods check getArgsCount
	 * before relying on an argument.
	 */
	protected String getArgAt(int index) {
		if (args != null && index >= 0 && index < args.length) {
			return args[index];
		}
		return null;
	}

	public SearchComputationColumnInfo[] getColumns() {
		return columns;
	}

	public void setColumns(SearchComputationColumnInfo[] columns) {
		this.columns = columns;
	}

}
