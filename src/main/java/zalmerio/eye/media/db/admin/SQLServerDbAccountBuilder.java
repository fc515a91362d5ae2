/*
 * Applies the base defaults, then overrides the port and the database name from getDefaultDbName,
 * and labels the extra info field as the instance name.
 */
package zalmerio.eye.media.db.admin;

/**
 * Builds Microsoft SQL Server accounts: the connection string of the driver's formats, with the default port 1433 and database master.
 */
public class SQLServerDbAccountBuilder extends SimpleDBAccountBuilder {

	public void initDefaults() {
		super.initDefaults();
		setPort("1433");
		setDbName(getDefaultDbName());
	}

	public String getDefaultDbName() {
		return "master";
	}

	public String getExtraInfoDescription() {
		return "Instance name";
	}
}
