/*
 * Runs the base defaults first, then replaces the port and the database name taken from
 * getDefaultDbName.
 */
package zalmerio.eye.media.db.admin;

/**
 * Builds Sybase accounts: the connection string of the driver's formats, with the default port 5000 and database master.
 */
public class SybaseDbAccountBuilder extends SimpleDBAccountBuilder {

	public void initDefaults() {
		super.initDefaults();
		setPort("5000");
		setDbName(getDefaultDbName());
	}

	public String getDefaultDbName() {
		return "master";
	}
}
