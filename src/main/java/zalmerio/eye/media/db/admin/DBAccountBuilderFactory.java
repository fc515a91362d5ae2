/*
 * Chooses and prepares the DBAccountBuilder for a driver. An explicit builder class name on the
 * driver info wins, then the fixed table from driver type to class name. If neither gives an
 * object, a SimpleDBAccountBuilder is used.
 */
package zalmerio.eye.media.db.admin;

import java.util.HashMap;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.media.db.XpoDriverInfo;

public class DBAccountBuilderFactory {
	/**
	 * Keys are driver type strings; a type that is not listed, or a null type, yields no class
	 * name.
	 */
	protected static final HashMap buildersMap = new HashMap();
	static {
		buildersMap.put("mysql",
				"zalmerio.eye.media.db.admin.MysqlDbAccountBuilder");
		buildersMap.put("oracle",
				"zalmerio.eye.media.db.admin.OracleDbAccountBuilder");
		buildersMap.put("sqlserver",
				"zalmerio.eye.media.db.admin.SQLServerDbAccountBuilder");
		buildersMap.put("odbc",
				"zalmerio.eye.media.db.admin.OdbcDbAccountBuilder");
		buildersMap.put("postgresql",
				"zalmerio.eye.media.db.admin.PostgresDbAccountBuilder");
		buildersMap.put("hsql",
				"zalmerio.eye.media.db.admin.HsqlDbAccountBuilder");
		buildersMap.put("interbase",
				"zalmerio.eye.media.db.admin.InterbaseDbAccountBuilder");
		buildersMap.put("sybase",
				"zalmerio.eye.media.db.admin.SybaseDbAccountBuilder");
		buildersMap.put("db2",
				"zalmerio.eye.media.db.admin.DB2DbAccountBuilder");
	}

	public static DBAccountBuilder createDBAccountBuilder(XpoDriverInfo info) {
		String builderStr = info.getBuilder();
		if (builderStr == null || builderStr.length() == 0) {
			builderStr = (String) buildersMap.get(info.getType());
		}
		DBAccountBuilder result = null;
		if (builderStr != null) {
			result = (DBAccountBuilder) ClassResourceManager.createObject(builderStr);
		}
		if (result == null) {
			result = new SimpleDBAccountBuilder();
		}
		// Driver info goes in before initDefaults, which reads the driver's names to fill the
		// defaults.
		result.setDriverInfo(info);
		result.initDefaults();
		return result;
	}
}
