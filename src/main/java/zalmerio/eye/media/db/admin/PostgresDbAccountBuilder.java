/*
 * Runs the base defaults, then replaces the port and the database name, the name coming from
 * getDefaultDbName.
 */
package zalmerio.eye.media.db.admin;

/**
 * Builds PostgreSQL accounts: the connection string of the driver's formats, with the default port 5432 and database postgres.
 */
public class PostgresDbAccountBuilder extends SimpleDBAccountBuilder {

	public void initDefaults() {
		super.initDefaults();
		setPort("5432");
		setDbName(getDefaultDbName());
	}

	public String getDefaultDbName() {
		return "postgres";
	}
}
