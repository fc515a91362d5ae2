/*
 * Renders numbers as date text by treating them as milliseconds since the epoch; any other value
 * passes through unchanged.
 */
package zalmerio.eye.search.data.format;

import java.text.SimpleDateFormat;
import java.util.Date;

import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.util.DateUtil;

public class DateSearchDataFormat extends SearchDataFormat {
	
	private static final long serialVersionUID = 3841432822619195607L;
	
	protected SimpleDateFormat dateFormat = new SimpleDateFormat(DateUtil.dateFormat);
	
	public DateSearchDataFormat() {
		super();
	}
	
	public DateSearchDataFormat(String format) {
		super(format);
	}

	@Override
	public void init() throws Exception {
		parseArgs();
		if (getArgsCount() > 0){
			// The first argument replaces the DateUtil.dateFormat pattern, and SimpleDateFormat
			// rejects an invalid pattern with an IllegalArgumentException that init passes on.
			dateFormat = new SimpleDateFormat(getArgAt(0));
		}
	}

	@Override
	public Object format(Object data, SearchDataModelEvent event) {
		if (data instanceof Number){
			return dateFormat.format(new Date(((Number)data).longValue()));
		}
		return data;
	}

	
}
