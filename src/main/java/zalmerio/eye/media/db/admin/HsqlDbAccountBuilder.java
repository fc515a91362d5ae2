/*
 * Runs the base defaults, then overrides the port and sets an empty database name from
 * getDefaultDbName.
 */
package zalmerio.eye.media.db.admin;

/**
 * Builds HSQLDB accounts: the connection string of the driver's formats, with the default port 9001 (HSQLDB server).
 */
public class HsqlDbAccountBuilder extends SimpleDBAccountBuilder {

	public void initDefaults() {
		super.initDefaults();
		setPort("9001");
		setDbName(getDefaultDbName());
	}

	public String getDefaultDbName() {
		return "";
	}
}
