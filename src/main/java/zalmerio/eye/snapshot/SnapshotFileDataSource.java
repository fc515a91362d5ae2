/*
 * Reassembles snapshot records that a plain file read returns as several lines, in either reading
 * direction. A record opens with the "<[SNAPSTART[" marker, carries a property block up to "]]>",
 * then the logged text, and closes with "[SNAPEND]". nextLogResult collects lines forward from a
 * start line, and prevLogResult collects them backward from an end line. Both then split the
 * joined text into metadata properties and the bare value, and store both on the result for the
 * record's first line. Lines outside a snapshot pass through unchanged.
 */
package zalmerio.eye.snapshot;

import java.util.ArrayList;
import java.util.Properties;

import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.log.files.FileDataSource;
import zalmerio.eye.util.ZalmerioUtil;

public class SnapshotFileDataSource extends FileDataSource {

	/**
	 * Falls back to "\n" when the system property is absent; it joins the lines of a multi-line
	 * snapshot.
	 */
	public static final String LINE_SEP = System.getProperty("line.separator",
			"\n");

	static final long serialVersionUID = -1446619857566576214L;

	@Override
	protected String getInstanceKey() {

		// Every instance of this class yields the same key.
		return getClass().getName();
	}

	@Override
	public LogDataSourceResult nextLogResult() throws Exception {

		LogDataSourceResult result = super.nextLogResult();

		if (result == null)
			return null;

		String value = result.getValue() == null ? null : result.getValue()
				.toString();

		if (value == null)
			return null;

		// Only a line that opens a snapshot triggers reassembly; any other line is returned as
		// read.
		if (value.startsWith("<[SNAPSTART[") == false)
			return result;

		StringBuffer buffer = new StringBuffer();

		// Joins lines until one ends with the end marker, the source runs out, or a line has no
		// value. The start line itself is the first element, so the marker stays at offset 0 of
		// the buffer.
		for (LogDataSourceResult tmp = result; tmp != null; tmp = super
				.nextLogResult()) {
			value = tmp.getValue() == null ? null : tmp.getValue().toString();

			if (value == null)
				break;

			if (buffer.length() > 0)
				buffer.append(LINE_SEP);

			buffer.append(value);

			if (value.endsWith("[SNAPEND]"))
				break;
		}

		value = buffer.toString();

		int index = value.indexOf("]]>");

		// Example: lines "<[SNAPSTART[a=1]]>foo" and "bar[SNAPEND]" join to a buffer with "]]>" at
		// 15. propStr is "a=1", and the value becomes "foo", the separator, then "bar".
		if (index > 0) {
			// properties lie between the start marker (12 chars) and "]]>"
			String propStr = value.substring(12, index);

			if (propStr != null && propStr.length() > 0) {
				Properties prop = new Properties();

				// The "^^" argument is passed through as given to the utility that fills the
				// properties.
				ZalmerioUtil.addPropertiesFromString(propStr, prop, "^^", false);

				result.setMetaDataProp(prop);
			}

			// original record without the end marker (9 chars)
			String origRecord = value.substring(index + 3, value.endsWith("[SNAPEND]") ? value.length()
					- 9 : value.length());

			result.setValue(origRecord);
		} else {
			// Without "]]>", the joined text, markers included, becomes the value.
			result.setValue(buffer.toString());
		}

		return result;
	}

	@Override
	public LogDataSourceResult prevLogResult() throws Exception {

		LogDataSourceResult result = super
				.prevLogResult();

		if (result == null)
			return null;

		String value = result.getValue() == null ? null : result.getValue()
				.toString();

		if (value == null)
			return null;

		// Walking backward, only a line ending with the end marker starts reassembly.
		if (value.endsWith("[SNAPEND]") == false)
			return result;

		ArrayList list = new ArrayList();

		for (LogDataSourceResult tmp = result; tmp != null; tmp = super
				.prevLogResult()) {
			value = tmp.getValue() == null ? null : tmp.getValue().toString();

			if (value == null)
				break;

			list.add(value);

			// Tracks the last line read, so the metadata and value land on the snapshot's start
			// line rather than its end line.
			result = tmp;

			if (value.startsWith("<[SNAPSTART["))
				break;
		}

		StringBuffer buffer = new StringBuffer();

		// Lines were collected end-first, so they are appended in reverse to restore file order.
		if (list.size() > 0) {

			int i = list.size();

			while (--i > -1) {
				String item = (String) list.get(i);

				buffer.append(item);

				if (i > 0)
					buffer.append(LINE_SEP);
			}
		}

		value = buffer.toString();

		int index = value.indexOf("]]>");

		if (index > 0) {
			// properties lie between the start marker (12 chars) and "]]>"
			String propStr = value.substring(12, index);

			if (propStr != null && propStr.length() > 0) {
				Properties prop = new Properties();
				ZalmerioUtil.addPropertiesFromString(propStr, prop, "^^", false);
				result.setMetaDataProp(prop);
			}

			// original record without the end marker (9 chars)
			String origRecord = value.substring(index + 3, value.length()
					- 9);

			result.setValue(origRecord);
		} else {
			result.setValue(buffer.toString());
		}

		return result;
	}
}
