/*
 * Formats numeric values with DecimalFormat, using the first argument as the pattern or "#.##"
 * when there is none; non-numbers are returned unchanged.
 */
package zalmerio.eye.search.data.format;

import java.text.DecimalFormat;

import zalmerio.eye.search.data.SearchDataModelEvent;

public class NumberSearchDataFormat extends SearchDataFormat {

	private static final long serialVersionUID = 7279046949850762089L;

	protected DecimalFormat decFormat = new DecimalFormat();

	public NumberSearchDataFormat() {
		super();
	}

	public NumberSearchDataFormat(String format) {
		super(format);
	}

	@Override
	public void init() throws Exception {
		parseArgs();
		String format = "#.##";
		if (getArgsCount() > 0) {
			format = getArgAt(0);
		}
		decFormat = new DecimalFormat(format);
	}

	@Override
	public Object format(Object data, SearchDataModelEvent event) {
		if (data instanceof Number) {
			// Every Number is widened to double first, so with "#.##" the value 3.14159 shows as
			// "3.14".
			return decFormat.format(((Number) data).doubleValue());
		}
		return data;
	}

}
