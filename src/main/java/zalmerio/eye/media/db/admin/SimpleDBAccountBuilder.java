/*
 * Default builder that treats each connection format as a MessageFormat pattern, with arguments
 * {0} to {3} for host, port, database name and extra info. It tries the formats in order both when
 * parsing and when building.
 */
package zalmerio.eye.media.db.admin;

import java.text.Format;
import java.text.MessageFormat;

import zalmerio.eye.media.db.DBAccount;

public class SimpleDBAccountBuilder extends DBAccountBuilder {
	public void updateDataFromConnStr(String connString, String[] formats) {
		if (formats == null || connString == null) {
			return;
		}
		Object[] ar = null;
		// Stops at the first pattern that parses. A mismatch throws and the loop moves on; if none
		// match, the fields stay unchanged.
		for (int i = 0; ar == null && i < formats.length; i++) {
			try {
				MessageFormat mf = new MessageFormat(formats[i]);
				ar = mf.parse(connString);
			} catch (Exception e1) {
				// format does not match, try the next one
			}
		}
		if (ar == null) {
			return;
		}
		// Example: pattern //{0}:{1}/{2} on //db1:5432/sales yields host db1, port 5432 and
		// database name sales. Extra info is not set, because the array has three entries.
		if (ar.length > FORMAT_HOST_COLUMN && ar[FORMAT_HOST_COLUMN] != null) {
			setHost((String) ar[FORMAT_HOST_COLUMN]);
		}
		if (ar.length > FORMAT_PORT_COLUMN && ar[FORMAT_PORT_COLUMN] != null) {
			setPort((String) ar[FORMAT_PORT_COLUMN]);
		}
		if (ar.length > FORMAT_DBNAME_COLUMN && ar[FORMAT_DBNAME_COLUMN] != null) {
			setDbName((String) ar[FORMAT_DBNAME_COLUMN]);
		}
		if (ar.length > FORMAT_EXTRA_COLUMN && ar[FORMAT_EXTRA_COLUMN] != null) {
			setExtraInfo((String) ar[FORMAT_EXTRA_COLUMN]);
		}
	}

	public String createConnectionString() {
		if (driverInfo == null) {
			return "";
		}
		String[] formats = getConnFormats();
		String result = null;
		Object[] data = getConnStringData();
		if (data == null) {
			return "";
		}
		int i = 0;
		while (formats != null && result == null && i < formats.length) {
			result = createConnectionString(new MessageFormat(formats[i]), data);
			i++;
		}
		return result == null ? (getConnectionString() != null ? getConnectionString()
				: "") : result;
	}

	public String createConnectionString(MessageFormat format, Object[] data) {
		if (data == null) {
			return null;
		}
		Format[] formats = format.getFormatsByArgumentIndex();
		// The by-index array has one entry per argument up to the highest used. Since data holds
		// four values, patterns that use {4} or above are skipped.
		if (formats != null && formats.length <= data.length) {
			return format.format(data);
		}
		return null;
	}

	protected Object[] getConnStringData() {
		Object[] data = new Object[4];
		data[FORMAT_HOST_COLUMN] = getHost();
		data[FORMAT_PORT_COLUMN] = getPort();
		data[FORMAT_DBNAME_COLUMN] = getDbName();
		data[FORMAT_EXTRA_COLUMN] = getExtraInfo();
		return data;
	}

	public DBAccount createDBAccount() {
		return new DBAccount() ;
	}
}
