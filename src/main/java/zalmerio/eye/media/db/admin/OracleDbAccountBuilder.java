/*
 * Applies the base defaults first, then overrides the port and the database name, which is read
 * from getDefaultDbName.
 */
package zalmerio.eye.media.db.admin;

/**
 * Builds Oracle accounts: the connection string of the driver's formats, with the default port 1521 and database ORCL.
 */
public class OracleDbAccountBuilder extends SimpleDBAccountBuilder {

	public void initDefaults() {
		super.initDefaults();
		setPort("1521");
		setDbName(getDefaultDbName());
	}

	public String getDefaultDbName() {
		return "ORCL";
	}
}
