/*
 * Runs the base defaults, then overrides the port and sets an empty database name through
 * getDefaultDbName.
 */
package zalmerio.eye.media.db.admin;

/**
 * Builds Interbase accounts: the connection string of the driver's formats, with the default port 3050.
 */
public class InterbaseDbAccountBuilder extends SimpleDBAccountBuilder {

	public void initDefaults() {
		super.initDefaults();
		setPort("3050");
		setDbName(getDefaultDbName());
	}

	public String getDefaultDbName() {
		return "";
	}
}
