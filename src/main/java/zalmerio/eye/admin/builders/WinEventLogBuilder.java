/*
 * Builds a log browser over Windows event logs. The constructor sets an eight-field record
 * pattern, Type through Description, whose Type field lists the event type names.
 * createLinearRecordBuilder uses a WinEventRecordBuilder fed by a WinEventDataSource, configured
 * from the machine, log name, log type, authentication account and charset. initRecordMask names
 * the mask columns when their count matches that pattern.
 */
package zalmerio.eye.admin.builders;

import zalmerio.eye.admin.converters.ZalmerioConverter;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.log.winevent.WinEventDataSource;
import zalmerio.eye.data.log.winevent.WinEventRecordBuilder;
import zalmerio.eye.data.util.MergeIndexing;
import zalmerio.eye.media.auth.AuthenticationAccount;

public class WinEventLogBuilder extends SimpleLogBrowserBuilder {
	public static final String EVENT_VIEWER_TYPE = "EVENT_VIEWER_TYPE";

	/**
	 * The order matches the fields produced by createDefaultPattern; initRecordMask relies on that
	 * for naming by index.
	 */
	protected String[] columnNames = { "Type", "Date", "Source", "Category",
			"Event", "User", "Computer", "Description" };
	protected String machineName;
	protected String logName;
	protected String logType;

	public WinEventLogBuilder() {
		setRecordPattern(createDefaultPattern());
		setType(EVENT_VIEWER_TYPE);
	}

	@Override
	protected LinearRecordBuilder createLinearRecordBuilder(ZalmerioConverter[] heads, MergeIndexing indexing) throws Exception {
		WinEventRecordBuilder builder = new WinEventRecordBuilder();
		builder.setDataSource(createEventDataSource());
		// Only the first pattern is used.
		builder.setZalmerioPattern(patterns[0]);

		getTransformer(heads[0]);

		return builder;
	}

	protected WinEventDataSource createEventDataSource() throws Exception {
		WinEventDataSource result=new WinEventDataSource();
		result.setDataViewMode(1);
		result.setAuthAcc((AuthenticationAccount) getAuthenticationAccount());
		// A UTF-16LE charset, compared case-insensitively, turns on both unicode and WMI; a null
		// or other charset leaves the source's defaults.
		if (getCharset() != null && getCharset().equalsIgnoreCase("UTF-16LE")) {
			result.setUnicode(true);
			result.setUseWMI(true);
		}
		result.setInputSource(getMachineName(),getLogName(),getLogType());
		return result;
	}

	public String getLogName() { return logName; }

	public void setLogName(String logName) { this.logName = logName; }

	public String getLogType() { return logType; }

	public void setLogType(String logType) { this.logType = logType; }

	public String getMachineName() { return machineName; }

	public void setMachineName(String machineName) { this.machineName = machineName; }

	public String createDefaultPattern() { 
		// Timestamps are parsed as month/day/year with a 24-hour clock.
		return createDefaultPattern("MM/dd/yyyy HH:mm:ss");
	}

	public String createDefaultPattern(String timestamp) {
		// An empty delimiter means the field patterns are joined with nothing between them.
		return createDefaultPattern(timestamp, ""); 
	}

	public static String createDefaultPattern(String timestamp, String delim) {
		// With delim "|", this gives
		// "{priority:Type,<types>}|{timestamp:Date,<format>}|{text:Source}|..." and ends with
		// "{string:Description}"; the type names inside the first field are separated by ";".
		String result = new StringBuilder("{priority:Type,")
		.append(getPrioritiesPatternList()).append("}").append(delim)
		.append("{timestamp:Date,").append(timestamp).append("}")
		.append(delim).append("{text:Source}").append(delim).append("{text:Category}")
		.append(delim).append("{number:Event}").append(delim).append("{text:User}")
		.append(delim).append("{text:Computer}")
		.append(delim)
		.append("{string:Description}").toString();
		return result;
	}

	// event type names for the numeric Windows event types 1, 2, 4, 0, 16 and 8
	private static String getPrioritiesPatternList() {
		String sep = ";";
		StringBuffer result = new StringBuffer();

		result.append(WinEventRecordBuilder.getType(1));
		result.append(sep);
		result.append(WinEventRecordBuilder
				.getType(2));
		result.append(sep);
		result.append(WinEventRecordBuilder.getType(4));
		result.append(sep);
		result.append(WinEventRecordBuilder.getType(0));
		result.append(sep);
		result.append(WinEventRecordBuilder.getType(16));
		result.append(sep);
		result.append(WinEventRecordBuilder .getType(8));
		return result.toString();
	}

	@Override
	protected void initRecordMask(RecordMask recordMask) {
		// When the column count differs, the columns are left without these names; the superclass
		// initialisation runs in both cases, after any naming.
		if (recordMask.getCulomnsNumber() == columnNames.length) {
			for (int i = 0; i < columnNames.length; i++) {
				recordMask.getMaskColumn(i).setName(columnNames[i]);
			}
		}
		super.initRecordMask(recordMask);
	}
}
