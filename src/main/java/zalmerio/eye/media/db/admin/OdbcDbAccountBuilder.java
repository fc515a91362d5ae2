/*
 * Runs the base defaults, then blanks the host and port, leaving only the database name, empty by
 * default, to hold the data source name.
 */
package zalmerio.eye.media.db.admin;

/**
 * Builds ODBC accounts: the database name is the data source name (DSN); there is no host or port.
 */
public class OdbcDbAccountBuilder extends SimpleDBAccountBuilder {

	public void initDefaults() {
		super.initDefaults();
		setHost("");
		setPort("");
		setDbName(getDefaultDbName());
	}

	public String getDefaultDbName() {
		return "";
	}

	public String getExtraInfoDescription() {
		return "ODBC data source name";
	}
}
