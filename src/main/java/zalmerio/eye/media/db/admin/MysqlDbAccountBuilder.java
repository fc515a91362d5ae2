/*
 * Applies the base defaults first, then replaces the port and the database name, which comes from
 * getDefaultDbName.
 */
package zalmerio.eye.media.db.admin;

/**
 * Builds MySQL accounts: the connection string of the driver's formats, with the default port 3306 and database mysql.
 */
public class MysqlDbAccountBuilder extends SimpleDBAccountBuilder {

	public void initDefaults() {
		super.initDefaults();
		setPort("3306");
		setDbName(getDefaultDbName());
	}

	public String getDefaultDbName() {
		return "mysql";
	}
}
