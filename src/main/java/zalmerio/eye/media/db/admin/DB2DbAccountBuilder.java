/*
 * Applies the base defaults first, then overrides the port and the database name, the latter taken
 * from getDefaultDbName.
 */
package zalmerio.eye.media.db.admin;

/**
 * Builds DB2 accounts: the connection string of the driver's formats, with the default port 50000 and database SAMPLE.
 */
public class DB2DbAccountBuilder extends SimpleDBAccountBuilder {

	public void initDefaults() {
		super.initDefaults();
		setPort("50000");
		setDbName(getDefaultDbName());
	}

	public String getDefaultDbName() {
		return "SAMPLE";
	}
}
